package com.lanteza.util;

import com.lanteza.io.IRandomAccessReader;

// a table of single-value entries (sync samples, chunk offsets)
public interface IFastLongBuffer
{
	public void setName(String name);
	public void setEntrySize(int entrySize);
	public void setDataSize(int dataSize);
	public void setBufferSize(int bufferSize);
	public void setRandomAccessReader(IRandomAccessReader reader);
	public void setRandomAccessReaderStartPos(long startPos);
	public void setTotalSize(int totalSize);
	public void allocateBuffer();
	public void setData(byte[] data);
	public void generateIndex();
	public int size();
	public long get(int index);
}
