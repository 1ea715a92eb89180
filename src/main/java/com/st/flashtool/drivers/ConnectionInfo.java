/*
 * Mirrors a native C struct through JNA. The @FieldOrder list fixes the order in which JNA lays
 * the fields out in native memory, so it must match the C declaration field for field. Each
 * field's Java type sets its native size: int as a 32-bit C int, String as a char pointer, and
 * Pointer and the callbacks as pointers.
 */
package com.st.flashtool.drivers;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.Structure.FieldOrder;

/**
 * The connection information passed to every target call of SPCFlasherConnect
 * (its C layout: CONNECTION_INFO in stubs/SPCFlasherConnect.c).
 */
@FieldOrder({ "cbSize", "uiChannel", "strInterface", "strDevice", "strExtFreq", "strPWD", "strFlashSize",
		"strHexFileName", "strSpeed", "nAutoBaudrate", "nTxFast", "nAlternateTx", "nKLine", "nASCCAN",
		"RAMStartAddress", "RAMSize", "hProgramThread", "hProgramThreadRunning", "progressCallback",
		"eventCallback", "NInterfaces", "bConnected", "BAFOptionBit", "FlashStartAddress", "FlashEndAddress",
		"StartAddress", "EndAddress" })
public class ConnectionInfo extends Structure {
	public int cbSize;
	public int uiChannel;
	public String strInterface;
	public String strDevice;
	public String strExtFreq;
	public String strPWD;
	public String strFlashSize;
	public String strHexFileName;
	public String strSpeed;
	public int nAutoBaudrate;
	public int nTxFast;
	public int nAlternateTx;
	public int nKLine;
	public int nASCCAN;
	public int RAMStartAddress;
	public int RAMSize;
	// Opaque native handles, held as raw pointers and never read on the Java side.
	public Pointer hProgramThread;
	public Pointer hProgramThreadRunning;
	// Stored as function pointers, so the Java callback objects must stay referenced for as long
	// as native code may call them, or JNA may let them be garbage-collected.
	public SPCFlasherConnectDll.ProgressCallback progressCallback;
	public SPCFlasherConnectDll.EventCallback eventCallback;
	public int NInterfaces;
	public int bConnected;
	public int BAFOptionBit;
	// Addresses are Java ints, so a value of 0x80000000 or more reads as negative in Java while
	// keeping its 32-bit pattern.
	public int FlashStartAddress;
	public int FlashEndAddress;
	public int StartAddress;
	public int EndAddress;
}
