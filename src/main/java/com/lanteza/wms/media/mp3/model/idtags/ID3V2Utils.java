/*
 * Converts between longs and big-endian synchsafe byte runs of a given length; the two methods
 * undo each other for values below 2^(7*len).
 */
package com.lanteza.wms.media.mp3.model.idtags;

/** ID3v2 synchsafe integers: 7 bits in each byte, the top bit clear. */
public class ID3V2Utils
{
	/**
	 * Example: the bytes 02 01 give (2 << 7) | 1 = 257. A set top bit in any byte is ignored.
	 */
	public static long byteArrayToIntSafeSync(byte[] buf, int offset, int len)
	{
		long value = 0;
		for (int i = 0; i < len; i++)
			value = (value << 7) | (buf[offset + i] & 0x7f);
		return value;
	}

	public static void intToByteArraySafeSync(long value, byte[] buf, int offset, int len)
	{
		for (int i = len - 1; i >= 0; i--)
		{
			buf[offset + i] = (byte)(value & 0x7f);
			value >>= 7;
		}
	}
}
