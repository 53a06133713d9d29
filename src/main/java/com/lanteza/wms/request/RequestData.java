/*
 * Keeps a MINA ByteBuffer with the offset and length of the bytes to handle; the request buffer
 * list given to the constructor is not stored.
 */
package com.lanteza.wms.request;

import java.util.List;

import org.apache.mina.common.ByteBuffer;

// received bytes queued for a client's worker
public class RequestData
{
	private ByteBuffer byteBuffer = null;
	private int offset = 0;
	private int length = 0;

	public RequestData(ByteBuffer byteBuffer, int offset, int length, List requestBufferList)
	{
		this.byteBuffer = byteBuffer;
		this.offset = offset;
		this.length = length;
	}

	public ByteBuffer getByteBuffer()
	{
		return byteBuffer;
	}

	public int getOffset()
	{
		return offset;
	}

	public int getLength()
	{
		return length;
	}
}
