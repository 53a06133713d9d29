/*
 * Turns RTP audio packets that carry LATM-framed MPEG-4 audio into individual frames that are
 * written to an RTPTrack with millisecond timecodes. On the first RTP packet, a StreamMuxConfig is
 * read from a hex string in the track info, and a two-byte codec config derived from it is stored
 * on the track. If that cannot be done, a default StreamMuxConfig is used instead. Each packet
 * payload is then split into frames using the config's frame length rules. Frames are written only
 * once the RTCP handler reports time sync for the timestamp. startup registers this object as the
 * timecode provider, so getAdjTimecode can convert the last seen timestamp.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.net.SocketAddress;

public class RTPDePacketizerMPEG4LATM extends RTPDePacketizerAudioBase implements com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer, com.lanteza.wms.rtp.depacketizer.IRTPTimecodeProvider {
	/**
	 * Stays true until the track's codec config has been handled once, just before the first frame
	 * is written.
	 */
	private boolean needCodecConfig = true;
	/**
	 * Added to rtcpHandler in startup with this object as its timecode provider.
	 */
	private RTCPEventHandlerGeneric timecodeEventHandler = new RTCPEventHandlerGeneric();
	
	private RTPSequence rtpSequencer = new RTPSequence();
	/**
	 * Widened RTP timestamp after the last handled packet, including per-frame advances; -1 means
	 * no packet yet, which makes getAdjTimecode return -1.
	 */
	private long lastTimecode = -1;
	
	/**
	 * Becomes true on the first RTP packet, whether the track config parsed or the defaults were
	 * taken.
	 */
	private boolean configReady = false;
	private boolean useFallbackConfig = false;
	private StreamMuxConfig streamMuxConfig = null;
	/**
	 * Holds the 32-bit RTP timestamp as a long: each packet's header value is set into it, and it
	 * is moved forward by one frame's samples after each written frame.
	 */
	private RolloverLong rolloverTimestamp = new RolloverLong(32);

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem filter)
	{
		super.init(rtpContext, filter);
		if(this.debugLog)
		{
			WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches("", 27 * 7));
		}
	}

	/**
	 * Accepts only audio tracks with a non-null sample type whose lowercase form starts with a
	 * fixed prefix.
	 */
	public boolean canHandle(RTPTrack track)
	{
		if (!track.isAudio())
			return false;

		String sampleType = track.getSampleType();
		if (sampleType != null && sampleType.toLowerCase().startsWith(Base64.regionMatches("", 31 * 27)))
		{
			return true;
		}
		return false;
	}
	
	public void handleRTCPPacket(SocketAddress addr, RTPTrack track, byte[] packetBuffer, int offset, int length)
	{
		if(debugLog)
		{
			int dataLength = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches("", 9 * 55) + track.getTrackId()+"" + length + Base64.regionMatches("", 46 + 84) + DebugUtils.formatBytesShort(packetBuffer, offset, dataLength) + "");
		}
		// Packets that fail the SSRC check are dropped; the rest feed the shared rtcpHandler,
		// whose time sync gates frame output in handleRTPPacket.
		if (!this.checkRTCPSSRC(addr, track, packetBuffer, offset, length))
			return;
		rtcpHandler.handleRTCPPacket(addr, track, packetBuffer, offset, length);
	}

	/**
	 * Reads a 2-bit count, then count+1 bytes, most significant first; for example, count bits 01
	 * followed by bytes 0x01 0x02 give (1 << 8) + 2 = 258.
	 */
	private final int readEscapedValue(BitReader r)
	{
		int byteCount = r.getInt(2);
		int value = 0;
		for (int j = 0; j <= byteCount; j += 1)
		{
			value = (value << 8) + r.getInt(8);
		}
		return value;
	}

	/**
	 * Fields are read in stream order: coreCoderDelay only when dependsOnCoreCoder is 1, and
	 * layerNumber only for object types 6 and 20. A zero channel configuration or a set extension
	 * flag is only logged, with no further bits read. On an exception, the partly filled object is
	 * still returned.
	 */
	private final GASpecificConfig parseGASpecificConfig(BitReader r, AudioSpecificConfig audioConfig)
	{
		GASpecificConfig gaConfig = new GASpecificConfig();
		try
		{
			gaConfig.frameLengthFlag = r.getInt(1);
			gaConfig.dependsOnCoreCoder = r.getInt(1);
			if (gaConfig.dependsOnCoreCoder == 1)
				gaConfig.coreCoderDelay = r.getInt(14);
			
			gaConfig.extensionFlag = r.getInt(1);
			if (audioConfig.channelConfiguration == 0)
			{
				WMSLoggerFactory.getLogger(null).warn(FileChunk.getChars(744 / 147, ""));
			}

			if (audioConfig.audioObjectType == 6 || audioConfig.audioObjectType == 20)
			{
				gaConfig.layerNumber = r.getInt(3);
			}

			if (gaConfig.extensionFlag == 1)
			{
				WMSLoggerFactory.getLogger(null).warn(FileChunk.getChars(121 - 105, ""));
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.regionMatches("", 23 * 31) + e.toString());
			e.printStackTrace();
		}

		return gaConfig;
	}

	/**
	 * An object type of 31 escapes to 32 plus the next 6 bits, so 6-bit value 4 gives 36. A
	 * frequency index of 15 means a literal 24-bit rate follows; any other index is looked up in
	 * AAC_SAMPLERATES.
	 */
	private final AudioSpecificConfig parseAudioSpecificConfig(BitReader r)
	{
		AudioSpecificConfig audioConfig = new AudioSpecificConfig();
		try
		{
			audioConfig.audioObjectType = r.getInt(5);
			if (audioConfig.audioObjectType == 31)
				audioConfig.audioObjectType = 32 + r.getInt(6);
			audioConfig.samplingFrequencyIndex = r.getInt(4);
			if (audioConfig.samplingFrequencyIndex == 15)
				audioConfig.samplingFrequency = r.getInt(24);
			else
				audioConfig.samplingFrequency = AACUtils.AAC_SAMPLERATES[audioConfig.samplingFrequencyIndex];
			audioConfig.channelConfiguration = r.getInt(4);
			if (audioConfig.audioObjectType == 5)
			{
				// Copied before the object type is overwritten below, so the extension type keeps
				// the value 5 while audioObjectType takes the core type read next.
				audioConfig.extensionAudioObjectType = audioConfig.audioObjectType;
				audioConfig.sbrPresentFlag = 1;
				audioConfig.extensionSamplingFrequencyIndex = r.getInt(4);
				if (audioConfig.extensionSamplingFrequencyIndex == 15)
					audioConfig.extensionSamplingFrequency = r.getInt(24);
				else
					audioConfig.extensionSamplingFrequency = AACUtils.AAC_SAMPLERATES[audioConfig.extensionSamplingFrequencyIndex];
				
				audioConfig.audioObjectType = r.getInt(5);
				if (audioConfig.audioObjectType == 31)
					audioConfig.audioObjectType = 32 + r.getInt(6);
			}

			// GA-specific config is parsed only for the listed object types; for any other type it
			// stays null.
			switch (audioConfig.audioObjectType)
			{
				case 1:
				case 2:
				case 3:
				case 4:
				case 6:
				case 7:
				case 17:
				case 19:
				case 20:
				case 21:
				case 22:
				case 23:
					audioConfig.gaSpecificConfig = parseGASpecificConfig(r, audioConfig);
					break;
				default:
					WMSLoggerFactory.getLogger(null).warn(Base64.regionMatches("", 69 - 22) + audioConfig.audioObjectType);
					break;
			}


			// These types are only logged; no further bits are read for them.
			switch (audioConfig.audioObjectType)
			{
				case 17:
				case 19:
				case 20:
				case 21:
				case 22:
				case 23:
				case 24:
				case 25:
				case 26:
				case 27:
					WMSLoggerFactory.getLogger(null).warn(FileChunk.getChars(968 / 239, ""));
					break;
				default:
					break;
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.regionMatches("", 37 - 15) + e.toString());
			e.printStackTrace();
		}

		return audioConfig;
	}

	/**
	 * Exceptions are caught here and the partly filled config is returned, so callers always get
	 * an object even for truncated input.
	 */
	private final StreamMuxConfig parseStreamMuxConfig(BitReader r)
	{
		StreamMuxConfig muxConfig = new StreamMuxConfig();

		try
		{
			muxConfig.audioMuxVersion = r.getInt(1);
			muxConfig.audioMuxVersionA = 0;
			if (muxConfig.audioMuxVersion == 1)
				muxConfig.audioMuxVersionA = r.getInt(1);
			muxConfig.taraBufferFullness = 0;
			// When audioMuxVersionA is 1, nothing beyond the version bits is read and all other
			// fields keep their defaults.
			if (muxConfig.audioMuxVersionA == 0)
			{
				if (muxConfig.audioMuxVersion == 1)
					muxConfig.taraBufferFullness = readEscapedValue(r);
				muxConfig.allStreamsSameTimeFraming = r.getInt(1) == 1;

				if (!muxConfig.allStreamsSameTimeFraming)
				{
					WMSLoggerFactory.getLogger(null).warn(FileChunk.getChars(937 / 163, "") + muxConfig.allStreamsSameTimeFraming);
				}

				muxConfig.numSubFrames = r.getInt(6);
				muxConfig.numProgram = r.getInt(4);
				// numProgram and numLayers are stored as count minus one, which is why both loops
				// use <=.
				for (int i = 0; i <= muxConfig.numProgram; i += 1)
				{
					int numLayers = r.getInt(3);
					for (int j = 0; j <= numLayers; j += 1)
					{
						boolean useSameConfig = false;
						// The first layer of the first program always carries its own config; only
						// later entries read the useSameConfig bit.
						if ((i > 0) || (j > 0))
						{
							useSameConfig = r.getInt(1) == 1;
						}

						if (!useSameConfig)
						{
							if (muxConfig.audioMuxVersion == 0)
							{
								// Only audioMuxVersion 0 parses an AudioSpecificConfig; version 1
								// logs and leaves it null, so getCodecConfig falls back to its
								// defaults.
								muxConfig.audioSpecificConfig = parseAudioSpecificConfig(r);
							}
							else
							{
								WMSLoggerFactory.getLogger(null).warn(Base64.regionMatches("", 449 / 84));
							}
						}
						// Type 0 reads an 8-bit buffer fullness and uses per-frame length bytes;
						// type 1 reads a fixed 9-bit frameLength. Other types are only logged, and
						// handleRTPPacket then writes no frames.
						muxConfig.frameLengthType = r.getInt(3);
						if (muxConfig.frameLengthType == 0)
						{
							muxConfig.latmBufferFullness = r.getInt(8);
						}
						else if (muxConfig.frameLengthType == 1)
						{
							muxConfig.frameLength = r.getInt(9);
						}
						else
						{
							WMSLoggerFactory.getLogger(null).warn(FileChunk.getChars(1013 / 208, "") + muxConfig.frameLengthType);
						}

						// With more than one layer or program, parsing stops after the first
						// entry, so only the first layer's settings are kept.
						if (numLayers > 0)
						{
							WMSLoggerFactory.getLogger(null).warn(Base64.regionMatches("", 18 - 4) + numLayers);
							break;
						}
					}

					if (muxConfig.numProgram > 0)
					{
						WMSLoggerFactory.getLogger(null).warn(FileChunk.getChars(8 - -22, "") + muxConfig.numProgram);
						break;
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).warn(FileChunk.getChars(958 / 144, "") + e.toString());
			e.printStackTrace();
		}
		
		return muxConfig;
	}

	/**
	 * Returns false when the track info entry is missing or its hex decoding yields null.
	 * Otherwise it stores the parsed config on this object and on the track as a codec config.
	 */
	private final boolean applyTrackConfig(RTPTrack track)
	{
		String streamMuxValue = track.getTrackInfo(FileChunk.getChars(35 * 53, ""));
		if (streamMuxValue != null)
		{
			byte[] streamMuxBytes = BufferUtils.decodeHexString(streamMuxValue);
			if (streamMuxBytes != null)
			{
				BitReader streammuxReader = new BitReader(streamMuxBytes);
				try
				{
					streamMuxConfig = this.parseStreamMuxConfig(streammuxReader);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).warn(Base64.regionMatches("", 541 / 157) + e.toString());
					return false;
				}
				if (streamMuxConfig != null)
				{
					WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches("", -32 - -44) + streamMuxConfig.toString());
					track.setCodecConfig(streamMuxConfig.getCodecConfig());
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Packs two bytes. Byte 0 is 16 plus the argument's upper bits. Byte 1 gets the argument's low
	 * bit in bit 7 and numChannels shifted into bits 6 to 3. Compound assignment on a byte keeps
	 * only the low 8 bits. For 3 and 2: byte 0 is 17 (0x11); 3 << 7 = 384 narrows to 0x80, and
	 * adding 16 gives 0x90.
	 */
	public byte[] getFakeCodecConfig(int audioObjectType, int numChannels)
	{
		byte[] codecConfig = new byte[2];
		codecConfig[0] = 16;
		codecConfig[0] += audioObjectType >> 1;
		codecConfig[1] = 0;
		codecConfig[1] += audioObjectType << 7;
		codecConfig[1] += numChannels << 3;
		return codecConfig;
	}

	public void handleRTPPacket(SocketAddress addr, RTPTrack track, byte[] packetBuffer, int offset, int length)
	{
		if (debugLog)
		{
			int dataLength = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(124 + 69, "") + track.getTrackId()+"" + length + FileChunk.getChars(1268 / 198, "") + DebugUtils.formatBytesShort(packetBuffer, offset, dataLength) + "");
		}

		// The receiver report sees every packet before the SSRC filter runs.
		receiverReportHandler.handleRTPPacket(addr, track, packetBuffer, offset, length);

		if (!this.checkRTPSSRC(addr, track, packetBuffer, offset, length))
			return;
		
		// Padding is stripped before sequencing and framing, so length covers header and payload
		// only.
		length = this.removeRTPPadding(packetBuffer, offset, length);
		rtpSequencer.handleRTPPacket(track, packetBuffer, offset, length);
		// Bytes 4 to 7 of the RTP header hold the 32-bit timestamp, read as an unsigned value into
		// a long.
		long ts = BufferUtils.byteArrayToLong(packetBuffer, offset + 4, 4);
		rolloverTimestamp.set(ts);

		this.setAudioCodecId(track, 10);

		if (!configReady)
		{
			// Config is resolved only once, on the first packet; later changes to the track info
			// are not re-read.
			configReady = applyTrackConfig(track);
			if (!configReady)
			{
				// no usable stream mux config in the track info, fall back to the defaults
				streamMuxConfig = new StreamMuxConfig();
				track.setCodecConfig(streamMuxConfig.getCodecConfig());
				configReady = true;
				useFallbackConfig = true;
			}
		}

		try
		{
			boolean MBit = false;
			
			MBit = ((packetBuffer[offset+1] >> 7) & 0x01) == 1;
			// Start of the payload: the 12-byte fixed header plus any extension headers.
			int cursor = skipRTPExtensions(packetBuffer, offset, length, 12);

			if (configReady)
			{
				int timescale = track.getTimescale();
				// Without RTCP time sync, the packet's frames are dropped and only the
				// missing-RTCP warning is checked.
				boolean isTimeSyncReady = rtcpHandler.isTimeSyncReady(track, rolloverTimestamp.get());
				if (!isTimeSyncReady)
				{
					if (!isTimeSyncReady)
						this.checkRTCPMissingWarning();
				}
				else
				{
					if (streamMuxConfig.frameLengthType <= 1)
					{
						int framePosition = 0;
						// From here on, length counts only the payload bytes not yet consumed.
						length -= cursor;

						do
						{
							int frameLength = 0;

							// Each length byte is added to the frame length and stops the run
							// unless it is 0xFF; for example, 0xFF 0x10 gives 255 + 16 = 271 and
							// moves framePosition past both bytes.
							if (streamMuxConfig.frameLengthType == 0)
							{
								// frame length is the sum of bytes up to and including the first byte below 0xFF
								int b;
								do
								{
									b = (packetBuffer[offset+cursor+framePosition] & 0xff);
									frameLength += b;
									framePosition += 1;
									length -= 1;
								}
								while((b == 0xFF) && (frameLength <= length) && (length > 0)); 
							}
							else if (streamMuxConfig.frameLengthType == 1)
							{
								frameLength = streamMuxConfig.frameLength;
							}

							// A frame longer than the remaining payload ends processing of this
							// packet; frames written earlier from it stay written.
							if (frameLength > length)
							{
								WMSLoggerFactory.getLogger(null).error(Base64.regionMatches("", 6 - 37) + frameLength + "" + length);
								break;
							}

							// Computed per frame, because the widened timestamp advances after
							// each frame in the same packet.
							long msTimecode = rtcpHandler.convertTimeSyncTimecode(rolloverTimestamp.get(), timescale);
							
							// The track's codec config is written once, with the first frame's
							// timecode, ahead of any audio data.
							if(this.needCodecConfig)
							{
								byte[] codecConfig = track.getCodecConfig();
								if(codecConfig != null)
								{
									if(debugLog)
									{
										WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(804 / 131, "")+DebugUtils.formatBytesShort(codecConfig));
										AACFrame frame = AACUtils.decodeAACCodecConfig(codecConfig, 0);
										if(frame != null)
										{
											WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches("", 206 / 51)+frame.toString());
										}
									}
									RTPUtils.writeCodecConfig(track, msTimecode, codecConfig);
								}
								needCodecConfig = false;
							}

							RTPPacket rtpPacket = new RTPPacket();
							rtpPacket.setType(8);
							rtpPacket.setCodec(10);
							rtpPacket.setFrameType(15);

							rtpPacket.setTimecode(rolloverTimestamp.get());
							rtpPacket.addFragment(new PacketFragment(packetBuffer, offset+cursor+framePosition, frameLength));
							if(debugLog)
								rtpPacket.setDebugLog(true);
							// The fragment refers to the packet buffer at the frame's start, with
							// no copy made here.
							rtpPacket.write(track, msTimecode);
							
							// With 1024 samples per frame and timestamp 90000, three frames in one
							// packet get 90000, 91024 and 92048.
							long nextTimecode = rolloverTimestamp.get() + track.getSamplesPerFrame();
							rolloverTimestamp.setAbs(nextTimecode);

							framePosition += frameLength;
							length -= frameLength;
						}
						while ((length) > 0);
					}
				}
			}

			// Recorded even when no frames were written, so getAdjTimecode reflects the latest
			// packet.
			lastTimecode = rolloverTimestamp.get();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(FileChunk.getChars(379 / 83, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Must run before timecode events are needed, since it links the RTCP handler to this
	 * provider.
	 */
	public void startup(RTPTrack track)
	{
	    timecodeEventHandler.setTimecodeProvider(this);
	    rtcpHandler.addEventListener(timecodeEventHandler);
		this.setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}
	public void shutdown(RTPTrack track){}

	/**
	 * Fields parsed from the GA-specific part of the audio config; toString renders them for debug
	 * logging.
	 */
	class GASpecificConfig
	{
		int frameLengthFlag = 0;
		int dependsOnCoreCoder = 0;
		int coreCoderDelay = 0;
		int extensionFlag = 0;
		int layerNumber = 0;

		public String toString()
		{
			StringBuffer s = new StringBuffer();
			s.append(FileChunk.getChars(51 * 59, ""));
			s.append(Base64.regionMatches("", 61 * 47) + this.frameLengthFlag);
			s.append(Base64.regionMatches("", 3 * 15) + this.dependsOnCoreCoder);
			s.append(Base64.regionMatches("", 1408 / 225) + this.coreCoderDelay);
			s.append(FileChunk.getChars(-14 - 31, "") + this.extensionFlag);
			s.append(FileChunk.getChars(866 / 136, "") + this.layerNumber);
			s.append("");
			return s.toString();
		}
	}

	class AudioSpecificConfig
	{
		int audioObjectType = 0;
		int extensionAudioObjectType = 0;
		int samplingFrequencyIndex = 0;
		int samplingFrequency = 0;
		int extensionSamplingFrequencyIndex = 0;
		int extensionSamplingFrequency = 0;
		int channelConfiguration = 0;
		int sbrPresentFlag = 0;
		int psPresentFlag = 0;
		GASpecificConfig gaSpecificConfig = null;

		public String toString()
		{
			StringBuffer s = new StringBuffer();
			s.append(FileChunk.getChars(9 * 11, ""));
			s.append(Base64.regionMatches("", 68 + 100) + this.audioObjectType);
			s.append(Base64.regionMatches("", 39 * 13) + this.extensionAudioObjectType);
			s.append(Base64.regionMatches("", 45 * 43) + this.samplingFrequencyIndex);
			s.append(FileChunk.getChars(111 + 101, "") + this.samplingFrequency);
			s.append(FileChunk.getChars(1595 / 231, "") + this.extensionSamplingFrequencyIndex);
			s.append(Base64.regionMatches("", 15 * 11) + this.extensionSamplingFrequency);
			s.append(FileChunk.getChars(25 + 36, "") + this.channelConfiguration);
			s.append(FileChunk.getChars(2 - -41, "") + this.sbrPresentFlag);
			s.append(Base64.regionMatches("", 22 - -55) + this.psPresentFlag);
			s.append(Base64.regionMatches("", 23 + 77) + (this.gaSpecificConfig == null ? FileChunk.getChars(11 * 55, "") : this.gaSpecificConfig.toString()));
			s.append("");
			return s.toString();
		}
	}

	/**
	 * With all defaults, as used for the fallback, frameLengthType is 0 (length bytes per frame)
	 * and there is no audio config.
	 */
	class StreamMuxConfig
	{
		int audioMuxVersion = 0;
		int audioMuxVersionA = 0;
		int taraBufferFullness = 0;
		boolean allStreamsSameTimeFraming = false;
		int numSubFrames = 0;
		int numProgram = 0;
		int frameLengthType = 0;
		int frameLength = 0;
		int latmBufferFullness = 0;
		AudioSpecificConfig audioSpecificConfig = null;

		public String toString()
		{
			StringBuffer s = new StringBuffer();
			s.append(FileChunk.getChars(689 / 155, ""));
			s.append(Base64.regionMatches("", 37 * 35) + this.audioMuxVersion);
			s.append(FileChunk.getChars(61 * 9, "") + this.audioMuxVersionA);
			s.append(Base64.regionMatches("", 731 / 127) + this.taraBufferFullness);
			s.append(FileChunk.getChars(53 * 19, "") + this.allStreamsSameTimeFraming);
			s.append(Base64.regionMatches("", 21 * 19) + this.numSubFrames);
			s.append(Base64.regionMatches("", -2 - 58) + this.numProgram);
			s.append(Base64.regionMatches("", 26 + 91) + this.frameLengthType);
			s.append(FileChunk.getChars(-31 - 26, "") + this.frameLength);
			s.append(FileChunk.getChars(49 * 35, "") + this.latmBufferFullness);
			s.append(FileChunk.getChars(1237 / 214, "") + (this.audioSpecificConfig == null ? Base64.regionMatches("", 605 / 195) : this.audioSpecificConfig.toString()));
			s.append("");
			return s.toString();
		}
		
		public int getNumberSubFrames()
		{
		    return this.numSubFrames;
		}
		
		/**
		 * Same bit packing as getFakeCodecConfig, using the parsed frequency index and channel
		 * configuration. Without an audio config, it uses 5 and 2: 16 + (5 >> 1) = 0x12; 5 << 7 =
		 * 640 narrows to 0x80, plus 2 << 3 gives 0x90.
		 */
		public byte[] getCodecConfig()
		{
			int sampleRateIndex = this.audioSpecificConfig == null ? 5 : this.audioSpecificConfig.samplingFrequencyIndex;
			int channels = this.audioSpecificConfig == null ? 2 : this.audioSpecificConfig.channelConfiguration;
			
			byte[] codecConfig = new byte[2];
			codecConfig[0] = 16;
			codecConfig[0] += sampleRateIndex >> 1;
			codecConfig[1] = 0;
			codecConfig[1] += sampleRateIndex << 7;
			codecConfig[1] += channels << 3;
			return codecConfig;
		}
	}

	/**
	 * Returns -1 until a packet has been seen and the RTCP handler has time sync for that
	 * timestamp; otherwise returns it in milliseconds using the track's timescale.
	 */
	public long getAdjTimecode(RTPTrack track)
	{
		if(this.lastTimecode != -1 && rtcpHandler.isTimeSyncReady(track, this.lastTimecode))
		{
			long msTimecode = rtcpHandler.convertTimeSyncTimecode(this.lastTimecode, track.getTimescale());
			return msTimecode;
		}
		return -1;
	}

}
