package com.st.flashtool.handlers;

import com.sun.jna.Structure;

public class Point extends Structure {
	public int x;
	public int y;
}
