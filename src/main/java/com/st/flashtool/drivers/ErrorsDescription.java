/*
 * Maps a native error code to localized text by indexing a table whose slot 0, the success code,
 * is null.
 */
package com.st.flashtool.drivers;

/**
 * This Class gives the text of each error code that SPCFlasherConnect returns.
 */
public class ErrorsDescription {
	private static final String[] descriptions = { null, Messages.ErrorsDescription_NotConnected,
			Messages.ErrorsDescription_InvalidChannel, Messages.ErrorsDescription_InvalidSpeed,
			Messages.ErrorsDescription_WrongNParams, Messages.ErrorsDescription_OutOfFlash,
			Messages.ErrorsDescription_FileOpen, Messages.ErrorsDescription_FileFormat,
			Messages.ErrorsDescription_Checksum, Messages.ErrorsDescription_FileWrite,
			Messages.ErrorsDescription_NoMemory };

	public String getErrorDescription(int errorCode) {
		// Codes 1 to 10 index the table directly, e.g. 3 gives InvalidSpeed. Zero, negatives and
		// 11 upward fall to the Unknown format, which gets the code as its argument.
		if (errorCode > 0 && errorCode < descriptions.length)
			return descriptions[errorCode];
		return String.format(Messages.ErrorsDescription_Unknown, errorCode);
	}
}
