/*
 * Collects one track's samples while a movie is written: addPacket buffers each packet's bytes,
 * feeds its keyframe flag, size, composition offset and timing into six table objects, and reports
 * the packet time to the owning context. When the context decides to flush, flush writes the
 * buffered packets as one chunk at the temporary file's current position and records the chunk
 * offset and chunk entry; a complete flush also adds the last sample's duration and flushes every
 * table object. Sample and chunk numbers continue after appendSampleCount and appendChunkCount, so
 * new samples follow those already in an appended file. Durations are kept in the track's own
 * timescale and converted through the context timescale when needed.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 * QTWriterContextTrack
 *
 * Container class to hold all state for writing timed atoms to the mdat chunk and holding track specific information 
 *
 */
public class QTWriterContextTrack
{
	public static final int TRACK_UNKNOWN = -1;
	public static final int TRACK_VIDEO = 0;
	public static final int TRACK_AUDIO = 1;
	public static final int TRACK_DATA = 2;
	
	public static final int SAMPLE_UNKNOWN = -1;
	public static final int SAMPLE_H264 = 0;
	public static final int SAMPLE_AAC = 1;
	public static final int SAMPLE_MP3 = 2;
	public static final int SAMPLE_AMF0 = 3;
	public static final int SAMPLE_AMF3 = 4;
	
	public static final String DATATYPE_AMF0 = "";
	public static final String DATATYPE_AMF3 = "";
	
	private int width = -1;
	private int height = -1;
	private int trackType = TRACK_UNKNOWN;
	/**
	 * The constructor overrides this from the track type; an unknown type keeps SAMPLE_H264.
	 */
	private int sampleType = SAMPLE_H264;

	private QTWriterContext context = null;
	/**
	 * Timecodes passed to addPacket and durations kept here are in this timescale.
	 */
	private long timescale = 90000L;
	
	/**
	 * Chunks written in this session only; appendChunkCount holds those already in the file.
	 */
	private long chunkCount = 0;
	
	private long audESDSBufferSize = 0L;
	private long audESDSMaxRate = 0L;
	private long audESDSAvgRate = 0L;

	private long sampleCount = 0;
	/**
	 * -1 until the first packet; used to derive each sample's duration from the next timecode.
	 */
	private long lastTimestamp = -1L;
	/**
	 * Timecode of the last sample, extended by the final delta on a complete flush.
	 */
	private long duration = 0;
	/**
	 * -1 until two packets have arrived; reused as the last sample's duration.
	 */
	private long lastDelta = -1;
	
	/**
	 * Only the caller's array reference is stored, so the bytes must stay unchanged until the next
	 * flush writes them.
	 */
	private List<PacketHolder> packets = new ArrayList<PacketHolder>();
	private QTWriterTmpItem trakAtomTmpItem = null;
	/**
	 * -1 until set.
	 */
	private long appendDuration = -1L;
	private long appendSampleCount = 0L;
	private long appendChunkCount = 0L;
	
	private QTWriterContextTrackCTTS cttsAtom = null;
	private QTWriterContextTrackSTCO stcoAtom = null;
	private QTWriterContextTrackSTSC stscAtom = null;
	private QTWriterContextTrackSTSS stssAtom = null;
	private QTWriterContextTrackSTSZ stszAtom = null;
	private QTWriterContextTrackSTTS sttsAtom = null;
	
	private List<QTWriterContextTrackCodecConfig> codecConfigs = new ArrayList<QTWriterContextTrackCodecConfig>();

	public QTWriterContextTrack(QTWriterContext context, int trackType)
	{
		this.context = context;
		this.trackType = trackType;
		switch(this.trackType)
		{
			case TRACK_VIDEO:
				sampleType = SAMPLE_H264;
				break;
			case TRACK_AUDIO:
				sampleType = SAMPLE_AAC;
				break;
			case TRACK_DATA:
				sampleType = SAMPLE_AMF0;
				break;
		}
		
		cttsAtom = new QTWriterContextTrackCTTS(this);
		stcoAtom = new QTWriterContextTrackSTCO(this);
		stscAtom = new QTWriterContextTrackSTSC(this);
		stssAtom = new QTWriterContextTrackSTSS(this);
		stszAtom = new QTWriterContextTrackSTSZ(this);
		sttsAtom = new QTWriterContextTrackSTTS(this);
	}

	/**
	 * Sums the item counts of all codec configs rather than counting the configs themselves.
	 */
	public int getCodecConfigCount()
	{
		int count = 0;
		for (QTWriterContextTrackCodecConfig codecConfig : codecConfigs)
		{
			count += codecConfig.getItemCount();
		}
		return count;
	}
	
	public List<QTWriterContextTrackCodecConfig> getCodecConfigs()
	{
		List<QTWriterContextTrackCodecConfig> list = new ArrayList<QTWriterContextTrackCodecConfig>();
		list.addAll(codecConfigs);
		return list;
	}
	
	public void addCodecConfig(QTWriterContextTrackCodecConfig codecConfig)
	{
		codecConfigs.add(codecConfig);
	}
	
	public QTWriterContextTrackCTTS getCTTS()
	{
		return cttsAtom;
	}
	
	public QTWriterContextTrackSTCO getSTCO()
	{
		return stcoAtom;
	}
	
	public QTWriterContextTrackSTSC getSTSC()
	{
		return stscAtom;
	}
	
	public QTWriterContextTrackSTSS getSTSS()
	{
		return stssAtom;
	}
	
	public QTWriterContextTrackSTSZ getSTSZ()
	{
		return stszAtom;
	}
	
	public QTWriterContextTrackSTTS getSTTS()
	{
		return sttsAtom;
	}

	public boolean isVideo()
	{
		return (trackType == TRACK_VIDEO);
	}

	public boolean isAudio()
	{
		return (trackType == TRACK_AUDIO);
	}

	public boolean isData()
	{
		return (trackType == TRACK_DATA);
	}

	public int getTrackType()
	{
		return trackType;
	}
	
	public void setTrackType(int trackType)
	{
		this.trackType = trackType;
	}

	public QTWriterContext getContext()
	{
		return context;
	}

	public void setContext(QTWriterContext context)
	{
		this.context = context;
	}
		
	/**
	 * Builds an AMF0 list of a string item and an object with one entry set to time, serialized
	 * with encoding 0; returns null after logging if building or serializing fails.
	 */
	public byte[] getOnTimeCoordInfoPacket(double time)
	{
		byte[] packet = null;
		try
		{
			AMFDataObj amf0Data = new AMFDataObj();
			amf0Data.put(FileChunk.getChars(69 - 16, ""), new AMFDataItem(time));

			AMFDataList list = new AMFDataList();
			list.add(new AMFDataItem(Base64.regionMatches("", 33 + 109)));
			list.add(amf0Data);
			packet = list.serialize(0);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterContextTrack.class).error(Base64.regionMatches("", 590 / 188) + context.getOutPath() + FileChunk.getChars(292 / 80, "") + e.toString());
		}
		
		return packet;
	}
	
	public void addPacket(RandomAccessFile tmpOut, byte[] b, int ofs, int sz, boolean keyframe, long timecode)
	{
		addPacket(tmpOut, b, ofs, sz, keyframe, timecode, 0);
	}

	public void addPacket(RandomAccessFile tmpOut, byte[] b, int ofs, int sz, boolean keyframe, long timecode, long pts)
	{
		packets.add(new PacketHolder(b, ofs, sz));
		
		// timecode expressed in the context's timescale
		long contextTimecode = (timecode * context.getTimescale()) / timescale;
		// Example: a track timescale of 44100 and a context timescale of 90000 turn timecode 44100
		// into 90000.
		context.addPacket(tmpOut, sz, contextTimecode);
			
		if (keyframe)
		{
			// Sync sample numbers are 1-based and count samples already in the file: with
			// appendSampleCount 100 and sampleCount 0, the first keyframe is sample 101.
			stssAtom.addSyncSample(appendSampleCount + sampleCount + 1L);
		}

		stszAtom.addSize(sz);
		cttsAtom.addOffset(pts);
		
		// A sample's duration is known only when the next one arrives, so each delta is recorded
		// for the previous sample; timecodes 0, 3000 and 6000 add 3000 and 3000 here, and the
		// complete flush adds the last one.
		if (lastTimestamp != -1L)
		{
			lastDelta = timecode - lastTimestamp;
			sttsAtom.addDuration(lastDelta);
		}
		
		lastTimestamp = timecode;
		duration = lastTimestamp;
		
		sampleCount += 1L;
	}
	
	public void flush(RandomAccessFile tmpOut, boolean complete)
	{
		// With no buffered packets no chunk is recorded, but a complete flush still closes the
		// tables.
		if (packets.size() > 0)
		{										
			long offset = 0L;
			try
			{
				// The chunk starts wherever the file pointer is; if reading it fails, offset stays
				// 0 and is still recorded.
				offset = tmpOut.getFilePointer();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(QTWriterContextTrack.class).error(FileChunk.getChars(62 - 45, "") + context.getOutPath() + FileChunk.getChars(572 / 178, "")+e.toString());
			}
							
			stcoAtom.addOffset(offset);
			// Chunk numbers are 1-based and count chunks already in the file; the entry also takes
			// this chunk's packet count and the number of codec configs.
			stscAtom.addChunk(appendChunkCount + chunkCount + 1L, packets.size(), codecConfigs.size());

			for(PacketHolder p : packets)
			{
				try
				{
					// A failed write is only logged and the loop goes on, so later packets are
					// still written and counted in the chunk.
					tmpOut.write(p.buffer, p.offset, p.size);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(QTWriterContextTrack.class).error(Base64.regionMatches("", 9 * 31) + context.getOutPath()+Base64.regionMatches("", 37 * 13) + e.toString());
				}
			}

			chunkCount += 1L;			
			
			packets.clear();
		}
		
		if (complete)
		{		
			// The last sample reuses the previous delta as its duration, so timecodes 0, 3000 and
			// 6000 end with duration 9000; a track with a single sample gets duration 0.
			if (lastDelta != -1L)
			{
				sttsAtom.addDuration(lastDelta);
				duration += lastDelta;
			}
			else
			{
				sttsAtom.addDuration(0L);
			}
			
			cttsAtom.flush();
			stcoAtom.flush();
			stscAtom.flush();
			stssAtom.flush();
			stszAtom.flush();
			sttsAtom.flush();
		}
	}	
	
	public long getDuration(long timescaleIn)
	{
		// Example: duration 9000 at timescale 90000 converted to timescale 1000 gives 100.
		return (getDuration() * timescaleIn) / timescale;
	}
	
	public long getDuration()
	{
		// The context's appendDuration is in the context timescale, so it is rescaled to this
		// track's timescale before the session's duration is added.
		return (context.getAppendDuration() * timescale)/context.getTimescale() + duration;
	}
	
	public long getTimescale()
	{
		return timescale;
	}
	
	public void setTimescale(long timescale)
	{
		this.timescale = timescale;
	}
	
	public long millisToTimecode(long timecode)
	{
		// Example: 2000 ms at timescale 44100 gives 88200.
		return (timecode * timescale) / 1000L;
	}

	public long getTotalSampleCount()
	{
		return appendSampleCount + sampleCount;
	}

	public long getSampleCount()
	{
		return sampleCount;
	}

	public int getSampleType()
	{
		return sampleType;
	}
	
	public void setSampleType(int sampleType)
	{
		this.sampleType = sampleType;
	}

	public long getAudESDSBufferSize()
	{
		return audESDSBufferSize;
	}

	public void setAudESDSBufferSize(long audESDSBufferSize)
	{
		this.audESDSBufferSize = audESDSBufferSize;
	}

	public long getAudESDSMaxRate()
	{
		return audESDSMaxRate;
	}

	public void setAudESDSMaxRate(long audESDSMaxRate)
	{
		this.audESDSMaxRate = audESDSMaxRate;
	}

	public long getAudESDSAvgRate()
	{
		return audESDSAvgRate;
	}
	
	public void setAudESDSAvgRate(long audESDSAvgRate)
	{
		this.audESDSAvgRate = audESDSAvgRate;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}
	
	public void setHeight(int height)
	{
		this.height = height;
	}

	public int getWidth()
	{
		// An explicit width of 0 or more wins; otherwise the first codec config with a
		// non-negative video width supplies it, or 0 if none does.
		if (width >= 0)
			return width;
		
		int width = 0;
		for (QTWriterContextTrackCodecConfig codecConfig : codecConfigs)
		{
			if (codecConfig.getVideoWidth() >= 0)
			{
				width = codecConfig.getVideoWidth();
				break;
			}
		}
		return width;
	}

	public int getHeight()
	{
		// Otherwise picks the codec config with the same width test as getWidth and returns its
		// height, or 0 if none passes.
		if (height >= 0)
			return height;

		int height = 0;
		for (QTWriterContextTrackCodecConfig codecConfig : codecConfigs)
		{
			if (codecConfig.getVideoWidth() >= 0)
			{
				height = codecConfig.getVideoHeight();
				break;
			}
		}
		return height;
	}

	public QTWriterTmpItem getTrakAtomTmpItem()
	{
		return trakAtomTmpItem;
	}

	public void setTrakAtomTmpItem(QTWriterTmpItem trakAtomTmpItem)
	{
		this.trakAtomTmpItem = trakAtomTmpItem;
	}
	
	public long getAppendDuration()
	{
		return appendDuration;
	}

	public void setAppendDuration(long appendDuration)
	{
		this.appendDuration = appendDuration;
	}

	public long getAppendSampleCount()
	{
		return appendSampleCount;
	}

	public void setAppendSampleCount(long appendSampleCount)
	{
		this.appendSampleCount = appendSampleCount;
	}

	public long getAppendChunkCount()
	{
		return appendChunkCount;
	}

	public void setAppendChunkCount(long appendChunkCount)
	{
		this.appendChunkCount = appendChunkCount;
	}
	
	/**
	 * Points into the caller's array rather than copying it; flush writes size bytes starting at
	 * offset.
	 */
	class PacketHolder
	{
		public byte[] buffer = null;
		public int offset = 0;
		public int size = 0;
		
		public PacketHolder(byte [] buffer, int offset, int size)
		{
			this.buffer = buffer;
			this.offset = offset;
			this.size = size;
		}
	}
}
