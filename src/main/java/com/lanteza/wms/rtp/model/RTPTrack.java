/*
 * Holds the state and transport plumbing for one RTP media track inside an RTPStream: codec
 * configuration, frame dimensions, track-info key/value pairs, and the UDP or interleaved ports
 * that carry its RTP and RTCP packets. The usual order of calls is announce (choose a
 * de-packetizer name), then setup (parse the transport header and create the de-packetizer or plan
 * ports), then bind via record or play, then unbind or shutdown. Most mutable fields are guarded
 * by the owning stream's lock, so the stream must be set before nearly any accessor is called.
 * Outgoing packets go through sendRTPMessage and sendRCTPMessage. Incoming packets arrive through
 * the two inner handler classes, which pass them to the de-packetizer.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.CodecConfigInfoUtils;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.rtsp.RTSPCore;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One track of an RTPStream. Guarded accessors lock on stream.getStreamLock(). The out-port
 * accessors lock on this instance instead, so the two groups do not exclude each other.
 */
public class RTPTrack
{
  /**
   * These are key names for the stream-info and track-info maps. They mirror attribute names
   * parsed from session descriptions.
   */
  public static final String STREAMINFO_SAMPLETYPE = "sample-type";
  public static final String STREAMINFO_TIMESCALE = "timescale";
  public static final String STREAMINFO_CHANNELCOUNT = "channel-count";
  public static final String STREAMINFO_PARAMETERSETS = "sprop-parameter-sets";
  public static final String STREAMINFO_CLIPRECT = "cliprect";
  public static final String STREAMINFO_CONFIG = "config";
  public static final String STREAMINFO_CONFIGURATION = "configuration";
  public static final String STREAMINFO_PROFILELEVELID = "profile-level-id";
  public static final String STREAMINFO_SESSIONCONNECTIONDATA = "connectiondata";
  public static final String STREAMINFO_AUXILIARYDATASIZELENGTH = "auxiliarydatasizelength";
  public static final String STREAMINFO_CONSTANTSIZE = "constantsize";
  public static final String STREAMINFO_CONSTANTDURATION = "constantduration";
  public static final String STREAMINFO_MAXDISPLACEMENT = "maxdisplacement";
  public static final String STREAMINFO_DEINTERLEAVEBUFFERSIZE = "de-interleavebuffersize";
  public static final String STREAMINFO_SIZELENGTH = "sizelength";
  public static final String STREAMINFO_INDEXLENGTH = "indexlength";
  public static final String STREAMINFO_INDEXDELTALENGTH = "indexdeltalength";
  public static final String STREAMINFO_CTSDELTALENGTH = "ctsdeltalength";
  public static final String STREAMINFO_DTSDELTALENGTH = "dtsdeltalength";
  public static final String STREAMINFO_RANDOMACCESSINDICATION = "randomaccessindication";
  public static final String STREAMINFO_STREAMSTATEINDICATION = "streamstateindication";
  /**
   * This is the default for samplesPerFrame, used until setSamplesPerFrame replaces it.
   */
  public static final int SAMPLES_PERFRAME = 1024;

  /**
   * These are payload type numbers this class exposes for callers that build or match rtpmap
   * entries. The class itself never reads them.
   */
  public static final int RTPMAPTYPE_MP3 = 14;
  public static final int RTPMAPTYPE_H264 = 96;
  public static final int RTPMAPTYPE_AAC = 97;

	/**
	 * The constructor always overwrites this initial value with its own argument.
	 */
	private String trackId = FileChunk.getChars(39 * 41, "");
	private RTPStream stream = null;
	/**
	 * Holds per-track attributes keyed by name. It is read and written only under the stream lock,
	 * and getTrackInfoKeys hands out a copy of the key set.
	 */
	private Map<String, String> trackInfo = new HashMap<String, String>();
	/**
	 * The track type code: 0 means a whole-stream track, 8 means audio and 9 means video, as
	 * tested by isStreamTrack, isAudio and isVideo.
	 */
	private int trackType = 0;
    /**
     * Values of 0 or below mean the dimension is not yet known. The getters then try
     * parseCodecDimensions before returning.
     */
    private int frameWidth = 0;
    private int frameHeight = 0;
    private int displayWidth = 0;
    private int displayHeight = 0;
  	/**
  	 * These handlers are created once per track and registered either on the UDP ports in bind or
  	 * with the session in attachToWMSSession.
  	 */
  	private HandleRTPMessage rtpMessageHandler = new HandleRTPMessage(this);
	private HandleRTCPMessage rtcpMessageHandler = new HandleRTCPMessage(this);
	private IRTPDePacketizer dePacketizer = null;
	private String dePacketizerName = null;
	private int timescale = 0;
	private int channelCount = 1;
	private String sampleType = "";
	private String announceData = "";
	/**
	 * When true, packets travel inside the RTSP connection rather than over UDP, and bind opens no
	 * ports.
	 */
	private boolean interleaved = false;
	/**
	 * Set only when setup picks the interleave channels itself. It makes getTransportStr append
	 * those channels to the reply.
	 */
	private boolean interleaveAutoAllocated = false;
	private byte[] codecConfig = null;
	/**
	 * The H.264 SPS and PPS units are filled either by setCodecConfig from an AVCC record or by
	 * extractCodecConfigFromTrackInfo from track info.
	 */
	private byte[] sps = null;
	private List<byte[]> pps = null;
	private int samplesPerFrame = SAMPLES_PERFRAME;
	/**
	 * Passed to the de-packetizer side through isWaitForFirstEnd. setup sets it to true only for
	 * non-interleaved multicast RTSP publishing.
	 */
	private boolean waitForFirstEnd = true;
	/**
	 * A null value defers to the stream's value in getHost and getOutHost.
	 */
	private String host = null;
	private String outHost = null;
    /**
     * Each track draws its own SSRC from the shared generator at construction, and setSSRC can
     * override it.
     */
    private long ssrc = 0L;
    private int maxPacketSize = 1438;
    private int rtpMapType = -1;
    private int mMapType = -1;
    private int bitrate = -1;
    private boolean logRTPWriteErrors = true;
    private boolean logRTCPWriteErrors = true;
    private RTPPort rtpPort = null;
    private RTPPort rtcpPort = null;
    /**
     * Holds the peer's RTP/RTCP destination ports. In interleaved mode the same fields hold the
     * channel numbers written into each frame header.
     */
    private int rtpOutPortNum = -1;
	private int rtcpOutPortNum = -1;
    /**
     * Local receive ports. A value of -1 means none is allocated. setup may set them to 0 so that
     * addPorts allocates a fresh pair.
     */
    private int rtpInPortNum = -1;
	private int rtcpInPortNum = -1;
    private int rtpTTL = 63;
    private int rtcpTTL = 63;
    /**
     * The address count and TTL come from the host line in extractCodecConfigFromTrackInfo and are
     * applied to the ports in bind.
     */
    private int rtpAddressCount = 1;
    private int rtcpAddressCount = 1;
    private boolean rtcpEnabled = true;
    private boolean rtpWrapped = true;
    /**
     * True when a stream-level RTPDestination replaces client-negotiated ports. bind then opens
     * nothing, and getTransportStr reports the destination.
     */
    private boolean usesRTPDestination = false;
    private String rtspSetupURL = null;
    
	/**
	 * Built lazily from the stream's out host and the out port. Once set it is never rebuilt, so
	 * later out-port changes do not affect it.
	 */
	private InetSocketAddress rtpOutAddress = null;
	private InetSocketAddress rtcpOutAddress = null;
	
    private IRTPPacketizer rtpPacketizer = null;
	
	/**
	 * Assigns a new SSRC immediately, so two tracks created in sequence get distinct values from
	 * the generator.
	 */
	public RTPTrack(String trackId)
	{
		this.trackId = trackId;
		this.ssrc = RTPSSRCGeneratorSingleton.getInstance().getNextSSRC();
	}
	
	public String getTrackId()
	{
		return trackId;
	}
	
	public void setTrackId(String trackId)
	{
		this.trackId = trackId;
	}
	
	public RTPStream getStream()
	{
		return stream;
	}
	
	public void setStream(RTPStream stream)
	{
		this.stream = stream;
	}
	
	/**
	 * The track-level value wins when set. Otherwise the stream's value is used, which requires
	 * stream to be non-null.
	 */
	public String getOutHost()
	{
		return (outHost == null ? stream.getOutHost() : outHost);
	}
	
	public void setOutHost(String outHost)
	{
		this.outHost = outHost;
	}
	
	public String getHost()
	{
		return (host == null ? stream.getHost() : host);
	}
	
	public void setHost(String host)
	{
		this.host = host;
	}
	
    /**
     * A type that is none of 0, 8 or 9 makes all three type tests false.
     */
    public boolean isStreamTrack()
    {
    	synchronized(stream.getStreamLock())
    	{
    		return (trackType == 0);
    	}
    }

    public boolean isAudio()
    {
    	synchronized(stream.getStreamLock())
    	{
    		return (trackType == 8);
    	}
    }

    public boolean isVideo()
    {
    	synchronized(stream.getStreamLock())
    	{
    		return (trackType == 9);
    	}
    }    
    
    public int getTrackType()
    {
    	synchronized(stream.getStreamLock())
    	{
    		return trackType;
    	}
    }
    
    public void setTrackType(int type)
    {
    	synchronized(stream.getStreamLock())
    	{
    		this.trackType = type;
    	}
    }
	
	/**
	 * The keys are copied under the lock, so callers can iterate the returned list while other
	 * threads change trackInfo.
	 */
	public List<String> getTrackInfoKeys()
	{
		List<String> keyList = new ArrayList<String>();
		
    	synchronized(stream.getStreamLock())
    	{
    		keyList.addAll(trackInfo.keySet());
    	}
    	
    	return keyList;
	}

    public void addTrackInfo(String key, String value)
    {
    	synchronized(stream.getStreamLock())
    	{
    		trackInfo.put(key, value);
    	}
    }
    
    public String getTrackInfo(String key)
    {
    	synchronized(stream.getStreamLock())
    	{
    		return trackInfo.get(key);
    	}
    }    
    
    /**
     * Returns -1 when the stream has no media stream. The same holds for getAudioCodecId.
     */
    public int getVideoCodecId()
    {
    	int id = -1;
    	IMediaStream mediaStream = stream.getStream();
    	if (mediaStream != null)
    	{
    		id = mediaStream.getPublishVideoCodecId();
    	}
    	return id;
    }

    public int getAudioCodecId()
    {
    	int id = -1;
    	IMediaStream mediaStream = stream.getStream();
    	if (mediaStream != null)
    	{
    		id = mediaStream.getPublishAudioCodecId();
    	}
    	return id;
    }     
    
    /**
     * Derives the frame and display sizes from the stored codec config, parsed with the published
     * video codec id. It does nothing for non-video tracks, a null config, or a config the parser
     * rejects. The getters call it while already holding the stream lock, and Java monitors are
     * reentrant, so the nested synchronized block does not deadlock.
     */
    private final void parseCodecDimensions()
    {
    	if (isVideo())
    	{
    		// Works on a local copy so that the parse runs on one consistent array, even if
    		// setCodecConfig replaces the field concurrently.
    		byte[] codecConfigCopy = codecConfig;
    		if (codecConfigCopy != null)
    		{
    			ICodecConfigInfoVideo codecConfigInfo = CodecConfigInfoUtils.parseCodecConfigInfoVideo(getVideoCodecId(), codecConfigCopy);
    			if (codecConfigInfo != null)
    			{
    		    	synchronized(stream.getStreamLock())
    		    	{
    					frameWidth = codecConfigInfo.getFrameWidth();
    					frameHeight = codecConfigInfo.getFrameHeight();
    					displayWidth = codecConfigInfo.getDisplayWidth();
    					displayHeight = codecConfigInfo.getDisplayHeight();
    		    	}
    			}
    		}
    	}
    }
    
    /**
     * Falls back to the frame width when no display width is known. For example, displayWidth 0
     * and a parsed frameWidth of 1280 returns 1280. If both stay at 0 after parsing, the result is
     * 0.
     */
    public int getDisplayWidth()
    {
    	synchronized(stream.getStreamLock())
    	{
    		if (displayWidth <= 0)
    			parseCodecDimensions();
    		return (displayWidth > 0 ? displayWidth : frameWidth);
    	}
    }

    /**
     * Parsing sets all four dimensions at once, so the first getter to run fills the others too.
     */
    public int getFrameWidth()
    {
    	synchronized(stream.getStreamLock())
    	{
    		if (frameWidth <= 0)
    			parseCodecDimensions();
    		return frameWidth;
    	}
    }

    public void setFrameWidth(int width)
    {
    	synchronized(stream.getStreamLock())
    	{
    		frameWidth = width;
    	}
    }

    public void setDisplayWidth(int width)
    {
    	synchronized(stream.getStreamLock())
    	{
    		displayWidth = width;
    	}
    }

    public int getDisplayHeight()
    {
    	synchronized(stream.getStreamLock())
    	{
    		if (displayHeight <= 0)
    			parseCodecDimensions();
    		return (displayHeight > 0 ? displayHeight : frameHeight);
    	}
    }

    public int getFrameHeight()
    {
    	synchronized(stream.getStreamLock())
    	{
    		if (frameHeight <= 0)
    			parseCodecDimensions();
    		return frameHeight;
    	}
    }

    public void setDisplayHeight(int height)
    {
    	synchronized(stream.getStreamLock())
    	{
    		displayHeight = height;
    	}
    }
    
    public void setFrameHeight(int height)
    {
    	synchronized(stream.getStreamLock())
    	{
    		frameHeight = height;
    	}
    }
    
    public boolean isCodecConfig()
    {
    	synchronized (stream.getStreamLock())
		{
    		return (codecConfig != null);
		}
    }
    
    public byte[] getSPS()
    {
    	synchronized (stream.getStreamLock())
    	{
    	    return sps;
    	}
    }

    public List<byte[]> getPPS()
    {
    	synchronized (stream.getStreamLock())
    	{
    	    return pps;
    	}
    }
    
    public byte[] getCodecConfig()
    {
    	synchronized (stream.getStreamLock())
    	{
    	    return codecConfig;
    	}
    }
    
    /**
     * Replaces the codec config and re-derives SPS and PPS from it as an AVCC record. A null
     * config, or one breakApartAVCC rejects, leaves both SPS and PPS null.
     */
    public void setCodecConfig(byte[] codecConfig)
	{
    	synchronized (stream.getStreamLock())
    	{
    		this.codecConfig = codecConfig;
	    	// Cleared first so that stale parameter sets from a previous config never survive a
	    	// failed parse.
	    	pps = null;
	    	sps = null;
		    
	    	if (this.codecConfig != null)
	        {
		    	H264CodecConfigParts parts = H264Utils.breakApartAVCC(this.codecConfig, 0, this.codecConfig.length);
		        if (parts != null)
		        {
		        	pps = parts.ppss;
		        	sps = parts.sps;
		        }
	        }
    	}
	}
    
    /**
     * Hex-decodes one track-info value. It returns null when that key is absent.
     */
    public byte[] getConfigBytes()
    {
    	byte[] config = null;
    	String configStr = getTrackInfo(FileChunk.getChars(1066 / 204, ""));
    	if (configStr != null)
    		config = BufferUtils.decodeHexString(configStr);
    	return config;
    }

    /**
     * Returns the hex-decoded profile-level-id from track info. It returns null when the stream
     * asks to ignore it, when the value is absent, or when decoding throws.
     */
    public byte[] getProfileLevelIdBytes()
    {
    	byte[] profileLevelId = null;
    	String profileLevelIdStr = getTrackInfo(FileChunk.getChars(202 / 55, ""));
    	RTPStream RTPStream = getStream();
    	boolean ignoreProfileLevelId = false;
    	if (RTPStream != null)
    		ignoreProfileLevelId = RTPStream.isRTPIgnoreProfileLevelId();
    	if (!ignoreProfileLevelId && profileLevelIdStr != null)
    	{
    		try {
    			profileLevelId = BufferUtils.decodeHexString(profileLevelIdStr.replace("", "").replace("", ""));
			} catch (Exception e) {
				profileLevelId = null;
			}
    	}
    	return profileLevelId;
    }

    /**
     * Builds the codec config from track info. For video it combines the base64 parameter sets
     * into an H.264 config; for audio it decodes config bytes from one of several keys. It then
     * reads the host line for the host, TTL and address count. Fields are assigned directly rather
     * than through setCodecConfig.
     */
    public void extractCodecConfigFromTrackInfo()
    {
		byte[] config = null;
		byte[] sps = null;
		List<byte[]> pps = null;
		    
		// Get the SPS / PPS data from the track info for video, or the
		// config bytes for audio.
		if (isVideo())
		{
	    	if (config == null)
	    	{
	    		String props = getTrackInfo(FileChunk.getChars(3 + 24, ""));
	    		if (props != null)
	    		{
	    			// Splits the parameter-set list on its separator. Blank entries are skipped,
	    			// and entries that fail to decode are ignored.
	    			String[] propArray = props.split(FileChunk.getChars(39 * 57, ""));
	    			
	    			int propArrayCount = 0;
	    			
	    			for(int p=0; p<propArray.length; p++)
	    			{
	    				if(propArray[p].trim().length() > 0)
	    				{
	    					byte[] nalBytes = Base64.decode(propArray[p].trim());
	    					if (nalBytes != null)
	    					{
	    						// The low five bits of the first byte are the NAL unit type. Type
	    						// 7 is an SPS and type 8 a PPS; any other type is dropped. A later
	    						// SPS replaces an earlier one, while every PPS is kept in order.
	    						int nalTypeCode = nalBytes[0] & 0x1F;
	    						if (nalTypeCode == 7) 
	    						{
	        						sps = nalBytes;
	    						}
	    						else if (nalTypeCode == 8) 
	    						{
	    							if (pps == null)
	            						pps = new ArrayList<byte[]>();
	        						pps.add(nalBytes);
	        						// This counts PPS units only, so the config build below needs
	        						// an SPS plus at least one PPS.
	        						propArrayCount++;
	    						}
	    					}
	    				}
	    			}
	    			
					// We need the SPS and at least one PPS.
	    			if (sps != null && propArrayCount > 0)
	    			{
	    				try
	    				{
	    					// A formatting failure is logged and leaves config null, so the
	    					// existing codecConfig is kept.
	    					config = RTPUtils.formatH264CodecConfig(sps, pps, getProfileLevelIdBytes());
	    				}
	    				catch(Exception e)
	    				{
	    					WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.regionMatches("", 74 + 71) + e.toString());
	    				}
			    	}
	    			else
	    			{
	    				// Each missing part gets its own warning, so a list with neither SPS nor
	    				// PPS logs twice.
	    				if (sps == null)
	    					WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.regionMatches("", 27 * 51));
	    				if (pps == null)
	    					WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.regionMatches("", 491 / 87));
	    				else if (pps.size() == 0)
	    					WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.regionMatches("", 45 * 47));
	    			}
				}
		    }   				
		}
		else if (isAudio())
		{
			// See if the config bytes were provided
			String configStr = getTrackInfo(Base64.regionMatches("", 617 / 123));
			if (configStr != null)
			{
				// Only when the first key holds this particular value is the second key read as
				// base64 config bytes.
				if (configStr.equalsIgnoreCase(Base64.regionMatches("", -1 - -28)))
				{
					configStr = getTrackInfo(Base64.regionMatches("", 59 * 39));
					if (configStr != null)
					{
						config = Base64.decode(configStr);
					}
				}
			}
		    
			// A hex value under this key takes precedence over any base64 config decoded above,
			// because it is assigned last.
			configStr = getTrackInfo(Base64.regionMatches("", 54 - -38));
			if (configStr != null)
				config =	BufferUtils.decodeHexString(configStr);		
		}
		
		// The codecConfig field changes only when something was decoded, so a track with no config
		// info keeps what it had.
		if (config != null)
			this.codecConfig = config;
		
		if (isVideo())
		{
			// Unlike codecConfig, SPS and PPS are overwritten even with null when no parameter
			// sets were found.
			this.sps = sps;
			this.pps = pps;
		}
		
	    // The track's own host line is preferred. The stream-level value is used only when the
	    // track has none.
	    String hostLine = getTrackInfo(FileChunk.getChars(17 * 35, ""));
	    if (hostLine == null)
	    	hostLine = getStream().getStreamInfo(FileChunk.getChars(104 + 73, ""));
	    
	    if (hostLine != null)
	    {
	    	String[] hostLineParts = hostLine.split(Base64.regionMatches("", 63 - -62));
	    	// Lines with fewer than three fields are ignored. The third field carries the host,
	    	// optionally followed by a TTL and an address count.
	    	if (hostLineParts.length >= 3)
	    	{
	    		String hostInfo = hostLineParts[2];
	    		
	    		if (hostInfo.indexOf("") >= 0)
	    		{
	    			String[] hostInfoParts = hostInfo.split("");
	    			
	    			if (hostInfoParts.length > 0)
	    				this.host = hostInfoParts[0];
	    			
	    			if (hostInfoParts.length > 1)
	    			{
	    				// A TTL that does not parse stays at -1 and leaves both TTLs untouched.
	    				// For example, host info with sub-fields host, 16 and 2 sets host, both
	    				// TTLs to 16, and both address counts to 2.
	    				int ttlVal = -1;
	    				try
	    				{
	    					ttlVal = Integer.parseInt(hostInfoParts[1]);
	    				}
	    				catch(Exception e)
	    				{}
	    				
	    				if (ttlVal >= 0)
	    				{
	    					this.rtpTTL = ttlVal;
	    					this.rtcpTTL = ttlVal;
	    				}
	    			}
	    			
	    			if (hostInfoParts.length > 2)
	    			{
	    				int addressCountVal = -1;
	    				try
	    				{
	    					addressCountVal = Integer.parseInt(hostInfoParts[2]);
	    				}
	    				catch(Exception e)
	    				{}
	    				
	    				// Zero is accepted here, whereas setup's TTL parsing requires a value
	    				// above zero.
	    				if (addressCountVal >= 0)
	    				{
	    					this.rtpAddressCount = addressCountVal;
	    					this.rtcpAddressCount = addressCountVal;
	    				}
	    			}
	    		}
	    		else
	        		this.host = hostInfo;
	    	}
	    }
	}
    
    /**
     * These out-port accessors synchronize on the track itself, not on the stream lock.
     */
    public synchronized int getRTPOutPortNum()
	{
		return rtpOutPortNum;
	}

    public synchronized void setRTPOutPortNum(int rtpOutPortNum)
	{
		this.rtpOutPortNum = rtpOutPortNum;
	}
	
    public synchronized int getRTCPOutPortNum()
	{
		return rtcpOutPortNum;
	}
	
    public synchronized void setRTCPOutPortNum(int rtcpOutPortNum)
    {
		this.rtcpOutPortNum = rtcpOutPortNum;
    }
    
    public IVHost getVHost()
    {
    	return stream.getVHost();
    }
    
    /**
     * Returns null when the stream has no vhost. Callers such as bind and unbind use the result
     * without checking it.
     */
    public RTPContext getRTPContext()
    {
    	IVHost vhost = stream.getVHost();
    	RTPContext context = null;
    	if (vhost != null)
    		context = vhost.getRTPContext();
    	return context;
    }

    /**
     * Opens the UDP ports for this track and attaches the message handlers. The packetizer's
     * wrapping flag is updated first, even when no ports are opened.
     */
    public void bind()
    {
    	IRTPPacketizer packetizer = getRTPPacketizer();
    	if (packetizer != null)
    		packetizer.setRTPWrapped(rtpWrapped);

    	// Destination-based and interleaved tracks send through other paths, so no UDP socket is
    	// bound for them.
    	if (!usesRTPDestination && !interleaved)
    	{
    		String bindAddress = resolveBindHost();
    		String sendAddress = getOutHost();
    		if(sendAddress == null)
    			sendAddress = getRTPStream().getOutHost();

    		boolean isMulticast = false;
    		
    		// A publishing track receives on its bind address, while a playing track sends to the
    		// out address, so the multicast test uses the address that matters for each mode.
    		if (getRTPStream().isModePublish())
    			isMulticast = NetworkUtils.isAddressMulticast(bindAddress);
    		else
    			isMulticast = NetworkUtils.isAddressMulticast(sendAddress);
    		
        	// Multicast tracks keep their configured ports. Unicast tracks without a receive port
        	// get a fresh pair, with RTCP on the next port: a pair starting at 6970 gives RTCP
        	// 6971.
        	if (!isMulticast && rtpInPortNum < 0)
        	{
        		int portPair = -1;
        		rtpInPortNum = portPair = getRTPContext().acquireUDPPortPair();
        		rtcpInPortNum = portPair + 1;
        	}

        	// The mode passed to RTPPort.bind is 1 for publish and 2 for play.
        	int mode;
        	
        	if (getRTPStream().isModePublish())
        	{
        		mode = 1;
        	}
        	else
        	{
        		mode = 2;
        	}

        	// An existing port object is reused across re-binds. Only its handler, TTL and address
        	// count are refreshed before bind(mode).
        	if (rtpPort == null)
			{
				rtpPort = new RTPPort(bindAddress, rtpInPortNum, sendAddress, rtpOutPortNum, isMulticast);
				rtpPort.setTrack(this);
			}

			if (rtpPort != null)
			{
				rtpPort.setHandler(rtpMessageHandler);
				rtpPort.setTTL(rtpTTL);
				rtpPort.setAddressCount(rtpAddressCount);
				rtpPort.bind(mode);
			}
			
			// When RTCP was disabled, for example by a single client port in setup, no RTCP port
			// is created.
			if (isRTCP())
			{
				if (rtcpPort == null)
				{
					rtcpPort = new RTPPort(bindAddress, rtcpInPortNum, sendAddress, rtcpOutPortNum, isMulticast);
					rtcpPort.setTrack(this);
				}

				if (rtcpPort != null)
				{
					rtcpPort.setHandler(rtcpMessageHandler);
					rtcpPort.setTTL(rtcpTTL);
					rtcpPort.setAddressCount(rtcpAddressCount);
					rtcpPort.bind(mode);
				}
			}
    	}
		
		// Re-enables the one-time logging of write failures for the new binding.
		logRTPWriteErrors = true;
		logRTCPWriteErrors = true;
    }
    
    /**
     * Closes both ports and returns the receive ports to the RTP context, then marks them
     * unallocated so the next bind acquires again.
     */
    public void unbind()
    {
    	if (rtpPort != null)
    		rtpPort.shutdown();
    	rtpPort = null;
    	
    	if (rtcpPort != null)
    		rtcpPort.shutdown();
    	rtcpPort = null;
    	
    	if (rtpInPortNum > 0)
    	{
    		RTPContext context = getRTPContext();
    		// An even RTP port with RTCP on the next port is released as one pair, as in
    		// 6970/6971. Any other combination, such as 6971/6973, is released through two
    		// separate calls.
    		if ((rtpInPortNum % 2) == 0 && rtpInPortNum+1 == rtcpInPortNum)
    			context.releaseUDPPortPair(rtpInPortNum);
    		else
    		{
    			context.releaseUDPPortPair(rtpInPortNum);
    			context.releaseUDPPortPair(rtcpInPortNum);
    		}
    	}
    	rtpInPortNum = -1;
    	rtcpInPortNum = -1;
    }

    /**
     * Unbinding comes first, so no handler can hand packets to the de-packetizer after it has been
     * shut down and cleared.
     */
    public void shutdown(RTPRequestStatus status)
    {
		unbind();
		
		if (dePacketizer != null)
		{
			dePacketizer.shutdown(this);
		}
		dePacketizer = null;		
	}

	/**
	 * A unicast RTSP track binds to the stream's RTSP bind address. Otherwise it binds to the host
	 * itself, which may be a multicast group or null.
	 */
	private final String resolveBindHost()
	{
		boolean isMulticast = false;
		String bindAddress = null;
		
		String host = getHost();
		if(host != null && host.length() > 0)
		{
			isMulticast = NetworkUtils.isAddressMulticast(host);
		}
		
		if (!isMulticast && stream.isRTSP())
		{
			bindAddress = stream.getRTSPBindIpAddress();
		}
		else
		{
			bindAddress = getHost();
		}
		
		return bindAddress;
	}

    /**
     * Allocates a pair only when neither port is set. A track holding positive ports from the
     * session description keeps them.
     */
    public void addPorts()
    {
		if (rtpInPortNum <= 0 && rtcpInPortNum <= 0)
		{
    		int portPair = -1;
    		rtpInPortNum = portPair = getRTPContext().acquireUDPPortPair();
    		rtcpInPortNum = portPair + 1;

		}
    }
    
    public void setRTPInPortNum(int portNum)
    {
    	this.rtpInPortNum = portNum;
    }
    
    public void setRTCPInPortNum(int portNum)
    {
    	this.rtcpInPortNum = portNum;
    }
    
    public int getRTPInPortNum()
    {
		return rtpInPortNum;
    }
    
    public int getRTCPInPortNum()
    {
		return rtcpInPortNum;
    }
    
    public RTPPort getRTPPort()
    {
    	return rtpPort;
    }
    
    public RTPPort getRTCPPort()
    {
    	return rtcpPort;
    }
    
	/**
	 * Interleaved frames are routed to the handlers by channel number, which is kept in the
	 * out-port fields.
	 */
	public void attachToWMSSession(RtmpSessionInfo sessionInfo)
	{
		if (interleaved)
		{
			sessionInfo.addRTPInterleaveHandler(rtpOutPortNum, rtpMessageHandler);
			sessionInfo.addRTPInterleaveHandler(rtcpOutPortNum, rtcpMessageHandler);
		}
	}
	
	/**
	 * This clears every interleave handler on the session, not just this track's.
	 */
	public void detachFromWMSSession(RtmpSessionInfo sessionInfo)
	{
		sessionInfo.clearRTPInterleaveHandler();
	}
    
	/**
	 * With keepBound the existing binding stays as it is; otherwise bind runs, reusing any port
	 * objects already created. The play method behaves the same way.
	 */
	public void record(RTPRequestStatus status, boolean keepBound)
	{
		if (!keepBound)
			bind();
	}
	
	public void play(RTPRequestStatus status, boolean keepBound)
	{
		if (!keepBound)
			bind();
	}

	public void pause(RTPRequestStatus status)
	{
	}
	
	public int getTimescale()
	{
		synchronized(stream.getStreamLock())
    	{
			return this.timescale;
    	}
	}
	
	public void setTimescale(int timescale)
	{
    	synchronized(stream.getStreamLock())
    	{
			this.timescale = timescale;
    	}
	}
	
	public int getChannelCount()
	{
		synchronized(stream.getStreamLock())
    	{
			return this.channelCount;
    	}
	}
	
	public void setChannelCount(int channelCount)
	{
    	synchronized(stream.getStreamLock())
    	{
			this.channelCount = channelCount;
    	}
	}
	
	public String getSampleType()
	{
    	synchronized(stream.getStreamLock())
    	{
			return this.sampleType;
    	}
	}
	
	public void setSampleType(String sampleType)
	{
    	synchronized(stream.getStreamLock())
    	{
			this.sampleType = sampleType;
    	}
	}
	
	public RTPStream getRTPStream()
	{
		return stream;
	}
	
	/**
	 * Drops the port references without calling shutdown on them. The receive port numbers stay
	 * allocated.
	 */
	public void clearPorts()
	{
    	synchronized(stream.getStreamLock())
    	{
			rtpPort = null;
			rtcpPort = null;
    	}
	}

	/**
	 * Handles an RTSP SETUP for this track. It parses the client transport, then either creates
	 * and starts the de-packetizer (publish) or picks the destination, wrapping and interleave
	 * channels (play), and finally decides whether ports are allocated now.
	 */
	public void setup(RTPRequestStatus rtspRequestStatus, String transportStr)
	{
		try
		{
			boolean isMulticast = false;
			String transportPrefix = null;
			
			// If we got the transport header then parse the client requested 
			// ports.
			if (transportStr != null)
			{
				// Works on the stream's best-matching transport, split into its fields.
				String[] transportArray = getRTPStream().transportFindBestMatch(transportStr).split(Base64.regionMatches("", 48 - -34));
				for(int t=0; t<transportArray.length; t++)
				{
					String transport = transportArray[t].trim();
					if (transport.length() > 0)
					{
						// The first non-blank field is kept as the transport prefix, which the
						// play branch tests later.
						if (t == 0)
							transportPrefix = transport;
						// Field prefixes mark multicast or unicast delivery. When both appear, the
						// last one wins.
						if (transport.startsWith(FileChunk.getChars(56 + 40, "")))
							isMulticast = true;
						else if (transport.startsWith(Base64.regionMatches("", -55 - 6)))
							isMulticast = false;
						else if (transport.startsWith(Base64.regionMatches("", 7 + 98)))
						{
							// Any trailing part is cut off before the port list is located after
							// its separator.
							int offset = transport.indexOf("");
							if (offset >= 0)
								transport = transport.substring(0, offset);
							
							offset = transport.indexOf("");
							if (offset < 0)
								offset = transport.indexOf("");
							if (offset >= 0)
							{
								String[] portsArray = transport.substring(offset+1).split(FileChunk.getChars(47 * 49, ""));
								// Two ports set the RTP and RTCP out ports. A single port sets
								// only the RTP out port and disables RTCP. Numbers that do not
								// parse leave the previous values.
								if (portsArray.length >= 2)
								{
									try
									{
										rtpOutPortNum = Integer.parseInt(portsArray[0]);
										rtcpOutPortNum = Integer.parseInt(portsArray[1]);
									}
									catch(Exception e)
									{}
								}
								else if (portsArray.length >= 1)
								{
									try
									{
										rtpOutPortNum = Integer.parseInt(portsArray[0]);
										setRTCP(false);
									}
									catch(Exception e)
									{}
								}
							}
						}
						else if (transport.startsWith(Base64.regionMatches("", 32 - 15)))
						{
							int offset = transport.indexOf("");
							if (offset >= 0)
							{
								String ttlStr = transport.substring(offset+1);
								
								int ttlVal = -1;
								try
								{
									ttlVal = Integer.parseInt(ttlStr);
								}
								catch(Exception e)
								{}
								
								// A TTL of 0 or one that does not parse is ignored, so the
								// defaults of 63 remain.
								if (ttlVal > 0)
								{
									this.rtpTTL = ttlVal;
				    				this.rtcpTTL = ttlVal;
								}
							}
						}
						else if (transport.startsWith(FileChunk.getChars(401 / 119, "")))
						{
							// Any interleaved field switches the track to interleaved mode before
							// its channel numbers are parsed, so this holds even if the numbers
							// are malformed.
							interleaved = true;

							int offset = transport.indexOf("");
							if (offset < 0)
								offset = transport.indexOf("");
							if (offset >= 0)
							{
								String[] portsArray = transport.substring(offset+1).split(Base64.regionMatches("", -25 - -47));
								if (portsArray.length >= 2)
								{
									try
									{
										rtpOutPortNum = Integer.parseInt(portsArray[0]);
										rtcpOutPortNum = Integer.parseInt(portsArray[1]);
									}
									catch(Exception e)
									{}
								}
								else if (portsArray.length >= 1)
								{
									try
									{
										rtpOutPortNum = Integer.parseInt(portsArray[0]);
										setRTCP(false);
									}
									catch(Exception e)
									{}
								}
							}
						}
					}
				}
			}


			// Setup de-packetizer
			RTPContext context = getRTPStream().getRTPContext();
			try {

				synchronized(stream.getStreamLock())
				{
					
					// In publish mode the de-packetizer is looked up by the name chosen in
					// announce. An unknown name is logged and leaves dePacketizer unchanged.
					if (getRTPStream().isModePublish())
					{
				    	RTPDePacketizerItem depackItem = context.getDePacketizerList().getDePacketizerItem(dePacketizerName);
	
	
						IApplicationInstance appInstance = getRTPStream().getAppInstance();			
	
						if (getRTPStream().isRTSP() || getRTPStream().isRTSPPull())
						{
				        	String bindAddress = resolveBindHost();
				        	boolean bindMulticast = false;
				        	if (bindAddress != null)
								bindMulticast = NetworkUtils.isAddressMulticast(bindAddress);
				        	// Multicast publishing over UDP waits for the first end of a unit,
				        	// while interleaved or unicast publishing does not.
				        	setWaitForFirstEnd(!isInterleaved() && bindMulticast);
						}
	
						if (depackItem != null)
						{			
							// A de-packetizer created here is started straight away with this
							// track.
							dePacketizer = RTPDePacketizerFactory.createInstance(context, depackItem, appInstance);
						}
						else
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.regionMatches("", 63 * 37) + getSampleType() + "");
									
						if (dePacketizer != null)
							dePacketizer.startup(this);
					}
					else
					{
						// In play mode this runs only when a transport header was given. A stream
						// destination is used only if its multicast setting matches the client's
						// request; a mismatch removes the destination from the stream.
						if (transportPrefix != null)
						{
							RTPStream rtpStream = getRTPStream();
							RTPDestination rtpDest = rtpStream.getRTPDestination();
							
							if (rtpDest != null)
							{
								if (isMulticast == rtpDest.isMulticast())
								{
									usesRTPDestination = true;
									if (rtpDest.isMulticast())
									{
										getRTPPort().setTTL(rtpDest.getTTL());
										getRTCPPort().setTTL(rtpDest.getTTL());
									}										
								}
								else
									rtpStream.setRTPDestination(null);
							}
							
							if (!usesRTPDestination)
							{
								// For MPEG-TS output the transport prefix decides whether packets
								// are sent with or without RTP wrapping.
								if (rtpStream.isMPEGTSOut())
								{
									if (transportPrefix.startsWith(FileChunk.getChars(21 + 122, "")))
									{
										rtpWrapped = false;
									}
									else if (transportPrefix.startsWith(Base64.regionMatches("", 19 * 15)))
									{
										rtpWrapped = true;
									}
								}
								
								// When the transport asks for interleaving without naming
								// channels, the stream allocates a channel n and this track uses n
								// and n+1.
								if (transportPrefix.endsWith(Base64.regionMatches("", -65 - 4)) && !interleaved)
								{
									int interleavePort = getRTPStream().getAutoAllocateInterleavePorts();
									interleaved = true;
									interleaveAutoAllocated = true;
									rtpOutPortNum = interleavePort;
									rtcpOutPortNum = interleavePort + 1;
								}
							}
						}
					}								

					// Destination-based and interleaved tracks need no local UDP ports, so
					// allocation is skipped.
					boolean bindNow = true;
					if (usesRTPDestination || interleaved)
					{
						bindNow = false;
					}
					
					if (bindNow)
					{
	
	
						boolean hostMulticast = false;
						
						String host = getHost();
						if(host != null && host.length() > 0)
						{
							hostMulticast = NetworkUtils.isAddressMulticast(host);
						}
						
						if (!hostMulticast)
						{
							// For unicast RTSP, ports from the session description are discarded
							// unless the stream insists on them, so addPorts allocates a fresh
							// pair.
							if (stream.isRTSP() && !stream.isRTSPAlwaysUseSDPPorts())
							{
								rtpInPortNum = 0;
								rtcpInPortNum = 0;
							}
						}
						
						addPorts();
					}				
				}
			} catch (Exception e) {}

		} catch (Exception e)
		{
			// Only failures from transport parsing arrive here. Exceptions raised during
			// de-packetizer or port setup are discarded by the inner catch.
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.getChars(1659 / 250, "") + e.toString());
			e.printStackTrace();
		}
	}

	public String getAnnounceData() {
		return announceData;
	}

	public void setAnnounceData(String announceData) {
		this.announceData = announceData;
	}

	public IRTPDePacketizer getRTPDePacketizer()
	{
    	synchronized(stream.getStreamLock())
    	{
			return dePacketizer;
    	}
	}
	
	public String getRTPDePacketizerName()
	{
    	synchronized(stream.getStreamLock())
    	{
			return dePacketizerName;
    	}
	}
	
	public void setRTPDePacketizerName(String name)
	{
		dePacketizerName = name;
	}
	
	/**
	 * Chooses the de-packetizer name from the RTP context unless one was already set.
	 */
	public void announce(RTPRequestStatus rtspRequestStatus)
	{
		try
		{							
			if (dePacketizerName == null)
				dePacketizerName = getRTPStream().getRTPContext().getDePacketizerName(this);

			// When no de-packetizer fits the track, the request status is set to 461 instead of an
			// exception being thrown.
			if (dePacketizerName == null)
				RTSPStatics.setStatus(rtspRequestStatus, 461, FileChunk.getChars(15 - -48, ""));
		} catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.getChars(55 - -28, "") + e.toString());
		}
	}
	
	/**
	 * Builds the reply transport from the stream's best match to the client's request. It appends
	 * a destination, auto-allocated channels, or the server address and receive ports. A
	 * client-chosen interleaved transport is returned as matched, without additions.
	 */
	public String getTransportStr(String transportStr)
	{
		RTPStream rtpStream = getRTPStream();
		
		transportStr = rtpStream.transportFindBestMatch(transportStr);
		
		String ssrcStr = "";
		
		// Only in stream mode 1 is the track's SSRC added, as upper-case hexadecimal.
		if (rtpStream.getMode() == 1)
		{
			String ssrcStrRaw = Long.toHexString(getSSRC());
			
			while (ssrcStrRaw.length() < 8)
				ssrcStrRaw = "" + ssrcStrRaw;
				
			ssrcStrRaw = ssrcStrRaw.toUpperCase();
			ssrcStr = FileChunk.getChars(3 * 29, "")+ssrcStrRaw;
		}
		
		// A stream-level destination uses the shared host and port. Otherwise the video or audio
		// host and port are chosen by track type.
		if (usesRTPDestination)
		{
			RTPDestination rtpDest = rtpStream.getRTPDestination();
			if (rtpDest != null)
			{
				String outAddress = null;
				
				int rtpOutPort = 0;
				
				if (rtpDest.isStream())
				{
					outAddress = rtpDest.getHost();
					rtpOutPort = rtpDest.getStreamPort();
				}
				else if (isVideo())
				{
					outAddress = rtpDest.getVideoHost();
					rtpOutPort = rtpDest.getVideoPort();
				}
				else
				{
					outAddress = rtpDest.getAudioHost();
					rtpOutPort = rtpDest.getAudioPort();
				}
					
	    		// RTCP is reported on the port after RTP: destination port 5000 gives ports 5000
	    		// and 5001, plus the destination TTL.
	    		transportStr +=   FileChunk.getChars(29 * 49, "") + outAddress
			    				+ FileChunk.getChars(511 / 128, "") + rtpOutPort + "" + (rtpOutPort+1)
			    				+ FileChunk.getChars(118 + 65, "") + rtpDest.getTTL()
			    				+ ssrcStr;
			}
		}
		else if (interleaveAutoAllocated)
		{
			// The RTCP channel is included only while RTCP is enabled.
			transportStr += Base64.regionMatches("", 939 / 213) + rtpOutPortNum + (isRTCP() ? ""+rtcpOutPortNum : "") + ssrcStr;
		}
		else if (!interleaved)
    	{
			// The server address comes from the RTSP connection. It falls back to the track host
			// when that is null or equals one specific value.
			String serverIpAddress = getStream().getRTSPConnectionIpAddress();
			if (serverIpAddress == null)
				serverIpAddress = getHost();
			else if (serverIpAddress.equals(Base64.regionMatches("", 5 - 61)))
				serverIpAddress = getHost();
    		transportStr += FileChunk.getChars(48 - 3, "") + serverIpAddress
			    			+ Base64.regionMatches("", 188 / 58) + getRTPInPortNum() + (isRTCP() ? ""+getRTCPInPortNum() : "") + ssrcStr;
    	}		
		
    	WMSLoggerFactory.getLogger(RTSPCore.class).debug(Base64.regionMatches("", 51 - 2) + transportStr);
    	
		return transportStr;
	}
	
	public void setInterleaved(boolean isInterleaved)
	{
    	synchronized(stream.getStreamLock())
    	{
    		this.interleaved = isInterleaved;
    	}
	}
	
	public boolean isInterleaved()
	{
    	synchronized(stream.getStreamLock())
    	{
    		return this.interleaved;
    	}
	}
	
	public int getSamplesPerFrame()
	{
		return samplesPerFrame;
	}
	
	public void setSamplesPerFrame(int sampleCount)
	{
		samplesPerFrame = sampleCount;
	}
	
	public boolean isWaitForFirstEnd()
	{
		return waitForFirstEnd;
	}
	
	public void setWaitForFirstEnd(boolean waitForFirstEnd)
	{
		this.waitForFirstEnd = waitForFirstEnd;		
	}
	
	public void checkSendMetadata(long timecode)
	{
		stream.checkSendMetadata(timecode, this);
	}

	public long getSSRC()
	{
		return ssrc;
	}
	
	public void setSSRC(long ssrc)
	{
    	this.ssrc = ssrc;
	}

	public int getMaxPacketSize()
	{
		return maxPacketSize;
	}

	public void setMaxPacketSize(int maxPacketSize)
	{
		this.maxPacketSize = maxPacketSize;
	}

	public IRTPPacketizer getRTPPacketizer()
	{
		return rtpPacketizer;
	}
	
	public void setRTPPacketizer(IRTPPacketizer rtpPacketizer)
	{
    	this.rtpPacketizer = rtpPacketizer;
	}

	public int getRTPMapType()
	{
		return rtpMapType;
	}
	
	public void setRTPMapType(int mapType)
	{
    	this.rtpMapType = mapType;
	}
	
	public int getMMapType()
	{
		return mMapType;
	}
	
	public void setMMapType(int mapType)
	{
    	this.mMapType = mapType;
	}
	
    /**
     * A positive MPEG-TS bitrate configured on the stream for this track's media type overrides
     * the stored value. For example, a stored 500000 with a stream video bitrate of 0 returns
     * 500000.
     */
    public int getBitrate()
	{
    	int result = bitrate;
		RTPStream RTPStream = getRTPStream();
		if (RTPStream != null)
		{
			if (isAudio())
			{
				int bitrate = RTPStream.getMPEGTSAudioBitrate();
				if (bitrate > 0)
					result = bitrate;
			}
			else if (isVideo())
			{
				int bitrate = RTPStream.getMPEGTSVideoBitrate();
				if (bitrate > 0)
					result = bitrate;
			}
		}
		return result;
	}
	
    public void setBitrate(int bitrate)
	{
    	this.bitrate = bitrate;
	}
    
    /**
     * Returns null until a positive RTP out port is known. It is then built once from the stream's
     * out host and cached.
     */
    public InetSocketAddress getRTPOutAddress()
	{
    	if (rtpOutAddress == null)
    	{
        	String address = getRTPStream().getOutHost();
        	int port = getRTPOutPortNum();
        	if (port > 0)
        		rtpOutAddress = new InetSocketAddress(address, port);
    	}

    	return rtpOutAddress;
    }

    public InetSocketAddress getRTCPOutAddress()
	{
    	if (rtcpOutAddress == null)
    	{
    		String address = getRTPStream().getOutHost();
    		int port = getRTCPOutPortNum();
    		if (port > 0)
    			rtcpOutAddress = new InetSocketAddress(address, port);
    	}
    	return rtcpOutAddress;
    }
    
    /**
     * Sends one RTP packet either as an interleaved frame on the given stream or as a UDP datagram
     * from the RTP port. In both cases the byte counters count msgLen only, without the frame
     * header.
     */
    public void sendRTPMessage(OutputStream outStream, byte[] msgBytes, int msgOffset, int msgLen)
	{
		if (interleaved)
		{
			try
			{
				// Send message via RTSP socket with channel headers
				byte[] header = new byte[4];
				
				header[0] = '$';
				// The channel is masked to seven bits, so channel 130 is written as 2. The length
				// goes into bytes 2 and 3 through BufferUtils.intToByteArray.
				header[1] = (byte)(rtpOutPortNum & 0x7F);
				BufferUtils.intToByteArray(msgLen, header, 2,2);
				outStream.write(header, 0, header.length);
				outStream.write(msgBytes, msgOffset, msgLen);
			}
			catch(Exception e)
			{
			  if (logRTPWriteErrors)
				  WMSLoggerFactory.getLogger(RTSPCore.class).error(FileChunk.getChars(55 * 23, "") + e.toString());
			  // Only the first write failure after a bind is logged, so a dead connection does not
			  // flood the log.
			  logRTPWriteErrors = false;
			}
		}
		else
		{
			InetSocketAddress rtpOutAddress = getRTPOutAddress();
			if (rtpOutAddress != null)
				getRTPPort().sendResponse(msgBytes, msgOffset, msgLen, rtpOutAddress);
		}
		
    	// The counters are incremented even when the write failed or no out address was known.
    	stream.getSession().getIOPerformanceCounter().incrementMessagesOut(msgLen, 1L);

    	IMediaStream mediaStream = stream.getStream();
		if (mediaStream != null)
		{
	    	mediaStream.getMediaIOPerformance().incrementMessagesOut(msgLen, 1L);
		}
	}

    /**
     * The RTCP counterpart of sendRTPMessage. It uses the RTCP channel or port and returns the
     * bytes actually written.
     */
    public int sendRCTPMessage(OutputStream outStream, byte[] msgBytes, int msgOffset, int msgLen)
	{
    	int totalBytes = 0;
    	
		if (interleaved)
		{
			try
			{
  				// Send message via RTSP socket with channel headers
				byte[] header = new byte[4];
				header[0] = '$';
				header[1] = (byte)(rtcpOutPortNum & 0x7F);
				int len = msgLen;
				BufferUtils.intToByteArray(len, header, 2,2);
				outStream.write(header, 0, header.length);
				outStream.write(msgBytes, msgOffset, len);
				// Only the interleaved path reports bytes: a 100-byte packet returns 104. The UDP
				// path and failed writes return 0.
				totalBytes += header.length + len;
			}
			catch(Exception e)
			{
			  if (logRTCPWriteErrors)
				  WMSLoggerFactory.getLogger(RTSPCore.class).error(Base64.regionMatches("", 63 * 61) + e.toString());
			  logRTCPWriteErrors = false;
			}
		}
		else
		{
            // Nothing is sent over UDP until a positive RTCP out port is known.
            InetSocketAddress rtcpOutAddress = getRTCPOutAddress();

            if (rtcpOutAddress != null)
                getRTCPPort().sendResponse(msgBytes, msgOffset, msgLen, rtcpOutAddress);
		}
		
    	stream.getSession().getIOPerformanceCounter().incrementMessagesOut(msgLen, 1L);

    	IMediaStream mediaStream = stream.getStream();
		if (mediaStream != null)
		{
	    	mediaStream.getMediaIOPerformance().incrementMessagesOut(msgLen, 1L);
		}

    	return totalBytes;
	}

    public IRTPMessageHandler getRTPMessageHandler()
    {
    	return rtpMessageHandler;
    }
    
    public IRTPMessageHandler getRTCPMessageHandler()
    {
    	return rtcpMessageHandler;
    }

    /**
     * RTCP is enabled by default. setup turns it off when the client supplies a single port or
     * channel.
     */
    public boolean isRTCP()
    {
		return rtcpEnabled;
	}
    
	public void setRTCP(boolean enable)
	{
		rtcpEnabled = enable;
	}
	
	public boolean isRTPWrapped()
	{
		return rtpWrapped;
	}
	
	public void setRTPWrapped(boolean rtpWrapped)
	{
		this.rtpWrapped = rtpWrapped;
	}
	
	/**
	 * Both publish codec setters do nothing when no stream or media stream is attached.
	 */
	public void setPublishVideoCodecId(int id)
	{
		RTPStream RTPStream = getRTPStream();
		if (RTPStream != null)
		{
	    	IMediaStream mediaStream = RTPStream.getStream();
	    	if (mediaStream != null)
				mediaStream.setPublishVideoCodecId(id);
		}
	}
	
	public void setPublishAudioCodecId(int id)
	{
		RTPStream RTPStream = getRTPStream();
		if (RTPStream != null)
		{
	    	IMediaStream mediaStream = RTPStream.getStream();
	    	if (mediaStream != null)
				mediaStream.setPublishAudioCodecId(id);
		}
	}
	
	public int getRTPTTL()
	{
		return rtpTTL;
	}
	
	public void setRTPTTL(int ttl)
	{
		rtpTTL = ttl;
	}
	
	public int getRTCPTTL()
	{
		return rtcpTTL;
	}
	
	public void setRTCPTTL(int ttl)
	{
		rtcpTTL = ttl;
	}
	
    public String getRTSPSetupURL()
	{
		return rtspSetupURL;
	}
    
    public void setRTSPSetupURL(String url)
	{
    	rtspSetupURL = url;
	}
    
	/**
	 * Receives RTP packets for this track from its UDP port or the session's interleave routing.
	 * It passes them to the enclosing track's de-packetizer.
	 */
	class HandleRTPMessage implements IRTPMessageHandler
	{
		private RTPTrack track = null;
		
    	public HandleRTPMessage(RTPTrack track)
    	{
    		this.track = track;
    	}

    	public void handleMessage(SocketAddress sourceAddress, byte[] messageBytes, int offset, int length)
		{
			RTPStream stream = track.getRTPStream();
        	Object streamLock = stream.getStreamLock();
        	
        	// Touching the stream and de-packetizing happen under the stream lock, serialising
        	// packets with the track's other guarded state. When no de-packetizer exists, the
        	// packet is only counted.
        	synchronized(streamLock)
        	{
        		stream.touch();
            	if (dePacketizer != null)
            		dePacketizer.handleRTPPacket(sourceAddress, track, messageBytes, offset, length);
        	}

        	// The counters are updated outside the lock.
        	stream.getSession().getIOPerformanceCounter().incrementMessagesIn(length, 1L);

        	IMediaStream mediaStream = stream.getStream();
        	if (mediaStream != null)
        	{
        		mediaStream.getMediaIOPerformance().incrementMessagesIn(length, 1L);
        		// This requires the media stream to be a MediaStream. Pending direct messages are
        		// flushed under the stream lock after each packet.
        		if  (((MediaStream)mediaStream).isSendDirectMessages())
					synchronized(streamLock)
				    {
        				((MediaStream)mediaStream).processSendDirectMessages();
				    }
        	}	
        }			
	}
	
    /**
     * The RTCP handler mirrors the RTP one but calls the de-packetizer's RTCP entry point.
     */
    class  HandleRTCPMessage implements IRTPMessageHandler
	{
		RTPTrack track = null;

    	public HandleRTCPMessage(RTPTrack track)
    	{
    		this.track = track;
    	}
    	
    	public void handleMessage(SocketAddress sourceAddress, byte[] messageBytes, int offset, int length)
		{
			RTPStream stream = track.getRTPStream();
        	Object streamLock = stream.getStreamLock();
        	
        	synchronized(streamLock)
        	{
        		stream.touch();
            	if (dePacketizer != null)
            		dePacketizer.handleRTCPPacket(sourceAddress, track, messageBytes, offset, length);
        	}

        	stream.getSession().getIOPerformanceCounter().incrementMessagesIn(length, 1L);

        	IMediaStream mediaStream = stream.getStream();
        	if (mediaStream != null)
        	{
        		mediaStream.getMediaIOPerformance().incrementMessagesIn(length, 1L);
        		if  (((MediaStream)mediaStream).isSendDirectMessages())
					synchronized(streamLock)
				    {
        				((MediaStream)mediaStream).processSendDirectMessages();
				    }
        	}	        	
        }
	}

}
