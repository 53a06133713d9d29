/*
 * Holds the state shared while one movie file is written: the temporary output file, one track
 * object per track type, a stack of atom start positions, the movie timescale and creation time,
 * and the offsets and duration used when appending to an existing file. Tracks are created on
 * demand by getTrack and kept both in a map keyed by type and in an insertion-ordered list. Each
 * track reports every packet through addPacket, which measures time in the context timescale and,
 * once the flush interval has passed, flushes every track's buffered packets to the temporary
 * file. A final flush(tmpOut) also closes each track's tables, after which getDuration reports the
 * longest track.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * QTWriterContext
 *
 * Container class to hold all state for writing timed atoms to the mdat chunk and holding other information like timescale and timecode 
 *
 */
public class QTWriterContext
{
	/**
	 * Equals 2^32, the first value too large for an unsigned 32-bit field.
	 */
	public static final long MAXVERSIONZERO_VALUE = 0xFFFFFFFFL + 1L;
	
	/**
	 * getWorkBuffer hands out this same array to every caller, so its contents last only until the
	 * next caller writes into it.
	 */
	private byte[] workBuffer = new byte[64];
	private String majorBrand = Base64.regionMatches("", 18 - -56);
	private int majorBrandVersion = 0;
	private String[] compatibleBrands = { FileChunk.getChars(317 / 46, ""), FileChunk.getChars(19 * 39, ""), Base64.regionMatches("", 53 * 57) };
	
	private Map<Integer, QTWriterContextTrack> tracksByType = new HashMap<Integer, QTWriterContextTrack>();									
	private List<QTWriterContextTrack> tracks = new ArrayList<QTWriterContextTrack>();											
	/**
	 * pushStartLoc and popStartLoc must be paired, because popping an empty Stack throws
	 * EmptyStackException.
	 */
	private Stack<Long> startLocStack = new Stack<Long>();
	/**
	 * Movie timescale in ticks per second; track durations are converted into it by getDuration.
	 */
	private long timescale = 90000;
	private long time = 0;
	private long mdatLocation = -1;
	/**
	 * Stays -1 until the first packet arrives; after that it holds the context-timescale time of
	 * the last flush.
	 */
	private long lastPacketTimestamp = -1;
	/**
	 * Copied from timescale when the object is built, so it stays 90000 ticks (one second at the
	 * default) even if setTimescale later changes the timescale.
	 */
	private long flushInterval = timescale;
	private RandomAccessFile tmpOut = null;
	private boolean append = false;
	private QTWriterTmpItem moovAtomTmpItem = null;
	/**
	 * -1 means not yet set; isAppendLoaded and isMoovAboveMDat test for it.
	 */
	private long mdatAppendOffset = -1L;
	private QTAtom mdatAppendAtom = null;
	private long moovAppendOffset = -1L;
	private long appendDuration = 0;
	private boolean debugLog = false;
	private String outPath = "";
	private int highestAtomVersion = 0;


	public QTWriterContext()
	{
		debugLog = WMSLoggerFactory.getLogger(QTWriterContext.class).isDebugEnabled();
		// Milliseconds since the Unix epoch are turned into seconds and shifted to the QuickTime
		// epoch, which starts 2082844800 seconds earlier.
		time = (new Date().getTime());
		time = (int)(time/1000L);
		time += 2082844800L;
	}
	
	public void updateHighestAtomVersion(int version)
	{
		// Keeps the maximum of every version reported, so reporting a lower version never lowers
		// it.
		if (version > highestAtomVersion)
			highestAtomVersion = version;
	}

	public void setIsAppend(boolean append)
	{
		this.append = append;
	}

	public boolean isAppend()
	{
		return this.append;
	}

	public void setTmpOut(RandomAccessFile tmpOut)
	{
		this.tmpOut = tmpOut;
	}

	public RandomAccessFile getTmpOut()
	{
		return this.tmpOut;
	}
	
	public long getTime()
	{
		return time;
	}

	public byte[] getWorkBuffer()
	{
		return workBuffer;
	}
	
	public String[] getCompatibleBrands()
	{
		return compatibleBrands;
	}

	public String getMajorBrand()
	{
		return majorBrand;
	}

	public int getMajorBrandVersion()
	{
		return majorBrandVersion;
	}
	
	public QTWriterContextTrack getVideoTrack()
	{
		return getTrack(QTWriterContextTrack.TRACK_VIDEO);
	}

	public QTWriterContextTrack getAudioTrack()
	{
		return getTrack(QTWriterContextTrack.TRACK_AUDIO);
	}

	public QTWriterContextTrack getDataTrack()
	{
		return getTrack(QTWriterContextTrack.TRACK_DATA);
	}
	
	public List<QTWriterContextTrack> getTracks()
	{
		return new ArrayList<QTWriterContextTrack>(tracks);
	}
	
	public void addTrack(QTWriterContextTrack track)
	{
		// A track whose type is already present replaces the old one in the map, but both stay in
		// the list that getTracks copies.
		Integer trackType = new Integer(track.getTrackType());
		tracksByType.put(trackType, track);
		tracks.add(track);
	}

	public QTWriterContextTrack getTrack(int trackType)
	{
		Integer trackTypeInt = new Integer(trackType);
		QTWriterContextTrack track = tracksByType.get(trackTypeInt);
		if (track == null)
		{
			// Any lookup, including getVideoTrack, getAudioTrack and getDataTrack, creates and
			// registers the track if it is missing.
			track = new QTWriterContextTrack(this, trackType);
			tracksByType.put(trackTypeInt, track);
			tracks.add(track);
		}
		
		return track;
	}

	public void addPacket(RandomAccessFile tmpOut, long size, long timecode)
	{
		if (lastPacketTimestamp < 0)
		{
			lastPacketTimestamp = timecode;
		}
		
		// Example: with a 90000 interval, packets at 0, 45000 and 90000 trigger one flush at
		// 90000, which writes every buffered packet, including the one just added, and the
		// interval then restarts from 90000.
		if ((timecode - lastPacketTimestamp) >= flushInterval)
		{
			flush(tmpOut, false);
			lastPacketTimestamp = timecode;
		}
	}

	public void flush(RandomAccessFile tmpOut)
	{
		flush(tmpOut, true);
	}
	
	/**
	 * With complete false only buffered packets are written as chunks; true also closes each
	 * track's tables. Tracks are visited in HashMap order.
	 */
	public void flush(RandomAccessFile tmpOut, boolean complete)
	{
		for(QTWriterContextTrack t : tracksByType.values())
		{
			t.flush(tmpOut, complete);
		}
	}
	
	public void pushStartLoc(long loc)
	{
		startLocStack.push(loc);
	}

	public long popStartLoc()
	{
		return startLocStack.pop().longValue();
	}
	
	public long getTimescale()
	{
		return timescale;
	}

	public void setTimescale(long timescale)
	{
		this.timescale = timescale;
	}

	public long getDuration()
	{
		// Each track's duration is converted to the context timescale and the largest one wins;
		// with no tracks the result is 0.
		long duration = 0;
		for(QTWriterContextTrack t : tracksByType.values())
		{
			long d = t.getDuration(timescale);
			if (d > duration)
				duration = d;
		}
		
		return duration;
	}
	
	public int getNextTrackId()
	{
		// Based on the number of distinct track types in the map, so ids start at 1.
		return tracksByType.size() + 1;
	}

	public long getMdatLocation()
	{
		return mdatLocation;
	}
	
	public void setMdatLocation(long mdatLocation)
	{
		this.mdatLocation = mdatLocation;
	}
	
	public QTWriterTmpItem getMoovAtomTmpItem()
	{
		return moovAtomTmpItem;
	}
	
	public void setMoovAtomTmpItem(QTWriterTmpItem moovAtomTmpItem)
	{
		this.moovAtomTmpItem = moovAtomTmpItem;
	}

	public long getMdatAppendOffset()
	{
		return mdatAppendOffset;
	}

	public void setMdatAppendOffset(long mdatAppendOffset)
	{
		this.mdatAppendOffset = mdatAppendOffset;
	}

	public long getMoovAppendOffset()
	{
		return moovAppendOffset;
	}

	public void setMoovAppendOffset(long moovAppendOffset)
	{
		this.moovAppendOffset = moovAppendOffset;
	}

	public boolean isAppendLoaded()
	{
		return (moovAppendOffset != -1L && mdatAppendOffset != -1L);
	}

	public boolean isMoovAboveMDat()
	{
		// True only when both offsets are set and the moov offset lies before the mdat offset.
		return (moovAppendOffset != -1L && mdatAppendOffset != -1L && moovAppendOffset < mdatAppendOffset);
	}

	public long getAppendDuration()
	{
		return appendDuration;
	}

	public long getAppendDurationMillis()
	{
		// Example: appendDuration 180000 at timescale 90000 gives 2000 ms; a zero timescale
		// returns 0 instead of dividing by zero.
		return (timescale != 0L) ? ((appendDuration * 1000L) / timescale) : 0L;
	}

	public void setAppendDuration(long appendDuration)
	{
		this.appendDuration = appendDuration;
	}

	public QTAtom getMdatAppendAtom()
	{
		return mdatAppendAtom;
	}

	public void setMdatAppendAtom(QTAtom mdatAppendAtom)
	{
		this.mdatAppendAtom = mdatAppendAtom;
	}

	public boolean isDebugLog()
	{
		return debugLog;
	}

	public String getOutPath()
	{
		return outPath;
	}

	public void setOutPath(String outPath)
	{
		this.outPath = outPath;
	}

	public int getHighestAtomVersion()
	{
		return highestAtomVersion;
	}
}
