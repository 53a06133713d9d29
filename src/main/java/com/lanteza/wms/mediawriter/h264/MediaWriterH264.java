/*
 * Records a stream of audio, video and data packets into an MP4-style file with per-track sample
 * data, finishing with a moov atom when the write ends. Callers feed batches through writePackets,
 * which hands them to writePacketsInternal and then empties every list. A call with fromStart
 * prepares the output file: it deletes a leftover temporary header file, then appends to the
 * existing file, versions it or deletes it. Each call merges the batch into one packet list,
 * rebases timecodes to the first written packet and adds each supported sample to its
 * QTWriterContextTrack. A call with endOfWrite flushes, writes the moov atom, deletes the
 * temporary file and notifies the application once.
 */
package com.lanteza.wms.mediawriter.h264;

import com.lanteza.io.FileChunk;
import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.FileUtils;
import com.lanteza.util.MediaUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContext;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrackCodecConfig;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterItem;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaWriterH264 implements IMediaWriter
{
	private IMediaStream 			stream = null;
	private MediaWriterItem 		mediaWriterItem = null;
	/**
	 * Only stored, replaced and added to in this class; setting it to null makes a later
	 * putMetaData throw.
	 */
	private Map                     extraMetadata = new HashMap();;
	/**
	 * Read only when a fromStart call finds an existing output file that is not appended to: true
	 * keeps the old file through FileUtils.versionFile, false deletes it.
	 */
	private boolean					versionFile = false;
	/**
	 * The three config flags clear once the first usable packet of that kind has been examined;
	 * the three start flags force the first written sample of each kind to timecode zero.
	 */
	private boolean 				audioConfigPending = true;
	private boolean 				videoConfigPending = true;
	private boolean 				dataConfigPending = true;
	private boolean 				audioStartPending = true;
	private boolean 				videoStartPending = true;
	private boolean 				dataStartPending = true;
	/**
	 * Codec ids are taken from the first byte of the first audio and video packet; -1 means none
	 * has been seen yet.
	 */
	private int						audioCodecType = -1;
	private int						videoCodecType = -1;
	/**
	 * Number of leading FLV tag header bytes stripped from each sample before it reaches the
	 * track. The default is 1, AAC uses 2 (format byte plus packet type) and H.264 uses 5
	 * (frame/codec byte, packet type and a 3-byte composition offset).
	 */
	private int						videoHeaderLength = 1;
	private int						audioHeaderLength = 1;
	
	private int 					spareInt =  1;
	
	private QTWriterContext			writerContext = new QTWriterContext();

	// track handling
	private QTWriterContextTrack	audioTrack = null;
	private QTWriterContextTrack	videoTrack = null;
	private QTWriterContextTrack	dataTrack = null;
	/**
	 * Kept across calls and handed to every FLVUtils.interleavePackets call, so interleaving can
	 * continue from one batch to the next.
	 */
	private long[]					interleaveState = new long[3];
	/**
	 * True means the unsupported-codec warning has not yet been logged. It becomes false after the
	 * first warning, so each warning appears once per writer.
	 */
	private boolean 				audioUnsupportedWarned = true;
	private boolean 				videoUnsupportedWarned = true;

	/**
	 * When set, audio can be held back and non-key video frames are dropped until the first video
	 * key frame is written; keyFrameSeen is never reset here.
	 */
	private boolean					waitForVideoKeyFrame = false;
	private boolean					skipUntilKeyFrame = false;
	private boolean					keyFrameSeen = false;

	/**
	 * Absolute timecode of the first written packet, subtracted from every later packet. Example:
	 * the first packet at 5000 ms sets it to 5000, and a later packet at 5040 is written at 40.
	 */
	private long					startTimecode = 0;
	private boolean					started = false;

	private double					spareDouble = 0;
	/**
	 * Largest rebased timecode written on any track, in milliseconds.
	 */
	private long					duration = 0;
	private boolean 				debugLogging = false;

	/**
	 * Length of the existing content when appending, from the writer context; only onCuePoint data
	 * timecodes are shifted by it.
	 */
	private long					appendDurationMillis = 0;
	
	/**
	 * Both record flags are overridden from the stream properties on the first write, with the
	 * current values as defaults.
	 */
	private boolean					recordData = true;
	private boolean					recordOnMetaData = false;
	

	/**
	 * Reset to true on every fromStart call and cleared after notifying, so each recording sends
	 * one write-complete notification.
	 */
	protected boolean				notifyWriteComplete = true;
	/**
	 * True until the stream properties have been read on the first write.
	 */
	private boolean					initialized = true;
	
	public MediaWriterH264()
	{
		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(Base64.regionMatches("", 77 + 112));
	}
	
	public void setMediaWriterItem(MediaWriterItem mediaWriterItem)
	{
		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(Base64.regionMatches("", 89 - 3)+getClientLabel()+FileChunk.getChars(19 * 35, "")+mediaWriterItem);
		
		this.mediaWriterItem = mediaWriterItem;
	}
	
	public void setParent(IMediaStream stream)
	{
		this.stream = stream;
		if (debugLogging) WMSLoggerFactory.getLogger(null).info(FileChunk.getChars(1170 / 210, "")+getClientLabel()+Base64.regionMatches("", 61 * 35)+stream);
	}

	/**
	 * Entry point for each batch. Every list is cleared after the write so the same packets are
	 * never offered twice; otherPackets may be null.
	 */
	public void writePackets(List audioData, List videoData, List dataPackets, List audioTimes, List videoTimes, List dataTimes, List otherPackets, boolean fromStart, boolean endOfWrite)
	{
		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(Base64.regionMatches("", 3 - -8)+getClientLabel()+FileChunk.getChars(6 - -21, "")+fromStart+FileChunk.getChars(-34 - -41, "")+fromStart);
		
		writePacketsInternal(audioData, videoData, dataPackets, audioTimes, videoTimes, dataTimes, otherPackets, fromStart, endOfWrite);
		
		audioData.clear();
		videoData.clear();
		dataPackets.clear();
		audioTimes.clear();
		videoTimes.clear();
		dataTimes.clear();
		if (otherPackets != null)
			otherPackets.clear();
	}
	
	
	/**
	 * Falls back to a fixed label unless both a stream and its client exist, in which case the
	 * client id is used.
	 */
	private final String getClientLabel()
	{
		String clientLabel = FileChunk.getChars(3 * 57, "");
		
		if (stream != null)
		{
			IClient client = stream.getClient();
			if (client != null)
				clientLabel = client.getClientId()+"";
		}
		
		return clientLabel;
	}

    public void writePacketsInternal(List<ByteBuffer> audioData, List<ByteBuffer> videoData, List<ByteBuffer> dataPackets, List<Long> audioTimes, List<Long> videoTimes, List<Long> dataTimes, List otherPackets, boolean fromStart, boolean endOfWrite)
	{
		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(Base64.regionMatches("", 33 - -34)+getClientLabel()+Base64.regionMatches("", 61 * 61)+fromStart+FileChunk.getChars(35 * 53, "")+fromStart+Base64.regionMatches("", 49 * 63)+stream.isAppend());
		
		WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(Base64.regionMatches("", 57 - 47)+fromStart+FileChunk.getChars(11 * 13, "")+endOfWrite+FileChunk.getChars(1181 / 240, "")+audioData.size()+FileChunk.getChars(4 - -43, "")+videoData.size()+FileChunk.getChars(-26 - 56, "")+dataPackets.size());
		
		// setParent must have been called first, because stream is used here before any null
		// check.
		File outFile = stream.getStreamFileForWrite();
		// The temporary file sits beside the output and is given to the writer context through
		// setTmpOut. It persists between batches and is deleted only at the end of the write.
		File tmpOutFile = new File(outFile.getAbsolutePath()+FileChunk.getChars(783 / 221, ""));

		if (initialized)
		{
			if (stream != null)
			{
				WMSProperties props = stream.getProperties();
				recordData = props.getPropertyBoolean(Base64.regionMatches("", 45 * 5), recordData);
				recordOnMetaData = props.getPropertyBoolean(FileChunk.getChars(72 + 10, ""), recordOnMetaData);
			}
			initialized = false;
		}

		boolean isAppendFile = false;
		// Output-file preparation happens only on a fromStart call; later batches just open both
		// files and append.
		if (fromStart)
		{
			WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(Base64.regionMatches("", -8 - 51)+outFile.getAbsolutePath()+FileChunk.getChars(29 * 13, "")+tmpOutFile.getAbsolutePath());
			
			boolean createVersionFile = versionFile;
			isAppendFile = stream.isAppend();
			notifyWriteComplete = true;
			
			writerContext.setOutPath(outFile.getAbsolutePath());
			
			// A leftover temporary file from an earlier recording is removed so its data is not
			// read back into this one.
			if (tmpOutFile.exists())
			{
				if (debugLogging)
					WMSLoggerFactory.getLogger(null).info(Base64.regionMatches("", 553 / 82)+getClientLabel()+FileChunk.getChars(36 + 34, ""));
				
				try {tmpOutFile.delete();} catch (Exception ignore){}
			}
			if (outFile.exists())
			{
				if (isAppendFile)
				{
					RandomAccessFile out = null;
					RandomAccessFile outHeader = null;
					
					try{out = new WowzaRandomAccessFile(outFile, FileChunk.getChars(746 / 212, ""));}
					catch(Exception e){}
					
					if (out != null)
					{
						try{outHeader = new WowzaRandomAccessFile(tmpOutFile, FileChunk.getChars(840 / 172, ""));}
						catch(Exception e){}
						
						if (outHeader != null)
						{
			            	// If the existing file cannot be loaded for append, the writer starts
			            	// a new file and forces versioning so the old content is kept rather
			            	// than deleted.
			            	if (!QTWriterUtils.loadForAppend(out, outHeader, writerContext))
			            	{
			            		isAppendFile = false;
								createVersionFile = true;
			            	}
			            	// Read whenever the header file opened, even if loading failed.
			            	appendDurationMillis = writerContext.getAppendDurationMillis();
						}
					}
					
					// Both files are closed here; they are reopened for writing further down.
					if (outHeader != null)
					{
						try{outHeader.close();}
						catch(Exception ignore) {}
						outHeader = null;
					}
					if (out != null)
					{
						try{out.close();}
						catch(Exception ignore) {}
						out = null;
					}
				}
				// Reached when append was not requested or has just failed.
				if (!isAppendFile)
				{
					if (createVersionFile)
						FileUtils.versionFile(outFile);
					else
					{
						try{outFile.delete();}
						catch(Exception ignore){}
					}
				}
			}
			else
				isAppendFile = false;
		}
		
		// The codec is taken from the first audio packet of the first batch that has one. The
		// sound format is the upper nibble of the first byte; for example, byte 0xAF gives (0xAF
		// >> 4) & 0x0F = 10, which is AAC. The mask also removes the sign extension of the signed
		// byte.
		if (audioConfigPending)
		{
			// find codec specific setup data for audio
			if (audioData.size() > 0)
			{
				long timecode = audioTimes.get(0);
				ByteBuffer packet = audioData.get(0);
				
				// An empty first packet leaves the flag set, so the next batch tries again.
				if (packet.limit() > 0)
				{
					int packetFirstByte = packet.get(0);

					audioCodecType = (packetFirstByte >> 4) & 0x0F;
					String audioCodecTypeStr = MediaUtils.audioCodecTypeToString(audioCodecType);
					
					WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(FileChunk.getChars(592 / 104, "")+timecode+FileChunk.getChars(57 * 59, "")+Integer.toHexString(audioCodecType)+Base64.regionMatches("", 34 + 109)+audioCodecTypeStr+Base64.regionMatches("", 1070 / 216)+audioHeaderLength);
					
					if (audioCodecType == 10) // AAC
					{
						audioHeaderLength = 2;
						
						if (audioTrack == null)
							audioTrack = writerContext.getAudioTrack();

						QTWriterUtils.extractAACCodecInfoFromStream(stream, audioTrack, timecode);
					}
					else if (audioCodecType == 2) // MP3
					{
						// Reads the buffer's backing array directly; the header length stays at 1
						// for MP3.
						byte[] audioPacket = audioData.get(0).array();
						
						if (audioTrack == null)
							audioTrack = writerContext.getAudioTrack();
						
						QTWriterUtils.extractMP3CodecInfoFromPacket(audioPacket, audioTrack);
					}
					else
						WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(Base64.regionMatches("", 38 - 10)+audioCodecTypeStr);
						
					audioConfigPending = false;
				}
			}
		}
		if (videoConfigPending)
		{
			// find codec specific setup data for mpeg4 video
			if (videoData.size() > 0)
			{
				long timecode = videoTimes.get(0);
				ByteBuffer packet = videoData.get(0);
				
				if (packet.limit() > 0)
				{
					int packetFirstByte = packet.get(0);
					// The video codec id is the lower nibble of the first byte; for example, 0x17
					// gives 7, which is H.264.
					videoCodecType = packetFirstByte & 0x0F;
					String videoCodecTypeStr = MediaUtils.videoCodecTypeToString(videoCodecType);
					WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(FileChunk.getChars(33 * 19, "")+timecode+Base64.regionMatches("", 761 / 160)+Integer.toHexString(videoCodecType)+Base64.regionMatches("", 519 / 141)+videoCodecTypeStr+FileChunk.getChars(37 - -23, "")+videoHeaderLength);
					
					if (videoCodecType == 7) // H.264
					{
						videoHeaderLength = 5;
						
						if (videoTrack == null)
							videoTrack = writerContext.getVideoTrack();
						
						QTWriterUtils.extractH264CodecInfoFromStream(stream, videoTrack, timecode);
					}
					else
						WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(Base64.regionMatches("", 57 * 31)+videoCodecTypeStr);
						
					videoConfigPending = false;
				}
			}
		}
		// The data track is set up on the first batch that contains data packets. A timescale of
		// 1000 makes its timecodes plain milliseconds. If no track is returned, the flag stays
		// set.
		if (dataConfigPending)
		{
			// set up the data track
			if (dataPackets.size() > 0)
			{
				if (dataTrack == null)
					dataTrack = writerContext.getDataTrack();
				
				if (dataTrack != null)
				{
					QTWriterContextTrackCodecConfig trackConfig = new QTWriterContextTrackCodecConfig();
					trackConfig.addDataType(FileChunk.getChars(49 - 29, ""));
					trackConfig.addDataType(FileChunk.getChars(35 * 37, ""));
					
					dataTrack.addCodecConfig(trackConfig);
					
					dataTrack.setSampleType(3);
					dataTrack.setTimescale(1000L);
					
					dataConfigPending = false;
				}
			}
		}

		// skip audio until the first video key frame has been written
		if (fromStart && waitForVideoKeyFrame)
			skipUntilKeyFrame = videoData.size() > 0;
		
		RandomAccessFile out = null;
		RandomAccessFile outHeader = null;
		
		try
		{
			// Both files are positioned at their end, so each batch adds to what earlier batches
			// or an appended recording already wrote.
			out = new WowzaRandomAccessFile(outFile, Base64.regionMatches("", 23 * 3));
			out.seek(out.length());
			outHeader = new WowzaRandomAccessFile(tmpOutFile, FileChunk.getChars(2 - 62, ""));
			outHeader.seek(outHeader.length());
			writerContext.setTmpOut(outHeader);
			
			// An appended file already has its header.
			if (fromStart && !isAppendFile)
				QTWriterUtils.writeNewFileHeader(out, writerContext);
			
			List<AMFPacket> packets = (List<AMFPacket>)(List)FLVUtils.interleavePackets(audioData, videoData, dataPackets, audioTimes, videoTimes, dataTimes, otherPackets, interleaveState);
			for(AMFPacket packet : packets)
			{
				// Packets stamped before the first written packet are clamped to zero rather than
				// given negative times.
				long timecode = packet.getAbsTimecode() - startTimecode;
				if (timecode < 0)
					timecode = 0;
		
				int packetType = packet.getType();

				// Types 18 and 15 are data messages; onMetaData is written only when
				// recordOnMetaData is set.
				if (packetType == 18 || packetType == 15) // data / flex stream
				{
					if (recordData)
					{
						if (recordOnMetaData || !FLVUtils.isOnMetadataPacket(packet))
						{
							byte[] packetData = packet.getData();
							int packetLength = packet.getSize();
							if (packetLength > 0)
							{
								// Whichever kind of packet is written first sets the start time
								// for all tracks.
								if (!started)
								{
									startTimecode = timecode;
									timecode = 0;
									started = true;
								}

								// Before the first data sample, the track may supply a
								// time-coordination packet, which is written at time zero.
								if (dataStartPending)
								{
									byte[] timeCoordPacket = null;
									timeCoordPacket = dataTrack.getOnTimeCoordInfoPacket(0.0);
									if (timeCoordPacket != null)
										dataTrack.addPacket(out, timeCoordPacket, 0, timeCoordPacket.length, false, dataTrack.millisToTimecode(0L));
									dataStartPending = false;
								}

								byte[] data = packetData;
								int dataLength = packetLength;
	
								// A non-null result means the packet was a cue point, rewritten to
								// its time in the whole file including any appended duration;
								// other data is written unchanged.
								AMFPacket cuePacket = FLVUtils.updateOnCuePointTimecode(packet, timecode + appendDurationMillis);
								if (cuePacket != null)
								{
									data = cuePacket.getData();
									dataLength = cuePacket.getSize();
								}
	    	
								dataTrack.addPacket(out, data, 0, dataLength, false, dataTrack.millisToTimecode(timecode));
	
								if (timecode > duration)
									duration = timecode;
							}
						}
					}
				}
				else if (packetType == 8) // audio
				{
					int dataLength = packet.getSize();
					if (dataLength <= 0)
						continue;
					
					int firstByte = packet.getFirstByte();
					
					int packetAudioCodecType = FLVUtils.getAudioCodec(firstByte);
					
					if (packetAudioCodecType == 10 || packetAudioCodecType == 2) // AAC or MP3
					{
						boolean skipPacket = false;
						
						if (dataLength >= 2)
						{
							int secondByte = packet.getSecondByte();
							// Only AAC packet type 1 (raw frames) is written; type 0, the sequence
							// header, is config and is dropped.
							if (packetAudioCodecType == 10 && secondByte != 1)
								skipPacket = true;
						}
						// A one-byte AAC packet has no packet type to check and is written as is.
						if (!skipPacket && !skipUntilKeyFrame)
						{
							byte[] data = packet.getData();
							
							if (!started)
							{
								startTimecode = timecode;
								timecode = 0;
								started = true;
							}

							// The first audio sample is forced to zero even if another track
							// started earlier. Example: video starts at absolute 1000 and audio
							// first arrives at 1040, so that audio sample is written at 0, not 40.
							if (audioStartPending)
							{
								timecode = 0;
								audioStartPending = false;
							}
							
							int headerLength = audioHeaderLength;
							audioTrack.addPacket(out, data, headerLength, dataLength - headerLength, false, audioTrack.millisToTimecode(timecode));

							if (timecode > duration)
								duration = timecode;
						}
					}
					else if (audioUnsupportedWarned)
					{
						String audioCodecTypeStr = MediaUtils.audioCodecTypeToString(packetAudioCodecType);
						WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(Base64.regionMatches("", -37 - 48)+audioCodecTypeStr);
						audioUnsupportedWarned = false;
					}
				}
				else if (packetType == 9) // video
				{
					int dataLength = packet.getSize();
					if (dataLength <= 0)
						continue;
					
					int firstByte = packet.getFirstByte();
					int packetVideoCodecType = FLVUtils.getVideoCodec(firstByte);
					
					if (packetVideoCodecType == 7) // H.264
					{
						boolean skipPacket = false;
						
						if (dataLength >= 2)
						{
							int secondByte = packet.getSecondByte();

							if (dataLength == 2 && ((firstByte & 0x50) == 0x50) && (secondByte == 0 || secondByte == 1))	// drop video insert packet
								skipPacket = true;
							else if (packetVideoCodecType == 7 && secondByte != 1)
								skipPacket = true;
						}
						if (!skipPacket)
						{
							boolean isKeyFrame = (FLVUtils.getFrameType(firstByte) == 1);
							
							// While waiting, every non-key frame is discarded. The first key frame
							// ends the wait and releases the audio hold, so audio and video start
							// together.
							if (waitForVideoKeyFrame && !keyFrameSeen)
							{
								if (!isKeyFrame)
									continue;
								else
								{
									keyFrameSeen = true;
									skipUntilKeyFrame = false;
								}
							}
							
							byte[] packetData = packet.getData();
							
							if (!started)
							{
								startTimecode = timecode;
								timecode = 0;
								started = true;
							}
							
							if (videoStartPending)
							{
								timecode = 0;
								videoStartPending = false;
							}

							// The value passed last to addPacket is the composition offset
							// converted to track units, as the difference between the converted
							// presentation and display times. It stays zero when the offset is
							// zero or the packet is too short to carry the 5-byte header.
							long sampleDuration = 0;
							if (packetVideoCodecType == 7 && dataLength > 5)
							{
								long sampleCTOffset = FLVUtils.getVideoTimecodeOffset(packetData);
								if (sampleCTOffset != 0)
								{
									long startTimeCode = videoTrack.millisToTimecode(timecode + sampleCTOffset);
									long startTimeDisplay = videoTrack.millisToTimecode(timecode);
									sampleDuration = startTimeCode - startTimeDisplay;
								}
							}
							int headerLength = videoHeaderLength;
							videoTrack.addPacket(out, packetData, headerLength, dataLength - headerLength, isKeyFrame, videoTrack.millisToTimecode(timecode), sampleDuration);
							
							if (timecode > duration)
								duration = timecode;
						}
					}
					else if (videoUnsupportedWarned)
					{
						String videoCodecTypeStr = MediaUtils.videoCodecTypeToString(packetVideoCodecType);
						WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(Base64.regionMatches("", 59 * 33)+videoCodecTypeStr);
						videoUnsupportedWarned = false;
					}
				}
			}

			// The moov atom is written after the final flush, so it covers every sample.
			if (endOfWrite)
			{
				QTWriterUtils.flush(out, outHeader, writerContext);
				QTWriterUtils.writeMOOVAtom(out, writerContext);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaWriterH264.class).error(Base64.regionMatches("", -20 - -49)+outFile.getPath()+FileChunk.getChars(27 * 33, "")+e.toString());	
			e.printStackTrace();
		}
		
		if (out != null)
		{
			try{out.close();}
			catch(Exception ignore) {}
			out = null;
		}
		if (outHeader != null)
		{
			try{outHeader.close();}
			catch(Exception ignore) {}
			outHeader = null;
		}
		
		// At the end of the write the temporary header file is no longer needed and is removed.
		if (endOfWrite)
		{
			try
			{
				if (tmpOutFile.exists())
					tmpOutFile.delete();
			}
			catch(Exception e) {}
			
			if (stream != null)
			{
				if (notifyWriteComplete)
				{
					stream.getStreams().getAppInstance().notifyMediaWriterOnWriteComplete(stream, outFile);
					notifyWriteComplete = false;
				}
			}
		}
	}

	/**
	 * Returns the live map, not a copy.
	 */
	public Map getExtraMetadata()
	{
		return extraMetadata;
	}
    
	public void setExtraMetadata(Map extraMetadata)
	{
		this.extraMetadata = extraMetadata;
	}

	public boolean isVersionFile()
	{
		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(FileChunk.getChars(25 * 15, "")+getClientLabel()+"");

		return this.versionFile;
	}
	
	/**
	 * @param versionFile the versionFile to set
	 */
	public void setVersionFile(boolean versionFile)
	{
		// The new value takes effect at the next fromStart call.
		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(FileChunk.getChars(75 + 88, "")+getClientLabel()+Base64.regionMatches("", 32 - 5)+versionFile);
		this.versionFile = versionFile;
	}

	public void putMetaData(String key, AMFData value)
	{
		this.extraMetadata.put(key, value);
	}

	public boolean isWaitForVideoKeyFrame()
	{
		return waitForVideoKeyFrame;
	}

	/**
	 * The audio hold starts only on a fromStart call made after this is set.
	 */
	public void setWaitForVideoKeyFrame(boolean value)
	{
		this.waitForVideoKeyFrame = value;
	}

	/**
	 * Milliseconds from the first written packet to the latest one, not counting any appended
	 * duration.
	 */
	public long getDuration()
	{
		return duration;
	}

	public boolean isRecordData()
	{
		return recordData;
	}

	/**
	 * Overwritten on the first write by the stream property, so a value set beforehand only acts
	 * as that property's default.
	 */
	public void setRecordData(boolean recordData)
	{
		this.recordData = recordData;
	}

	public boolean isRecordOnMetaData()
	{
		return recordOnMetaData;
	}

	public void setRecordOnMetaData(boolean recordOnMetaData)
	{
		this.recordOnMetaData = recordOnMetaData;
	}
}
