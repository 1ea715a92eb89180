/*
 * Holds the drivers package's localized strings. When the class loads, NLS.initializeMessages
 * fills each public static String field from the bundle named by BUNDLE_NAME, matching each field
 * to a key by its name.
 */
package com.st.flashtool.drivers;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.st.flashtool.drivers.messages"; //$NON-NLS-1$

	/**
	 * Each field name must match a key in the bundle's properties file; a field with no key is set
	 * by NLS to a missing-message placeholder rather than left null.
	 */
	public static String ErrorsDescription_Checksum;
	public static String ErrorsDescription_FileFormat;
	public static String ErrorsDescription_FileOpen;
	public static String ErrorsDescription_FileWrite;
	public static String ErrorsDescription_InvalidChannel;
	public static String ErrorsDescription_InvalidSpeed;
	public static String ErrorsDescription_NoMemory;
	public static String ErrorsDescription_NotConnected;
	public static String ErrorsDescription_OutOfFlash;
	public static String ErrorsDescription_Unknown;
	public static String ErrorsDescription_WrongNParams;

	public static String FlasherInterfaces_CAN;
	public static String FlasherInterfaces_FTDI;
	public static String FlasherInterfaces_UART;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * No instances; only the static fields are used.
	 */
	private Messages() {
	}

}
