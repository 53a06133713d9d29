/*
 * Measures wall-clock time since construction: the constructor records the start, and each getTime
 * call subtracts it from the current time. Readings therefore grow on every call and follow any
 * change to the system clock. The start date and the elapsed time are also returned as text
 * through FastDateFormat and StringUtils.stampToString.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class ElapsedTimer {
	private Date startDate = null;
	private long startTime = 0;
	
	public ElapsedTimer() {
		startDate = new Date();
		startTime = System.currentTimeMillis();
	}
	
	public Date getDate() {
		return startDate;
	}

	public String getDateString()
	{
		return formatDate(startDate);
	}

	public long getTime() {
		return System.currentTimeMillis() - startTime;
	}
	
	public double getTimeSeconds() {
		return ((double)getTime()) / 1000.0;
	}
	
	public String getTimeString()
	{
		return formatElapsedSince(startTime);
	}
	

	private final String formatDate(Date date)
	{
		String strDate = null;
		
		// A null date gives a fixed marker string; otherwise the date is formatted with the given
		// pattern in SystemUtils' default time zone and locale.
		if(date == null)
			strDate = Base64.regionMatches("<6\"0$", 26-(-56));
		else
			strDate = FastDateFormat.getInstance(Base64.regionMatches("A@C+(DGF,i.vihk3\\],zu#ih<G", 183/45),
			    SystemUtils.defaultTimeZone,
			    SystemUtils.defaultLocale).format(date);
		
		return strDate;
	}

	private final String formatElapsedSince(long startTime)
	{
		String strElapsedSince = null;
		
		if(startTime == 0)
			strElapsedSince = FileChunk.getChars(516/78, "hb~lx");
		else
		{
			long diff = System.currentTimeMillis() - startTime;
			strElapsedSince = StringUtils.stampToString(diff);
		}
		
		return strElapsedSince;
	}


}
