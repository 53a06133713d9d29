/*
 * Describes a slice of a byte block, bytes offset to offset+len, together with its media type,
 * timecode, key flag and a separate data length.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

// a block of packetized (TS or packed audio) bytes of one media type, queued before it is added to a chunk
public class CupertinoTSHolder
{
	private int type = 0;
	private byte[] block = null;
	private int offset = 0;
	/**
	 * Length of the slice within block; the array may be shared and larger than the slice.
	 */
	private int len = 0;
	private long timecode = 0;
	/**
	 * Kept apart from len; stays 0 until setDataLen is called.
	 */
	private int dataLen = 0;
	private boolean isKey = false;

	public CupertinoTSHolder(int type, int codec, byte[] block, int offset, int len, long timecode, long timecode90)
	{
		this.type = type;
		this.block = block;
		this.offset = offset;
		this.len = len;
		this.timecode = timecode;
	}

	public int getType()
	{
		return type;
	}

	public byte[] getBlock()
	{
		return block;
	}

	public void setBlock(byte[] block)
	{
		this.block = block;
	}

	public int getOffset()
	{
		return offset;
	}

	public void setOffset(int offset)
	{
		this.offset = offset;
	}

	public int getLen()
	{
		return len;
	}

	public void setLen(int len)
	{
		this.len = len;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public int getDataLen()
	{
		return dataLen;
	}

	public void setDataLen(int dataLen)
	{
		this.dataLen = dataLen;
	}

	public boolean isKey()
	{
		return isKey;
	}

	public void setKey(boolean isKey)
	{
		this.isKey = isKey;
	}
}
