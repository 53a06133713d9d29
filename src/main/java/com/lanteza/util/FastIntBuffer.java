/*
 * Serves table entries from a reader by loading a window of whole entries into data, and reloads
 * whenever a requested value lies outside it. The sizes, reader and startPos must be set before
 * allocateBuffer, which sizes the window from entrySize and bufferSize. setData instead switches
 * to a table held fully in memory.
 */
package com.lanteza.util;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.wms.logging.WMSLoggerFactory;

// a table read from the index file through a window of bufferSize bytes
public class FastIntBuffer extends FastIntDirect
{
	protected IRandomAccessReader reader = null;
	protected long startPos = 0;
	protected int bufferSize = 0;
	protected int windowStart = -1;
	protected int windowLen = 0;

	public void setBufferSize(int bufferSize)
	{
		this.bufferSize = bufferSize;
	}

	public void setRandomAccessReader(IRandomAccessReader reader)
	{
		this.reader = reader;
	}

	public void setRandomAccessReaderStartPos(long startPos)
	{
		this.startPos = startPos;
	}

	/**
	 * Example: bufferSize 1000 and entrySize 12 round down to 996 bytes, or 83 entries; a
	 * bufferSize below one entry still gets one entry.
	 */
	public void allocateBuffer()
	{
		// whole entries only
		int size = Math.max(entrySize, bufferSize - bufferSize % Math.max(entrySize, 1));
		data = new byte[size];
		// windowStart -1 marks the window as empty, so the first getValue loads.
		windowStart = -1;
		windowLen = 0;
	}

	public void setData(byte[] data)
	{
		super.setData(data);
		this.reader = null;
		this.windowStart = 0;
		// The window covers the whole array, so getValue never touches the now null reader for
		// positions inside it.
		this.windowLen = data.length;
	}

	protected synchronized long getValue(int pos)
	{
		// Reload when no window is loaded, or when the value's dataSize bytes do not fit wholly
		// inside the window.
		if (windowStart < 0 || pos < windowStart || pos + dataSize > windowStart + windowLen)
		{
			// Aligns the window to the start of pos's entry: with entrySize 12, pos 1004 starts it
			// at 996. len is clamped so the window does not run past totalSize.
			int start = pos - pos % Math.max(entrySize, 1);
			int len = Math.min(data.length, totalSize - start);
			// Locking the reader keeps this seek-and-read pair from interleaving with other users
			// of the same reader, and the file pointer is restored for them afterwards.
			synchronized (reader)
			{
				long savedPos = reader.getFilePointer();
				reader.seek(startPos + start);
				int read = reader.read(data, 0, len);
				reader.seek(savedPos);
				if (read < len)
					WMSLoggerFactory.getLogger(FastIntBuffer.class).error(name + start);
			}
			windowStart = start;
			windowLen = len;
		}
		return BufferUtils.byteArrayToLong(data, pos - windowStart, dataSize);
	}
}
