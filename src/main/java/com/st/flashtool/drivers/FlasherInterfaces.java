package com.st.flashtool.drivers;

/**
 * This Class lists the interfaces that SPCFlasherConnect reaches the target through;
 * channel n (1..getNInterfaces()) is the interface getInterface(n).
 */
public class FlasherInterfaces {
	private static final String[] interfaces = { Messages.FlasherInterfaces_UART, Messages.FlasherInterfaces_FTDI,
			Messages.FlasherInterfaces_CAN };

	public static int getNInterfaces() {
		return interfaces.length;
	}

	public static String getInterface(int channel) {
		return interfaces[channel - 1];
	}
}
