/*
 * Runs HTTPStreamerByteRange.parse on sample Range headers, comparing start and length through
 * assertRange, and expects null for each malformed header.
 */
package com.lanteza.wms.httpstreamer;

import static org.junit.Assert.*;

import org.junit.Test;

import com.lanteza.wms.httpstreamer.model.HTTPStreamerByteRange;

// The Range header rules the chunk handlers slice their blocks by: start and length, open end (len 0),
// suffix range (start -1), first range of a list; malformed ranges give no range (whole body).
public class HTTPStreamerByteRangeTest
{
	@Test
	public void rangeHeaderRules()
	{
		// The end is inclusive, so 0-99 gives length 99 - 0 + 1 = 100.
		assertRange(0, 100, "bytes=0-99");
		assertRange(100, 0, "bytes=100-");
		assertRange(-1, 500, "bytes=-500");
		// Only the first range of the list counts: 0-9 gives length 10.
		assertRange(0, 10, "bytes=0-9, 20-29");
		// The bad headers are: null, an end before its start, the wrong unit, a non-numeric start,
		// no numbers at all, and a missing "=".
		for (String bad : new String[] {null, "bytes=5-2", "items=0-1", "bytes=x-3", "bytes=-", "bytes 0-1"})
			assertNull(bad, HTTPStreamerByteRange.parse(bad));
	}

	private static void assertRange(long start, long len, String header)
	{
		HTTPStreamerByteRange r = HTTPStreamerByteRange.parse(header);
		assertEquals(header, start, r.getRangeStart());
		assertEquals(header, len, r.getRangeLen());
	}
}
