/*
 * Collects one message's body, which can arrive over several addData calls. setSize allocates the
 * buffer and resets progress, and addData appends until size bytes are in. getMessage then parses
 * the complete body as AMF once and caches the result.
 */
package com.lanteza.wms.request;

import java.nio.ByteBuffer;

import com.lanteza.wms.amf.AMFDataList;

// one received function/data message (invoke 20, AMF3 invoke 17, notify 18, AMF3 data 15, ...)
public class RequestFunction
{
	private int type = 0;
	private int src = 0;
	private int size = 0;
	private int wmsNumber = 0;
	private byte[] data = null;
	private int fill = 0;
	private AMFDataList message = null;

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public void setSize(int size)
	{
		this.size = size;
		// Drops any earlier body and parsed message, so setSize must come first for every message.
		this.data = new byte[size];
		this.fill = 0;
		this.message = null;
	}

	public void setHeaderSize(int headerSize)
	{
	}

	// chunk stream (channel) number the message came in on
	public int getWmsNumber()
	{
		return wmsNumber;
	}

	public void setWmsNumber(int wmsNumber)
	{
		this.wmsNumber = wmsNumber;
	}

	public void setTimecode(long timecode)
	{
	}

	public void addData(byte[] buf, int offset, int len)
	{
		// Bytes beyond the declared size are ignored. For example, with size 10 and fill 8, a
		// 5-byte call copies only 2. Before setSize nothing is copied.
		int count = Math.min(len, size - fill);
		if (count > 0)
		{
			System.arraycopy(buf, offset, data, fill, count);
			fill += count;
			message = null;
		}
	}

	public boolean isPartial()
	{
		return fill < size;
	}

	public byte[] getData()
	{
		return data;
	}

	// the message's AMF values; AMF3 messages (17, 15) start with one format byte
	public synchronized AMFDataList getMessage()
	{
		// Returns null before setSize or while the body is incomplete; the parse is redone after
		// new data clears the cache.
		if (message == null && data != null && !isPartial())
		{
			// The size > 0 check keeps the wrap length from going negative on an empty body.
			int offset = (type == 17 || type == 15) && size > 0 ? 1 : 0;
			message = new AMFDataList(ByteBuffer.wrap(data, offset, size - offset));
		}
		return message;
	}
}
