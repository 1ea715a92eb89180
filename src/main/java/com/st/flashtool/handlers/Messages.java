/*
 * Holds the console, dialog and progress texts for the flash handlers as public static String
 * fields that Eclipse NLS fills from a properties bundle when the class is first loaded. Each
 * field receives the value whose key equals the field name, so renaming a field requires renaming
 * its key. Handlers read the fields directly. Several are used as String.format patterns, so their
 * placeholders must match the arguments the handlers pass.
 */
package com.st.flashtool.handlers;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	/**
	 * Base name of the bundle: NLS resolves it to messages.properties in this package, plus
	 * locale-specific variants such as messages_de.properties. The trailing marker tells Eclipse
	 * tooling that the literal itself is not to be externalized.
	 */
	private static final String BUNDLE_NAME = "com.st.flashtool.handlers.messages"; //$NON-NLS-1$

	/**
	 * Fields are grouped by the handler whose messages they hold; their order has no effect on
	 * loading.
	 */
	public static String BlankCheckHandler_BlockNotChecked;
	public static String BlankCheckHandler_CheckEnd;
	public static String BlankCheckHandler_Checking;
	public static String BlankCheckHandler_ErrorChecking;
	public static String BlankCheckHandler_ErrorWhileBlankChecking;
	public static String BlankCheckHandler_EventNotified;
	public static String BlankCheckHandler_IsBlank;
	public static String BlankCheckHandler_NotBlank;
	public static String BlankCheckHandler_StartBlankCheck;

	public static String Handlers_Aborted;
	public static String Handlers_CAN;
	public static String Handlers_UART;
	public static String Handlers_SPC56;
	public static String Handlers_SPC57;
	public static String Handlers_SPC58;
	public static String Handlers_Title;
	public static String Handlers_StartPrg;
	public static String Handlers_Verifying;

	/**
	 * Used by the image file dialog: Handlers_All, Handlers_Hex and Handlers_S19 are filter
	 * extension patterns paired by position with the matching display names, Handlers_CDisk is the
	 * initial filter path and Handlers_tmp the proposed file name.
	 */
	public static String Handlers_All;
	public static String Handlers_AllFiles;
	public static String Handlers_Hex;
	public static String Handlers_HexFiles;
	public static String Handlers_S19;
	public static String Handlers_S19Files;
	public static String Handlers_tmp;
	public static String Handlers_CDisk;

	public static String Handlers_WrongIF;

	public static String ConnectHandler_BAFLoading;
	public static String ConnectHandler_BAMLoading;
	public static String ConnectHandler_CheckBAM;
	public static String ConnectHandler_CheckBootHeader;
	public static String ConnectHandler_ConnectedKO;
	public static String ConnectHandler_ConnectedOK;
	public static String ConnectHandler_ConnectionEnd;
	public static String ConnectHandler_ErrorLoading;
	public static String ConnectHandler_Event;
	public static String ConnectHandler_FTDI;
	public static String ConnectHandler_InvalidIF;
	public static String ConnectHandler_InvalidQuartz;
	public static String ConnectHandler_NA;
	public static String ConnectHandler_SelectValidIF;
	public static String ConnectHandler_Start;
	public static String ConnectHandler_TargetConnectedOK;
	public static String ConnectHandler_WrongNParams;

	public static String DisconnectHandler_DisconnectedOK;
	public static String DisconnectHandler_DisconnectEnd;
	public static String DisconnectHandler_Disconnecting;
	public static String DisconnectHandler_ErrorDisconnecting;
	public static String DisconnectHandler_EventNotified;
	public static String DisconnectHandler_StartDisconnection;
	public static String DisconnectHandler_SuccessfullyDisconnected;

	public static String DumpHandler_Aborted;
	public static String DumpHandler_Aborted2;
	public static String DumpHandler_AddressRange;
	public static String DumpHandler_BlockRangeNotChecked;
	public static String DumpHandler_BlockRangeRead;
	public static String DumpHandler_DumpEnd;
	public static String DumpHandler_Dumping;
	public static String DumpHandler_DumpStart;
	public static String DumpHandler_EndAddressIsGreater;
	public static String DumpHandler_EndAddressIsSmaller;
	public static String DumpHandler_FileName;
	public static String DumpHandler_InconsistentAddressRange;
	public static String DumpHandler_InvalidAddress;
	public static String DumpHandler_RangeRead;
	public static String DumpHandler_StartAddressIsBigger;

	/**
	 * EraseHandler_BlockRangeNotErased and EraseHandler_BlockRangeErased are format patterns
	 * receiving three ints: block index, start address and end address.
	 */
	public static String EraseHandler_BlockRangeErased;
	public static String EraseHandler_BlockRangeNotErased;
	public static String EraseHandler_EraseEnd;
	public static String EraseHandler_EraseStart;
	/**
	 * Shown as the task name in the erase progress dialog.
	 */
	public static String EraseHandler_Erasing;
	/**
	 * Printed when the progress dialog run fails with an exception; EraseHandler_EraseEnd follows
	 * in every run.
	 */
	public static String EraseHandler_ErrorErasing;
	public static String EraseHandler_EventNotified;

	public static String LoadImageHandler_aborted;
	/**
	 * LoadImageHandler_BlockRange and LoadImageHandler_LoadedRange take three ints and
	 * LoadImageHandler_ImageName takes one String. LoadImageHandler_StartLoading and
	 * LoadImageHandler_NoData are passed to String.format with no arguments, so they must hold no
	 * argument placeholders.
	 */
	public static String LoadImageHandler_BlockRange;
	public static String LoadImageHandler_FileFormatError;
	public static String LoadImageHandler_ImageName;
	public static String LoadImageHandler_LoadedRange;
	/**
	 * Printed after all blocks have been processed; LoadImageHandler_aborted is printed instead
	 * when the file dialog is cancelled.
	 */
	public static String LoadImageHandler_LoadingEnd;
	public static String LoadImageHandler_NoData;
	public static String LoadImageHandler_StartLoading;

	public static String ProgramHandler_END;
	public static String ProgramHandler_EraseBefore;
	public static String ProgramHandler_Erased;
	public static String ProgramHandler_EraseEnd;
	public static String ProgramHandler_Erasing;
	public static String ProgramHandler_ErrorErasingBlk;
	public static String ProgramHandler_FlashBlkNotSelected;
	public static String ProgramHandler_FlashBlkSelected;
	public static String ProgramHandler_NoOpts;
	public static String ProgramHandler_NotErased;
	public static String ProgramHandler_NotifiedEvent;
	public static String ProgramHandler_OperationEnd;
	public static String ProgramHandler_ProgrammedOK;
	public static String ProgramHandler_Programming;
	public static String ProgramHandler_RequestedOpts;
	public static String ProgramHandler_StartVerify;
	public static String ProgramHandler_Verify;
	public static String ProgramHandler_VerifyAfter;
	public static String ProgramHandler_VerifyOK;
	public static String ProgramHandler_VerifyOKNotIdentical;

	public static String ProgressHandler_Progress;

	public static String TargetCommandsHandler_AlreadyProgrammed;
	public static String TargetCommandsHandler_Bye;
	public static String TargetCommandsHandler_CheckError;
	public static String TargetCommandsHandler_FlashTool;
	public static String TargetCommandsHandler_Leaving;
	public static String TargetCommandsHandler_MemIsEmpty;
	public static String TargetCommandsHandler_MemIsErased;

	public static String VerifyHandler_End;
	public static String VerifyHandler_FileFormatError;
	public static String VerifyHandler_FlashTool;
	public static String VerifyHandler_NoSelection;
	public static String VerifyHandler_Ongoing;
	public static String VerifyHandler_PleaseSelect;
	public static String VerifyHandler_Start;
	public static String VerifyHandler_StartAddr;
	public static String VerifyHandler_StartOnSelection;
	public static String VerifyHandler_SuccessBlockIdentical;
	public static String VerifyHandler_SuccessBlockNotIdentical;
	public static String VerifyHandler_SuccessIdentical;
	public static String VerifyHandler_SuccessNotIdentical;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * Private constructor: the class only holds static fields and is never instantiated.
	 */
	private Messages() {
	}

}
