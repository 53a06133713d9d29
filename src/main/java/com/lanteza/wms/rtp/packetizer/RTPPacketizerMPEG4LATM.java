/*
 * Sends each AAC frame as its own RTP packet in LATM form. handleAMFPacket skips packets that are
 * not raw frames and derives a sample timestamp as RTPPacketizerMPEG4AAC does. It prefixes each
 * frame with its length coded as a run of 255 bytes and sends it at once, so nothing is left for
 * flushPackets. getDescribeInfo gathers parameters from the audio track's info, the codec config
 * packet and defaults, and builds or reuses a config hex string. It then writes the SDP lines and
 * sets the timescale, channels and possibly sampleCount that handleAMFPacket uses later.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitWriter;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;

public class RTPPacketizerMPEG4LATM extends RTPPacketizerAudioBase implements IRTPPacketizer
{
	protected int timescale = -1;
	protected int channels = -1;
	protected int sampleCount = 1024;
	protected int lastAACSampleRate = -1;
	protected long lastAACTimecode = -1;

	public RTPPacketizerMPEG4LATM()
	{
		super();
		sdpTypeId = 96;
	}

	public int handleAMFPacket(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack, AMFPacket amfPacket, long lastTimecode)
	{
		int bytesSent = 0;

		// Send RTCP packets
		bytesSent = rtcpSender.sendRTCP(outputStream, this, stream, rtpTrack, amfPacket, lastTimecode);

		try
		{
			int size = amfPacket.getSize();
			if (size < 4)
				return bytesSent;

			int firstByte = amfPacket.getFirstByte();
			int secondByte = amfPacket.getSecondByte();

			// AAC codec packets other than raw frames are skipped
			if (FLVUtils.getAudioCodec(firstByte) == 10 && secondByte != 1)
				return bytesSent;

			// Rate, channels and samples per frame come once from the stream's codec config,
			// unless getDescribeInfo has already set timescale.
			if (timescale < 0)
			{
				AMFPacket audioConfigPacket = stream.getAudioCodecConfigPacket(lastTimecode);

				if (audioConfigPacket != null && audioConfigPacket.getSize() >= 4)
				{
					AACFrame aacFrame = AACUtils.decodeAACCodecConfig(audioConfigPacket.getData(), 2);
					if (aacFrame != null)
					{
						timescale = aacFrame.getSampleRate();
						channels = aacFrame.getChannels();
						sampleCount = aacFrame.getSampleCount();
					}
				}
			}

			// Frames are dropped while no positive rate is known.
			if (timescale <= 0)
				return bytesSent;

			long timecode = Math.round(lastTimecode * timescale / 1000.0);

			if (lastAACSampleRate == -1 || lastAACSampleRate != timescale)
			{
				lastAACSampleRate = timescale;
				lastAACTimecode = Math.round(lastTimecode * lastAACSampleRate / 1000.0);
			}
			else
			{
				// The timestamp advances by one frame's samples while it stays within 1 ms of the
				// packet time; otherwise it is recomputed from the packet time.
				timecode = lastAACTimecode + sampleCount;
				int lastAACTime = (int) Math.abs(Math.round(timecode * 1000.0 / lastAACSampleRate) - lastTimecode);

				if (lastAACTime > 1)
				{
					lastAACTimecode = Math.round(lastTimecode * lastAACSampleRate / 1000.0);
					timecode = lastAACTimecode;
				}
				else
					lastAACTimecode = timecode;
			}

			byte[] audioData = amfPacket.getData();

			int frameOffset = 2;
			int frameLen = amfPacket.getSize() - frameOffset;

			// Length prefix: one 255 byte for each full 255, then the remainder. A remainder of
			// exactly 255 needs a trailing 0 to end the run. A 600-byte frame gives 255, 255, 90,
			// and a 510-byte frame gives 255, 255, 0. The six-byte buffer fits frames of up to
			// 1529 bytes.
			int lh = 0;
			int i = frameLen;
			byte[] lenBuf = new byte[6];

			while (i > 255)
			{
				lenBuf[lh++] = (byte) 255;
				i -= 255;
			}

			if (i == 255)
			{
				lenBuf[lh++] = (byte) 255;
				lenBuf[lh++] = (byte) 0;
			}
			else
				lenBuf[lh++] = (byte) i;

			// The 12 header bytes are left for writePendingBlocks to fill; as the only block in
			// the batch, it always gets the marker bit.
			int blockLen = 12 + lh + frameLen;
			byte[] blockBuf = new byte[blockLen];
			PendingBlock pendingBlock = new PendingBlock(blockBuf, blockLen, timecode);

			addPendingBlock(pendingBlock);

			System.arraycopy(lenBuf, 0, blockBuf, 12, lh);
			System.arraycopy(audioData, frameOffset, blockBuf, 12 + lh, frameLen);

			bytesSent += writePendingBlocks(outputStream, rtpTrack, sdpTypeId);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(Base64.regionMatches("", -34 - -50) + e.toString());
			e.printStackTrace();
		}

		return bytesSent;
	}

	public int flushPackets(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack)
	{
		// Frames are sent as they arrive, so nothing is pending.
		return 0;
	}

	public RTPDescribeInfo getDescribeInfo(RTPTrack rtpTrack, IMediaStream stream, AMFPacket metaData, AMFPacket lastVideoCodecConfigPacket, int audioCodecId, int sampleRate)
	{
		StringBuffer sdpString = new StringBuffer();

		channels = 0;
		timescale = sampleRate;

		try
		{
			long timecode = 0;

			if (metaData != null)
				timecode = metaData.getAbsTimecode();

			// Defaults used when neither track info nor a config packet supplies a value; a
			// negative value later leaves that parameter out of the list.
			int audioCodecId10Feature_profileObjectType = 2;
			int audioCodecId10Feature_rateIndex = 4;
			int audioCodecId10Feature_channelIndex = 2;
			int audioCodecId10Feature_baseValue = 0;
			int audioCodecId10Feature_padding = 0xff;
			String audioCodecId10Feature_config = null;
			int audioCodecId10Feature_fmtpFlag = 0;
			int audioCodecId10Feature_objectType = 2;
			int audioCodecId10Feature_cplx_sbr_flag = 15;
			int audioCodecId10Feature_bufferFullness = -1;

			int timescale10 = -1;
			int channelCount10 = -1;

			if (stream != null)
			{
				RTPStream rtpStream = stream.getRTPStream();

				if (rtpStream != null)
				{
					RTPTrack trackAudio = rtpStream.getAudioTrack();

					if (trackAudio != null)
					{
						// Track info is read only when the audio track's mode matches the expected
						// value; otherwise the defaults stand and timescale10 stays -1.
						String trackMode = trackAudio.getTrackInfo(Base64.regionMatches("", -21 - 41));
						if (trackMode != null && trackMode.equalsIgnoreCase(FileChunk.getChars(53 - -61, "")))
						{
							String audioCodecId10Feature_fmtpFlagStr = trackAudio.getTrackInfo(Base64.regionMatches("", 63 * 29));
							// A missing key sets -1, so the parameter is omitted; an unparseable
							// value keeps the default.
							if (audioCodecId10Feature_fmtpFlagStr != null)
							{
								try
								{
									audioCodecId10Feature_fmtpFlag = Integer.parseInt(audioCodecId10Feature_fmtpFlagStr);
								}
								catch (Exception e)
								{
									;
								}
							}
							else
								audioCodecId10Feature_fmtpFlag = -1;

							String configAudio = trackAudio.getTrackInfo(FileChunk.getChars(18 - 41, ""));
							if (configAudio != null)
								audioCodecId10Feature_config = configAudio;

							String audioCodecId10Feature_bufferFullnessStr = trackAudio.getTrackInfo(Base64.regionMatches("", 932 / 162));
							if (audioCodecId10Feature_bufferFullnessStr != null)
							{
								try
								{
									audioCodecId10Feature_bufferFullness = Integer.parseInt(audioCodecId10Feature_bufferFullnessStr);
								}
								catch (Exception e)
								{
									;
								}
							}
							else
								audioCodecId10Feature_bufferFullness = -1;

							String audioCodecId10Feature_cplx_sbr_flagStr = trackAudio.getTrackInfo(Base64.regionMatches("", 19 * 45));
							if (audioCodecId10Feature_cplx_sbr_flagStr != null)
							{
								try
								{
									audioCodecId10Feature_cplx_sbr_flag = Integer.parseInt(audioCodecId10Feature_cplx_sbr_flagStr);
								}
								catch (Exception e)
								{
									;
								}
							}
							else
								audioCodecId10Feature_cplx_sbr_flag = -1;

							String audioCodecId10Feature_objectTypeStr = trackAudio.getTrackInfo(Base64.regionMatches("", 23 * 47));
							if (audioCodecId10Feature_objectTypeStr != null)
							{
								try
								{
									audioCodecId10Feature_objectType = Integer.parseInt(audioCodecId10Feature_objectTypeStr);
								}
								catch (Exception e)
								{
									;
								}
							}
							else
								audioCodecId10Feature_objectType = -1;

							// Rate and channel count as the track reports them, applied after the
							// config packet is read below.
							timescale10 = trackAudio.getTimescale();
							channelCount10 = trackAudio.getChannelCount();
						}
					}
				}
			}

			byte config[] = new byte[1];

			// The config packet, after its two leading bytes, is decoded as an AAC config and
			// overrides the object type, rate index and channel index used to build a config
			// string.
			if (lastVideoCodecConfigPacket != null && lastVideoCodecConfigPacket.getSize() >= 4)
			{
				config = new byte[lastVideoCodecConfigPacket.getSize() - 2];
				System.arraycopy(lastVideoCodecConfigPacket.getData(), 2, config, 0, config.length);

				AACFrame aacFrame = AACUtils.decodeAACCodecConfig(config, 0);
				if (aacFrame != null)
				{
					audioCodecId10Feature_profileObjectType = aacFrame.getProfileObjectType();
					audioCodecId10Feature_rateIndex = aacFrame.getRateIndex();
					audioCodecId10Feature_channelIndex = aacFrame.getChannelIndex();

					if (timescale <= 0)
						timescale = aacFrame.getSampleRate();
					channels = aacFrame.getChannels();
				}
			}

			if (audioCodecId10Feature_config == null)
			{
				// need to create a config string
				byte configBuffer[] = new byte[6];

				// Writes fixed fields, then the object type, rate index and channel index, then
				// more fixed fields and the 0xFF padding value. That is 48 bits in total, exactly
				// filling the six-byte buffer before it is hex-encoded.
				BitWriter configWriter = new BitWriter(configBuffer);
				configWriter.putInt(1, 0);
				configWriter.putInt(1, 1);
				configWriter.putInt(6, 0);
				configWriter.putInt(4, 0);
				configWriter.putInt(3, 0);
				configWriter.putInt(5, audioCodecId10Feature_profileObjectType); // object type(5)
				configWriter.putInt(4, audioCodecId10Feature_rateIndex); // freq index(4)
				configWriter.putInt(4, audioCodecId10Feature_channelIndex); // channel configuration(4)
				configWriter.putInt(3, audioCodecId10Feature_baseValue);
				configWriter.putInt(1, 0);
				configWriter.putInt(1, 0);
				configWriter.putInt(1, 0);
				configWriter.putInt(8, audioCodecId10Feature_padding);
				configWriter.putInt(6, 0);

				audioCodecId10Feature_config = BufferUtils.encodeHexString(configBuffer);
			}

			// A track rate above the config rate doubles sampleCount, which changes
			// handleAMFPacket's timestamp step: 24000 from the config and 48000 from the track
			// turn 1024 into 2048. The track's rate and channel count then replace the config's.
			if (timescale10 > 0)
			{
				if (timescale10 > timescale)
					sampleCount = sampleCount << 1;
				timescale = timescale10;
				channels = channelCount10;
			}

			sdpString.append(FileChunk.getChars(32 - -11, "") + sdpTypeId + Base64.regionMatches("", 1253 / 254) + this.timescale + "" + channels + Base64.regionMatches("", 77 - 35));

			String paramList = "";

			// Each present parameter is appended with its own separator prefix, and negative ones
			// are skipped; the config hex is upper-cased.
			if (audioCodecId10Feature_cplx_sbr_flag >= 0)
				paramList += FileChunk.getChars(150 / 40, "") + audioCodecId10Feature_cplx_sbr_flag;

			if (audioCodecId10Feature_objectType >= 0)
				paramList += FileChunk.getChars(257 / 78, "") + audioCodecId10Feature_objectType;

			if (audioCodecId10Feature_fmtpFlag >= 0)
				paramList += FileChunk.getChars(11 + 20, "") + audioCodecId10Feature_fmtpFlag;

			if (audioCodecId10Feature_config != null)
				paramList += FileChunk.getChars(95 + 92, "") + audioCodecId10Feature_config.toUpperCase();

			if (audioCodecId10Feature_bufferFullness >= 0)
				paramList += FileChunk.getChars(13 * 21, "") + audioCodecId10Feature_bufferFullness;

			// drop the leading separator
			if (paramList.length() > 0)
				paramList = paramList.substring(1);

			// Second SDP line: type id, a space, then the joined parameters.
			sdpString.append(FileChunk.getChars(831 / 186, "") + sdpTypeId + " " + paramList + FileChunk.getChars(50 + 57, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(FileChunk.getChars(-63 - -38, "") + e.toString());
		}

		RTPDescribeInfo describeInfo = new RTPDescribeInfo();
		describeInfo.setSDPStr(sdpString.toString());

		describeInfo.setTimescale(timescale);
		describeInfo.setChannels(channels);
		describeInfo.setSDPTypeId(sdpTypeId);

		return describeInfo;
	}

}
