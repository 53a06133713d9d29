/*
 * Contract shared by the in-memory and reader-backed tables. With a reader, set the sizes, reader
 * and start position before allocateBuffer; otherwise call setData to supply the whole table.
 */
package com.lanteza.util;

import com.lanteza.io.IRandomAccessReader;

// a table of fixed-size entries, each of entrySize/dataSize big-endian fields (an MP4 sample table)
public interface IFastIntBuffer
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
	public int size();
	public int get(int index, int field);
}
