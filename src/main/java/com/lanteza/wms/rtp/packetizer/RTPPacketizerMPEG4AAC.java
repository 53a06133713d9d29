/*
 * Packs AAC frames into RTP packets that carry AU headers. handleAMFPacket skips the two leading
 * bytes of each audio packet and derives an RTP timestamp in samples. It collects frames into one
 * group until the group limit or the size limit is reached, and sends the previous group first. A
 * frame too large for one packet is split across several packets, each carrying the full frame
 * size. flushPackets sends any group still waiting, and getDescribeInfo builds the SDP text and
 * sets the timescale that handleAMFPacket then relies on.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerMPEG4AAC extends RTPPacketizerAudioBase implements IRTPPacketizer
{
	/**
	 * Upper bound on RTP payload bytes, not counting the 12-byte header, for both grouped and
	 * split frames.
	 */
	protected int maxPacketSize = 1360;
	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();
	protected int maxAudioGroupSize = 4;
	protected int pendingCount = 0;
	protected int pendingSize = 0;
	protected long pendingTimecode = -1;
	protected int timescale = -1;
	protected int channels = -1;
	protected int sampleCount = 1024;
	protected long lastTimecode = -1;
	protected int lastAACSampleRate = -1;
	protected long lastAACTimecode = -1;
	protected boolean inited = false;

	public RTPPacketizerMPEG4AAC()
	{
		super();
		sdpTypeId = 96;
	}

	public int handleAMFPacket(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack, AMFPacket amfPacket, long lastTimecode)
	{
		int bytesSent = 0;

		// The group size can be overridden once, from the stream's properties, on the first
		// packet.
		if (inited == false)
		{
			if (stream != null)
			{
				WMSProperties wmsProperties = stream.getProperties();
				if (wmsProperties != null)
					maxAudioGroupSize = wmsProperties.getPropertyInt(FileChunk.getChars(56 - -58, ""), maxAudioGroupSize);
			}

			inited = true;
		}

		// Send RTCP packets
		bytesSent += rtcpSender.sendRTCP(outputStream, this, stream, rtpTrack, amfPacket, lastTimecode);

		try
		{
			int size = amfPacket.getSize();
			if (size < 4)
				return bytesSent;

			int firstByte = amfPacket.getFirstByte();
			int secondByte = amfPacket.getSecondByte();
			int audioCodec = FLVUtils.getAudioCodec(firstByte);

			if (FLVUtils.isAudioCodecConfig(amfPacket))
				return bytesSent;

			// Sample rate, channels and samples per frame are read once from the stream's codec
			// config; if getDescribeInfo has already set timescale, this lookup is skipped.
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

			// Without a positive rate no timestamp can be derived, so the frame is dropped; a
			// timescale of 0 set by getDescribeInfo keeps every frame dropped.
			if (timescale <= 0)
				return bytesSent;

			// Converts milliseconds to sample units: 1000 ms at 44100 Hz gives 44100.
			long timecode = Math.round(lastTimecode * timescale / 1000.0);

			if (lastAACSampleRate == -1 || lastAACSampleRate != timescale)
			{
				lastAACSampleRate = timescale;
				lastAACTimecode = Math.round(lastTimecode * lastAACSampleRate / 1000.0);
			}
			else
			{
				// With the rate unchanged, the timestamp advances by one frame's samples and is
				// kept while it stays within 1 ms of the packet time. At 44100 Hz, 44100 + 1024 =
				// 45124 maps to 1023 ms, so a packet at 1023 ms keeps it, while a packet at 1100
				// ms resets it to 48510.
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

			byte[] frame = amfPacket.getData();
			int frameOffset = 2;
			int frameLen = amfPacket.getSize() - frameOffset;
			// Frame length shifted left by three, as the AU header stores it: a 300-byte frame
			// gives 2400.
			int frameLenBits = frameLen << 3;

			// Four bytes cover the AU-headers-length field and one AU header. When the frame will
			// not fit, the waiting group is sent first so that packet order follows frame order.
			if ((frameLen + 4) > maxPacketSize)
			{
				writePendingFragments(outputStream, pendingCount, pendingSize, pendingTimecode);
				bytesSent += writePendingBlocks(outputStream, rtpTrack, sdpTypeId);
				pendingCount = 0;
				pendingSize = 0;
				pendingTimecode = -1;
				int maxBlockSize = maxPacketSize - (2 + 2);
				// Uses the fewest pieces of at most 1356 bytes, then evens out their sizes: a
				// 3000-byte frame gives 3 pieces of 1000, and a 1400-byte frame gives 2 pieces of
				// 700.
				int indexRemainder = frameLen % maxBlockSize;
				int indexCount = (frameLen / maxBlockSize) + ((indexRemainder > 0) ? 1 : 0);
				int stepSize = frameLen / indexCount + ((frameLen % indexCount > 0) ? 1 : 0);

				for (int i = 0, startIndex = 0; startIndex < frameLen; i++)
				{
					// endIndex ends up holding the piece length, not a position; the last piece is
					// cut to what remains.
					int endIndex = startIndex + stepSize;
					if (endIndex > frameLen)
						endIndex = frameLen - startIndex;
					else
						endIndex = stepSize;

					// Layout: 12-byte header, a 16-bit AU-headers-length of 16 (one header), that
					// header holding the full frame size, then the piece itself.
					int blockSize = 4 + 12 + endIndex;
					byte blockData[] = new byte[blockSize];
					// Pieces take their timestamp directly from the packet time, not from the
					// adjusted timecode above.
					addPendingBlock(new PendingBlock(blockData, blockSize, (lastTimecode * timescale) / 1000L));

					BufferUtils.intToByteArray(16, blockData, 12, 2);
					BufferUtils.intToByteArray(frameLenBits, blockData, 14, 2);
					System.arraycopy(frame, frameOffset + startIndex, blockData, 4 + 12, endIndex);

					startIndex += endIndex;
				}

				// All pieces go out in one batch, so only the final piece carries the marker bit.
				bytesSent += writePendingBlocks(outputStream, rtpTrack, sdpTypeId);

				return bytesSent;
			}

			// The size test counts the 2-byte length field, one 2-byte AU header per frame
			// including this one, and all payload. Two waiting frames totaling 1000 bytes plus a
			// 400-byte frame need 1408 bytes, which is over 1360, so the group is sent first.
			if (pendingCount >= maxAudioGroupSize || ((2 + ((pendingCount + 1) * 2) + (pendingSize + frameLen)) > maxPacketSize))
			{
				writePendingFragments(outputStream, pendingCount, pendingSize, pendingTimecode);
				bytesSent += writePendingBlocks(outputStream, rtpTrack, sdpTypeId);
				pendingCount = 0;
				pendingSize = 0;
				pendingTimecode = -1;
			}

			// The frame bytes are copied into an outgoing block only when writePendingFragments
			// runs.
			pendingFragments.add(new PacketFragment(frame, frameOffset, frameLen));
			pendingCount++;
			pendingSize += frameLen;

			// A group is stamped with its first frame's timestamp.
			if (pendingTimecode < 0)
				pendingTimecode = timecode;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(FileChunk.getChars(32 + 14, "") + e.toString());
			e.printStackTrace();
		}

		return bytesSent;
	}

	/**
	 * Builds one packet from the waiting frames. Callers must pass the count and total size that
	 * match pendingFragments, because these size the buffer. Frames of 300, 310 and 320 bytes give
	 * a 950-byte block: header, length field 48, AU headers 2400, 2480 and 2560, then the three
	 * frames. Does nothing when no frames are waiting.
	 */
	private final void writePendingFragments(OutputStream outputStream, int fragCount, int fragSize, long timecode)
	{
		int fragmentCount = pendingFragments.size();
		if (fragmentCount > 0)
		{
			int blockBufLen = 4 + 10 + (fragCount * 2) + fragSize;
			byte[] blockBuf = new byte[blockBufLen];
			PendingBlock pendingBlock = new PendingBlock(blockBuf, blockBufLen, timecode);
			addPendingBlock(pendingBlock);

			int ptr = 0;

			BufferUtils.intToByteArray(2 * fragCount << 3, blockBuf, 12 + ptr, 2);
			ptr += 2;

			for (int i = 0; i < fragmentCount; i++)
			{
				BufferUtils.intToByteArray(pendingFragments.get(i).getLen() << 3, blockBuf, 12 + ptr, 2);
				ptr += 2;
			}

			for (int i = 0; i < fragmentCount; i++)
			{
				PacketFragment frag = pendingFragments.get(i);
				System.arraycopy(frag.getBuffer(), frag.getOffset(), blockBuf, 12 + ptr, frag.getLen());
				ptr += frag.getLen();
			}

			pendingFragments.clear();
		}
	}

	public int flushPackets(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack)
	{
		int bytesSent = 0;
		if (pendingCount > 0)
		{
			writePendingFragments(outputStream, pendingCount, pendingSize, pendingTimecode);
			bytesSent += writePendingBlocks(outputStream, rtpTrack, sdpTypeId);
			pendingCount = 0;
			pendingSize = 0;
			pendingTimecode = -1;
		}

		return bytesSent;
	}

	/**
	 * Resets channels to 0 and sets timescale from sampleRate; handleAMFPacket then uses that
	 * timescale instead of reading the stream config.
	 */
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

			byte config[] = new byte[1];

			// The packet passed as lastVideoCodecConfigPacket is decoded as an AAC config after
			// its two leading bytes. Its rate is used only when sampleRate is not positive.
			// Without it, config stays a single zero byte and channels stays 0.
			if (lastVideoCodecConfigPacket != null && lastVideoCodecConfigPacket.getSize() >= 4)
			{
				config = new byte[lastVideoCodecConfigPacket.getSize() - 2];
				System.arraycopy(lastVideoCodecConfigPacket.getData(), 2, config, 0, config.length);

				AACFrame aacFrame = AACUtils.decodeAACCodecConfig(config, 0);
				if (aacFrame != null)
				{
					if (timescale <= 0)
						timescale = aacFrame.getSampleRate();
					channels = aacFrame.getChannels();
				}
			}

			// First line: type id, timescale and channel count.
			sdpString.append(FileChunk.getChars(676 / 139, "") + sdpTypeId + Base64.regionMatches("", 105 - 95) + timescale + "" + channels + FileChunk.getChars(39 * 11, ""));

			// Second line: type id and the config bytes as hex.
			sdpString.append(Base64.regionMatches("", 885 / 194) + sdpTypeId + Base64.regionMatches("", 509 / 107) + BufferUtils.encodeHexString(config) + Base64.regionMatches("", -22 - 21));

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(FileChunk.getChars(908 / 158, "") + e.toString());
		}

		RTPDescribeInfo describeInfo = new RTPDescribeInfo();
		describeInfo.setSDPStr(sdpString.toString());

		describeInfo.setTimescale(timescale);
		describeInfo.setChannels(channels);
		describeInfo.setSDPTypeId(sdpTypeId);

		return describeInfo;
	}

	public int getMaxAudioGroupSize()
	{
		return maxAudioGroupSize;
	}

	public void setMaxAudioGroupSize(int maxAudioGroupSize)
	{
		this.maxAudioGroupSize = maxAudioGroupSize;
	}

}
