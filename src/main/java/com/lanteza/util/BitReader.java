/*
 * Adds single-bit reads, signed reads and a count of consumed bits on top of BitReaderFast.
 */
package com.lanteza.util;

// BitReaderFast with single bits, signed fields and a count of bits read
public class BitReader extends BitReaderFast
{
	private int totalBits = 0;

	public BitReader(byte buffer[])
	{
		this(buffer, 0, buffer.length);
	}

	public BitReader(byte buffer[], int length)
	{
		this(buffer, 0, length);
	}

	public BitReader(byte buffer[], int offset, int length)
	{
		super(buffer, offset, length);
		// Total bits in the slice, the base for count: 3 bytes give 24.
		this.totalBits = length << 3;
	}

	public int getBit()
	{
		return getInt(1);
	}

	// a two's complement field of numBitsToRead bits
	public int getIntSigned(int numBitsToRead)
	{
		int value = getInt(numBitsToRead);
		// Example: if getInt returns 14 (1110) for 4 bits, the top bit is set, so the result is 14
		// - 16 = -2. A 32-bit field is returned as getInt gives it.
		if (numBitsToRead > 0 && numBitsToRead < 32 && (value & (1 << (numBitsToRead - 1))) != 0)
			value -= 1 << numBitsToRead;
		return value;
	}

	// bits read (or skipped) so far
	public int count()
	{
		return totalBits - remaining();
	}
}
