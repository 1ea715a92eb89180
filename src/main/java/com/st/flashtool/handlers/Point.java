/*
 * JNA structure of two native ints laid out x then y.
 */
package com.st.flashtool.handlers;

import com.sun.jna.Structure;
import com.sun.jna.Structure.FieldOrder;

@FieldOrder({ "x", "y" })
public class Point extends Structure {
	public int x;
	public int y;
}
