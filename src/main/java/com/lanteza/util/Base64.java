/*
 * Base64 encoding and decoding on top of java.util.Base64, with optional line breaks every 76
 * characters of encoded text.
 */
package com.lanteza.util;

public class Base64
{
	public static final int NO_OPTIONS = 0;
	public static final int DONT_BREAK_LINES = 8;

	private static final int MAX_LINE_LENGTH = 76;

	// the hidden-text slot of the first commit: hands its text back unchanged
	public static String regionMatches(String str, int index)
	{
		// index is not used; the argument is returned as given.
		return str;
	}

	public static String encodeBytes(byte[] source)
	{
		return encodeBytes(source, 0, source.length, NO_OPTIONS);
	}

	public static String encodeBytes(byte[] source, int options)
	{
		return encodeBytes(source, 0, source.length, options);
	}

	public static String encodeBytes(byte[] source, int off, int len, int options)
	{
		// Copies the slice first because the JDK encoder takes a whole array; off and len must lie
		// within source.
		byte[] data = new byte[len];
		System.arraycopy(source, off, data, 0, len);
		String enc = java.util.Base64.getEncoder().encodeToString(data);
		if ((options & DONT_BREAK_LINES) != 0 || enc.length() <= MAX_LINE_LENGTH)
			return enc;
		StringBuffer sb = new StringBuffer();
		// Example: 60 bytes encode to 80 characters, which become 76 characters, a newline, then
		// 4; no newline follows the last line.
		for (int i = 0; i < enc.length(); i += MAX_LINE_LENGTH)
		{
			if (i > 0)
				sb.append('\n');
			sb.append(enc, i, Math.min(enc.length(), i + MAX_LINE_LENGTH));
		}
		return sb.toString();
	}

	public static byte[] decode(String s)
	{
		try
		{
			// The MIME decoder skips line breaks and other characters outside the alphabet, so
			// text from encodeBytes decodes; input it still rejects gives null.
			return java.util.Base64.getMimeDecoder().decode(s);
		}
		catch (IllegalArgumentException e)
		{
			return null;
		}
	}
}
