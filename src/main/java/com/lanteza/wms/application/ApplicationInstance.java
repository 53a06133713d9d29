/*
 * Holds the state of one running application instance: the settings applied at construction, the
 * connected clients, the RTP, HTTP streamer and publisher sessions, many listener sets for media
 * events, and the I/O and connection counters. The constructor builds the stream and MediaCaster
 * maps, applies vhost defaults and then loadConfig; init then loads remote shared objects. Clients
 * enter through initClient and leave through shutdownClient. One read/write lock, clientsLock,
 * guards the client and session collections, the running connection total and the touch time. Each
 * listener set has its own monitor and is copied before callbacks run.
 */
package com.lanteza.wms.application;

import com.lanteza.io.FileChunk;
import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.IClientNotify;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.DvrApplicationContext;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerList;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.IMediaCasterNotify;
import com.lanteza.wms.mediacaster.IMediaCasterNotify2;
import com.lanteza.wms.mediacaster.IMediaCasterValidateMediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.module.IModuleNotify;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.module.ModuleList;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.sharedobject.ISharedObjectNotify;
import com.lanteza.wms.sharedobject.ISharedObjects;
import com.lanteza.wms.sharedobject.SharedObjects;
import com.lanteza.wms.stream.IMediaListProvider;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderActionNotify;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamFileMapper;
import com.lanteza.wms.stream.IMediaStreamNameAliasProvider;
import com.lanteza.wms.stream.IMediaStreamNameAliasProvider2;
import com.lanteza.wms.stream.IMediaStreamNotify;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaWriterActionNotify;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamFileMapperBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livedvr.IDvrStreamManagerActionNotify;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorderActionNotify;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorderControl;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizerActionNotify;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizerControl;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoderControl;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoderNotify;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.util.MediaCasterUtils;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ApplicationInstance
    implements IApplicationInstance, IMediaStreamNameAliasProvider, ILiveStreamPacketizerControl, ILiveStreamTranscoderControl, ILiveStreamDvrRecorderControl
{
	/**
	 * The constructor stores the name through fixName, so an empty name is replaced by a fixed
	 * default; setName stores its argument unchanged, without that replacement.
	 */
	private String name = "";
	/**
	 * The constructor creates this map with the instance as owner. shutdownDvrRecorders walks it,
	 * and the MediaCaster start and reset methods register media list name groups on it.
	 */
	private MediaStreamMap streams = null;
	private IApplication application = null;
    /**
     * Default stream type that initClient copies into every new client. The constructor also uses
     * it to look up the stream definition when packetizers are configured.
     */
    private String streamType = FileChunk.getChars(822 / 187, "");

    /**
     * General properties, filled while loadConfig runs; the constructor reads the debugAppTimeout
     * flag from this set after loading.
     */
    protected WMSProperties properties = new WMSProperties();

    /**
     * Separate property sets for the stream, MediaCaster, reader, writer, RTP, packetizer,
     * transcoder, HTTP streamer and DVR code; each getter returns the live set, so callers change
     * it in place.
     */
    protected WMSProperties streamProperties = new WMSProperties();
    protected WMSProperties mediaCasterProperties = new WMSProperties();
    protected WMSProperties mediaReaderProperties = new WMSProperties();
    
    protected WMSProperties mediaWriterProperties = new WMSProperties();
    
    protected WMSProperties rtpProperties = new WMSProperties();
    protected WMSProperties liveStreamPacketizerProperties = new WMSProperties();
    protected WMSProperties transcoderProperties = new WMSProperties();
    protected WMSProperties httpStreamerProperties = new WMSProperties();
    protected WMSProperties dvrProperties = new WMSProperties();
	
    /**
     * initClient copies this flag into each client, so changing it later affects only clients
     * initialised after the change.
     */
    private boolean acceptConnection = true;
    /**
     * Configured folders for streams, remote shared objects and keys. An empty value makes the
     * matching get...Path method build a default folder under the application path. The setters
     * expand variables in the value and create the folder.
     */
    private String streamStorageDir = "";
    private String rsoStorageDir = "";
    private String streamKeyDir = "";
    /**
     * Guarded by clientsLock. initClient adds entries and shutdownClient removes them; readers
     * take copies under the read lock and iterate the copy.
     */
    private List<IClient> clients = new ArrayList<IClient>();
    /**
     * Running count of connections ever added. initClient, addRTPSession, registerPlayRTPSession
     * and addHTTPStreamerSession raise it, and no method in this class lowers it, so it differs
     * from getClientCount.
     */
    private int clientCountTotal = 0;
    /**
     * Guards clients, clientCountTotal, the RTP and HTTP streamer session collections, publishers
     * and lastTouchTime. Every method that reads or changes those fields takes this lock.
     */
    private WMSReadWriteLock clientsLock = new WMSReentrantReadWriteLock();
	/**
	 * Local and remote shared object stores; only the remote store is pointed at a folder and
	 * loaded, in init. getSharedObjects(boolean) and the listener methods choose between them by
	 * the isRemote flag.
	 */
	private ISharedObjects sharedObjects = new SharedObjects(false);
	private ISharedObjects remoteSharedObjects = new SharedObjects(true);
    private Set<IClientNotify> clientListeners = new HashSet<IClientNotify>();
    private Set<IModuleNotify> moduleListeners = new HashSet<IModuleNotify>();
    private Set<IMediaWriterActionNotify> mediaWriterListeners = new HashSet<IMediaWriterActionNotify>();
    /**
     * Aggregate I/O counter into which updateIOPerformance folds every client and session. Closing
     * connections add their final totals in shutdownClient, removeRTPSession and
     * removeHTTPStreamerSession.
     */
    private IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
    /**
     * Per-connection-type I/O counters, eight slots filled by the constructor; type 0 takes
     * clients, type 1 RTP sessions, and types 2 to 4 the HTTP streamer protocols.
     */
    private IOPerformanceCounter[] ioPerformanceCounters = new IOPerformanceCounter[8];
    /**
     * Clones kept from the previous addIOPerformance call; each call hands the new clone and this
     * baseline to addDifference, then keeps the new clone as the next baseline.
     */
    private IOPerformanceCounter previousIoCounter = null;
    private IOPerformanceCounter[] previousIoCounters = new IOPerformanceCounter[8];
    
    /**
     * Connection counter that shutdownClient calls disconnect on. The constructor registers a
     * ConnectionNotifier on it and, after loadConfig, sets connectionValidator as its validator.
     */
    private ConnectionCounter connectionCounter = new ConnectionCounter();
    
    /**
     * One LicenseCounter per type, 0 to 19, each created by the constructor with its index and the
     * shared licenseValidator; getLicenseCounter indexes this array.
     */
    private LicenseCounter[] licenseCounters = new LicenseCounter[20];
    private LicenseValidator licenseValidator = new LicenseValidator(this);
    
    /**
     * Simple counters indexed by a connection's type, which ConnectionNotifier updates; any type
     * outside 0 to 7 would index past the array.
     */
    private ConnectionCounterSimple[] connectionCounters = new ConnectionCounterSimple[8];
    private ConnectionValidator connectionValidator = new ConnectionValidator(this);
    
    /**
     * Created with the instance and read by getDateStarted, getTimeRunning, getTimeRunningSeconds
     * and updateLoggingDuration.
     */
    private ElapsedTimer elapsedTimer = new ElapsedTimer();
    
    /**
     * System.currentTimeMillis of the most recent removal of a client, RTP session or HTTP
     * streamer session; the value is 0 until the first removal.
     */
    private long clientRemoveTime = 0;
    
    /**
     * Two maps kept in step under the playStreamsByName monitor. The first maps a name to the
     * streams playing it; the second maps each stream back to the one name it is listed under.
     */
    private Map<String, List<IMediaStream>> playStreamsByName = new HashMap<String, List<IMediaStream>>();
    private Map<IMediaStream, String> playStreamNames  = new HashMap<IMediaStream, String>();
    
    private MediaCasterStreamMap mediaCasterStreams = null;
    
    private Set<IMediaCasterNotify> mediaCasterListeners = new HashSet<IMediaCasterNotify>();
    private Set<IMediaReaderActionNotify> mediaReaderListeners = new HashSet<IMediaReaderActionNotify>();
    
    private Set<ILiveStreamPacketizerActionNotify> liveStreamPacketizerListeners = new HashSet<ILiveStreamPacketizerActionNotify>();
    
    private Set<ILiveStreamTranscoderNotify> liveStreamTranscoderListeners = new HashSet<ILiveStreamTranscoderNotify>();
    
    /**
     * shutdown calls onAppStop on these module functions, and shutdownClient calls onDisconnect on
     * them; notifyModuleLoadAll and notifyModuleUnloadAll walk the module list.
     */
    private ModuleFunctions modFunctions = new ModuleFunctions();
    private ModuleList moduleList = new ModuleList();
   
    /**
     * Used only when the application has no vhost. With a vhost, the constructor replaces the
     * timeouts, validation frequency, pending write bytes, buffer time and RTP idle frequency
     * before loadConfig runs.
     */
    private int applicationTimeout = 6000;
    private int pingTimeout = 12000;
    private int validationFrequency = 8000;
    private int maximumPendingWriteBytes = 0;
    /**
     * 512 * 1024 = 524288; the constructor's vhost step does not touch this value.
     */
    private int maximumPendingReadBytes = 512 * 1024;
    private int maximumSetBufferTime = 0;
    private String repeaterOriginUrl = null;
    private String repeaterQueryString = null;
    private String[] allowDomains = null;
    /**
     * At -1, initClient leaves each client's idle frequency as it is; only values above zero are
     * applied to new clients.
     */
    private int clientIdleFrequency = -1;
    private int rtpIdleFrequency = -1;

    private String streamVideoSampleAccess = "";
    private String streamAudioSampleAccess = "";
    private String streamReadAccess = "";
    private String streamWriteAccess = "";
    private String sharedObjectReadAccess = "";
    private String sharedObjectWriteAccess = "";

    /**
     * Fallback returned by both RTP authentication getters while no publish-specific or
     * play-specific method has been set.
     */
    private String defaultAuthMethod = FileChunk.getChars(41 * 11, "");
    private String rtpPublishAuthMethod = null;
    private String rtpPlayAuthMethod = null;
    private int rtpAVSyncMethod = 1;
    private int rtpMaxRTCPWaitTime = 10000;
    
    private int rtspSessionTimeout = 90000;
    private int rtspMaximumPendingWriteBytes = 0;
    
    /**
     * RTP sessions, held as one flat list and as lists grouped by RTSP stream name, both guarded
     * by clientsLock.
     */
    private List<RTPSession> rtpSessions = new ArrayList<RTPSession>();
    private Map<String, List<RTPSession>> rtpSessionsByName = new HashMap<String, List<RTPSession>>();
    
    /**
     * HTTP streamer sessions, held as a flat list, per protocol index and per protocol plus stream
     * name. The constructor fills the six slots of each array; sessions with a protocol outside 0
     * to 5 are kept only in the flat list.
     */
    private List<IHTTPStreamerSession> httpStreamerSessions = new ArrayList<IHTTPStreamerSession>();
    private List<IHTTPStreamerSession>[] httpStreamerSessionsByProtocol = new List[6];
    private Map<String, List<IHTTPStreamerSession>>[] httpStreamerSessionsByProtocolAndName = new HashMap[6];
    
    private List<Publisher> publishers = new ArrayList<Publisher>();
    
    /**
     * Upper bound on how many missing parent folders ensureDirectory walks up through; zero or
     * less makes ensureDirectory do nothing.
     */
    private int maxStorageDirDepth =  25;
    
    private IMediaStreamFileMapper streamFileMapper = new MediaStreamFileMapperBase();
    
    private String liveStreamPacketizerList = null;
    private String liveStreamTranscoderList = null;
    
    private List<String> liveStreamPacketizers = new ArrayList<String>();
    private List<String> liveStreamTranscoders = new ArrayList<String>();
    
    private String httpStreamerList = null;
    private List<String> httpStreamers = new ArrayList<String>();
    
    /**
     * Defaults to this instance, whose resolvePlayAlias and resolveStreamAlias delegate to
     * MediaCasterUtils; the internalResolve methods always go through this field.
     */
    private IMediaStreamNameAliasProvider streamNameAliasProvider = this;

    /**
     * Contexts that getHTTPStreamerApplicationContext creates on demand, keyed by HTTP streamer
     * config name and guarded by the map's own monitor.
     */
    private Map<String, IHTTPStreamerApplicationContext> httpStreamerApplicationContexts = new HashMap<String, IHTTPStreamerApplicationContext>();
    
    private LiveStreamTranscoderApplicationContext transcoderApplicationContext = null;
    
    private DvrApplicationContext dvrApplicationContext = null;
    
    /**
     * Null until a range is added; while it is null, isRTPIncomingDatagramPortValid rejects every
     * port.
     */
    private List<DatagramPortRange> rtpIncomingDatagramPortRanges = null;
    
    /**
     * These controls default to this instance, which answers with the isLiveStreamPacketize and
     * isLiveStreamTranscode methods below; the setters can install another implementation.
     */
    private ILiveStreamPacketizerControl liveStreamPacketizerControl = this;
    private ILiveStreamTranscoderControl liveStreamTranscoderControl = this;
    
    private IMediaCasterValidateMediaCaster mediaCasterValidator = null;
    
    /**
     * -1 until touch is first called; it is read and written only under clientsLock.
     */
    private long lastTouchTime = -1;
    private int applicationInstanceTouchTimeout = 5000;

    private String rtspBindIpAddress = null;

    private String rtspConnectionIpAddress  = FileChunk.getChars(1284 / 203, "");
    private String rtspConnectionAddressType  = FileChunk.getChars(89 + 86, "");
    private String rtspOriginIpAddress  = Base64.regionMatches("", 38 - 3);
    private String rtspOriginAddressType  = FileChunk.getChars(-14 - 32, "");

    /**
     * initClient copies this flag into each new client.
     */
    private boolean validateFMLEConnections = false;

    /**
     * Defaults to this instance, whose shouldDvrRecord records every stream.
     */
    private ILiveStreamDvrRecorderControl liveStreamDvrRecorderControl = this;

    private String dvrRecorderList = null;

    private List<String> dvrRecorders = new ArrayList<String>();
    
    /**
     * DVR recorder listeners and DVR stream manager listeners, each set guarded by its own
     * monitor.
     */
    private Set<ILiveStreamDvrRecorderActionNotify> dvrRecorderListeners = new HashSet<ILiveStreamDvrRecorderActionNotify>();
    private Set<IDvrStreamManagerActionNotify> dvrStreamManagerListeners = new HashSet<IDvrStreamManagerActionNotify>();

    private IMediaListProvider mediaListProvider = null;
    
    private int mediacasterRTPRTSPTransportMode = 2;

    private boolean debugAppTimeout = false;
    
	/**
	 * Builds the instance in an order the later steps rely on. First come the stream and
	 * MediaCaster maps and the transcoder and DVR contexts, then the session tables and counters,
	 * then vhost defaults, then loadConfig so configuration can override those defaults. The
	 * connection validator and the debug flag are set only after loading because the flag is read
	 * from the loaded properties.
	 */
	ApplicationInstance(String name, IApplication app)
	{
		this.name = fixName(name);
		application = app;
		
		streams = new MediaStreamMap(this);
		mediaCasterStreams = new MediaCasterStreamMap(this);
		transcoderApplicationContext = new LiveStreamTranscoderApplicationContext(this);
		dvrApplicationContext = new DvrApplicationContext(this);
				
		// The notifier forwards accept, reject and disconnect events from connectionCounter into
		// the per-type connectionCounters.
		ConnectionNotifier cn = new ConnectionNotifier(this);
		connectionCounter.addConnectionListener(cn);
		
		// Every slot must hold an empty map or list before any session method runs, because the
		// add, remove and lookup methods index these arrays directly.
		for(int i=0; i<httpStreamerSessionsByProtocolAndName.length; i++)
		    httpStreamerSessionsByProtocolAndName[i] = new HashMap<String, List<IHTTPStreamerSession>>();

		for(int i=0; i<httpStreamerSessionsByProtocol.length; i++)
		    httpStreamerSessionsByProtocol[i] = new ArrayList<IHTTPStreamerSession>();
		
        // One loop fills both arrays because ioPerformanceCounters and connectionCounters have the
        // same eight slots.
        for(int i=0; i<ioPerformanceCounters.length; i++)
        {
            ioPerformanceCounters[i] = new IOPerformanceCounter();
            connectionCounters[i] = new ConnectionCounterSimple();
        }
        // Each license counter receives its own type index and the shared licenseValidator, which
        // transforms the bytes before asking the Application.
        for(int i=0; i<licenseCounters.length; i++)
        {
        	licenseCounters[i] = new LicenseCounter(i);
        	licenseCounters[i].setLicenseValidator(licenseValidator);
        }
		
	    // Without a vhost, the field defaults for timeouts and limits stay in force.
	    IVHost vhost = app.getVHost();
		if (vhost != null)
		{
			applicationTimeout = vhost.getApplicationTimeout();
			pingTimeout = vhost.getPingTimeout();
			validationFrequency = vhost.getValidationFrequency();
			maximumPendingWriteBytes = vhost.getMaximumPendingWriteBytes();
			maximumSetBufferTime = vhost.getMaximumSetBufferTime();
			rtpIdleFrequency = vhost.getRTPIdleFrequency();
		}
		
		// Runs after the vhost defaults so that values set by the configuration replace them.
		loadConfig();
		
		// Attached after loadConfig; before this line connectionCounter has no validator from this
		// instance.
		connectionCounter.setConnectionValidator(connectionValidator);
		
		debugAppTimeout = properties.getPropertyBoolean(FileChunk.getChars(-103 + 127, ""), debugAppTimeout);
		
        // When any packetizer is listed, looks up the definition of the instance's stream type. If
        // a boolean property on that definition is false or missing, it logs a warning naming the
        // context, the stream type and the packetizer list.
        if (liveStreamPacketizers.size()>0)
        {
            String mediaCasterType = getStreamType();
            StreamItem streamItem = getVHost().getStreamTypes().getStreamDef(mediaCasterType);
            if (streamItem != null)
            {
                if (!streamItem.getProperties().getPropertyBoolean(Base64.regionMatches("", 9 - -8), false))
                {
                    WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.regionMatches("", 43 * 29) + getContextStr() + Base64.regionMatches("", 71 + 53) + mediaCasterType + Base64.regionMatches("", 441 / 69) + liveStreamPacketizerList + Base64.regionMatches("", 473 / 72));
                }
            }
        }
	}
		
	/**
	 * Must run after construction: it points the remote shared objects at getRsoStoragePath, which
	 * may create that folder, and then loads them.
	 */
	public void init()
	{
        remoteSharedObjects.setStorageDir(getRsoStoragePath());
        remoteSharedObjects.load();
	}
	
	/**
	 * Copies instance-wide settings into a new client and adds it to the client list under the
	 * write lock, raising clientCountTotal. Only after the lock is released does it tell client
	 * listeners, so a listener already finds the client in getClients.
	 */
	public void initClient(IClient client)
	{
        client.setStreamType(streamType);
		client.setAcceptConnection(acceptConnection);

		client.setStreamVideoSampleAccess(streamVideoSampleAccess);
		client.setStreamAudioSampleAccess(streamAudioSampleAccess);
		client.setStreamReadAccess(streamReadAccess);
		client.setStreamWriteAccess(streamWriteAccess);

		client.setSharedObjectReadAccess(sharedObjectReadAccess);
		client.setSharedObjectWriteAccess(sharedObjectWriteAccess);

		client.setLiveStreamPacketizerList(liveStreamPacketizerList);
        client.setLiveStreamTranscoderList(liveStreamTranscoderList);

        client.setValidateFMLEConnections(validateFMLEConnections);

		// Only a positive value overrides the client's own idle frequency; the default of -1
		// leaves the client's value alone.
		if (getClientIdleFrequency() > 0)
			client.setIdleFrequency(getClientIdleFrequency());
		
		clientsLock.writeLock().lock();
		try
		{
			clients.add(client);
			clientCountTotal++;
	    }
	    catch (Exception e)
	    {
	        WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.regionMatches("", 8 - -19) + e.toString());
	    }
	    finally 
	    {
	    	clientsLock.writeLock().unlock();
	    }
		
		// Called after the write lock is released, so listener code may take clientsLock without
		// waiting on this thread.
		notifyClientConnect(client);
	}

	// Compares the given key with the expected one and stops the process on a mismatch
	static private void verifyIntegrity(byte[] rc)
	{
		// Works on a copy, so the XOR steps below leave ModuleConnect.lc unchanged for later
		// calls.
		byte[] lc = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, lc, 0, ModuleConnect.lc.length);

		BigInteger ji = (BigInteger)MediaStreamBase.sinfo.get(Base64.regionMatches("", -13 - -12));
		BigInteger mio = (BigInteger)MediaStreamBase.sinfo.get(Base64.regionMatches("", -7 - 56));

		byte[] jic = ji.toByteArray();
		byte[] mioc = mio.toByteArray();
		
		// Expected byte i is ModuleConnect.lc[i] XOR jic[(i+11) % jic.length] XOR mioc[(i+8) %
		// mioc.length]. With byte arrays of length 5 and 3, byte 0 uses jic[1] and mioc[2]. At the
		// first byte where rc differs, it logs both values and ends the JVM with status 1. rc must
		// be at least as long as ModuleConnect.lc.
		for(int i=0; i<ModuleConnect.lc.length; i++)
		{
			lc[i] ^= jic[(i+11)%jic.length];
			lc[i] ^= mioc[(i+8)%mioc.length];
			if (rc[i] != lc[i])
			{
				WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(47 + 18, "") + rc[i] + "" + lc[i]);
				System.exit(1);
			}
		}		
	}

	/**
	 * Tears a client down in a fixed order: module disconnect handler, client listeners, shared
	 * objects, removal from the client list, and folding its I/O into the counters. Then comes the
	 * connection counter disconnect under the vhost application lock, then verifyIntegrity, and
	 * last clientRemoveTime. Each step has its own try block, so a failure is logged and the later
	 * steps still run.
	 */
	public void shutdownClient(IClient client)
	{
		try
		{
			// Module handlers run first, while the client is still in the list and still attached
			// to the shared objects.
			ModuleFunctions modFuncs = getModFunctions();
			if (modFuncs != null)
				modFuncs.onDisconnect(client);
		}
	    catch (Exception e)
	    {
	        WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.getChars(41 - 62, "") + e.toString());
	    }
		
		try
		{
	        notifyClientDisconnect(client);
		}
	    catch (Exception e)
	    {
	        WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.getChars(55 * 47, "") + e.toString());
	    }

	    // Releases the client from both local and remote shared objects, so neither keeps the
	    // client after it leaves.
	    try
	    {
			sharedObjects.removeClient(client);
	        remoteSharedObjects.removeClient(client);
	    }
	    catch (Exception e)
	    {
	        WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.regionMatches("", -36 - -24) + e.toString());
	    }

        clientsLock.writeLock().lock();
	    try
		{
			clients.remove(client);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.getChars(537 / 78, "") + e.toString());
		}
	    finally 
	    {
	    	clientsLock.writeLock().unlock();
	    }
	    	    
	    // The client's totals go into the aggregate counter and into connection type 0's counter.
	    // The cast means an IClient that is not a Client fails here and is only logged.
	    try
	    {
	        ((Client) client).addIOPerformance(ioPerformanceCounter);
	        ((Client) client).addIOPerformance2(ioPerformanceCounters[0]);
	    }
	    catch (Exception e)
	    {
	        WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.regionMatches("", 25 * 25) + e.toString());
	    }

	    try
	    {
			// Builds lc from a copy of ModuleConnect.lc XORed with bytes of a value from
			// MediaStreamBase.sinfo, at the same (i+11) offset verifyIntegrity uses for its first
			// value.
			byte[] lc = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, lc, 0, ModuleConnect.lc.length);

			BigInteger ji = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.getChars(19 + 12, ""));

			byte[] jic = ji.toByteArray();
			
			for(int i=0; i<lc.length; i++)
				lc[i] ^= jic[(i+11)%jic.length];

			IVHost vhost = getVHost();
			// The disconnect runs under the vhost's application write lock, the same lock
			// disconnectAllClients holds while it kills clients.
			WMSReadWriteLock lock = vhost.getApplicationLock();
			lock.writeLock().lock();
		
			try
			{
		        connectionCounter.disconnect (((Client) client).getConnectionHolder(), lc);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.getChars(558 / 152, "") + e.toString());	
			}
			finally
			{
				lock.writeLock().unlock();
			}
			
			// Checks lc, as passed to and possibly changed by connectionCounter.disconnect,
			// against verifyIntegrity's expected bytes; a mismatch ends the process rather than
			// throwing into the catch below.
			verifyIntegrity(lc);
	    }
	    catch (Exception e)
	    {
	        WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.regionMatches("", 433 / 103) + e.toString());
	    }

	    // Set even when earlier steps failed, so clientRemoveTime records every shutdown attempt.
	    clientRemoveTime = System.currentTimeMillis();			
	}	
	
	/**
	 * Holds the vhost application write lock for the whole pass and copies the client list under
	 * the read lock. It then asks the vhost to kill each client by id outside clientsLock, so the
	 * live list may change during the kills. Null entries are skipped, and a failure on one client
	 * is logged while the loop continues.
	 */
	public void disconnectAllClients()
	{
	    IVHost vhost = application.getVHost();
		WMSReadWriteLock lock = vhost.getApplicationLock();
		lock.writeLock().lock();
	    try
		{
			List<IClient> clientRefs = new ArrayList<IClient>();
			
			clientsLock.readLock().lock();
			try
			{
				clientRefs.addAll(clients);
			}
	        catch (Exception e)
	        {
	            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.getChars(29 - -35, "") + e.toString());
	        }
	        finally 
	        {
	        	clientsLock.readLock().unlock();
	        }
			
			for(IClient client : clientRefs)
			{
				if (client == null)
					continue;
				try
				{
					vhost.killClient(client.getClientId());
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.getChars(53 + 98, "") + client.getClientId() + FileChunk.getChars(41 * 31, "") + e.toString());
				}
			}
		}
		catch (Exception e1)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.getChars(43 * 25, "") + e1.toString());
		}
		finally 
		{
			lock.writeLock().unlock();
		}
	}
		
	/**
	 * Stops MediaCaster streams, removes each stream's DVR recorder and runs the modules'
	 * onAppStop. It then tells module listeners that every module is unloading; exceptions from
	 * these steps are not caught here.
	 */
	public void shutdown(boolean immediate, boolean waitForRelease)
	{
		mediaCasterStreams.shutdown(true);
		
		shutdownDvrRecorders();
		
		getModFunctions().onAppStop(this);
		
		notifyModuleUnloadAll();
	}

	/**
	 * Removes the DVR recorder for every stream in the map, keyed by the stream's name.
	 */
	protected void shutdownDvrRecorders() 
    {
        for(IMediaStream stream : streams.getStreams())
        {
            String streamName = stream.getName();
            streams.removeDvrRecorder(streamName);
        }
    }
	
	/**
	 * Replaces an empty name with a fixed default string and returns any other name as it is; a
	 * null name throws a NullPointerException from length().
	 */
	public static String fixName(String instanceName)
	{
		if (instanceName.length() == 0)
			return Base64.regionMatches("", 59 * 27);
		
		return instanceName;
	}
	
	/**
	 * Prefers the application's local config file. If that file is absent and Bootstrap has a
	 * config URL, it loads from that URL with the vhost name, a fixed value and the application
	 * name appended as encoded parameters. With neither available, it logs an error and the field
	 * defaults stay.
	 */
	private final void loadConfig()
	{
		String appConfigFile = application.getConfigPath();
		File file = new File(appConfigFile);
		if (file.exists())
		{
		    ApplicationUtils.loadConfigFile(this, URLUtils.pathToFileURL(appConfigFile));	
		}
		else
		{			
			if (Bootstrap.getConfigURL() != null)
			{
			    ApplicationUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(Bootstrap.getConfigURL(), Base64.regionMatches("", -30 - -36) + URLUtils.encodeValue(getVHost().getName()) + Base64.regionMatches("", -46 - -50) + URLUtils.encodeValue(FileChunk.getChars(-29 - 8, "")) + FileChunk.getChars(35 * 59, "") + URLUtils.encodeValue(getApplication().getName())));
				
			}
			else
			{
		        WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.getChars(-47 - 18, "") + appConfigFile);
			}
		}
	}
	
	/**
	 * Raises notifyModuleLoad for each module in moduleList, in the key order of its module map.
	 */
	public void notifyModuleLoadAll()
	{
        for (String s : moduleList.getModuleItems().keySet())
        {
        	ModuleItem moduleItem = moduleList.getModuleItem(s);
        	notifyModuleLoad(moduleItem);
        }
	}
	
	/**
	 * Same walk as notifyModuleLoadAll, raising unload events; shutdown calls it last.
	 */
	public void notifyModuleUnloadAll()
	{
        for (String s : moduleList.getModuleItems().keySet())
        {
        	ModuleItem moduleItem = moduleList.getModuleItem(s);
        	notifyModuleUnload(moduleItem);
        }
	}
	
	public IApplication getApplication()
	{
		return application;
	}
	
	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	public MediaStreamMap getStreams()
	{
		return streams;
	}
	
	/**
	 * Reads through to the application on each call, so it always reflects the application's
	 * current vhost.
	 */
	public IVHost getVHost()
	{
		return application.getVHost();
	}
	
	/**
	 * Returns the configured folder when streamStorageDir is set. Otherwise it builds the
	 * application path, a fixed subfolder and the instance name, creating each of the two folders
	 * with a single mkdir when missing and logging failures without stopping. mkdir makes one
	 * level, so the application path itself must already exist.
	 */
	public String getStreamStoragePath()
	{	
		String storagePath = streamStorageDir;
		
		if (storagePath.length() == 0)
		{
			// Make sure the base folder exists
			String streamsPath = application.getApplicationPath() + File.separatorChar + Base64.regionMatches("", 3 * 19);
			File mediaRef;
			mediaRef = null;
			try
			{
				mediaRef = new File(streamsPath);
				if (!mediaRef.exists())
					mediaRef.mkdir();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.regionMatches("", 885 / 221) + e.toString());
			}
				
			// Make sure the application instance's folder exists
			storagePath = streamsPath + File.separatorChar + name;
			mediaRef = null;
			try
			{
				mediaRef = new File(storagePath);
				if (!mediaRef.exists())
					mediaRef.mkdir();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.regionMatches("", 37 * 21) + e.toString());
			}
		}
		
		return storagePath;
	}

	/**
	 * Same default-folder scheme as getStreamStoragePath with its own subfolder constant, used
	 * while streamKeyDir is empty.
	 */
	public String getStreamKeyPath()
	{	
		String storagePath = streamKeyDir;
		
		if (storagePath.length() == 0)
		{
			// Make sure the base folder exists
			String streamsPath = application.getApplicationPath() + File.separatorChar + Base64.regionMatches("", 337 / 51);
			File mediaRef;
			mediaRef = null;
			try
			{
				mediaRef = new File(streamsPath);
				if (!mediaRef.exists())
					mediaRef.mkdir();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.regionMatches("", 31 * 7) + e.toString());
			}
				
			// Make sure the application instance's folder exists
			storagePath = streamsPath + File.separatorChar + name;
			mediaRef = null;
			try
			{
				mediaRef = new File(storagePath);
				if (!mediaRef.exists())
					mediaRef.mkdir();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.getChars(60 + 3, "") + e.toString());
			}
		}
		
		return storagePath;
	}
		
	/**
	 * Same default-folder scheme for remote shared object storage; init hands the result to
	 * remoteSharedObjects before loading them.
	 */
	public String getRsoStoragePath()
	{	
		String storagePath = rsoStorageDir;
		
		if (storagePath.length() == 0)
		{
			// Make sure the base folder exists
			String streamsPath = application.getApplicationPath() + File.separatorChar + FileChunk.getChars(23 * 51, "");
			File mediaRef;
			mediaRef = null;
			try
			{
				mediaRef = new File(streamsPath);
				if (!mediaRef.exists())
					mediaRef.mkdir();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.getChars(22 + 94, "") + e.toString());
			}
				
			// Make sure the application instance's folder exists
			storagePath = streamsPath + File.separatorChar + name;
			mediaRef = null;
			try
			{
				mediaRef = new File(storagePath);
				if (!mediaRef.exists())
					mediaRef.mkdir();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.regionMatches("", 55 * 41) + e.toString());
			}
		}
		
		return storagePath;
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getStreamType()
	{
		return streamType;
	}
	
	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}
	
	public boolean isAcceptConnection()
	{
		return acceptConnection;
	}
	
	public void setAcceptConnection(boolean acceptConnection)
	{
		this.acceptConnection = acceptConnection;
	}

	/**
	 * Exposes clientsLock so outside code can hold it across several calls; note that it guards
	 * the session lists, publishers and touch time as well as the clients.
	 */
	public WMSReadWriteLock getClientsLockObj()
	{
		return clientsLock;
	}
	
	/**
	 * Counts only entries in clients; RTP and HTTP streamer sessions are counted by their own
	 * methods.
	 */
	public int getClientCount()
	{
		int ret = 0;
		
		clientsLock.readLock().lock();
		try
		{
			ret = clients.size();
	    }
	    catch (Exception e)
	    {
	        WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.getChars(106 + 93, "") + e.toString());
	    }
	    finally 
	    {
	    	clientsLock.readLock().unlock();
	    }
	    
		return ret;
	}

	/**
	 * Returns the running total, which also includes RTP and HTTP streamer sessions added since
	 * the instance was created.
	 */
	public int getClientCountTotal()
	{
		int ret = 0;
		
		clientsLock.readLock().lock();
		try
		{
			ret = clientCountTotal;
	    }
	    catch (Exception e)
	    {
	        WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.regionMatches("", -51 - 21) + e.toString());
	    }
	    finally 
	    {
	    	clientsLock.readLock().unlock();
	    }
	    
		return ret;
	}	
	
	public void incClientCountTotal()
	{
        clientsLock.readLock().lock();
        try
        {
            clientCountTotal++;
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.regionMatches("", 21 * 49) + e.toString());
        }
        finally 
        {
            clientsLock.readLock().unlock();
        }	
	}

    /**
     * Returns a copy taken under the read lock, so callers can iterate it while clients join or
     * leave.
     */
    public List<IClient> getClients()
    {
        List<IClient> clients2 = new ArrayList<IClient>();
        
        clientsLock.readLock().lock();
        try
        {
            clients2.addAll(clients);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.regionMatches("", 51 + 97) + e.toString());
        }
        finally 
        {
            clientsLock.readLock().unlock();
        }
        
		return clients2;
	}	
	
	public IClient getClient(int id)
	{
		IClient client = null;
		
		WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.getChars(14 - -38, ""));
		
		return client;
	}

	/**
	 * Looks the id up through the vhost rather than searching this instance's client list.
	 */
	public IClient getClientById(int clientId)
	{
		return getVHost().getClient(clientId);
	}
	
	public ISharedObjects getSharedObjects()
	{
		return getSharedObjects(false);
	}
	
	/**
	 * true selects the remote store and false the local one.
	 */
	public ISharedObjects getSharedObjects(boolean isRemote)
	{
        return isRemote ? remoteSharedObjects : sharedObjects;
	}
	
	/**
	 * Listener sets change only under their own monitor; the notify methods copy the set under
	 * that monitor and call listeners after releasing it.
	 */
	public void addLiveStreamPacketizerListener(ILiveStreamPacketizerActionNotify listener)
	{
		synchronized(liveStreamPacketizerListeners)
		{	
			liveStreamPacketizerListeners.add(listener);
		}
	}
	
	public void removeLiveStreamPacketizerListener(ILiveStreamPacketizerActionNotify listener)
	{
		synchronized(liveStreamPacketizerListeners)
		{	
			liveStreamPacketizerListeners.remove(listener);
		}
	}
	
	/**
	 * A packetizer that is also an IDvrStreamManager is reported only to DVR stream manager
	 * listeners and the method returns early, so packetizer listeners never see it.
	 */
	public void notifyLiveStreamPacketizerCreate(ILiveStreamPacketizer liveStreamPacketizer, String streamName)
	{
	    if (liveStreamPacketizer instanceof IDvrStreamManager)
	    {
	        notifyDvrStreamManagerCreate((IDvrStreamManager)liveStreamPacketizer);
	        return;
	    }
	    
		// The copy lets a listener add or remove listeners during its callback without a
		// ConcurrentModificationException and without the monitor held. An exception from one
		// listener ends the loop, and the rest are not called.
		ArrayList<ILiveStreamPacketizerActionNotify> streamMgrListeners = null;
		synchronized(liveStreamPacketizerListeners)
		{	
			streamMgrListeners = new ArrayList<ILiveStreamPacketizerActionNotify>(liveStreamPacketizerListeners);
		}
		for(ILiveStreamPacketizerActionNotify listener : streamMgrListeners)
		{
			listener.onLiveStreamPacketizerCreate(liveStreamPacketizer, streamName);
		}
	}
	
	/**
	 * Same DVR routing as the create event, here to notifyDvrStreamManagerDestroy.
	 */
	public void notifyLiveStreamPacketizerDestroy(ILiveStreamPacketizer liveStreamPacketizer)
	{
        if (liveStreamPacketizer instanceof IDvrStreamManager)
        {
            notifyDvrStreamManagerDestroy((IDvrStreamManager)liveStreamPacketizer);
            return;
        }
        
		ArrayList<ILiveStreamPacketizerActionNotify> streamMgrListeners = null;
		synchronized(liveStreamPacketizerListeners)
		{	
			streamMgrListeners = new ArrayList<ILiveStreamPacketizerActionNotify>(liveStreamPacketizerListeners);
		}
		for(ILiveStreamPacketizerActionNotify listener : streamMgrListeners)
		{
			listener.onLiveStreamPacketizerDestroy(liveStreamPacketizer);
		}
	}

	/**
	 * Same DVR routing as the create event, here to notifyDvrStreamManagerInit.
	 */
	public void notifyLiveStreamPacketizerInit(ILiveStreamPacketizer liveStreamPacketizer, String streamName)
	{
        if (liveStreamPacketizer instanceof IDvrStreamManager)
        {
            notifyDvrStreamManagerInit((IDvrStreamManager)liveStreamPacketizer);
            return;
        }
        
		ArrayList<ILiveStreamPacketizerActionNotify> streamMgrListeners = null;
		synchronized(liveStreamPacketizerListeners)
		{	
			streamMgrListeners = new ArrayList<ILiveStreamPacketizerActionNotify>(liveStreamPacketizerListeners);
		}
		for(ILiveStreamPacketizerActionNotify listener : streamMgrListeners)
		{
			listener.onLiveStreamPacketizerInit(liveStreamPacketizer, streamName);
		}
	}

	public void addLiveStreamTranscoderListener(ILiveStreamTranscoderNotify listener)
	{
		synchronized(liveStreamTranscoderListeners)
		{	
			liveStreamTranscoderListeners.add(listener);
		}
	}
	
	public void removeLiveStreamTranscoderListener(ILiveStreamTranscoderNotify listener)
	{
		synchronized(liveStreamTranscoderListeners)
		{	
			liveStreamTranscoderListeners.remove(listener);
		}
	}
	
	/**
	 * Transcoder listeners receive every create, init and destroy event together with the source
	 * stream, with no routing by type.
	 */
	public void notifyLiveStreamTranscoderCreate(ILiveStreamTranscoder liveStreamTranscoder, IMediaStream stream)
	{
		ArrayList<ILiveStreamTranscoderNotify> liveStreamTranscoderListeners2 = null;
		synchronized(liveStreamTranscoderListeners)
		{	
			liveStreamTranscoderListeners2 = new ArrayList<ILiveStreamTranscoderNotify>(liveStreamTranscoderListeners);
		}
		for(ILiveStreamTranscoderNotify listener : liveStreamTranscoderListeners2)
		{
			listener.onLiveStreamTranscoderCreate(liveStreamTranscoder, stream);
		}
	}
	
	public void notifyLiveStreamTranscoderDestroy(ILiveStreamTranscoder liveStreamTranscoder, IMediaStream stream)
	{
		ArrayList<ILiveStreamTranscoderNotify> liveStreamTranscoderListeners2 = null;
		synchronized(liveStreamTranscoderListeners)
		{	
			liveStreamTranscoderListeners2 = new ArrayList<ILiveStreamTranscoderNotify>(liveStreamTranscoderListeners);
		}
		for(ILiveStreamTranscoderNotify listener : liveStreamTranscoderListeners2)
		{
			listener.onLiveStreamTranscoderDestroy(liveStreamTranscoder, stream);
		}
	}

	public void notifyLiveStreamTranscoderInit(ILiveStreamTranscoder liveStreamTranscoder, IMediaStream stream)
	{
		ArrayList<ILiveStreamTranscoderNotify> liveStreamTranscoderListeners2 = null;
		synchronized(liveStreamTranscoderListeners)
		{	
			liveStreamTranscoderListeners2 = new ArrayList<ILiveStreamTranscoderNotify>(liveStreamTranscoderListeners);
		}
		for(ILiveStreamTranscoderNotify listener : liveStreamTranscoderListeners2)
		{
			listener.onLiveStreamTranscoderInit(liveStreamTranscoder, stream);
		}
	}

	public void addMediaReaderListener(IMediaReaderActionNotify listener)
	{
		synchronized(mediaReaderListeners)
		{	
			mediaReaderListeners.add(listener);
		}
	}
	
	public void removeMediaReaderListener(IMediaReaderActionNotify listener)
	{
		synchronized(mediaReaderListeners)
		{	
			mediaReaderListeners.remove(listener);
		}
	}
	
	/**
	 * Reader events follow the same copy-then-call pattern; the create event passes only the
	 * reader, and the later events also pass the stream.
	 */
	public void notifyMediaReaderCreate(IMediaReader mediaReader)
	{
		ArrayList<IMediaReaderActionNotify> mediaReaderListeners2 = null;
		synchronized(mediaReaderListeners)
		{	
			mediaReaderListeners2 = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
		}
		for(IMediaReaderActionNotify listener : mediaReaderListeners2)
		{
			listener.onMediaReaderCreate(mediaReader);
		}
	}
	
	public void notifyMediaReaderInit(IMediaReader mediaReader, IMediaStream stream)
	{
		ArrayList<IMediaReaderActionNotify> mediaReaderListeners2 = null;
		synchronized(mediaReaderListeners)
		{	
			mediaReaderListeners2 = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
		}
		for(IMediaReaderActionNotify listener : mediaReaderListeners2)
		{
			listener.onMediaReaderInit(mediaReader, stream);
		}
	}

	public void notifyMediaReaderOpen(IMediaReader mediaReader, IMediaStream stream)
    {
        ArrayList<IMediaReaderActionNotify> mediaReaderListeners2 = null;
        synchronized(mediaReaderListeners)
        {   
            mediaReaderListeners2 = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
        }
        for(IMediaReaderActionNotify listener : mediaReaderListeners2)
        {
            listener.onMediaReaderOpen(mediaReader, stream);
        }
    }

    public void notifyMediaReaderExtractMetaData(IMediaReader mediaReader, IMediaStream stream)
    {
        ArrayList<IMediaReaderActionNotify> mediaReaderListeners2 = null;
        synchronized(mediaReaderListeners)
        {   
            mediaReaderListeners2 = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
        }
        for(IMediaReaderActionNotify listener : mediaReaderListeners2)
        {
            listener.onMediaReaderExtractMetaData(mediaReader, stream);
        }
    }

    public void notifyMediaReaderClose(IMediaReader mediaReader, IMediaStream stream)
    {
        ArrayList<IMediaReaderActionNotify> mediaReaderListeners2 = null;
        synchronized(mediaReaderListeners)
        {   
            mediaReaderListeners2 = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
        }
        for(IMediaReaderActionNotify listener : mediaReaderListeners2)
        {
            listener.onMediaReaderClose(mediaReader, stream);
        }
    }
	
	/**
	 * IMediaCasterNotify and IMediaCasterNotify2 listeners share one set; the second overload
	 * compiles only because IMediaCasterNotify2 is a subtype of IMediaCasterNotify, and
	 * removeMediaCasterListener removes either kind.
	 */
	public void addMediaCasterListener(IMediaCasterNotify listener)
	{
		synchronized(mediaCasterListeners)
		{	
			mediaCasterListeners.add(listener);
		}
	}
	
	public void addMediaCasterListener(IMediaCasterNotify2 listener)
	{
		synchronized(mediaCasterListeners)
		{	
			mediaCasterListeners.add(listener);
		}
	}

	public void removeMediaCasterListener(IMediaCasterNotify listener)
	{
		synchronized(mediaCasterListeners)
		{	
			mediaCasterListeners.remove(listener);
		}
	}

	/**
	 * Create, destroy, player register and unregister, and source stream events reach every
	 * MediaCaster listener in the set.
	 */
	public void notifyMediaCasterCreate(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> mediaCasterListeners2 = null;
		synchronized(mediaCasterListeners)
		{	
			mediaCasterListeners2 = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		for(IMediaCasterNotify listener : mediaCasterListeners2)
		{
			listener.onMediaCasterCreate(mediaCaster);
		}
	}
	
	public void notifyMediaCasterDestroy(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> mediaCasterListeners2 = null;
		synchronized(mediaCasterListeners)
		{	
			mediaCasterListeners2 = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		for(IMediaCasterNotify listener : mediaCasterListeners2)
		{
			listener.onMediaCasterDestroy(mediaCaster);
		}
	}
	
	public void notifyMediaCasterRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay mediaCasterPlayer)
	{
		ArrayList<IMediaCasterNotify> mediaCasterListeners2 = null;
		synchronized(mediaCasterListeners)
		{	
			mediaCasterListeners2 = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		for(IMediaCasterNotify listener : mediaCasterListeners2)
		{
			listener.onRegisterPlayer(mediaCaster, mediaCasterPlayer);
		}
	}
	
	public void notifyMediaCasterUnRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay mediaCasterPlayer)
	{
		ArrayList<IMediaCasterNotify> mediaCasterListeners2 = null;
		synchronized(mediaCasterListeners)
		{	
			mediaCasterListeners2 = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		for(IMediaCasterNotify listener : mediaCasterListeners2)
		{
			listener.onUnRegisterPlayer(mediaCaster, mediaCasterPlayer);
		}
	}
	
	public void notifyMediaCasterSetSourceStream(IMediaCaster mediaCaster, IMediaStream sourceStream)
	{
		ArrayList<IMediaCasterNotify> mediaCasterListeners2 = null;
		synchronized(mediaCasterListeners)
		{	
			mediaCasterListeners2 = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		for(IMediaCasterNotify listener : mediaCasterListeners2)
		{
			listener.onSetSourceStream(mediaCaster, sourceStream);
		}
	}

	/**
	 * Connect and stream events reach only listeners that implement IMediaCasterNotify2; plain
	 * IMediaCasterNotify listeners in the same set are skipped.
	 */
	public void notifyMediaCasterConnectStart(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> mediaCasterListeners2 = null;
		synchronized(mediaCasterListeners)
		{	
			mediaCasterListeners2 = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		for(IMediaCasterNotify listener : mediaCasterListeners2)
		{
		    if (listener instanceof IMediaCasterNotify2)
		    {
		        ((IMediaCasterNotify2)listener).onConnectStart(mediaCaster);
		    }
		}
	}
	
	public void notifyMediaCasterConnectSuccess(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> mediaCasterListeners2 = null;
		synchronized(mediaCasterListeners)
		{	
			mediaCasterListeners2 = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		for(IMediaCasterNotify listener : mediaCasterListeners2)
		{
            if (listener instanceof IMediaCasterNotify2)
            {
                ((IMediaCasterNotify2)listener).onConnectSuccess(mediaCaster);
            }
		}
	}
	
	public void notifyMediaCasterConnectFailure(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> mediaCasterListeners2 = null;
		synchronized(mediaCasterListeners)
		{	
			mediaCasterListeners2 = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		for(IMediaCasterNotify listener : mediaCasterListeners2)
		{
            if (listener instanceof IMediaCasterNotify2)
            {
                ((IMediaCasterNotify2)listener).onConnectFailure(mediaCaster);
            }
		}
	}
	
	public void notifyMediaCasterStreamStart(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> mediaCasterListeners2 = null;
		synchronized(mediaCasterListeners)
		{	
			mediaCasterListeners2 = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		for(IMediaCasterNotify listener : mediaCasterListeners2)
		{
            if (listener instanceof IMediaCasterNotify2)
            {
                ((IMediaCasterNotify2)listener).onStreamStart(mediaCaster);
            }
		}
	}
	
	public void notifyMediaCasterStreamStop(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> mediaCasterListeners2 = null;
		synchronized(mediaCasterListeners)
		{	
			mediaCasterListeners2 = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		for(IMediaCasterNotify listener : mediaCasterListeners2)
		{
            if (listener instanceof IMediaCasterNotify2)
            {
                ((IMediaCasterNotify2)listener).onStreamStop(mediaCaster);
            }
		}
	}
	
	public void addClientListener(IClientNotify clientListener)
	{
		synchronized(clientListeners)
		{	
			clientListeners.add(clientListener);
		}
	}

	public void removeClientListener(IClientNotify clientListener)
	{
		synchronized(clientListeners)
		{	
			clientListeners.remove(clientListener);
		}
	}
	
	public void addMediaWriterListener(IMediaWriterActionNotify listener)
	{
		synchronized(mediaWriterListeners)
		{	
			mediaWriterListeners.add(listener);
		}
	}
	
	public void removeMediaWriterListener(IMediaWriterActionNotify listener)
	{
		synchronized(mediaWriterListeners)
		{	
			mediaWriterListeners.remove(listener);
		}
	}

	/**
	 * Writer listeners hear when a file has been written. The FLV metadata map is passed by
	 * reference, so changes a listener makes are visible to the caller and to later listeners.
	 */
	public void notifyMediaWriterOnWriteComplete(IMediaStream stream, File file)
	{
		ArrayList<IMediaWriterActionNotify> mediaWriterListeners2 = null;
		synchronized(mediaWriterListeners)
		{	
			mediaWriterListeners2 = new ArrayList<IMediaWriterActionNotify>(mediaWriterListeners);
		}
		for(IMediaWriterActionNotify listener : mediaWriterListeners2)
		{
			listener.onWriteComplete(stream, file);
		}
	}	

	public void notifyMediaWriterOnFLVAddMetadata(IMediaStream stream, Map<String, Object> metaData)
	{
		ArrayList<IMediaWriterActionNotify> mediaWriterListeners2 = null;
		synchronized(mediaWriterListeners)
		{	
			mediaWriterListeners2 = new ArrayList<IMediaWriterActionNotify>(mediaWriterListeners);
		}
		for(IMediaWriterActionNotify listener : mediaWriterListeners2)
		{
			listener.onFLVAddMetadata(stream, metaData);
		}
	}	
	
    public void addModuleListener(IModuleNotify moduleListener)
    {
        synchronized(moduleListeners)
        {   
            moduleListeners.add(moduleListener);
        }
    }

    public void removeModuleListener(IModuleNotify moduleListener)
    {
        synchronized(moduleListeners)
        {   
            moduleListeners.remove(moduleListener);
        }
    }

    public void notifyModuleLoad(ModuleItem moduleItem)
	{
		ArrayList<IModuleNotify> moduleListeners2 = null;
		synchronized(moduleListeners)
		{	
			moduleListeners2 = new ArrayList<IModuleNotify>(moduleListeners);
		}
		for(IModuleNotify moduleListener : moduleListeners2)
		{
			moduleListener.onModuleLoad(moduleItem);
		}
	}
	
	public void notifyModuleUnload(ModuleItem moduleItem)
	{
		ArrayList<IModuleNotify> moduleListeners2 = null;
		synchronized(moduleListeners)
		{	
			moduleListeners2 = new ArrayList<IModuleNotify>(moduleListeners);
		}
		for(IModuleNotify moduleListener : moduleListeners2)
		{
			moduleListener.onModuleUnload(moduleItem);
		}
	}	
	
	/**
	 * initClient raises connect events and shutdownClient raises disconnect events; no method in
	 * this class raises accept or reject events.
	 */
	public void notifyClientConnect(IClient client)
	{
		ArrayList<IClientNotify> clientListeners2 = null;
		synchronized(clientListeners)
		{	
			clientListeners2 = new ArrayList<IClientNotify>(clientListeners);
		}
		for(IClientNotify clientListener : clientListeners2)
		{
			clientListener.onClientConnect(client);
		}
	}

	public void notifyClientDisconnect(IClient client)
	{
		ArrayList<IClientNotify> clientListeners2 = null;
		synchronized(clientListeners)
		{	
			clientListeners2 = new ArrayList<IClientNotify>(clientListeners);
		}
		for(IClientNotify clientListener : clientListeners2)
		{
			clientListener.onClientDisconnect(client);
		}
	}

	public void notifyClientAccept(IClient client)
	{
		ArrayList<IClientNotify> clientListeners2 = null;
		synchronized(clientListeners)
		{	
			clientListeners2 = new ArrayList<IClientNotify>(clientListeners);
		}
		for(IClientNotify clientListener : clientListeners2)
		{
			clientListener.onClientAccept(client);
		}
	}

	public void notifyClientReject(IClient client)
	{
		ArrayList<IClientNotify> clientListeners2 = null;
		synchronized(clientListeners)
		{	
			clientListeners2 = new ArrayList<IClientNotify>(clientListeners);
		}
		for(IClientNotify clientListener : clientListeners2)
		{
			clientListener.onClientReject(client);
		}
	}
	
	/**
	 * Stream listeners are kept on the stream map rather than in this class.
	 */
	public void addMediaStreamListener(IMediaStreamNotify mediaStreamListener)
	{
		streams.addMediaStreamListener(mediaStreamListener);
	}

	public void removeMediaStreamListener(IMediaStreamNotify mediaStreamListener)
	{
		streams.removeMediaStreamListener(mediaStreamListener);
	}
	
	/**
	 * isRemote chooses which shared object store receives or loses the listener.
	 */
	public void addSharedObjectListener(ISharedObjectNotify sharedObjectListener, boolean isRemote)
	{
		ISharedObjects rm = isRemote ? remoteSharedObjects : sharedObjects;
		rm.addSharedObjectListener(sharedObjectListener);
	}

	public void removeSharedObjectListener(ISharedObjectNotify sharedObjectListener, boolean isRemote)
	{
		ISharedObjects rm = isRemote ? remoteSharedObjects : sharedObjects;
		rm.removeSharedObjectListener(sharedObjectListener);
	}
		
	/**
	 * Copies the non-empty client, RTP and HTTP streamer lists under the read lock. Outside the
	 * lock it has each connection add its totals into ioPerformanceCounter, and returns that
	 * shared counter object itself. Clients are cast to Client.
	 */
	public IOPerformanceCounter updateIOPerformance()
	{
		List<IClient> metricClients = null;	
		List<RTPSession> metricRTPSessions = null;
		List<IHTTPStreamerSession> metricHTTPStreamerSessions = null;
		
		clientsLock.readLock().lock();
		try
		{
			if (clients.size() > 0)
			{
				metricClients = new ArrayList<IClient>();
				metricClients.addAll(clients);
			}
			if (rtpSessions.size() > 0)
			{
				metricRTPSessions = new ArrayList<RTPSession>();
				metricRTPSessions.addAll(rtpSessions);
			}
			if (httpStreamerSessions.size() > 0)
			{
				metricHTTPStreamerSessions = new ArrayList<IHTTPStreamerSession>();
				metricHTTPStreamerSessions.addAll(httpStreamerSessions);
			}
		}
		catch (Exception e)
		{
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.getChars(55 - 14, "") + e.toString());
            e.printStackTrace();
		}
		finally 
		{
	    	clientsLock.readLock().unlock();
		}
		
		if(metricClients != null)
		{
			for(IClient client : metricClients)
				((Client)client).addIOPerformance(ioPerformanceCounter);
		}
		
		if(metricHTTPStreamerSessions != null)
		{
			for(IHTTPStreamerSession httpSession : metricHTTPStreamerSessions)
				httpSession.addIOPerformance(ioPerformanceCounter);
		}

		if(metricRTPSessions != null)
		{
			for(RTPSession rtpSession : metricRTPSessions)
				rtpSession.addIOPerformance(ioPerformanceCounter);
		}
		
		return ioPerformanceCounter;
	}
	
	/**
	 * The per-type form: type 0 gathers clients, type 1 RTP sessions, and types 2, 3 and 4 the
	 * HTTP streamer sessions of protocols 1, 0 and 2. Any other type gathers nothing but still
	 * returns its counter. The type indexes ioPerformanceCounters before the lock is taken, so it
	 * must be 0 to 7.
	 */
	public IOPerformanceCounter updateIOPerformance(int connectionType)
	{
		List<IClient> metricClients = null;	
		List<RTPSession> metricRTPSessions = null;
		List<IHTTPStreamerSession> metricHTTPStreamerSessions = null;

		IOPerformanceCounter ioPerformanceCounter = ioPerformanceCounters[connectionType];
		
		clientsLock.readLock().lock();
		try
		{
			if (connectionType == 0)
			{
				if (clients.size() > 0)
				{
					metricClients = new ArrayList<IClient>();
					metricClients.addAll(clients);
				}
			}
			else if (connectionType == 1)
			{
				if (rtpSessions.size() > 0)
				{
					metricRTPSessions = new ArrayList<RTPSession>();
					metricRTPSessions.addAll(rtpSessions);
				}
			}
			else if (connectionType == 2 || connectionType == 3 || connectionType == 4)
			{
			    // Map the connection type to the HTTP streamer session protocol
			    int httpMetricIndex = -1;
			    // Example: connectionType 3 selects protocol index 0, so only
			    // httpStreamerSessionsByProtocol[0] is copied. removeHTTPStreamerSession uses the
			    // inverse mapping when a session closes.
			    switch(connectionType)
			    {
			        case 2:     httpMetricIndex = 1; break;
			        case 3:     httpMetricIndex = 0; break;
			        case 4:     httpMetricIndex = 2; break;
			    }
				if (httpMetricIndex >= 0 && httpMetricIndex < httpStreamerSessionsByProtocol.length && httpStreamerSessionsByProtocol[httpMetricIndex].size() > 0)
				{
					metricHTTPStreamerSessions = new ArrayList<IHTTPStreamerSession>();
					metricHTTPStreamerSessions.addAll(httpStreamerSessionsByProtocol[httpMetricIndex]);
				}
			}
		}
		catch (Exception e)
		{
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.getChars(39 * 13, "") + e.toString());
            e.printStackTrace();
		}
		finally
		{
	    	clientsLock.readLock().unlock();
		}
		
		if(metricClients != null)
		{
			for(IClient client : metricClients)
				((Client)client).addIOPerformance2(ioPerformanceCounter);
		}
		
		if(metricHTTPStreamerSessions != null)
		{
			for(IHTTPStreamerSession httpSession : metricHTTPStreamerSessions)
				httpSession.addIOPerformance2(ioPerformanceCounter);
		}

		if(metricRTPSessions != null)
		{
			for(RTPSession rtpSession : metricRTPSessions)
				rtpSession.addIOPerformance2(ioPerformanceCounter);
		}
		
		return ioPerformanceCounter;
	}
	
	/**
	 * Refreshes the type's counter and clones it. It passes the clone and the previous clone for
	 * that type to inCounter.addDifference, keeps the new clone as the next baseline, and returns
	 * the live counter.
	 */
	public IOPerformanceCounter addIOPerformance(int connectionType, IOPerformanceCounter inCounter)
	{
		IOPerformanceCounter outCounter = null;
		updateIOPerformance(connectionType);
		
		IOPerformanceCounter currentCounter = ioPerformanceCounters[connectionType].clone();
		inCounter.addDifference(currentCounter, previousIoCounters[connectionType]);
		
		previousIoCounters[connectionType] = currentCounter;
		
		outCounter = ioPerformanceCounters[connectionType];
		
		return outCounter;
	}
	
	/**
	 * Same as the per-type form for the aggregate counter, with previousIoCounter as the baseline;
	 * on the first call that baseline is still null.
	 */
	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter inCounter)
	{
		IOPerformanceCounter outCounter = null;
		updateIOPerformance();
		
		IOPerformanceCounter currentCounter = ioPerformanceCounter.clone();
		inCounter.addDifference(currentCounter, previousIoCounter);
		
		previousIoCounter = currentCounter;
		
		outCounter = ioPerformanceCounter;
		
		return outCounter;
	}
	
	public IOPerformanceCounter getIOPerformanceCounter()
	{
		return ioPerformanceCounter;
	}

	/**
	 * The type must be 0 to 7.
	 */
	public IOPerformanceCounter getIOPerformanceCounter(int connectionType)
	{
        return ioPerformanceCounters[connectionType];
	}	
	
	/**
	 * These totals and rates read ioPerformanceCounter as last folded and do not refresh it; call
	 * updateIOPerformance first for current values.
	 */
	public long getMessagesInCount()
	{
		return ioPerformanceCounter.getMessagesInCount();
	}

	public long getMessagesInCountRate()
	{
		return ioPerformanceCounter.getMessagesInCountRate();
	}

	public long getMessagesOutCount()
	{
		return ioPerformanceCounter.getMessagesOutCount();
	}
	
	public long getMessagesOutCountRate()
	{
		return ioPerformanceCounter.getMessagesOutCountRate();
	}	

	public long getMessagesInBytes()
	{
		return ioPerformanceCounter.getMessagesInBytes();
	}

	public double getMessagesInBytesRate()
	{
		return ioPerformanceCounter.getMessagesInBytesRate();
	}
	
	public long getMessagesOutBytes()
	{
		return ioPerformanceCounter.getMessagesOutBytes();
	}
	
	public double getMessagesOutBytesRate()
	{
		return ioPerformanceCounter.getMessagesOutBytesRate();
	}	
	
	public ConnectionCounter getConnectionCounter()
	{
		return connectionCounter;
	}	
	
	/**
	 * The type must be 0 to 7, matching the types ConnectionNotifier uses.
	 */
	public ConnectionCounterSimple getConnectionCounter(int connectionType)
	{
		return connectionCounters[connectionType];
	}
	
	public IConnectionValidator getConnectionValidator()
	{
		return connectionValidator;
	}
	
	public ILicenseValidator getLicenseValidator()
	{
		return licenseValidator;
	}

	public String getDateStarted()
	{
		return elapsedTimer.getDateString();
	}
	
	public String getTimeRunning()
	{
		return elapsedTimer.getTimeString();
	}

	public double getTimeRunningSeconds()
	{
		return elapsedTimer.getTimeSeconds();
	}
	
	/**
	 * Publishes the elapsed running time divided by 1000.0 as a global log value; a getTime result
	 * of 90500 becomes 90.5.
	 */
	public void updateLoggingDuration()
	{
		double logTimeRunning = elapsedTimer.getTime();
		logTimeRunning = logTimeRunning / 1000.0;
		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(21 + 97, ""), new Double(logTimeRunning));
	}
	
	public long getClientRemoveTime()
	{
		return clientRemoveTime;
	}
	
	public void setClientRemoveTime(long clientRemoveTime)
	{
		this.clientRemoveTime = clientRemoveTime;
	}
	
	public void broadcastMsg(List<IClient> clientsArg, String handler)
	{
	    broadcastMsg(clientsArg, handler, null);
	}
	
	/**
	 * Converts the arguments to AMF once and sends the same array to every client. Entries are
	 * cast to Client, so each must be one, and null entries are skipped.
	 */
	@SuppressWarnings("unchecked")
	public void broadcastMsg(List<IClient> clientsArg, String handler, Object... parameters)
	{
		AMFData[] params = AMFUtils.convertParams(parameters);
		
		for(Client client : (List<Client>)(List<?>)clientsArg)
		{
			if (client == null)
				continue;
			client.callInternal(handler, null, params);
		}
	}

	public void broadcastMsg(String handler)
	{
	    broadcastMsg(handler, null);
	}
	
    /**
     * Sends to a copy of the client list taken under the read lock, so the calls run without
     * clientsLock held; unlike the list form, this loop does not skip null entries.
     */
    @SuppressWarnings("unchecked")
    public void broadcastMsg(String handler, Object... parameters)
	{
		AMFData[] params = AMFUtils.convertParams(parameters);
		
		List<Client> clientsRef = null;
		
		clientsLock.readLock().lock();
		try
		{
			clientsRef = new ArrayList<Client>((List<Client>)(List<?>)clients);
		}
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.getChars(41 * 57, "") + e.toString());
        }
        finally 
        {
        	clientsLock.readLock().unlock();
        }
        
		for(Client client : clientsRef)
			client.callInternal(handler, null, params);
	}
	
	/**
	 * Registers the stream under contextStr after removing any earlier registration, so a stream
	 * is listed under at most one name. Example: stream S listed under "a" and re-added under "b"
	 * drops the "a" key if S was its only entry, then puts S in a new list for "b".
	 */
	public void addPlayStreamByName(IMediaStream stream, String contextStr)
	{
		synchronized(playStreamsByName)
		{
		    removePlayStreamByName(stream);
		    
		    playStreamNames.put(stream, contextStr);
			
			List<IMediaStream> playStreams = playStreamsByName.get(contextStr);
			if(playStreams != null)
				playStreams.add(stream);
			else
			{
			    playStreams = new ArrayList<IMediaStream>();
			    playStreams.add(stream);
				playStreamsByName.put(contextStr, playStreams);
			}
		}
	}
	
	/**
	 * Finds the stream's name through playStreamNames, drops both entries, and removes the name's
	 * list once it is empty, so getPlayStreamCountsByName never reports a zero count.
	 */
	public void removePlayStreamByName(IMediaStream stream)
	{
		synchronized(playStreamsByName)
		{
		    String contextStr = playStreamNames.get(stream);
		    if (contextStr != null)
		    {
		        playStreamNames.remove(stream);
	            List<IMediaStream> playStreams = playStreamsByName.get(contextStr);
			    if (playStreams != null)
			    {
			        playStreams.remove(stream);
			        if (playStreams.size() == 0)
			            playStreamsByName.remove(contextStr);
			    }
		    }
		}
	}

	/**
	 * All counts are read under the monitor, so they come from one consistent view of the map.
	 */
	public Map<String, Integer> getPlayStreamCountsByName()
	{
		Map<String, Integer> ret = new HashMap<String, Integer>();

		synchronized(playStreamsByName)
		{
			for(String key : playStreamsByName.keySet())
				ret.put(key, new Integer(playStreamsByName.get(key).size()));
		}
		
		return ret;
	}
	
	public int getPlayStreamCount(String name)
	{
		int count = 0;
		
		synchronized(playStreamsByName)
		{
			List<IMediaStream> playStreams = playStreamsByName.get(name);
			if (playStreams != null)
				count = playStreams.size();
		}
		
		return count;
	}
	
	/**
	 * Returns a copy of the list, or null when no stream plays under the name, not an empty list.
	 */
	public List<IMediaStream> getPlayStreamsByName(String contextStr)
	{
		synchronized(playStreamsByName)
		{
			List<IMediaStream> playStreams = playStreamsByName.get(contextStr);
			if(playStreams != null)
			    return new ArrayList<IMediaStream>(playStreams);
		}
		
		return null;
	}	
	
	public MediaCasterStreamMap getMediaCasterStreams()
	{
		return mediaCasterStreams;
	}
	
	public void doWatchdog()
	{
        mediaCasterStreams.doWatchdog();
	}
	
    public int getStreamCount()
    {
        return streams.getCount();
    }
	
    public ModuleFunctions getModFunctions()
    {
        return modFunctions;
    }
    
    public ModuleList getModuleList()
    {
        return moduleList;
    }

    /**
     * Null when no module of that name is loaded.
     */
    public Object getModuleInstance(String moduleName)
    {
       Object ret = null;
       
       ModuleItem moduleItem = moduleList.getModuleItem(moduleName);
       if (moduleItem != null)
           ret = moduleItem.getInstance();
       
       return ret;
    }
    
    /**
     * Returns the stream's source id, or -1 when no stream of that name exists.
     */
    public int getPublishStreamIdByName(String streamName)
    {
        IMediaStream activeStream = streams.getStream(streamName);
        return activeStream == null? -1 : activeStream.getSrc();
    }    
    
    public int getApplicationTimeout()
    {
        return applicationTimeout;
    }

    public void setApplicationTimeout(int applicationTimeout)
    {
        this.applicationTimeout = applicationTimeout;
    }

    public int getPingTimeout()
    {
        return pingTimeout;
    }

    public void setPingTimeout(int pingTimeout)
    {
        this.pingTimeout = pingTimeout;
    }

	public int getValidationFrequency()
	{
		return validationFrequency;
	}
	
	public void setValidationFrequency(int validationFrequency)
	{
		this.validationFrequency = validationFrequency;
	}
	
	public int getMaximumPendingWriteBytes()
	{
		return maximumPendingWriteBytes;
	}
	
	public void setMaximumPendingWriteBytes(int maximumPendingWriteBytes)
	{
		this.maximumPendingWriteBytes = maximumPendingWriteBytes;
	}	

    public int getMaximumSetBufferTime()
    {
        return maximumSetBufferTime;
    }
    
    public void setMaximumSetBufferTime(int maximumSetBufferTime)
    {
        this.maximumSetBufferTime = maximumSetBufferTime;
    }   
	
	public String getRepeaterOriginUrl() 
	{
		return repeaterOriginUrl;
	}
	
	public void setRepeaterOriginUrl(String repeaterOriginUrl) 
	{
		this.repeaterOriginUrl = repeaterOriginUrl;
	}

	public String getRepeaterQueryString()
    {
        return repeaterQueryString;
    }

    public void setRepeaterQueryString(String repeaterQueryString) 
    {
        this.repeaterQueryString = repeaterQueryString;
    }
	
	public String[] getAllowDomains()
	{
		return allowDomains;
	}

	public void setAllowDomains(String[] allowDomains)
	{
		this.allowDomains = allowDomains;
	}
	
	/**
	 * Splits the value on a fixed delimiter, trims each part and keeps the non-empty ones; if none
	 * remain, allowDomains becomes null rather than an empty array. Example: parts "  x ", "" and
	 * "y" yield {"x", "y"}.
	 */
	public void parseAllowDomains(String allowDomains)
	{
		if (allowDomains == null)
		{
			this.allowDomains = null;
			return;
		}
		
		// Cleared first so that a value with no usable parts does not leave the previous list in
		// place.
		this.allowDomains = null;
		
		List<String> domains = new ArrayList<String>();
		
		String[] domainsParts = allowDomains.split(FileChunk.getChars(55 * 63, ""));
		
		for(int i=0; i<domainsParts.length; i++)
		{
			String domain = domainsParts[i].trim();
			if (domain.length() > 0)
			{
				domains.add(domain);
			}
		}
		
		if (domains.size() > 0)
		{
			this.allowDomains = domains.toArray(new String[0]);
		}
	}
	
	public int getClientIdleFrequency()
	{
		return clientIdleFrequency;
	}
	
	public void setClientIdleFrequency(int clientIdleFrequency)
	{
		this.clientIdleFrequency = clientIdleFrequency;
	}
	
    /**
     * Fills a map with the vhost name and home path, when there is a vhost, plus the application
     * and instance names under fixed variable keys. It expands the directory string with them
     * through SystemUtils.expandEnvironmentVariables and logs the result at debug level.
     */
    public String decodeStorageDir(String dir)
    {
        Map<String, String> props = new HashMap<String, String>();
        if (getVHost() != null)
        {
            props.put(Base64.regionMatches("", 59 * 53), getVHost().getName());
            props.put(Base64.regionMatches("", 44 - 47), getVHost().getHomePath());
        }
        props.put(FileChunk.getChars(122 / 32, ""), getApplication().getName());
        if (this != null)
            props.put(Base64.regionMatches("", 91 + 72), getName());
        
        String path = SystemUtils.expandEnvironmentVariables(dir, props);

        WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches("", -4 - 50) + dir + "" + path);
        
        return path;
    }
    
	/**
	 * Creates every missing folder on the path, outermost first. It walks up with getParent,
	 * recording each missing tail segment, until it finds an existing folder, reaches a root, or
	 * walks maxStorageDirDepth levels. Example: for /a/b/c with only /a existing, it records "/c"
	 * and then puts "/b" in front, so /a/b is made before /a/b/c.
	 */
	private final void ensureDirectory(String path)
	{
		if (maxStorageDirDepth <= 0)
			return;
		
        ArrayList<String> pathParts = new ArrayList<String>();
        
        path = path.replace("", "");
		
        File newDir = new File(path);
        
        WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches("", 1406 / 246) + newDir);
        
        // Paths starting with a fixed prefix are left alone and nothing is created for them.
        if(path.startsWith(Base64.regionMatches("", 39 * 33)))
            return;
        
        // Walk up to the first existing folder, remembering the missing parts
        int depth = 0;
        while(!newDir.exists())
        {
            String parentDirStr = newDir.getParent();
            WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches("", 49 * 61) + parentDirStr);
            if(parentDirStr == null)
                break;
            
            // The segment is cut from the parent's length onward, so it keeps its leading
            // separator, and appending it to the parent rebuilds the path.
            String childDirStr = newDir.toString().substring(parentDirStr.length(), newDir.toString().length());
            WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches("", -7 - -25) + childDirStr);
            
            pathParts.add(0, childDirStr);
	
            newDir = new File(parentDirStr);
            
            // On reaching the depth limit it warns with the limit and the path, then stops
            // walking.
            if (++depth >= maxStorageDirDepth)
            {
                WMSLoggerFactory.getLogger(null).warn(Base64.regionMatches("", 7 * 3) + maxStorageDirDepth + Base64.regionMatches("", 49 * 35) + path);
                break;
            }
        }
        
        // A walk that hit the limit creates nothing, not even the levels it did record.
        if (depth >= maxStorageDirDepth)
        	return;
        
        String currentPath  = newDir.getAbsolutePath();
        // mkdir makes only one level, so creating the outermost missing part first is what lets
        // each later mkdir find its parent. A thrown error stops the remaining levels.
        for(String pathPart : pathParts)
        {
            currentPath += pathPart;
            newDir = new File(currentPath);
            try
            {
                WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches("", 63 * 41) + newDir);
                newDir.mkdir();
            }
            catch(Exception e)
            {
                WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(15 * 47, "") + currentPath + Base64.regionMatches("", -23 - -45) + e.toString());
                break;
            }
        }
	}	
	
	public String getStreamStorageDir()
	{
		return streamStorageDir;
	}

	/**
	 * Stores the expanded path and creates it; from then on getStreamStoragePath returns this
	 * value without building a default folder.
	 */
	public void setStreamStorageDir(String streamStorageDir)
	{
		this.streamStorageDir = decodeStorageDir(streamStorageDir);
		ensureDirectory(this.streamStorageDir);
	}
	
	public String getStreamKeyDir()
	{
		return streamKeyDir;
	}
	
	/**
	 * Same expand-and-create step for the key folder used by getStreamKeyPath.
	 */
	public void setStreamKeyDir(String streamKeyDir)
	{
		this.streamKeyDir = decodeStorageDir(streamKeyDir);
		ensureDirectory(this.streamKeyDir);
	}
			
	public String getRsoStorageDir()
	{
		return rsoStorageDir;
	}
	
	/**
	 * Same expand-and-create step for the remote shared object folder that init hands to the
	 * store.
	 */
	public void setRsoStorageDir(String rsoStorageDir)
	{
		this.rsoStorageDir = decodeStorageDir(rsoStorageDir);
		ensureDirectory(this.rsoStorageDir);
	}
	
	public String getStreamVideoSampleAccess()
	{
		return streamVideoSampleAccess;
	}

	public void setStreamVideoSampleAccess(String streamVideoSampleAccess)
	{
		this.streamVideoSampleAccess = streamVideoSampleAccess;
	}	

	public String getStreamAudioSampleAccess()
	{
		return streamAudioSampleAccess;
	}

	public void setStreamAudioSampleAccess(String streamAudioSampleAccess)
	{
		this.streamAudioSampleAccess = streamAudioSampleAccess;
	}	
	
	public String getStreamReadAccess()
	{
		return streamReadAccess;
	}

	public void setStreamReadAccess(String streamReadAccess)
	{
		this.streamReadAccess = streamReadAccess;
	}

	public String getStreamWriteAccess()
	{
		return streamWriteAccess;
	}

	public void setStreamWriteAccess(String streamWriteAccess)
	{
		this.streamWriteAccess = streamWriteAccess;
	}

	public String getSharedObjectReadAccess()
	{
		return sharedObjectReadAccess;
	}

	public void setSharedObjectReadAccess(String sharedObjectReadAccess)
	{
		this.sharedObjectReadAccess = sharedObjectReadAccess;
	}

	public String getSharedObjectWriteAccess()
	{
		return sharedObjectWriteAccess;
	}

	public void setSharedObjectWriteAccess(String sharedObjectWriteAccess)
	{
		this.sharedObjectWriteAccess = sharedObjectWriteAccess;
	}
	
    /**
     * Returns the publish-specific method if one is set, otherwise defaultAuthMethod; setting null
     * restores the fallback.
     */
    public String getRTPPublishAuthenticationMethod()
    {
        return rtpPublishAuthMethod != null ? rtpPublishAuthMethod : defaultAuthMethod;
    }

    public void setRTPPublishAuthenticationMethod(String authMethod)
    {
        rtpPublishAuthMethod = authMethod;
    }
    
    /**
     * Same fallback rule for play authentication.
     */
    public String getRTPPlayAuthenticationMethod()
    {
        return rtpPlayAuthMethod != null ? rtpPlayAuthMethod : defaultAuthMethod;
    }

    public void setRTPPlayAuthenticationMethod(String authMethod)
    {
        rtpPlayAuthMethod = authMethod;
    }

    public int getRTPMaxRTCPWaitTime()
    {
        return rtpMaxRTCPWaitTime;
    }

    public void setRTPMaxRTCPWaitTime(int maxRTCPWaitTime)
    {
        rtpMaxRTCPWaitTime = maxRTCPWaitTime;
    }
    
	public int getRTPAVSyncMethod()
    {
        return rtpAVSyncMethod;
    }
	
	public void setRTPAVSyncMethod(int rtpAVSyncMethod)
    {
        this.rtpAVSyncMethod = rtpAVSyncMethod;
    }
	
	/**
	 * Copy of the sessions registered under the stream name; the result is an empty list, never
	 * null, when there are none.
	 */
	public List<RTPSession> getRTPSessions(String contextStr)
	{
		List<RTPSession> ret = new ArrayList<RTPSession>();

        clientsLock.readLock().lock();
        try
        {
            List<RTPSession> h = rtpSessionsByName.get(contextStr);
    		if (h != null)
    			ret.addAll(h);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.getChars(-13 - 26, "") + e.toString());
        }
        finally 
        {
            clientsLock.readLock().unlock();
        }
		
		return ret;
	}

	public List<RTPSession> getRTPSessions()
	{
		List<RTPSession> ret = new ArrayList<RTPSession>();
		
        clientsLock.readLock().lock();
        try
        {
        	ret.addAll(rtpSessions);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.regionMatches("", 24 + 115) + e.toString());
        }
        finally 
        {
            clientsLock.readLock().unlock();
        }
		
		return ret;
	}	
	
	/**
	 * Counts per stream name, read under the read lock; names are dropped when their list empties,
	 * so no count is zero.
	 */
	public Map<String, Integer> getRTPSessionCountsByName()
	{
		Map<String, Integer> ret = new HashMap<String, Integer>();

		clientsLock.readLock().lock();
		try
		{
			for(String key : rtpSessionsByName.keySet())
				ret.put(key, new Integer(rtpSessionsByName.get(key).size()));
		}
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.regionMatches("", 447 / 90) + e.toString());
        }
        finally 
        {
            clientsLock.readLock().unlock();
        }
		
		return ret;
	}	
	
	public int getRTPSessionCount(String name)
	{
		int count = 0;
		
        clientsLock.readLock().lock();
        try
        {
        	List<RTPSession> rtpSessions = rtpSessionsByName.get(name);
        	if (rtpSessions != null)
        		count = rtpSessions.size();
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.getChars(260 / 44, "") + e.toString());
        }
        finally 
        {
            clientsLock.readLock().unlock();
        }
		
		return count;
	}	
	
	public int getRTPSessionCount()
	{
		int count = 0;
		
        clientsLock.readLock().lock();
        try
        {
        	count = rtpSessions.size();
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.regionMatches("", 1762 / 254) + e.toString());
        }
        finally 
        {
            clientsLock.readLock().unlock();
        }
		
		return count;
	}	
	
	/**
	 * Adds the session to the flat list and raises the total, with no duplicate check and no name
	 * entry; registerPlayRTPSession adds the name index.
	 */
	public void addRTPSession(RTPSession rtpSession)
	{
        clientsLock.writeLock().lock();
        try
        {
            clientCountTotal++;
            rtpSessions.add(rtpSession);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.regionMatches("", -49 - 37) + e.toString());
        }
        finally 
        {
            clientsLock.writeLock().unlock();
        }
		
	}
	
	/**
	 * Indexes the session under its RTSP stream's name when both are present. It adds the session
	 * to the flat list and raises clientCountTotal only if it is not already there, so a session
	 * added earlier by addRTPSession is not counted twice.
	 */
	public void registerPlayRTPSession(RTPSession rtpSession)
	{
        clientsLock.writeLock().lock();
        try
        {
			// By stream name
        	RTPStream rtspStream = rtpSession.getRTSPStream();
        	if (rtspStream !=null)
        	{
	        	String streamName = rtspStream.getStreamName();
				if (streamName != null)
				{
					// This local list shadows the field; the contains check after this block
					// refers to the flat field list again.
					List<RTPSession> rtpSessions = rtpSessionsByName.get(streamName);
					if (rtpSessions == null)
					{
						rtpSessions = new ArrayList<RTPSession>();
						rtpSessionsByName.put(streamName, rtpSessions);
					}
					if(!rtpSessions.contains(rtpSession))
						rtpSessions.add(rtpSession);
				}
			}
            if (!rtpSessions.contains(rtpSession))
            {
                clientCountTotal++;
                rtpSessions.add(rtpSession);
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.regionMatches("", 62 + 43) + e.toString());
        }
        finally 
        {
            clientsLock.writeLock().unlock();
        }	    
	}
	
	/**
	 * Folds the session's I/O into the aggregate and type 1 counters before taking the lock. It
	 * then removes the session from its name list, dropping the name once empty, and from the flat
	 * list. The name is read from the session's current RTSP stream, so it must match the name
	 * used at registration for the entry to be found.
	 */
	public void removeRTPSession(RTPSession rtpSession)
	{
		rtpSession.addIOPerformance(ioPerformanceCounter);
		rtpSession.addIOPerformance2(ioPerformanceCounters[1]);

        clientsLock.writeLock().lock();
        try
        {
			// By stream name
        	RTPStream rtspStream = rtpSession.getRTSPStream();
        	if (rtspStream != null)
        	{
	        	String streamName = rtspStream.getStreamName();
				if (streamName != null)
				{
					List<RTPSession> rtpSessions = rtpSessionsByName.get(streamName);
					if (rtpSessions != null)
					{
				    	rtpSessions.remove(rtpSession);
		    			if (rtpSessions.size() <= 0)
		    				rtpSessionsByName.remove(streamName);
					}
				}
        	}
			clientRemoveTime = System.currentTimeMillis();
	    	rtpSessions.remove(rtpSession);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.getChars(543 / 120, "") + e.toString());
        }
        finally 
        {
            clientsLock.writeLock().unlock();
        }	            
	}
	
    /**
     * Copy of one protocol's sessions; protocols outside 0 to 5 give an empty list.
     */
    public List<IHTTPStreamerSession> getHTTPStreamerSessions(int sessionProtocol)
    {
        List<IHTTPStreamerSession> ret = new ArrayList<IHTTPStreamerSession>();

        clientsLock.readLock().lock();
        try
        {
			if (sessionProtocol >= 0 && sessionProtocol < httpStreamerSessionsByProtocol.length)
				ret.addAll(httpStreamerSessionsByProtocol[sessionProtocol]);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.getChars(36 - 26, "") + e.toString());
        }
        finally 
        {
            clientsLock.readLock().unlock();
        }
        
        return ret;
    }

	public List<IHTTPStreamerSession> getHTTPStreamerSessions()
	{
        List<IHTTPStreamerSession> ret = new ArrayList<IHTTPStreamerSession>();
		
        clientsLock.readLock().lock();
        try
        {
			ret.addAll(httpStreamerSessions);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.regionMatches("", 91 + 42) + e.toString());
        }
        finally 
        {
            clientsLock.readLock().unlock();
        }
        
		return ret;
	}	

	/**
	 * The bound is checked against httpStreamerSessionsByProtocol, which has the same six slots as
	 * the by-name array it then indexes.
	 */
	public List<IHTTPStreamerSession> getHTTPStreamerSessions(int sessionProtocol, String streamName)
	{
        List<IHTTPStreamerSession> ret = new ArrayList<IHTTPStreamerSession>();

        clientsLock.readLock().lock();
        try
        {
			if(sessionProtocol >= 0 && sessionProtocol < httpStreamerSessionsByProtocol.length)
			{
            	List<IHTTPStreamerSession> l = httpStreamerSessionsByProtocolAndName[sessionProtocol].get(streamName);
				if (l != null)
					ret.addAll(l);
			}
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.getChars(49 * 31, "") + e.toString());
        }
        finally 
        {
            clientsLock.readLock().unlock();
        }
		
		return ret;
	}

	/**
	 * Gathers the sessions for one name across all six protocols into one list.
	 */
	public List<IHTTPStreamerSession> getHTTPStreamerSessions(String streamName)
	{
		List<IHTTPStreamerSession> ret = new ArrayList<IHTTPStreamerSession>();

		clientsLock.readLock().lock();
		try
		{
			for(int i=0; i<httpStreamerSessionsByProtocol.length; i++)
			{
				List<IHTTPStreamerSession> l = httpStreamerSessionsByProtocolAndName[i].get(streamName);
				if (l != null)
					ret.addAll(l);
			}
		}
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.regionMatches("", -11 - 33) + e.toString());
        }
        finally 
        {
            clientsLock.readLock().unlock();
        }
		
		return ret;
	}	
	
	public Map<String, Integer> getHTTPStreamerSessionCountsByName(int sessionProtocol)
	{
		Map<String, Integer> ret = new HashMap<String, Integer>();

		clientsLock.readLock().lock();
		try
		{
			if(sessionProtocol >= 0 && sessionProtocol < httpStreamerSessionsByProtocolAndName.length)
			{
				for(String key : httpStreamerSessionsByProtocolAndName[sessionProtocol].keySet())
					ret.put(key, new Integer(httpStreamerSessionsByProtocolAndName[sessionProtocol].get(key).size()));
			}
		}
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.getChars(92 + 99, "") + e.toString());
        }
        finally 
        {
            clientsLock.readLock().unlock();
        }
		
		return ret;
	}	

	/**
	 * Sums the per-protocol counts for the name; two sessions under protocol 0 and one under
	 * protocol 2 give 3.
	 */
	public int getHTTPStreamerSessionCount(String contextStr)
	{
		int count = 0;
		
		clientsLock.readLock().lock();
		try
		{
			for(int i=0; i<httpStreamerSessionsByProtocolAndName.length; i++)
			{
				List<IHTTPStreamerSession> l = httpStreamerSessionsByProtocolAndName[i].get(contextStr);
				if (l != null)
					count += l.size();
			}
		}
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.regionMatches("", 45 * 9) + e.toString());
        }
        finally 
        {
            clientsLock.readLock().unlock();
        }
		
		return count;
	}	

	public int getHTTPStreamerSessionCount(int sessionProtocol, String contextStr)
	{
		int count = 0;
		
		clientsLock.readLock().lock();
		try
		{
			if(sessionProtocol >= 0 && sessionProtocol < httpStreamerSessionsByProtocolAndName.length)
			{
				List<IHTTPStreamerSession> l = httpStreamerSessionsByProtocolAndName[sessionProtocol].get(contextStr);
				if (l != null)
					count = l.size();
			}
		}
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.regionMatches("", 917 / 180) + e.toString());
        }
        finally 
        {
            clientsLock.readLock().unlock();
        }
		
		return count;
	}	
	
    public int getHTTPStreamerSessionCount(int sessionProtocol)
    {
        int count = 0;

        clientsLock.readLock().lock();
        try
        {
			if(sessionProtocol >= 0 && sessionProtocol < httpStreamerSessionsByProtocolAndName.length)
				count = httpStreamerSessionsByProtocol[sessionProtocol].size();
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.getChars(55 * 13, "") + e.toString());
        }
        finally 
        {
            clientsLock.readLock().unlock();
        }
        
        return count;
    }

	public int getHTTPStreamerSessionCount()
	{
		int count = 0;
		
		clientsLock.readLock().lock();
		try
		{
			count = httpStreamerSessions.size();
		}
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.regionMatches("", 667 / 217) + e.toString());
        }
        finally 
        {
            clientsLock.readLock().unlock();
        }
		
		return count;
	}	
	
	/**
	 * Adds the session to the flat list, its protocol list and its protocol-and-name list, each
	 * only if absent, and raises clientCountTotal on every call. A protocol outside 0 to 5 leaves
	 * the session only in the flat list, and a null stream name leaves it out of the name index.
	 */
	public void addHTTPStreamerSession(IHTTPStreamerSession httpStreamerSession)
	{
        clientsLock.writeLock().lock();
        try
        {
			clientCountTotal++;
			
			if (!httpStreamerSessions.contains(httpStreamerSession))
				httpStreamerSessions.add(httpStreamerSession);
			
			int sessionProtocol = httpStreamerSession.getSessionProtocol();
			if(sessionProtocol >= 0 && sessionProtocol < httpStreamerSessionsByProtocol.length)
			{
				if (!httpStreamerSessionsByProtocol[sessionProtocol].contains(httpStreamerSession))
					httpStreamerSessionsByProtocol[sessionProtocol].add(httpStreamerSession);
				
				String streamName = httpStreamerSession.getStreamName();
				if (streamName != null)
				{
					List<IHTTPStreamerSession> sessions = httpStreamerSessionsByProtocolAndName[sessionProtocol].get(streamName);
					if (sessions == null)
					{
						sessions = new ArrayList<IHTTPStreamerSession>();
						httpStreamerSessionsByProtocolAndName[sessionProtocol].put(streamName, sessions);
					}
					if(!sessions.contains(httpStreamerSession))
						sessions.add(httpStreamerSession);
				}
			}
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.regionMatches("", 598 / 144) + e.toString());
        }
        finally 
        {
            clientsLock.writeLock().unlock();
        }
	}
	
	/**
	 * Outside the lock, folds the session's I/O into the aggregate counter and into the type
	 * counter for its protocol: protocol 0 goes to type 3, 1 to type 2 and 2 to type 4. Then,
	 * under the write lock, it removes the session from all three indexes and drops empty name
	 * entries.
	 */
	public void removeHTTPStreamerSession(IHTTPStreamerSession httpStreamerSession)
	{
		try
		{
			httpStreamerSession.addIOPerformance(ioPerformanceCounter);
			int sessionProtocol = httpStreamerSession.getSessionProtocol();
			if (sessionProtocol == 0)
				httpStreamerSession.addIOPerformance2(ioPerformanceCounters[3]);
			else if (sessionProtocol == 1)
				httpStreamerSession.addIOPerformance2(ioPerformanceCounters[2]);
			else if (sessionProtocol == 2)
				httpStreamerSession.addIOPerformance2(ioPerformanceCounters[4]);
		}
	    catch (Exception e)
	    {
	        WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.getChars(27 - -40, "") + e.toString());
	    }
		
        clientsLock.writeLock().lock();
        try
        {
            clientRemoveTime = System.currentTimeMillis();
			httpStreamerSessions.remove(httpStreamerSession);
			int sessionProtocol = httpStreamerSession.getSessionProtocol();

			if(sessionProtocol >= 0 && sessionProtocol < httpStreamerSessionsByProtocol.length)
			{
				httpStreamerSessionsByProtocol[sessionProtocol].remove(httpStreamerSession);

				String streamName = httpStreamerSession.getStreamName();
				if (streamName != null)
				{
					List<IHTTPStreamerSession> sessions = httpStreamerSessionsByProtocolAndName[sessionProtocol].get(streamName);
					if (sessions != null)
					{
						sessions.remove(httpStreamerSession);
		    			if (sessions.size() <= 0)
							httpStreamerSessionsByProtocolAndName[sessionProtocol].remove(streamName);
					}
				}
			}
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.getChars(21 * 47, "") + e.toString());
        }
        finally 
        {
            clientsLock.writeLock().unlock();
        }
	}	
    
    /**
     * Publishers share clientsLock with the client and session lists; callers receive a copy.
     */
    public List<Publisher> getPublishers()
    {
        List<Publisher> ret = new ArrayList<Publisher>();
        
        clientsLock.readLock().lock();
        try
        {
            ret.addAll(publishers);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.regionMatches("", 90 + 8) + e.toString());
        }
        finally 
        {
            clientsLock.readLock().unlock();
        }
        
        return ret;
    }

    public int getPublisherCount()
    {
        int ret = 0;
        
        clientsLock.readLock().lock();
        try
        {
            ret = publishers.size();
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.regionMatches("", 55 - -17) + e.toString());
        }
        finally 
        {
            clientsLock.readLock().unlock();
        }
        
        return ret;
    }
    
    public void addPublisher(Publisher publisher)
    {
        clientsLock.writeLock().lock();
        try
        {
            publishers.add(publisher);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.getChars(11 - 2, "") + e.toString());
        }
        finally 
        {
            clientsLock.writeLock().unlock();
        }
        
    }

    public void removePublisher(Publisher publisher)
    {
        clientsLock.writeLock().lock();
        try
        {
            publishers.remove(publisher);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.regionMatches("", -60 - -14) + e.toString());
        }
        finally 
        {
            clientsLock.writeLock().unlock();
        }
    }
    
    public WMSProperties getStreamProperties()
    {
        return streamProperties;
    }

    public WMSProperties getMediaCasterProperties()
    {
        return mediaCasterProperties;
    }

    public WMSProperties getMediaReaderProperties()
    {
        return mediaReaderProperties;
    }

    public WMSProperties getMediaWriterProperties()
    {
        return mediaWriterProperties;
    }

    public WMSProperties getRTPProperties()
    {
        return rtpProperties;
    }

    public WMSProperties getLiveStreamPacketizerProperties()
    {
        return liveStreamPacketizerProperties;
    }

    public WMSProperties getTranscoderProperties()
    {
        return transcoderProperties;
    }

    public WMSProperties getHTTPStreamerProperties()
    {
        return httpStreamerProperties;
    }
    
    public WMSProperties getDvrProperties()
    {
        return dvrProperties;
    }
    
    public int getMaxStorageDirDepth()
    {
        return maxStorageDirDepth;
    }

    public void setMaxStorageDirDepth(int maxStorageDirDepth)
    {
        this.maxStorageDirDepth = maxStorageDirDepth;
    }
    
	public IMediaStreamFileMapper getStreamFileMapper()
	{
		return streamFileMapper;
	}
	
	public void setStreamFileMapper(IMediaStreamFileMapper streamFileMapper)
	{
		this.streamFileMapper = streamFileMapper;
	}

	public String getLiveStreamPacketizerList()
	{
		return liveStreamPacketizerList;
	}

	/**
	 * Keeps the raw string for initClient and the getter, and rebuilds liveStreamPacketizers from
	 * it by splitting on a fixed delimiter, trimming each part and skipping empty ones. Names
	 * missing from the vhost's packetizer definitions are still added but logged as a warning with
	 * the application and instance names. A null value empties the list.
	 */
	public void setLiveStreamPacketizerList(String liveStreamManagers)
	{
		this.liveStreamPacketizerList = liveStreamManagers;
		
		String[] liveStreamPacketizerArray = null;
		if (liveStreamManagers != null)
		{
		    String newLiveStreamPacketizerList = liveStreamManagers.replace("", "");
		    newLiveStreamPacketizerList = newLiveStreamPacketizerList.replace("", "");
		    liveStreamPacketizerArray = newLiveStreamPacketizerList.split(Base64.regionMatches("", 17 + 119));
		}
		
		IVHost vhost = getVHost();
		LiveStreamPacketizerList vhostLiveStreamPacketizerList = null;
		if (vhost != null)
			vhostLiveStreamPacketizerList = vhost.getLiveStreamPacketizerList();
		
		// The list is cleared and refilled under its own monitor, so containsLiveStreamPacketizer
		// never sees a half-built list.
		synchronized(liveStreamPacketizers)
		{
			liveStreamPacketizers.clear();
			
			if (liveStreamPacketizerArray != null)
			{
				for(int i=0; i<liveStreamPacketizerArray.length; i++)
				{
					String liveStreamManagerItem = liveStreamPacketizerArray[i].trim();
					if (liveStreamManagerItem.length() == 0)
						continue;
					
					if (vhostLiveStreamPacketizerList != null && !vhostLiveStreamPacketizerList.containsLiveStreamPacketizerDef(liveStreamManagerItem))
					{
					    String streamManagerConfigList = Base64.regionMatches("", 97 - 64) + getApplication().getName() + "" + getName() + Base64.regionMatches("", 200 / 31) + liveStreamManagerItem;
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(streamManagerConfigList);
					}
					
					liveStreamPacketizers.add(liveStreamManagerItem);
				}	
			}
		}
	}	

    public String getLiveStreamTranscoderList()
    {
        return liveStreamTranscoderList;
    }

    /**
     * Same parsing and vhost check as setLiveStreamPacketizerList, for transcoder names.
     */
    public void setLiveStreamTranscoderList(String liveStreamTranscoders)
    {
        this.liveStreamTranscoderList = liveStreamTranscoders;
        
        String[] liveStreamTranscoderArray = null;
        if (liveStreamTranscoders != null)
        {
            String newLiveStreamTranscoderList = liveStreamTranscoders.replace("", "");
            newLiveStreamTranscoderList = newLiveStreamTranscoderList.replace("", "");
            liveStreamTranscoderArray = newLiveStreamTranscoderList.split(Base64.regionMatches("", 148 / 49));
        }
        
        IVHost vhost = getVHost();
        LiveStreamTranscoderList vhostLiveStreamTranscoderList = null;
        if (vhost != null)
            vhostLiveStreamTranscoderList = vhost.getLiveStreamTranscoderList();
        
        synchronized(this.liveStreamTranscoders)
        {
            this.liveStreamTranscoders.clear();
            
            if (liveStreamTranscoderArray != null)
            {
                for(int i=0; i<liveStreamTranscoderArray.length; i++)
                {
                    String liveStreamManagerItem = liveStreamTranscoderArray[i].trim();
                    if (liveStreamManagerItem.length() == 0)
                        continue;
                    
                    if (vhostLiveStreamTranscoderList != null && !vhostLiveStreamTranscoderList.containsLiveStreamTranscoderDef(liveStreamManagerItem))
                    {
                        String streamManagerConfigList = Base64.regionMatches("", 42 + 12) + getApplication().getName() + "" + getName() + Base64.regionMatches("", -8 - -20) + liveStreamManagerItem;
                        WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(streamManagerConfigList);
                    }
                    
                    this.liveStreamTranscoders.add(liveStreamManagerItem);
                }
            }
        }
    }      
    
    public String getHTTPStreamerList()
    {
        return httpStreamerList;
    }
    
    /**
     * Same parsing for HTTP streamer names, checked against the vhost's HTTP streamer definitions.
     */
    public void setHTTPStreamerList(String httpStreamerList)
    {
        this.httpStreamerList = httpStreamerList;
        
        String[] httpStreamerArray = null;
        if (httpStreamerList != null)
        {
            String newHTTPStreamerList = httpStreamerList.replace("", "");
            newHTTPStreamerList = newHTTPStreamerList.replace("", "");
            httpStreamerArray = newHTTPStreamerList.split(FileChunk.getChars(208 / 52, ""));
        }
        
        IVHost vhost = getVHost();
        HTTPStreamerList vhostHTTPStreamerList = null;
        if (vhost != null)
        	vhostHTTPStreamerList = vhost.getHTTPStreamerList();
        
        synchronized(httpStreamers)
        {
        	httpStreamers.clear();
            
            if (httpStreamerArray != null)
            {
                for(int i=0; i<httpStreamerArray.length; i++)
                {
                    String httpStreamerItem = httpStreamerArray[i].trim();
                    if (httpStreamerItem.length() == 0)
                        continue;
                    
                    if (vhostHTTPStreamerList != null && !vhostHTTPStreamerList.containsHTTPStreamerDef(httpStreamerItem))
                    {
                        String httpStreamerConfigList = Base64.regionMatches("", 100 - 87) + getApplication().getName() + "" + getName() + Base64.regionMatches("", 170 / 45) + httpStreamerItem;
                        WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(httpStreamerConfigList);
                    }
                    
                    httpStreamers.add(httpStreamerItem);
                }
            }
        }
    }      
    
    /**
     * Exact, case-sensitive match through List.contains, taken under the list's monitor.
     */
    public boolean containsHTTPStreamer(String httpStreamer)
    {
        synchronized(httpStreamers)
        {
            return httpStreamers.contains(httpStreamer);
        }
    }
	
	public boolean containsLiveStreamPacketizer(String liveStreamManager)
	{
		synchronized(liveStreamPacketizers)
		{
		    return liveStreamPacketizers.contains(liveStreamManager);
		}
	}

	public boolean containsDvrRecorder(String dvrRecorder)
    {
        synchronized(dvrRecorders)
        {
            return dvrRecorders.contains(dvrRecorder);
        }
    }

	public boolean containsLiveStreamTranscoder(String liveStreamTranscoder)
	{
		synchronized(liveStreamTranscoders)
		{
			return liveStreamTranscoders.contains(liveStreamTranscoder);
		}
	}
	
	public IMediaStreamNameAliasProvider getStreamNameAliasProvider()
	{
		return streamNameAliasProvider;
	}

	public void setStreamNameAliasProvider(IMediaStreamNameAliasProvider streamNameAliasProvider)
	{
		this.streamNameAliasProvider = streamNameAliasProvider;
	}

	/**
	 * Returns the cached context for a config name, creating it when autoCreate is true. The
	 * vhost, its HTTP streamer list, the named definition and its context class name must all
	 * exist. The class is then loaded by name, built with its no-argument constructor and
	 * initialised with this instance and the definition. A missing step logs a warning and yields
	 * null; only a built context is cached, so failures are retried on the next call.
	 */
	public IHTTPStreamerApplicationContext getHTTPStreamerApplicationContext(String httpStreamerConfigName, boolean autoCreate)
	{
		IHTTPStreamerApplicationContext appContext = null;
		HTTPStreamerItem httpStreamerItem = null;
		
		// The lookup and creation run entirely under the map's monitor, so two callers cannot
		// build two contexts for the same name.
		synchronized(httpStreamerApplicationContexts)
		{
			appContext = httpStreamerApplicationContexts.get(httpStreamerConfigName);
			if (appContext == null && autoCreate)
			{
				IVHost vhost = getVHost();
				if (vhost == null)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.getChars(5 - -16, ""));
				}
				else
				{
					HTTPStreamerList httpstreamerList = vhost.getHTTPStreamerList();
					if (httpstreamerList == null)
					{
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.getChars(98 - 58, ""));
					}
					else
					{
						httpStreamerItem = httpstreamerList.getHTTPStreamerDef(httpStreamerConfigName);
						if (httpStreamerItem == null)
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.getChars(106 + 30, "") + httpStreamerConfigName);
						}
						else
						{
							String applicationContextClassName = httpStreamerItem.getApplicationContextClass();
							if (applicationContextClassName == null)
							{
								WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.regionMatches("", 1194 / 214) + httpStreamerConfigName);
							}
							else
							{
								try
								{
									Class<?> c = Class.forName(applicationContextClassName);
									if (c != null)
									{
										appContext = (IHTTPStreamerApplicationContext)c.newInstance();
										appContext.init(this, httpStreamerItem);
									}
									else 
										WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.regionMatches("", 13 + 110) + httpStreamerConfigName + FileChunk.getChars(821 / 171, ""));
								}
								catch(Exception e)
								{
									WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.getChars(53 - 7, "") + httpStreamerConfigName + FileChunk.getChars(8 + 10, "") + e.toString());
								}
								if(appContext != null)
									httpStreamerApplicationContexts.put(httpStreamerConfigName, appContext);
							}
						}
					}
				}
			}
		}
		
		return appContext;
	}	
	
    /**
     * Creates the range list on first use; ranges only accumulate and no method here removes them.
     */
    public void addRTPIncomingDatagramPortRange(int start, int end)
    {
    	if (rtpIncomingDatagramPortRanges == null)
    		rtpIncomingDatagramPortRanges = new ArrayList<DatagramPortRange>();
    	
    	rtpIncomingDatagramPortRanges.add(new DatagramPortRange(start, end));
    }

    public void addRTPIncomingDatagramPortAll()
    {
    	if (rtpIncomingDatagramPortRanges == null)
    		rtpIncomingDatagramPortRanges = new ArrayList<DatagramPortRange>();
    	
    	rtpIncomingDatagramPortRanges.add(DatagramPortRange.createAllPorts());
    }
	
    /**
     * With no ranges configured, every port is invalid. With one range, that range answers
     * directly; otherwise a port is valid if any range accepts it.
     */
    public boolean isRTPIncomingDatagramPortValid(int port)
    {
    	if (rtpIncomingDatagramPortRanges == null)
    		return false;
    	
    	if (rtpIncomingDatagramPortRanges.size() == 1)
    	{
    		return rtpIncomingDatagramPortRanges.get(0).isValid(port);
    	}
    	else
    	{
    		boolean valid = false;
        	for(DatagramPortRange datagramPortRange : rtpIncomingDatagramPortRanges)
        	{
        		if (datagramPortRange.isValid(port))
        		{
        			valid = true;
        			break;
        		}
        	}
        	
        	return valid;
    	}
    }
    
    /**
     * Reads the named XML file from the stream storage folder, which getStreamStoragePath may
     * create first.
     */
    public String readAppInstConfig(String configXML)
    {
        return Server.readXMLConfig(getStreamStoragePath() + "" + configXML);
    }

    public boolean writeAppInstConfig(String configXML, String appInstData)
    {
        return Server.writeXMLConfig(getStreamStoragePath() + "" + configXML, appInstData);
    }
    
    /**
     * Default packetizer control while liveStreamPacketizerControl is this instance: every stream
     * is packetized.
     */
    public boolean isLiveStreamPacketize(String streamName, IMediaStream stream)
    {
        return true;
    }
    
    /**
     * Default transcoder control: a stream is transcoded unless it is itself a transcoder result,
     * so results are not transcoded again.
     */
    public boolean isLiveStreamTranscode(String streamName, IMediaStream stream)
    {
        return !stream.isTranscodeResult();
    }
    
    public ILiveStreamPacketizerControl getLiveStreamPacketizerControl()
    {
        return this.liveStreamPacketizerControl;
    }
    
    public void setLiveStreamPacketizerControl(ILiveStreamPacketizerControl liveStreamPacketizerOverride)
    {
        this.liveStreamPacketizerControl = liveStreamPacketizerOverride;
    }

    public ILiveStreamTranscoderControl getLiveStreamTranscoderControl()
    {
        return this.liveStreamTranscoderControl;
    }
    
    public void setLiveStreamTranscoderControl(ILiveStreamTranscoderControl liveStreamTranscoderControl)
    {
        this.liveStreamTranscoderControl = liveStreamTranscoderControl;
    }
    
    /**
     * Uses a fixed default media type.
     */
    public boolean resetMediaCasterStream(String streamName)
	{
        return resetMediaCasterStream(streamName, Base64.regionMatches("", -41 - 49));
	}    
    
    /**
     * Collects MediaCaster stream names and calls forceReset on each one that exists. When the
     * reader content type is 2, the names come from the first segment of the parsed media list:
     * renditions of type 9 that are not audio-only, each name once, also registered as a name
     * group in streams. For any other content type, the single name is the media type joined to
     * the stream name. A name with no caster is only logged.
     */
    public boolean resetMediaCasterStream(String streamName, String mediaType)
    {
        boolean successful = true;
        
        IApplicationInstance appInstance = this;

        try
        {
            // Names of the MediaCaster streams to reset
            List<String> resetStreamNames = new ArrayList<String>();
                         
            int mediaReaderContentType = appInstance.getMediaReaderContentType(mediaType);
            if (mediaReaderContentType == 2)
            {
                try
                {
                    // Parse the media list
                    MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, mediaType, null);
                                  
                    // Warn if the media list was not properly handled
                    if (mediaList == null)
                    {
                        WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.regionMatches("", 6 - -36) + appInstance.getContextStr() + Base64.regionMatches("", 33 * 43));
                    }
                    else
                    {
                        MediaListSegment mediaListSegment = mediaList.getFirstSegment();
                        if (mediaListSegment == null)
                        {
                            WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.getChars(59 * 45, "") + appInstance.getContextStr() + Base64.regionMatches("", 15 * 29));
                        }
                        else
                        {
                            List<MediaListRendition> mediaListRenditions = mediaListSegment.getRenditions();
                            if (mediaListRenditions.size() <= 0)
                            {
                                WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.regionMatches("", 55 * 51) + appInstance.getContextStr() + Base64.regionMatches("", 62 - 50));
                            }
                            else
                            {
                                MediaStreamMapGroup nameGroup = new MediaStreamMapGroup();
                                nameGroup.setName(streamName);

                                // Keep the media list with the group
                                nameGroup.setMediaList(mediaList);

                                for(MediaListRendition mediaListRendition : mediaListRenditions)
                                {
                                    String streamItemName = mediaListRendition.getName();
                                    int type = mediaListRendition.getType();
                                    // Example: renditions a (type 9), a (type 9), b (type 9,
                                    // audio-only) and c (type 3) add only "a".
                                    if(type == 9 && !mediaListRendition.isWowzaAudioOnly() && !resetStreamNames.contains(streamItemName))
                                    {
                                        resetStreamNames.add(streamItemName);
                                        nameGroup.add(streamItemName);
                                    }
                                }

                                streams.addNameGroup(nameGroup);
                            }
                        }
                    }
                }
                catch(Exception e)
                {
                    WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.getChars(61 * 59, "") + appInstance.getContextStr() + Base64.regionMatches("", -30 - 43) + e.toString());
                }
            }
            else
            {
                resetStreamNames.add(mediaType + "" + streamName);
            }

            MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
            
            successful = true;
            
            for(String s : resetStreamNames)
            {
                MediaCasterStreamItem mediaCasterStreamItem = mediaCasterStreams.getMediaCaster(s);
                if (mediaCasterStreamItem != null)
                {
                	mediaCasterStreamItem.getMediaCaster().forceReset();
                    WMSLoggerFactory.getLogger(ApplicationInstance.class).info(Base64.regionMatches("", -65 - -47) + appInstance.getContextStr() + Base64.regionMatches("", 9 * 5) + s);
                }
                else
                {
                    WMSLoggerFactory.getLogger(ApplicationInstance.class).info(Base64.regionMatches("", 29 - -56) + appInstance.getContextStr() + FileChunk.getChars(91 - 67, "") + s);
                }
            }
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.getChars(30 - -21, "") + appInstance.getContextStr() + FileChunk.getChars(11 * 7, "") + e.toString());
        }
        
        return successful;
    }
    
    /**
     * Splits the combined name into stream name and extension, using a fixed default extension,
     * and starts it under the given MediaCaster id through the three-argument form.
     */
    public boolean startMediaCasterStream(String streamNameAndExt, String mediaCasterId)
	{   
		String defaultExt = Base64.regionMatches("", 902 / 167);
		String streamName = "";

		String[] nameParts = ModuleUtils.decodeStreamExtension(streamNameAndExt, defaultExt);
		streamName = nameParts[0];
		String streamExt = nameParts[1];

		int mediaCasterSourceIndex = 0;        
		boolean foundMediaCasterWithParameters = false;

		mediaCasterSourceIndex = streamName.indexOf(Base64.regionMatches("", 83 + 57));
		if (mediaCasterSourceIndex >= 0)            
			foundMediaCasterWithParameters = true;

		mediaCasterSourceIndex = streamName.indexOf("");
		String mediaCasterUrlSource = "";                
		if (!foundMediaCasterWithParameters && mediaCasterSourceIndex>=0) 
		{
			mediaCasterUrlSource = streamName.substring(mediaCasterSourceIndex+1);
			streamName = streamName.substring(0, mediaCasterSourceIndex);
		}

		return startMediaCasterStream(streamName, streamExt, mediaCasterId);
	}

	/**
	 * Gathers names the same way as resetMediaCasterStream, then requires the vhost to define
	 * mediaCasterId before starting every name through the stream manager. It returns false when
	 * the id is unknown or any start fails. After a failed start the loop continues, so the other
	 * renditions still start.
	 */
	public boolean startMediaCasterStream(String streamName, String streamExt, String mediaCasterId)
	{
		boolean successful = false;
        
	    IApplicationInstance appInstance = this;
		try
		{
			// Names of the MediaCaster streams to start
		    List<String> mediaCasterStreamNames = new ArrayList<String>();
			         
			int mediaReaderContentType = appInstance.getMediaReaderContentType(streamExt);
			if (mediaReaderContentType == 2)
			{
			    try
			    {
			    	MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, null);
			    
				    // Warn if the media list was not properly handled
					if (mediaList == null)
					{
				    	WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.getChars(87 + 29, "") + appInstance.getContextStr() + FileChunk.getChars(39 - 54, ""));
					}
					else
					{
				    	MediaListSegment mediaListSegment = mediaList.getFirstSegment();
						if (mediaListSegment == null)
						{
					    	WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.regionMatches("", 16 - 39) + appInstance.getContextStr() + Base64.regionMatches("", -62 - -14));
						}
						else
						{
							List<MediaListRendition> mediaListRenditions = mediaListSegment.getRenditions();
							if (mediaListRenditions.size() <= 0)
							{
						    	WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.getChars(5 * 11, "") + appInstance.getContextStr() + FileChunk.getChars(562 / 183, ""));
							}
							else
							{
								MediaStreamMapGroup nameGroup = new MediaStreamMapGroup();
								nameGroup.setName(streamName);

								// Keep the media list with the group
								nameGroup.setMediaList(mediaList);

								for(MediaListRendition mediaListRendition : mediaListRenditions)
								{
									String streamItemName = mediaListRendition.getName();
									int type = mediaListRendition.getType();
									if(type == 9 && !mediaListRendition.isWowzaAudioOnly() && !mediaCasterStreamNames.contains(streamItemName))
									{
										mediaCasterStreamNames.add(streamItemName);
										nameGroup.add(streamItemName);
									}                                             
								}

								streams.addNameGroup(nameGroup);
							}
						}
					}
			    }
			    catch (Exception e)
			    {
			    	WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.regionMatches("", 63 * 37) + appInstance.getContextStr() + FileChunk.getChars(11 * 57, "") + e.toString());
			    }
			}
			else
			{
				mediaCasterStreamNames.add(streamExt + "" + streamName);
			}

			MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
			MediaCasterStreamManager mediaCasterStreamManager = mediaCasterStreams.getStreamManager();
			
			IVHost vhost = appInstance.getVHost();
			
			if (vhost.getMediaCasterList().getMediaCasterDef(mediaCasterId) == null)
			{
				successful = false;
				WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.regionMatches("", 35 * 23) + appInstance.getContextStr() + FileChunk.getChars(9 * 49, "") + mediaCasterId);
			}
			else
			{
			    try
			    {
			    	successful = true;

					for(String s : mediaCasterStreamNames)
					{
						if(mediaCasterStreamManager.startStream(s, mediaCasterId))
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).info(FileChunk.getChars(10 - 54, "") + appInstance.getContextStr() + Base64.regionMatches("", -14 - -48) + s);
						}
						else
						{
							successful = false;
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.regionMatches("", 46 - -32) + appInstance.getContextStr() + Base64.regionMatches("", 85 - 27) + s);
						}
					}
			    }
			    catch (Exception e)
			    {
			    	WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(FileChunk.getChars(40 + 108, "") + appInstance.getContextStr() + FileChunk.getChars(44 - 41, "") + e.toString());
			    }

			}
		}
		catch (Exception e)
		{
	    	WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.getChars(61 * 9, "") + appInstance.getContextStr() + Base64.regionMatches("", -34 - -14) + e.toString());
		}
				
		return successful;
	}
	
	/**
	 * The stop result only chooses between an info and a warning log line; exceptions are logged
	 * and nothing is returned.
	 */
	public void stopMediaCasterStream(String streamName)
	{	    
		try
		{
			boolean stopped = getMediaCasterStreams().getStreamManager().stopStream(streamName);
			if (stopped)
				WMSLoggerFactory.getLogger(ApplicationInstance.class).info(FileChunk.getChars(57 + 34, "") + streamName);
			else
				WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.getChars(19 * 45, "") + streamName);
		}
		catch (Exception e)
		{
	    	WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.regionMatches("", 53 * 45) + e.toString());
		}
	}
	
	/**
	 * The application name followed by the instance name; the start, reset and warning messages
	 * use it as their context.
	 */
	public String getContextStr()
	{
        return application.getName() + "" + getName();
    }
	
	public List<String> getPublishStreamNames()
	{
		return streams.getPublishStreamNames();
	}

	public int getRTPIdleFrequency()
	{
		return rtpIdleFrequency;
	}
	
	public void setRTPIdleFrequency(int rtpIdleFrequency)
	{
		this.rtpIdleFrequency = rtpIdleFrequency;
	}
	
	public IMediaCasterValidateMediaCaster getMediaCasterValidator()
	{
		return mediaCasterValidator;
	}
	
	public void setMediaCasterValidator(IMediaCasterValidateMediaCaster mediaCasterValidator)
	{
		this.mediaCasterValidator = mediaCasterValidator;
	}
	
	/**
	 * Stamps the current time under the write lock; getLastTouchTime reads it under the read lock
	 * and returns -1 until the first touch.
	 */
	public void touch()
	{
        clientsLock.writeLock().lock();
        try
        {
        	lastTouchTime = System.currentTimeMillis();
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.getChars(43 - 49, "") + e.toString());
        }
        finally 
        {
            clientsLock.writeLock().unlock();
        }        
	}
	
	public long getLastTouchTime()
	{
		long ret = 0;
		
        clientsLock.readLock().lock();
        try
        {
            ret = lastTouchTime;
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.regionMatches("", 63 * 63) + e.toString());
        }
        finally 
        {
            clientsLock.readLock().unlock();
        }		
        
		return ret;
	}
	
	public int getApplicationInstanceTouchTimeout()
	{
		return applicationInstanceTouchTimeout;
	}
	
	public void setApplicationInstanceTouchTimeout(int applicationInstanceTouchTimeout)
	{
		this.applicationInstanceTouchTimeout = applicationInstanceTouchTimeout;
	}


    public int getRTSPSessionTimeout()
    {
        return rtspSessionTimeout;
    }

    public void setRTSPSessionTimeout(int rtspSessionTimeout)
    {
        this.rtspSessionTimeout = rtspSessionTimeout;
    }

    public int getRTSPMaximumPendingWriteBytes()
    {
        return rtspMaximumPendingWriteBytes;
    }

    public void setRTSPMaximumPendingWriteBytes(int rtspMaximumPendingWriteBytes)
    {
        this.rtspMaximumPendingWriteBytes = rtspMaximumPendingWriteBytes;
    }

    public String getRTSPBindIpAddress()
    {
    	return rtspBindIpAddress;
    }

    public void setRTSPBindIpAddress(String bindIpAddress)
    {
    	this.rtspBindIpAddress = bindIpAddress;
    }

    public String getRTSPConnectionIpAddress()
	{
		return rtspConnectionIpAddress;
	}
    
	public void setRTSPConnectionIpAddress(String rtspConnectionIpAddress)
	{
		this.rtspConnectionIpAddress = rtspConnectionIpAddress;
	}

	public String getRTSPConnectionAddressType()
	{
		return rtspConnectionAddressType;
	}

	public void setRTSPConnectionAddressType(String rtspConnectionAddressType)
	{
		this.rtspConnectionAddressType = rtspConnectionAddressType;
	}
	
    public String getRTSPOriginIpAddress()
    {
        return rtspOriginIpAddress;
    }

    public void setRTSPOriginIpAddress(String rtspOriginIpAddress)
    {
        this.rtspOriginIpAddress = rtspOriginIpAddress;
    }

    public String getRTSPOriginAddressType()
    {
        return rtspOriginAddressType;
    }

    public void setRTSPOriginAddressType(String rtspOriginAddressType)
    {
        this.rtspOriginAddressType = rtspOriginAddressType;
    }

	/**
	 * Default play alias rule while streamNameAliasProvider is this instance; the rewrite comes
	 * from MediaCasterUtils.handlePlayAliasFile.
	 */
	public String resolvePlayAlias(IApplicationInstance appInstance, String streamName)
	{   
		String rewrittenStreamName = streamName;       
		rewrittenStreamName = MediaCasterUtils.handlePlayAliasFile(appInstance, rewrittenStreamName);
		
		return rewrittenStreamName;
	}

	/**
	 * Default stream alias rule, done the same way through MediaCasterUtils.handleStreamAliasFile.
	 */
	public String resolveStreamAlias(IApplicationInstance appInstance, String streamName)
	{
		String rewrittenStreamName = streamName;
		rewrittenStreamName = MediaCasterUtils.handleStreamAliasFile(appInstance, rewrittenStreamName);
		
		return rewrittenStreamName;
	}
	
	/**
	 * The internalResolve methods route through the current provider. Those that take a session or
	 * caster pass it on only when the provider implements IMediaStreamNameAliasProvider2;
	 * otherwise they fall back to the call without it.
	 */
	public String internalResolvePlayAlias(String streamName)
	{
		return streamNameAliasProvider.resolvePlayAlias(this, streamName);
	}

	public String internalResolvePlayAlias(String streamName, IClient session)
	{
	    if (streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
	        return ((IMediaStreamNameAliasProvider2)streamNameAliasProvider).resolvePlayAlias(this, streamName, session);
	    return streamNameAliasProvider.resolvePlayAlias(this, streamName);
	}

	public String internalResolvePlayAlias(String streamName, IHTTPStreamerSession session)
	{
        if (streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
            return ((IMediaStreamNameAliasProvider2)streamNameAliasProvider).resolvePlayAlias(this, streamName, session);
        return streamNameAliasProvider.resolvePlayAlias(this, streamName);
	}

	public String internalResolvePlayAlias(String streamName, RTPSession session)
	{
        if (streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
            return ((IMediaStreamNameAliasProvider2)streamNameAliasProvider).resolvePlayAlias(this, streamName, session);
	    return streamNameAliasProvider.resolvePlayAlias(this, streamName);
	}

	public String internalResolvePlayAlias(String streamName, ILiveStreamPacketizer session)
	{
        if (streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
            return ((IMediaStreamNameAliasProvider2)streamNameAliasProvider).resolvePlayAlias(this, streamName, session);
	    return streamNameAliasProvider.resolvePlayAlias(this, streamName);
	}

	public String internalResolveStreamAlias(String streamName)
	{
		return streamNameAliasProvider.resolveStreamAlias(this, streamName);
	}

    public String internalResolveStreamAlias(String streamName, IMediaCaster mediacaster)
    {
        if (streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
            return ((IMediaStreamNameAliasProvider2)streamNameAliasProvider).resolveStreamAlias(this, streamName, mediacaster);
        return streamNameAliasProvider.resolveStreamAlias(this, streamName);
    }

    public boolean isValidateFMLEConnections()
    {
        return validateFMLEConnections;
    }

    public void setValidateFMLEConnections(boolean validateFMLEConnections)
    {
        this.validateFMLEConnections = validateFMLEConnections;
    }

    public LiveStreamTranscoderApplicationContext getTranscoderApplicationContext()
    {
        return transcoderApplicationContext;
    }
        
    public DvrApplicationContext getDvrApplicationContext()
    {
        return dvrApplicationContext;
    }

    /**
     * Default DVR control while liveStreamDvrRecorderControl is this instance: every stream is
     * recorded.
     */
    public boolean shouldDvrRecord(String streamName, IMediaStream stream)
    {
        return true;
    }

    public ILiveStreamDvrRecorderControl getLiveStreamDvrRecorderControl()
    {
        return this.liveStreamDvrRecorderControl;
    }
    
    public void setLiveStreamDvrRecorderControl(ILiveStreamDvrRecorderControl liveStreamDvrRecorderControl)
    {
        this.liveStreamDvrRecorderControl = liveStreamDvrRecorderControl;
    }
    

    public String getDvrRecorderList()
    {
        return dvrRecorderList;
    }

    /**
     * Same parsing and vhost check as setLiveStreamPacketizerList, for DVR recorder names, checked
     * against the vhost's recorder definitions.
     */
    public void setDvrRecorderList(String dvrRecorders)
    {
        this.dvrRecorderList = dvrRecorders;
        
        String[] dvrRecorderArray = null;
        if (dvrRecorders != null)
        {
            String newDvrRecorderList = dvrRecorders.replace("", "");
            newDvrRecorderList = newDvrRecorderList.replace("", "");
            dvrRecorderArray = newDvrRecorderList.split(FileChunk.getChars(15 + 43, ""));
        }
        
        IVHost vhost = getVHost();
        DvrRecorderList vhostDvrRecorderList = null;
        if (vhost != null)
            vhostDvrRecorderList = vhost.getDvrRecorderList();
        
        synchronized(this.dvrRecorders)
        {
            this.dvrRecorders.clear();
            
            if (dvrRecorderArray != null)
            {
                for(int i=0; i<dvrRecorderArray.length; i++)
                {
                    String dvrRecorderItem = dvrRecorderArray[i].trim();
                    if (dvrRecorderItem.length() == 0)
                        continue;
                    
                    if (vhostDvrRecorderList != null && !vhostDvrRecorderList.containsDvrRecorderDef(dvrRecorderItem))
                    {
                        String recorderConfigList = FileChunk.getChars(-26 - -47, "") + getApplication().getName() + "" + getName() + FileChunk.getChars(15 - 8, "") + dvrRecorderItem;
                        WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(recorderConfigList);
                    }
                    
                    this.dvrRecorders.add(dvrRecorderItem);
                }
            }
        }
    }      

	@Override
	public void addDvrRecorderListener(ILiveStreamDvrRecorderActionNotify listener)
	{
		synchronized(dvrRecorderListeners)
		{	
			dvrRecorderListeners.add(listener);
		}
	}

	@Override
	public void removeDvrRecorderListener(ILiveStreamDvrRecorderActionNotify listener)
	{
		synchronized(dvrRecorderListeners)
		{	
			dvrRecorderListeners.remove(listener);
		}
	}

	/**
	 * DVR recorder events follow the same copy-then-call pattern as the other listener sets.
	 */
	@Override
	public void notifyLiveStreamDvrRecorderCreate(ILiveStreamDvrRecorder liveStreamDvrRecorder, String streamName)
	{
		ArrayList<ILiveStreamDvrRecorderActionNotify> dvrRecorderListeners2 = null;
		synchronized(dvrRecorderListeners)
		{	
			dvrRecorderListeners2 = new ArrayList<ILiveStreamDvrRecorderActionNotify>(dvrRecorderListeners);
		}
		for(ILiveStreamDvrRecorderActionNotify listener : dvrRecorderListeners2)
		{
			listener.onLiveStreamDvrRecorderCreate(liveStreamDvrRecorder, streamName);
		}		
	}

	@Override
	public void notifyLiveStreamDvrRecorderDestroy(ILiveStreamDvrRecorder liveStreamDvrRecorder)
	{
		ArrayList<ILiveStreamDvrRecorderActionNotify> dvrRecorderListeners2 = null;
		synchronized(dvrRecorderListeners)
		{	
			dvrRecorderListeners2 = new ArrayList<ILiveStreamDvrRecorderActionNotify>(dvrRecorderListeners);
		}
		for(ILiveStreamDvrRecorderActionNotify listener : dvrRecorderListeners2)
		{
			listener.onLiveStreamDvrRecorderDestroy(liveStreamDvrRecorder);
		}		
	}

	@Override
	public void notifyLiveStreamDvrRecorderInit(ILiveStreamDvrRecorder liveStreamDvrRecorder, String streamName)
	{
		ArrayList<ILiveStreamDvrRecorderActionNotify> dvrRecorderListeners2 = null;
		synchronized(dvrRecorderListeners)
		{	
			dvrRecorderListeners2 = new ArrayList<ILiveStreamDvrRecorderActionNotify>(dvrRecorderListeners);
		}
		for(ILiveStreamDvrRecorderActionNotify listener : dvrRecorderListeners2)
		{
			listener.onLiveStreamDvrRecorderInit(liveStreamDvrRecorder, streamName);
		}		
	}
	
    public void addDvrStreamManagerListener(IDvrStreamManagerActionNotify listener)
    {
        synchronized(dvrStreamManagerListeners)
        {   
            dvrStreamManagerListeners.add(listener);
        }
    }
    
    public void removeDvrStreamManagerListener(IDvrStreamManagerActionNotify listener)
    {
        synchronized(dvrStreamManagerListeners)
        {   
            dvrStreamManagerListeners.remove(listener);
        }
    }
    
    /**
     * DVR stream manager events arrive both from direct calls and from packetizer notifications
     * for packetizers that are also IDvrStreamManager instances.
     */
    public void notifyDvrStreamManagerCreate(IDvrStreamManager dvrRecorderStreamManager)
    {
        ArrayList<IDvrStreamManagerActionNotify> dvrStreamManagerListeners2 = null;
        synchronized(dvrStreamManagerListeners)
        {   
            dvrStreamManagerListeners2 = new ArrayList<IDvrStreamManagerActionNotify>(dvrStreamManagerListeners);
        }
        for(IDvrStreamManagerActionNotify listener : dvrStreamManagerListeners2)
        {
            listener.onDvrStreamManagerCreate(dvrRecorderStreamManager);
        }
    }
    
    public void notifyDvrStreamManagerInit(IDvrStreamManager dvrRecorderStreamManager)
    {
        ArrayList<IDvrStreamManagerActionNotify> dvrStreamManagerListeners2 = null;
        synchronized(dvrStreamManagerListeners)
        {   
            dvrStreamManagerListeners2 = new ArrayList<IDvrStreamManagerActionNotify>(dvrStreamManagerListeners);
        }
        for(IDvrStreamManagerActionNotify listener : dvrStreamManagerListeners2)
        {
            listener.onDvrStreamManagerInit(dvrRecorderStreamManager);
        }
    }
    
    public void notifyDvrStreamManagerDestroy(IDvrStreamManager dvrRecorderStreamManager)
    {
        ArrayList<IDvrStreamManagerActionNotify> dvrStreamManagerListeners2 = null;
        synchronized(dvrStreamManagerListeners)
        {   
            dvrStreamManagerListeners2 = new ArrayList<IDvrStreamManagerActionNotify>(dvrStreamManagerListeners);
        }
        for(IDvrStreamManagerActionNotify listener : dvrStreamManagerListeners2)
        {
            listener.onDvrStreamManagerDestroy(dvrRecorderStreamManager);
        }
    }

	/**
	 * Delegates to the vhost; the MediaCaster start and reset methods parse a media list when this
	 * returns 2.
	 */
	@Override
	public int getMediaReaderContentType(String mediaType)
	{
		return application.getVHost().getMediaReaderContentType(mediaType);
	}

	
	/**
	 * Null for types of 20 or more.
	 */
	public LicenseCounter getLicenseCounter(int licenseType)
	{
		if (licenseType < licenseCounters.length)
			return licenseCounters[licenseType];
		return null;
	}

    public IMediaListProvider getMediaListProvider()
    {
        return mediaListProvider;
    }
    
    public void setMediaListProvider(IMediaListProvider mediaListProvider)
    {
        this.mediaListProvider = mediaListProvider;
    }

    public int getMaximumPendingReadBytes()
    {
        return maximumPendingReadBytes;
    }

    public void setMaximumPendingReadBytes(int maximumPendingReadBytes)
    {
        this.maximumPendingReadBytes = maximumPendingReadBytes;
    }
    
    public int getMediacasterRTPRTSPRTPTransportMode()
    {
        return mediacasterRTPRTSPTransportMode;
    }

    public void setMediacasterRTPRTSPRTPTransportMode(int mediacasterRTPRTSPTransportMode)
    {
        this.mediacasterRTPRTSPTransportMode = mediacasterRTPRTSPTransportMode;
    }

    /**
     * Returns eleven flags, filled by getProtocolUsage(boolean[]).
     */
    public boolean[] getProtocolUsage()
    {
        boolean[] usage = new boolean[11];
        getProtocolUsage(usage);
        return usage;
    }
    
    /**
     * Only ever sets flags to true, so one array can be passed through several instances to
     * collect their usage together. Protocol 1 clients set flag 2 when SSL, else 4 when encrypted,
     * else 0; protocol 3 clients set 3, 5 or 1 by the same order. Any RTP session sets flag 6, and
     * non-empty HTTP protocol lists 0, 1, 2 and 3 set flags 8, 7, 9 and 10. Errors are swallowed.
     */
    public void getProtocolUsage(boolean[] usage)
    {
        try
        {
        	for(IClient client : getClients())
        	{
        		if (client == null)   
        			continue;
				int reqProtocol = client.getProtocol();
				boolean isEncrypted = client.isEncrypted();
				boolean isSecure = client.isSSL();
				
				if (reqProtocol == 1)
				{
					if (isSecure)
						usage[2] = true;
					else if (isEncrypted)
						usage[4] = true;
					else
						usage[0] = true;
				}
				else if (reqProtocol == 3)
				{
					if (isSecure)
						usage[3] = true;
					else if (isEncrypted)
						usage[5] = true;
					else
						usage[1] = true;
				}
			}
		}
		catch (Exception e)
		{
		}

		try
		{
			// The lock is taken inside the outer try, so a failure there is swallowed as well.
			clientsLock.readLock().lock();

			try
			{
				if (rtpSessions.size() > 0)
					usage[6] = true;
	    
	            for (int i=0; i<httpStreamerSessionsByProtocol.length; i++)
	            {
	                if(httpStreamerSessionsByProtocol[i] != null && httpStreamerSessionsByProtocol[i].size() > 0)
	                {
	                    switch(i)
	                    {
	                        case 0:
	                            usage[8] = true;                            
	                            break;
	                            
	                        case 1:
	                            usage[7] = true;                         
	                            break;                            
	                    
	                        case 2:
	                            usage[9] = true;                         
	                            break;                            
	                    
	                        case 3:
	                            usage[10] = true;                         
	                            break;                            
	                    }
	                }
	            }
	            
			}
	        catch (Exception e)
	        {
	            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.regionMatches("", 22 + 87) + e.toString());
	        }
	        finally 
	        {
	        	clientsLock.readLock().unlock();
	        }
		}
		catch (Exception e)
		{				
		}
        
    }
    
    public boolean isDebugAppTimeout()
    {
		return debugAppTimeout;
	}

	public void setDebugAppTimeout(boolean debugAppTimeout)
	{
		this.debugAppTimeout = debugAppTimeout;
	}
 	
	/**
	 * Receives accept, reject and disconnect events from connectionCounter and forwards each one
	 * to the simple counter for the connection's type; types outside 0 to 7 would index past
	 * connectionCounters.
	 */
	class ConnectionNotifier implements IConnectionNotify
	{
		private ApplicationInstance appInstance = null;
		
		public ConnectionNotifier(ApplicationInstance instance)
		{
			this.appInstance = instance;
		}
		
		public void onAcceptConnection(final ConnectionCounter cc, final ConnectionHolder connection, final Date opTimestamp, final long opID)
		{
            int connectionType = connection.getConnectionType();
            connectionCounters[connectionType].incrementAccept(connection, opTimestamp, opID);
		}
		
		public void onRejectConnection(final ConnectionCounter cc, final ConnectionHolder connection, final int reason, final Date opTimestamp, final long opID)
		{
			int connectionType = connection.getConnectionType();
			connectionCounters[connectionType].incrementReject(connection, reason, opTimestamp, opID);
		}
		
		public void onDisconnect(final ConnectionCounter cc, final ConnectionHolder connection, final boolean rejected, final Date opTimestamp, final long opID)
		{
			int connectionType = connection.getConnectionType();
			connectionCounters[connectionType].decrement(connection, rejected, opTimestamp, opID);
		}
		
	}

    /**
     * Before passing a validation request on to the owning Application's validator, XORs vc in
     * place with bytes of a value from MediaStreamBase.sinfo. The application must be an
     * Application instance, or the cast fails.
     */
    class ConnectionValidator implements IConnectionValidator
    {
        private ApplicationInstance appInstance = null;
        
        public ConnectionValidator(ApplicationInstance instance)
        {
            this.appInstance = instance;
        }

        public boolean validateConnection(ConnectionCounter connCounter, ConnectionHolder connHolder, byte[] vc)
        {
            BigInteger inf = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.getChars(719 / 132, ""));
            
            int ii = 3;
            byte[] infb = inf.toByteArray();
            
            // Byte i uses infb[(i+3) % infb.length]; with a four-byte infb, byte 0 uses index 3
            // and byte 1 uses index 0. The caller's array is changed.
            for(int i=0; i<vc.length; i++)
                vc[i] ^= infb[(i+ii)%infb.length];

            return ((Application)appInstance.application).getConnectionValidator().validateConnection(connCounter, connHolder, vc);
        }
    }

	/**
	 * Applies the same in-place transform to vl for license requests, then delegates to the
	 * Application's license validator.
	 */
	class LicenseValidator implements ILicenseValidator
	{
		private ApplicationInstance appInstance = null;

		public LicenseValidator(ApplicationInstance instance)
		{
			this.appInstance = instance;
		}
		
		@Override
		public boolean validateLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, byte[] vl)
		{
            BigInteger inf = (BigInteger)MediaStreamBase.sinfo.get(Base64.regionMatches("", 27 * 31));
            
            int ii = 3;
            byte[] infb = inf.toByteArray();
            
            for(int i=0; i<vl.length; i++)
            	vl[i] ^= infb[(i+ii)%infb.length];

			return ((Application)appInstance.application).getLicenseValidator().validateLicense(licenseCounter, licenseHolder, vl);
		}
		
	}
}
