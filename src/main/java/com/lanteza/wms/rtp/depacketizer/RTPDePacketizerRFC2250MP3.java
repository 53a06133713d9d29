/*
 * Rebuilds MP3 audio frames from RTP packets and writes each complete frame to the track. Every
 * packet passes an SSRC check, loses its RTP padding and updates the sequence tracker and
 * timestamp. The fragment offset in its payload header then decides whether it starts a new frame
 * or continues the one in currentPacket. A frame start parses the MP3 header to learn how many
 * bytes the frame needs, and a continuation is appended only while sequence numbers stay
 * consecutive. The frame is written once enough bytes are buffered and RTCP time sync is ready.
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

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class RTPDePacketizerRFC2250MP3 extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTCPEventHandlerGeneric genericRtcpHandler = new RTCPEventHandlerGeneric();
	/**
	 * Its longValue is compared with lastSequence to detect a lost packet between fragments of one
	 * frame.
	 */
	private RTPSequence rtpSequence = new RTPSequence();
	
	/**
	 * Timestamp of the last packet handled, -1 until the first one; getAdjTimecode converts it.
	 */
	private long lastTimecode = -1;
	private RolloverLong timestamp = new RolloverLong(32);
	
	/**
	 * Frame under assembly, or null when none is in progress; its timecode comes from the packet
	 * that created it.
	 */
	private RTPPacket currentPacket = null;
	private long lastSequence = -1;
	/**
	 * Stays true until a packet with fragment offset 0 arrives, and is set again on a sequence
	 * gap, so continuation fragments are ignored until the next frame start.
	 */
	private boolean awaitingFrameStart = true;
	/**
	 * Bytes the current frame needs before it is written, or -1 when no frame header has been
	 * parsed.
	 */
	private int frameLength = -1;
	
	public RTPDePacketizerRFC2250MP3()
	{
		super();
	}
	
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		super.init(rtpContext, item);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(-56 + 82, "")); 
	}
	
	/**
	 * Matches only audio tracks whose lower-cased sample type starts with the expected prefix and
	 * whose rtpmap payload type is 14.
	 */
	public boolean canHandle(RTPTrack track)
	{
		if (track.isAudio())
		{
			String sampleType = track.getSampleType();
			if (sampleType != null && sampleType.toLowerCase().startsWith(FileChunk.getChars(-29 + 45, "")))
			{
				if (track.getRTPMapType() == 14)
				{
					return true;
				}
			}
		}
		
		return false;
	}
	
	public void handleRTCPPacket(SocketAddress address, RTPTrack track, byte[] data, int offset, int len)
	{
		if (debugLog)
		{
			int logLen = Math.min(len, 16);	// log at most the first 16 bytes
	    	WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches("", 727 / 116) + String.valueOf(track.getTrackId()) + "" + len + Base64.regionMatches("", 1549 / 236) + DebugUtils.formatBytesShort(data, offset, logLen) + "");            
		}
		
		// verify SSRC
		if (!checkRTCPSSRC(address, track, data, offset, len))
			return;
		
		this.rtcpHandler.handleRTCPPacket(address, track, data, offset, len);
	}
	
	/**
	 * Reuses the open frame if there is one, so its timecode stays that of the frame's first
	 * packet.
	 */
	private final RTPPacket getOrCreatePacket(long ts)
	{
		if (currentPacket == null)
		{
			currentPacket = new RTPPacket();
			currentPacket.setType(8);
			currentPacket.setCodec(2);
			currentPacket.setFrameType(15);
			currentPacket.setTimecode(ts);
		}
		
		return currentPacket;		
	}
	
	public void handleRTPPacket(SocketAddress address, RTPTrack track, byte[] data, int offset, int len)
	{
		if (debugLog)
		{
			int logLen = Math.min(len, 16);	// log at most the first 16 bytes
	    	WMSLoggerFactory.getLogger(null).info(Base64.regionMatches("", 29 * 53) + String.valueOf(track.getTrackId()) + "" + len + FileChunk.getChars(15 * 49, "") + DebugUtils.formatBytesShort(data, offset, logLen) + "");            
		}
	    
		// The receiver report handler sees every packet, including ones the SSRC check below
		// rejects.
		receiverReportHandler.handleRTPPacket(address, track, data, offset, len); 

	    // verify SSRC
	    if (!checkRTPSSRC(address, track, data, offset, len))
	    	return;				    	

	    // end of the payload without the RTP padding
	    int payloadEnd = removeRTPPadding(data, offset, len);
	    rtpSequence.handleRTPPacket(track, data, offset, payloadEnd);
	    int timescale = track.getTimescale();
	    
	    // Bytes 4 to 7 of the RTP header hold the 32-bit media timestamp.
	    long recvTimestamp = (BufferUtils.byteArrayToLong(data, offset + 4, 4));
	    this.timestamp.set(recvTimestamp);

	    setAudioCodecId(track, 2);
	    
	    int headerLen = 12;
	    try
	    {
	    	// The result is the payload start relative to offset; the payload opens with two bytes
	    	// that must be zero and a 2-byte fragment offset.
	    	int rtpHdrExtLen = skipRTPExtensions(data, offset, payloadEnd, headerLen);
	    	int p = rtpHdrExtLen;
	    	p += 2;	// skip the MBZ field
	    	int fragmentOffset = BufferUtils.byteArrayToInt(data, offset+p, 2);
	    	p += 2;

	    	RTPPacket rtpPacket = null;
	    	if (fragmentOffset > 0)
	    	{
	    		// continuation of a frame, only accepted while no packet was lost
	    		if (!awaitingFrameStart)
	    		{
	    			// Example: lastSequence 41 and this packet 43 means 42 was lost, so the
	    			// fragment is dropped and nothing more is written until a new frame start.
	    			if (rtpSequence.longValue() != (lastSequence + 1))
	    			{
	    				awaitingFrameStart = true;
	    			}
	    			else
	    			{
	    				rtpPacket = getOrCreatePacket(this.timestamp.get());

	    				rtpPacket.addFragment(new PacketFragment(data, offset+p, payloadEnd - p));
	    			}
	    		}
	    	}
	    	else
	    	{
	    		// A frame start abandons any incomplete frame still buffered.
	    		awaitingFrameStart = false;
	    		frameLength = -1;
	    		currentPacket = null;
	    		
	    		byte[] headerBytes = new byte[4];
	    		System.arraycopy(data, offset+p, headerBytes, 0, headerBytes.length);
	    		
	    		MP3HeaderData header = new MP3HeaderData();
	    		// A zero result is taken as no valid header, which leaves frameLength at -1, so
	    		// this frame is never written.
	    		int syncHeader = MP3BufferedDecoder.syncHeader((byte) 0, headerBytes, header);
	    		if (syncHeader != 0)
	    		{
	    			MP3BufferedDecoder.decodeHeader(syncHeader, 0, header);
	    			// Example: if calculateFrameSize reports 413, frameLength is 417, and the
	    			// frame is written once its fragments total at least 417 bytes.
	    			frameLength = MP3BufferedDecoder.calculateFrameSize(header) + 4;
	    			rtpPacket = getOrCreatePacket(this.timestamp.get());
	    			rtpPacket.addFragment(new PacketFragment(data, offset+p, payloadEnd - p));
	    		}
	    	}
	    		
	    	if (rtpPacket != null && frameLength != -1)
	    	{	
	    		// Sync is checked against the timecode of the frame's first packet.
	    		boolean timeSyncReady = rtcpHandler.isTimeSyncReady(track, currentPacket.getTimecode());
	    		if (!timeSyncReady)
	    		{
	    			// Without time sync the partial frame is dropped and a missing-RTCP warning
	    			// may be logged.
	    			currentPacket = null;
	    			frameLength = -1;

	    			if (!timeSyncReady)
	    				checkRTCPMissingWarning();							
	    		}
	    		else
	    		{
	    			// write the frame once all of its bytes have arrived
	    			if (rtpPacket.getSize() >= frameLength)
	    			{
	    				// Converts the timestamp of the packet that completed the frame, not the
	    				// timecode stored in rtpPacket.
	    				long adjustedTimestamp = rtcpHandler.convertTimeSyncTimecode(this.timestamp.get(), timescale);
												
	    				if (debugLog)
	    					rtpPacket.setDebugLog(true);
	    				rtpPacket.write(track, adjustedTimestamp);
					
	    				currentPacket = null;
	    				frameLength = -1;
	    			}
	    		}
	    	}

	    	// Updated for every packet that gets this far, including dropped fragments, so a gap
	    	// is reported only once.
	    	lastSequence = rtpSequence.longValue();
	    	lastTimecode = this.timestamp.get();
	    }
	    catch(Exception e)
	    {
	    	// If a packet throws, for example because its payload is shorter than 4 bytes, it is
	    	// logged and skipped, and lastSequence and lastTimecode keep their earlier values.
	    	WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(797 / 172, "") + e.toString());	    	
	    }
	}
	
	/**
	 * Makes this object the timecode source of the generic RTCP listener before registering it,
	 * then sets up the application-level RTCP handler.
	 */
	public void startup(RTPTrack track){
		genericRtcpHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(genericRtcpHandler);
		
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	public void shutdown(RTPTrack track)
	{
	}
	
	/**
	 * Returns -1 until a packet has been handled and time sync is ready for its timestamp.
	 */
	public long getAdjTimecode(RTPTrack track)
	{
		if (lastTimecode != -1)
		{
			if (rtcpHandler.isTimeSyncReady(track, lastTimecode) == true)
			{
				return rtcpHandler.convertTimeSyncTimecode(lastTimecode, track.getTimescale());
			}
		}
		
		return -1;
	}
}
