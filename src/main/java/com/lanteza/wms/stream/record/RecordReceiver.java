/*
 * Rebuilds audio, video and data packets from byte fragments and buffers them, then hands them in
 * time-sized chunks to a MediaStreamRecordWriter that runs on a single-thread executor. The
 * addXData methods fill a buffer up to the declared packet size. The flushXPacket methods then
 * turn the absolute time into a delta and append the packet to parallel packet and time lists.
 * queueAndFlush tracks running times and, while publishing, hands off everything before the chunk
 * boundary once a chunk's span has elapsed. publish() sends the remainder as the final batch,
 * waits on the writer, stores its duration and resets all state. Codec ids taken from the first
 * byte of each packet are guarded by codecLock.
 */
package com.lanteza.wms.stream.record;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterFactory;
import com.lanteza.wms.stream.live.LiveReceiver;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class RecordReceiver
{
	/**
	 * Minimum chunk span in milliseconds; queueAndFlush uses the larger of this and the stream's
	 * buffer time, so a buffer time of 8000 gives 8000 ms chunks.
	 */
	public final static int RECORD_CHUNKTIME = 5000;

	IMediaStream stream = null;

	private ByteBuffer audioBuffer = null;
	private ByteBuffer videoBuffer = null;
	private ByteBuffer dataBuffer = null;

	/**
	 * Parallel lists: packet i of each track pairs with time i of the same track. A track's first
	 * stored time is absolute and later ones are deltas from the previous packet.
	 */
	private List audioPackets = new ArrayList();
	private List videoPackets = new ArrayList();
	private List dataPackets = new ArrayList();

	private List audioTimes = new ArrayList();
	private List videoTimes = new ArrayList();
	private List dataTimes = new ArrayList();

	/**
	 * Kept index-aligned with dataPackets and dataTimes, including when entries are moved between
	 * chunks.
	 */
	private List dataTypes = new ArrayList();

	/**
	 * Absolute time of the previous completed packet per track, or -1 before the first one; used
	 * only to compute deltas.
	 */
	private long lastAudioTime = -1;
	private long lastVideoTime = -1;
	private long lastDataTime = -1;

	/**
	 * firstVideoTime is the first absolute video time seen. videoTime is that value plus every
	 * later delta, which makes it the absolute time of the latest video packet; the audio and data
	 * pairs work the same way.
	 */
	private long videoTime = -1;
	private long firstVideoTime = -1;

	private long audioTime = -1;
	private long dataTime = -1;

	private long firstAudioTime = -1;
	private long firstDataTime = -1;

	/**
	 * Packets seen per track since the last reset, not per chunk; queueAndFlush shadows these
	 * names with local list sizes.
	 */
	private int videoCount = 0;
	private int audioCount = 0;
	private int dataCount = 0;

	/**
	 * Absolute start of the chunk being collected; -1 until enough data exists to choose it, then
	 * advanced by one chunk span after each handoff.
	 */
	private long chunkStartTime = -1;

	/**
	 * Earliest first time across tracks, fixed when the first chunk is handed off and added to
	 * stored times when testing the chunk boundary.
	 */
	private long baseTime = -1;
	private boolean firstChunk = true;

	/**
	 * True once the first entry of that track's pending time list has had timeOffset subtracted,
	 * so the offset is applied at most once per track.
	 */
	private boolean audioAdjusted = false;
	private boolean videoAdjusted = false;
	private boolean dataAdjusted = false;

	/**
	 * Value returned by FLVUtils.adjustFirstPacketTCs for the first chunk, subtracted later from
	 * the first time of any track that had no packets then.
	 */
	private long timeOffset = 0;

	private long duration = 0;

	private ThreadPoolExecutor executor = null;
	private MediaStreamRecordWriter recordWriter = null;
	private IMediaWriter mediaWriter = null;

	/**
	 * recording decides whether completed packets are kept at all; publishing gates only the chunk
	 * handoff, so packets queue up before startPublishing.
	 */
	private boolean recording = true;
	private boolean publishing = false;

	private boolean versionFile = false;
	private boolean waitForVideoKeyFrame = false;

	/**
	 * Codec ids are written on the receiving path and read through the getters, so both sides lock
	 * this object.
	 */
	private Object codecLock = new Object();
	private int videoCodecId = -1;
	private int audioCodecId = -1;

	public RecordReceiver(IMediaStream stream)
	{
		super();

		this.stream = stream;
	}

	/**
	 * One core thread, one maximum thread, 3000 ms keep-alive and an unbounded queue, so submitted
	 * writer runs execute one at a time in order.
	 */
	private final ThreadPoolExecutor getExecutor()
	{
		if (executor == null)
			executor = new ThreadPoolExecutor(1, 1, 3000, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
		return executor;
	}

	/**
	 * The field is cleared even if shutdown throws, so the next getExecutor call builds a fresh
	 * pool.
	 */
	private final void shutdownExecutor()
	{
		if (executor != null)
		{
			try
			{
				executor.shutdown();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(FileChunk.getChars(45 * 47, "") + e.toString());
			}
		}
		executor = null;
	}

	/**
	 * The muxer is chosen by the stream's lower-cased extension. versionFile and
	 * waitForVideoKeyFrame are copied only here, so changing them after the writer opens has no
	 * effect on it.
	 */
	private final IMediaWriter createMediaWriter(IMediaStream stream)
	{
		IMediaWriter mediaWriter = null;
		String muxerName = stream.getExt().toLowerCase();
		mediaWriter = MediaWriterFactory.getInstance(stream.getStreams().getVHost().getMediaWriters(), muxerName, stream);
		mediaWriter.setVersionFile(versionFile);
		mediaWriter.setWaitForVideoKeyFrame(waitForVideoKeyFrame);
		return mediaWriter;
	}

	public void init()
	{
		recording = true;
	}

	/**
	 * Clears leftover state from an earlier publish, which left recording false, before accepting
	 * new packets.
	 */
	public void startPublishing()
	{
		if (!recording)
			resetRecord();

		recording = true;
		publishing = true;
	}

	public void stopPublishing()
	{

	}

	/**
	 * Allocates new lists instead of clearing them, so list objects already passed to
	 * recordWriter.add are not touched. Partial buffers, codec ids, duration and the executor are
	 * left as they are.
	 */
	public void resetRecord()
	{
		audioPackets = new ArrayList();
		videoPackets = new ArrayList();
		dataPackets = new ArrayList();

		audioTimes = new ArrayList();
		videoTimes = new ArrayList();
		dataTimes = new ArrayList();

		dataTypes = new ArrayList();

		lastAudioTime = -1;
		lastVideoTime = -1;
		lastDataTime = -1;

		videoTime = -1;
		firstVideoTime = -1;

		audioTime = -1;
		dataTime = -1;

		firstAudioTime = -1;
		firstDataTime = -1;

		videoCount = 0;
		audioCount = 0;
		dataCount = 0;

		chunkStartTime = -1;

		baseTime = -1;
		firstChunk = true;

		audioAdjusted = false;
		videoAdjusted = false;
		dataAdjusted = false;

		timeOffset = 0;

		mediaWriter = null;
		recordWriter = null;
	}

	/**
	 * Does nothing while mediaWriter exists. If creation throws, mediaWriter stays null, so the
	 * next packet tries again.
	 */
	private final void openRecordWriter()
	{
		if (mediaWriter != null)
			return;

		try
		{
			mediaWriter = createMediaWriter(stream);
			recordWriter = new MediaStreamRecordWriter(stream, mediaWriter);
			duration = 0;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(FileChunk.getChars(52 - 26, "") + e.toString());
			e.printStackTrace();
			return;
		}
	}

	/**
	 * A buffer still present here means the previous packet never reached its size; its bytes are
	 * dropped with a warning.
	 */
	public void startVideoPacket()
	{
		if (videoBuffer != null)
		{
			WMSLoggerFactory.getLogger(null).warn(FileChunk.getChars(14 - 44, ""));
			videoBuffer = null;
		}
	}
	
	/**
	 * size is the whole packet length and fragments append until the position equals it; for
	 * example, size 300 arriving as 128, 128 and 44 bytes flushes on the third call. An
	 * overflowing fragment throws inside put and is only logged. size 0 flushes at once without a
	 * codec update.
	 */
	public void addVideoData(byte[] buffer, int offset, int length, int size, long time)
	{
		openRecordWriter();

		try
		{
			if (videoBuffer == null)
				videoBuffer = ByteBuffer.allocate(size);

			videoBuffer.put(buffer, offset, length);
			if (videoBuffer.position() == size)
			{
				if (size > 0)
				{
					int tv = videoBuffer.get(0);
					// The low nibble of the first byte is taken as the video codec id; a first
					// byte of 0x17 gives 7.
					int vfhFlags = (tv & 0xff) & 0x0f;
					synchronized (codecLock)
					{
						videoCodecId = vfhFlags;
					}
				}
				flushVideoPacket(time);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(Base64.regionMatches("", 37 * 53) + e.toString());
			e.printStackTrace();
			return;
		}
	}

	public void startDataPacket()
	{
		if (dataBuffer != null)
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.regionMatches("", 600 / 113));
			dataBuffer = null;
		}
	}

	/**
	 * Buffers fragments exactly like addVideoData; once the packet is complete, it is parsed as
	 * AMF before deciding whether to record it.
	 */
	public void addDataData(byte[] buffer, int offset, int length, int size, long time)
	{
		openRecordWriter();
		try
		{
			if (dataBuffer == null)
				dataBuffer = ByteBuffer.allocate(size);

			dataBuffer.put(buffer, offset, length);
			if (dataBuffer.position() == size)
			{
				// metadata goes to the media writer instead of being recorded as a data packet
				boolean keepPacket = true;
				try
				{
					dataBuffer.flip();
					// array() returns the whole backing array regardless of flip; it holds exactly
					// the packet because the buffer was allocated with the packet size.
					byte[] b = dataBuffer.array();
					int amfoffset = 0;
					int amflength;
					if (b != null && b.length > 0)
					{
						// skip a leading zero byte before the AMF data
						if (b[0] == 0)
							++amfoffset;

						amflength = b.length - amfoffset;
						AMFDataList amfList = new AMFDataList(b, amfoffset, amflength);
						// Requires at least three AMF values, the first two being strings (type
						// 2). The third value's keys are read only when it is an object (type 3)
						// or a mixed array (type 8).
						if (amfList.size() >= 3 && amfList.get(0).getType() == 2 && amfList.get(1).getType() == 2)
						{
							String arg1 = amfList.getString(0);
							String arg2 = amfList.getString(1);
							// When both strings match, the packet is not recorded even if the
							// third value has another type; each key and value goes to the media
							// writer instead.
							if (arg1.equals(FileChunk.getChars(1191 / 185, "")) && arg2.equals(Base64.regionMatches("", 47 + 110)))
							{
								keepPacket = false;
								
								if(amfList.get(2).getType() == 3)
								{
									AMFDataObj obj = (AMFDataObj)amfList.get(2);
									for (String key : (List<String>) obj.getKeys())
									{
										AMFData value = obj.get(key);
										if(mediaWriter != null)
											mediaWriter.putMetaData(key, value);
									}
								}
								else if(amfList.get(2).getType() == 8)
								{
									AMFDataMixedArray obj = (AMFDataMixedArray)amfList.get(2);
									for (String key : (List<String>) obj.getKeys())
									{
										AMFData value = obj.get(key);
										if(mediaWriter != null)
											mediaWriter.putMetaData(key, value);
									}
								}
							}
						}
					}
				}
				catch (Exception e)
				{
					// A parse failure is only logged, and keepPacket keeps its value, so an
					// unparsable packet is normally recorded as ordinary data.
					WMSLoggerFactory.getLogger(LiveReceiver.class).warn(Base64.regionMatches("", -4 - -17) + e.toString());
				}

				// flushDataPacket clears dataBuffer itself. A dropped packet must clear it here,
				// or the next fragment would be appended to the full buffer.
				if (keepPacket)
					flushDataPacket(time, stream.getDataType());
				else
					dataBuffer = null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(FileChunk.getChars(20 - 46, "") + e.toString());
			e.printStackTrace();
			return;
		}
	}

	public void startAudioPacket()
	{
		if (audioBuffer != null)
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.regionMatches("", -64 - 48));
			audioBuffer = null;
		}
	}

	/**
	 * Audio fragments of length 0 are skipped instead of passed to put; the buffer still completes
	 * when its position reaches size.
	 */
	public void addAudioData(byte[] buffer, int offset, int length, int size, long time)
	{
		openRecordWriter();
		try
		{
			if (audioBuffer == null)
				audioBuffer = ByteBuffer.allocate(size);

			if (length > 0)
				audioBuffer.put(buffer, offset, length);

			if (audioBuffer.position() == size)
			{
				if (size > 0)
				{
					int ta = audioBuffer.get(0);
					// The high nibble of the first byte is the audio codec id; a first byte of
					// 0xAF gives 10.
					int audioConfig = ((ta & 0xff) >> 4) & 0x0F;
					synchronized (codecLock)
					{
						audioCodecId = audioConfig;
					}
				}

				flushAudioPacket(time);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(Base64.regionMatches("", 776 / 246) + e.toString());
			e.printStackTrace();
			return;
		}
	}

	/**
	 * Absolute times 1000, 1040 and 1080 are stored as 1000, 40 and 40. When not recording, the
	 * packet is dropped but lastVideoTime still advances, so later deltas stay correct. The rewind
	 * lets readers start at byte 0.
	 */
	private final void flushVideoPacket(long time)
	{
		boolean firstTS = lastVideoTime == -1;
		long separationTime = lastVideoTime == -1 ? 0 : time - lastVideoTime;

		long packetTime = firstTS ? time : separationTime;
		lastVideoTime = time;

		if (recording)
		{
			videoBuffer.rewind();
			videoPackets.add(videoBuffer);
			videoTimes.add(new Long(packetTime));
			queueAndFlush(-1, packetTime, -1);
		}
		videoBuffer = null;
	}

	/**
	 * Same delta scheme as video, plus the stream's data type, kept in dataTypes at the same
	 * index.
	 */
	private final void flushDataPacket(long time, int dataType)
	{
		boolean firstTS = lastDataTime == -1;
		long separationTime = lastDataTime == -1 ? 0 : time - lastDataTime;

		long packetTime = firstTS ? time : separationTime;
		lastDataTime = time;

		if (recording)
		{
			dataBuffer.rewind();
			dataPackets.add(dataBuffer);
			dataTimes.add(new Long(packetTime));
			dataTypes.add(new Integer(dataType));
			queueAndFlush(-1, -1, packetTime);
		}
		dataBuffer = null;
	}

	/**
	 * Same delta scheme as video, for audio packets.
	 */
	private final void flushAudioPacket(long time)
	{
		boolean firstTS = lastAudioTime == -1;
		long separationTime = lastAudioTime == -1 ? 0 : time - lastAudioTime;

		long packetTime = firstTS ? time : separationTime;
		lastAudioTime = time;

		if (recording)
		{
			audioBuffer.rewind();
			audioPackets.add(audioBuffer);
			audioTimes.add(new Long(packetTime));
			queueAndFlush(packetTime, -1, -1);
		}
		audioBuffer = null;
	}

	/**
	 * Callers pass a delta for exactly one track and -1 for the others; the first argument that is
	 * not negative, checked in video, audio, data order, picks the track to advance.
	 */
	private final void queueAndFlush(long aTime, long vTime, long dTime)
	{
		openRecordWriter();

		int chunkTime = Math.max(RECORD_CHUNKTIME, stream.getBufferTime());

		if (vTime >= 0)
		{
			videoCount++;
			if (firstVideoTime == -1)
			{
				firstVideoTime = vTime;
				videoTime = vTime;
			}
			else
				videoTime += vTime;
		}
		else if (aTime >= 0)
		{
			audioCount++;
			if (firstAudioTime == -1)
				firstAudioTime = audioTime = aTime;
			else
				audioTime += aTime;
		}
		else if (dTime >= 0)
		{
			dataCount++;
			if (firstDataTime == -1)
				firstDataTime = dataTime = dTime;
			else
				dataTime += dTime;

		}

		// Once all three tracks have packets, the chunk starts at the earliest of their first
		// times.
		if (chunkStartTime == -1 && videoCount > 0 && audioCount > 0 && dataCount > 0)
			chunkStartTime = Math.min(Math.min(firstVideoTime, firstAudioTime), firstDataTime);

		// Otherwise a single track fixes the start once it spans more than a chunk, preferring
		// audio, then video, then data. For example, audio-only data first at 0 with a 5000 ms
		// chunk gets chunkStartTime 0 at the first audio packet after 5000.
		if (chunkStartTime == -1)
		{
			if (audioCount > 0)
			{
				if (audioTime > firstAudioTime + chunkTime)
					chunkStartTime = firstAudioTime;
			}
			else if (videoCount > 0)
			{
				if (videoTime > firstVideoTime + chunkTime)
					chunkStartTime = firstVideoTime;
			}
			else if (dataCount > 0)
			{
				if (dataTime > firstDataTime + chunkTime)
					chunkStartTime = firstDataTime;
			}
		}

		// Before publishing, or before a start is known, packets only accumulate in the pending
		// lists.
		if (!publishing || chunkStartTime < 0)
			return;

		long v = 0;
		long a = 0;
		long d = 0;
		// A track with no packets counts as infinitely advanced so it never holds back a handoff.
		// Only video and audio are compared: with the chunk ending at 5000, audio at 5020 and
		// video at 4900 still wait.
		v = videoCount > 0 ? videoTime : Long.MAX_VALUE;
		a = audioCount > 0 ? audioTime : Long.MAX_VALUE;
		d = dataCount > 0 ? dataTime : Long.MAX_VALUE;

		if (Math.min(v, a) < chunkStartTime + chunkTime)
			return;

		// These locals count pending entries in the lists, while this.audioCount and its peers
		// count all packets since reset.
		int audioCount = audioTimes.size();
		int videoCount = videoTimes.size();
		int dataCount = dataTimes.size();

		// On the first handoff, baseTime becomes the earliest first time and the time lists are
		// passed to FLVUtils.adjustFirstPacketTCs. Each track that already has entries counts as
		// adjusted.
		if (firstChunk)
		{
			baseTime = Math.min(this.videoCount > 0 ? firstVideoTime : Long.MAX_VALUE, Math.min(this.audioCount > 0 ? firstAudioTime : Long.MAX_VALUE, this.dataCount > 0 ? firstDataTime
					: Long.MAX_VALUE));
			timeOffset = FLVUtils.adjustFirstPacketTCs(audioTimes, videoTimes, dataTimes);
			audioAdjusted = audioCount > 0;
			videoAdjusted = videoCount > 0;
			dataAdjusted = dataCount > 0;
		}

		// A track whose first packet arrives after the first handoff gets the same offset
		// subtracted from its first entry, once.
		if (!audioAdjusted && audioCount > 0)
		{
			Long lv = (Long) audioTimes.get(0);
			audioTimes.set(0, new Long(lv.longValue() - timeOffset));
			audioAdjusted = true;
		}

		if (!videoAdjusted && videoCount > 0)
		{
			Long lv = (Long) videoTimes.get(0);
			videoTimes.set(0, new Long(lv.longValue() - timeOffset));
			videoAdjusted = true;
		}

		if (!dataAdjusted && dataCount > 0)
		{
			Long lv = (Long) dataTimes.get(0);
			dataTimes.set(0, new Long(lv.longValue() - timeOffset));
			dataAdjusted = true;
		}

		// The current lists become this chunk, and the fields get fresh lists that take the
		// packets moved back below and all later arrivals.
		List curAudioPackets = audioPackets;
		List curVideoPackets = videoPackets;
		List curDataPackets = dataPackets;

		List curAudioTimes = audioTimes;
		List curVideoTimes = videoTimes;
		List curDataTimes = dataTimes;
		List curDataTypes = dataTypes;

		audioPackets = new ArrayList();
		videoPackets = new ArrayList();
		dataPackets = new ArrayList();

		audioTimes = new ArrayList();
		videoTimes = new ArrayList();
		dataTimes = new ArrayList();

		dataTypes = new ArrayList();

		Long lTSv = null;
		Long lTSa = null;
		Long lTSd = null;
		Object oPTSv = null;
		Object oPTSa = null;
		Object oPTSd = null;

		// move packets at or past the chunk boundary back into the pending lists
		ListIterator itTSa = curAudioTimes.listIterator(curAudioTimes.size());
		ListIterator itPTSa = curAudioPackets.listIterator(curAudioPackets.size());
		// Walking from the tail and inserting at index 0 keeps moved packets in arrival order. The
		// loop stops at the first entry whose baseTime plus stored time falls before the chunk
		// end.
		while (itTSa.hasPrevious() && itPTSa.hasPrevious())
		{
			Object oTSa = itTSa.previous();
			oPTSa = itPTSa.previous();
			lTSa = (Long) oTSa;
			if (baseTime + lTSa.longValue() < chunkStartTime + chunkTime)
				break;
			audioTimes.add(0, oTSa);
			audioPackets.add(0, oPTSa);
			itTSa.remove();
			itPTSa.remove();
		}

		ListIterator itTSv = curVideoTimes.listIterator(curVideoTimes.size());
		ListIterator itPTSv = curVideoPackets.listIterator(curVideoPackets.size());
		while (itTSv.hasPrevious() && itPTSv.hasPrevious())
		{
			Object oTSv = itTSv.previous();
			oPTSv = itPTSv.previous();
			lTSv = (Long) oTSv;
			if (baseTime + lTSv.longValue() < chunkStartTime + chunkTime)
				break;
			videoTimes.add(0, oTSv);
			videoPackets.add(0, oPTSv);
			itTSv.remove();
			itPTSv.remove();
		}

		// Types move with their packets and times so the three data lists stay index-aligned.
		ListIterator itTSd = curDataTimes.listIterator(curDataTimes.size());
		ListIterator itDTd = curDataTypes.listIterator(curDataTypes.size());
		ListIterator itPTSd = curDataPackets.listIterator(curDataPackets.size());
		while (itTSd.hasPrevious() && itPTSd.hasPrevious() && itDTd.hasPrevious())
		{
			Object oTSd = itTSd.previous();
			Object oDTd = itDTd.previous();
			oPTSd = itPTSd.previous();
			lTSd = (Long) oTSd;
			if (baseTime + lTSd.longValue() < chunkStartTime + chunkTime)
				break;
			dataTimes.add(0, oTSd);
			dataTypes.add(0, oDTd);
			dataPackets.add(0, oPTSd);
			itTSd.remove();
			itDTd.remove();
			itPTSd.remove();
		}

		// recordWriter is null only when opening it failed, in which case this chunk is discarded.
		// The writer is submitted only when it is not already running, and that test and the call
		// to setRunning happen under its monitor.
		if (recordWriter != null)
		{
			synchronized (recordWriter)
			{
				recordWriter.add(curAudioPackets, curVideoPackets, curDataPackets, curAudioTimes, curVideoTimes, curDataTimes, curDataTypes, firstChunk, false);
				if (!recordWriter.isRunning())
				{
					recordWriter.setRunning(true);
					getExecutor().execute(recordWriter);
				}
			}
		}

		firstChunk = false;
		// The boundary moves by one span, for example from 0 to 5000, and the next handoff waits
		// until tracks pass 10000.
		chunkStartTime += chunkTime;
	}

	/**
	 * Returns how many bytes of a packet of the given size are still missing; 300 with 256
	 * buffered gives 44, and with no partial buffer the argument comes back unchanged.
	 */
	public int getAudioMissing(int ba)
	{
		if (audioBuffer != null)
			ba = ba - audioBuffer.position();
		return ba;
	}

	public int getVideoMissing(int bv)
	{
		if (videoBuffer != null)
			bv = bv - videoBuffer.position();
		return bv;
	}

	public int getDataMissing(int bd)
	{
		if (dataBuffer != null)
			bd = bd - dataBuffer.position();
		return bd;
	}

	/**
	 * Sends every pending packet as the final batch, marked by the last argument true, then blocks
	 * until the writer finishes. The finally block resets state even when nothing was written.
	 */
	public void publish()
	{
		try
		{
			if (!recording)
				return;

			// No packet since the last reset means there is nothing to write, but recording still
			// ends in the finally block.
			if (videoCount + audioCount + dataCount <= 0)
				return;
			
			openRecordWriter();
			
			if(recordWriter != null)
			{	
				synchronized (recordWriter)
				{
					int audioTimeCount = audioTimes.size();
					int videoTimeCount = videoTimes.size();
					int dataTimeCount = dataTimes.size();
					// If no chunk was ever handed off, this applies the same first-chunk time
					// adjustment queueAndFlush would have done.
					if (firstChunk && audioTimeCount + videoTimeCount + dataTimeCount > 0)
					{
						baseTime = Math.min(
								videoCount > 0 ? firstVideoTime : Long.MAX_VALUE,
								Math.min(
											audioCount > 0 ? firstAudioTime : Long.MAX_VALUE, 
											dataCount > 0 ? firstDataTime : Long.MAX_VALUE
								)
							);
						
						timeOffset = FLVUtils.adjustFirstPacketTCs(audioTimes, videoTimes, dataTimes);
						audioAdjusted = audioTimeCount > 0;
						videoAdjusted = videoTimeCount > 0;
						dataAdjusted = dataTimeCount > 0;
					}
	
					if (!audioAdjusted && audioTimeCount > 0)
					{
						Long lv = (Long) audioTimes.get(0);
						audioTimes.set(0, new Long(lv.longValue() - timeOffset));
						audioAdjusted = true;
					}
	
					if (!videoAdjusted && videoTimeCount > 0)
					{
						Long lv = (Long) videoTimes.get(0);
						videoTimes.set(0, new Long(lv.longValue() - timeOffset));
						videoAdjusted = true;
					}
	
					if (!dataAdjusted && dataTimeCount > 0)
					{
						Long lv = (Long) dataTimes.get(0);
						dataTimes.set(0, new Long(lv.longValue() - timeOffset));
						dataAdjusted = true;
					}
	
					// The field lists are passed directly instead of swapped; resetRecord in the
					// finally block replaces them afterwards.
					recordWriter.add(audioPackets, videoPackets, dataPackets, audioTimes, videoTimes, dataTimes, dataTypes, firstChunk, true);
					if (!recordWriter.isRunning())
					{
						recordWriter.setRunning(true);
						getExecutor().execute(recordWriter);
					}
				}
	
				// wait releases the writer's monitor so its thread can finish, and blocks until
				// that monitor is notified; an InterruptedException falls into the outer catch.
				synchronized (recordWriter)
				{
					if (recordWriter.isRunning())
						recordWriter.wait();
				}
				shutdownExecutor();
				// Duration comes from the writer, so it is left unchanged when no writer was
				// opened.
				duration = recordWriter.getDuration();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(Base64.regionMatches("", 473 / 98) + e.toString());
			e.printStackTrace();
		}
		finally
		{
			// Recording stays off after publish, so packets are discarded until startPublishing
			// resets and re-enables it.
			recording = false;
			publishing = false;
			resetRecord();
		}
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	/**
	 * When the global log value matches one string, records the stream file's path, its last path
	 * segment, its size and the duration in seconds; otherwise it records zero size and zero
	 * duration.
	 */
	public void updateLoggingValues()
	{
		String logValue = (String) WMSLoggerFactory.getGlobalLogValue(Base64.regionMatches("", 3 * 7));
		if (logValue != null)
		{
			if (logValue.equals(FileChunk.getChars(-59 - 54, "")))
			{
				File f = stream.getStreamFileForRead();
				String filePath = f.getPath();
				WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches("", 35 * 43), filePath);

				// The name is the last piece after splitting the path; an empty last piece leaves
				// that value unset.
				String[] fileParts = filePath.split(FileChunk.getChars(19 * 51, ""));
				String fileName = "";
				if (fileParts.length > 0)
					fileName = fileParts[fileParts.length - 1];
				if (fileName.length() > 0)
					WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(59 * 3, ""), fileName);

				Long fileSize = new Long(f.exists() ? f.length() : 0);
				WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(814 / 162, ""), fileSize);

				// Milliseconds become seconds as a double, so 12500 gives 12.5.
				double durationSeconds = (double) duration / 1000.0;
				WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(-57 - 44, ""), new Double(durationSeconds));
			}
			else
			{
				WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches("", 49 * 53), new Long(0));
				WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches("", 396 / 86), new Double(0));
			}
		}
	}

	/**
	 * Same conversion as the logged duration: 12500 ms gives 12.5 seconds.
	 */
	public double length()
	{
		return (double) duration / 1000.0;
	}

	/**
	 * Returns 0 when the stream reports no file or the file does not exist.
	 */
	public long size()
	{
		long fileSize = 0;
		File f = stream.getStreamFileForRead();
		if (f != null)
			fileSize = f.exists() ? f.length() : 0;
		return fileSize;
	}

	public boolean isVersionFile()
	{
		return versionFile;
	}

	public void setVersionFile(boolean versionFile)
	{
		this.versionFile = versionFile;
	}

	public boolean isWaitForVideoKeyFrame()
	{
		return waitForVideoKeyFrame;

	}

	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame)
	{
		this.waitForVideoKeyFrame = waitForVideoKeyFrame;
	}

	/**
	 * Returns -1 until a complete video packet of nonzero size has been received.
	 */
	public int getVideoCodecId()
	{
		int encoder = 0;
		synchronized (codecLock)
		{
			encoder = this.videoCodecId;
		}
		return encoder;
	}

	public int getAudioCodecId()
	{
		int encoder = 0;
		synchronized (codecLock)
		{
			encoder = this.audioCodecId;
		}
		return encoder;
	}

	/**
	 * A value set here holds only until the next complete packet overwrites it from that packet's
	 * first byte.
	 */
	public void setVideoCodecId(int videoCodecId)
	{
		synchronized (codecLock)
		{
			this.videoCodecId = videoCodecId;
		}
	}

	public void setAudioCodecId(int audioCodecId)
	{
		synchronized (codecLock)
		{
			this.audioCodecId = audioCodecId;
		}
	}
}
