/*
 * Parses incoming RTCP compound packets for a depacketizer, keeps the anchor that maps RTP
 * timestamps to stream milliseconds, and answers RTCP packets with receiver reports.
 * handleRTCPPacket walks every sub-packet: a sender report can set the sync anchor, and each
 * complete SDES chunk goes to registered listeners through notifyEventSDES. Depacketizers call
 * isTimeSyncReady before convertTimeSyncTimecode. The first decides, by AV sync method, when an
 * anchor exists, or falls back to RTP timecodes after a wait. The second rebases a timestamp
 * against that anchor, whose fields these synchronized methods share.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPPort;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class RTCPHandler
{
	public final static int RTCPPACKETTYPE_SR = 200;
	public final static int RTCPPACKETTYPE_SDES = 202;	
	
	/**
	 * Conversion anchor: syncTimestamp is the millisecond time mapped to syncTimecode, an RTP
	 * timestamp. A syncTimestamp of -1 means no anchor yet, and a syncOffset of -1 means the
	 * offset is recomputed on the next conversion.
	 */
	private long syncTimestamp = -1;
	private long syncTimecode = -1;
	private long syncOffset = -1;
	private List<IRTCPEventNotify> eventListeners = new ArrayList<IRTCPEventNotify>();
	/**
	 * Wall-clock time of the first isTimeSyncReady call that found no anchor; it starts the RTCP
	 * wait timeout.
	 */
	private long waitStartTime = -1;
	/**
	 * Smallest timecode passed to isTimeSyncReady so far, used as the base when falling back to
	 * RTP timecodes.
	 */
	private long firstTimecode = -1;

	private long lastSenderTime = -1;
	private long lastReceiverTime = -1;

	private RTPTrack syncTrack = null;
	private RolloverLong rolloverTimestamp = new RolloverLong(32);
	private boolean firstRTCPPacket = true;
	/**
	 * Whether handleRTCPPacket answers with receiver reports; decided on the first RTCP packet and
	 * changeable through setSendRTCPRR.
	 */
	private boolean sendRTCPRR = false;
	/**
	 * When set, receiver reports carry no report block.
	 */
	private boolean disableReceiverReports = false;
	private IRTPDePacketizer depacketizer = null;
	private boolean timecodeWarningPending = true;
	/**
	 * SSRC this handler writes into its own receiver reports, chosen at random once per handler.
	 */
	private long ssrc = 0;
	
	public RTCPHandler(IRTPDePacketizer depacketizer)
	{
		this.depacketizer = depacketizer;
		this.ssrc = new Random(System.currentTimeMillis()).nextLong();
	}
    /**
     * Builds a receiver report in a 32-byte buffer and sends it from the track's RTCP port to
     * addr. Without a report block it is 8 bytes. When the depacketizer's receiver report handler
     * fills in a block after the SSRC, the header is rewritten and the report grows to 32 bytes.
     * Failures are logged, not rethrown.
     */
    private final void sendReceiverReport(SocketAddress addr, RTPTrack track, byte[] data, int offset, int length, long srNTPTimestampLow48)
    {
    	try
    	{
	    	long ssrc = 0;
	    	// The incoming packet's SSRC at bytes 4 to 7 is used only in the first-report log
	    	// line.
	    	if (length >= 8)
	    		ssrc = BufferUtils.byteArrayToLong(data, offset+4, 4);
	    	
	    	RTPPort rtpPort = track.getRTCPPort();
	    	
	    	byte[] respData = new byte[32];
	    	int respOffset = 0;
	    	
	    	// Write the first response packet header
	    	respData[respOffset++] = (byte)0x80;
	    	// 0x80 is version 2 with report count zero, 0xC9 is packet type 201 (receiver report),
	    	// and length 1 means two 32-bit words, the 8 bytes written here.
	    	respData[respOffset++] = (byte)0xC9;
	    	respData[respOffset++] = (byte)0x00;
	    	respData[respOffset++] = (byte)0x01;
	    	
	    	// Write the data marker SSRC
	    	BufferUtils.longToByteArray(this.ssrc, respData, respOffset, 4);
	    	respOffset += 4;
	    	
	    	// report blocks
	    	boolean hasReportBlock = false;
	    	if (!disableReceiverReports && depacketizer != null)
	    	{
	    		RTPReceiverReportHandler receiverReportHandler = depacketizer.getReceiverReportHandler();
	    		if (receiverReportHandler != null)
	    			hasReportBlock = receiverReportHandler.fillInRTCP(respData,respOffset,srNTPTimestampLow48);
	    	}
	    	
	    	// Rewrite the header with one report block and the longer length field
	    	if (hasReportBlock)
	    	{
	    		// Report count 1 and length 7 give eight words: the 8 header and SSRC bytes plus
	    		// the 24-byte block, which fills the buffer exactly.
	    		respData[0] = (byte)0x81;
	    		respData[1] = (byte)0xC9;
	    		respData[2] = (byte)0x00;
	    		respData[3] = (byte)0x07;
	    		respOffset += 24;
	    	}
	    	
	    	if (this.firstRTCPPacket)
	    	{
	    		WMSLoggerFactory.getLogger(RTCPHandler.class).info(Base64.regionMatches("",41 * 15) + ssrc + "" + (rtpPort == null ? 0 : rtpPort.getInPort()) + "" + addr + "");
	    		this.firstRTCPPacket = false;
	    	}
	    	if (rtpPort != null)
	    		rtpPort.sendResponse(respData, 0, respOffset, addr);
    	}
    	catch(Exception e)
    	{
			WMSLoggerFactory.getLogger(RTCPHandler.class).error(FileChunk.getChars(269 / 80,"") + e.toString());
			e.printStackTrace();
    	}
    }	
	
	/**
	 * Processes one compound RTCP datagram. The first call picks the sync track and decides
	 * whether reports are sent: yes unless the RTP port is multicast, and depacketizer properties
	 * can override that and can disable report blocks. Parse errors are logged, and the receiver
	 * report still goes out afterwards. It carries the low 48 bits of this datagram's sender
	 * report NTP time, or -1 if there was none.
	 */
	public synchronized void handleRTCPPacket(SocketAddress addr, RTPTrack track, byte[] data, int offset, int length)
	{
		long srNTPTimestampLow48 = -1;
		
		if (syncTrack == null)
		{
			syncTrack = track;
			sendRTCPRR = true;
			RTPPort rtpPort = track.getRTPPort();
			if (rtpPort != null && rtpPort.isMulticast())
				sendRTCPRR = false;
			
			if (depacketizer != null)
			{
				WMSProperties props = depacketizer.getProperties();
				sendRTCPRR = props.getPropertyBoolean(FileChunk.getChars(21 * 55,""),sendRTCPRR);
				disableReceiverReports = props.getPropertyBoolean(FileChunk.getChars(823 / 123,""),disableReceiverReports);
			}
		}
		
		try
		{
			track.getRTPStream().touch();
				
			// walk through the compound RTCP packet
			int processed = 0;
			do
			{
				if (length - processed < 4)
					break;
				
				int reportCount = (data[offset + processed + 0] & 0x1F);
				int packetType = (data[offset + processed + 1] & 0xFF);
				int packetLength = ((data[offset+processed+2] & 0xFF) << 8) + (data[offset+processed+3] & 0xFF); 
				packetLength += 1; // convert length to write length;  
				// The length field counts 32-bit words minus one: a field of 6 gives 7 words, a
				// 28-byte sub-packet. packetEnd is clipped to the datagram, so an overstated
				// length cannot push reads past it.
				int packetSize = packetLength << 2; // to get the packet size
				int packetEnd = Math.min(processed + packetSize, length);
			
				synchronized (track.getRTPStream())
				{
					// A sender report holds a 64-bit NTP time at bytes 8 to 15 and the matching
					// RTP timestamp at 16 to 19, so it needs at least 20 bytes.
					if (packetType == RTCPPACKETTYPE_SR && packetEnd - processed >= 20)
					{
						byte[] ntpDateBytes = new byte[9];
						ntpDateBytes[0] = 0x00;	// To avoid negative values, put a zero byte in front so it is always positive
						System.arraycopy(data, offset + processed + 8, ntpDateBytes, 1, 8);
						
						srNTPTimestampLow48 = BufferUtils.byteArrayToLong(data, offset + processed + 8 + 2,6);
		
						BigInteger bi = new BigInteger(ntpDateBytes);
						BigDecimal bd = new BigDecimal(bi);
						BigDecimal bdOff = new BigDecimal(((double)0x100000000L));
						bd = bd.divide(bdOff);
						// The NTP value is 32.32 fixed point, so dividing by 2^32 gives seconds:
						// seconds 1 and fraction 0x80000000 give 1.5 s, or 1500 ms.
						long ntpTimeMS = Math.round(bd.doubleValue() * 1000);
						
						// get the rollover-fixed timestamp
						rolloverTimestamp.set(BufferUtils.byteArrayToLong(data, offset + processed + 16, 4));
						
						// Only AV sync method 1 takes its anchor from sender reports.
						if (track.getRTPStream().getAVSyncMethod() == 1)
						{
							setTimeSyncValues(track, ntpTimeMS, rolloverTimestamp.get());
						}
						
						WMSLoggerFactory.getLogger(RTCPHandler.class).debug(Base64.regionMatches("",11 * 3) + track.getTrackId() + Base64.regionMatches("",-53 - 6) + ntpTimeMS + Base64.regionMatches("",13 * 47) + rolloverTimestamp.get());
					}
					else if (packetType == RTCPPACKETTYPE_SDES)
					{
						int processedSDESCount = 0;
						int sdesCount = (data[offset + processed + 0] & 0x1F);
						WMSLoggerFactory.getLogger(RTCPHandler.class).debug(FileChunk.getChars(36 - -51,"")+sdesCount);
						
						// Skips the 4-byte SDES header; offsets here count from the start of this
						// sub-packet.
						processedSDESCount = 4;
						
						// Each chunk is a 4-byte SSRC followed by type, length and value items
						// ending in a type-0 byte. A chunk cut short by packetEnd stops the loop
						// without notifying listeners for it, and later chunks are skipped.
						for(int j=0;j<sdesCount;j++)
						{
							if (processed+processedSDESCount+4 > packetEnd)
								break;
							
							long ssrc = BufferUtils.byteArrayToLong(data, offset+processed+processedSDESCount, 4);
							processedSDESCount += 4;
							
							int sdesType = 0;
							int sdesLength = 0;
							String sdesValue;
							String sdesName = "";

							Map<String, String> dataList = new HashMap<String, String>();
							// Per-chunk count of item types, so a repeated type gets its own key
							// in dataList.
							HashMap<Integer, Integer> sdesTypeCount = new HashMap<Integer, Integer>();
							boolean complete = true;
							do
							{
								if (processed+processedSDESCount+1 > packetEnd)
								{
									complete = false;
									break;
								}
								sdesType = BufferUtils.byteArrayToInt(data, offset+processed+processedSDESCount, 1);
								processedSDESCount += 1;
								
								if (sdesType == 0)
								{
									// pad to the next 1,2,3,4
									if ((processedSDESCount % 4) != 0)
										processedSDESCount+=(4-(processedSDESCount % 4));
									
									break;
								}
								sdesName = this.getSDESItemName(sdesType, sdesTypeCount);

								sdesValue = "";
								if (processed+processedSDESCount+1 > packetEnd)
								{
									complete = false;
									break;
								}
								sdesLength = BufferUtils.byteArrayToInt(data, offset+processed+processedSDESCount, 1);
								processedSDESCount += 1;
								
								if (sdesLength > packetEnd - (processed+processedSDESCount))
								{
									complete = false;
									break;
								}

								if (sdesLength>0)
								{
									sdesValue = BufferUtils.byteArrayToString(data, offset+processed+processedSDESCount, sdesLength);
									processedSDESCount += sdesLength;
								}
								
								WMSLoggerFactory.getLogger(RTCPHandler.class).debug(FileChunk.getChars(53 * 39,"")+sdesName + "" + sdesValue);
								
								dataList.put(sdesName, sdesValue);						
							}
							while(processed+processedSDESCount < packetEnd);
							
							if (!complete)
								break;
							
							notifyEventSDES(track, ssrc, dataList);
						}
					}
				}
	
				// Advances by the declared size, not packetEnd, so a clipped last sub-packet ends
				// the loop.
				processed += packetSize;
			}
			while(processed < length);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTCPHandler.class).warn(FileChunk.getChars(40 + 34,"") + e.toString());
			e.printStackTrace();
		}
		
		if (isSendRTCPRR() && addr!= null)
		{
			this.sendReceiverReport(addr, track, data, offset, length, srNTPTimestampLow48);
		}
	}

	// Maps an SDES item type to a name; repeated types get a running index appended
	private final String getSDESItemName(int sdesType, Map<Integer, Integer> sdesTypeCount)
	{
		String sdesName = FileChunk.getChars(47 * 7,"");
		switch (sdesType)
		{
			case 1:
				sdesName = Base64.regionMatches("",53 * 37);
				break;
			case 2:
				sdesName = FileChunk.getChars(952 / 213,"");
				break;
			case 3:
				sdesName = Base64.regionMatches("",9 * 35);
				break;
			case 4:
				sdesName = FileChunk.getChars(35 * 17,"");
				break;
			case 5:
				sdesName = FileChunk.getChars(965 / 200,"");
				break;
			case 6:
				sdesName = Base64.regionMatches("",1249 / 214);
				break;
			case 7:
				sdesName = FileChunk.getChars(59 * 33,"");
				break;
			case 8:
				sdesName = FileChunk.getChars(59 * 33,"");
				break;
			default:
				sdesName = FileChunk.getChars(9 * 61,"") + sdesType;
				break;
		}
		
		// The first occurrence of a type keeps the bare name and stores count 0; the second
		// appends 1, the third 2, and so on.
		Integer sdesTypeI = new Integer(sdesType);
		Integer sdesTypeICount = sdesTypeCount.get(sdesTypeI);
		if (sdesTypeICount != null)
		{
			int index = sdesTypeICount.intValue();
			index++;
			sdesName += "" + index + "";
			sdesTypeCount.put(sdesTypeI, index);
		}
		else
			sdesTypeCount.put(sdesTypeI, 0);
		
		return sdesName;
	}
	
	/**
	 * Anchors the current wall-clock time to timecode ts; isTimeSyncReady uses this for AV sync
	 * method 2.
	 */
	public synchronized void setTimeSyncValuesNow(long ts)
	{
		syncTimestamp = System.currentTimeMillis();
		syncTimecode = ts;
		syncOffset = -1;
	}
	
	/**
	 * Zeroes the anchor, so convertTimeSyncTimecode returns the timecode scaled to milliseconds.
	 * Used for AV sync method 3 and for the fallback after the RTCP wait times out.
	 */
	public synchronized void setTimeSyncValuesRTPTimecode(long ts)
	{
		syncTimestamp = 0;
		syncTimecode = 0;
		syncOffset = 0;
	}
	
	/**
	 * Sets the anchor from a sender report's NTP milliseconds, keeping their low 33 bits, and its
	 * RTP timestamp. Only the first report sets it, unless the stream resyncs on each sender
	 * report.
	 */
	public synchronized void setTimeSyncValues(RTPTrack track, long ts, long tc)
	{
		if (this.syncTimestamp == -1 || track.getRTPStream().isResyncAudioVideoOnSR())
		{
			this.syncTimestamp = (ts & 0x1FFFFFFFFL);
			this.syncTimecode = tc;
			this.syncOffset = -1;
		}
	}
	
	/**
	 * For non-SR sync it creates an anchor on first use and is ready at once. For SR sync it is
	 * ready once a sender report has set the anchor. If a positive max RTCP wait passes after the
	 * first unready call, it switches the stream to method 3 instead.
	 */
	public synchronized boolean isTimeSyncReady(RTPTrack track, long timecode)
	{
		boolean timeSyncReady = false;
		if (firstTimecode == -1 || timecode < firstTimecode)
			this.firstTimecode = timecode;
		
		
		if (track.getRTPStream().isAVSyncNonSR())
		{
			int avSyncMethod = track.getRTPStream().getAVSyncMethod();
			
			if (syncTimestamp == -1)
			{
				if (avSyncMethod == 2)
					setTimeSyncValuesNow(timecode);
				else if (avSyncMethod == 3)
				{
					setTimeSyncValuesRTPTimecode(firstTimecode);
				}
			}
			timeSyncReady = true;
		}
		else
		{
			timeSyncReady = (syncTimestamp != -1);
			
			if (!timeSyncReady)
			{
				if (waitStartTime == -1)
					waitStartTime = System.currentTimeMillis();
				else
				{
					int maxWaitTime = track.getRTPStream().getMaxRTCPWaitTime();
					
					if (maxWaitTime > 0 && System.currentTimeMillis()-waitStartTime > maxWaitTime)
					{
						WMSLoggerFactory.getLogger(RTCPHandler.class).warn(FileChunk.getChars(456 / 79,""));
						track.getRTPStream().setAVSyncMethod(3);
						setTimeSyncValuesRTPTimecode(firstTimecode);
						timeSyncReady = true;
					}
				}
			}
		}
		return timeSyncReady;
	}
	
	/**
	 * Returns syncTimestamp + timecode*1000/timescale - syncTimecode*1000/timescale. With anchor
	 * 5000 ms at RTP 90000 and timescale 90000, timecode 180000 gives 5000 + 2000 - 1000 = 6000. A
	 * timescale of 0 or less is treated as 1000, with one warning per handler.
	 */
	public synchronized long convertTimeSyncTimecode(long timecode, long timescale)
	{
		if (timescale <= 0)
		{
			if (timecodeWarningPending )
			{
				WMSLoggerFactory.getLogger(RTCPHandler.class).warn(FileChunk.getChars(85 - 39,"")+timescale);
				timecodeWarningPending = false;
			}
			timescale = 1000;
		}
		
		if (syncOffset == -1)
		{
			// On first use, save the sync timecode converted to milliseconds as the offset
			syncOffset = Math.round(syncTimecode*1000.0/timescale);
		}
		
		return (syncTimestamp + ((timecode*1000)/timescale)) - syncOffset;
	}
	
	public void addEventListener(IRTCPEventNotify wel)
	{
		synchronized(eventListeners)
		{
			eventListeners.add(wel);
		}
	}

	public void removeEventListener(IRTCPEventNotify wel)
	{
		synchronized(eventListeners)
		{
			eventListeners.remove(wel);
		}
	}

	public void notifyEventSDES(RTPTrack track, long ssrc, Map<String, String> dataList)
	{
		// Listeners run on a copy taken under the lock, so a listener may add or remove listeners
		// during dispatch, and callbacks run without holding the list lock.
		List<IRTCPEventNotify> eventListeners = null;
		synchronized(this.eventListeners)
		{
			eventListeners = new ArrayList<IRTCPEventNotify>(this.eventListeners);
		}
		
		for(IRTCPEventNotify el : eventListeners)
			el.onSDES(track, ssrc, dataList);
	}
	
	class RTCPTests
	{
		long startValue = 0;
		long endValue = 0;
		public RTCPTests(long start, long end)
		{
			this.startValue = start;
			this.endValue = end;
		}
	};
	
	public boolean isSendRTCPRR()
	{
		return sendRTCPRR;
	}
	
	public void setSendRTCPRR(boolean value)
	{
		this.sendRTCPRR = value;
	}
}
