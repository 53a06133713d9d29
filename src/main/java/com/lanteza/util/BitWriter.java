/*
 * Packs values into a caller's array one bit at a time, keeping a running bit position across
 * putInt calls.
 */
package com.lanteza.util;

// writes bits most significant first into a byte array
public class BitWriter
{
	private byte[] buffer = null;
	private int bitPosition = 0;

	public BitWriter(byte[] buffer)
	{
		this.buffer = buffer;
	}

	public void putInt(int numBits, int value)
	{
		// Only the low numBits of value are written, top bit first. putInt(3, 5) writes 1, 0, 1
		// into the next three bits, clearing bits as well as setting them, so earlier content is
		// overwritten.
		for (int i = numBits - 1; i >= 0; i--)
		{
			int index = bitPosition >> 3;
			int mask = 0x80 >> (bitPosition & 7);
			if (((value >> i) & 1) != 0)
				buffer[index] |= mask;
			else
				buffer[index] &= ~mask;
			bitPosition++;
		}
	}
}
