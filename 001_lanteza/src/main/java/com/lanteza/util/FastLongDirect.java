package com.lanteza.util;

public class FastLongDirect extends FastIntDirect implements IFastLongBuffer
{
	public void generateIndex()
	{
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
