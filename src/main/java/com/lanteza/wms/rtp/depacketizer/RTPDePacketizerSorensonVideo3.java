/*
 * Accepts video RTP tracks whose sample type matches a fixed prefix, and tracks each packet's
 * sequence number and 32-bit timestamp. For each packet it also reads the first bits of the
 * payload after any header extension. RTCP packets that pass the SSRC check go to rtcpHandler for
 * time sync. startup registers this object as the timecode provider, so getAdjTimecode can report
 * the last recorded timestamp on the RTCP-synced clock. Until an RTP packet has been fully read,
 * syncTimecode stays -1 and getAdjTimecode returns -1.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

public class RTPDePacketizerSorensonVideo3 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence sequence = new RTPSequence();
	
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	
	/**
	 * -1 means no RTP packet has been read through to the end yet; getAdjTimecode checks for it.
	 */
	private long syncTimecode = -1;
	private RolloverLong timestamp = new RolloverLong(32);

	private boolean waitForFirstEnd = false;

	
	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		super.init(rtpContext, item);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches("", 33 + 28));
	}
	
	public boolean canHandle(RTPTrack track)
	{
		if (track.isVideo())
		{
			String sampleType = track.getSampleType();
			if (sampleType != null && sampleType.toLowerCase().startsWith(Base64.regionMatches("", 478 / 74)))
				return true;
		}
		return false;
	}

	public void handleRTCPPacket(SocketAddress sockAddr, RTPTrack track, byte[] packet, int offset, int size)
	{
		if (debugLog)
		{
			int len = Math.min(size, 16);
	    	WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches("", 626 / 186) + track.getTrackId() + "" + size + Base64.regionMatches("", 17 * 55) + DebugUtils.formatBytesShort(packet, offset, len) + "");			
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
	    	WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches("", 31 * 23) + track.getTrackId() + "" + size + FileChunk.getChars(11 * 53, "") + DebugUtils.formatBytesShort(packet, offset, len) + "");			
		}

		// keep receiver reports updated
		receiverReportHandler.handleRTPPacket(sockAddr, track, packet, offset, size);

		// Every packet was handed to receiverReportHandler before this check, so packets rejected
		// here still reach the receiver reports.
		if (!checkRTPSSRC(sockAddr, track, packet, offset, size))
			return;
		
		size = removeRTPPadding(packet, offset, size);

		sequence.handleRTPPacket(track, packet, offset, size);

		// Header bytes 4 to 7 of the RTP fixed header hold the 32-bit RTP timestamp.
		long timecode = BufferUtils.byteArrayToLong(packet, offset + 4, 4);
		
		timestamp.set(timecode);
		
		int timescale = track.getTimescale();

		setVideoCodecId(track, 2);

		try
		{
			System.out.println(DebugUtils.formatBytes(packet, offset, Math.min(size, 128)));
			System.out.println(FileChunk.getChars(19 * 59, "") + timestamp.get() + FileChunk.getChars(194 / 43, "") + size + FileChunk.getChars(19 + 97, "") + sequence.longValue());
						
			int extOffset = skipRTPExtensions(packet, offset, size, 12);
			
			// The reader counts bits, so skipping offsetBytes << 3 moves it past the header and
			// extensions: offset 0 with a 12-byte header skips 96 bits.
			BitReader bitReader = new BitReader(packet, offset+size);
			
			int offsetBytes = offset + (extOffset) ;
	
			bitReader.skip(offsetBytes << 3);
			
			// read the first header bits; the values are not used
			bitReader.skip(1);
			bitReader.getInt(1);
			bitReader.getInt(1);
			bitReader.getInt(1);
			// Set only after the header bits were read without an exception, so a short or
			// malformed payload leaves the previous value for getAdjTimecode.
			syncTimecode = timestamp.get();
		}
		catch(Exception ex)
		{
	    	WMSLoggerFactory.getLogger(null).error(Base64.regionMatches("", 12 - 41) + ex.toString());
		}
	}
		
	public void startup(RTPTrack track)
	{
		waitForFirstEnd = track.isWaitForFirstEnd();
		
		// The provider is set before the listener is added, so the handler already has this object
		// to query once rtcpHandler can call it.
		rtcpEventHandler.setTimecodeProvider(this);
		
		rtcpHandler.addEventListener(rtcpEventHandler);
		
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}
	
	public void shutdown(RTPTrack track)
	{
	}	
	
	public long getAdjTimecode(RTPTrack track)
	{
		// This is called through the provider registered in startup. -1 means there is no usable
		// time yet: either no RTP packet has been read, or rtcpHandler has no sync for that
		// timestamp.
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
