/*
 * Carrier of one item as two byte ranges, header and data, each given by array, offset and length,
 * plus type and timecode. Fields are public and the getters return them as they are, with no
 * copying or checks.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

/**
 * A DVR repeater item ready to send: its packet type and timecode, header bytes and optional data bytes.
 */
public class DvrRepeaterHolderSerialized
{
	public int type = 0;
	public long timecode = 0;
	public byte[] header = null;
	public int hoffset = 0;
	public int hlen = 0;
	public byte[] data = null;
	public int doffset = 0;
	public int dlen = 0;

	public int getType()
	{
		return type;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public byte[] getHeader()
	{
		return header;
	}

	public int getHoffset()
	{
		return hoffset;
	}

	public int getHlen()
	{
		return hlen;
	}

	public byte[] getData()
	{
		return data;
	}

	public int getDoffset()
	{
		return doffset;
	}

	public int getDlen()
	{
		return dlen;
	}
}
