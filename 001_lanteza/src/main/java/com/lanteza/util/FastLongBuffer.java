package com.lanteza.util;

public class FastLongBuffer extends FastIntBuffer implements IFastLongBuffer
{
	// first value of each window, for search without reading every window
	private long[] windowFirst = null;

	public void generateIndex()
	{
		int windowEntries = Math.max(data.length / Math.max(entrySize, 1), 1);
		int count = (size() + windowEntries - 1) / windowEntries;
		windowFirst = new long[count];
		for (int i = 0; i < count; i++)
			windowFirst[i] = get(i * windowEntries);
	}

	public long get(int index)
	{
		return getValue(index * entrySize);
	}
}
