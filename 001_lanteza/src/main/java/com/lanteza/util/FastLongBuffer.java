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

	// index of the last entry <= value in an ascending table, or -1
	public int search(long value)
	{
		int low = 0;
		int high = size() - 1;
		if (windowFirst != null)
		{
			int windowEntries = Math.max(data.length / Math.max(entrySize, 1), 1);
			int w = 0;
			while (w + 1 < windowFirst.length && windowFirst[w + 1] <= value)
				w++;
			low = w * windowEntries;
			high = Math.min(high, low + windowEntries - 1);
		}
		int found = -1;
		while (low <= high)
		{
			int mid = (low + high) >>> 1;
			if (get(mid) <= value)
			{
				found = mid;
				low = mid + 1;
			}
			else
				high = mid - 1;
		}
		return found;
	}
}
