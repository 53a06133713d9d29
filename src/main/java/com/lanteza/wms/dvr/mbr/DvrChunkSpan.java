/*
 * Extends a time map record with a chunk index range and a duration, so one span can be placed on
 * the DVR, packet and UTC timelines. create copies only the timeline fields and the name, leaving
 * the indices and duration at zero.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.TimeMapRecord;

public class DvrChunkSpan extends TimeMapRecord
{
	public long startIndex;
	public long endIndex;
	public long duration;
	
	public DvrChunkSpan()
	{
		super();
	}
	
	public DvrChunkSpan(long startIndex, long endIndex, long duration, long dvrTime, long packetTimecode, long utcTimecode)
	{
		super(dvrTime, packetTimecode, utcTimecode);
		this.startIndex = startIndex;
		this.endIndex = endIndex;
		this.duration = duration;
	}
	
	public static DvrChunkSpan create(TimeMapRecord timeMapRecordIn)
	{
		DvrChunkSpan ret = new DvrChunkSpan();
		ret.dvrTime = timeMapRecordIn.dvrTime;
		ret.packetTimecode = timeMapRecordIn.packetTimecode;
		ret.utcTimecode = timeMapRecordIn.utcTimecode;
		ret.name = timeMapRecordIn.name;
		return ret;
	}
	
	/**
	 * The end on every timeline is start plus duration, and millisecond values are printed as
	 * seconds. For packetTimecode 5000 and duration 2000, the packet range prints from 5.0 to 7.0.
	 */
	@Override
	public String toString()
	{
		
		long startIndex = this.startIndex;
		long endIndex = this.endIndex;
		long duration = this.duration;
		long mel = this.utcTimecode;
		String sUtcTimecode = this.formatSeconds(mel);
		
		String sUtcEnd = this.formatSeconds(mel+duration);
						
		String s = String.format(FileChunk.getChars(6, ""),
				startIndex, 
				endIndex, 
				duration, 
				this.packetTimecode/1000.0,
				(this.packetTimecode+duration)/1000.0, 
				sUtcTimecode,
				sUtcEnd,
				this.dvrTime/1000.0,
				(this.dvrTime+duration)/1000.0);
		
		return s;		   
	}


	/**
	 * Formats milliseconds as seconds and keeps only the text from the eleventh character onward.
	 * It throws StringIndexOutOfBoundsException if the formatted text is shorter than ten
	 * characters.
	 */
	private final String formatSeconds(long millis)
	{		
		
		String sUtcTimecode = String.format(Base64.regionMatches("", 5), millis/1000.0);
		
		
		return sUtcTimecode.substring(10);
	}	
}
