/*
 * Turns a live stream's FLV-style audio (type 8), video (type 9) and data (type 18) packets into
 * timecode-bounded chunks and hands them to an IDvrPacketWriter. handlePacket can first reorder
 * packets through a sorter. handlePacketSorted then filters them, parses codec config, drops
 * out-of-order timecodes, smooths AAC and MP3 timestamps on a 90 kHz clock, groups audio and wraps
 * each packet in a DvrPacketHolder. handleHolder passes every holder to handleHolderInternal,
 * which either writes it to the open chunk or keeps it in pendingHolders until a chunk boundary,
 * and then replays the kept holders. setChunkWriter must be called before packets arrive, because
 * the writer is used without a null check.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrPacketWriter;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

import org.apache.log4j.Level;

public class DvrPacketHandler
{
	private static final Class<DvrPacketHandler> ownerClass = com.lanteza.wms.dvr.impl.DvrPacketHandler.class;
	private static boolean debugLogging = false;

	/**
	 * Set by resetStream and cleared by the next chunk-break check, which then forces a break at
	 * the next video key frame, or at the next holder when there is no valid video codec.
	 */
	private boolean resetPending = false;

	/**
	 * While true, video packets are withheld until the first key frame arrives. It starts out
	 * equal to whether video can be recorded at all, so the wait applies only when video is
	 * recorded.
	 */
	private boolean videoRecordingActive = true;

	/**
	 * Last accepted absolute timecode for each packet type, used to drop packets whose timecode
	 * goes backwards; -1 means nothing has been accepted yet.
	 */
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastDataTimecode = -1;
	@SuppressWarnings("unused")
	private long lastAudioKeyTimecode = -1;
	@SuppressWarnings("unused")
	private long lastVideoKeyTimecode = -1;

	/**
	 * Latest decoded AAC config; its sample rate and samples-per-frame drive the AAC pts smoothing
	 * below.
	 */
	private AACFrame aacCodecConfig = null;
	/**
	 * Running AAC position, counted in samples at audioSampleRate; reseeded from the packet
	 * timecode whenever the rate changes or the packets drift.
	 */
	private int audioSampleRate = -1; 
	private long presentationTimecode = -1;
	
	/**
	 * MP3 counterpart of audioSampleRate and presentationTimecode, fed from each frame header
	 * rather than from a codec config packet.
	 */
	private int mp3SampleRate = -1; 
	private long mp3SampleCount = -1;

	/**
	 * Audio group under construction; it is handed to handleHolder once it holds audioGroupCount
	 * packets.
	 */
	private DvrPacketHolder audioHolder = null;
	
	/**
	 * Publish codec ids taken from the stream before the first chunk starts; -1 until known.
	 * handleHolderInternal uses them to decide when recording may start and which break rules
	 * apply.
	 */
	private int videoCodecId = -1;
	private int audioCodecId = -1;
	
	/**
	 * False until codec ids are known or waiting has timed out; until then holders are only
	 * buffered.
	 */
	private boolean chunkStarted = false;
	/**
	 * Timecode of the first non-data holder, used to measure how long the start has waited for
	 * codec ids.
	 */
	private long firstTimecode = -1;
	
	/**
	 * Passed to the writer at every chunk start; it is only changed when recording first starts,
	 * for audio-only recording, from audio codec id 2, 10 or 1 to 2, 3 or 4.
	 */
	private int chunkType = 1;
	
	/**
	 * Holders kept back until a start decision or a chunk boundary; handleHolder replays them from
	 * the front, in arrival order.
	 */
	private List<DvrPacketHolder> pendingHolders = new ArrayList<DvrPacketHolder>();
	
	/**
	 * Defaults, in packets or milliseconds: 3 audio packets per group, 8000 ms to wait for codec
	 * ids, 1500 ms minimum chunk length before a key frame may break it, 2000 ms chunk length
	 * without video, 500 pending holders before a decision is forced, 5000 as the limit on a
	 * packet's own timecode, and 50 key frames per chunk.
	 */
	private int audioGroupCount = 3;
	private int waitForCodecTime = 8000;
	private int chunkDurationMinimum = 1500;
	private int chunkTargetDuration = 2000;
	private int maxSaveHolderSize = 500;
	private int packetDurationMaximum = 5000;
	private int maxChunkKeyCount = 50;
	/**
	 * When true, video break decisions add the packet's video timecode offset to its timecode.
	 */
	private boolean chunkBreakOnPts = true;

	private boolean debugAacTimecodes = false;
	private boolean debugMp3Timecodes = false;

	private byte[] mp3HeaderBytes = null;
	private MP3HeaderData mp3Header = null;

	/**
	 * Codec info that is sent to the writer once per chunk; the Set flags record that it has been
	 * sent, and both are cleared when the chunk ends.
	 */
	private MediaCodecInfoAudio audioCodecInfo = null;
	private boolean audioCodecInfoSet = false;
	private MediaCodecInfoVideo videoCodecInfo = null;
	private boolean videoCodecInfoSet = false;
	/**
	 * End position (timecode plus duration) of the latest audio holder in the chunk; it decides
	 * when audio has caught up with a pending key-frame break.
	 */
	private long chunkLastAudioTimecode = -1;
	private long chunkLastAudioEnd = -1;
	/**
	 * Timecode of the key frame that armed chunkBreakPending.
	 */
	private long keyStartTimecode = -1;
	/**
	 * True from the key frame chosen as the next chunk's start until the current chunk is closed;
	 * while it is set, video holders are held back.
	 */
	private boolean chunkBreakPending = false;
	
	/**
	 * Timecode and UTC time of the first holder handled after each chunk end; they are given to
	 * the writer when the chunk opens.
	 */
	private long chunkStartTimecode = -1;
	private long chunkStartUtc = -1;
	
	/**
	 * Key frames counted in the current chunk; the first one never breaks a chunk when audio and
	 * video are both present.
	 */
	private long keyCount = 0;
	/**
	 * True while a chunk is open on the writer. It is set when startChunk is called and cleared
	 * when the end is scheduled.
	 */
	private boolean chunkStartLogged = false;

	/**
	 * The writer's endChunk is deferred to the next holder, so that holder's timecode becomes the
	 * end timecode.
	 */
	private boolean chunkEndPending = false;

	private IDvrPacketWriter chunkWriter = null;

	private String streamName = "";
	/**
	 * Counters of dropped out-of-order packets. An accepted packet resets its own counter, and a
	 * count above 10 triggers resetStream.
	 */
	private int audioDropCount = 0;
	private int videoDropCount = 0;
	/**
	 * True means a warning about out-of-order timecodes may still be logged; it is cleared after
	 * the first warning and re-armed by resetState.
	 */
	private boolean audioTimecodeWarned = true;
	private boolean videoTimecodeWarned = true;
	
	/**
	 * Latest codec info parsed from the stream; it is attached to every holder so that
	 * handleHolderInternal can pass it to the writer and spot changes.
	 */
	private MediaCodecInfoAudio parsedAudioCodecInfo = null;
	private MediaCodecInfoVideo parsedVideoCodecInfo = null;
	
	private AMFPacket videoConfigPacket = null;
	/**
	 * metadataWritten limits metadata to one attempt per reset; metadataPacket is the stream's own
	 * metadata when it was seen.
	 */
	private boolean metadataWritten = false;
	private AMFPacket metadataPacket = null;
	
	/**
	 * Recording capabilities; a packet whose type is switched off is ignored before any parsing.
	 */
	private boolean audioRecordSupported = true;
	private boolean videoRecordSupported = true;
	private boolean dataRecordSupported = true;

	private boolean debugRawPackets = false;
	/**
	 * A limit of 0 means raw packet logging has no cap.
	 */
	private int debugRawPacketLimit = 200;
	private int debugRawPacketCount = 0;

	private boolean debugTossedHolders = false;
	
	/**
	 * At 0 or below, packets bypass the sorter and are handled as they arrive.
	 */
	private int packetSortTime = 0;
	private LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();

	public DvrPacketHandler()
	{
	}

	/**
	 * Stores which packet types may be recorded, and re-arms the wait for a video key frame only
	 * when video is recordable.
	 */
	public void initCapabilities(boolean audioRecordSupported, boolean videoRecordSupported, boolean dataRecordSupported)
	{
		this.audioRecordSupported = audioRecordSupported;
		this.videoRecordSupported = videoRecordSupported;
		this.dataRecordSupported = dataRecordSupported;
		videoRecordingActive = canRecordVideo();
	}
	
	/**
	 * Starts handling a stream: records its display name and clears per-stream state, without
	 * requesting a chunk break.
	 */
	public void startStream(IMediaStream stream)
	{
		if (stream != null)
			streamName = buildStreamName(stream);
		
		resetState();
		if (debugLogging)
			WMSLoggerFactory.getLogger(ownerClass).info(Base64.regionMatches("",63*5) + getStreamName() + "");
	}

	/**
	 * Same as startStream, but also sets resetPending so that the next eligible holder closes the
	 * current chunk.
	 */
	public void resetStream(IMediaStream stream)
	{
		if (stream != null)
			streamName = buildStreamName(stream);

		resetState();
		resetPending = true;
		if (debugLogging)
			WMSLoggerFactory.getLogger(ownerClass).info(FileChunk.getChars(35*45,"") + getStreamName() + "");
	}

	/**
	 * Clears ordering, drop and metadata state, discards pending holders, and replaces the sorter,
	 * which drops any packets it was buffering. chunkStarted, the codec ids and any open chunk are
	 * kept, so recording goes on into the same writer.
	 */
	private final void resetState()
	{
		audioDropCount = 0;
		videoDropCount = 0;
		audioTimecodeWarned = true;
		videoTimecodeWarned = true;
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		lastAudioKeyTimecode = -1;
		lastVideoKeyTimecode = -1;
		videoRecordingActive = canRecordVideo();
		metadataWritten = false;
		
		pendingHolders.clear();
		
		packetSorter = new LiveReceiverPacketSorter();
	}
		
	/**
	 * Logs one packet with fields chosen by its type: key-frame and config flags for video, the
	 * config flag for audio, and the timecode alone for data.
	 */
	private final void logPacket(DvrAMFPacket packet)
	{
		String streamName = String.format(Base64.regionMatches("",57+61), getStreamName());
		
		int type = packet.getType();
		if (type == 9)
		{
			boolean isKey = FLVUtils.isVideoKeyFrame(packet);
			boolean isCodecConfig = FLVUtils.isVideoCodecConfig(packet);
			int videoCodecId = FLVUtils.getVideoCodec(packet.getFirstByte());
			WMSLoggerFactory.getLogger(ownerClass).info(String.format(FileChunk.getChars(17*49,""), streamName, packet.getAbsTimecode(), isKey ? Base64.regionMatches("",-45-(-6)) : FileChunk.getChars(50-57,""), isCodecConfig ? Base64.regionMatches("",33*5) : FileChunk.getChars(21+78,"cdefg"), videoCodecId, packet));
		}
		else if (type == 8)
		{
			boolean isCodecConfig = FLVUtils.isAudioCodecConfig(packet);
			int audioCodecId = FLVUtils.getAudioCodec(packet.getFirstByte());
			WMSLoggerFactory.getLogger(ownerClass).info(String.format(FileChunk.getChars(11*15,""), streamName, packet.getAbsTimecode(), isCodecConfig ? Base64.regionMatches("",127+(97)) : FileChunk.getChars(59+73,"$%&'("), audioCodecId, packet));
		}
		else if (type == 18)
			WMSLoggerFactory.getLogger(ownerClass).info(String.format(Base64.regionMatches("",29*41), streamName, packet.getAbsTimecode(), packet));
		else
			WMSLoggerFactory.getLogger(ownerClass).info(String.format(FileChunk.getChars(701/139,""), packet.getAbsTimecode(), streamName, packet.getAbsTimecode(), packet));
	}

	/**
	 * Entry point for each incoming packet. With sorting on, the packet is added to the sorter
	 * under the current wall-clock time, and only the packets the sorter releases for
	 * packetSortTime are processed now, in the order it returns them.
	 */
	public void handlePacket(IMediaStream stream, DvrAMFPacket packet)
	{
		if (debugRawPackets)
		{
			if (debugRawPacketLimit == 0 || debugRawPacketCount < debugRawPacketLimit)
			{
				debugRawPacketCount++;
				logPacket(packet);
			}
		}

		if (packetSortTime <= 0)
		{
			handlePacketSorted(stream, packet);		
		}
		else
		{
			long now = System.currentTimeMillis();
			packetSorter.addPacket(packet, now);
			List<AMFPacket> sortedPackets = packetSorter.getPackets(now, packetSortTime);
			if (sortedPackets.size() > 0)
			{
				for(AMFPacket sortedPacket : sortedPackets)
					handlePacketSorted(stream, (DvrAMFPacket)sortedPacket);
			}
		}
	}

	/**
	 * Processes one packet in order. It checks capabilities and size, captures metadata, learns
	 * codec ids and codec info, enforces ordering per type, adjusts audio pts, and turns the
	 * packet into a holder for handleHolder. At the end it resets the stream after too many drops.
	 */
	public void handlePacketSorted(IMediaStream stream, DvrAMFPacket packet)
	{
		try
		{
			int type = packet.getType();
			
			if (shouldIgnorePacket(packet, type))
				return;
			
			long timecode = packet.getAbsTimecode();
			// pts is counted in 90 kHz units, or 90 per millisecond: a timecode of 1000 ms gives
			// 90000.
			long pts = timecode * 90L;

			int dataSize = packet.getSize();
			
			// Empty packets are ignored before any state changes.
			if (dataSize <= 0)
				return;
			
			boolean sendPacket = true;
			int mediaCodecId = -1;
			boolean isCodecConfig = false;
			boolean isKey = false;
					
			if(type==18)
			{
				try
				{
					byte[] bData = packet.getData();
					if (bData != null && bData.length > 0)
					{
						int offset = 0;
						// A single leading zero byte is skipped before the AMF values are parsed.
						if (bData[0] == 0)
							offset++;
	
						// first item must be a string (AMF type 2)
						AMFDataList dataList = new AMFDataList(bData, offset, bData.length - offset);
						if (dataList.size() > 1 && dataList.get(0).getType() == 2)
						{
							// A particular leading string is removed, so that the check below
							// tests the next value.
							if (dataList.getString(0).equals(Base64.regionMatches("",1429/231)) )
								dataList.remove(0);
	
							// The packet is kept as the stream's metadata for sendMetadataOnce.
							if (dataList.size() > 1 && (dataList.get(0).getType() == 2 && dataList.getString(0).equalsIgnoreCase(Base64.regionMatches("",540/116))))
								metadataPacket = (DvrAMFPacket)packet;
						}
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ownerClass).error(FileChunk.getChars(27-(-59),"") + getStreamName() + FileChunk.getChars(15+101,"") + e.toString());
				}
			}

			// Codec ids are looked up only until the first chunk starts; after that, later changes
			// on the stream are not picked up here.
			if (!chunkStarted)
			{
		        if (videoCodecId == -1 && canRecordVideo())
		        {
		        	int tmpVideoCodecId = stream.getPublishVideoCodecId();
		        	if (tmpVideoCodecId != -1)
		        	{
		        		videoCodecId = tmpVideoCodecId;
		        		WMSLoggerFactory.getLogger(ownerClass).info(Base64.regionMatches("",1198/172) + getStreamName() + FileChunk.getChars(117-101,"") + FLVUtils.videoCodecToString(tmpVideoCodecId) + FileChunk.getChars(55+3,"") + isValidVideoCodec(tmpVideoCodecId));				        			
		        	}
		        }
		
		        if (audioCodecId == -1 && canRecordAudio())
		        {
		        	int tmpAudioCodecId = stream.getPublishAudioCodecId();
		        	if (tmpAudioCodecId != -1)
		        	{
		        		audioCodecId = tmpAudioCodecId;
		        		WMSLoggerFactory.getLogger(ownerClass).info(FileChunk.getChars(42-(-12),"") + getStreamName() + FileChunk.getChars(29*55,"") + FLVUtils.audioCodecToString(tmpAudioCodecId) + FileChunk.getChars(100-38,"") + isValidAudioCodec(tmpAudioCodecId));				        			
		        	}
		        }
			}

	        if (type == 9)
	        {
	        	isCodecConfig = FLVUtils.isVideoCodecConfig(packet);
	        	isKey = FLVUtils.isVideoKeyFrame(packet);
				mediaCodecId = FLVUtils.getVideoCodec(packet.getFirstByte());
	
				MediaCodecInfoVideo mediaCodecInfo = null;
				
				// codec 7 is H.264/AVC
				if (isCodecConfig && mediaCodecId == 7)
				{
					// An FLV AVC video tag has a 5-byte header (flags, packet type and a 3-byte
					// composition time), followed by the decoder configuration record. That is why
					// decoding starts at offset 5 and needs more than 5 bytes.
					H264CodecConfigInfo codecConfigInfo = null;
					if (packet.getSize()>5)
						codecConfigInfo = H264Utils.decodeAVCC(packet.getData(), 5);
					
					if (codecConfigInfo != null)
					{
						byte[] codecConfig = new byte[packet.getSize()-5];
						System.arraycopy(packet.getData(), 5, codecConfig, 0, codecConfig.length);

						mediaCodecInfo = new MediaCodecInfoVideo();
						mediaCodecInfo.setCodecId(7);
						mediaCodecInfo.setVideoLevel(codecConfigInfo.levelIDC);
						mediaCodecInfo.setVideoProfile(codecConfigInfo.profileIDC);

						mediaCodecInfo.setVideoWidth(codecConfigInfo.width);
						mediaCodecInfo.setVideoHeight(codecConfigInfo.height);
						mediaCodecInfo.setDisplayWidth(codecConfigInfo.displayWidth);
						mediaCodecInfo.setDisplayHeight(codecConfigInfo.displayHeight);
						mediaCodecInfo.setFrameRate(codecConfigInfo.frameRate);
						
						mediaCodecInfo.setCodecConfig(codecConfig);
	
						parsedVideoCodecInfo = mediaCodecInfo;
					}
				}

				// Until the first key frame, non-key video is dropped and the latest video config
				// packet is stored. The key frame clears the flag, so all later video passes
				// through.
				if (videoRecordingActive)
				{
					// wait until there is a video key frame before recording video
					if (isKey)
					{
						videoRecordingActive = false;
					}
					else
					{
						sendPacket = false;
						if (isCodecConfig)
							videoConfigPacket = packet;
					}
				}
	        }
	        else if (type == 8)
	        {
	        	isCodecConfig = FLVUtils.isAudioCodecConfig(packet);	        	
				mediaCodecId = FLVUtils.getAudioCodec(packet.getFirstByte());

				MediaCodecInfoAudio mediaCodecInfo = null;
				
				if (isCodecConfig)
				{
					// codec 10 is AAC
					if (mediaCodecId == 10)
					{
						// The AAC config follows a flags byte and a packet-type byte, hence offset
						// 2; at least 4 bytes are required.
						aacCodecConfig = packet.getSize() >= 4 ? AACUtils.decodeAACCodecConfig(packet.getData(), 2) : null;
						if (aacCodecConfig != null)
						{
							byte[] codecConfig = new byte[packet.getSize()-2];
							System.arraycopy(packet.getData(), 2, codecConfig, 0, codecConfig.length);

							mediaCodecInfo = new MediaCodecInfoAudio();
							mediaCodecInfo.setCodecId(10);
							mediaCodecInfo.setAudioObjectType(aacCodecConfig.getProfileObjectType());
							mediaCodecInfo.setAudioSamplesPerFrame(aacCodecConfig.getSampleCount());
							mediaCodecInfo.setAudioChannels(aacCodecConfig.getChannels());
							mediaCodecInfo.setAudioSampleFrequency(aacCodecConfig.getSampleRate());
							mediaCodecInfo.setCodecConfig(codecConfig);

							parsedAudioCodecInfo = mediaCodecInfo;
						}
					}
				}
				else
				{
					// codec 2 is MP3
					if (mediaCodecId == 2)
					{
						// For MP3, which has no config packet, codec info is built once from the
						// first 4-byte frame header after the flags byte; syncHeader returns 0
						// when those bytes are not a valid header.
						if (parsedAudioCodecInfo == null && packet.getSize() >= 5)
						{
							byte [] mp3HeaderBytes = new byte[4];
							MP3HeaderData mp3Header = new MP3HeaderData();
							
							// audio header starts at byte 1
							System.arraycopy(packet.getData(), 1, mp3HeaderBytes, 0, 4);
							int bSyncFrameCheck = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBytes, mp3Header);
							if (bSyncFrameCheck != 0)
							{
								MP3BufferedDecoder.decodeHeader(bSyncFrameCheck, 0, mp3Header);
								
								// only mode 3 (single channel) is mono
								int channels = 2;
								switch(mp3Header.h_mode)
								{
									case 0:
										channels = 2; break;
									case 1:
										channels = 2; break;
									case 2:
										channels = 2; break;
									case 3:
										channels = 1; break;
								}

								mediaCodecInfo = new MediaCodecInfoAudio();
								mediaCodecInfo.setCodecId(2);
								mediaCodecInfo.setAudioObjectType(MP3Utils.layerToObjectType(mp3Header.h_layer));
								mediaCodecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3Header));
								mediaCodecInfo.setAudioChannels(channels);
								mediaCodecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3Header));
								mediaCodecInfo.setCodecConfig(mp3HeaderBytes);
								
								parsedAudioCodecInfo = mediaCodecInfo;
							}
						}
					}							
				}
	        }
	        else if (type == 18)
	        {
	        	// Packet type for metadata, onMetaData, onTextData, etc
	        }
	        else
	        {
	        	// Packet types other than 8, 9 and 18 are never recorded.
	        	sendPacket = false;
	        }
		
	        if (sendPacket)
	        {
				if (type == 9)
				{
		       		// A video timecode lower than the last accepted one is dropped and counted.
		       		// Only the first such drop after a reset is logged.
		       		if (lastVideoTimecode >= 0 && timecode < lastVideoTimecode)
		       		{
		       			// unordered packet; drop it
		       			if (videoTimecodeWarned)
		       			{
		       				WMSLoggerFactory.getLogger(ownerClass).warn(FileChunk.getChars(39*3,"") + getStreamName() + Base64.regionMatches("",108+(94)) + timecode + "" + lastVideoTimecode);
		       				videoTimecodeWarned = false;
		       			}
		       			videoDropCount++;
		       			sendPacket = false;
		       		}
		       		else if (!isCodecConfig && packet.getTimecode() > packetDurationMaximum)
		       		{
		       			// packet is out of bounds; drop it
		       			WMSLoggerFactory.getLogger(ownerClass).warn(FileChunk.getChars(53*21,"") + getStreamName() + FileChunk.getChars(52+64,"") + packet);
		       			sendPacket = false;
		       		}
		       		else
		       		{
		       			// Accepting a packet clears the drop count, so only consecutive
		       			// out-of-order drops build up to the reset threshold.
		       			lastVideoTimecode = timecode;
						if (!isCodecConfig)
							lastVideoKeyTimecode = timecode;
		       			videoDropCount = 0;
		       			
		       			if (sendPacket)
		       			{
		       	        	// Metadata is sent at the first accepted packet after a reset, before
		       	        	// the packet itself.
		       	        	sendMetadataOnce(stream, timecode);

		       				// Config packets do not become holders; their parsed info reaches the
		       				// writer through the codec info attached to later holders.
		       				if (!isCodecConfig)
		       				{
								DvrPacketHolder dvrHolder = new DvrPacketHolder(packet, 9, mediaCodecId, isCodecConfig, timecode, pts);
								dvrHolder.setUtcTimecode(packet.getUtcTime());
								dvrHolder.setKey(isKey);
								dvrHolder.setCodecInfo(parsedVideoCodecInfo);
								
								handleHolder(dvrHolder);
		       				}
		       			}
		       		}
				}
		       	else if (type == 8)
		       	{
		       		if (lastAudioTimecode >= 0 && timecode < lastAudioTimecode)
		       		{
		       			// unordered packet; drop it
		       			if (audioTimecodeWarned)
		       			{
		       				WMSLoggerFactory.getLogger(ownerClass).warn(FileChunk.getChars(-49+120,"") + getStreamName() + Base64.regionMatches("",37-(15)) + timecode + FileChunk.getChars(-59-(17),"") + lastAudioTimecode);
		       				audioTimecodeWarned = false;
		       			}
		       			audioDropCount++;
		       			sendPacket = false;
		       		}
		       		else if (!isCodecConfig && packet.getTimecode() > packetDurationMaximum)
		       		{
		       			// packet is out of bounds; drop it
		       			WMSLoggerFactory.getLogger(ownerClass).warn(FileChunk.getChars(169/39,"") + getStreamName() + FileChunk.getChars(43-42,"") + packet);
		       			sendPacket = false;
		       		}
		       		else
		       		{
		       			lastAudioTimecode = timecode;
						if (!isCodecConfig)
							lastAudioKeyTimecode = timecode;

						audioDropCount = 0;
						
						// MP3 pts smoothing. Example at 44100 Hz with 1152 samples per frame:
						// timecode 1000 seeds 44100 samples. For the next packet at 1026, 45252
						// samples give an expected 1026 ms, a diff of 0, and pts = round(45252 *
						// 90000 / 44100) = 92351 instead of 92340.
						if (dataSize >= 5 && mediaCodecId == 2) // mp3
						{
				        	// check if the timecode is very different from the expected mp3SampleCount timecode
							
							int pos = 1; // audio header starts at byte 1
							if (mp3HeaderBytes == null)
							{
								mp3HeaderBytes = new byte[4];
								mp3Header = new MP3HeaderData();
							}
							
							System.arraycopy(packet.getData(), pos, mp3HeaderBytes, 0, 4);
							int bSyncFrameCheck = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBytes, mp3Header);
							if (bSyncFrameCheck != 0)
							{
								MP3BufferedDecoder.decodeHeader(bSyncFrameCheck, 0, mp3Header);

								int samplesPerFrame = MP3BufferedDecoder.samples_per_frame(mp3Header);															
								int sampleRate = MP3BufferedDecoder.frequency(mp3Header);
	
								if (mp3SampleRate == -1 || mp3SampleRate != sampleRate)
								{
									mp3SampleRate = sampleRate;
									mp3SampleCount = Math.round((timecode * mp3SampleRate) / 1000.0);
								}
								else if (mp3SampleRate == sampleRate)
								{
									long expectedSampleCount = mp3SampleCount + samplesPerFrame;
									long expectedTimecode = Math.round((expectedSampleCount * 1000.0) / mp3SampleRate);
	
									int diff = (int) Math.abs(expectedTimecode - timecode);
																	
									if (debugMp3Timecodes)
										System.out.println(FileChunk.getChars(111+16,"") + diff + Base64.regionMatches("",11+116) + expectedTimecode + "" + timecode + "" + mp3SampleRate);
									
									// A difference of 1 ms or less is treated as rounding in the
									// incoming timecode; anything larger reseeds the count from
									// the packet timecode and leaves pts at timecode * 90.
									if (diff <= 1)
									{
										pts = Math.round((double)(expectedSampleCount * 90000L) / mp3SampleRate);
										mp3SampleCount = expectedSampleCount;
									}
									else
									{
										mp3SampleCount = Math.round((timecode * mp3SampleRate) / 1000.0);
										if (debugMp3Timecodes)
											System.out.println(FileChunk.getChars(21*51,"") + mp3SampleCount);
									}
								}
							}
						}
						else if (!isCodecConfig && mediaCodecId == 10 && aacCodecConfig != null)
		       			{
		       				if (audioSampleRate == -1 || audioSampleRate != aacCodecConfig.getSampleRate())
		       				{
		       					// initialize the expected presentation timecode if it hasn't been set or if the sample rate changes
		       					audioSampleRate = aacCodecConfig.getSampleRate();
		       					presentationTimecode = Math.round((timecode * audioSampleRate) / 1000.0);
		       				}
		       				else if (audioSampleRate == aacCodecConfig.getSampleRate())
		       				{
		       					// check if the timecode is very different from the expected presentationTimecode
	       						long expectedPTC = presentationTimecode + aacCodecConfig.getSampleCount();
	       						long expectedTimecode = Math.round((expectedPTC * 1000.0) / audioSampleRate);
	
	       						int diff = (int) Math.abs(expectedTimecode - timecode);
	       						
	       						if (debugAacTimecodes)
	       							System.out.println(Base64.regionMatches("",-25-(53)) + diff + Base64.regionMatches("",3*5) + expectedTimecode + "" + timecode + "" + audioSampleRate);
	       						
	       						if (diff <= 1)
	       						{
	       							pts = Math.round((double)(expectedPTC * 90000L) / audioSampleRate);
	       							presentationTimecode = expectedPTC;
	       						}
	       						else
	       						{
	       							presentationTimecode = Math.round((timecode * audioSampleRate) / 1000.0);
				       				if (debugAacTimecodes)
			       						System.out.println(Base64.regionMatches("",27*51) + presentationTimecode);
	       						}
		       				}
		       			}
		       			
		       			if (sendPacket)
		       			{
		       	        	sendMetadataOnce(stream, timecode);

		       				// A new group takes its timecode, pts and UTC time from the packet
		       				// that opens it; the group holder itself carries no packet.
		       				if (audioHolder == null)
		       				{
		       					audioHolder = new DvrPacketHolder(null, 8, mediaCodecId, false, timecode, pts);
		       					audioHolder.setCodecInfo(parsedAudioCodecInfo);
		       					audioHolder.setUtcTimecode(packet.getUtcTime());
		       				}
		       				
							DvrPacketHolder dvrHolder = new DvrPacketHolder(packet, 8, mediaCodecId, isCodecConfig, timecode, pts);
							dvrHolder.setCodecInfo(parsedAudioCodecInfo);
							dvrHolder.setUtcTimecode(packet.getUtcTime());
	
							// An audio config packet can open a group but is never added to it.
							if (!isCodecConfig)
								audioHolder.addHolder(dvrHolder);

		       				// With the default of 3, every three accepted audio packets produce
		       				// one group holder for handleHolder.
		       				if (audioHolder.getPacketCount() >= audioGroupCount)
		       				{
		       					handleHolder(audioHolder);
		       					audioHolder = null;
		       				}
		       			}
		       		}
		       	}
		       	else if (type == 18)
		       	{
		       		// drop unordered packets
		       		if (lastDataTimecode < 0 || timecode >= lastDataTimecode)
					{
		       			lastDataTimecode = timecode;
		       			
		       			sendMetadataOnce(stream, timecode);
							
		       			if (sendPacket)
		       			{
		       				// isCodecConfig is never set for data packets, so each ordered data
		       				// packet becomes a holder.
		       				if (!isCodecConfig)
		       				{
		       					DvrPacketHolder dvrHolder = new DvrPacketHolder(packet, 18, -1, isCodecConfig, timecode, pts);
		       					dvrHolder.setKey(isKey);
		       					dvrHolder.setUtcTimecode(packet.getUtcTime());
		       					handleHolder(dvrHolder);
		       				}
		       			}
					}
		       	}
	        }
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownerClass).error(FileChunk.getChars(3*33,"") + getStreamName() + Base64.regionMatches("",11+73) + e.toString());
			e.printStackTrace();
		}
		
		// too many unordered packets; reset the stream
    	if (audioDropCount > 10 || videoDropCount > 10)
    	{
			WMSLoggerFactory.getLogger(ownerClass).warn(FileChunk.getChars(65+67,"") + getStreamName() + Base64.regionMatches("",89+123) + audioDropCount + "" + videoDropCount + FileChunk.getChars(-14+43,""));
    		audioDropCount = 0;
    		videoDropCount = 0;
        	resetStream(stream);
    	}
	}

	/**
	 * Returns true when the packet's type has recording switched off; other types are kept here
	 * and filtered later.
	 */
	protected boolean shouldIgnorePacket(AMFPacket packet, int packetType)
	{
		if (packetType == 8 && !canRecordAudio())
			return true;
		else if (packetType == 9 && !canRecordVideo())
			return true;
		else if (packetType == 18 && !canRecordData())
			return true;
		
        return false;
	}
	
	/**
	 * Uses the stream's captured metadata if there is any, otherwise asks the stream's metadata
	 * provider for some.
	 */
	private final void sendMetadataOnce(IMediaStream stream, long timecode)
    {
    	if (!metadataWritten)
    	{
    		AMFPacket metaPacket = null;
    		if (metadataPacket != null)
    		{
    			metaPacket = metadataPacket;
    		}
			else
			{
				metaPacket = findMetadataPacket(stream, timecode);
			}
			
			if (metaPacket != null)
				sendOnMetadata(timecode, metaPacket);
    		
    		// The flag is set even when no metadata was found, so each reset gets only one
    		// attempt.
    		metadataWritten = true;
    	}
    }
    
	/**
	 * Asks the provider to fill a list as it would at stream start, and returns the first entry; a
	 * null stream, a null provider or an empty list gives null.
	 */
	private final AMFPacket findMetadataPacket(IMediaStream stream, long timecode)
	{
		if (stream == null)
			return null;
		
	    IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
	    if (metaDataProvider == null)
	    	return null;
	    
	    List<AMFPacket> metaDataList = new ArrayList<AMFPacket>(); 
        metaDataProvider.onStreamStart(metaDataList, timecode);
        if (metaDataList.size() <= 0)
        	return null;
        
  		return metaDataList.get(0);
	}

	/**
	 * Passes a holder to handleHolderInternal and, when asked to flush, replays the pending
	 * holders from the front with a pending size of 0. The first replayed holder after a break
	 * runs the deferred endChunk, and the rest then go into the new chunk.
	 */
	public void handleHolder(DvrPacketHolder holder)
	{
		try
		{
			// The first pass is given the real pending count, so the maxSaveHolderSize limits can
			// apply.
			HandlerHolderResult result = handleHolderInternal(holder, pendingHolders.size());
			if (result.addHolder)
				pendingHolders.add(holder);
			
			DvrPacketHolder prevHolder = null;
			
			if (result.flushPending)
			{
				while(!pendingHolders.isEmpty())
				{
					DvrPacketHolder nextHolder = pendingHolders.remove(0);
					result = handleHolderInternal(nextHolder, 0);
					if (result.addHolder)
					{
						// A holder held again on its first replay goes back to the front for one
						// more try. If it is held again on that second try, it is logged and
						// discarded, so each holder gets at most two attempts per flush.
						if (nextHolder != prevHolder)
							pendingHolders.add(0, nextHolder);
						else
						{
							WMSLogger _logger = WMSLoggerFactory.getLogger(ownerClass);
							_logger.warn(FileChunk.getChars(331/73,"") + getStreamName() + FileChunk.getChars(-43-(-13),"") + nextHolder);
							if (debugTossedHolders)
							{
								_logger.warn(FileChunk.getChars(37-(38),"") + getStreamName() + Base64.regionMatches("",26+(107)));
								DvrDebugUtils.logPacketHolder(_logger, Level.WARN, "", nextHolder);
								_logger.warn(Base64.regionMatches("",598/164));
								
								for(DvrPacketHolder tossedHolder : pendingHolders)
									DvrDebugUtils.logPacketHolder(_logger, Level.WARN, "", tossedHolder);
							}
						}
					}
			        prevHolder = nextHolder;
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ownerClass).error(Base64.regionMatches("",63*51) + getStreamName() + Base64.regionMatches("",119-(98)) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Only codec 7 counts as valid video, and only codecs 10 and 2 count as valid audio; holders
	 * with other codecs are dropped after the chunk has started.
	 */
	public boolean isValidVideoCodec(int videoCodecId)
	{
		return videoCodecId == 7;
	}
	
	public boolean isValidAudioCodec(int audioCodecId)
	{
		return (audioCodecId == 10) || (audioCodecId == 2);
	}
	
	/**
	 * Outcome of one handleHolderInternal call. addHolder means keep the holder in pendingHolders
	 * instead of writing it; flushPending means replay the pending holders now.
	 */
	class HandlerHolderResult
	{
		boolean addHolder = false;
		boolean flushPending = false;
		
		@Override
		public String toString()
		{		
			return FileChunk.getChars(1+89,"") + addHolder + Base64.regionMatches("",22-(-30)) + flushPending;
		}
	}
	
	/**
	 * Decides, for one holder, whether recording may start, whether to close the current chunk,
	 * and whether the holder is written now or held. It drives the writer's startChunk, addToChunk
	 * and endChunk. pendingHolderSize is the caller's pending count, and 0 during replays.
	 */
	public HandlerHolderResult handleHolderInternal(DvrPacketHolder holder, int pendingHolderSize)
	{
		HandlerHolderResult result = new HandlerHolderResult();
		WMSLogger _logger = WMSLoggerFactory.getLogger(ownerClass);
		
		long timecode = holder.getPacketTimecode();
		long utcTime = holder.getUtcTimecode();
		long breakTimecode = holder.getPacketTimecode();
		int type = holder.getType();
		int resolvedCodecId = holder.getCodec();

		long befOffset = 0;
		
		// The video timecode offset is read from the packet; group holders without a packet get no
		// offset.
		if (type == 9 && holder.getPacket() != null)
			befOffset = FLVUtils.getVideoTimecodeOffset(holder.getPacket());

		if (chunkBreakOnPts)
			breakTimecode = breakTimecode + befOffset;
		
		// End position used to test whether audio has reached a pending key frame.
		long packetEndPos = timecode + holder.getDuration();
		
        // Before recording starts, data holders are always held. Other holders are held until the
        // codec ids needed by the recording capabilities are known.
        if (!chunkStarted)
        {
        	boolean startChunk = false;
        	if (type == 18)
        	{
        		result.addHolder = true;
        		startChunk = true;
        	}
        	else
        	{
        		if (firstTimecode == -1)
        			firstTimecode = timecode;
        	
        		if ((canRecordAudio() && (canRecordVideo() && videoCodecId != -1 && audioCodecId != -1)) || (canRecordAudio() && !canRecordVideo() && audioCodecId != -1) || (!canRecordAudio() && canRecordVideo() && videoCodecId != -1))
        		{
					chunkStarted = true;
					result.addHolder = true;
					result.flushPending = true;
					startChunk = true;
        		}
        		else
        		{
	        		// If the codec ids never arrive, recording starts anyway once more than 500
	        		// holders are pending or more than 8000 ms have passed: a first timecode of
	        		// 1000 and a holder at 9001 give 8001.
	        		if (pendingHolderSize > maxSaveHolderSize || (timecode - firstTimecode) > waitForCodecTime)
	        		{
	        			chunkStarted = true;
	        			result.addHolder = true;
	        			result.flushPending = true;
	        			startChunk = true;
	        		}
	        		else
	        		{
	        			result.addHolder = true;
	        			startChunk = true;
	        		}
        		}
        	}

        	// Every path here returns with the holder held. When recording has just started,
        	// flushPending makes handleHolder replay it along the normal path below.
        	if (startChunk)
        	{
        		if (chunkStarted)
        		{
		    		// Audio-only layouts choose chunkType from the audio codec. This needs
		    		// chunkWriter to be set, because its video capability is checked.
		    		if (audioCodecId == 2 && (videoCodecId == -1 || !chunkWriter.canRecordVideo()))
		    			chunkType = 2;
		    		else if (audioCodecId == 10 && (videoCodecId == -1 || !chunkWriter.canRecordVideo()))
		    			chunkType = 3;
		    		else if (audioCodecId == 1 && (videoCodecId == -1 || !chunkWriter.canRecordVideo()))
		    			chunkType = 4;
        		}				    		
				return result;
        	}
        }
        
        if (type == 8)
		{
    		if (!isValidAudioCodec(resolvedCodecId))
    			return result;
		}
        else if (type == 9)
        {
    		if (!isValidVideoCodec(resolvedCodecId))
    			return result;
    		// Video holders are dropped when chunkType is 2.
    		if (chunkType == 2)
    		{
    			_logger.warn(String.format(Base64.regionMatches("",-53-(55)), Base64.regionMatches("",33*23), getStreamName()));
    			return result;
    		}
        }

        // Closing is deferred to the next holder, whose timecode becomes the end timecode; the
        // second argument is the audio end position.
        if (chunkEndPending)
        {
			if (debugLogging)
				_logger.info(String.format(FileChunk.getChars(8+(16),""),FileChunk.getChars(22-(-49),""), getStreamName(), timecode, chunkLastAudioTimecode));

			endChunk(timecode, chunkLastAudioEnd);
            chunkLastAudioTimecode = -1;
            chunkLastAudioEnd = -1;
            keyStartTimecode = -1;
            chunkStartTimecode = -1;
            chunkStartUtc = -1;
            chunkBreakPending = false;
            audioCodecInfo = null;
            audioCodecInfoSet = false;
            videoCodecInfo = null;
            videoCodecInfoSet = false;
            keyCount = 0;
            chunkEndPending = false;
        }
        
        // The first holder after a chunk end fixes the new chunk's start timecode and UTC time.
        if (chunkStartTimecode == -1)
        	chunkStartTimecode = timecode;
        if (chunkStartUtc == -1)
        	chunkStartUtc = utcTime;
        boolean doChunkHandling = false;

        // Used when both audio and video codecs are valid: a chunk breaks at a key frame, but
        // closes only once audio has passed that key frame, so the audio stays aligned with the
        // video.
        if (isValidVideoCodec(videoCodecId) && isValidAudioCodec(audioCodecId))
        {
            boolean setPreviousChunkTimecode = false;

            if (type == 9)
            {
	            // While a break is pending, video is held; a second key frame in that time forces
	            // the close straight away.
	            if (chunkBreakPending)
	            {
	                result.addHolder = true;
	                setPreviousChunkTimecode = holder.isKey();
	            }
	            else if (holder.isKey())
	            {
	            	boolean resetStatePending = false;
	            	MediaCodecInfoVideo codecInfoVideo = (MediaCodecInfoVideo)holder.getCodecInfo();
					if (codecInfoVideo != null)
					{
						// Check for videoCodecInfo mismatch 
						if (videoCodecInfo != null && !videoCodecInfo.equals(codecInfoVideo))
							resetStatePending = true;
						
						// save first video codec config
						if (videoCodecInfo == null)
							videoCodecInfo = codecInfoVideo;
					}

					// break on resetPending request
					if (resetPending)
					{
						resetStatePending = true;
						resetPending = false;
					}
					
					keyCount++;
					// Example with the defaults: the chunk starts at 0 and its second key frame
					// arrives at 2000. Since 2000 - 0 > 1500, the break is armed at 2000 and this
					// key frame is held to start the next chunk.
					if (keyCount > 1 && (resetStatePending || (keyCount > maxChunkKeyCount || timecode < chunkStartTimecode || (breakTimecode - chunkStartTimecode) > chunkDurationMinimum)))
					{
	                    keyStartTimecode = timecode;
	                    chunkBreakPending = true;
	                    result.addHolder = true;
	                }
	            }
			}
            else if (type == 8)
            {
            	// The first audio holder's codec info becomes the chunk's audio codec info, and
            	// every audio holder advances the end position.
            	if (audioCodecInfo == null)
            		audioCodecInfo = (MediaCodecInfoAudio)holder.getCodecInfo();
            	
            	chunkLastAudioEnd = packetEndPos;
            	chunkLastAudioTimecode = timecode;
            }

            // The chunk closes once an audio holder ends after the key frame (an audio group
            // ending at 2050 against a key frame at 2000, say). That audio holder is held; audio
            // ending earlier still goes into the old chunk.
            if (chunkBreakPending && (chunkLastAudioEnd > keyStartTimecode || (pendingHolderSize > maxSaveHolderSize || setPreviousChunkTimecode)))
            {
            	doChunkHandling = true;
                if (type == 8)
                    result.addHolder = true;
            }
        }
        else if (isValidVideoCodec(videoCodecId))
        {
        	if (holder.isKey())
        	{
            	MediaCodecInfoVideo codecInfoVideo = (MediaCodecInfoVideo)holder.getCodecInfo();

            	boolean resetStatePending = false;
				if (codecInfoVideo != null)
				{
					// Check for videoCodecInfo mismatch 
					if (videoCodecInfo != null && !videoCodecInfo.equals(codecInfoVideo))
						resetStatePending = true;

					// save first video codec config
					if (videoCodecInfo == null)
						videoCodecInfo = codecInfoVideo;
				}

				// break on resetPending request
				if (resetPending)
				{
					resetStatePending = true;
					resetPending = false;
				}

				keyCount++;
                if ((resetStatePending || pendingHolderSize > maxSaveHolderSize || (keyCount > maxChunkKeyCount || timecode < chunkStartTimecode || exceedsChunkMinimum(breakTimecode))))
                {
                    keyStartTimecode = timecode;
                    chunkBreakPending = true;
        			doChunkHandling = true;
                    result.addHolder = true;
                }
        	}
        }
        else
        {
        	boolean resetStatePending = false;

            // break on resetPending request
			if (resetPending)
			{
				resetStatePending = true;
				resetPending = false;
			}
            
        	// If there is no video use chunkDurationTarget
            if ((resetStatePending || pendingHolderSize > maxSaveHolderSize || (timecode < chunkStartTimecode || exceedsChunkTarget(timecode))))
            {
            	doChunkHandling = true;
                result.addHolder = true;
            }
        }

    	// A holder that is not held is written now; the chunk is opened on the writer first if
    	// none is open.
    	if (!result.addHolder)
    	{
	        if (!chunkStartLogged)
			{
				if (debugLogging)
					_logger.info(Base64.regionMatches("",15-(-55)) + getStreamName() + Base64.regionMatches("",12+(51)) + chunkStartTimecode + Base64.regionMatches("",17-(4)) + chunkStartUtc);
				startChunk(chunkStartTimecode, chunkStartUtc);
				chunkStartLogged = true;
			}
	        
	        // take the audio codec info from this audio packet if none was saved yet
	        if (holder.getType() == 8 && audioCodecInfo == null)
	        	audioCodecInfo = (MediaCodecInfoAudio)holder.getCodecInfo();

	        // Codec info is sent at most once per chunk, after the chunk has been started.
	        if (audioCodecInfo != null && !audioCodecInfoSet)
	        {
	        	chunkWriter.setCodecInfoAudio(audioCodecInfo);
	        	audioCodecInfoSet = true;
	        }

	        if (videoCodecInfo != null && !videoCodecInfoSet)
	        {
	        	chunkWriter.setCodecInfoVideo(videoCodecInfo);
	        	videoCodecInfoSet = true;
	        }
	        
	        // A holder whose type the writer cannot record is dropped silently; types other than
	        // 8, 9 and 18 are passed through.
	        boolean isWriterCodecSupported = true;
	        switch(holder.getType())
	        {
	        	case 8:
	        		isWriterCodecSupported = chunkWriter.canRecordAudio();
	        		break;
	        	case 9:
	        		isWriterCodecSupported = chunkWriter.canRecordVideo();
	        		break;
	        	case 18:
	        		isWriterCodecSupported = chunkWriter.canRecordData();
	        		break;
	        }
	        if (isWriterCodecSupported)
	        	addToChunk(holder);
    	}
    	
        // Scheduling the end instead of calling endChunk lets the replayed holders close the old
        // chunk at their own timecode.
        if (doChunkHandling)
        {
        	if (chunkStartLogged)
        	{
        		chunkEndPending = true; 
        		chunkStartLogged = false;
        	}
        	result.flushPending = true;
        }
        
        return result;
	}
	
	/**
	 * Elapsed time since the chunk start compared with chunkDurationMinimum: start 0 and 1501
	 * gives true.
	 */
	private final boolean exceedsChunkMinimum(long packetEndPos)
	{
		return (packetEndPos - chunkStartTimecode) > chunkDurationMinimum;			
	}

	/**
	 * The same test against chunkTargetDuration, used when there is no valid video.
	 */
	private final boolean exceedsChunkTarget(long packetEndPos)
	{
		return (packetEndPos - chunkStartTimecode) > chunkTargetDuration;			
	}

	/**
	 * Marks metadata as written and passes the packet straight to the writer, outside the chunk
	 * logic.
	 */
	private final void sendOnMetadata(long timecode, AMFPacket metadataPacket)
	{
		if (metadataPacket != null)
		{
			metadataWritten = true;
			chunkWriter.sendOnMetadata(timecode, metadataPacket);
		}
	}

	/**
	 * Passes the current chunkType and the known codec ids along with the chunk's start timecode
	 * and UTC time.
	 */
	private final void startChunk(long timecode, long utc)
	{
		chunkWriter.startChunk(chunkType, videoCodecId, audioCodecId, timecode, utc);
	}

	private final void endChunk(long timecode, long utc)
	{
		chunkWriter.endChunk(timecode, utc);
	}

	private final void addToChunk(DvrPacketHolder holder)
	{
		chunkWriter.addToChunk(holder);
	}
	
	// public properties
	
	public int getAudioGroupCount()
	{
		return audioGroupCount;
	}

	public void setAudioGroupCount(int audioGroupCount)
	{
		this.audioGroupCount = audioGroupCount;
	}

	public int getWaitForCodecTime()
	{
		return waitForCodecTime;
	}

	public void setWaitForCodecTime(int waitForCodecTime)
	{
		this.waitForCodecTime = waitForCodecTime;
	}

	public int getChunkDurationMinimum()
	{
		return chunkDurationMinimum;
	}
	
	public void setPacketDurationMaximum(int packetDurationMaximum)
	{
		this.packetDurationMaximum = packetDurationMaximum;
	}

	public int getPacketDurationMaximum()
	{
		return packetDurationMaximum;
	}

	public void setChunkDurationMinimum(int chunkDurationMinimum)
	{
		this.chunkDurationMinimum = chunkDurationMinimum;
	}

	public int getChunkTargetDuration()
	{
		return chunkTargetDuration;
	}
	
	public void setChunkTargetDuration(int chunkTargetDuration)
	{
		this.chunkTargetDuration = chunkTargetDuration;
	}

	public void setChunkWriter(IDvrPacketWriter chunkWriter)
	{
		this.chunkWriter = chunkWriter;
	}

	public boolean isDebugAACTimecodes()
	{
		return debugAacTimecodes;
	}

	public void setDebugAACTimecodes(boolean debugAacTimecodes)
	{
		this.debugAacTimecodes = debugAacTimecodes;
	}

	public boolean isDebugRawPackets()
	{
		return debugRawPackets;
	}

	/**
	 * A debugCnt of 0 lets every packet be logged.
	 */
	public void setDebugRawPackets(boolean debugRawPackets, int debugCnt)
	{
		this.debugRawPackets = debugRawPackets;
		this.debugRawPacketLimit = debugCnt;
	}

	public boolean isDebugTossedHolders()
	{
		return debugTossedHolders;
	}

	public void setDebugTossedHolders(boolean debugTossedHolders)
	{
		this.debugTossedHolders = debugTossedHolders;
	}

	public int getMaxSaveHolderSize()
	{
		return maxSaveHolderSize;
	}

	public void setMaxSaveHolderSize(int maxSaveHolderSize)
	{
		this.maxSaveHolderSize = maxSaveHolderSize;
	}

	public boolean isDebugMP3Timecodes()
	{
		return debugMp3Timecodes;
	}

	public void setDebugMP3Timecodes(boolean debugMp3Timecodes)
	{
		this.debugMp3Timecodes = debugMp3Timecodes;
	}
	
	public int getMaxChunkKeyCount()
	{
		return maxChunkKeyCount;
	}

	public void setMaxChunkKeyCount(int maxChunkKeyCount)
	{
		this.maxChunkKeyCount = maxChunkKeyCount;
	}

	public boolean canRecordAudio()
	{
		return audioRecordSupported;
	}

	public boolean canRecordVideo()
	{
		return videoRecordSupported;
	}

	public boolean canRecordData()
	{
		return dataRecordSupported;
	}

	public int getPacketSortTime()
	{
		return packetSortTime;
	}

	/**
	 * Values above 0 route packets through the sorter with this time window.
	 */
	public void setPacketSortTime(int packetSortTime)
	{
		this.packetSortTime = packetSortTime;
	}

	public boolean isChunkBreakOnPTS()
	{
		return chunkBreakOnPts;
	}

	/**
	 * Controls whether video break decisions use timecode plus offset or the plain timecode.
	 */
	public void setChunkBreakOnPTS(boolean chunkBreakOnPts)
	{
		this.chunkBreakOnPts = chunkBreakOnPts;
	}
	
	/**
	 * Joins the application, instance and stream names; any exception from the lookup chain leaves
	 * the name empty.
	 */
	private final String buildStreamName(IMediaStream stream)
	{
		String applicationName = "";
		try
		{
			applicationName = stream.getStreams().getAppInstance().getApplication().getName() + ""
					+ stream.getStreams().getAppInstance().getName() + ""
					+ stream.getName();
		}
		catch(Exception e) {}
		return applicationName;
	}
	
	private final String getStreamName()
	{
		return streamName != null ? streamName : "";
	}

}
