/*
 * Holds one stream's chunk spans in insertion order together with a sorted set of gaps, and
 * answers range questions on a chosen timescale. Earliest and latest times come from the first and
 * last spans in the list, so spans must be added in time order for those answers to hold.
 * getSpansAndGaps merges spans and gaps into one view ordered by start time.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrConstants.DvrTimeScale;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.TreeSet;

public class DvrChunkSpans
{
	/**
	 * Kept in insertion order; the first and last entries are read as the earliest and latest
	 * spans.
	 */
	public ArrayList<DvrChunkSpan> spans;
	/**
	 * A TreeSet, so gaps are ordered and de-duplicated by DvrSpanGap's own comparison.
	 */
	public TreeSet<DvrSpanGap> gaps;
	public String identifier;
	private long bitrate;
	
	public DvrChunkSpans(String identifier)
	{
		spans = new ArrayList<DvrChunkSpan>();
		gaps = new TreeSet<DvrSpanGap>();
		this.identifier = identifier;
	}
	
	public void addSpan(DvrChunkSpan span)
	{
		spans.add(span);
	}
	
	public int size()
	{
		return spans.size();
	}	
	
	/**
	 * Returns null instead of throwing for an out-of-range index, which lets getFirstSpan and
	 * getLastSpan return null on an empty list.
	 */
	public DvrChunkSpan get(int i)
	{
		DvrChunkSpan reply = null;
		try
		{
			reply = spans.get(i);
		}
		catch(Exception e)
		{}
		
		return reply;
		
	}
	
	public void addGap(DvrSpanGap gap)
	{
		gaps.add(gap);		
	}


	/**
	 * @return the gaps
	 */
	public TreeSet<DvrSpanGap> getGaps()
	{
		return gaps;
	}


	/**
	 * @return the spans
	 */
	public ArrayList<DvrChunkSpan> getSpans()
	{
		return spans;
	}
	
	
	/**
	 * True when the candidate lies wholly before the first span or wholly after the end of the
	 * last span; touching an edge counts as outside. On DVR time with spans covering 1000 to 9000,
	 * a candidate starting at 9000 with duration 500 gives true, while one starting at 8500 gives
	 * false. For a timescale outside the three cases, every bound stays -1 and the result is true.
	 */
	public boolean fallsOutside(DvrChunkSpan c, DvrTimeScale timescale)
	{
		long candidateStart = -1;
		long candidateEnd = -1;
		long earliestAvailable = -1;
		long latestAvailable = -1;
		
		DvrChunkSpan lastChunk = get(size()-1);
		switch(timescale)
		{
			case DVR_TIME:
				candidateStart = c.dvrTime;
				candidateEnd = candidateStart + c.duration;
				earliestAvailable = get(0).dvrTime;
				latestAvailable = lastChunk.dvrTime + lastChunk.duration;
				break;
			case PACKET_TIME:
				candidateStart = c.packetTimecode;
				candidateEnd = candidateStart + c.duration;
				earliestAvailable = get(0).packetTimecode;
				latestAvailable = lastChunk.packetTimecode + lastChunk.duration;				
				break;
			case UTC_TIME:
				candidateStart = c.utcTimecode;
				candidateEnd = candidateStart + c.duration;
				earliestAvailable = get(0).utcTimecode;
				latestAvailable = lastChunk.utcTimecode + lastChunk.duration;				
				break;				
			default:
				break;
		}
		
		
		boolean reply = false;
		
		if(candidateStart >= latestAvailable)
		{
			reply = true;
		}
		
		if(candidateEnd <= earliestAvailable)
		{
			reply = true;
		}
		
		return reply;
	}
	
	/**
	 * Returns -1 when there are no spans or the timescale is not one of the three handled.
	 */
	public long getEarliestTime(DvrTimeScale timescale)
	{
		DvrChunkSpan e = getFirstSpan();				
		
		if(e == null)
		{
			return -1;
		}
		
		switch(timescale)
		{
			case DVR_TIME:
				return e.dvrTime;
			case PACKET_TIME:
				return e.packetTimecode;		
			case UTC_TIME:
				return e.utcTimecode;					
			default:
				return -1;
		}		
	}
	
	public DvrChunkSpan getFirstSpan()
	{
		return get(0);		
	}	
	
	public DvrChunkSpan getLastSpan()
	{
		return get(size()-1);		
	}

	/**
	 * The latest time is the last span's start plus its duration on the chosen timescale, or -1
	 * when the list is empty.
	 */
	public long getLatestTime(DvrTimeScale timescale)
	{
		DvrChunkSpan e = getLastSpan();
		if(e == null)
		{
			return -1;
		}
		

		long duration = e.duration;
		
		switch(timescale)
		{
			case DVR_TIME:
				return e.dvrTime + duration;
			case PACKET_TIME:
				return e.packetTimecode + duration;
			case UTC_TIME:
				return e.utcTimecode + duration;					
			default:
				return -1;
		}		
	}		
	
	
	
	/**
	 * Spans are keyed by packet time for PACKET_TIME and by UTC time for every other timescale,
	 * DVR_TIME included. Gaps are always keyed by startTime. Entries with equal keys overwrite
	 * each other, and gaps go in last, so a gap starting at the same time as a span replaces that
	 * span in the result.
	 */
	public Collection<Object> getSpansAndGaps(DvrTimeScale timescale)
	{
		TreeMap<Long, Object> combined = new TreeMap<Long, Object>();
		Iterator<DvrChunkSpan> iterator = this.spans.iterator();
		while(iterator.hasNext())
		{
			DvrChunkSpan nextSpan = iterator.next();
				
			if(timescale == IDvrConstants.DvrTimeScale.PACKET_TIME)
			{
				long timeKey = nextSpan.packetTimecode;
				combined.put(timeKey, nextSpan);						
			}
			else
			{
				long timeKey = nextSpan.utcTimecode;
				combined.put(timeKey, nextSpan);	
			}	
		}

		Iterator<DvrSpanGap> gapIterator = this.gaps.iterator();
		while(gapIterator.hasNext())
		{
			DvrSpanGap nextGap = gapIterator.next();
			
			long timeKey = nextGap.startTime;
			combined.put(timeKey, nextGap);			
		}		
		
		return combined.values();
	}
	
	
	
	/**
	 * Unboxes the argument, so a null Long throws NullPointerException.
	 */
	public void setBitrate(Long bitrate)	
	{
		this.bitrate = bitrate;
	}
	
	public long getBitrate()
	{
		return this.bitrate;
	}
	
}
