/*
 * A view of len bytes starting at offset in a buffer held by reference, not copied; no bounds are
 * checked.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

public class LiveStreamingCupertinoBlock
{
	private byte[] buffer = null;
	private int offset = 0;
	private int len = 0;

	public LiveStreamingCupertinoBlock(byte[] buffer, int offset, int len)
	{
		this.buffer = buffer;
		this.offset = offset;
		this.len = len;
	}

	public byte[] getBuffer()
	{
		return buffer;
	}

	public int getOffset()
	{
		return offset;
	}

	public int getLen()
	{
		return len;
	}
}
