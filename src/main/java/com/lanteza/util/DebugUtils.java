/*
 * Produces debugging text: hex renderings of byte arrays, hex strings of numbers, elapsed-time
 * strings, local date strings and stack traces, plus a helper that writes bytes to a file. The
 * whole-array overloads delegate to the offset/length versions. Each byte formatter returns a
 * fixed marker string for a null buffer instead of throwing, and skips positions past the array
 * end.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.text.DateFormat;
import java.util.Date;

public final class DebugUtils
{
	public static String formatBytesShort(byte[] buffer)
	{
		if(buffer == null)
			return (FileChunk.getChars(61-(-8), "y(2$%j;8?p"));

		return formatBytesShort(buffer, 0, buffer.length);
	}

	public static String formatBytesShort(byte[] buffer, int off, int len)
	{
		if(buffer == null)
			return (FileChunk.getChars(69+61, ">mqij'x}x5"));

		StringBuffer sb = new StringBuffer();

		// Caps the output at 0x5000 (20480) bytes, so a huge buffer cannot produce an enormous
		// string.
		if (len > 0x5000)
			len = 0x5000;

		for (int a = 0; a < len; a++)
		{
			if((a + off) < buffer.length)
			{
				String b = toPaddedHex(0xff & buffer[a + off]);
				sb.append(b + " ");
			}
		}

		return sb.toString();
	}

	public static String formatBytes(byte[] buffer)
	{
		if(buffer == null)
			return (Base64.regionMatches("?jpjk(y~y2", 553/162));
		return formatBytes(buffer, 0, buffer.length);
	}

	public static String formatBytes(byte[] buffer, boolean showOffset)
	{
		if(buffer == null)
			return (FileChunk.getChars(55*63, "5d~`a.\u007fdc,"));
		return formatBytes(buffer, 0, buffer.length, showOffset);
	}

	public static String formatBytes(byte[] buffer, int off, int len)
	{
		if(buffer == null)
			return (FileChunk.getChars(57*39, "3~d~\u007f4ebe&"));
		return formatBytes(buffer, off, len, false);
	}

	public static String formatBytes(byte[] buffer, int off, int len, boolean showOffset)
	{
		if(buffer == null)
			return (FileChunk.getChars(33*51, "/z`z{8ini\""));

		StringBuffer sb = new StringBuffer();
		// sb collects hex pairs and finished rows, while text collects the printable column of the
		// current row until 16 bytes close it.
		StringBuffer text = new StringBuffer();
		int bc = 0;

		if (len > 0x5000)
			len = 0x5000;

		for (int a = 0; a < len; a++)
		{
			if((a + off) < buffer.length)
			{
				// With showOffset, each row starts with the absolute position a + off, formatted
				// by the pattern on the next line.
				if (showOffset && bc % 16 == 0)
				{
					sb.append(String.format((FileChunk.getChars(3+70, "l\u007f/vm")), a + off));
				}

				int pb = 0xff & buffer[a + off];
				String b = toPaddedHex(pb);
				sb.append(b + " ");

				if (pb < (int)' ') //show control characters as dots in ascii mode
					text.append(".");
				else
					text.append((char)buffer[a + off]);

				bc++;

				if (bc % 16 == 0) //new line buffer at 16 chars
				{
					sb.append(" " + text.toString() + "\n");
					text.setLength(0);
				}
				else if (bc % 8 == 0)
				{
					// After the eighth byte of a row, a separator goes into the hex column and a
					// space into the text column, splitting the row into two halves.
					sb.append(Base64.regionMatches(":;", 6-(-20)));
					text.append(" ");
				}
			}

		}

		// Flushes a partial last row. When len is a multiple of 16, text is empty and only a
		// newline is added, so the dump then ends with a blank line.
		if (text.length() > 0)
			sb.append(" " + text.toString() + "\n");
		else
			sb.append("\n");

		return sb.toString();
	}

	public static String formatBytesStruct(byte[] buffer)
	{
		if(buffer == null)
			return (FileChunk.getChars(1336/218, ":i}ef+|y|1"));
		return formatBytesStruct(buffer, 0, buffer.length);
	}

	public static String formatBytesStruct(byte[] buffer, int off, int len)
	{
		if(buffer == null)
			return (FileChunk.getChars(15*23, "e4.01~/43|"));
		StringBuffer sb = new StringBuffer();
		StringBuffer text = new StringBuffer();

		int bc = 0;
		// Unlike formatBytes, no 0x5000 cap applies here; each byte is wrapped in the prefix and
		// suffix strings, and a newline follows every eighth byte.
		for (int a = 0; a < len; a++)
		{
			if((a + off) < buffer.length)
			{
				String b = toPaddedHex(0xff & (int)buffer[a + off]);
				sb.append(Base64.regionMatches("o*0>.e}6", 86+17) + b + (FileChunk.getChars(59*37, "+(")));

				bc++;

				if (bc % 8 == 0)
				{
					sb.append("\n");
				}
			}
		}

		if (text.length() > 0)
			sb.append(" " + text.toString() + "\n");
		else
			sb.append("\n");

		return sb.toString();
	}

	public static String toHex(byte number)
	{
		// Masks the byte to 0..255 and pads it to two digits, so (byte)-1 becomes ff after the
		// prefix.
		String s = Integer.toHexString(number & 0xff);
		while (s.length() < 2)
		{
			s = "0" + s;
		}

		return (FileChunk.getChars(14+22, "4}")) + s;
	}

	public static String toHex(int number)
	{
		// No padding is applied here, and negatives show their two's complement, so -1 gives
		// ffffffff.
		String s = Integer.toHexString(number);
		return (Base64.regionMatches("4}", -28-(-32)) + s);
	}

	public static String toLong(long number)
	{
		String s = Long.toHexString(number);
		return (FileChunk.getChars(474/102, "4}") + s);
	}

	private static String toPaddedHex(int num)
	{
		String tmp = Integer.toHexString(num);
		if (tmp.length() < 2)
			tmp = "0" + tmp;
		return tmp;
	}

	/**
	 * @param buffer the bytes to write
	 * @param filename name of the output file
	 * @return File
	 */
	public static File byteArrayToFile(byte[] buffer, String filename)
	{
		RandomAccessFile ras = null;
		File file = new File(filename);

		// Null or empty input returns null before any file is opened.
		if (buffer == null || buffer.length == 0)
			return null;

		try
		{
			ras = new RandomAccessFile(file, FileChunk.getChars(125+33, "lh"));
			ras.write(buffer);
			ras.close();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DebugUtils.class).error((Base64.regionMatches("Fvwiu(jxnmygaw1tzxp6", 125+6))+file.getAbsolutePath(), e);
			// A failed write is logged and reported as a null return rather than thrown.
			file = null;
		}
		return file;
	}

	/**
	 * @param secondsLong elapsed seconds
	 * @return formatted elapsed time
	 */
	public static String formatSeconds(long secondsLong)
	{
		// Splits the seconds by truncating division; for example, 3725 gives 1 hour, 2 minutes and
		// 5 seconds. For negative input each part is negative too, and the first format argument
		// is a minus sign.
		long hours = secondsLong / 3600;
		long remainder = secondsLong % 3600;
		long minutes = remainder / 60;
		long seconds = remainder % 60;
		return String.format(Base64.regionMatches("e2gsp!|bx{.qi}|+", 68-4), (secondsLong < 0 ? "-" : " "), hours, minutes, seconds);
	}

	/**
	 * @param milliseconds elapsed milliseconds
	 * @return formatted elapsed time
	 */
	public static String formatMilliseconds(long milliseconds)
	{
		// For 3725500 ms, this formats 3725 seconds and then appends the remaining 500 ms.
		String time = DebugUtils.formatSeconds(milliseconds/1000);
		milliseconds = milliseconds % 1000;
		return String.format(FileChunk.getChars(76+5, "t!}qee3"), time, milliseconds);
	}

    /**
     * Converts a UTC time (milliseconds since January 1, 1970 UTC) to local time using the default date/time format
     * @param utctime UTC time in milliseconds since January 1, 1970 UTC
     * @return local time as a formatted string
     */
    public static String formatUtcTime(long utctime)
    {
    	DateFormat df = DateFormat.getDateTimeInstance();
    	Date datetime = new Date(utctime);
    	return df.format(datetime);
    }

	public static String stackTraceToString(Throwable e)
	{
		StringWriter sWriter = new StringWriter();
		PrintWriter pWriter = new PrintWriter(sWriter);
		e.printStackTrace(pWriter);
		return sWriter.toString();
	}
	
	public static boolean doesStackContainMethod(String methodName) {
		boolean res = false;
		
		// A new Exception captures the current call stack. The match is by method name only, in
		// any class, and the top frame is normally this method itself.
		StackTraceElement[] frames = new Exception().getStackTrace();
		for(StackTraceElement frame : frames) {
			if(frame.getMethodName().equals(methodName)) {
				res = true;
				break;
			}
		}
		
		return res;
	}

}
