/*
 * Holds an inclusive range of int indexes, where a negative start or a start past the end marks it
 * empty. It answers membership tests and builds the intersection of two ranges.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;

public class IndexRange
{
	private static final Class<IndexRange> ownClass = IndexRange.class;
	private int startIndex = -1;
	private int endIndex = -1;

	public IndexRange()
	{
		startIndex = -1;
		endIndex = -1;
	}

	public boolean isInRange(int index)
	{
		if (isEmpty())
			return false;

		// Both ends are inclusive, so 3..5 contains 3, 4 and 5.
		if (index >= startIndex && index <= endIndex)
			return true;
		return false;
	}

	/**
	 * An end below the start is raised to the start, so IndexRange(5, 2) holds only index 5. A
	 * negative start still yields an empty range.
	 */
	public IndexRange(int startIndex, int endIndex)
	{
		this.startIndex = startIndex;
		if (endIndex < startIndex)
			endIndex = startIndex;

		this.endIndex = endIndex;
	}

	public static IndexRange intersection(IndexRange range1, IndexRange range2)
	{
		if (range1.isEmpty() || range2.isEmpty())
			return new IndexRange();

		// The overlap runs from the larger start to the smaller end: 2..6 and 4..9 give 4..6.
		int newStart = Math.max(range1.getStartIndex(), range2.getStartIndex());
		int newEnd = Math.min(range1.getEndIndex(), range2.getEndIndex());

		return new IndexRange(newStart, newEnd);
	}

	public boolean isEmpty()
	{
		return (startIndex < 0 || startIndex > endIndex);
	}

	public int getStartIndex()
	{
		return startIndex;
	}

	public int getEndIndex()
	{
		return endIndex;
	}

	@Override
	public String toString()
	{
		return String.format(FileChunk.getChars(11 - -38, ""), FileChunk.getChars(9 * 51, ""), startIndex, endIndex);
	}
}
