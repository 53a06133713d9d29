/*
 * Holds one file slice: pos marks where it starts and limit is the buffer capacity, while length
 * and offset are plain values that callers set and read, and nothing here ties them to the buffer.
 * A static character XOR helper also lives here, and the readers and writers in this package call
 * it for their log prefixes and open modes.
 */
package com.lanteza.io;

public class FileChunk
{
	private byte buffer[] = null;
	private int limit = 0;
	private int length = 0;
	private long pos = 0;
	private int offset = 0;
	
	public FileChunk(long pos, int limit)
	{
		this.limit = limit;
		this.pos = pos;
	}

	public void allocate()
	{
		// The buffer is created once, sized by limit at that moment. A later setLimit does not
		// resize it, and a buffer supplied through setBuffer is kept.
		if(this.buffer == null)
			this.buffer = new byte[this.limit];
	}
	
	public byte[] getBuffer()
	{
		return buffer;
	}

	public void setBuffer(byte[] buffer)
	{
		this.buffer = buffer;
	}

	public int getLength()
	{
		return length;
	}

	public void setLength(int length)
	{
		this.length = length;
	}

	public long getPos()
	{
		return pos;
	}

	public void setPos(long pos)
	{
		this.pos = pos;
	}

	public int getLimit()
	{
		return limit;
	}

	public void setLimit(int limit)
	{
		this.limit = limit;
	}

	public int getOffset()
	{
		return offset;
	}

	public void setOffset(int offset)
	{
		this.offset = offset;
	}
	
	// XORs each character with the low bits of a key that increases per character
	public static String getChars( int key, String in )
	{
		char[] chars=in.toCharArray();
		int l=chars.length;
		int i=0;
		// key++ advances once per character, and masking with 0x5F keeps each XOR value in 0..95,
		// even for negative keys. For example, key 96 gives 96 & 0x5F = 64 for the first character
		// and 97 gives 65 for the next. Because XOR undoes itself, calling again with the same
		// starting key restores the input.
		for (char ch : chars)
			chars[i++]=(char)(ch^(key++&0x5F));
		// The result is interned, so equal outputs share one String instance.
		return String.valueOf(chars,0,l).intern();
	}
}
