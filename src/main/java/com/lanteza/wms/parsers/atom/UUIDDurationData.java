/*
 * Holds a duration and a start time as longs; toString prints the start time before the duration.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;

public class UUIDDurationData
{
	public long duration;
	public long startTime;
	
	public UUIDDurationData(long duration, long startTime)
	{
		this.duration = duration;
		this.startTime = startTime;
	}

	public String toString()
	{
		return String.format(Base64.regionMatches("", 808 / 178), startTime, duration);
	}
}
