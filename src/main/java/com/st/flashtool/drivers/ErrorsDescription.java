package com.st.flashtool.drivers;

/**
 * This Class gives the text of each error code that SPCFlasherConnect returns.
 */
public class ErrorsDescription {

	public String getErrorDescription(int errorCode) {
		switch (errorCode) {
		case 1:
			return Messages.ErrorsDescription_NotConnected;
		case 2:
			return Messages.ErrorsDescription_InvalidChannel;
		case 3:
			return Messages.ErrorsDescription_InvalidSpeed;
		case 4:
			return Messages.ErrorsDescription_WrongNParams;
		case 5:
			return Messages.ErrorsDescription_OutOfFlash;
		case 6:
			return Messages.ErrorsDescription_FileOpen;
		case 7:
			return Messages.ErrorsDescription_FileFormat;
		case 8:
			return Messages.ErrorsDescription_Checksum;
		case 9:
			return Messages.ErrorsDescription_FileWrite;
		case 10:
			return Messages.ErrorsDescription_NoMemory;
		default:
			return String.format(Messages.ErrorsDescription_Unknown, errorCode);
		}
	}
}
