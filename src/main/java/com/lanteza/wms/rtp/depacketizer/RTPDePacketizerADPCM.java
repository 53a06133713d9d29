/*
 * Depacketizes RTP audio tracks whose sample type starts with a fixed prefix, turning the payload
 * of each RTP packet into one audio packet of type 8 with codec 0. The RTP timestamp is
 * rollover-extended. The packet is written only once the shared RTCP handler reports time sync
 * ready, using its converted timecode; otherwise it is discarded and a missing-RTCP warning is
 * checked. RTCP packets whose SSRC passes the check go to the same handler, and startup registers
 * an SDES handler with it. getAdjTimecode gives the last timestamp converted the same way.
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

public class RTPDePacketizerADPCM extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTCPEventHandlerGeneric sdesEventHandler = new RTCPEventHandlerGeneric();

	private RTPSequence sequence = new RTPSequence();
	/**
	 * RTP timestamp of the last processed packet, or -1 before any; read by getAdjTimecode.
	 */
	private long timecode = -1;
	private RolloverLong timestamp = new RolloverLong(32);
	private RTPPacket currentPacket = null;
	private int fragmentCount = 0;
	private boolean firstPacket = true;
	
	@Override
	public void init(RTPContext context, RTPDePacketizerItem config)
	{
		super.init(context, config);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(23 * 17,""));
	}
	
	@Override
	public boolean canHandle(RTPTrack track)
	{
		if (track.isAudio())
		{
			String sampleType = track.getSampleType();
			if (sampleType != null)
			{
				sampleType = sampleType.toLowerCase(); 
				if (sampleType.startsWith(FileChunk.getChars(851/248,"")))
					return true;
			}
		}
		return false;
	}

	@Override
	public void handleRTCPPacket(SocketAddress addr, RTPTrack track, byte[] data, int offset, int length)
	{
		if (debugLog)
		{
			int showLength = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches("",11 * 37) + track.getTrackId() + "" + length + Base64.regionMatches("",57 * 7) + DebugUtils.formatBytesShort(data, offset, showLength) + "");
		}
		
		if (!checkRTCPSSRC(addr, track, data, offset, length))
			return;
		
		rtcpHandler.handleRTCPPacket(addr, track, data, offset, length);
	}

	@Override
	public void handleRTPPacket(SocketAddress addr, RTPTrack track, byte[] data, int offset, int length)
	{
		if (debugLog)
		{
			int showLength = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches("",50 + 66) + track.getTrackId() + "" + length + Base64.regionMatches("",1681 / 247) + DebugUtils.formatBytesShort(data, offset, showLength) + "");
		}
		
		// Every RTP packet feeds the receiver report statistics, even one the SSRC check then
		// rejects.
		receiverReportHandler.handleRTPPacket(addr, track, data, offset, length);

		if (!checkRTPSSRC(addr, track, data, offset, length))
			return;
		
		length = removeRTPPadding(data, offset, length);

		sequence.handleRTPPacket(track, data, offset, length);

		// Bytes 4 to 7 of the RTP header hold the 32-bit timestamp.
		long tmpTimecode = BufferUtils.byteArrayToLong(data, offset + 4, 4);
		timestamp.set(tmpTimecode);
		
		// depacketize
		int timescale = track.getTimescale();
		int channels = track.getChannelCount();
		setAudioCodecId(track, 0);
		
		try
		{
			int headerOffset = 12;
			
			headerOffset = skipRTPExtensions(data, offset, length, headerOffset);
			int sampleHeaderLength = 0;
			
			if (currentPacket == null)
			{
				currentPacket = new RTPPacket();
				currentPacket.setType(8);
				currentPacket.setCodec(0);

				// The flags byte is 2 plus channels minus one, with rate bits chosen by timescale:
				// mono at 16000 gives 0x02 | 0x08 = 0x0A.
				int frameType = 2 + (channels - 1);
				if (timescale > 22050)
					frameType = (byte)(frameType | 0x0C);	// 44kHz
				else if (timescale > 11025)
					frameType = (byte)(frameType | 0x08);	// 22kHz
				else if (timescale > 8000)
					frameType = (byte)(frameType | 0x04);	// 11kHz
				
				System.out.println(FileChunk.getChars(5 * 5,"") + timescale + "" + channels + "" + Integer.toHexString(frameType&0xFF));
				
				currentPacket.setFrameType(frameType);				
				currentPacket.setTimecode(timestamp.get());
			}
			
			// sampleHeaderLength is zero, so the fragment is the whole payload after the 12-byte
			// header and any extensions.
			PacketFragment rawFragment = new PacketFragment(data, offset + headerOffset + sampleHeaderLength, length - (headerOffset + sampleHeaderLength));
			
			currentPacket.addFragment(rawFragment);
			fragmentCount++;
			
			// Passing the packet's timecode lets the RTCP handler track the smallest timecode
			// seen.
			boolean timeSyncReady = rtcpHandler.isTimeSyncReady(track,currentPacket.getTimecode());
			if (!timeSyncReady)
			{
				if (!timeSyncReady)
					checkRTCPMissingWarning();
			}
			else
			{
				long adjTimecode = rtcpHandler.convertTimeSyncTimecode(timestamp.get(),timescale);
				if (debugLog)
					currentPacket.setDebugLog(true);
				
				currentPacket.write(track,adjTimecode);
			}
			
			// A new packet is built for every RTP packet, whether or not this one was written.
			currentPacket = null;
			fragmentCount = 0;
			timecode = timestamp.get();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches("",824 / 138) + e.toString());
		}
	}

	@Override
	public void startup(RTPTrack track)
	{
		sdesEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(sdesEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	@Override
	public void shutdown(RTPTrack track)
	{
	}

	@Override
	public long getAdjTimecode(RTPTrack track)
	{
		// Returns -1 until a packet has been seen and time sync is ready.
		if (timecode != -1 && rtcpHandler.isTimeSyncReady(track,timecode))
			return rtcpHandler.convertTimeSyncTimecode(timecode, track.getTimescale());
		
		return -1;
	}
}
