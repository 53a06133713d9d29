/*
 * Holds a version and a raw byte payload; toString prints the version, the byte count and a short
 * one-line dump.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.DebugUtils;

public class SdtpData
{
	public int version = -1;
	public byte[] data;
	
	public SdtpData(int version, byte[] data)
	{
		this.version = version;
		this.data = data;
	}

	/**
	 * data must not be null, because its length is printed.
	 */
	public String toString()
	{
		String dataString = DebugUtils.formatBytesShort(data);
		dataString = dataString.replaceAll("\n", "");
		return String.format(FileChunk.getChars(3, ""), version, data.length, dataString);
	}
}
