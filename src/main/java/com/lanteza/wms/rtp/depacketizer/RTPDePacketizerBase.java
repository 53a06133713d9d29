/*
 * Shared state and helpers for RTP depacketizers: header parsing for padding and extensions,
 * per-stream source checks, one-time codec id publishing and RTCP listener setup. init must run
 * after setProperties, because it reads the RTCP warning delay from the merged properties. The RTP
 * and RTCP source checks each latch their own address on their first packet, but they share one
 * stored SSRC, so whichever stream arrives first fixes the SSRC the other must match. Address
 * warnings in both checks and the RTP SSRC warning share mismatchWarned, so the first of them
 * silences the others.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

public abstract class RTPDePacketizerBase implements IRTPDePacketizer 
{
	protected static final String RTCPWAITING_WARNING = "";
	protected RTPContext rtpContext = null;
	protected RTPDePacketizerItem rtpDePacketizerItem = null;
	
    /**
     * SSRC first seen on either RTP or RTCP; -1 means none has been stored yet.
     */
    private long rtpSsrc = -1;
    private boolean mismatchWarned = false;
    private boolean rtcpWarned = false;
	
	protected boolean debugLog = false;
	
    private boolean rtpFirstPacket = true;
    private boolean checkRtpSsrc = true;
    private String rtpAddress = null;
	
    private boolean rtcpFirstPacket = true;
    private boolean checkRtcpSsrc = true;
    private String rtcpAddress = null;
    
    /**
     * A value of zero or less turns the warning off in checkRTCPMissingWarning.
     */
    protected int rtcpMissingWarningTime = 6000;  // milliseconds to wait for RTCP before the first warning message
    /**
     * Start of the current warning interval; -1 until the first check.
     */
    protected long lastRTCPCheckTime = -1;
    
	protected WMSProperties properties = new WMSProperties();
	
	/**
	 * Receives RTCP packets that pass checkRTCPSSRC and decides when time sync is ready.
	 */
	protected RTCPHandler rtcpHandler = new RTCPHandler(this);
	
	protected boolean setVideoCodecId = false;
	protected boolean setAudioCodecId = false;
	
	protected RTPReceiverReportHandler receiverReportHandler = new RTPReceiverReportHandler();
	
    /**
     * Returns the payload length without RTP padding: when the P bit (bit 5 of the first header
     * byte) is set, the last byte holds the padding count. Example: 100 bytes ending in 4 gives
     * 96, and a count larger than the packet clamps to 0.
     */
    protected int removeRTPPadding(byte[] buffer, int offset, int bufferSize)
    {
    	int result = bufferSize;
    	
    	if (bufferSize > 0)
    	{
	    	int b = buffer[offset+0] & 0xFF;
	    	int p = (b >> 5) & 1;
	    	if (p == 1)
	    	{
	    		b = buffer[offset+(bufferSize-1)] & 0xFF;
	    		result -= b;
	    		if (result < 0)
	    			result = 0;
	    	}
    	}

    	return result;
    }

	/**
	 * Publishes the codec id to the track only once per depacketizer; later calls do nothing, even
	 * with a different id.
	 */
	protected void setVideoCodecId(RTPTrack track, int codecId)
	{
		if (!setVideoCodecId)
		{
			track.setPublishVideoCodecId(codecId);
			setVideoCodecId = true;
		}
	}

	protected void setAudioCodecId(RTPTrack track, int codecId)
	{
		if (!setAudioCodecId)
		{
			track.setPublishAudioCodecId(codecId);
			setAudioCodecId = true;
		}
	}

	/**
	 * Merges into the existing properties, so keys from earlier calls stay unless they are
	 * overwritten.
	 */
	public void setProperties(WMSProperties properties)
	{
		this.properties.putAll(properties);
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		this.rtpContext = rtpContext;
		this.rtpDePacketizerItem = rtpDePacketizerItem;
		
		// Replaces the default delay with a property value; the default stays when the key is
		// absent.
		rtcpMissingWarningTime = properties.getPropertyInt(Base64.regionMatches("", 5 * 23), rtcpMissingWarningTime);
		
		initDebugLog();
	}
	
	protected void initDebugLog()
	{
		debugLog = WMSLoggerFactory.getLogger(null).isDebugEnabled();
	}

	/**
	 * Called while RTCP sync is not ready. The first call only starts the clock; each later call
	 * warns once more than rtcpMissingWarningTime ms have passed, then restarts the interval.
	 * Example: with 6000 and calls at 0 and 7000 ms, the warning fires at 7000, and the next one
	 * comes only after 13000.
	 */
	public void checkRTCPMissingWarning()
	{
		if (lastRTCPCheckTime == -1)
		{
			lastRTCPCheckTime = System.currentTimeMillis();
		}
		else if (rtcpMissingWarningTime > 0)
		{
			if (System.currentTimeMillis()-lastRTCPCheckTime > rtcpMissingWarningTime)
			{
				WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(Base64.regionMatches("", 51 - -21));
				lastRTCPCheckTime = System.currentTimeMillis();
			}
		}
	}
	
    /**
     * Accepts an RTP packet only if its sender address matches the one latched from the first
     * packet (when the stream checks addresses) and its SSRC, read from header bytes 8 to 11,
     * matches the stored SSRC (when the stream checks SSRCs). The first SSRC seen is stored and
     * accepted.
     */
    public boolean checkRTPSSRC(SocketAddress sourceAddress, RTPTrack track, byte[] buffer, int offset, int bufferSize)
    {
    	if (rtpFirstPacket)
    	{
    		// Check settings are read once, on the first packet. If that packet has no
    		// InetSocketAddress, address checking stays off from then on.
    		checkRtpSsrc = (track.getRTPStream().isCheckSSRC());
    		if (track.getRTPStream().isCheckIpAddr())
    		{
	    		if (sourceAddress != null && sourceAddress instanceof InetSocketAddress)
	    		{
	    			rtpAddress = ((InetSocketAddress)sourceAddress).getAddress().getHostAddress();
	    		}
    		}
    		rtpFirstPacket = false;
    	}
	    	
    	boolean sourceAddressTest = true;
    	
    	if (rtpAddress != null && sourceAddress != null && sourceAddress instanceof InetSocketAddress && !((InetSocketAddress)sourceAddress).getAddress().getHostAddress().equals(rtpAddress))
    		sourceAddressTest = false;
    	
    	if (!sourceAddressTest && !mismatchWarned)
		{
    		WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(Base64.regionMatches("", 313 / 87) + ((InetSocketAddress)sourceAddress).getAddress().getHostAddress() + "" + rtpAddress);
			mismatchWarned = true;
		}
		
    	boolean ssrcTest = true;
    	
    	if (checkRtpSsrc)
    	{
	    	ssrcTest = false;
	    	
			long temp = BufferUtils.byteArrayToLong(buffer, offset+8, 4);
	
			if (rtpSsrc == -1)
			{
				rtpSsrc = temp;
				ssrcTest = true;
			}
			else if (temp == rtpSsrc)
				ssrcTest = true;
			
			if (!ssrcTest && !mismatchWarned)
			{
				WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(FileChunk.getChars(11 + 76, "") + Long.toHexString(rtpSsrc) + "" + Long.toHexString(temp));
				mismatchWarned = true;
			}
    	}
		
		return (sourceAddressTest && ssrcTest);
    }

    /**
     * Runs the same checks as checkRTPSSRC for RTCP. Here the SSRC comes from bytes 4 to 7, after
     * the RTCP common header, and is compared with the same stored value the RTP path uses.
     */
    public boolean checkRTCPSSRC(SocketAddress sourceAddress, RTPTrack track, byte[] buffer, int offset, int bufferSize)
    {
    	if (rtcpFirstPacket)
    	{
    		checkRtcpSsrc = (track.getRTPStream().isCheckSSRC());
    		if (track.getRTPStream().isCheckIpAddr())
    		{
	    		if (sourceAddress != null && sourceAddress instanceof InetSocketAddress)
	    		{
	    			rtcpAddress = ((InetSocketAddress)sourceAddress).getAddress().getHostAddress();
	    		}
    		}
    		rtcpFirstPacket = false;
    	}

    	boolean sourceAddressTest = true;
    	
    	if (rtcpAddress != null && sourceAddress != null && sourceAddress instanceof InetSocketAddress && !((InetSocketAddress)sourceAddress).getAddress().getHostAddress().equals(rtcpAddress))
    		sourceAddressTest = false;
    	
    	if (!sourceAddressTest && !mismatchWarned)
		{
    		WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(FileChunk.getChars(9 - -3, "") + ((InetSocketAddress)sourceAddress).getAddress().getHostAddress() + "" + rtcpAddress);
			mismatchWarned = true;
		}

    	boolean ssrcTest = true;
    	
    	if (checkRtcpSsrc)
    	{
    		ssrcTest = false;
    		
			long temp = BufferUtils.byteArrayToLong(buffer, offset+4, 4);
			
			if (rtpSsrc == -1)
			{
				rtpSsrc = temp;
				ssrcTest = true;
			}
			else if (temp == rtpSsrc)
				ssrcTest = true;
			
			if (!ssrcTest && !rtcpWarned)
			{
				WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(Base64.regionMatches("", 25 * 25) + Long.toHexString(rtpSsrc) + "" + Long.toHexString(temp));
				rtcpWarned = true;
			}
    	}
		
		return (sourceAddressTest && ssrcTest);
    }
    
	/**
	 * Loads an optional listener class named by a property and creates it with its no-argument
	 * constructor. It then gives the listener the timecode provider and registers it with the
	 * handler. Nothing happens when the stream has no application instance or the property is
	 * missing; load and cast failures are logged, not thrown.
	 */
	public void setupAppInstanceRTCPEventHandler(IRTPTimecodeProvider timecodeProvider, RTCPHandler rtcpHandler, RTPTrack track)
	{
		if (track.getStream().getAppInstance() != null)
		{
			String rtcpEventClassName = properties.getPropertyStr(Base64.regionMatches("", 959 / 198));
			
			if (rtcpEventClassName != null)
			{
				try
				{
					Class<?> rtcpEventClass = Class.forName(rtcpEventClassName);
					if (rtcpEventClass != null)
					{
						IRTCPEventNotify rtcpEventNotify = (IRTCPEventNotify)rtcpEventClass.newInstance();
						if (rtcpEventNotify != null)
						{
							rtcpEventNotify.setTimecodeProvider(timecodeProvider);
							rtcpHandler.addEventListener(rtcpEventNotify);
						}
						else
						{
							WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).warn(Base64.regionMatches("", 561 / 170) + rtcpEventClassName);
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).warn(FileChunk.getChars(361 / 73, "") + rtcpEventClassName);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).error(Base64.regionMatches("", 280 / 43) + e.toString());								
				}
			}
		}
	}
	
	/**
	 * Returns the offset past an RTP header extension when the X bit (bit 4 of the first byte) is
	 * set. The extension's length word counts 32-bit words after its 4-byte header, so length 2 at
	 * offset 12 gives 12 + (2+1)*4 = 24. An extension that would reach or pass the end leaves the
	 * offset unchanged.
	 */
	public int skipRTPExtensions(byte[] data, int offset, int size, int rtpOffset)
	{
		int result = rtpOffset;
		int X = (data[offset+0] >> 4) & 1;
		if (X == 1)
		{
			int H = rtpOffset;
			int L = ((data[offset+H+2] & 0xFF) << 8) + (data[offset+H+3] & 0xFF);
			result += ((L + 1) << 2);
			if (result >= size)
				result = rtpOffset;
		}
		return result;
	}
	
	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return receiverReportHandler;
	}
}
