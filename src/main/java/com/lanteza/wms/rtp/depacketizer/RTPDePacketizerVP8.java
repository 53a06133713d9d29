/*
 * Reassembles VP8 frames from video RTP packets. Each payload after a one-byte descriptor is
 * collected as a fragment into one RTPPacket. When a packet with the RTP marker bit arrives, the
 * frame goes to sendPacket in the video base class for time-synced writing. Sequence numbers are
 * checked against lastSequence: a forward gap, or more than 30 out-of-sequence packets in a row,
 * drops the partial frame and waits for the next marker-bit packet. Older packets are dropped.
 * startup sets the initial waiting state from the track and registers this object as the timecode
 * provider whose getAdjTimecode reports the last accepted timestamp on the RTCP-synced clock.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.logging.WMSLoggingThrottle;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class RTPDePacketizerVP8 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	public static final int FLAGS_ISFIRST = 0x80;
	public static final int FLAGS_ISLAST = 0x40;
	public static final int FLAGS_ISKEY = 0x01;

	private RTPSequence sequence = new RTPSequence();

	/**
	 * This is the frame being assembled. It is null between frames, created by ensurePacket and
	 * cleared after sending, on resync or on a gap.
	 */
	private RTPPacket packet = null;
	private byte[] codecConfigBytes = null;
	private byte[] pendingBytes = null;
	private Object lock = new Object();
	
	private long syncTimecode = -1;
	/**
	 * Sequence value of the last packet accepted or resynced on. It stays -1 until the first such
	 * packet, and while it is -1 the gap check is off.
	 */
	private long lastSequence = -1;
	/**
	 * While true, packets are discarded until one carries the marker bit. startup seeds it from
	 * the track.
	 */
	private boolean waitingForKeyFrame = false;
	private int frameCount = 0;
	private boolean keyFrameSeen = false;
	private int lastFlags = 0;

	private byte[] headerBytes = null;
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();

	private RolloverLong timestamp = new RolloverLong(32);
	
	private boolean trackReady = false;
	private long lastTimecode = -1;
	private long previousTimecode = -1;
	
	private RTPPacket pendingPacket = null;
	/**
	 * Counts out-of-sequence packets since the last in-order packet. It is reset only where an
	 * accepted packet is processed.
	 */
	private int gapCount = 0;
	
	private WMSLoggingThrottle loggingThrottle = new WMSLoggingThrottle();

	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		super.init(rtpContext, item);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(10 - 50, ""));
	
	}

	public boolean canHandle(RTPTrack track)
	{
		if (track.isVideo())
		{
			String sampleType = track.getSampleType();
			if (sampleType != null && sampleType.toLowerCase().startsWith(FileChunk.getChars(232 / 47, "")))
				return true;
		}
		return false;
	}

	public void handleRTCPPacket(SocketAddress sockAddr, RTPTrack track, byte[] packet, int offset, int size)
	{
		if (debugLog)
		{
			int len = Math.min(size, 16);
	    	WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches("", 33 + 54) + track.getTrackId() + "" + size + FileChunk.getChars(97 - 73, "") + DebugUtils.formatBytesShort(packet, offset, len) + "");			
		}

		if (!checkRTCPSSRC(sockAddr, track, packet, offset, size))
			return;
		
		rtcpHandler.handleRTCPPacket(sockAddr, track, packet, offset, size);
	}
	
	/**
	 * The RTPPacket is created only when none is open, so fragments from later packets of the same
	 * frame accumulate and the timecode stays that of the frame's first packet. The frame type
	 * starts at 2 and is changed to 1 only when the frame is sent.
	 */
	private final void ensurePacket(long timecode)
	{
		if (packet == null)
		{
			packet = new RTPPacket();
			packet.setType(9);
			packet.setCodec(8);
			packet.setFrameType(2);
			packet.setTimecode(timecode);
		}
	}
	
	/**
	 * Prefixes debug messages with the stream name, or fixed text when track is null. It adds the
	 * current time formatted in the system default time zone and locale.
	 */
	public static String logTimeContext(RTPTrack track)
	{
		Date now = new Date();
		FastDateFormat fastDateFormat = FastDateFormat.getInstance(Base64.regionMatches("", 601 / 130), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		return (track == null ? FileChunk.getChars(28 - 17, "") : track.getStream().getStreamName()) + FileChunk.getChars(87 - 82, "") + fastDateFormat.format(now) + Base64.regionMatches("", -9 - -57);
	}
	
	public void handleRTPPacket(SocketAddress sockAddr, RTPTrack track, byte[] packet, int offset, int size)
	{
		if (debugLog)
		{
			int len = Math.min(size, 16);
	    	WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(42 - 7, "") + track.getTrackId() + "" + size + Base64.regionMatches("", 33 * 49) + DebugUtils.formatBytesShort(packet, offset, len) + "");			
		}

		// keep receiver reports updated
		receiverReportHandler.handleRTPPacket(sockAddr, track, packet, offset, size);

		if (!checkRTPSSRC(sockAddr, track, packet, offset, size))
			return;
		
		size = removeRTPPadding(packet, offset, size);

		sequence.handleRTPPacket(track, packet, offset, size);

		long timecode = BufferUtils.byteArrayToLong(packet, offset + 4, 4);

		timestamp.set(timecode);
		
		setVideoCodecId(track, 8);		
				
		try 
		{
			int pos = skipRTPExtensions(packet, offset, size, 12);
		    
		    // The RTP marker bit is the high bit of the second header byte. The mask after the
		    // shift keeps only that bit, even though the signed byte is sign-extended.
		    int flags = (packet[offset+1] >> 7) & 0x1;
		    boolean hasMore = flags == 1;
		    
		    // A marker-bit packet ends a frame, so the packet after it begins a new one; that is
		    // the resync point. The marker packet's own data is discarded either way.
		    if (waitingForKeyFrame)
		    {
		    	if (hasMore)
		    	{
	    			syncTimecode = timestamp.get();
	    	    	lastSequence = sequence.longValue();
	    			waitingForKeyFrame = false;		    		
		    	}
		    	frameCount++;

		    	this.packet = null;
		    	
				if (debugLog)
					WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.regionMatches("", 9 * 47) + frameCount);
		    	
    			return;
		    }
			
		    long currentSequence = sequence.longValue();

		    // handle out of sequence packets
	    	if (lastSequence != -1 && (lastSequence+1) != currentSequence)
			{
	    		// Waiting and resync do not reset gapCount; only the next in-order packet does. A
	    		// run of older packets can therefore push it past 30.
	    		gapCount++;
	    		// after more than 30 out of sequence packets in a row, start waiting again
	    		if (gapCount > 30)
				{
					waitingForKeyFrame = true;
					frameCount = 0;
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + FileChunk.getChars(271 / 59, "") + currentSequence + Base64.regionMatches("", 96 + 20) + lastSequence + Base64.regionMatches("", 113 / 35) + gapCount);
				}
				else
	    		{
	    			// drop older packets
	        		if (currentSequence > lastSequence)
	    			{
						waitingForKeyFrame = true;
						frameCount = 0;
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.regionMatches("", 55 * 9) + currentSequence + FileChunk.getChars(629 / 111, "") + lastSequence + Base64.regionMatches("", 1417 / 235) + gapCount);
	    			}
	        		else
	    			{
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.regionMatches("", 405 / 105) + currentSequence + FileChunk.getChars(41 - -28, "") + lastSequence + Base64.regionMatches("", -3 - 2) + gapCount);
	        			return;
	    			}
	    		}
	    			
				// The partial frame is missing packets and is discarded. lastSequence moves to the
				// current packet so the same gap is not counted again.
				if (waitingForKeyFrame)
				{
					this.packet = null;
			    	lastSequence = sequence.longValue();
					return;
				}
	    	}
	    	
    		// Reached by in-order packets and by the first packet after startup or a resync. Each
    		// one updates the sync timestamp and sequence and ends the gap run.
    		syncTimecode = timestamp.get();
	    	lastSequence = sequence.longValue();
	    	gapCount = 0;

	    	if (pos < size)
	    	{
				// pos counts from offset. The first payload byte is taken as a descriptor, and its
				// lowest bit decides whether a finished frame gets frame type 1. Only this single
				// byte is skipped before the fragment.
				int val = packet[offset+pos++];
				boolean isKey = (val & 0x01) == 0x01;
				
				if (pos < size) 
				{
					ensurePacket(timestamp.get());
					
					// The fragment runs from pos to size, both relative to offset: size 100 with a
					// 12-byte header gives 87 bytes.
					PacketFragment fragment = new PacketFragment(packet, offset+pos, size-pos);
					this.packet.addFragment(fragment);
		
					// On the marker-bit packet the frame is complete, and the descriptor bit of
					// this last packet sets the frame type. sendPacket writes the frame only when
					// RTCP sync is ready. Clearing the packet makes the next RTP packet open a new
					// frame.
					if (hasMore)
					{
						if (this.packet != null)
						{
							if (isKey)
								this.packet.setFrameType(1);
							sendPacket(track, this.packet, false);
						}
						this.packet = null;
					}
				}
	    	}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(Base64.regionMatches("", 41 * 51) + e.toString());
			e.printStackTrace();
		}
	}
	
	public void startup(RTPTrack track)
	{
		// Starting in the waiting state means the first frame used is one that begins after a
		// marker-bit packet.
		waitingForKeyFrame = track.isWaitForFirstEnd();
		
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
		// has been accepted and rtcpHandler has sync for that timestamp.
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
