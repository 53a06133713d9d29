/*
 * Turns RTP audio packets into one output packet per RTP packet, each written to the track with a
 * timecode converted through RTCP time sync. canHandle picks codec id 7 or 8 from the track's
 * sample type, and startup registers the RTCP listeners. Each RTP packet then passes the receiver
 * report handler, the source checks, and padding and extension removal. It is written only once
 * the RTCP handler reports sync ready. getAdjTimecode lets RTCP listeners read the last packet's
 * converted time.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

public class RTPDePacketizerG711ALaw extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RTPSequence sequence = new RTPSequence();

	/**
	 * Rolled-over timestamp of the last handled packet, kept even when that packet was not
	 * written; -1 before the first packet.
	 */
	private long lastTimecode = -1;
	/**
	 * Fed the 32-bit RTP timestamp; its get() value becomes the packet timecode.
	 */
	private RolloverLong timecodeRollover = new RolloverLong(32);

	private RTPPacket currentPacket = null;
	private int fragmentCount = 0;
	
	private boolean started = true;
	private int codec = 0;
	
	public RTPDePacketizerG711ALaw()
	{
		super();
	}
	
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		super.init(rtpContext, rtpDePacketizerItem);
		
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches("", 870 / 170));
	}

	/**
	 * Accepts only audio tracks whose lower-cased sample type starts with one of two prefixes, and
	 * records codec 7 or 8 for later packets.
	 */
	public boolean canHandle(RTPTrack rtpStream)
	{
		if (rtpStream.isAudio())
		{
			String sampleType = rtpStream.getSampleType();
			if (sampleType != null)
			{
				boolean ok = false;
				if (sampleType.toLowerCase().startsWith(Base64.regionMatches("", -22 - 6)))
				{
					ok = true;
					codec = 7;
				}
				else if (sampleType.toLowerCase().startsWith(FileChunk.getChars(47 - -18, "")))
				{
					ok = true;
					codec = 8;
				}
				return ok;
			}
		}
		
		return false;
	}

	public void handleRTCPPacket(SocketAddress sourceAddress, RTPTrack rtpStream, byte[] buffer, int offset, int bufferSize)
	{
		if (debugLog)
		{
			int dbgSize = bufferSize;
			if (dbgSize > 16)
				dbgSize = 16;

			WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches("", -7 - 18) + rtpStream.getTrackId() + "" + bufferSize + 
				Base64.regionMatches("", 19 * 3) + DebugUtils.formatBytesShort(buffer, offset, dbgSize) + "");
		}
		
		// Packets that fail the address or SSRC check are dropped before the RTCP handler sees
		// them.
		if (!checkRTCPSSRC(sourceAddress, rtpStream, buffer, offset, bufferSize))
			return;
			
		rtcpHandler.handleRTCPPacket(sourceAddress, rtpStream, buffer, offset, bufferSize);
	}
	
	public void handleRTPPacket(SocketAddress sourceAddress, RTPTrack rtpStream, byte[] buffer, int offset, int bufferSize)
	{
		if (debugLog) 
		{
			int dbgSize = bufferSize;
			if (dbgSize > 16)
				dbgSize = 16;

			WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches("", 19 * 19) + rtpStream.getTrackId() + "" + bufferSize + 
				Base64.regionMatches("", 9 * 11) + DebugUtils.formatBytesShort(buffer, offset, dbgSize) + ""
				);
		}

		// The receiver report handler sees every packet, including ones the source check below
		// rejects.
		receiverReportHandler.handleRTPPacket(sourceAddress, rtpStream, buffer, offset, bufferSize);
		
		if (!checkRTPSSRC(sourceAddress, rtpStream, buffer, offset, bufferSize))
			return;
			
		bufferSize = removeRTPPadding(buffer,offset, bufferSize);

		sequence.handleRTPPacket(rtpStream, buffer, offset, bufferSize);

		// RTP timestamp, from header bytes 4 to 7.
		long tempLong = BufferUtils.byteArrayToLong(buffer,4+offset,4);
		timecodeRollover.set(tempLong);
		
		int timeScale = rtpStream.getTimescale();
		int channels = rtpStream.getChannelCount();
		// A non-positive channel count is treated as one channel.
		if (channels <= 0)
			channels = 1;


		setAudioCodecId(rtpStream, codec);

		try
		{
			int rtpOffset = 12;
			rtpOffset = skipRTPExtensions(buffer, offset, bufferSize, rtpOffset);

			// Fallback for when canHandle left codec at 0 on this instance.
			if (codec <= 0)
			{
				String sampleType = rtpStream.getSampleType();
				if (sampleType != null)
				{
					if (sampleType.toLowerCase().startsWith(FileChunk.getChars(86 + 74, "")))
					{
						codec = 7;
					}
					else if (sampleType.toLowerCase().startsWith(Base64.regionMatches("", -38 - -2)))
					{
						codec = 8;
					}
				}
			}

			if (currentPacket == null)
			{
				currentPacket = new RTPPacket();
				currentPacket.setType(8);
				currentPacket.setCodec(codec);
				
				// Frame byte starts at 0x02 plus channels-1, then rate bits are ORed in. Example:
				// 8000 Hz mono stays 0x02; 44100 Hz stereo gives 0x03 | 0x0c = 0x0f.
				int frameByte = 0x02;
				frameByte += (channels-1);

				// sample rate bits of the frame type
				if (timeScale > 22050)
				{
					frameByte = (byte)(frameByte | 0x0c);
				}
				else if (timeScale > 11025)
				{
					frameByte = (byte)(frameByte | 0x08);
				}
				else if (timeScale > 8000)
				{
					frameByte = (byte)(frameByte | 0x04);
				}

				currentPacket.setFrameType(frameByte);
				currentPacket.setTimecode(timecodeRollover.get());
			}

			// The payload runs from after the header and any extension to the end of the unpadded
			// data.
			PacketFragment fragment = new PacketFragment(buffer, offset+rtpOffset, bufferSize-rtpOffset);

			currentPacket.addFragment(fragment);
			fragmentCount++;

			// Until the RTCP handler has sync for this timecode, the packet is discarded and the
			// missing-RTCP warning clock is checked instead.
			boolean timeSyncReady = rtcpHandler.isTimeSyncReady(rtpStream, currentPacket.getTimecode());
			
			if (timeSyncReady)
			{
				long adjTimecode = rtcpHandler.convertTimeSyncTimecode(timecodeRollover.get(), timeScale);

				if (debugLog)
					currentPacket.setDebugLog(true);

				currentPacket.write(rtpStream, adjTimecode);
			}
			else if (!timeSyncReady)
			{
				checkRTCPMissingWarning();
			}
			
			// Reset after every packet, written or not, so each RTP packet yields its own output
			// packet.
			currentPacket = null;
			fragmentCount = 0;
			lastTimecode = timecodeRollover.get();
		}
		catch(Exception e)
		{
			// Parsing and write failures reach only the debug log, and the packet is lost.
			WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches("", 53 - 43) + e.toString());
		}
	}

	/**
	 * Registers the generic RTCP listener first, then any listener the application configures;
	 * both use this object for timecodes.
	 */
	public void startup(RTPTrack rtpStream)
	{
		this.rtcpEventHandler.setTimecodeProvider((IRTPTimecodeProvider)this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler((IRTPTimecodeProvider)this, rtcpHandler, rtpStream);
	}

	public void shutdown(RTPTrack rtpStream)
	{
	}

	/**
	 * Returns the last packet's timecode converted through RTCP sync, or -1 before any packet or
	 * while sync is not ready.
	 */
	public long getAdjTimecode(RTPTrack rtpStream)
	{
		if (lastTimecode != -1)
			if (rtcpHandler.isTimeSyncReady(rtpStream, lastTimecode))
				return rtcpHandler.convertTimeSyncTimecode(lastTimecode, rtpStream.getTimescale());

		return -1;
	}
}
