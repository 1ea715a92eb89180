/*
 * Holds the views package's localized strings for the Device view and the dump, program and verify
 * option dialogs. The static block fills every public static String field from the bundle named by
 * BUNDLE_NAME when the class loads.
 */
package com.st.flashtool.ui.views;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	/**
	 * Resolved through this class's loader, so the properties file must sit in this package under
	 * the base name messages.
	 */
	private static final String BUNDLE_NAME = "com.st.flashtool.ui.views.messages"; //$NON-NLS-1$

	/**
	 * Field names are the keys: renaming a field without renaming its key in the properties file
	 * leaves the field holding the missing-message placeholder.
	 */
	public static String DeviceView_AlternateTx;
	public static String DeviceView_ASCCAN;
	public static String DeviceView_AutoBaudrate;
	public static String DeviceView_Block;
	public static String DeviceView_DefaultPassword;
	public static String DeviceView_DefaultQuartz;
	public static String DeviceView_ExternalQuartz;
	public static String DeviceView_FlashBlocks;
	public static String DeviceView_ImageFile;
	public static String DeviceView_Interface;
	public static String DeviceView_KLine;
	public static String DeviceView_Options;
	public static String DeviceView_Password;
	public static String DeviceView_TargetDevice;
	public static String DeviceView_TxFast;

	public static String DumpOptionsDialog_ByAddress;
	public static String DumpOptionsDialog_ByBlock;
	public static String DumpOptionsDialog_EndAddress;
	public static String DumpOptionsDialog_StartAddress;
	public static String DumpOptionsDialog_Title;

	public static String ProgramOptionsDialog_EraseBefore;
	public static String ProgramOptionsDialog_Title;
	public static String ProgramOptionsDialog_VerifyAfter;

	public static String VerifyOptionsDialog_ByAddress;
	public static String VerifyOptionsDialog_ByBlock;
	public static String VerifyOptionsDialog_Title;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * No instances. The class shares its simple name with the drivers package's Messages; classes
	 * in this package reach this one without an import.
	 */
	private Messages() {
	}

}
