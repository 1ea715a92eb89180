package com.st.flashtool.drivers;

import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

/**
 * ST's native library SPCFlasherConnect, called through JNA. Every call returns 0 on success, else an
 * error code (see ErrorsDescription). Images cross as arrays of C int, one byte of data per int.
 */
public interface SPCFlasherConnectDll extends Library {
	SPCFlasherConnectDll INSTANCE = Native.load("SPCFlasherConnect", SPCFlasherConnectDll.class); //$NON-NLS-1$

	interface ProgressCallback extends Callback {
		void invoke(int total, int current);
	}

	interface EventCallback extends Callback {
		void invoke(int event, int value);
	}

	int LoadPlugin(ConnectionInfo ci, int nParams, int paramAddress, byte[] paramValues);

	int Disconnect(ConnectionInfo ci);

	int Erase(ConnectionInfo ci);

	int BlankCheck(IntByReference blankCheckFlag, IntByReference firstAddress, ConnectionInfo ci);

	int ReadMemory(ConnectionInfo ci, PointerByReference image);

	int ProgramBinary(ConnectionInfo ci, int[] data);

	int ParseHexFile_FlashBlock(int blockStartAddress, int blockSize, String hexFileName, IntByReference startAddress,
			IntByReference endAddress, PointerByReference image);

	int ParseHexFile(int flashStartAddress, int flashSize, int mirrorMask, String hexFileName,
			IntByReference startAddress, IntByReference endAddress, IntByReference startAddressHexFile,
			PointerByReference image);

	void CleanImage(Pointer image);

	int Binary2HexOpen(String hexFileName);

	int Binary2HexAddPart(ConnectionInfo ci, int[] data);

	int Binary2HexClose(String hexFileName);
}
