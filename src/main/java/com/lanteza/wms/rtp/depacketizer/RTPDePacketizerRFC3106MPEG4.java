/*
 * Rebuilds MPEG-4 video frames from RTP packets, collecting every packet with the same RTP
 * timestamp into currentPacket. When a packet with a different timestamp arrives, the buffered
 * frame is closed. The codec configuration is taken from the track's config bytes or, failing
 * that, extracted from the frame, and is written to the track once. Each later frame is formatted
 * and written with its timecode converted through RTCP time sync, and payload is buffered only
 * while time sync is ready.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.net.SocketAddress;

public class RTPDePacketizerRFC3106MPEG4 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence rtpSequence = new RTPSequence();
	
	private RTPPacket currentPacket = null;
	private boolean waitForFirstEnd = false;
	
	/**
	 * Timestamp of the last packet whose payload step finished without an exception;
	 * getAdjTimecode converts it.
	 */
	private long adjTimecode = -1;
	
	private RTCPEventHandlerGeneric genericRtcpHandler = new RTCPEventHandlerGeneric();
	
	private RolloverLong timestamp = new RolloverLong(32);
	/**
	 * The first frame closed is dropped unwritten, and this flag clears at that point.
	 */
	private boolean firstPacket = true;

	/**
	 * Kept once found and used to format every later frame.
	 */
	private byte[] codecConfig = null;
	private boolean codecConfigPending = true;

	public RTPDePacketizerRFC3106MPEG4()
	{
		super();
	}
	
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		super.init(rtpContext, item);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(1036 / 162, "")); 
	}

	/**
	 * Accepts any video track whose lower-cased sample type starts with the expected prefix; no
	 * payload type is checked.
	 */
	public boolean canHandle(RTPTrack track)
	{
		if (track.isVideo())
		{
			String sampleType = track.getSampleType();
			if (sampleType != null && sampleType.toLowerCase().startsWith(FileChunk.getChars(1005 / 215, "")))
				return true;
				
		}
		
		return false;
	}
	
	public void handleRTCPPacket(SocketAddress address, RTPTrack track, byte[] data, int offset, int len)
	{
		if (debugLog)
		{
			int logLen = Math.min(len, 16);	// log at most the first 16 bytes
	    	WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(32 - -15, "") + String.valueOf(track.getTrackId()) + "" + len + FileChunk.getChars(106 - 60, "") + DebugUtils.formatBytesShort(data, offset, logLen) + "");            
		}
		
		// verify SSRC
		if (!checkRTCPSSRC(address, track, data, offset, len))
			return;
		
		this.rtcpHandler.handleRTCPPacket(address, track, data, offset, len);
	}
	
	/**
	 * Reuses the open frame, so its timecode stays that of the frame's first packet.
	 */
	private final RTPPacket getOrCreatePacket(long ts)
	{
		if (currentPacket == null)
		{
			currentPacket = new RTPPacket();
			currentPacket.setType(9);
			currentPacket.setCodec(10);
			currentPacket.setFrameType(2);
			currentPacket.setTimecode(ts);
		}
		
		return currentPacket;
	}
	
	public void handleRTPPacket(SocketAddress address, RTPTrack track, byte[] data, int offset, int len)
	{
		if(debugLog)
		{
			int logLen = Math.min(len, 16);	// log at most the first 16 bytes
	    	WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches("", 576 / 122) + String.valueOf(track.getTrackId()) + "" + len + Base64.regionMatches("", 49 * 7) + DebugUtils.formatBytesShort(data, offset, logLen) + "");            
		}
		
	    receiverReportHandler.handleRTPPacket(address, track, data, offset, len); 

	    // validate SSRC
	    if (!checkRTPSSRC(address, track, data, offset, len))
	    	return;				    	
	    
	    // end of the payload without the RTP padding
	    int payloadEnd = removeRTPPadding(data, offset, len);
	    rtpSequence.handleRTPPacket(track, data, offset, payloadEnd);
	    int timescale = track.getTimescale();
	    
	    long recvTimestamp = (BufferUtils.byteArrayToLong(data, offset + 4, 4));
	    this.timestamp.set(recvTimestamp);
	    
	    setVideoCodecId(track, 10);
	    
		long recvTS = this.timestamp.get();
		// a new timestamp completes the previous frame
		if (currentPacket != null && currentPacket.getTimecode() != recvTS)
		{
			if (!firstPacket)
			{
				// Converts the closed frame's own timecode.
				long adjustedTimestamp = rtcpHandler.convertTimeSyncTimecode(currentPacket.getTimecode(), timescale);
				if (codecConfig == null)
				{
					if (codecConfig == null)
						codecConfig = track.getConfigBytes();
					
					if (codecConfig==null)
						codecConfig = MPEG4Utils.extractCodecBytes(currentPacket);
					
					if (codecConfig != null)
					{
						MPEG4CodecConfigInfo configInfo = MPEG4Utils.decodeConfigBytes(codecConfig, 0, codecConfig.length);
						if (configInfo != null)
							WMSLoggerFactory.getLogger(null).info(Base64.regionMatches("", -46 - 41) + configInfo.toString());
					}
				}

				if (codecConfig != null && codecConfigPending)
				{
					track.setCodecConfig(codecConfig);
					track.getStream().resetSentMetadataFlag();
					// Written at the frame's converted timecode, ahead of that frame.
					RTPUtils.writeCodecConfig(track, 10, adjustedTimestamp, codecConfig);
					codecConfigPending = false;
				}
				
				// The frame is written only if a configuration exists and formatting succeeded.
				boolean success = MPEG4Utils.formatPacket(currentPacket, codecConfig);
				if (codecConfig != null && success)
					currentPacket.write(track, adjustedTimestamp);
			}
			
			firstPacket = false;
			// The closed frame is dropped whether or not it was written.
			currentPacket = null;
		}
		
		if (this.currentPacket == null)
			this.currentPacket = getOrCreatePacket(recvTS);
	    
	    int headerLen = 12;
	    try
	    {
	    	int rtpHdrExtLen = skipRTPExtensions(data, offset, payloadEnd, headerLen);
	    	// No payload header is skipped here: everything after the RTP header and extensions is
	    	// frame data.
	    	int p = rtpHdrExtLen;

	    	if (this.currentPacket != null)
	    	{
	    		boolean timeSyncReady = rtcpHandler.isTimeSyncReady(track, this.currentPacket.getTimecode());
	    		if (!timeSyncReady)
	    		{
	    			if (!timeSyncReady)
	    				checkRTCPMissingWarning();
	    		}
	    		else
	    		{
	    			int fLen = payloadEnd-(p);
	    			if (fLen > 0)
	    				currentPacket.addFragment(new PacketFragment(data, offset+p, fLen));
	    		}
	    	}
	    	// Set only when no exception occurred, whereas the timestamp field above is updated
	    	// for every packet.
	    	adjTimecode = recvTS;
	    }
	    catch(Exception e)
	    {
	    	// The exception is logged and the packet's payload is dropped.
	    	WMSLoggerFactory.getLogger(null).error(Base64.regionMatches("", -53 + 100) + e.toString());	    	
	    }
	}
	
	/**
	 * Registers the generic RTCP listener with this object as its timecode source, then sets up
	 * the application-level RTCP handler.
	 */
	public void startup(RTPTrack track){
		this.waitForFirstEnd = track.isWaitForFirstEnd();
		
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
		if (adjTimecode != -1)
		{
			if (rtcpHandler.isTimeSyncReady(track, adjTimecode) == true)
			{
				return rtcpHandler.convertTimeSyncTimecode(adjTimecode, track.getTimescale());
			}
		}
		
		return -1;
	}
}
