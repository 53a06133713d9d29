/*
 * Builds a message body of a declared size in a byte array, either appended in order with addData
 * or written at chosen positions with addDataEx. The fill counter records how many bytes are
 * present, and getMissing (size minus fill) tells the caller when the body is complete. Timecodes
 * and a sequence number travel with the body, and clone copies everything into a new array.
 */
package com.lanteza.wms.amf;

import java.nio.ByteBuffer;

// one media or data message: type (8 audio, 9 video, 18 data ...), source stream id, size and body
public class AMFPacket
{
	protected int type = 0;
	protected int src = 0;
	protected int size = 0;
	protected byte[] data = null;
	/**
	 * Bytes written so far; addDataEx raises it to the highest end position written, so any gap
	 * below that position still counts as filled.
	 */
	protected int fill = 0;
	protected long timecode = 0;
	protected long absTimecode = 0;
	protected long seq = 0;

	public AMFPacket()
	{
	}

	public AMFPacket(int type, int src, int size)
	{
		this.type = type;
		this.src = src;
		this.size = size;
		this.data = new byte[size];
	}

	public AMFPacket clone()
	{
		AMFPacket packet = new AMFPacket(type, src, size);
		if (data != null)
			System.arraycopy(data, 0, packet.data, 0, Math.min(size, data.length));
		packet.fill = fill;
		packet.timecode = timecode;
		packet.absTimecode = absTimecode;
		packet.seq = seq;
		return packet;
	}

	// appends up to len bytes (no more than are missing); returns the bytes still missing (0: complete)
	public int addData(byte[] buf, int offset, int len)
	{
		// Example: size 100, fill 90, len 30 gives count 10; fill becomes 100, the other 20 bytes
		// are ignored, and the method returns 0.
		int count = Math.min(len, getMissing());
		if (count > 0)
		{
			System.arraycopy(buf, offset, data, fill, count);
			fill += count;
		}
		return getMissing();
	}

	// copies len bytes from buf[offset] to the body at dstPos
	public int addDataEx(byte[] buf, int offset, int dstPos, int len)
	{
		// Example: size 100, dstPos 95, len 10 copies 5 bytes and returns 5. A dstPos beyond size
		// makes count negative, so nothing is copied and that negative count is returned.
		int count = Math.min(len, size - dstPos);
		if (count > 0)
		{
			System.arraycopy(buf, offset, data, dstPos, count);
			fill = Math.max(fill, dstPos + count);
		}
		return count;
	}

	public int getMissing()
	{
		return size - fill;
	}

	public void truncatePacket(int len)
	{
		// Only shrinks the body; the array keeps its length and the bytes past len stay in it.
		if (len < size)
		{
			size = len;
			fill = Math.min(fill, len);
		}
	}

	public void setDataBuffer(ByteBuffer buf)
	{
		if (buf == null)
		{
			setDataBuffer((byte[])null);
			return;
		}
		byte[] bytes = new byte[buf.remaining()];
		// Reads through a duplicate so the caller's buffer keeps its position.
		buf.duplicate().get(bytes);
		setDataBuffer(bytes);
	}

	public void setDataBuffer(byte[] buf)
	{
		data = buf;
		size = buf == null ? 0 : buf.length;
		// An array set this way counts as a complete body, so getMissing returns 0.
		fill = size;
	}

	public ByteBuffer getDataBuffer()
	{
		// The wrapper shares the array and exposes only the first size bytes.
		return data == null ? null : ByteBuffer.wrap(data, 0, size);
	}

	public byte[] getData()
	{
		return data;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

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

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public void setTimecodes(long timecode, long absTimecode)
	{
		this.timecode = timecode;
		this.absTimecode = absTimecode;
	}

	public long getAbsTimecode()
	{
		return absTimecode;
	}

	public void setAbsTimecode(long absTimecode)
	{
		this.absTimecode = absTimecode;
	}

	public long getSeq()
	{
		return seq;
	}

	public void setSeq(long seq)
	{
		this.seq = seq;
	}

	public boolean isAudio()
	{
		return type == 8;
	}

	public boolean isVideo()
	{
		return type == 9;
	}

	public int getFirstByte()
	{
		// The byte is returned unsigned (0 to 255), and an empty body gives 0.
		return data != null && size > 0 ? data[0] & 0xff : 0;
	}

	public int getSecondByte()
	{
		return data != null && size > 1 ? data[1] & 0xff : 0;
	}
}
