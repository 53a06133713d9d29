/*
 * Callers copy from this shared array, which the static block fills once when the class loads.
 */
package com.lanteza.wms.rtp.packetizer;

import java.util.Arrays;

// MPEG-TS adaptation field stuffing bytes (0xFF), enough for one 188 byte packet
public class RTPMPEGTSFill
{
	public static final byte[] FILL = new byte[188];

	static
	{
		Arrays.fill(FILL, (byte)0xFF);
	}
}
