package com.lanteza.wms.vhost;

import com.lanteza.io.IOScheduler;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationNotify;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationList;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.dvr.model.DvrStoreList;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerList;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.mediacaster.MediaCasterList;
import com.lanteza.wms.mediacaster.MediaCasterSettings;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.stream.MediaReaderList;
import com.lanteza.wms.stream.MediaWriterList;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.util.IIdleWorkerNotify;
import com.lanteza.wms.util.IdleWorkersUtil;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The Interface IVHost.
 *
 */
public interface IVHost
{
	/** The vhost default. */
	String VHOST_DEFAULT = "_defaultVHost_";
	
	/**
	 * Initialize the VHost.
	 *
	 * @param vhostName the vhost name
	 */

	public void init(String vhostName);

	/**
	 * Shutdown the vhost.
	 */
	public void shutdown();
	
	/**
	 * Gets the stream types.
	 *
	 * @return the stream types
	 */
	public StreamList getStreamTypes();

	/**
	 * Gets the property.
	 *
	 * @param key the key
	 * @return the property
	 */
	public String getProperty(String key);

	/** The licensecounter publisher. */
	public final static int LICENSECOUNTER_PUBLISHER = 0;
	/** The licensecounter_transcode_decode. */
	public final static int LICENSECOUNTER_TRANSCODE_DECODE = 1;
	/** The licensecounter_transcode_encode. */
	public final static int LICENSECOUNTER_TRANSCODE_ENCODE = 2;
	/** The licensecounter_ndvr. */
	public final static int LICENSECOUNTER_NDVR = 3;
	/** The licensecounter_drm_ezdrm_live. */
	public final static int LICENSECOUNTER_DRM_EZDRM_LIVE = 4;
	/** The licensecounter_drm_ezdrm_vod. */
	public final static int LICENSECOUNTER_DRM_EZDRM_VOD = 5;
	/** The licensecounter_drm_verimatrix_live. */
	public final static int LICENSECOUNTER_DRM_VERIMATRIX_LIVE = 6;
	/** The licensecounter_drm_verimatrix_vod. */
	public final static int LICENSECOUNTER_DRM_VERIMATRIX_VOD = 7;
	/** The licensecounter_publishertranscoder. */
	public final static int LICENSECOUNTER_PUBLISHERTRANSCODER = 8;
	/** The licensecounter_drm_buydrm_live. */
	public final static int LICENSECOUNTER_DRM_BUYDRM_LIVE = 9;
	/** The licensecounter_drm_buydrm_vod. */
	public final static int LICENSECOUNTER_DRM_BUYDRM_VOD = 10;
	/** The licensecounter_transcode_decodepolling. */
	public final static int LICENSECOUNTER_TRANSCODE_DECODEPOLLING = 11;
	/** The licensecounter_transcode_encodepolling. */
	public final static int LICENSECOUNTER_TRANSCODE_ENCODEPOLLING = 12;
	/** The licensecounter_transcode_streamnames. */
	public final static int LICENSECOUNTER_TRANSCODE_STREAMNAMES = 13;
	/** The licensecounter_transcode_decodecountaudio. */
	public final static int LICENSECOUNTER_TRANSCODE_DECODECOUNTAUDIO = 14;
	/** The licensecounter_transcode_decodecountvideo. */
	public final static int LICENSECOUNTER_TRANSCODE_DECODECOUNTVIDEO = 15;
	/** The licensecounter_transcode_decodecountaudiovideo. */
	public final static int LICENSECOUNTER_TRANSCODE_DECODECOUNTAUDIOVIDEO = 16;
	/** The licensecounter_transcode_encodecountaudio. */
	public final static int LICENSECOUNTER_TRANSCODE_ENCODECOUNTAUDIO = 17;
	/** The licensecounter_transcode_encodecountvideo. */
	public final static int LICENSECOUNTER_TRANSCODE_ENCODECOUNTVIDEO = 18;
	/** The licensecounter_transcode_encodecountaudiovideo. */
	public final static int LICENSECOUNTER_TRANSCODE_ENCODECOUNTAUDIOVIDEO = 19;
	/** The licensecounter_total. */
	public final static int LICENSECOUNTER_TOTAL = 20;
	
	
	/**
	 * Gets the next net connection id.
	 *
	 * @return the next net connection id
	 */
	public int getNextNetConnectionId();
	
	/**
	 * Gets the client object for the clientId parameter.
	 *
	 * @param clientId the client id
	 * @param autoCreate the auto create
	 * @return the client
	 */
	public IClient getClient(int clientId);
	public IClient getClient(int clientId, boolean autoCreate);
	
    /**
     * Removes the client.
     *
     * @param clientId the client id
     */
    public void removeClient(int clientId);
	
	/**
	 * Kill connections.
	 *
	 * @param clientId the client id
	 */
	public void killClient(int clientId);
	
	/**
	 * Kill an RTSP session.
	 *
	 * @param sessionId the session id
	 */
	public void killRTSPSession(String sessionId);
	
	/**
	 * Returns the IApplication object specified by the appName parameter.
	 *
	 * @param appName the app name
	 * @return the application
	 */
	public IApplication getApplication(String appName);
	public boolean isApplicationLoaded(String appName);

	/**
	 * Gets the home path.
	 *
	 * @return the home path
	 */
	public String getHomePath();
	
	/**
	 * Gets the properties.
	 *
	 * @return the properties
	 */
	public WMSProperties getProperties();

	/**
	 * Gets the core transport pool size.
	 * 
	 * @return the core transport pool size
	 */
	public int getCoreTransportPoolSize();
	
	/**
	 * Sets the core transport pool size.
	 *
	 * @param coreTransportPoolSize the new core transport pool size
	 */
	public void setCoreTransportPoolSize(int coreTransportPoolSize);
	
	/**
	 * Gets the core handler pool size.
	 * 
	 * @return the core handler pool size
	 */
	public int getCoreHandlerPoolSize();

	/**
	 * Sets the core handler pool size.
	 *
	 * @param coreHandlerPoolSize the new core handler pool size
	 */
	public void setCoreHandlerPoolSize(int coreHandlerPoolSize);
	
	/**
	 * Gets the file IO pool size.
	 * 
	 * @return the file IO pool size
	 */
	public int getFileIOPoolSize();

	/**
	 * Sets the file IO pool size.
	 *
	 * @param fileIOPoolSize the new file IO pool size
	 */
	public void setFileIOPoolSize(int fileIOPoolSize);

	/**
	 * Gets the client timeout.
	 *
	 * @return the client timeout
	 */
	public int getClientTimeout();

	/**
	 * Sets the client timeout.
	 *
	 * @param clientTimeout the new client timeout
	 */
	public void setClientTimeout(int clientTimeout);
	
	/**
	 * Returns the list of ports and IP addresses the server will listen for incoming connections on.
	 *
	 * @return the host ports list
	 */
	public HostPortList getHostPortsList();
	
    /**
     * Gets the thread pool.
     *
     * @return the thread pool
     */
    @NoMBean
    public ThreadPool getThreadPool();

    /**
     * Gets the transport thread pool.
     *
     * @return the transport thread pool
     */
    @NoMBean
    public ThreadPool getTransportThreadPool();

    /**
     * Gets the handler thread pool.
     *
     * @return the handler thread pool
     */
    @NoMBean
    public ThreadPool getHandlerThreadPool();
	
	/**
	 * Gets the name of this object.
	 *
	 * @return the name
	 */
	public String getName();
	
	/**
	 * Sets the admin interface host port.
	 *
	 * @param adminHostPort the new admin interface host port
	 */
	public void setAdminInterfaceHostPort(HostPort adminHostPort);
	
	/**
	 * Returns the number of clients connected to the server.
	 *
	 * @return the client count
	 */
	public int getClientCount();
	
	/**
	 * Gets the net connection processor count.
	 * 
	 * @return the net connection processor count
	 */
	public int getNetConnectionProcessorCount();

	/**
	 * Sets the net connection processor count.
	 *
	 * @param nNetConnectionProcessorCount the new net connection processor count
	 */
	public void setNetConnectionProcessorCount(int nNetConnectionProcessorCount);
	
	/**
	 * Adds the application listener.
	 *
	 * @param listener the listener
	 */
	public void addApplicationListener(IApplicationNotify listener);
	
	/**
	 * Removes the application listener.
	 *
	 * @param listener the listener
	 */
	public void removeApplicationListener(IApplicationNotify listener);


	/**
	 * Adds the acceptor listener.
	 *
	 * @param listener the listener
	 */
	public void addAcceptorListener(IAcceptorNotify listener);
	
	/**
	 * Removes the acceptor listener.
	 *
	 * @param listener the listener
	 */
	public void removeAcceptorListener(IAcceptorNotify listener);	

	/**
	 * Gets the IO scheduler.
	 *
	 * @return the IO scheduler
	 */
	public IOScheduler getIOScheduler();

	/**
	 * Returns an IOPerformanceCounter object for all I/O.
	 *
	 * @return the io performance counter
	 */
	public IOPerformanceCounter getIoPerformanceCounter();
	
	/**
	 * Returns an IOPerformanceCounter object for a specific protocol.
	 *
	 * @param protocol the protocol
	 * @return the io performance counter
	 */
	public IOPerformanceCounter getIoPerformanceCounter(int protocol);
	
	/**
	 * Gets the connection counter.
	 *
	 * @return the connection counter
	 */
	public ConnectionCounter getConnectionCounter();
	public ConnectionCounterSimple getConnectionCounter(int protocol);
	
	/**
	 * The date and time this server process was started.
	 *
	 * @return the date started
	 */
	public String getDateStarted();
	
	/**
	 * Returns the time running for the server process as text.
	 *
	 * @return the time running
	 */
	public String getTimeRunning();
	
	/**
	 * Returns the time running for the server process in total seconds.
	 * 
	 * @return the time running seconds
	 */
	public double getTimeRunningSeconds();
	
	/**
	 * Gets the connection limit.
	 *
	 * @return the connection limit
	 */
	public int getConnectionLimit();
	
	/**
	 * Gets the media readers.
	 *
	 * @return the media readers
	 */
	public MediaReaderList getMediaReaders();
	
	/**
	 * Gets the media writers.
	 *
	 * @return the media writers
	 */
	public MediaWriterList getMediaWriters();
	
	/**
	 * Gets the mp3 tag map.
	 *
	 * @return the mp3 tag map
	 */
	public Map getMp3TagMap();
	
	/**
	 * Updates the logging duration.
	 */
	public void updateLoggingDuration();
	
	/**
	 * Gets the application timeout.
	 *
	 * @return the application timeout
	 */
	public int getApplicationTimeout();

	/**
	 * Sets the application timeout.
	 *
	 * @param appTimeout the new application timeout
	 */
	public void setApplicationTimeout(int appTimeout);
	
	/**
	 * Gets the ping timeout.
	 *
	 * @return the ping timeout
	 */
	public int getPingTimeout();

	/**
	 * Sets the ping timeout.
	 *
	 * @param pingTimeout the new ping timeout
	 */
	public void setPingTimeout(int pingTimeout);

	/**
	 * Gets the validation frequency.
	 *
	 * @return the validation frequency
	 */
	public int getValidationFrequency();

	/**
	 * Sets the validation frequency.
	 *
	 * @param validationFrequency the new validation frequency
	 */
	public void setValidationFrequency(int validationFrequency);
	
	/**
	 * Number of bytes a client may have pending on a socket for writing data.
	 *
	 * @return the maximum pending write bytes
	 */
	public int getMaximumPendingWriteBytes();
	
	/**
	 * Sets the maximum pending write bytes.
	 *
	 * @param nRTMPMaxWriteBuffer the new maximum pending write bytes
	 */
	public void setMaximumPendingWriteBytes(int nRTMPMaxWriteBuffer);
	
	/**
	 * Number of bytes a client may have pending on a socket for read data.
	 *
	 * @return the maximum pending read bytes
	 */
	public int getMaximumPendingReadBytes();
	
	/**
	 * Sets the maximum pending read bytes.
	 *
	 * @param nRTMPMaxReadBuffer the new maximum pending read bytes
	 */
	public void setMaximumPendingReadBytes(int nRTMPMaxReadBuffer);
	
		
	/**
	 * Returns the maximum buffer time allowed in milliseconds.
	 * 
	 * @return the maximum set buffer time
	 */
	public int getMaximumSetBufferTime();
	
	/**
	 * Sets the maximum set buffer time.
	 *
	 * @param nMaxSetBufferTime the new maximum set buffer time
	 */
	public void setMaximumSetBufferTime(int nMaxSetBufferTime);
		
	/**
	 * Gets the application lock.
	 *
	 * @return the application lock
	 */
	public WMSReadWriteLock getApplicationLock();
	
	/**
	 * Gets the client idle frequency.
	 *
	 * @return the client idle frequency
	 */
	public int getClientIdleFrequency();
	
	/**
	 * Sets the client idle frequency.
	 *
	 * @param idleFrequency the new client idle frequency
	 */
	public void setClientIdleFrequency(int idleFrequency);
	
	/**
	 * Gets the RTP idle frequency.
	 *
	 * @return the RTP idle frequency
	 */
	public int getRTPIdleFrequency();
	
	/**
	 * Sets the RTP idle frequency.
	 *
	 * @param idleFrequency the new RTP idle frequency
	 */
	public void setRTPIdleFrequency(int idleFrequency);
	
	
	/**
	 * Gets the net connection idle frequency.
	 *
	 * @return the net connection idle frequency
	 */
	public int getNetConnectionIdleFrequency();
	
	/**
	 * Sets the net connection idle frequency.
	 *
	 * @param idleFrequency the new net connection idle frequency
	 */
	public void setNetConnectionIdleFrequency(int idleFrequency);
	
	/**
	 * Gets the idle check frequency.
	 *
	 * @return the idle check frequency
	 */
	public int getIdleCheckFrequency();
	
	/**
	 * Sets the idle check frequency.
	 *
	 * @param value the new idle check frequency
	 */
	public void setIdleCheckFrequency(int value);
	
	/**
	 * Gets the idle worker count.
	 *
	 * @return the idle worker count
	 */
	public int getIdleWorkerCount();
	
	/**
	 * Sets the idle worker count.
	 *
	 * @param value the new idle worker count
	 */
	public void setIdleWorkerCount(int value);
	
	/**
	 * Gets the keep alive timeout.
	 *
	 * @return the keep alive timeout
	 */
	public int getKeepAliveTimeout();
	
	/**
	 * Sets the keep alive timeout.
	 *
	 * @param nKeepAliveTimeout the new keep alive timeout
	 */
	public void setKeepAliveTimeout(int nKeepAliveTimeout);
	
	/**
	 * Adds the idle worker listener.
	 *
	 * @param listener the listener
	 */
	public void addIdleWorkerListener(IIdleWorkerNotify listener);
	
	/**
	 * Removes the idle worker listener.
	 *
	 * @param listener the listener
	 */
	public void removeIdleWorkerListener(IIdleWorkerNotify listener);
	
	/**
	 * Gets the net connection host port config.
	 *
	 * @return the net connection host port config
	 */
	public HostPortConfig getNetConnectionHostPortConfig();
	
	/**
	 * Gets the media caster settings.
	 *
	 * @return the media caster settings
	 */
	public MediaCasterSettings getMediaCasterSettings();
	
	/**
	 * Gets the media caster list.
	 *
	 * @return the media caster list
	 */
	public MediaCasterList getMediaCasterList();
	
	/**
	 * Gets the application names.
	 * 
	 * @return the application names
	 */
	public List getApplicationNames();
	
	public List getApplicationFolderNames();
	
	public boolean applicationExists(String appName);
	
	/**
	 * Gets the RTP context.
	 *
	 * @return the RTP context
	 */
	public RTPContext getRTPContext();

	/**
	 * Gets the HTTP streamer context.
	 *
	 * @return the HTTP streamer context
	 */
	public HTTPStreamerContext getHTTPStreamerContext();
		
	/**
	 * Gets the RTP datagram config incoming.
	 *
	 * @return the RTP datagram config incoming
	 */
	public RTPUDPDatagramConfig getRTPDatagramConfigIncoming();
	
	/**
	 * Gets the RTP datagram config outgoing.
	 *
	 * @return the RTP datagram config outgoing
	 */
	public RTPUDPDatagramConfig getRTPDatagramConfigOutgoing();
	
	/**
	 * Gets the authentication list.
	 *
	 * @return the authentication list
	 */
	public AuthenticationList getAuthenticationList();
	
	/**
	 * Gets the idle minimum wait time.
	 *
	 * @return the idle minimum wait time
	 */
	public int getIdleMinimumWaitTime();
	
	/**
	 * Sets the idle minimum wait time.
	 *
	 * @param waitTime the new idle minimum wait time
	 */
	public void setIdleMinimumWaitTime(int waitTime);
	
	/**
	 * Gets the idle workers.
	 *
	 * @return the idle workers
	 */
	public IdleWorkersUtil getIdleWorkers();
	
	/**
	 * Checks if is shutting down.
	 *
	 * @return true, if is shutting down
	 */
	public boolean isShuttingDown();
	
	/**
	 * Sets the shutting down.
	 *
	 * @param isShutdown the new shutting down
	 */
	public void setShuttingDown(boolean isShutdown);
	
	/**
	 * Reparents the client.
	 *
	 * @param conn the conn
	 */
	public void reparentClient(IClient conn);
	
	/**
	 * Gets the dynamic log properties.
	 *
	 * @return the dynamic log properties
	 */
	public Properties getDynamicLogProperties();
	
	/**
	 * Sets the dynamic log properties.
	 *
	 * @param logProps the new dynamic log properties
	 */
	public void setDynamicLogProperties(Properties logProps);
	
	/**
	 * Shutdown the application.
	 *
	 * @param appName the app name
	 */
	public void shutdownApplication(String appName);
	
	/**
	 * Unbinds all host ports.
	 */
	public void unbindAllHostPorts();
	
	/**
	 * Suspend all host ports.
	 */
	public void suspendAllHostPorts();
	
	/**
	 * Close host port.
	 *
	 * @param hostPort the host port
	 * @param remove the remove
	 */
	public void closeHostPort(HostPort hostPort, boolean remove);
	
	/**
	 * Checks if is suspended.
	 *
	 * @return true, if is suspended
	 */
	public boolean isSuspended();
		
	
	
	/**
	 * Touches an application instance.
	 *
	 * @param appInstanceName the app instance name
	 */
	public boolean touchApplicationInstance(String appInstanceName);
	
	/**
	 * Touches an application instance.
	 *
	 * @param appName the app name
	 * @param appInstanceName the app instance name
	 */
	public boolean touchApplicationInstance(String appName, String appInstanceName);
	
	/**
	 * Starts an application instance.
	 *
	 * @param appInstanceName the app instance name
	 */
	public boolean startApplicationInstance(String appInstanceName);
	
	/**
	 * Starts an application instance.
	 *
	 * @param appName the app name
	 * @param appInstanceName the app instance name
	 */
	public boolean startApplicationInstance(String appName, String appInstanceName);
	
	/** The counter rtmp. */
	public static final int COUNTER_RTMP = 0;
	/** The counter rtp. */
	public static final int COUNTER_RTP = 1;
	/** The counter httpcupertino. */
	public static final int COUNTER_HTTPCUPERTINO = 2;
	/** The counter httpsmooth. */
	public static final int COUNTER_HTTPSMOOTH = 3;
	/** The counter httpsanjose. */
	public static final int COUNTER_HTTPSANJOSE = 4;
	/** The counter httpwebm. */
	public static final int COUNTER_HTTPWEBM = 5;
	/** The counter httpmpegdash. */
	public static final int COUNTER_HTTPMPEGDASH = 6;
	/** The counter httpdvrchunks. */
	public static final int COUNTER_HTTPDVRCHUNKS = 7;
	
    /** The counter total. */
    public static final int COUNTER_TOTAL = 8;
	
	/**
	 * Gets the UDP transport manager.
	 *
	 * @return the UDP transport manager
	 */
	public UDPTransportManager getUDPTransportManager();
	
	/**
	 * Returns the HTTP streamer list for this VHost.
	 *
	 * @return the HTTP streamer list
	 */
	public HTTPStreamerList getHTTPStreamerList();

	public IHTTPStreamerAdapter getHTTPStreamerAdapter(String adapterId);
	public void putHTTPStreamerAdapter(String adapterId, IHTTPStreamerAdapter adapter);
	public List<String> getHTTPStreamerAdapterIDs();
	
	/** The codec video unknown. */
	public static final int CODEC_VIDEO_UNKNOWN = -1;
	/** The codec video spark. */
	public static final int CODEC_VIDEO_SPARK = 2;
	/** The codec video screen. */
	public static final int CODEC_VIDEO_SCREEN = 3;
	/** The codec video vp6. */
	public static final int CODEC_VIDEO_VP6  = 4;
	/** The codec video vp6a. */
	public static final int CODEC_VIDEO_VP6A = 5;
	/** The codec video screen2. */
	public static final int CODEC_VIDEO_SCREEN2 = 6;
	/** The codec video h264. */
	public static final int CODEC_VIDEO_H264  = 7;
	/** The codec video vp8. */
	public static final int CODEC_VIDEO_VP8  = 8;
	/** The codec video h263. */
	public static final int CODEC_VIDEO_H263  = 9;
	/** The codec video mpeg4. */
	public static final int CODEC_VIDEO_MPEG4  = 10;
	/** The codec video mpeg2. */
	public static final int CODEC_VIDEO_MPEG2  = 11;
	
	
	/** The codec audio unknown. */
	public static final int CODEC_AUDIO_UNKNOWN = -1;

	/** The codec audio pcm be. */
	public static final int CODEC_AUDIO_PCM_BE   = 0;
	/** The codec audio pcm swf. */
	public static final int CODEC_AUDIO_PCM_SWF  = 1;
	/** The codec audio ac3. */
	public static final int CODEC_AUDIO_AC3 = 1;	
	/** The codec audio mp3. */
	public static final int CODEC_AUDIO_MP3      = 2;
	/** The codec audio pcm le. */
	public static final int CODEC_AUDIO_PCM_LE   = 3;
	/** The codec audio nellymoser 16 mono. */
	public static final int CODEC_AUDIO_NELLYMOSER_16MONO = 4;
	/** The codec audio nellymoser 8 mono. */
	public static final int CODEC_AUDIO_NELLYMOSER_8MONO  = 5;
	/** The codec audio nellymoser. */
	public static final int CODEC_AUDIO_NELLYMOSER	   = 6;
	/** The codec audio g711 alaw. */
	public static final int CODEC_AUDIO_G711_ALAW	   = 7;
	/** The codec audio g711 mulaw. */
	public static final int CODEC_AUDIO_G711_MULAW	   = 8;
	/** The codec audio reserved. */
	public static final int CODEC_AUDIO_RESERVED	   = 9;
	/** The codec audio vorbis. */
	public static final int CODEC_AUDIO_VORBIS		   = 9;
	/** The codec audio aac. */
	public static final int CODEC_AUDIO_AAC	   	   = 10;
	/** The codec audio speex. */
	public static final int CODEC_AUDIO_SPEEX		   = 11;
    /** The codec audio mp3_8. */
    public static final int CODEC_AUDIO_MP3_8	   	   = 15;
	

	/** The codec stream unknown. */
	public static final int CODEC_STREAM_UNKNOWN = -1;
	
	/** The codec stream mp2t. */
	public static final int CODEC_STREAM_MP2T    = 0;
	

	/** The fileformat unknown. */
	public static final int FILEFORMAT_UNKNOWN = -1;
	
	/** The fileformat flv. */
	public static final int FILEFORMAT_FLV    = 1;
	/** The fileformat mp4. */
	public static final int FILEFORMAT_MP4    = 2;
	
	
	/** The content type unknown. */
	public static final byte CONTENTTYPE_UKNOWN = 0x00;
	
	/** The content type setchunksize. */
	public static final byte CONTENTTYPE_SETCHUNKSIZE = 0x01;
	/** The content type watchdog. */
	public static final byte CONTENTTYPE_WATCHDOG = 0x03;
	/** The content type buffersize. */
	public static final byte CONTENTTYPE_BUFFERSIZE = 0x04;
	/** The content type ackbandwidth. */
	public static final byte CONTENTTYPE_ACKBANDWIDTH = 0x05;
	/** The content type setbandwidth. */
	public static final byte CONTENTTYPE_SETBANDWIDTH = 0x06;
	/** The content type audio. */
	public static final byte CONTENTTYPE_AUDIO  = 0x08;
	/** The content type video. */
	public static final byte CONTENTTYPE_VIDEO  = 0x09;
	/** The content type data. */
	public static final byte CONTENTTYPE_DATA  = 0x12;
	/** The content type data0. */
	public static final byte CONTENTTYPE_DATA0  = 0x12;
	/** The content type data3. */
	public static final byte CONTENTTYPE_DATA3  = 0x0F;	
	/** The content type sharedobjects. */
	public static final byte CONTENTTYPE_SHAREDOBJECTS = 0x13;
	/** The content type sharedobjects0. */
	public static final byte CONTENTTYPE_SHAREDOBJECTS0 = 0x13;
	/** The content type sharedobjects3. */
	public static final byte CONTENTTYPE_SHAREDOBJECTS3 = 0x10;
	/** The content type function. */
	public static final byte CONTENTTYPE_FUNCTION = 0x14;
	/** The content type function0. */
	public static final byte CONTENTTYPE_FUNCTION0 = 0x14;
	/** The content type function3. */
	public static final byte CONTENTTYPE_FUNCTION3 = 0x11;
    /** The content type media chunk. */
    public static final byte CONTENTTYPE_MEDIACHUNK = 0x16;	
	/** The content type playcallback. */
	public static final byte CONTENTTYPE_PLAYCALLBACK = 0x7F;
	
    public static final String ACCEPTORS_ACCEPTOR = "acceptor";
    public static final String ACCEPTORS_HANDLERADAPTER = "handlerAdapter";

	public LiveStreamPacketizerList getLiveStreamPacketizerList();
	public LiveStreamTranscoderList getLiveStreamTranscoderList();
	
	public List<StartupStream> getStartupStreams();
	public void addStartupStream(StartupStream startupStream);
	public boolean isStartStarupStreams();
	
	public void setStartStarupStreams(boolean startStarupStreams);
	public void startStartupStreams();
	public void stopStartupStreams();
	
	public boolean createApplication(String applicationName, String applicationType, String templateName);
	public boolean removeApplication(String applicationName);
	public String readVHostConfig(String applicationName);
	public boolean writeVHostConfig(String applicationName, String xmlData);
	
	public DvrRecorderList getDvrRecorderList();
	public DvrStoreList getDvrStoreList();
	
	public int getMediaReaderContentType(String readerName);
	
	
	/**
	 * Gets the protocol usage.
	 */
	public void getProtocolUsage(boolean[] protocols);
}
