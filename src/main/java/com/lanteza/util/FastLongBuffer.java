/*
 * Reader-backed table whose get returns each entry's first field as a long.
 */
package com.lanteza.util;

public class FastLongBuffer extends FastIntBuffer implements IFastLongBuffer
{
	public void generateIndex()
	{
	}

	public long get(int index)
	{
		return getValue(index * entrySize);
	}
}
