/*
 * Turns a live stream's audio, video and data packets, in FLV tag layout, into timed chunks handed
 * to an ILiveStreamPacketizerChunkWriter. handlePacket can first reorder packets through a
 * time-window sorter. It then drops video before the first key frame and any packet whose timecode
 * runs backwards, derives codec info from config packets or frame headers, and wraps each packet
 * in a holder carrying a millisecond and a 90 kHz timecode. handleHolder and handleHolderInternal
 * decide chunk boundaries, parking holders in savedHolders while codecs are unknown or a chunk is
 * waiting to close, and later replaying them. The chunk writer must be set before packets arrive,
 * because codec validity and what gets packetized are both delegated to it.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * Keeps all per-stream state in unsynchronized fields that every handling call reads and updates.
 */
public class LiveStreamPacketizerPacketHandler
{
	/**
	 * Audio-only mode is chosen when the codec lock happens with no video codec known, or when the
	 * writer does not packetize video.
	 */
	public static final int STREAMMODE_AUDIOVIDEO  = 1;
	public static final int STREAMMODE_AUDIO  = 2;

	protected static final Class<LiveStreamPacketizerPacketHandler> CLASS = LiveStreamPacketizerPacketHandler.class;
	protected static final String CLASSNAME = "";

	/**
	 * Set by resetStream and cleared by the next key frame (or the next holder in audio-only
	 * mode), which it forces to end the current chunk.
	 */
	protected boolean didStreamReset = false;

	/**
	 * Stays true after a reset until a video key frame arrives; non-key video before then is
	 * dropped.
	 */
	protected boolean 					waitForKeyFrame = true;
	/**
	 * A value of -1 means no packet of that type has been accepted since the last reset; a later
	 * packet of the same type with a smaller timecode is dropped.
	 */
	protected long 						lastAudioTimecode = -1;
	protected long 						lastVideoTimecode = -1;
	protected long 						lastDataTimecode = -1;
	/**
	 * The most recently decoded AAC codec config; its sample rate and per-frame sample count drive
	 * the AAC timecode smoothing.
	 */
	protected AACFrame 					aacFrame = null;
	protected int 						lastAACSampleRate = -1;
	/**
	 * Counts audio samples, not milliseconds, from the last anchor point; the MP3 counter below
	 * works the same way.
	 */
	protected long 						lastAACTimecode = -1;
	protected int 						lastMP3SampleRate = -1;
	protected long 						lastMP3Timecode = -1;
	/**
	 * Collects audio holders into one group holder while audioGroupCount is above 1.
	 */
	protected LiveStreamPacketizerPacketHolder	audioGroupPacket = null;
	/**
	 * Codec ids come from the stream's publish info, stay -1 until known, and are only polled
	 * until codecIsLocked is set.
	 */
	protected int 						videoCodec = -1;
	protected int 						audioCodec = -1;

	protected boolean 					codecIsLocked = false;
	/**
	 * Timecode of the first holder seen before the lock; waitForCodecTime is measured from it.
	 */
	protected long						codecLockStartTimecode = -1;

	protected int 						streamMode = STREAMMODE_AUDIOVIDEO;
	/**
	 * Holders parked for replay, both before the codec lock and while a chunk is waiting to end.
	 */
	protected List<LiveStreamPacketizerPacketHolder> savedHolders = new ArrayList<LiveStreamPacketizerPacketHolder>();

	protected int 						audioGroupCount = 0;
	/**
	 * Milliseconds of stream time to wait for both codec ids before locking anyway.
	 */
	protected int 						waitForCodecTime = 9000;
	/**
	 * Chunks end at the first key frame at or past the next multiple of this value, in
	 * milliseconds.
	 */
	protected int 						chunkDurationTarget = 10000;
	protected int 						chunkDurationTolerance = 500;
	/**
	 * Once more holders than this are parked, the codec lock or the end of the chunk is forced.
	 */
	protected int 						maxSaveHolderSize = 500;
	protected int 						maxChunkKeyCount = 50;
	protected boolean 					chunkBreakOnPTS = true;
	/**
	 * Reorder window in milliseconds; zero or less sends packets straight through.
	 */
	protected int 						packetSortTime = 0;
	protected boolean					debugAACTimecodes = false;
	protected boolean					debugMP3Timecodes = false;
	protected byte[]					mp3HeaderBuf = null;
	protected MP3HeaderData				mp3HeaderData = null;
	protected boolean					enableDataEvents = true;
	protected MediaCodecInfoAudio 			chunkCodecInfoAudio = null;
	protected boolean 					chunkCodecInfoAudioSent = false;
	protected MediaCodecInfoVideo 			chunkCodecInfoVideo = null;
	protected boolean 					chunkCodecInfoVideoSent = false;
	protected long 						chunkLastAudioTimecode = -1;
	/**
	 * Timecode of the key frame that will open the next chunk; audio keeps going into the current
	 * chunk until it reaches this point.
	 */
	protected long 						chunkHitEndKeyTimecode = -1;
	protected boolean 					chunkHitEndKey = false;
	protected long							chunkStartTimecode = -1;
	protected long 						chunkStartKeyTimecode = -1;
	protected long 						chunkStopKeyTimecode = -1;
	protected long 						chunkKeyCount = 0;
	protected boolean 					isChunkOpen = false;
	/**
	 * Ending a chunk is deferred to the next holder, so endChunk receives that holder's timecode.
	 */
	protected boolean 					sendEndChunk = false;
	protected ILiveStreamPacketizerChunkWriter chunkWriter = null;
	/**
	 * A video codec config packet seen while still waiting for a key frame, held so it can be sent
	 * ahead of the first accepted video.
	 */
	protected AMFPacket					saveVideoCodecConfig = null;

	/**
	 * Consecutive backward-timecode counts; each warning is logged only once per reset.
	 */
	protected int 			lastAdjAudioTimecodeBackwardsCount = 0;
	protected int 			lastAdjVideoTimecodeBackwardsCount = 0;
	protected boolean 		lastAdjAudioTimecodeWarning = true;
	protected boolean 		lastAdjVideoTimecodeWarning = true;

	protected MediaCodecInfoAudio	codecInfoAudio = null;
	protected MediaCodecInfoVideo	codecInfoVideo = null;
	protected LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();

	/**
	 * Resets timecode tracking without setting didStreamReset, so the first chunk is not forced to
	 * break.
	 */
	public void startStream(IMediaStream stream)
	{
		doStreamReset();
		WMSLoggerFactory.getLogger(CLASS).info(FileChunk.getChars(56 - 55, "")+getContextStr(stream)+"");
	}

	/**
	 * Also sets didStreamReset, so the next key frame closes the current chunk and the new chunk
	 * starts with fresh codec info.
	 */
	public void resetStream(IMediaStream stream)
	{
		doStreamReset();
		didStreamReset = true;
	}

	/**
	 * Clears only the timecode tracking, the key-frame wait and the sorter; chunk state, codec
	 * lock and saved holders are left as they are.
	 */
	protected void doStreamReset()
	{
		lastAdjAudioTimecodeBackwardsCount = 0;
		lastAdjVideoTimecodeBackwardsCount = 0;

		lastAdjAudioTimecodeWarning = true;
		lastAdjVideoTimecodeWarning = true;

		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		waitForKeyFrame = true;

		// Replacing the sorter means packets still held in the old one are not released through
		// this handler.
		packetSorter = new LiveReceiverPacketSorter();
	}

	/**
	 * Builds a log label from the application, instance and stream names.
	 */
	protected String getContextStr(IMediaStream stream)
	{
		return stream.getStreams().getAppInstance().getApplication().getName() + "" + stream.getStreams().getAppInstance().getName() + "" + stream.getName();
	}

	/**
	 * With a positive packetSortTime, each packet is added to the sorter stamped with wall-clock
	 * milliseconds, and whatever the sorter releases for that time and window, possibly nothing,
	 * is handled in order.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		if (packetSortTime <= 0)
			handlePacketSorted(stream, packet);
		else
		{
			long packetTimerElapsed = System.currentTimeMillis();
			packetSorter.addPacket(packet, packetTimerElapsed);
			List<AMFPacket> pktList = packetSorter.getPackets(packetTimerElapsed, packetSortTime);
			if (pktList.size() > 0)
			{
				for (AMFPacket pkt : pktList)
				{
					handlePacketSorted(stream, pkt);
				}
			}
		}
	}

	public void handlePacketSorted(IMediaStream stream, AMFPacket packet)
	{
		handlePacket(stream, packet, false);
	}

	public void handlePacket(IMediaStream stream, AMFPacket packet, boolean isModified)
	{
		// leaving this block still runs the timecode reset check below
		packetBlock:
		try
		{
			long packetTimecode = packet.getAbsTimecode();
			int type = packet.getType();
			int dataLen = packet.getSize();

			// Empty packets are skipped, but the backward-timecode check below still runs.
			if (dataLen > 0)
			{
				boolean containsData = true;
				boolean isKey = false;
				boolean isCodecData = false;

				// Codec ids are taken from the publish info on each packet until the lock, so they
				// can appear late.
				if (!codecIsLocked)
				{
					if (videoCodec == -1)
					{
						int t_videoCodec = stream.getPublishVideoCodecId();
						if (t_videoCodec != -1)
						{
							videoCodec = t_videoCodec;
							WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches("", 17 * 31)+getContextStr(stream)+Base64.regionMatches("", 35 + 48)+FLVUtils.videoCodecToString(t_videoCodec)+Base64.regionMatches("", 37 * 19)+isValidVideoCodec(videoCodec));
						}
					}

					if (audioCodec == -1)
					{
						int t_audioCodec = stream.getPublishAudioCodecId();
						if (t_audioCodec != -1)
						{
							audioCodec = t_audioCodec;
							WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches("", -49 - 9)+getContextStr(stream)+FileChunk.getChars(23 + 57, "")+FLVUtils.audioCodecToString(t_audioCodec)+Base64.regionMatches("", -26 - -13)+isValidAudioCodec(audioCodec));
						}
					}
				}

				int t_videoCodec = -1;
				int t_audioCodec = -1;
				// FLV packet types: 8 audio, 9 video, 18 data
				if (type == 9)
				{
					isCodecData = FLVUtils.isVideoCodecConfig(packet);
					isKey = FLVUtils.isVideoKeyFrame(packet);
					t_videoCodec = FLVUtils.getVideoCodec(packet.getFirstByte());

					// Video of a codec the writer rejects is dropped entirely, including its codec
					// config.
					if (!isValidVideoCodec(t_videoCodec))
						break packetBlock;

					if (isCodecData)
					{
						switch(t_videoCodec)
						{
							case 7:
								// The AVC config record starts after the 5-byte FLV video tag
								// header (codec byte, packet type, 3-byte composition time); a
								// size of 6 or more guarantees a non-empty record.
								H264CodecConfigInfo h264CodecInfo = packet.getSize() > 5 ? H264Utils.decodeAVCC(packet.getData(), 5) : null;
								if (h264CodecInfo != null)
								{
									byte[] codecConfigVideo = new byte[packet.getSize()-5];
									System.arraycopy(packet.getData(), 5, codecConfigVideo, 0, codecConfigVideo.length);

									codecInfoVideo = new MediaCodecInfoVideo();
									codecInfoVideo.setCodecId(7);
									codecInfoVideo.setVideoLevel(h264CodecInfo.levelIDC);
									codecInfoVideo.setVideoProfile(h264CodecInfo.profileIDC);
									codecInfoVideo.setVideoWidth(h264CodecInfo.width);
									codecInfoVideo.setVideoHeight(h264CodecInfo.height);
									codecInfoVideo.setDisplayWidth(h264CodecInfo.displayWidth);
									codecInfoVideo.setDisplayHeight(h264CodecInfo.displayHeight);
									codecInfoVideo.setFrameRate(h264CodecInfo.frameRate);
									codecInfoVideo.setCodecConfig(codecConfigVideo);
								}
								break;

							case 8:
								codecInfoVideo = WebMUtils.webmTrackToVideoCodecConfig(packet.getData(), 5, packet.getData().length-5);
								break;
						}
					}

					// Before the first key frame, video is marked as carrying no data, but a
					// config packet is kept so the decoder can still be fed it later.
					if (waitForKeyFrame)
					{
						if (isKey)
							waitForKeyFrame = false;
						else
						{
							containsData = false;
							if (isCodecData)
								saveVideoCodecConfig = packet;
						}
					}
				}
				else if (type == 8)
				{
					isCodecData = FLVUtils.isAudioCodecConfig(packet);
					t_audioCodec = FLVUtils.getAudioCodec(packet.getFirstByte());
					if (!isValidAudioCodec(t_audioCodec))
						break packetBlock;

					if (isCodecData)
					{
						switch(t_audioCodec)
						{
							case 10:
								// The AAC config follows the 2-byte FLV audio header; requiring 4
								// bytes ensures at least 2 bytes of config.
								aacFrame = packet.getSize() >= 4 ? AACUtils.decodeAACCodecConfig(packet.getData(), 2) : null;
								if (aacFrame != null)
								{
									byte[] codecConfigAudio = new byte[packet.getSize()-2];
									System.arraycopy(packet.getData(), 2, codecConfigAudio, 0, codecConfigAudio.length);

									codecInfoAudio = new MediaCodecInfoAudio();
									codecInfoAudio.setCodecId(10);
									codecInfoAudio.setAudioObjectType(aacFrame.getProfileObjectType());
									codecInfoAudio.setAudioSamplesPerFrame(aacFrame.getSampleCount());
									codecInfoAudio.setAudioChannels(aacFrame.getChannels());
									codecInfoAudio.setAudioSampleFrequency(aacFrame.getSampleRate());
									codecInfoAudio.setCodecConfig(codecConfigAudio);
								}
								break;

							case 9:
								codecInfoAudio = WebMUtils.webmTrackToAudioCodecConfig(packet.getData(), 2, packet.getData().length-2);
								break;
						}
					}

					// MP3 and AC3 have no config packets, so codec info is built once from the
					// first frame header, and only while codecInfoAudio is still null.
					if (t_audioCodec == 2)
					{
						if (codecInfoAudio == null && packet.getSize() >= 5)
						{
							byte[] headerBuf = new byte[4];
							MP3HeaderData headerData = new MP3HeaderData();
							// The 4 header bytes follow the 1-byte FLV audio tag header, which is
							// why 5 bytes are required.
							System.arraycopy(packet.getData(), 1, headerBuf, 0, 4);

							int header = MP3BufferedDecoder.syncHeader((byte)0, headerBuf, headerData);
							if (header != 0)
							{
								MP3BufferedDecoder.decodeHeader(header, 0, headerData);

								int h_mode = headerData.h_mode;
								int h_channels = 2;
								// Header mode 3 (single channel) gives 1 channel; the other modes
								// give 2.
								switch (h_mode) {
									case 0: h_channels = 2; break;
									case 1: h_channels = 2; break;
									case 2: h_channels = 2; break;
									case 3: h_channels = 1; break;
								}
																	
								codecInfoAudio = new MediaCodecInfoAudio();
								codecInfoAudio.setCodecId(2);
								codecInfoAudio.setAudioObjectType(MP3Utils.layerToObjectType(headerData.h_layer));
								codecInfoAudio.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(headerData));
								codecInfoAudio.setAudioChannels(h_channels);
								codecInfoAudio.setAudioSampleFrequency(MP3BufferedDecoder.frequency(headerData));																	
							}
						}
					}
					else if (t_audioCodec == 1)
					{
						if (codecInfoAudio == null && packet.getSize() >= 9)
						{
							// Decodes the AC3 frame after the 1-byte tag header; failing to decode
							// leaves codecInfoAudio null, so the next frame is tried.
							AC3Frame ac3Frame = AC3Utils.decodeAC3Frame(packet.getData(), 1, packet.getSize()-1);
							if (ac3Frame != null)
							{
								codecInfoAudio = new MediaCodecInfoAudio();
								codecInfoAudio.setCodecId(1);
								codecInfoAudio.setAudioObjectType(0);
								codecInfoAudio.setAudioSamplesPerFrame(ac3Frame.getSamplesPerFrame());
								codecInfoAudio.setAudioChannels(ac3Frame.getChannels());
								codecInfoAudio.setAudioSampleFrequency(ac3Frame.getSampleRate());
								byte[] cfgBuf = AC3Utils.getCodecConfig(ac3Frame);
								codecInfoAudio.setCodecConfig(cfgBuf);
							}
						}
					}
				}
				else if (type != 18)
					containsData = false;

				if (containsData)
				{
					if (type == 9)
					{
						// A backward video packet is dropped and counted rather than clamped.
						if (lastVideoTimecode >= 0 && packetTimecode < lastVideoTimecode)
						{
							if (lastAdjVideoTimecodeWarning)
							{
								WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.getChars(19 * 61, "")+getContextStr(stream)+Base64.regionMatches("", 623 / 125)+packetTimecode+""+lastVideoTimecode);
								lastAdjVideoTimecodeWarning = false;
							}
							lastAdjVideoTimecodeBackwardsCount++;
						}
						else
						{
							lastVideoTimecode = packetTimecode;
							lastAdjVideoTimecodeBackwardsCount = 0;

							if (containsData)
							{
								if (saveVideoCodecConfig != null)
								{
									// The held config goes out just ahead of the first accepted
									// video packet and carries that packet's timecodes, so it
									// reaches the chunk before the key frame.
									LiveStreamPacketizerPacketHolder videoCodecConfigHolder = new LiveStreamPacketizerPacketHolder(saveVideoCodecConfig, 9,  t_videoCodec, true, packetTimecode, packetTimecode*90);
									saveVideoCodecConfig = null;
									handleHolder(videoCodecConfigHolder);
								}

								// The 90 kHz MPEG clock is milliseconds times 90; for example,
								// 1000 ms gives 90000.
								LiveStreamPacketizerPacketHolder holder = new LiveStreamPacketizerPacketHolder(packet, 9,  t_videoCodec, isCodecData, packetTimecode, packetTimecode*90);
								holder.setKey(isKey);
								holder.setCodecInfo(codecInfoVideo);
								handleHolder(holder);
							}
						}
					}
					else if (type == 8)
					{
						if (lastAudioTimecode >= 0 && packetTimecode < lastAudioTimecode)
						{
							if (lastAdjAudioTimecodeWarning)
							{
								WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.getChars(956 / 166, "")+getContextStr(stream)+Base64.regionMatches("", 124 - 86)+packetTimecode+""+lastAudioTimecode);
								lastAdjAudioTimecodeWarning = false;
							}
							lastAdjAudioTimecodeBackwardsCount++;
						}
						else
						{
							lastAudioTimecode = packetTimecode;
							lastAdjAudioTimecodeBackwardsCount = 0;

							// Default MPEG timecode; the MP3 and AAC branches may replace it with
							// a sample-accurate value.
							long mpegTimecode = packetTimecode*90;

							// MP3 smoothing advances a sample counter by each frame's sample count
							// and uses it for the MPEG timecode while it stays within 1 ms of the
							// packet's own timecode.
							if (dataLen >= 5 && t_audioCodec == 2)
							{
								if (mp3HeaderBuf == null)
								{
									mp3HeaderBuf = new byte[4];
									mp3HeaderData = new MP3HeaderData();
								}
								System.arraycopy(packet.getData(), 1, mp3HeaderBuf, 0, 4);
								int header = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBuf, mp3HeaderData);
								if (header != 0)
								{
									MP3BufferedDecoder.decodeHeader(header, 0, mp3HeaderData);

									int samplesPerFrame = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
									int sampleFrequency = MP3BufferedDecoder.frequency(mp3HeaderData);

									// The first frame, or a change of sample rate, re-anchors the
									// counter to the packet's millisecond timecode; for example,
									// 1000 ms at 44100 Hz gives 44100 samples.
									if (lastMP3SampleRate == -1 || lastMP3SampleRate != sampleFrequency)
									{
										lastMP3SampleRate = sampleFrequency;
										lastMP3Timecode = Math.round((packetTimecode * lastMP3SampleRate) / 1000.0);
									}
									else
									{
										// Example: 44100 + 1152 = 45252 samples gives 1026 ms; a
										// packet stamped 1026 has a difference of 0, so the MPEG
										// timecode becomes round(45252 × 90000 / 44100) = 92351
										// instead of 92340.
										long t_lastMP3Timecode = lastMP3Timecode + samplesPerFrame;
										long t_packetTimecode_new = Math.round((t_lastMP3Timecode * 1000.0) / lastMP3SampleRate);
										int timecodeDif = (int) Math.abs(t_packetTimecode_new - packetTimecode);
										if (debugMP3Timecodes)
											System.out.println(FileChunk.getChars(-11 - -53, "")+timecodeDif+Base64.regionMatches("", 48 + 124)+t_packetTimecode_new+""+packetTimecode+""+lastMP3SampleRate);
										// More than 1 ms of drift re-anchors the counter and keeps
										// the coarse millisecond-based MPEG timecode.
										if (timecodeDif > 1)
										{
											lastMP3Timecode = Math.round((packetTimecode * lastMP3SampleRate) / 1000.0);
											if (debugMP3Timecodes)
												System.out.println(Base64.regionMatches("", 51 + 43)+lastMP3Timecode);
										}
										else
										{
											mpegTimecode = Math.round(((t_lastMP3Timecode * 90000.0) / lastMP3SampleRate));
											lastMP3Timecode = t_lastMP3Timecode;
										}
									}

								}
							}
							else if (!isCodecData && t_audioCodec == 10 && aacFrame != null)
							{
								if (lastAACSampleRate == -1 || lastAACSampleRate != aacFrame.getSampleRate())
								{
									lastAACSampleRate = aacFrame.getSampleRate();
									lastAACTimecode = Math.round((packetTimecode * lastAACSampleRate) / 1000.0);
								}
								else
								{
									// Example at 48000 Hz with 1024 samples per frame: an anchor
									// of 96000 (2000 ms) plus 1024 gives 97024, which is 2021 ms;
									// a packet stamped 2021 gets an MPEG timecode of 181920.
									long t_lastAACTimecode = lastAACTimecode + aacFrame.getSampleCount();
									long t_packetTimecode_new = Math.round((t_lastAACTimecode * 1000.0) / lastAACSampleRate);
									int timecodeDif = (int) Math.abs(t_packetTimecode_new - packetTimecode);
									if (debugAACTimecodes)
										System.out.println(Base64.regionMatches("", 109 - 66)+timecodeDif+Base64.regionMatches("", 55 * 63)+t_packetTimecode_new+""+packetTimecode+""+lastAACSampleRate);
									if (timecodeDif > 1)
									{
										lastAACTimecode = Math.round((packetTimecode * lastAACSampleRate) / 1000.0);
										if (debugAACTimecodes)
											System.out.println(Base64.regionMatches("", 127 + 113)+lastAACTimecode);
									}
									else
									{
										mpegTimecode = Math.round(((t_lastAACTimecode * 90000.0) / lastAACSampleRate));
										lastAACTimecode = t_lastAACTimecode;
									}
								}
							}

							if (containsData)
							{
								LiveStreamPacketizerPacketHolder holder = new LiveStreamPacketizerPacketHolder(packet, 8,  t_audioCodec, isCodecData, packetTimecode, mpegTimecode);
								holder.setCodecInfo(codecInfoAudio);
								// With grouping on, holders are collected until audioGroupCount
								// are present, and then the whole group is handed on as one
								// holder.
								if (audioGroupCount > 1)
								{
									if (audioGroupPacket == null)
									{
										// The group holder has no packet of its own and takes the
										// first member's timecodes and codec info.
										audioGroupPacket = new LiveStreamPacketizerPacketHolder(null, 8,  t_audioCodec, false, packetTimecode, mpegTimecode);
										audioGroupPacket.setCodecInfo(codecInfoAudio);
									}
									audioGroupPacket.addHolder(holder);
									if (audioGroupPacket.getPacketCount() >= audioGroupCount)
									{
										handleHolder(audioGroupPacket);
										audioGroupPacket = null;
									}
								}
								else
									handleHolder(holder);
							}
						}
					}
					else if (type == 18)
					{
						// Data packets use the same drop-if-older rule but have no counter and
						// never trigger a reset.
						if (lastDataTimecode < 0 || packetTimecode >= lastDataTimecode)
						{
							lastDataTimecode = packetTimecode;
							if (containsData)
							{
								LiveStreamPacketizerPacketHolder holder = new LiveStreamPacketizerPacketHolder(packet, 18,  -1, isCodecData, packetTimecode, packetTimecode*90);
								holder.setKey(isKey);
								handleHolder(holder);
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			// Any exception abandons just this packet after it is logged.
			WMSLoggerFactory.getLogger(CLASS).error(FileChunk.getChars(17 * 39, "")+e.toString());
			e.printStackTrace();
		}

		// More than 10 consecutive backward packets of either type is taken as a restarted
		// timeline, so the handler resets rather than dropping packets indefinitely.
		if (lastAdjAudioTimecodeBackwardsCount > 10 || lastAdjVideoTimecodeBackwardsCount > 10)
		{
			WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.getChars(53 + 109, "")+getContextStr(stream)+FileChunk.getChars(99 - 51, "")+lastAdjAudioTimecodeBackwardsCount+""+lastAdjVideoTimecodeBackwardsCount+Base64.regionMatches("", -20 - -48));
			lastAdjAudioTimecodeBackwardsCount = 0;
			lastAdjVideoTimecodeBackwardsCount = 0;

			resetStream(stream);
		}
	}

	/**
	 * Runs a holder through handleHolderInternal and, when asked, replays every parked holder in
	 * order, keeping only those that are still held back.
	 */
	public void handleHolder(LiveStreamPacketizerPacketHolder h)
	{
		try
		{
			HandlerHolderResult res = handleHolderInternal(h, false, savedHolders.size());
			// The current holder is parked before the flush, so a holder that is both kept and
			// triggers the flush is replayed within that same flush.
			if (res.keepHolder)
				savedHolders.add(h);

			if (res.flushSaved)
			{
				List<LiveStreamPacketizerPacketHolder> t_savedHolders = new ArrayList<LiveStreamPacketizerPacketHolder>();
				for (LiveStreamPacketizerPacketHolder t_h : savedHolders)
				{
					// Saved holders are replayed with a count of 0, so the parked-size threshold
					// cannot fire again during the replay.
					res = handleHolderInternal(t_h, true, 0);
					if (res.keepHolder)
						t_savedHolders.add(t_h);
				}
				savedHolders.clear();
				savedHolders = t_savedHolders;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(FileChunk.getChars(29 * 41, "")+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Decides, for one holder, whether it goes into the open chunk, is parked (keepHolder), and
	 * whether the parked holders should now be replayed (flushSaved).
	 */
	public HandlerHolderResult handleHolderInternal(LiveStreamPacketizerPacketHolder h, boolean isSavedHolderOutput, int savedHolderCount)
	{
		HandlerHolderResult res = new HandlerHolderResult();
		long timecode = h.getTimecode();
		long ptsTimecode = h.getTimecode();
		int type = h.getType();
		long ptsTimecodeOffset = 0;
		// The FLV composition offset moves the timecode to presentation time, so chunk boundaries
		// fall on presentation time when chunkBreakOnPTS is set.
		if (type == 9 && h.getPacket() != null)
			ptsTimecodeOffset = FLVUtils.getVideoTimecodeOffset(h.getPacket());
		if (chunkBreakOnPTS)
			ptsTimecode += ptsTimecodeOffset;
		long endTimecode = timecode + h.getDuration();
		int codec = h.getCodec();

		// Before the lock every holder is parked. The lock happens when both codec ids are known,
		// when more than maxSaveHolderSize holders are parked, or when waitForCodecTime passes;
		// for example, with a start of 1000 a holder at 10500 is 9500 past the start, over 9000,
		// so it locks.
		if (!codecIsLocked)
		{
			if (codecLockStartTimecode == -1)
				codecLockStartTimecode = timecode;

			if (videoCodec != -1 && audioCodec != -1)
			{
				codecIsLocked = true;
				res.keepHolder = true;
				res.flushSaved = true;
			}
			else if (savedHolderCount > maxSaveHolderSize || (timecode - codecLockStartTimecode) > waitForCodecTime)
			{
				codecIsLocked = true;
				res.keepHolder = true;
				res.flushSaved = true;
			}
			else
				res.keepHolder = true;

			if (res.keepHolder)
			{
				// chunkWriter is dereferenced here, so it must already be set by the time the lock
				// happens.
				if (codecIsLocked && (videoCodec == -1 || !chunkWriter.isPacketizeVideo()))
					streamMode = STREAMMODE_AUDIO;

				return res;
			}
		}

		// Holders of rejected codecs, and video in audio-only mode, are dropped without touching
		// the chunk state.
		if (type == 8 && !isValidAudioCodec(codec))
			return res;
		else if (type == 9 && (!isValidVideoCodec(codec) || streamMode == STREAMMODE_AUDIO))
			return res;

		// Carries out a deferred end: the previous chunk closes at this holder's timecode and the
		// per-chunk state resets, so this holder begins the next chunk.
		if (sendEndChunk)
		{
			endChunk(timecode);
			chunkLastAudioTimecode = -1;
			chunkHitEndKeyTimecode = -1;
			chunkStartTimecode = -1;
			chunkStartKeyTimecode = -1;
			chunkStopKeyTimecode = -1;
			chunkHitEndKey = false;
			chunkCodecInfoAudio = null;
			chunkCodecInfoAudioSent = false;
			chunkCodecInfoVideo = null;
			chunkCodecInfoVideoSent = false;
			chunkKeyCount = 0;
			sendEndChunk = false;
		}

		if (chunkStartTimecode == -1)
			chunkStartTimecode = timecode;

		boolean kickEndChunk = false;
		// Three modes follow: audio and video together, video only, and audio only.
		if (isValidVideoCodec(videoCodec) && isValidAudioCodec(audioCodec))
		{
			boolean hitEndKey = false;
			if (type == 9)
			{
				// Once the end key is found, later video is parked for the next chunk; another key
				// frame forces the end even if audio has not caught up.
				if (chunkHitEndKey)
				{
					res.keepHolder = true;
					hitEndKey = h.isKey();
				}
				else
				{
					if (h.isKey())
					{
						boolean saveCodecInfo = false;
						MediaCodecInfoVideo codecInfoVideo = (MediaCodecInfoVideo)h.getCodecInfo();
						if (codecInfoVideo != null)
						{
							// A change in video codec info at a key frame ends the chunk, so the
							// new chunk carries the new config.
							if (chunkCodecInfoVideo != null && !chunkCodecInfoVideo.equals(codecInfoVideo))
								saveCodecInfo = true;
							if (chunkCodecInfoVideo == null)
								chunkCodecInfoVideo = codecInfoVideo;
						}

						if (didStreamReset)
						{
							saveCodecInfo = true;
							didStreamReset = false;
						}

						chunkKeyCount++;
						if (chunkStartKeyTimecode < 0)
						{
							chunkStartKeyTimecode = ptsTimecode;
							// Example: with a target of 10000 and a first key at pts 23456, (2 +
							// 1) × 10000 = 30000, so the first key at pts 30000 or later ends the
							// chunk.
							chunkStopKeyTimecode = (((ptsTimecode / chunkDurationTarget) + 1) * chunkDurationTarget);
						}
						// A chunk also ends when the key count passes maxChunkKeyCount, or when
						// the timecode falls before the chunk start.
						if (saveCodecInfo || chunkKeyCount > maxChunkKeyCount || timecode < chunkStartTimecode || ptsTimecode >= chunkStopKeyTimecode)
						{
							// The end key frame is parked for the next chunk while this chunk
							// stays open for audio up to its timecode.
							chunkHitEndKeyTimecode = timecode;
							chunkHitEndKey = true;
							res.keepHolder = true;
						}
					}
				}
			}
			else if (type == 8)
			{
				if (chunkCodecInfoAudio == null)
					chunkCodecInfoAudio = (MediaCodecInfoAudio)h.getCodecInfo();
				
				chunkLastAudioTimecode = endTimecode;
			}

			if (chunkHitEndKey)
			{
				// The end fires when audio reaches the end key's timecode, when a second key
				// arrives, or when too many holders are parked; an audio holder that trips it is
				// parked for the next chunk.
				if (savedHolderCount > maxSaveHolderSize || hitEndKey || chunkLastAudioTimecode >= chunkHitEndKeyTimecode)
				{
					kickEndChunk = true;
					if (type == 8)
						res.keepHolder = true;
				}
			}
		}
		else if (isValidVideoCodec(videoCodec))
		{
			if (h.isKey())
			{
				boolean saveCodecInfo = false;
				MediaCodecInfoVideo codecInfoVideo = (MediaCodecInfoVideo)h.getCodecInfo();
				if (codecInfoVideo != null)
				{
					if (chunkCodecInfoVideo != null && !chunkCodecInfoVideo.equals(codecInfoVideo))
						saveCodecInfo = true;
					if (chunkCodecInfoVideo == null)
						chunkCodecInfoVideo = codecInfoVideo;
				}

				if (didStreamReset)
				{
					saveCodecInfo = true;
					didStreamReset = false;
				}

				chunkKeyCount++;
				if (chunkStartKeyTimecode < 0)
				{
					chunkStartKeyTimecode = ptsTimecode;
					chunkStopKeyTimecode = (((ptsTimecode / chunkDurationTarget) + 1) * chunkDurationTarget);
				}

				if (saveCodecInfo || chunkKeyCount > maxChunkKeyCount || timecode < chunkStartTimecode || ptsTimecode >= chunkStopKeyTimecode)
				{
					chunkHitEndKeyTimecode = timecode;
					chunkHitEndKey = true;
					kickEndChunk = true;
					res.keepHolder = true;
				}
			}
		}
		else
		{
			boolean saveCodecInfo = false;
			if (didStreamReset)
			{
				saveCodecInfo = true;
				didStreamReset = false;
			}
			
			// Audio only: for example, with a target of 10000 and a start of 5000, a holder ending
			// at 15000 ends the chunk, and because it is not parked it still goes into the closing
			// chunk.
			if (saveCodecInfo || (savedHolderCount > maxSaveHolderSize || endTimecode < chunkStartTimecode) || (endTimecode - chunkStartTimecode) >= chunkDurationTarget)
				kickEndChunk = true;	
		}

		// A holder that is not parked goes into the open chunk, which is opened on demand at
		// chunkStartTimecode.
		if (!res.keepHolder)
		{
			if (!isChunkOpen)
			{
				startChunk(chunkStartTimecode);
				isChunkOpen = true;
			}

			if (h.getType() == 8 && chunkCodecInfoAudio == null)
				chunkCodecInfoAudio = (MediaCodecInfoAudio)h.getCodecInfo();

			// Codec info is passed to the writer once per chunk, right after the chunk starts.
			if (chunkCodecInfoAudio != null && !chunkCodecInfoAudioSent)
			{
				chunkWriter.setCodecInfoAudio(chunkCodecInfoAudio);
				chunkCodecInfoAudioSent = true;
			}					

			if (chunkCodecInfoVideo != null && !chunkCodecInfoVideoSent)
			{
				chunkWriter.setCodecInfoVideo(chunkCodecInfoVideo);
				chunkCodecInfoVideoSent = true;
			}					

			boolean sendHolder = true;
			// When the writer does not packetize a type, the holder is skipped but has already
			// counted toward chunk timing.
			switch(h.getType())
			{
				case 8:
					if (!chunkWriter.isPacketizeAudio())
						sendHolder = false;
					break;
				case 9:
					if (!chunkWriter.isPacketizeVideo())
						sendHolder = false;
					break;
				case 18:
					if (!chunkWriter.isPacketizeData())
						sendHolder = false;
					break;
			}

			if (sendHolder)
				addToChunk(h);
		}

		// The end is only marked here and carried out on the next holder; flushSaved replays the
		// parked holders, which land in the new chunk.
		if (kickEndChunk)
		{
			if (isChunkOpen)
			{
				sendEndChunk = true;
				isChunkOpen = false;
			}
			res.flushSaved = true;
		}

		return res;
	}

	protected void startChunk(long chunkStartTimecode)
	{
		// Passes the stream mode and codec ids as they stand at the moment the chunk opens.
		chunkWriter.startChunk(streamMode, videoCodec, audioCodec, chunkStartTimecode);
	}

	protected void endChunk(long chunkEndTimecode)
	{
		chunkWriter.endChunk(chunkEndTimecode);
	}

	protected void addToChunk(LiveStreamPacketizerPacketHolder h)
	{
		chunkWriter.addToChunk(h);
	}

	public int getAudioGroupCount()
	{
		return audioGroupCount;
	}

	/**
	 * A value of 0 or 1 sends each audio holder on its own.
	 */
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

	public int getChunkDurationTarget()
	{
		return chunkDurationTarget;
	}

	/**
	 * Must not be zero, because the key frame's timecode is divided by it when a chunk's stop
	 * boundary is computed.
	 */
	public void setChunkDurationTarget(int chunkDurationTarget)
	{
		this.chunkDurationTarget = chunkDurationTarget;
	}

	public int getChunkDurationTolerance()
	{
		return chunkDurationTolerance;
	}

	public void setChunkDurationTolerance(int chunkDurationTolerance)
	{
		this.chunkDurationTolerance = chunkDurationTolerance;
	}

	/**
	 * Must be set before any holder reaches handleHolderInternal, since codec checks and chunk
	 * output go through it.
	 */
	public void setChunkWriter(ILiveStreamPacketizerChunkWriter chunkWriter)
	{
		this.chunkWriter = chunkWriter;
	}

	public boolean isDebugAACTimecodes()
	{
		return debugAACTimecodes;
	}

	public void setDebugAACTimecodes(boolean debugAACTimecodes)
	{
		this.debugAACTimecodes = debugAACTimecodes;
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
		return debugMP3Timecodes;
	}

	public void setDebugMP3Timecodes(boolean debugMP3Timecodes)
	{
		this.debugMP3Timecodes = debugMP3Timecodes;
	}

	public int getMaxChunkKeyCount()
	{
		return maxChunkKeyCount;
	}

	public void setMaxChunkKeyCount(int maxChunkKeyCount)
	{
		this.maxChunkKeyCount = maxChunkKeyCount;
	}

	public int getPacketSortTime()
	{
		return packetSortTime;
	}

	/**
	 * A value of zero or less bypasses the sorter in handlePacket.
	 */
	public void setPacketSortTime(int packetSortTime)
	{
		this.packetSortTime = packetSortTime;
	}

	public boolean isChunkBreakOnPTS()
	{
		return chunkBreakOnPTS;
	}

	public void setChunkBreakOnPTS(boolean chunkBreakOnPTS)
	{
		this.chunkBreakOnPTS = chunkBreakOnPTS;
	}

	public boolean isEnableDataEvents()
	{
		return enableDataEvents;
	}

	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
	}

	/**
	 * Audio and video codec validity are decided entirely by the chunk writer.
	 */
	protected boolean isValidAudioCodec(int codec)
	{
		return chunkWriter.isValidAudioCodec(codec);
	}

	protected boolean isValidVideoCodec(int codec)
	{
		return chunkWriter.isValidVideoCodec(codec);
	}

	
	/**
	 * keepHolder parks the holder in savedHolders, and flushSaved asks handleHolder to replay
	 * everything parked.
	 */
	class HandlerHolderResult
	{
		boolean keepHolder = false;
		boolean flushSaved = false;
	}


}
