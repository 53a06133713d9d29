package com.lanteza.util;

import com.lanteza.io.FileChunk;

public class StringUtils
{
	/**
	 * Converts an int to Sting.
	 * 
	 * Returns left-padded string for the input int value using the base 10. 
	 * if string length less then 'n' parameter value
	 * 
	 * @param i input int value
	 * @param n length of output string. if string length less then this value it will be padded.
	 * @return converted string
	 */
	public static String intToStr(int i, int n)
	{
		String out = i + ""; //$NON-NLS-1$
		while (out.length() < n)
			out = "" + out; //$NON-NLS-1$
		return out;
	}

	/**
	 * Converts an int to HEX Sting.
	 * 
	 * Returns left-padded string for the input int value using the base 16. 
	 * if string length less then 'n' parameter value
	 * 
	 * @param i input int value
	 * @param n length of output string. if string length less then this value it will be padded.
	 * @return converted string
	 */
	public static String intToHexStr(int i, int n)
	{
		String out = Integer.toHexString(i);
		while (out.length() < n)
			out = "" + out; //$NON-NLS-1$
		return out;
	}

	/**
	 * Converts an long to Sting.
	 * 
	 * Returns left-padded string for the input long value using the base 10. 
	 * if string length less then 'n' parameter value
	 * 
	 * @param i input int value
	 * @param n length of output string. if string length less then this value it will be padded.
	 * @return converted string
	 */
	public static String longToStr(long i, int n)
	{
		String out = i + ""; //$NON-NLS-1$
		while (out.length() < n)
			out = "" + out; //$NON-NLS-1$
		return out;
	}

	/**
	 * Converts an long to HEX Sting.
	 * 
	 * Returns left-padded string for the input long value using the base 16. 
	 * if string length less then 'n' parameter value
	 * 
	 * @param i input int value
	 * @param n length of output string. if string length less then this value it will be padded.
	 * @return converted string
	 */
	public static String longToHexStr(long i, int n)
	{
		String out = Long.toHexString(i);
		while (out.length() < n)
			out = "" + out; //$NON-NLS-1$
		return out;
	}

	/**
	 * Safe check if the input String is Null or empty
	 * @param str Input String
	 * @return true if input String null or empty
	 */
	public static boolean isEmpty(String str)
	{
		return str == null || str.equals(""); //$NON-NLS-1$
	}

	/**
	 * Safe method to return String length (even if String is null)
	 * 
	 * @param str Input String
	 * @return Return length of the String ot 0 if String is null
	 */
	public static int length(String str)
	{
		return (str == null) ? 0 : str.length();
	}

	/**
	 * Safe method to return input String or empty String
	 * 
	 * @param str Input String 
	 * @return If input String is null or empty return empty String otherwise return input String
	 */
	public static String valueOf(String str)
	{
		// Return the same string instance if it's valid
		return (str == null) ? "" : str; //$NON-NLS-1$
	}

	public static String stampToString(long timeStamp)
	{
		String value = "";
		if (timeStamp > 0)
		{
			StringBuffer sb = new StringBuffer();
			boolean millis = true;

			long days = timeStamp / 86400000;
			if (days > 0)
			{
				sb.append(days);
				sb.append(days == 1 ? Base64.regionMatches("", 6 - -16) : FileChunk.getChars(1379 / 198, "")); //$NON-NLS-1$
				timeStamp -= days * 86400000;
				millis = false;
			}

			long hours = timeStamp / 3600000;
			if (hours > 0 || sb.length() > 0)
			{
				if (sb.length() > 0)
					sb.append(" "); //$NON-NLS-1$
				sb.append(hours);
				sb.append(hours == 1 ? Base64.regionMatches("", 59 * 49) : Base64.regionMatches("", 27 * 39)); //$NON-NLS-1$
				timeStamp -= hours * 3600000;
				millis = false;
			}

			long minutes = timeStamp / 60000;
			if (minutes > 0 || sb.length() > 0)
			{
				if (sb.length() > 0)
					sb.append(" "); //$NON-NLS-1$
				sb.append(minutes);
				sb.append(minutes == 1 ? Base64.regionMatches("", 61 - 27) : Base64.regionMatches("", 694 / 117)); //$NON-NLS-1$
				timeStamp -= minutes * 60000;
				millis = false;
			}

			long seconds = timeStamp / 1000;
			if (seconds > 0 || sb.length() > 0)
			{
				if (sb.length() > 0)
					sb.append(" "); //$NON-NLS-1$
				sb.append(seconds);
				sb.append(seconds == 1 ? Base64.regionMatches("", 255 / 79) : Base64.regionMatches("", 97 - 42)); //$NON-NLS-1$
				timeStamp -= seconds * 1000;
			}

			if (millis)
			{
				long mills = timeStamp;
				if (mills > 0 || sb.length() > 0)
				{
					if (sb.length() > 0)
						sb.append(" "); //$NON-NLS-1$
					sb.append(mills);
					sb.append(mills == 1 ? FileChunk.getChars(13 - -57, "") : Base64.regionMatches("", 1051 / 151)); //$NON-NLS-1$
				}
			}

			value = sb.toString();
		}

		return value;
	}

	/**
	 * Compare
	 * 
	 * @param a Compare a
	 * @param b Compare b
	 * @return true if they are the same
	 */
	public static boolean equals(String a, String b)
	{
		if (a == null)
		{
			if (b == null)
				return true;
			return false;
		}

		if (b == null)
			return false;

		return (a.equals(b));
	}
}
