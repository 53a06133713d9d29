/*
 * Turns each audio RTP packet whose sample type matches a fixed prefix into one RTPPacket of codec
 * 11. It writes that packet with a timecode converted through RTCP time sync. handleRTCPPacket
 * feeds sender reports to rtcpHandler, and handleRTPPacket then asks rtcpHandler whether sync is
 * ready. Until it is, each packet is built, a missing-RTCP warning is checked, and the packet is
 * discarded. The last timestamp is kept in syncTimecode, so getAdjTimecode, registered as the
 * timecode provider in startup, can report it on the synced clock.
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

public class RTPDePacketizerSpeex extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();

	private RTPSequence sequence = new RTPSequence();

	private long syncTimecode = -1;;
	private RolloverLong timestamp = new RolloverLong(32);
	
	private RTPPacket packet = null;
	private int packetCount = 0;
	/**
	 * It starts true, so the warning about a timescale other than 16000 is logged on the first
	 * such packet. It is then cleared for the rest of this instance's life.
	 */
	private boolean timescaleWarned = true;

	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		super.init(rtpContext, item);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches("", -28 - 5));
	
	}
		
	public boolean canHandle(RTPTrack track)
	{
		if (track.isAudio())
		{
			String sampleType = track.getSampleType();
			if (sampleType != null && sampleType.toLowerCase().startsWith(Base64.regionMatches("", 743 / 191)))
				return true;
		}
		return false;
	}

	public void handleRTCPPacket(SocketAddress sockAddr, RTPTrack track, byte[] packet, int offset, int size)
	{
		if (debugLog)
		{
			int len = Math.min(size, 16);
	    	WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches("", 384 / 57) + track.getTrackId() + "" + size + FileChunk.getChars(53 - 57, "") + DebugUtils.formatBytesShort(packet, offset, len) + "");			
		}

		if (!checkRTCPSSRC(sockAddr, track, packet, offset, size))
			return;

		// handle sender reports for time sync
    	rtcpHandler.handleRTCPPacket(sockAddr, track, packet, offset, size);
	}


	public void handleRTPPacket(SocketAddress sockAddr, RTPTrack track, byte[] packet, int offset, int size)
	{
		if (debugLog)
		{
			int len = Math.min(size, 16);
	    	WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches("", 96 + 105) + track.getTrackId() + "" + size + Base64.regionMatches("", -50 - 57) + DebugUtils.formatBytesShort(packet, offset, len) + "");			
		}

		// keep receiver reports updated
		receiverReportHandler.handleRTPPacket(sockAddr, track, packet, offset, size);

		// Every packet was given to receiverReportHandler above, so packets failing the SSRC check
		// still reach the receiver reports.
		if (!checkRTPSSRC(sockAddr, track, packet, offset, size))
			return;

		size = removeRTPPadding(packet, offset, size);

		sequence.handleRTPPacket(track, packet, offset, size);

		// Header bytes 4 to 7 of the RTP fixed header hold the 32-bit RTP timestamp.
		long timecode = BufferUtils.byteArrayToLong(packet, offset + 4, 4);
		
		timestamp.set(timecode);
		
		int timescale = track.getTimescale();
		int channels = track.getChannelCount();
		
		setAudioCodecId(track, 11);

		try
		{
			int extOffset = skipRTPExtensions(packet, offset, size, 12);

			if (this.packet == null)
			{
				this.packet = new RTPPacket();
				this.packet.setType(8);
				this.packet.setCodec(11);

				// Frame type is 2 plus the channel count minus one: mono gives 2, stereo gives 3.
				int frameType = 2;
				frameType += channels-1;
				
		    	if (timescale != 16000 && timescaleWarned)
		    	{
					WMSLoggerFactory.getLogger(null).warn(FileChunk.getChars(22 + 81, ""));
		    		timescaleWarned = false;
		    	}
				
				this.packet.setFrameType(frameType);
				this.packet.setTimecode(timestamp.get());
			}

			int offset2 = 0;
			
			// count trailing 0xff/0x7f bytes, stopping at 0x7f
			int trailer = 0;
			// Only the last two payload bytes are checked. Endings 0xff 0xff give 2, a final 0x7f
			// gives 1, and 0x7f 0xff gives 2 because the scan stops right after counting a 0x7f.
			// Endings such as 0x12 0x34 give 0.
			for(int i = 1; i < 3; i++)
			{
				if (packet[offset+size-i] == (byte)0xff || packet[offset+size-i] == (byte)0x7f)
				{
					trailer++;
					if (packet[offset+size-i] == (byte)0x7f)
						break;
				}
				else
				{
					break;
				}
			}
			
			// extOffset counts from offset, so the fragment starts at the first payload byte. Its
			// length drops the header, extensions and trailer: size 40 with a 12-byte header and 1
			// trailer byte gives 27 bytes.
			PacketFragment fragment = new PacketFragment(packet, offset+extOffset+offset2, size-(extOffset+offset2)-trailer);			
			
			this.packet.addFragment(fragment);
			
			packetCount++;
			
			// if sync is enabled and the rtcp report is ready, send data
			boolean timeSyncReady = rtcpHandler.isTimeSyncReady(track, this.packet.getTimecode());
			
			// Without RTCP sync the RTP timestamp cannot be mapped to a stream time, so the packet
			// is not written. It is dropped by the reset below.
			if (!timeSyncReady)
			{
				if (!timeSyncReady)
					checkRTCPMissingWarning();
			}
			else
			{
				long adjTimecode = rtcpHandler.convertTimeSyncTimecode(timestamp.get(), timescale);
				if (debugLog)
					this.packet.setDebugLog(true);

				this.packet.write(track, adjTimecode);
			}			

			// This reset happens on every call that gets this far, written or not, so the next RTP
			// packet starts a new RTPPacket with its own timecode.
			this.packet = null;
			packetCount = 0;
			syncTimecode = timestamp.get();
		}
		catch(Exception ex)
		{
	    	WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches("", 51 - -12) + ex.toString());
		}
	}

	public void startup(RTPTrack track)
	{
		rtcpEventHandler.setTimecodeProvider(this);
		
		rtcpHandler.addEventListener(rtcpEventHandler);
		
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}
	
	public void shutdown(RTPTrack track)
	{
	}	
	
	public long getAdjTimecode(RTPTrack track)
	{
		// This is called through the provider registered in startup. It returns -1 until a packet
		// has been handled and rtcpHandler has sync for that timestamp.
		if (syncTimecode == -1)
			return -1;

		// convert only once the rtcp report is ready
		if (rtcpHandler.isTimeSyncReady(track, syncTimecode))
		{
			return rtcpHandler.convertTimeSyncTimecode(syncTimecode, track.getTimescale());
		}
		
		return -1;
	}

}
