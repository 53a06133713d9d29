/*
 * Converts between integers and fixed-length byte runs, and between bytes and strings or hex text.
 * Byte runs are big-endian by default and little-endian when reverse is set. The int forms all go
 * through the long forms, so the length, byte-order and truncation rules below apply to them
 * alike.
 */
package com.lanteza.util;

import java.nio.ByteBuffer;

public class BufferUtils
{
	private static final char[] HEX = "0123456789abcdef".toCharArray();

	public static void intToByteArray(int value, byte[] buf, int offset, int len)
	{
		longToByteArray(value, buf, offset, len, false);
	}

	public static void intToByteArray(int value, byte[] buf, int offset, int len, boolean reverse)
	{
		longToByteArray(value, buf, offset, len, reverse);
	}

	public static byte[] intToByteArray(int value)
	{
		byte[] buf = new byte[4];
		intToByteArray(value, buf, 0, 4);
		return buf;
	}

	public static void longToByteArray(long value, byte[] buf, int offset, int len)
	{
		longToByteArray(value, buf, offset, len, false);
	}

	// big-endian unless reverse (little-endian)
	public static void longToByteArray(long value, byte[] buf, int offset, int len, boolean reverse)
	{
		// Fills from the last byte backwards, taking the low 8 bits each time: 0x0102 with len 2
		// gives 01 02, or 02 01 with reverse. A len under 8 drops the high bytes. The shift keeps
		// the sign, so bytes past the eighth are 0xff for negative values and 0 otherwise.
		for (int i = 0; i < len; i++)
		{
			int pos = reverse ? offset + i : offset + len - 1 - i;
			buf[pos] = (byte)(value & 0xff);
			value >>= 8;
		}
	}

	public static byte[] longToByteArray(long value)
	{
		return longToByteArray(value, 8);
	}

	public static byte[] longToByteArray(long value, int len)
	{
		byte[] buf = new byte[len];
		longToByteArray(value, buf, 0, len);
		return buf;
	}

	public static byte[] intToByteArray(int value, int len)
	{
		// The int widens to long, so a negative value fills any bytes past the fourth with 0xff.
		return longToByteArray(value, len);
	}

	public static int byteArrayToInt(byte[] buf)
	{
		return (int)byteArrayToLong(buf, 0, 4, false);
	}

	public static int byteArrayToInt(byte[] buf, int offset)
	{
		return (int)byteArrayToLong(buf, offset, 4, false);
	}

	public static int byteArrayToInt(byte[] buf, int offset, int len)
	{
		return (int)byteArrayToLong(buf, offset, len, false);
	}

	public static int byteArrayToInt(byte[] buf, int offset, int len, boolean reverse)
	{
		return (int)byteArrayToLong(buf, offset, len, reverse);
	}

	public static short byteArrayToShort(byte[] buf, int offset, int len)
	{
		// Keeps only the low 16 bits of what was read.
		return (short)byteArrayToLong(buf, offset, len, false);
	}

	public static long byteArrayToLong(byte[] buf)
	{
		return byteArrayToLong(buf, 0, 8, false);
	}

	public static long byteArrayToLong(byte[] buf, int offset, int len)
	{
		return byteArrayToLong(buf, offset, len, false);
	}

	public static long byteArrayToLong(byte[] buf, int offset, int len, boolean reverse)
	{
		long value = 0;
		for (int i = 0; i < len; i++)
		{
			int pos = reverse ? offset + len - 1 - i : offset + i;
			// Each byte is masked to 0..255 before it is shifted in, so bytes never sign-extend.
			// With len 4, ff ff ff fe gives 4294967294L here and becomes -2 only when the int
			// callers cast it.
			value = (value << 8) | (buf[pos] & 0xff);
		}
		return value;
	}

	public static String byteArrayToString(byte[] buf)
	{
		return byteArrayToString(buf, 0, buf.length);
	}

	public static String byteArrayToString(byte[] buf, int offset, int len)
	{
		char[] chars = new char[len];
		for (int i = 0; i < len; i++)
			chars[i] = (char)(buf[offset + i] & 0xff);
		return new String(chars);
	}

	public static String encodeHexString(byte[] buf)
	{
		// Only this form passes a null array through as null.
		return buf == null ? null : encodeHexString(buf, 0, buf.length);
	}

	public static String encodeHexString(byte[] buf, int offset, int len)
	{
		StringBuffer sb = new StringBuffer(len * 2);
		for (int i = offset; i < offset + len; i++)
		{
			// Lower-case, two digits per byte: 0x0a becomes 0a.
			sb.append(HEX[(buf[i] >> 4) & 0x0f]);
			sb.append(HEX[buf[i] & 0x0f]);
		}
		return sb.toString();
	}

	public static byte[] decodeHexString(String str)
	{
		// An odd trailing character is ignored, and a non-hex pair throws NumberFormatException;
		// ff parses to 255 and is stored as byte -1.
		int len = str.length() / 2;
		byte[] buf = new byte[len];
		for (int i = 0; i < len; i++)
			buf[i] = (byte)Integer.parseInt(str.substring(i * 2, i * 2 + 2), 16);
		return buf;
	}

	public static boolean startsWith(byte[] data, byte[] prefix)
	{
		// A null on either side, or data shorter than prefix, gives false; an empty prefix matches
		// any non-null data.
		if (data == null || prefix == null || data.length < prefix.length)
			return false;
		for (int i = 0; i < prefix.length; i++)
		{
			if (data[i] != prefix[i])
				return false;
		}
		return true;
	}

	public static int getUnsignedShort(ByteBuffer buff)
	{
		// Reads two bytes in the buffer's own byte order and advances its position by 2; the mask
		// turns -1 into 65535.
		return buff.getShort() & 0xffff;
	}
}
