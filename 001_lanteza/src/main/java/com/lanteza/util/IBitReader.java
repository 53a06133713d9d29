package com.lanteza.util;

public interface IBitReader
{
	public int remaining();
	public void skip(int numBitsToSkip);
	public int getInt(int numBitsToRead);
	public int peekInt(int numBitsToRead);
	public int getInt(int numBitsToRead, boolean peek);
	public long getLong(int numBitsToRead);
	public long peekLong(int numBitsToRead);
	public long getLong(int numBitsToRead, boolean peek);
}
