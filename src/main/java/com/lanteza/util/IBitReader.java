/*
 * Contract of a bit reader; BitReader's count() is built on remaining().
 */
package com.lanteza.util;

public interface IBitReader
{
	public int remaining();
	public void skip(int numBitsToSkip);
	public int getInt(int numBitsToRead);
	public int peekInt(int numBitsToRead);
}
