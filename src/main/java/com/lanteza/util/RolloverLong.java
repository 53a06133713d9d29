/*
 * Tracks one counter: each new wrapped value is extended from the previous one, so the stored long
 * keeps rising across wraps.
 */
package com.lanteza.util;

// extends an n-bit counter that wraps (RTP timestamps, sequence numbers) into a continuous long
public class RolloverLong
{
	private int bits = 32;
	private long mask = 0xffffffffL;
	private long value = 0;
	private boolean isSet = false;

	public RolloverLong(int bits)
	{
		this.bits = bits;
		this.mask = bits >= 64 ? -1L : (1L << bits) - 1;
	}

	// a raw, wrapped n-bit value: the rollover is taken from the value held
	public void set(long raw)
	{
		raw &= mask;
		if (!isSet || bits >= 64)
		{
			value = raw;
			isSet = true;
			return;
		}
		long range = 1L << bits;
		long last = value & mask;
		long base = value - last;
		long diff = raw - last;
		// Example with 16 bits: holding 65530, raw 5 gives diff -65525, which is below -32768, so
		// a wrap is assumed and the value becomes 65541.
		if (diff < -(range / 2))
			base += range;
		else if (diff > range / 2 && base >= range)
			base -= range;
		value = base + raw;
	}

	// an already extended value
	public void setAbs(long value)
	{
		this.value = value;
		this.isSet = true;
	}

	public long get()
	{
		return value;
	}
}
