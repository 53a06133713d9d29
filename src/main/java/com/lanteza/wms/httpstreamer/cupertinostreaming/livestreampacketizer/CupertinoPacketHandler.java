/*
 * Packs a live stream's audio (type 8), video (type 9) and data (type 18) packets into chunks sent
 * to an ICupertinoChunkWriter. The public handlePacket can first reorder packets through a
 * LiveReceiverPacketSorter. The three-argument handlePacket then reads codec config, drops video
 * until the first key frame, drops late packets, derives 90 kHz timecodes and groups audio into
 * batches before calling handleHolder. handleHolderInternal decides whether each holder is written
 * now or held in pendingHolders, and a flush replays the held holders in arrival order.
 * setChunkWriter must be called before any holder reaches the chunk logic, because the writer is
 * used without a null check.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.StringUtils;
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
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class CupertinoPacketHandler
{
	private static final Class<CupertinoPacketHandler> CLASS = CupertinoPacketHandler.class;

	/**
	 * Set by resetStream; the next key frame seen by the chunk logic then forces a chunk break and
	 * clears it.
	 */
	private boolean firstKeyPending = false;
	/**
	 * While true, non-key video packets are dropped; the first key frame clears it.
	 */
	private boolean waitingForKeyFrame = true;

	/**
	 * -1 means nothing accepted yet; a packet earlier than the last accepted one of its kind is
	 * counted as late and dropped.
	 */
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastDataTimecode = -1;

	/**
	 * True means the next decoded config is logged, after which it turns false; nothing in this
	 * class sets it back, so only the first config is logged.
	 */
	private boolean videoConfigLogged = true;
	private boolean audioConfigLogged = true;

	/**
	 * Last decoded AAC config; its sample rate and samples per frame drive the AAC sample counter.
	 */
	private AACFrame aacFrame = null;
	/**
	 * A rate of -1 means the counter has not been seeded; the counter holds the running sample
	 * position of the stream.
	 */
	private int aacSampleRate = -1;
	private long aacSampleCounter = -1;

	private int mp3SampleRate = -1;
	private long mp3SampleCounter = -1;

	private int ac3SampleRate = -1;
	private long ac3SampleCounter = -1;

	/**
	 * Collects audio holders until audioGroupCount are present, then the whole group goes to
	 * handleHolder as one holder.
	 */
	private CupertinoPacketHolder audioHolderGroup = null;

	/**
	 * Taken from the stream's publish codec IDs; once set, they are kept for the handler's
	 * lifetime.
	 */
	private int videoCodecId = -1;
	private int audioCodecId = -1;

	/**
	 * Taken from the first byte of the first packet of each kind; startChunk uses them when the
	 * publish IDs are still -1.
	 */
	private int flvVideoCodecId = -1;
	private int flvAudioCodecId = -1;

	/**
	 * Until true, every holder is buffered in pendingHolders while the handler waits for codec
	 * information.
	 */
	private boolean codecsResolved = false;
	/**
	 * Timecode of the first holder seen while codecs are unresolved; the wait timeout is measured
	 * from it.
	 */
	private long firstTimecode = -1;

	// 1: audio/video, 2: MP3 audio only, 3: AAC audio only, 4: AC3 audio only
	private int chunkKind = 1;
	
	/**
	 * Holders that handleHolderInternal held back, kept in arrival order and replayed on each
	 * flush.
	 */
	private List<CupertinoPacketHolder> pendingHolders = new ArrayList<CupertinoPacketHolder>();

	/**
	 * Settings: audio packets per group, codec wait in stream milliseconds, chunk length target in
	 * milliseconds, the pending-holder cap, the key-frame cap per chunk, whether chunk boundaries
	 * use presentation time, and the sort window in milliseconds (zero or less disables sorting).
	 */
	private int audioGroupCount = 3;
	private int waitForCodecTime = 9000;
	private int chunkDurationTarget = 10000;
	private int chunkDurationTolerance = 500;
	private int maxSaveHolderSize = 500;
	private int maxChunkKeyCount = 50;
	private boolean chunkBreakOnPTS = true;
	private int packetSortTime = 0;

	private boolean debugAACTimecodes = false;
	private boolean debugMP3Timecodes = false;
	private boolean debugAC3Timecodes = false;
	/**
	 * Scratch buffer and header object reused for the 4-byte header of every MP3 packet.
	 */
	private byte[] mp3HeaderBytes = null;
	private MP3HeaderData mp3HeaderData = null;

	private boolean enableDataEvents = true;
	
	/**
	 * Codec info for the current chunk, handed to the writer once per chunk; both pairs are
	 * cleared when the chunk ends.
	 */
	private MediaCodecInfoAudio chunkAudioCodecInfo = null;
	private boolean audioCodecInfoSent = false;

	private MediaCodecInfoVideo chunkVideoCodecInfo = null;
	private boolean videoCodecInfoSent = false;
	
	/**
	 * End time (timecode plus duration) of the latest audio holder seen in the current chunk.
	 */
	private long audioEndTimecode = -1;
	/**
	 * Timecode of the key frame picked to start the next chunk; audio is written until it reaches
	 * this time.
	 */
	private long firstKeyTimecode = -1;
	/**
	 * True once the break key frame has been picked; from then on video holders are held back.
	 */
	private boolean chunkStarted = false;
	
	/**
	 * Start of the current chunk in milliseconds and in 90 kHz units, taken from the first holder
	 * after the previous chunk ended.
	 */
	private long chunkStartTimecode = -1;
	private long chunkStartTimecode90 = -1;
	
	/**
	 * The boundary is the next multiple of chunkDurationTarget above the chunk's first key frame,
	 * e.g. a key at 23400 with a target of 10000 gives 30000; both are reset when a chunk ends.
	 */
	private long chunkTimecodeBase = -1;
	private long nextChunkBoundary = -1;
	/**
	 * Key frames seen since the last chunk ended.
	 */
	private long keyFrameCount = 0;
	
	/**
	 * startChunk runs lazily on the first write; a break sets chunkEndPending so endChunk runs
	 * when the next holder passes the codec checks.
	 */
	private boolean chunkStartCalled = false;
	private boolean chunkEndPending = false;
	
	private ICupertinoChunkWriter chunkWriter = null;
	
	/**
	 * Latest config packet dropped while waiting for the first key frame; it is emitted just
	 * before that key frame.
	 */
	private AMFPacket pendingVideoConfig = null;
	
	private boolean initialized = true;
	private String streamName = null;
	
	/**
	 * Consecutive late packets; more than 10 of either kind triggers resetStream.
	 */
	private int audioLateCount = 0;
	private int videoLateCount = 0;
	
	/**
	 * True means the next late packet logs a warning, which then turns it false.
	 */
	private boolean audioLateWarned = true;
	private boolean videoLateWarned = true;
	
	/**
	 * Latest decoded codec configs, attached to each new holder and passed to the writer in
	 * startChunk.
	 */
	private MediaCodecInfoAudio audioConfigInfo = null;
	private MediaCodecInfoVideo videoConfigInfo = null;
	
	/**
	 * Replaced with a new instance on every reset.
	 */
	private LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();

	/**
	 * When the codec wait times out with no video codec ID, the ID is set to 7 (AVC).
	 */
	private boolean assumeStreamHasVideo = false;
	
	/**
	 * accepted means the holder is kept in pendingHolders instead of being written; flush means
	 * the pending holders must be replayed now.
	 */
	class HandlerHolderResult {
		boolean accepted = false;
		boolean flush = false;
	}
	
	/**
	 * Clears lateness and key-frame state and logs the stream path; unlike resetStream it leaves
	 * firstKeyPending alone.
	 */
	public void startStream(IMediaStream stream)
	{
		resetState();
		WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).info(FileChunk.getChars(22-57, "") + getStreamPath(stream) + "");
	}

	/**
	 * Same clearing as resetState, plus firstKeyPending so the next key frame forces a new chunk.
	 * Codec IDs, sample counters and chunk state are kept.
	 */
	public void resetStream(IMediaStream stream)
	{
		audioLateCount = 0;
		videoLateCount = 0;

		audioLateWarned = true;
		videoLateWarned = true;

		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		waitingForKeyFrame = true;

		firstKeyPending = true;
		packetSorter = new LiveReceiverPacketSorter();
	}

	private final void resetState()
	{
		audioLateCount = 0;
		videoLateCount = 0;

		audioLateWarned = true;
		videoLateWarned = true;

		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		waitingForKeyFrame = true;

		packetSorter = new LiveReceiverPacketSorter();
	}

	/**
	 * Joins the application name, instance name and stream name.
	 */
	private final String getStreamPath(IMediaStream stream)
	{
		return stream.getStreams().getAppInstance().getApplication().getName() + "" + (stream.getStreams().getAppInstance().getName()) + "" + (stream.getName());
	}
	
	/**
	 * With sorting on, each packet is stamped with the current wall-clock time and the sorter
	 * returns whatever it releases for the window, which may be none or several packets.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		if (packetSortTime <= 0)
		{
			handlePacketSorted(stream, packet);
		}
		else
		{
			long localTime = System.currentTimeMillis();

			packetSorter.addPacket(packet, localTime);
			List<AMFPacket> packets = packetSorter.getPackets(localTime, packetSortTime);
			if (packets.size() > 0)
			{
				for (AMFPacket sortedPacket : packets)
				{
					handlePacketSorted(stream, sortedPacket);
				}
			}
		}
	}

	public void handlePacketSorted(IMediaStream stream, AMFPacket packet)
	{

		// Kept for the warnings in handleHolderInternal, which receive no stream.
		streamName = getStreamPath(stream);

		if (initialized)
		{
			handlePacket(stream, packet, false);
		}
	}

	public void handlePacket(IMediaStream stream, AMFPacket packet, boolean isDrain)
	{
		try
		{
			// Absolute timecode in milliseconds; multiplying by 90 gives the 90 kHz clock used for
			// holders.
			long timecode = packet.getAbsTimecode();
			int type = packet.getType();

			int size = packet.getSize();

			// Empty packets are ignored entirely, their timecodes included.
			if (size <= 0)
				return;

			boolean sendPacket = true;
			boolean isConfig = false;
			boolean isKey = false;

			// The publish codec IDs are polled on each packet until the stream reports them.
			if (!codecsResolved)
			{
				if (videoCodecId == -1)
				{
					int tmpVideoCodecId = stream.getPublishVideoCodecId();
					if (tmpVideoCodecId != -1)
					{
						videoCodecId = tmpVideoCodecId;
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.regionMatches("", 21 * 41) + getStreamPath(stream) + Base64.regionMatches("", 50 - 43) + FLVUtils.videoCodecToString(tmpVideoCodecId) + Base64.regionMatches("", 5 * 63) + isValidVideoCodec(tmpVideoCodecId));
					}
				}

				if (audioCodecId == -1)
				{
					int tmpAudioCodecId = stream.getPublishAudioCodecId();
					if (tmpAudioCodecId != -1)
					{
						audioCodecId = tmpAudioCodecId;
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.regionMatches("", 369 / 122) + getStreamPath(stream) + FileChunk.getChars(125 + 101, "") + FLVUtils.audioCodecToString(tmpAudioCodecId) + FileChunk.getChars(27 * 27, "") + isValidAudioCodec(tmpAudioCodecId));
					}
				}
			}

			int videoCodec = -1;
			int audioCodec = -1;

			if (type == 9)
			{
				isConfig = FLVUtils.isVideoCodecConfig(packet);
				isKey = FLVUtils.isVideoKeyFrame(packet);

				// Codec ID from the packet's first byte; the first one seen becomes the fallback
				// used by startChunk.
				videoCodec = FLVUtils.getVideoCodec(packet.getFirstByte());
				if (flvVideoCodecId == -1 && videoCodec != -1)
					flvVideoCodecId = videoCodec;

				if (isConfig)
				{
					// Selects on the publish codec ID, not the packet's; only 7 (AVC) config is
					// decoded.
					switch (videoCodecId)
					{
						// AVC Video
						case 7:
							H264CodecConfigInfo h264ConfigInfo;
							// Skips the five bytes of the FLV AVC tag header (codec byte, packet
							// type, three-byte composition time); the rest is the decoder
							// configuration record.
							h264ConfigInfo = packet.getSize() > 5 ? H264Utils.decodeAVCC(packet.getData(), 5) : null;
							if (h264ConfigInfo != null)
							{
								// Copies everything after the header as the codec config; a
								// 40-byte packet gives a 35-byte config.
								int configLen = packet.getSize() - 5;
								byte[] sps = new byte[configLen];

								System.arraycopy(packet.getData(), 5, sps, 0, sps.length);

								videoConfigInfo = new MediaCodecInfoVideo();
								videoConfigInfo.setCodecId(7);
								videoConfigInfo.setVideoLevel(h264ConfigInfo.levelIDC);
								videoConfigInfo.setVideoProfile(h264ConfigInfo.profileIDC);
								videoConfigInfo.setVideoWidth(h264ConfigInfo.width);
								videoConfigInfo.setVideoHeight(h264ConfigInfo.height);
								videoConfigInfo.setDisplayWidth(h264ConfigInfo.displayWidth);
								videoConfigInfo.setDisplayHeight(h264ConfigInfo.displayHeight);
								videoConfigInfo.setFrameRate(h264ConfigInfo.frameRate);
								videoConfigInfo.setCodecConfig(sps);

								if (videoConfigLogged)
								{
									String codecStr = FileChunk.getChars(3 * 41, "") + h264ConfigInfo.profileIDC + "" + h264ConfigInfo.levelIDC;
									// Only the log message differs between the two branches.
									if (h264ConfigInfo.profileIDC == 66 && h264ConfigInfo.levelIDC <= 30)
									{
										WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.regionMatches("", -63 - -32) + getStreamPath(stream) + Base64.regionMatches("", 49 * 55) + codecStr + Base64.regionMatches("", -26 - -5) + h264ConfigInfo.toString());
									}
									else
									{
										WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.getChars(47 - 2, "") + getStreamPath(stream) + Base64.regionMatches("", 115 + 64) + codecStr + Base64.regionMatches("", 57 * 51) + h264ConfigInfo.toString());
									}
									videoConfigLogged = false;
								}
							}
							break;
					}
				}

				// Until the first key frame, all video is dropped; a config packet among the
				// dropped ones is kept, and a later one replaces it.
				if (waitingForKeyFrame)
				{
					if (isKey)
						waitingForKeyFrame = false;
					else
					{
						sendPacket = false;
						if (isConfig)
						{
							pendingVideoConfig = packet;
						}
					}
				}
			}
			else if (type == 8)
			{
				isConfig = FLVUtils.isAudioCodecConfig(packet);

				audioCodec = FLVUtils.getAudioCodec(packet.getFirstByte());
				if (flvAudioCodecId == -1 && audioCodec != -1)
					flvAudioCodecId = audioCodec;

				// AAC
				if (isConfig)
				{
					if (audioCodec == 10)
					{
						// The FLV AAC tag header is two bytes, so the config starts at offset 2
						// and at least two config bytes are needed. A new config packet replaces
						// the previous audio config.
						this.aacFrame = packet.getSize() >= 4 ? AACUtils.decodeAACCodecConfig(packet.getData(), 2) : null;
						if (this.aacFrame != null)
						{
							int configLen = packet.getSize() - 2;
							byte[] sps = new byte[configLen];
							System.arraycopy(packet.getData(), 2, sps, 0, sps.length);

							audioConfigInfo = new MediaCodecInfoAudio();
							audioConfigInfo.setCodecId(10);
							audioConfigInfo.setAudioObjectType(this.aacFrame.getProfileObjectType());
							audioConfigInfo.setAudioSamplesPerFrame(this.aacFrame.getSampleCount());
							audioConfigInfo.setAudioChannels(this.aacFrame.getChannels());
							audioConfigInfo.setAudioSampleFrequency(this.aacFrame.getSampleRate());
							audioConfigInfo.setCodecConfig(sps);

							if (audioConfigLogged)
							{
								String codecStr = Base64.regionMatches("", 522 / 108) + this.aacFrame.getProfileObjectType();
								// Only the log message differs between the two branches.
								if (this.aacFrame.getChannels() <= 2 && this.aacFrame.getSampleRate() <= 48000)
									WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.getChars(-3 - 8, "") + getStreamPath(stream) + FileChunk.getChars(34 + 13, "") + codecStr + Base64.regionMatches("", 643 / 172) + this.aacFrame.toString());
								else
									WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.regionMatches("", 424 / 122) + getStreamPath(stream) + FileChunk.getChars(-21 - 33, "") + codecStr + Base64.regionMatches("", 391 / 62) + this.aacFrame.toString());
								audioConfigLogged = false;
							}
						}
					}
				}

				// AC3
				if (audioCodec == 1)
				{
					// AC3 config is derived once, from the first frame that decodes, skipping the
					// single tag header byte.
					if (audioConfigInfo == null)
					{
						if (packet.getSize() >= 6 + 3)
						{
							int idx = 0;
							idx++; // skip the FLV audio tag header byte
							AC3Frame ac3Frame = AC3Utils.decodeAC3Frame(packet.getData(), idx, packet.getSize() - idx);
							if (ac3Frame != null)
							{
								audioConfigInfo = new MediaCodecInfoAudio();
								audioConfigInfo.setCodecId(1);
								audioConfigInfo.setAudioObjectType(0);
								audioConfigInfo.setAudioSamplesPerFrame(ac3Frame.getSamplesPerFrame());
								audioConfigInfo.setAudioChannels(ac3Frame.getChannels());
								audioConfigInfo.setAudioSampleFrequency(ac3Frame.getSampleRate());
								audioConfigInfo.setCodecConfig(AC3Utils.getCodecConfig(ac3Frame));

								if (audioConfigLogged)
								{
									String codecStr = audioConfigInfo.toCodecsStr();
									WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.regionMatches("", 1072 / 177) + getStreamPath(stream) + FileChunk.getChars(1125 / 233, "") + codecStr + FileChunk.getChars(85 - 47, "") + ac3Frame.toString());
									audioConfigLogged = false;
								}
							}
						}
					}
				}

				else if (audioCodec == 2)
				{
					// MP3 config is derived once, from the four header bytes that follow the tag
					// header byte.
					if (audioConfigInfo == null)
					{
						if (packet.getSize() >= 4 + 1)
						{
							byte[] frameConfig = new byte[4];
							MP3HeaderData mp3HeaderData = new MP3HeaderData();

							System.arraycopy(packet.getData(), 1, frameConfig, 0, frameConfig.length);

							// A result of 0 means no valid header was found, so no config is
							// built.
							int headerInt = MP3BufferedDecoder.syncHeader((byte) 0, frameConfig, mp3HeaderData);
							if (headerInt != 0)
							{
								MP3BufferedDecoder.decodeHeader(headerInt, 0, mp3HeaderData);
								int channelCount = 2;
								// Channel mode 3 gives one channel; every other mode gives two.
								switch (mp3HeaderData.h_mode)
								{
									// single channel
									case 3:
									{
										channelCount = 1;
										break;
									}

									case 2:
									{
										channelCount = 2;
										break;
									}

									case 0:
									{
										channelCount = 2;
										break;
									}

									case 1:
									{
										channelCount = 2;
										break;
									}
								}

								audioConfigInfo = new MediaCodecInfoAudio();
								audioConfigInfo.setCodecId(2);
								audioConfigInfo.setAudioObjectType(MP3Utils.layerToObjectType(mp3HeaderData.h_layer));
								audioConfigInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3HeaderData));
								audioConfigInfo.setAudioChannels(channelCount);
								audioConfigInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3HeaderData));

								if (audioConfigLogged)
								{
									String codecStr = audioConfigInfo.toCodecsStr();
									// Only the log level and message differ between object type 34
									// and the others.
									if (audioConfigInfo.getAudioObjectType() != 34)
									{
										WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(FileChunk.getChars(53 + 112, "") + getStreamPath(stream) + FileChunk.getChars(59 * 43, "") + codecStr + FileChunk.getChars(59 * 59, ""));
									}
									else
									{
										WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.regionMatches("", 2 - -34) + getStreamPath(stream) + Base64.regionMatches("", 43 * 25) + codecStr + Base64.regionMatches("", 5 * 19));
									}
									audioConfigLogged = false;
								}
							}
						}
					}
				}
			}
			else if (type == 18)
			{

			}
			else
			{
				// Any other packet type is dropped.
				sendPacket = false;
			}

			if (!sendPacket)
				return;

			// Video
			if (sendPacket && type == 9)
			{
				// Only strictly earlier timecodes count as late; an equal timecode is accepted.
				if ((lastVideoTimecode >= 0) && timecode < lastVideoTimecode)
				{
					if (videoLateWarned)
					{
						WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).warn(FileChunk.getChars(87 + 16, "") + getStreamPath(stream) + Base64.regionMatches("", 33 * 49) + timecode + "" + this.lastVideoTimecode);
						videoLateWarned = false;
					}
					videoLateCount ++;
				}
				else
				{
					lastVideoTimecode = timecode;
					videoLateCount = 0;

					if (sendPacket)
					{
						// The saved config is emitted first, stamped with the key frame's
						// timecode.
						if (pendingVideoConfig != null)
						{
							CupertinoPacketHolder holder = new CupertinoPacketHolder(pendingVideoConfig, 9, videoCodec, true, timecode, timecode * 90);

							pendingVideoConfig = null;

							handleHolder(holder);
						}

						// 90 kHz time is milliseconds times 90, e.g. 1000 ms gives 90000.
						CupertinoPacketHolder holder = new CupertinoPacketHolder(packet, 9, videoCodec, isConfig, timecode, timecode * 90);
						holder.setKey(isKey);
						holder.setCodecInfo(videoConfigInfo);

						handleHolder(holder);
					}
				}
			}
			// Audio
			else if (sendPacket && type == 8)
			{
				if ((lastAudioTimecode >= 0) && (timecode < lastAudioTimecode))
				{
					if (audioLateWarned)
					{
						WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).warn(FileChunk.getChars(55 * 29, "") + getStreamPath(stream) + FileChunk.getChars(491 / 120, "") + timecode + "" + lastAudioTimecode);
						audioLateWarned = false;
					}
					audioLateCount ++;
				}
				else
				{
					lastAudioTimecode = timecode;
					audioLateCount = 0;

					// derive the 90kHz timecode of the audio from its sample count
					long timecode90k = timecode * 90;

					// The AC3 path needs at least 9 bytes: the tag header byte plus the frame
					// start.
					if (size >= 1 + 8 && audioCodec == 1)
					{
						int idx = 0;
						idx++; // skip the FLV audio tag header byte
						AC3Frame ac3Frame = AC3Utils.decodeAC3Frame(packet.getData(), idx, packet.getSize() - idx);
						if (ac3Frame != null)
						{
							int frequency = ac3Frame.getSampleRate();
							int samplesPerFrame = ac3Frame.getSamplesPerFrame();

							// Seeding puts the counter at the packet's time, e.g. 2000 ms at 48000
							// Hz gives 96000 samples; this packet keeps the millisecond-based 90
							// kHz time.
							if (ac3SampleRate == -1 || ac3SampleRate != frequency)
							{
								ac3SampleRate = frequency;
								ac3SampleCounter = Math.round((timecode * ac3SampleRate) / 1000.0);
							}
							else
							{
								// Advancing by one frame: 96000 + 1536 = 97536 samples, about 2032
								// ms. If the packet is stamped 2032, the drift is 0 and the 90 kHz
								// time becomes 97536 * 90000 / 48000 = 182880.
								long newSampleCounter = ac3SampleCounter + samplesPerFrame;

								// make sure we don't drift off
								long timecodeNew = Math.round(newSampleCounter * 1000.0 / ac3SampleRate);

								// check for AC3 timecode drift
								int drift = (int) Math.abs(timecodeNew - timecode);
								if (debugAC3Timecodes)
									System.out.println(Base64.regionMatches("", 59 - -52) + drift + FileChunk.getChars(1034 / 182, "") + timecodeNew + "" + timecode + "" + ac3SampleRate);

								if (drift <= 1)
								{
									timecode90k = Math.round((double) (newSampleCounter * 90000L) / ac3SampleRate);
									ac3SampleCounter = newSampleCounter;
								}
								else
								{
									// A drift over 1 ms re-seeds the counter from the packet time,
									// and this packet keeps the millisecond-based 90 kHz time.
									long correctedCounter = Math.round(timecode * ac3SampleRate / 1000.0);
									if (debugAC3Timecodes)
										System.out.println(Base64.regionMatches("", 45 * 61) + correctedCounter);

									ac3SampleCounter = correctedCounter;
								}
							}
						}
					}

					// MP3 timecode takes the samples per frame of each frame into account
					else if (size >= 1 + 4 && audioCodec == 2)
					{
						// The scratch header objects are allocated on the first MP3 packet and
						// reused afterwards.
						if (mp3HeaderBytes == null)
						{
							mp3HeaderBytes = new byte[4];
							mp3HeaderData = new MP3HeaderData();
						}
						System.arraycopy(packet.getData(), 1, mp3HeaderBytes, 0, 4);

						int headerInt = MP3BufferedDecoder.syncHeader((byte) 0, mp3HeaderBytes, mp3HeaderData);
						if (headerInt != 0)
						{
							MP3BufferedDecoder.decodeHeader(headerInt, 0, mp3HeaderData);

							int samplesPerFrame = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
							int frequency = MP3BufferedDecoder.frequency(mp3HeaderData);
							if (mp3SampleRate == -1 || mp3SampleRate != frequency)
							{
								mp3SampleRate = frequency;
								mp3SampleCounter = Math.round((timecode * mp3SampleRate) / 1000.0);
							}
							else
							{
								// Same scheme as AC3, e.g. seeded at 1000 ms with 44100 Hz (44100
								// samples), plus 1152 samples gives 45252, about 1026 ms and 92351
								// in 90 kHz units.
								long newSampleCounter = mp3SampleCounter + samplesPerFrame;

								// make sure we don't drift off
								long timecodeNew = Math.round(newSampleCounter * 1000.0 / mp3SampleRate);

								// check for MP3 timecode drift
								int drift = (int) Math.abs(timecodeNew - timecode);
								if (debugMP3Timecodes)
									System.out.println(Base64.regionMatches("", 45 * 55) + drift + FileChunk.getChars(19 * 7, "") + timecodeNew + "" + timecode + "" + mp3SampleRate);

								if (drift <= 1)
								{
									timecode90k = Math.round((double) (newSampleCounter * 90000L) / mp3SampleRate);
									mp3SampleCounter = newSampleCounter;
								}
								else
								{
									long correctedCounter = Math.round(timecode * mp3SampleRate / 1000.0);
									if (debugMP3Timecodes)
										System.out.println(FileChunk.getChars(17 * 63, "") + correctedCounter);

									mp3SampleCounter = correctedCounter;
								}
							}
						}
					}

					// codec configs are skipped
					else if ((!isConfig && audioCodec == 10) && (aacFrame != null))
					{
						// The sample rate and samples per frame come from the last AAC config, not
						// from each packet; a rate change re-seeds the counter.
						if (aacSampleRate == -1 || aacSampleRate != aacFrame.getSampleRate())
						{
							aacSampleRate = aacFrame.getSampleRate();
							aacSampleCounter = Math.round((timecode * aacSampleRate) / 1000.0);
						}
						else
						{
							long newSampleCounter = aacSampleCounter + aacFrame.getSampleCount();

							// make sure we don't drift off
							long timecodeNew = Math.round(newSampleCounter * 1000.0 / aacSampleRate);

							// check for AAC timecode drift
							int drift = (int) Math.abs(timecodeNew - timecode);
							if (debugAACTimecodes)
								System.out.println(Base64.regionMatches("", 25 * 35) + drift + FileChunk.getChars(49 * 35, "") + timecodeNew + "" + timecode + "" + aacSampleRate);

							if (drift <= 1)
							{
								timecode90k = Math.round((double) (newSampleCounter * 90000L) / aacSampleRate);
								aacSampleCounter = newSampleCounter;
							}
							else
							{
								long correctedCounter = Math.round(timecode * aacSampleRate / 1000.0);
								if (debugAACTimecodes)
									System.out.println(Base64.regionMatches("", 27 * 13) + correctedCounter);

								aacSampleCounter = correctedCounter;
							}
						}
					}

					if (sendPacket)
					{
						// The holder carries the latest audio config; a new group takes its codec
						// and timecodes from its first holder.
						CupertinoPacketHolder holder = new CupertinoPacketHolder(packet, 8, audioCodec, isConfig, timecode, timecode90k);
						holder.setCodecInfo(audioConfigInfo);

						if (audioHolderGroup == null)
						{
							audioHolderGroup = new CupertinoPacketHolder(null, 8, audioCodec, false, timecode, timecode90k);
							audioHolderGroup.setCodecInfo(audioConfigInfo);
						}

						audioHolderGroup.addHolder(holder);

						// With a group size of 3, every third accepted audio packet releases a
						// group; a partial group waits, and resetStream leaves it in place.
						if (audioHolderGroup.getPacketCount() >= audioGroupCount)
						{
							handleHolder(audioHolderGroup);
							audioHolderGroup = null;
						}
					}
				}
			}
			// Data
			else if (sendPacket && type == 18)
			{
				// Earlier data packets are dropped silently and do not count toward the late
				// limit; data holders always have codec -1 and are neither config nor key.
				if (lastDataTimecode < 0 || timecode >= lastDataTimecode)
				{
					lastDataTimecode = timecode;
					if (sendPacket)
					{
						CupertinoPacketHolder holder = new CupertinoPacketHolder(packet, 18, -1, isConfig, timecode, timecode * 90);
						holder.setKey(isKey);

						handleHolder(holder);
					}
				}
			}
		}
		catch (Exception e)
		{
			// Exceptions are logged, and the late-packet check below still runs.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.getChars(29 - -29, "") + e.toString());
			e.printStackTrace();
		}

		// On the 11th consecutive late packet of either kind, the counters are cleared and
		// resetStream clears the last timecodes, so the next packet is accepted whatever its time.
		if (audioLateCount > 10 || videoLateCount > 10)
		{
			WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).warn(FileChunk.getChars(21*51, "")+getStreamPath(stream)+FileChunk.getChars(34 + 17, "")+this.audioLateCount+""+this.videoLateCount+FileChunk.getChars(-56 - 22, ""));
			audioLateCount = 0;
			videoLateCount = 0;

			resetStream(stream);
		}
	}

	public void handleHolder(CupertinoPacketHolder holder)
	{
		try
		{
			// The live call passes the current backlog size, so the pending-holder cap can apply.
			HandlerHolderResult res = handleHolderInternal(holder, false, pendingHolders.size());
			if (res.accepted)
				pendingHolders.add(holder);

			if (res.flush)
			{
				List<CupertinoPacketHolder> arr = new ArrayList<CupertinoPacketHolder>();
				// Replay includes the holder just added. Replayed holders get a count of 0, so the
				// cap cannot fire here, and their flush flags are ignored; a break during replay
				// still sets chunkEndPending for the holders after it.
				for (CupertinoPacketHolder h : pendingHolders)
				{
					res = handleHolderInternal(h, true, 0);
					if (res.accepted)
						arr.add(h);
				}

				pendingHolders.clear();
				// Only holders held back again during replay stay pending, in their original
				// order.
				pendingHolders = arr;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.getChars(55-35, "") + e.toString());
			e.printStackTrace();
		}
		return;
	}

	/**
	 * Only codec 7 (AVC) is allowed for video.
	 */
	public boolean isValidVideoCodec(int videoCodecId)
	{
		return (
			videoCodecId == 7);
	}

	/**
	 * Allowed audio codecs are 10 (AAC), 2 (MP3) and 1 (AC3), matching the decoding paths above.
	 */
	public boolean isValidAudioCodec(int audioCodecId)
	{
		return (
			audioCodecId == 10
			|| audioCodecId == 2
			|| audioCodecId == 1);
	}

	public HandlerHolderResult handleHolderInternal(CupertinoPacketHolder holder, boolean isDrain, int pendingCount)
	{
		HandlerHolderResult res = new HandlerHolderResult();

		long timecode = holder.getTimecode();
		long timecode90 = holder.getTimecode90();
		// With chunkBreakOnPTS, the composition offset is added for boundary checks only, e.g. a
		// 10000 ms decode time with a 66 ms offset compares as 10066.
		long videoTimecode = holder.getTimecode();

		int type = holder.getType();

		long timeOffset = 0;
		if (type == 9 && holder.getPacket() != null)
		{
			timeOffset = FLVUtils.getVideoTimecodeOffset(holder.getPacket());
		}

		if (chunkBreakOnPTS)
			videoTimecode += timeOffset;

		// For an audio group this is the end of the whole group.
		long endTimecode = timecode + holder.getDuration();
		int codec = holder.getCodec();

		// resolve input audio/video codecs; holders are held back until the codec data has arrived,
		// the pending holder limit is exceeded or the wait time has run out

		if (!codecsResolved)
		{

			boolean handleHolder = false;
			// While codecs are unresolved, every holder is accepted, so nothing is written.
			if (this.firstTimecode == -1)
				this.firstTimecode = timecode;

			// Keeps waiting while a publish ID is unknown, or AVC or AAC lacks a decoded config.
			// It gives up once the backlog exceeds maxSaveHolderSize or the stream time passes
			// waitForCodecTime, e.g. a first holder at 5000 with a 9000 wait times out at 14001.
			if (this.videoCodecId == -1 || audioCodecId == -1 || (videoCodecId == 7 && videoConfigInfo == null) || (audioCodecId == 10 && audioConfigInfo == null))
			{
				if ((pendingCount > this.maxSaveHolderSize) || (timecode - firstTimecode) > waitForCodecTime)
				{
					codecsResolved = true;
					res.accepted = true;
					res.flush = true;

					if(assumeStreamHasVideo && videoCodecId == -1)
					{
						videoCodecId = 7;
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(Base64.regionMatches("", 15 + 114), FileChunk.getChars(57*35, ""), 
								StringUtils.valueOf(streamName), FLVUtils.videoCodecToString(videoCodecId)));
					}

					handleHolder = true;
				}
				else
				{
					// Still waiting: the holder is buffered without a flush.
					res.accepted = true;
					handleHolder = true;
				}
			}
			else
			{
				// All codec information is present: the holder is buffered and the flush replays
				// the whole backlog through the chunk logic below.
				codecsResolved = true;
				res.accepted = true;
				res.flush = true;
				handleHolder = true;
			}

			if (handleHolder)
			{
				if (codecsResolved)
				{
					// These checks only log warnings; they do not change the flow.
					if (videoCodecId != -1 && videoCodecId != 7)
					{
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(Base64.regionMatches("", -3 - 24), FileChunk.getChars(614/127, ""), 
							StringUtils.valueOf(streamName), FLVUtils.videoCodecToString(videoCodecId)));
					}

					if (videoCodecId == 7 && audioCodecId != -1 &&
						(audioCodecId != 10 &&
						audioCodecId != 2 &&
						audioCodecId != 1))
							{
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(Base64.regionMatches("", 113 - 53), FileChunk.getChars(17 - -58, ""), 
							StringUtils.valueOf(streamName), FLVUtils.videoCodecToString(videoCodecId) + Base64.regionMatches("", 29 + 14) + FLVUtils.audioCodecToString(audioCodecId)));
					}

					if (audioCodecId != -1 &&
						(audioCodecId != 10 &&
						audioCodecId != 2 &&
						audioCodecId != 1))
							{
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(FileChunk.getChars(-9 - -62, ""), 
							Base64.regionMatches("", -21 - -9), StringUtils.valueOf(streamName), FLVUtils.audioCodecToString(audioCodecId)));
					}

					// The chunk kind is chosen once, at resolution: MP3, AAC or AC3 alone gives 2,
					// 3 or 4 when there is no video ID or the writer does not packetize video;
					// otherwise it stays 1.
					if (audioCodecId == 2 && (videoCodecId == -1 || !chunkWriter.isPacketizeVideo()))
					{
						chunkKind = 2;
						return res;
					}
					else if (audioCodecId == 10 && (videoCodecId == -1 || !chunkWriter.isPacketizeVideo()))
					{
						chunkKind = 3;
						return res;
					}
					else if (audioCodecId == 1 && (videoCodecId == -1 || !chunkWriter.isPacketizeVideo()))
					{
						chunkKind = 4;
						return res;
					}
				}
			}
			return res;
		}

		// check that the audio/video codec is one of the allowed codecs
		if (type == 8)
		{
			// After resolution, holders with a codec that is not allowed are dropped: not buffered
			// and not written. Data holders skip this check.
			if (!isValidAudioCodec(codec))
				return res;
		}
		else if (type == 9)
		{
			if (!isValidVideoCodec(codec))
				return res;
			
			// In MP3-only chunks, video is dropped unless the publish video ID is allowed.
			if(chunkKind == 2 && !isValidVideoCodec(videoCodecId)){
				return res;
			}
		}		

		// if the chunk is to be broken, then end it on the next write
		if (chunkEndPending)
		{
			// Ends the chunk at this holder's time and clears all per-chunk state, so the next key
			// frame computes a fresh boundary.
			endChunk(timecode);

			audioEndTimecode = -1;
			firstKeyTimecode = -1;
			chunkStartTimecode = -1;
			chunkStartTimecode90 = -1;
			chunkTimecodeBase = -1;
			nextChunkBoundary = -1;
			chunkStarted = false;

			chunkAudioCodecInfo = null;
			audioCodecInfoSent = false;

			chunkVideoCodecInfo = null;
			videoCodecInfoSent = false;
			
			keyFrameCount = 0;
			
			chunkEndPending = false;
		}

		// The first holder after a chunk end marks the new chunk's start.
		if (chunkStartTimecode == -1)
		{
			chunkStartTimecode = timecode;
			chunkStartTimecode90 = timecode90;
		}

		boolean breakChunk = false;
		// Three modes: audio with video, video only, and everything else.
		if (isValidVideoCodec(videoCodecId) && isValidAudioCodec(audioCodecId))
		{
			boolean isKey = false;

			if (type == 9)
			{
				// once the break key frame is found, video is held back until the chunk is broken
				if (chunkStarted)
				{
					// Only on this path is isKey read, so a second key frame while a break is
					// pending forces the break.
					res.accepted = true;
					isKey = holder.isKey();
				}
				else if (holder.isKey())
				{

					// A changed video config or a pending firstKeyPending forces this key frame to
					// start a new chunk.
					boolean preKeyFirstPending = false;
					MediaCodecInfoVideo videoCodecInfo = (MediaCodecInfoVideo) holder.getCodecInfo();
					if (videoCodecInfo != null)
					{
						if (chunkVideoCodecInfo != null && !chunkVideoCodecInfo.equals(videoCodecInfo))
							preKeyFirstPending = true;
						if (chunkVideoCodecInfo == null)
							chunkVideoCodecInfo = videoCodecInfo;
					}

					if (firstKeyPending)
					{
						preKeyFirstPending = true;
						firstKeyPending = false;
					}
					
					keyFrameCount++;
					
					// The first key frame of a chunk sets the boundary, e.g. a key at 23400 with a
					// target of 10000 sets 30000.
					if(chunkTimecodeBase < 0) {
						chunkTimecodeBase = videoTimecode;
						nextChunkBoundary = ((videoTimecode / chunkDurationTarget) + 1) * chunkDurationTarget;
					}
					
					boolean isAVBreakable = false;
					// A key frame starts the next chunk when a break is forced, when key frames
					// exceed maxChunkKeyCount (the 51st of 50), when time jumps back before the
					// chunk start, or when presentation time reaches the boundary. That key frame
					// is held while audio keeps being written.
					if(preKeyFirstPending 
						|| keyFrameCount > maxChunkKeyCount 
						|| timecode < this.chunkStartTimecode
						|| (videoTimecode >= nextChunkBoundary)) 
					{
						firstKeyTimecode = timecode;
						chunkStarted = true;
						
						isAVBreakable = true;
					}
					
					if(isAVBreakable) {
						res.accepted = true;
					}
				}
			}
			else if (type == 8)
			{
				// The chunk's audio codec info comes from its first audio holder.
				if (chunkAudioCodecInfo == null)
					chunkAudioCodecInfo = (MediaCodecInfoAudio) holder.getCodecInfo();

				audioEndTimecode = endTimecode;
			}

			// break the chunk once too many holders are pending, another key frame arrives
			// or the audio has reached the break key frame
			if(chunkStarted && (pendingCount > maxSaveHolderSize || isKey || audioEndTimecode >= firstKeyTimecode))
			{
				breakChunk = true;

				// audio is held back from here on as well
				if (type == 8)
					res.accepted = true;
			}
		}
		else if (isValidVideoCodec(videoCodecId))
		{
			// In video-only mode, a key frame that qualifies breaks at once and is held; on replay
			// it ends the old chunk and becomes the first holder of the new one.
			if (holder.isKey())
			{
				
				boolean preKeyFirstPending = false;
				MediaCodecInfoVideo videoCodecInfo = (MediaCodecInfoVideo) holder.getCodecInfo();
				if (videoCodecInfo != null)
				{
					if (chunkVideoCodecInfo != null && !chunkVideoCodecInfo.equals(videoCodecInfo))
						preKeyFirstPending = true;
					if (chunkVideoCodecInfo == null)
						chunkVideoCodecInfo = videoCodecInfo;
				}

				if (firstKeyPending)
				{
					preKeyFirstPending = true;
					firstKeyPending = false;
				}
				
				keyFrameCount++;
			
				if(chunkTimecodeBase < 0) {
					chunkTimecodeBase = videoTimecode;
					nextChunkBoundary = ((videoTimecode / chunkDurationTarget) + 1) * chunkDurationTarget;
				}
				
				boolean isVOnlyBreakable = false;
				if(preKeyFirstPending 
					|| keyFrameCount > maxChunkKeyCount 
					|| timecode < this.chunkStartTimecode
					|| (videoTimecode >= nextChunkBoundary)) 
				{
					firstKeyTimecode = timecode;
					chunkStarted = true;
					
					isVOnlyBreakable = true;
				}
				
				if(isVOnlyBreakable) {
					breakChunk = true;
					res.accepted = true;
				}
			}
		}
		else
		{
			// Audio-only and data: break when forced, when too many holders are pending, when time
			// went back, or when the chunk spans the target. E.g. a start of 20000 with a 10000
			// target breaks on a holder ending at 30000, which is still written into the ending
			// chunk.
			boolean preKeyFirstPending = false;
			if (firstKeyPending)
			{
				preKeyFirstPending = true;
				firstKeyPending = false;
			}

			boolean isNonAVBreakable = false;
			if (preKeyFirstPending || (pendingCount > maxSaveHolderSize) || endTimecode < this.chunkStartTimecode || (endTimecode - this.chunkStartTimecode) >= this.chunkDurationTarget)
				isNonAVBreakable = true;

			breakChunk = isNonAVBreakable;
		}

		if (!res.accepted)
		{

			// The writer's startChunk runs lazily with the start recorded for this chunk.
			if (!chunkStartCalled)
			{
				startChunk(chunkStartTimecode, chunkStartTimecode90);
				chunkStartCalled = true;
			}

			if ((holder.getType() == 8) && this.chunkAudioCodecInfo == null)
				this.chunkAudioCodecInfo = (MediaCodecInfoAudio) holder.getCodecInfo();

			// Codec infos go to the writer once per chunk, after startChunk.
			if (this.chunkAudioCodecInfo != null && !audioCodecInfoSent)
			{
				chunkWriter.setCodecInfoAudio(chunkAudioCodecInfo);
				audioCodecInfoSent = true;
			}

			if (chunkVideoCodecInfo != null && !videoCodecInfoSent)
			{
				chunkWriter.setCodecInfoVideo(chunkVideoCodecInfo);
				videoCodecInfoSent = true;
			}
			
			// Types other than 8, 9 and 18 are always added; otherwise the writer's packetize
			// flags decide.
			boolean addToChunk = true;
			switch (holder.getType())
			{
				case 8:
					if(!chunkWriter.isPacketizeAudio())
						addToChunk = false;
					break;
				case 9:
					if(!chunkWriter.isPacketizeVideo())
						addToChunk = false;
					break;
				case 18:
					if(!chunkWriter.isPacketizeData())
						addToChunk = false;
					break;
			}
		
			if(addToChunk)
				addHolderToChunk(holder);
		}

		if (breakChunk)
		{
			// end the current chunk on the next write
			if (chunkStartCalled)
			{
				chunkEndPending = true;
				chunkStartCalled = false;
			}

			res.flush = true;
		}

		return res;
	}

	/**
	 * When a publish codec ID is still -1, the ID taken from the packets' first bytes is used.
	 */
	private final void startChunk(long timecode, long timecode90)
	{
		int tmpAudioCodecId = this.audioCodecId;
		if (tmpAudioCodecId == -1)
			tmpAudioCodecId = this.flvAudioCodecId;

		int tmpVideoCodecId = this.videoCodecId;
		if (tmpVideoCodecId == -1)
			tmpVideoCodecId = this.flvVideoCodecId;

		chunkWriter.startChunk(chunkKind, tmpVideoCodecId, videoConfigInfo, tmpAudioCodecId, audioConfigInfo, timecode, timecode90);
	}

	private final void endChunk(long timecode)
	{
		chunkWriter.endChunk(timecode);
	}

	private final void addHolderToChunk(CupertinoPacketHolder holder)
	{
		chunkWriter.addToChunk(holder);
	}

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

	public int getChunkDurationTarget()
	{
		return chunkDurationTarget;
	}

	/**
	 * The boundary is a multiple of this value in stream milliseconds, recomputed from each
	 * chunk's first key frame.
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
	 * Required before the codecs resolve; the chunk logic calls the writer directly.
	 */
	public void setChunkWriter(ICupertinoChunkWriter chunkWriter)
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

	/**
	 * Caps the held-back backlog: exceeding it ends the codec wait and forces a chunk break.
	 */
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
	 * A positive value routes packets through the sorter with this wall-clock window; zero or less
	 * bypasses it.
	 */
	public void setPacketSortTime(int packetSortTime)
	{
		this.packetSortTime = packetSortTime;
	}

	public boolean isChunkBreakOnPTS()
	{
		return chunkBreakOnPTS;
	}

	/**
	 * When true, chunk boundaries compare decode time plus composition offset instead of decode
	 * time alone.
	 */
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

	public boolean isAssumeStreamHasVideo()
	{
		return assumeStreamHasVideo;
	}

	/**
	 * Only read when the codec wait times out without a video codec ID.
	 */
	public void setAssumeStreamHasVideo(boolean assumeStreamHasVideo)
	{
		this.assumeStreamHasVideo = assumeStreamHasVideo;
	}
}
