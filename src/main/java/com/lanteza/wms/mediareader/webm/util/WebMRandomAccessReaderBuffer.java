/*
 * Sequential reader of EBML elements over a byte array. Every read starts at position and moves it
 * past the bytes it consumed, so calls must follow the element layout: an id, then a size, then a
 * payload of that size. getEnd and remaining let a caller stop at the range end, and setPosition
 * skips a payload or returns to an earlier element.
 */
package com.lanteza.wms.mediareader.webm.util;

/** Reads EBML values from a byte range [offset, end). */
public class WebMRandomAccessReaderBuffer
{
	private byte[] data = null;
	private int position = 0;
	private int end = 0;

	public WebMRandomAccessReaderBuffer(byte[] data, int offset, int end)
	{
		this.data = data;
		this.position = offset;
		// An end past the data is clamped to data.length.
		this.end = Math.min(end, data.length);
	}

	public int getPosition()
	{
		return position;
	}

	public void setPosition(int position)
	{
		this.position = position;
	}

	public int getEnd()
	{
		return end;
	}

	public int remaining()
	{
		return end - position;
	}

	/** An element id: variable length integer with its length marker kept. */
	public long readId()
	{
		int first = data[position] & 0xff;
		// len is the number of leading zero bits in the byte plus one. For 0x1A the int has 27
		// leading zeros, so len is 4; the loop rereads that first byte and keeps its marker bits
		// in the id.
		int len = Integer.numberOfLeadingZeros(first) - 23;
		long value = 0;
		for (int i = 0; i < len; i++)
			value = (value << 8) | (data[position++] & 0xff);
		return value;
	}

	/** An element size: variable length integer with its length marker removed (-1 for unknown size). */
	public long readSize()
	{
		int first = data[position] & 0xff;
		int len = Integer.numberOfLeadingZeros(first) - 23;
		// Masking with 0xff >> len drops the marker. For the bytes 0x40 0x02, len is 2, the mask
		// 0x3f leaves 0, and the next byte makes the size 2.
		long value = first & (0xff >> len);
		// A value whose data bits are all ones, such as the single byte 0xFF, is the reserved
		// unknown size and gives -1.
		boolean allOnes = value == (0xff >> len);
		position++;
		for (int i = 1; i < len; i++)
		{
			int b = data[position++] & 0xff;
			allOnes &= b == 0xff;
			value = (value << 8) | b;
		}
		return allOnes ? -1 : value;
	}

	public long readUnsigned(int len)
	{
		long value = 0;
		for (int i = 0; i < len; i++)
			value = (value << 8) | (data[position++] & 0xff);
		return value;
	}

	public double readFloat(int len)
	{
		long bits = readUnsigned(len);
		// Only a 4 byte field is read as a float; any other length is taken as the bits of a
		// double.
		return len == 4 ? Float.intBitsToFloat((int)bits) : Double.longBitsToDouble(bits);
	}

	public byte[] readBytes(int len)
	{
		byte[] ret = new byte[len];
		System.arraycopy(data, position, ret, 0, len);
		position += len;
		return ret;
	}

	public String readString(int len)
	{
		int n = 0;
		// The text stops at the first zero byte, but position still moves by the full len, so
		// trailing padding is skipped.
		while (n < len && data[position + n] != 0)
			n++;
		String ret = new String(data, position, n, java.nio.charset.StandardCharsets.UTF_8);
		position += len;
		return ret;
	}
}
