/*
 * Parses the first range of an HTTP Range header value into a start and a length. Any input it
 * cannot read makes parse return null, so callers treat null as "no range".
 */
package com.lanteza.wms.httpstreamer.model;

/**
 * A single byte range of an HTTP Range header. A negative start is a suffix range (the last
 * rangeLen bytes); a rangeLen of 0 runs to the end.
 */
public class HTTPStreamerByteRange
{
	private long rangeStart = -1;
	private long rangeLen = 0;

	public HTTPStreamerByteRange(long rangeStart, long rangeLen)
	{
		this.rangeStart = rangeStart;
		this.rangeLen = rangeLen;
	}

	/**
	 * Example: "bytes=100-199" gives start 100, length 100; "bytes=-500" gives start -1, length
	 * 500; "bytes=100-" gives start 100, length 0. A unit other than bytes, no dash, "bytes=-", an
	 * end below the start or a non-number gives null.
	 */
	public static HTTPStreamerByteRange parse(String rangeHeader)
	{
		if (rangeHeader == null)
			return null;
		String value = rangeHeader.trim();
		int eq = value.indexOf('=');
		if (eq < 0 || !value.substring(0, eq).trim().equalsIgnoreCase("bytes"))
			return null;
		value = value.substring(eq + 1).trim();
		int comma = value.indexOf(',');
		// Only the first range of a multi-range header is kept; the rest are dropped.
		if (comma >= 0)
			value = value.substring(0, comma).trim();
		int dash = value.indexOf('-');
		if (dash < 0)
			return null;
		try
		{
			String startStr = value.substring(0, dash).trim();
			String endStr = value.substring(dash + 1).trim();
			if (startStr.length() == 0)
				return (endStr.length() == 0) ? null : new HTTPStreamerByteRange(-1, Long.parseLong(endStr));
			long start = Long.parseLong(startStr);
			if (endStr.length() == 0)
				return new HTTPStreamerByteRange(start, 0);
			long end = Long.parseLong(endStr);
			return (end < start) ? null : new HTTPStreamerByteRange(start, end - start + 1);
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}

	public long getRangeStart()
	{
		return rangeStart;
	}

	public long getRangeLen()
	{
		return rangeLen;
	}
}
