/*
 * Keeps a whole table in one byte array and reads fields straight from it; the reader and buffer
 * setters are empty because nothing is loaded later.
 */
package com.lanteza.util;

import com.lanteza.io.IRandomAccessReader;

// the whole table in memory
public class FastIntDirect implements IFastIntBuffer
{
	protected String name = null;
	/**
	 * Defaults: one 4-byte field per entry.
	 */
	protected int entrySize = 4;
	protected int dataSize = 4;
	protected byte[] data = null;
	protected int totalSize = 0;

	public void setName(String name)
	{
		this.name = name;
	}

	public void setEntrySize(int entrySize)
	{
		this.entrySize = entrySize;
	}

	public void setDataSize(int dataSize)
	{
		this.dataSize = dataSize;
	}

	public void setBufferSize(int bufferSize)
	{
	}

	public void setRandomAccessReader(IRandomAccessReader reader)
	{
	}

	public void setRandomAccessReaderStartPos(long startPos)
	{
	}

	public void setTotalSize(int totalSize)
	{
		this.totalSize = totalSize;
	}

	public void allocateBuffer()
	{
	}

	public void setData(byte[] data)
	{
		this.data = data;
		this.totalSize = data.length;
	}

	public int size()
	{
		// A partial trailing entry is dropped, and an entrySize of zero or less gives 0 rather
		// than a division error.
		return entrySize <= 0 ? 0 : totalSize / entrySize;
	}

	// the entry's bytes at pos (from the table start) as a big-endian value of dataSize bytes
	protected long getValue(int pos)
	{
		return BufferUtils.byteArrayToLong(data, pos, dataSize);
	}

	public int get(int index, int field)
	{
		// Example: entrySize 8 and dataSize 4 make get(2, 1) read bytes 20..23; values above
		// 0x7fffffff come back negative after the int cast.
		return (int)getValue(index * entrySize + field * dataSize);
	}
}
