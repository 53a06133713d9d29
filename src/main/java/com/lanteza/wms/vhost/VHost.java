/*
 * A virtual host that owns the runtime for one host: it loads its configuration, starts its worker
 * threads, and tracks its clients and applications. Applications are created on first lookup when
 * their folder exists. The watchdog thread regularly times out idle clients, unloads applications
 * that have no instances, and drives RTP, HTTP streamer and UDP housekeeping. Connection and
 * license events from each application flow through inner notifier classes into host-level
 * counters, and the inner validators combine the server-wide verdict with host limits. init must
 * run before the pools, scheduler and contexts are used; shutdown removes clients, then
 * applications, then stops threads.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IOScheduler;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.FileUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.NoMBean;
import com.lanteza.util.RandomIdGenerator;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.admin.AdminServerNotifier;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.IApplicationNotify;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationList;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientID;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseNotify;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.model.DvrStoreList;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerList;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterConnection;
import com.lanteza.wms.mediacaster.MediaCasterID;
import com.lanteza.wms.mediacaster.MediaCasterList;
import com.lanteza.wms.mediacaster.MediaCasterSettings;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.netconnection.NetConnectionConnection;
import com.lanteza.wms.netconnection.NetConnectionID;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaReaderList;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.stream.MediaWriterList;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.util.DvrUtils;
import com.lanteza.wms.util.HTTPStreamerUtils;
import com.lanteza.wms.util.IIdleWorkerNotify;
import com.lanteza.wms.util.IdleWorkersUtil;
import com.lanteza.wms.util.LiveStreamPacketizerUtils;
import com.lanteza.wms.util.LiveStreamTranscoderUtils;
import com.lanteza.wms.util.MediaCasterUtils;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.MediaReaderUtils;
import com.lanteza.wms.util.MediaWriterUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.util.StreamUtils;
import com.lanteza.wms.util.VHostUtils;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.mina.common.IoAcceptor;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.transport.socket.nio.SocketAcceptor;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class VHost implements IVHost
{
	/**
	 * Client id to client. It is guarded by applicationLock rather than its own monitor, so every
	 * read or write here takes the read or write lock.
	 */
	private Map<Integer, IClient> clients = new HashMap<Integer, IClient>();	
	/**
	 * Application name to Application, also guarded by applicationLock. getApplication adds
	 * entries on first lookup, and unloadApplication removes them.
	 */
	private Map applications = new HashMap();
	private ClientID clientIdGen = new ClientID(100);
	/**
	 * Both generators start at 100. getNextNetConnectionId and getNextMediaCasterId synchronize on
	 * these objects, so each id is handed out to only one caller.
	 */
	private NetConnectionID netConnectionIdGen = new NetConnectionID(100);
	private MediaCasterID mediaCasterIdGen = new MediaCasterID(100);
	
	/**
	 * The value is 90 * 1000 = 90000. checkClientTimeout kills a client whose last touch is more
	 * than this far behind the current millisecond clock.
	 */
	private int clientTimeout = 90 * 1000;
	private int clientIdleFrequency = 250;
	private int rtpIdleFrequency = 1000;
	private int netConnectionIdleFrequency = 3000;
	
	private int applicationTimeout = 6000;
	/**
	 * The defaults are computed as products: 12 * 1000 = 12000 here and 8 * 1000 = 8000 below.
	 * This class only stores them and hands them back through getters and setters.
	 */
	private int pingTimeout = 12 * 1000;
	private int validationFrequency = 8 * 1000;
	private int maximumPendingWriteBytes = 0;
	/**
	 * The default is 1024 * 512 = 524288. The neighbouring zero defaults are likewise only stored
	 * and returned here.
	 */
	private int maximumPendingReadBytes = 1024 * 512;
	private int maximumSetBufferTime = 0;
	
	/**
	 * The three idle settings are copied into idleWorkers only inside init, so changing them
	 * through the setters after init does not reach workers that are already running.
	 */
	private int idleWorkerCount = 4;
	private int idleCheckFrequency = 100;
	private int idleMinimumWaitTime = 5;
	
	private int keepAliveTimeout = 2 * 1000;
	
	/**
	 * init reads these sizes once. A size of zero or less skips creating this host's own pool, and
	 * the pool getters then fall back to the server-wide pools. fileIOPoolSize is passed to
	 * ioScheduler.init.
	 */
	private int coreTransportPoolSize = 100;
	private int coreHandlerPoolSize = 100;
	private int fileIOPoolSize = 20;
	/**
	 * init creates and starts this thread with this host and 500 as arguments; shutdown halts it.
	 */
	private VHostWatchdog watchDogThread = null;

	private HostPortList hostPortsList = new HostPortList();
	private HostPort adminInterfaceHostPort = null;
	private int netConnectionProcessorCount = 2;
	
	private HostPortConfig netConnectionHostPorts = new HostPortConfig();

	private MediaCasterSettings mediaCasterSettings = new MediaCasterSettings();
	private MediaCasterList mediaCasterList = new MediaCasterList();			
	private AuthenticationList authenticationList = new AuthenticationList();
	
	/**
	 * HostPort to a two-entry map holding the acceptor and its handler under fixed keys. Adds,
	 * removes and copies synchronize on this map.
	 */
	private Map acceptors = new HashMap();

	private StreamList streamTypes = new StreamList();
	private MediaReaderList mediaReaders = new MediaReaderList();
	private MediaWriterList mediaWriters = new MediaWriterList();
	
	private String homePath = null;
	/**
	 * Besides configuration values, this also holds the optional handler instance and its class,
	 * stored by loadWinMediaHandler and read back by invokeWinMediaMethod.
	 */
	protected WMSProperties properties = new WMSProperties();

	/**
	 * Both pools stay null until init creates them. shutdown terminates them and sets them back to
	 * null, after which the getters return the server's pools.
	 */
	private ThreadPool transportThreadPool = null;
	private ThreadPool handlerThreadPool = null;

	private String name;
	private NetConnectionConnection netConnectionConnection = null;
	private MediaCasterConnection mediaCasterConnection = null;

	/**
	 * The notify methods copy the set while holding its monitor, then call listeners outside it,
	 * so a listener can add or remove listeners during a callback without disturbing the
	 * iteration.
	 */
	private Set<IApplicationNotify> applicationListeners = new HashSet<IApplicationNotify>();

	private Set<IAcceptorNotify> acceptorListeners 		= new HashSet<IAcceptorNotify>();
	private IOScheduler ioScheduler = new IOScheduler();
	private IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	/**
	 * Eight per-category counters, filled in the constructor. Callers passing a category outside
	 * 0..7 get an ArrayIndexOutOfBoundsException.
	 */
	private IOPerformanceCounter[] ioPerformanceCounters = new IOPerformanceCounter[8];

	private ConnectionCounter connectionCounter = new ConnectionCounter();
	/**
	 * Twenty counters, indexed by license type. getLicenseCounter returns null for a type of 20 or
	 * more.
	 */
	private LicenseCounter[] licenseCounters = new LicenseCounter[20];
	private LicenseValidator licenseValidator = new LicenseValidator(this);
	
	/**
	 * Eight counters, indexed by connection type. ConnectionNotifier picks one using
	 * holder.getConnectionType(), so connection types must stay within 0..7.
	 */
	private ConnectionCounterSimple[] connectionCounters = new ConnectionCounterSimple[8];
	private ConnectionValidator connectionValidator = new ConnectionValidator(this);
	
	private IServer server = null;
	private ElapsedTimer elapsedTimer = new ElapsedTimer();
	/**
	 * Zero or less means no host-level limit; ConnectionValidator checks the limit only when it is
	 * positive.
	 */
	private int connectionLimit = 0;

	/**
	 * Filled by VHostUtils.loadMP3TagMap during loadConfigFiles, from the local file or from the
	 * configuration URL.
	 */
	public Map mp3TagMap = new HashMap();
	
	/**
	 * One lock guards both clients and applications. The code takes it again while already holding
	 * it: getApplication and unloadApplication run inside callers that hold the write lock.
	 */
	private WMSReadWriteLock applicationLock = new WMSReentrantReadWriteLock();

	private boolean removeApplications = true;
	
	private IdleWorkersUtil idleWorkers = null;
	
	/**
	 * Tracks the open IoSessions of this host. killClient and killRTSPSession scan its session
	 * list to find the sessions to close.
	 */
	private VHostSessionMap sessionMap = new VHostSessionMap(this);
 
	/**
	 * The constructor sets the path, and the setter resolves it into outputStreamClass right away.
	 * A class that fails to load leaves outputStreamClass null, and getOutputStream then returns
	 * null.
	 */
	private String byteArrayOutputStreamBaseClassPath = "";
	private Class outputStreamClass = null;

	private RTPContext rtpContext = new RTPContext(this);
	private HTTPStreamerContext httpStreamerContext = new HTTPStreamerContext(this);
	private RTPUDPDatagramConfig rtpDatagramConfigIncoming = new RTPUDPDatagramConfig();
	private RTPUDPDatagramConfig rtpDatagramConfigOutgoing = new RTPUDPDatagramConfig();
	
	/**
	 * Only stored and returned here; shutdown does not set it.
	 */
	private boolean shuttingDown = false;
	
	/**
	 * Taken from the Server singleton in the constructor, so client ids come from a server-wide
	 * generator. removeClient releases ids back to it.
	 */
	private RandomIdGenerator idGenerator = null;
	
	private Properties dynamicLogProperties = null;

	private UDPTransportManager udpTransportManager = new UDPTransportManager();
	
	private HTTPStreamerList httpStreamerList = new HTTPStreamerList();
	/**
	 * Adapter id to adapter. Every access synchronizes on the map itself.
	 */
	private Map<String, IHTTPStreamerAdapter> httpStreamerAdapters = new HashMap<String, IHTTPStreamerAdapter>();
	
	private LiveStreamPacketizerList liveStreamPacketizerList = new LiveStreamPacketizerList();
	private LiveStreamTranscoderList liveStreamTranscoderList = new LiveStreamTranscoderList();
	private DvrRecorderList dvrRecorderList = new DvrRecorderList();

	/**
	 * Filled during loadConfigFiles through addStartupStream. startStartupStreams and
	 * stopStartupStreams walk it in insertion order.
	 */
	private List<StartupStream> startupStreams = new ArrayList<StartupStream>();
	private boolean startStartupStreamsEnabled = true;
	
	private DvrStoreList dvrStoreList = new DvrStoreList();

	public VHost(String name)
	{
		this.name = name;
		// Both connection objects receive this host, so they exist from construction, before init
		// runs.
		netConnectionConnection = new NetConnectionConnection(this);
		mediaCasterConnection = new MediaCasterConnection(this);

		idleWorkers = new IdleWorkersUtil();

		// Server.getInstance() must already be available when a VHost is constructed, because the
		// client id generator is taken from it here.
		idGenerator = Server.getInstance().getClientIdGenerator();

		// Goes through the setter so that the class is resolved at once. A lookup failure is
		// logged and leaves getOutputStream returning null.
		setByteArrayOutputStreamBaseClassPath(Base64.regionMatches("", 27 * 53));
			
		// One loop fills both eight-slot arrays because they share the same length. If either
		// array changes length, this loop must be split.
		for(int i=0;i<ioPerformanceCounters.length;i++)
		{
			ioPerformanceCounters[i] = new IOPerformanceCounter();
			connectionCounters[i] = new ConnectionCounterSimple();
		}
		
		// Each LicenseCounter receives its own index as its license type, and all of them share
		// this host's single licenseValidator.
		for(int i=0;i<licenseCounters.length;i++)
		{
			licenseCounters[i] = new LicenseCounter(i);
			licenseCounters[i].setLicenseValidator(licenseValidator);
		}

		// Runs last, so the handler's setup method receives a host whose counters and connection
		// objects are already built.
		loadWinMediaHandler();
	}

	// loads the optional handler class by reflection and keeps it in the properties
	private final void loadWinMediaHandler()
	{
		// Any failure (class not found, no public no-argument constructor, method missing, or the
		// method throwing) is swallowed. The properties then lack both entries, and every later
		// invokeWinMediaMethod call does nothing.
		try
		{
			Class theClass = Class.forName(FileChunk.getChars(15 - 48, ""));
			if (theClass != null)
			{
				Object theClassInstance = theClass.newInstance();
				if (theClassInstance != null)
				{
					// Looks up a public method taking one IVHost and calls it with this host. The
					// instance and class are stored only after that call returns without throwing.
					Method method = theClass.getMethod(FileChunk.getChars(58 - -51, ""), new Class[]
					{ IVHost.class });
					if (method != null)
					{
						method.invoke(theClassInstance, new Object[]
						{ this });
						properties.put(FileChunk.getChars(615 / 106, ""), theClassInstance);
						properties.put(FileChunk.getChars(1170 / 220, ""), theClass);
					}
				}
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Reads the class and the instance back from properties and returns silently if either is
	 * absent. Otherwise it calls the named public no-argument method; any exception, including one
	 * thrown inside the target and wrapped by reflection, is swallowed.
	 */
	private final void invokeWinMediaMethod(String methodName)
	{
		try
		{
			Class theClass = (Class) properties.get(Base64.regionMatches("", 1605 / 245));
			if (theClass != null)
			{
				Object theClassInstance = properties.get(FileChunk.getChars(58 - -39, ""));
				if (theClassInstance != null)
				{
					Method method = theClass.getMethod(methodName, new Class[]
					{ });
					if (method != null)
					{
						method.invoke(theClassInstance, new Object[]
						{});
					}
				}
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * initWinMedia, startWinMedia and stopWinMedia differ only in the method name they forward.
	 * Each is a no-op when loadWinMediaHandler stored nothing. init calls initWinMedia as its last
	 * step.
	 */
	public void initWinMedia()
	{
		invokeWinMediaMethod(FileChunk.getChars(53 * 23, ""));
	}

	public void startWinMedia()
	{
		invokeWinMediaMethod(FileChunk.getChars(45 * 25, ""));
	}

	public void stopWinMedia()
	{
		invokeWinMediaMethod(Base64.regionMatches("", 39 - -38));
	}
	
	@NoMBean
	public void setServer(IServer server)
	{
		this.server = server;
	}

	/**
	 * Initializes the virtual host.
	 * 
	 * @param homePath
	 *            Path location of the virtual host.
	 */
	@NoMBean
	public void init(String homePath)
	{
		// normalizeHomePath currently returns its argument unchanged, so homePath is exactly the
		// string passed in.
		this.homePath = normalizeHomePath(homePath);

		// Every config loader that receives this host runs before the pool sizes and idle settings
		// below are read. Changing this order would start pools with the field defaults instead of
		// the loaded values.
		loadConfigFiles();
		initLogging();
		
		watchDogThread = new VHostWatchdog(this, 500);
		watchDogThread.setName(FileChunk.getChars(530 / 79, ""));
		// A daemon thread does not keep the JVM alive on its own if the host is never shut down.
		watchDogThread.setDaemon(true);
		watchDogThread.start();
		
		ioScheduler.init(fileIOPoolSize);
			
		// The size test lets a zero or negative configured size make the host share the server's
		// pools through the getters' fallback.
		if (coreTransportPoolSize > 0)
		{
			transportThreadPool = new ThreadPool(this, Base64.regionMatches("", 5 * 37) + name);
			transportThreadPool.init(coreTransportPoolSize);
		}

		if (coreHandlerPoolSize > 0)
		{
			handlerThreadPool = new ThreadPool(this, Base64.regionMatches("", 21 * 37) + name);
			handlerThreadPool.init(coreHandlerPoolSize);
		}
		
		// The idle settings are copied into the worker utility before start, because the setters
		// on this class do not forward later changes.
		idleWorkers.setWorkerCount(getIdleWorkerCount());
		idleWorkers.setPollFreq(getIdleCheckFrequency());
		idleWorkers.setMinimumWaitTime(getIdleMinimumWaitTime());
		idleWorkers.start();
		
		// The UDP transport and the RTP and HTTP streamer contexts are initialized only after the
		// scheduler and pools exist.
		udpTransportManager.init(this);
		
		rtpContext.init();
		httpStreamerContext.init();

		initWinMedia();
	}
	
	public boolean isHomePathAppPath()
	{
		// When the server configuration comes from a URL, the host never counts as sharing the
		// server home, so initLogging always tries the host's own logging configuration.
		if(Bootstrap.isServerURLConfig())
			return false;
		
		String homePath = Bootstrap.getServerHome(1);
		// File.equals compares abstract path names, not canonical paths, so "conf/a" and
		// "conf/./a" count as different homes.
		return (new File(this.homePath).equals(new File(homePath)));
	}
	
	/**
	 * Loads host-specific logging only when the host home differs from the server home. A local
	 * file under the home wins; otherwise the configuration URL is queried with the encoded host
	 * name; otherwise nothing changes.
	 */
	private final void initLogging()
	{
		// load the virtual host's own logging configuration
		if(!isHomePathAppPath())
		{
			String logConfigPath = homePath + File.separatorChar + Base64.regionMatches("", 52 + 112) + File.separatorChar + Base64.regionMatches("", 1306 / 250);
			if (new File(logConfigPath).exists()) 
				WMSLoggerFactory.initializeLogging(URLUtils.pathToFileURL(logConfigPath), this);
			else if(Bootstrap.getConfigURL() != null)
				WMSLoggerFactory.initializeLogging(URLUtils.appendParamsToUrl(Bootstrap.getConfigURL(), Base64.regionMatches("", 63 * 47) + URLUtils.encodeValue(getName()) + Base64.regionMatches("", -35 + 37) + URLUtils.encodeValue(Base64.regionMatches("", 846 / 122))), this);
		}
	}
	
	/**
	 * Shuts down the virtual host.
	 */
	public void shutdown()
	{
		// Teardown order: the RTP and HTTP contexts stop and the idle workers halt first, then
		// clients are killed and applications unloaded under the write lock, and only then do the
		// watchdog, pools and IO scheduler stop.
		List list = new ArrayList();

		rtpContext.shutdown();
		
		httpStreamerContext.shutdown();
		
		idleWorkers.halt();
		
		applicationLock.writeLock().lock();
		
		try
		{
			// remove all clients
			list.addAll(clients.keySet());
			for (Iterator clientIterator = list.iterator(); clientIterator.hasNext();)
			{
				Integer clientId = (Integer) clientIterator.next();
				killClient(clientId);
			}
			list.clear();
		
			// Names are copied for the same reason: unloadApplication removes each application
			// from the map.
			for (Iterator appNames = applications.keySet().iterator(); appNames.hasNext();)
				list.add(new String((String) appNames.next()));
	
			for (Iterator itrApps = list.iterator(); itrApps.hasNext();)
			{
				String appName = (String) itrApps.next();
	
				IApplication app = getApplication(appName);
				// The logging context is cleared before and after each unload, so one
				// application's context does not mark another application's log lines.
				VHostUtils.clearLoggingContext();
				if(app != null)
					unloadApplication(app, true); 			
				VHostUtils.clearLoggingContext();
			}
			list.clear();
		}
		catch (Exception e)
		{
			// An exception ends the remaining removals, but the finally block still releases the
			// lock, and the threads below are still stopped.
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.getChars(-26 - -1, "") + e.toString());
			e.printStackTrace();
		}		
		finally
		{
			applicationLock.writeLock().unlock();
		}
		
		// The watchdog is halted only after applications are gone, so it cannot meanwhile recreate
		// work for pools that are being terminated.
		watchDogThread.halt();
		
		if (transportThreadPool != null)
		{
			transportThreadPool.terminate();
			transportThreadPool = null;
		}
		
		if (handlerThreadPool != null)
		{
			handlerThreadPool.terminate();
			handlerThreadPool = null;
		}

		if (ioScheduler != null)
			ioScheduler.terminate();
		
		// Afterwards getIOScheduler returns null, and the null check above keeps a repeated call
		// from terminating twice.
		ioScheduler = null;
	}

	/**
	 * Shuts down every instance of the named application, then unloads it with
	 * notifyInstanceDestroyed false. An unknown name changes nothing. The write lock is held
	 * throughout, and unloadApplication takes it again inside.
	 */
	public void shutdownApplication(String appName)
	{
		applicationLock.writeLock().lock();
		try
		{
			Application app = (Application) applications.get(appName);
			if (app != null)
			{
				for (String instanceName : app.getAppInstanceNames())
				{
					app.shutdownAppInstance(instanceName);
				}
				unloadApplication(app, false);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.regionMatches("", 87 + 37) + e.toString());
		}		
		finally
		{
			applicationLock.writeLock().unlock();
		}		
	}

	public boolean startApplicationInstance(String appName)
	{
		return startApplicationInstance(appName, null);
	}

	/**
	 * Null names are replaced by default names. getApplication may load the application on the
	 * spot if its folder exists. The result is true only when getAppInstance returns a non-null
	 * instance, and the write lock makes concurrent starts of the same instance run one at a time.
	 */
	public boolean startApplicationInstance(String appName, String appInstance)
	{
		boolean started = false;
		applicationLock.writeLock().lock();
		try
		{
			if (appName == null)
				appName = Base64.regionMatches("", -62 - -33);
			if (appInstance == null)
				appInstance = Base64.regionMatches("", 17 * 27);

			IApplication app = getApplication(appName);
			if (app != null)
			{
				IApplicationInstance inst = app.getAppInstance(appInstance);
				if (inst != null)
					started = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.regionMatches("", 691 / 120) + e.toString());
		}		
		finally
		{
			applicationLock.writeLock().unlock();
		}		
		return started;
	}

	public boolean touchApplicationInstance(String appName)
	{
		return touchApplicationInstance(appName, null);
	}

	/**
	 * Like startApplicationInstance, but it also calls touch on the instance it finds. It returns
	 * false when either the application or the instance cannot be obtained, or when an exception
	 * is logged.
	 */
	public boolean touchApplicationInstance(String appName, String appInstance)
	{
		boolean touched = false;
		applicationLock.writeLock().lock();
		try
		{
			if (appName == null)
				appName = FileChunk.getChars(437 / 113, "");
			if (appInstance == null)
				appInstance = FileChunk.getChars(11 - -62, "");

			IApplication app = this.getApplication(appName);
			if (app != null)
			{
				IApplicationInstance inst = app.getAppInstance(appInstance);
				if (inst != null)
				{
					inst.touch();
					touched = true;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.getChars(861 / 231, "") + e.toString());
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
		return touched;
	}

	/**
	 * Collects folder names from the local applications directory, then appends the folders
	 * reported by the configuration URL for this host. The two sources are appended without
	 * removing duplicates, so a name known to both can appear twice.
	 */
	public List getApplicationFolderNames()
	{
		List list = new ArrayList();
		String appsPath = getHomePath() + FileChunk.getChars(400 / 91, "");
		File appsDir = new File(appsPath);
		if (appsDir.exists())
		{
			File[] files = appsDir.listFiles();
			for (int i = 0; i < files.length; i++)
			{
				File f = files[i];
				if(f.getName().startsWith(""))
					continue;
				if (f.exists() && f.isDirectory())
					list.add(f.getName());
			}
		}
		if(Bootstrap.getConfigURL() != null)
			list.addAll(VHostUtils.getApplicationFolders(URLUtils.appendParamsToUrl(Bootstrap.getConfigURL(), Base64.regionMatches("", -54 - 31) + URLUtils.encodeValue(getName()) + Base64.regionMatches("", -14 - 1) + URLUtils.encodeValue(FileChunk.getChars(205 / 60, "")))));
		return list;
	}

	/**
	 * Returns a snapshot copy taken under the read lock; later loads and unloads do not change the
	 * returned list.
	 */
	public List getApplicationNames()
	{
		List list = new ArrayList();
		applicationLock.readLock().lock();
		try
		{
			list.addAll(applications.keySet());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.regionMatches("", 249 / 63) + e.toString());
		}
		finally
		{
			applicationLock.readLock().unlock();
		}		
		return list;
	}

	/**
	 * Adds the application's IO figures to the host total before shutting it down, so its traffic
	 * still counts after it is gone. The map entry is removed under the write lock, and destroy
	 * listeners run after that lock is released.
	 */
	private final void unloadApplication(IApplication app, boolean notifyInstanceDestroyed)
	{
		((Application) app).addIOPerformance(ioPerformanceCounter);
		app.shutdown(notifyInstanceDestroyed);
		applicationLock.writeLock().lock();
		try
		{
			String appName = app.getName();
			applications.remove(appName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.getChars(843 / 227, "") + e.toString());
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
		notifyApplicationDestroy(app);
	}

	private final String normalizeHomePath(String hostpath)
	{
		return hostpath;
	}

	/**
	 * Get a property from the VHost object.
	 * 
	 * @param name
	 *            Name of the property to get.
	 * @return The property value as a string.
	 */
	public String getProperty(String name)
	{
		return properties.getPropertyStr(name);
	}

	/**
	 * Each configuration is found the same way: a file under homePath, in a named subfolder, is
	 * used if it exists; otherwise, when the server has a configuration URL, the URL is queried
	 * with the encoded host name and a configuration type; otherwise an error naming the missing
	 * local path is logged.
	 */
	private final void loadConfigFiles()
	{
		String configURL = Bootstrap.getConfigURL();
		String configFileName = null;

		configFileName = homePath + File.separatorChar + Base64.regionMatches("", 33 * 17) + File.separatorChar + FileChunk.getChars(27 - 35, "");
		if (new File(configFileName).exists())
			StreamUtils.loadConfigFile(streamTypes, URLUtils.pathToFileURL(configFileName));
		else if(configURL != null)
			StreamUtils.loadConfigFile(streamTypes, URLUtils.appendParamsToUrl(configURL, Base64.regionMatches("", 79 + 27) + URLUtils.encodeValue(getName()) + Base64.regionMatches("", 41 * 5) + URLUtils.encodeValue(FileChunk.getChars(1020 / 188, ""))));
		else
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.regionMatches("", 37 * 19) + configFileName);
		
		configFileName = homePath + File.separatorChar + Base64.regionMatches("", -24 - 59) + File.separatorChar + Base64.regionMatches("", -42 - -14);
		if (new File(configFileName).exists())
			MediaReaderUtils.loadConfigFile(mediaReaders, URLUtils.pathToFileURL(configFileName));
		else if(configURL != null)
			MediaReaderUtils.loadConfigFile(mediaReaders, URLUtils.appendParamsToUrl(configURL, Base64.regionMatches("", 9 * 29) + URLUtils.encodeValue(getName()) + Base64.regionMatches("", 1016 / 177) + URLUtils.encodeValue(Base64.regionMatches("", 29 * 59))));
		else
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.getChars(-2 - -48, "") + configFileName);

		configFileName = homePath + File.separatorChar + FileChunk.getChars(62 - 1, "") + File.separatorChar + Base64.regionMatches("", 328 / 50);
		if (new File(configFileName).exists())
			MediaWriterUtils.loadConfigFile(mediaWriters, URLUtils.pathToFileURL(configFileName));
		else if(configURL != null)
			MediaWriterUtils.loadConfigFile(mediaWriters, URLUtils.appendParamsToUrl(configURL, Base64.regionMatches("", 991 / 149) + URLUtils.encodeValue(getName()) + Base64.regionMatches("", 2 - 34) + URLUtils.encodeValue(FileChunk.getChars(-32 - -5, ""))));
		else
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.getChars(299 / 48, "") + configFileName);
		
		configFileName = homePath + File.separatorChar + FileChunk.getChars(4 + 54, "") + File.separatorChar + Base64.regionMatches("", 76 - 34);
		if (new File(configFileName).exists())
			VHostUtils.loadMP3TagMap(mp3TagMap, URLUtils.pathToFileURL(configFileName));
		else if(configURL != null)
			VHostUtils.loadMP3TagMap(mp3TagMap, URLUtils.appendParamsToUrl(configURL, Base64.regionMatches("", 23 + 125) + URLUtils.encodeValue(getName()) + FileChunk.getChars(420 / 103, "") + URLUtils.encodeValue(FileChunk.getChars(1293 / 190, ""))));
		else
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.regionMatches("", 11 + 107) + configFileName);

		configFileName = homePath + File.separatorChar + Base64.regionMatches("", 198 / 53) + File.separatorChar + FileChunk.getChars(38 - -31, "");
		if (new File(configFileName).exists())
			HTTPStreamerUtils.loadConfigFile(this, URLUtils.pathToFileURL(configFileName));
		else if(configURL != null)
			HTTPStreamerUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configURL, FileChunk.getChars(34 - 48, "") + URLUtils.encodeValue(getName()) + FileChunk.getChars(61 * 31, "") + URLUtils.encodeValue(FileChunk.getChars(-6 - 53, ""))));
		else
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.getChars(50 - 32, "") + configFileName);

		configFileName = homePath + File.separatorChar + FileChunk.getChars(1244 / 253, "") + File.separatorChar + Base64.regionMatches("", 13 * 19);
		if (new File(configFileName).exists())
			LiveStreamPacketizerUtils.loadConfigFile(this, URLUtils.pathToFileURL(configFileName));
		else if(configURL != null)
			LiveStreamPacketizerUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configURL, Base64.regionMatches("", 734 / 161) + URLUtils.encodeValue(getName()) + FileChunk.getChars(108 - 28, "") + URLUtils.encodeValue(FileChunk.getChars(678 / 222, ""))));
		else
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.regionMatches("", -5 - 43) + configFileName);

		// The transcoder and DVR sections have no final else, so when both the local file and the
		// URL are missing they skip silently instead of logging.
		configFileName = homePath + File.separatorChar + FileChunk.getChars(-55 - -27, "") + File.separatorChar + FileChunk.getChars(915 / 154, "");
		if (new File(configFileName).exists())
			LiveStreamTranscoderUtils.loadConfigFile(this, URLUtils.pathToFileURL(configFileName));
		else if(configURL != null)
			LiveStreamTranscoderUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configURL, Base64.regionMatches("", 43 * 19) + URLUtils.encodeValue(getName()) + Base64.regionMatches("", 45 * 59) + URLUtils.encodeValue(FileChunk.getChars(5 + 101, ""))));
		
		configFileName = homePath + File.separatorChar + Base64.regionMatches("", 480 / 85) + File.separatorChar + FileChunk.getChars(27 + 122, "");
		if (new File(configFileName).exists())
			DvrUtils.loadConfigFile(this, URLUtils.pathToFileURL(configFileName));
		else if(configURL != null)
			DvrUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configURL, Base64.regionMatches("", 558 / 121) + URLUtils.encodeValue(getName()) + FileChunk.getChars(30 + 41, "") + URLUtils.encodeValue(Base64.regionMatches("", 1629 / 244))));
		
		configFileName = homePath + File.separatorChar + Base64.regionMatches("", 776 / 244) + File.separatorChar + Base64.regionMatches("", 55 * 53);
		if (new File(configFileName).exists())
			VHostUtils.loadConfigFile(this, URLUtils.pathToFileURL(configFileName));
		else if(configURL != null)
			VHostUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configURL, Base64.regionMatches("", 84 - 21) + URLUtils.encodeValue(getName()) + Base64.regionMatches("", 78 + 81) + URLUtils.encodeValue(Base64.regionMatches("", 984 / 157))));
		else
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.getChars(16 - -33, "") + configFileName);

		configFileName = homePath + File.separatorChar + Base64.regionMatches("", 47 * 17) + File.separatorChar + FileChunk.getChars(1555 / 223, "");
		if (new File(configFileName).exists())
			MediaCasterUtils.loadConfigFile(this, URLUtils.pathToFileURL(configFileName));
		else if(configURL != null)
			MediaCasterUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configURL, FileChunk.getChars(72 - 10, "") + URLUtils.encodeValue(getName()) + FileChunk.getChars(5 * 37, "") + URLUtils.encodeValue(FileChunk.getChars(-53 - -43, ""))));
		else
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.getChars(15 + 37, "") + configFileName);

		// RTP settings go into the RTP context, not into this host directly. That works only
		// because rtpContext is built when the field is initialized, before init.
		configFileName = homePath + File.separatorChar + Base64.regionMatches("", 63 - 58) + File.separatorChar + Base64.regionMatches("", 13 * 39);
		if (new File(configFileName).exists())
			RTPUtils.loadConfigFile(getRTPContext(), URLUtils.pathToFileURL(configFileName));
		else if(configURL != null)
			RTPUtils.loadConfigFile(getRTPContext(), URLUtils.appendParamsToUrl(configURL, Base64.regionMatches("", 388 / 65) + URLUtils.encodeValue(getName()) + FileChunk.getChars(77 + 98, "") + URLUtils.encodeValue(Base64.regionMatches("", 272 / 47))));
		else
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.regionMatches("", 759 / 188) + configFileName);
		
		configFileName = homePath + File.separatorChar + Base64.regionMatches("", 1083 / 208) + File.separatorChar + FileChunk.getChars(37 * 61, "");
		if (new File(configFileName).exists())
			AuthenticationUtils.loadConfigFile(this, URLUtils.pathToFileURL(configFileName));
		else if(configURL != null)
			AuthenticationUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configURL, FileChunk.getChars(26 - 22, "") + URLUtils.encodeValue(getName()) + Base64.regionMatches("", 231 / 36) + URLUtils.encodeValue(Base64.regionMatches("", 8 - 63))));
		else
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.getChars(11 * 15, "") + configFileName);

        configFileName = homePath + File.separatorChar + FileChunk.getChars(-8 - -18, "") + File.separatorChar + FileChunk.getChars(11 * 61, "");
        if (new File(configFileName).exists())
            VHostUtils.loadStartupStreams(this, URLUtils.pathToFileURL(configFileName));
        else if(configURL != null)
            VHostUtils.loadStartupStreams(this, URLUtils.appendParamsToUrl(configURL, FileChunk.getChars(39 * 11, "") + URLUtils.encodeValue(getName()) + FileChunk.getChars(41 + 43, "") + URLUtils.encodeValue(Base64.regionMatches("", 55 * 61))));
        else
            WMSLoggerFactory.getLogger(VHost.class).error(Base64.regionMatches("", 43 * 37) + configFileName);

        // Runs after every loader, so adapters put into the map while the configuration was
        // loading are each initialized once.
        initHTTPStreamerAdapters();
        
	}
	
	@NoMBean
	public StreamList getStreamTypes()
	{
		return streamTypes;
	}

	public int getClientTimeout()
	{
		return clientTimeout;
	}

	public int getNextNetConnectionId()
	{
		synchronized (netConnectionIdGen)
		{
			// Synchronizing on the generator makes the increment and the return happen together,
			// so two threads never get the same id.
			return netConnectionIdGen.incNetConnectionID();
		}
	}

	public int getNextMediaCasterId()
	{
		synchronized (mediaCasterIdGen)
		{
			return mediaCasterIdGen.incMediaCasterID();
		}
	}

	/**
	 * An id of -1 with createNew allocates an id from the shared generator, builds a Client and
	 * stores it under the write lock. An id of -1 without createNew returns null. Any other id is
	 * a plain lookup under the read lock and returns null when absent.
	 */
	@NoMBean
	public IClient getClient(int clientId, boolean createNew)
	{
		IClient client = null;

		// -1 asks for a new client id
		if (clientId == -1)
		{
			if (createNew)
			{
				// The id is taken before the lock is acquired; only the map insert needs mutual
				// exclusion.
				int newId = idGenerator.getNextId();

				applicationLock.writeLock().lock();
				try
				{
					client = new Client(this, newId);
					clients.put(new Integer(newId), client);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.getChars(813 / 142, "") + e.toString());
				}
				finally
				{
					applicationLock.writeLock().unlock();
				}		
			}
		}
		else
		{
			applicationLock.readLock().lock();
			client = (IClient) clients.get(new Integer(clientId));
			applicationLock.readLock().unlock();
		}
		return client;
	}
	
	@NoMBean
	public void reparentClient(IClient client)
	{
		// The old host comes from the client before client.reparentClient(this) runs, which is why
		// it is read first.
		VHost oldVhost = (VHost) client.getVHost();
		// The two hosts' locks are taken one after the other, never together, so two hosts moving
		// clients into each other cannot deadlock. The cost is a brief moment when the client is
		// in neither map.
		oldVhost.applicationLock.writeLock().lock();
		int oldClientID = client.getClientId();
		try
		{
			oldVhost.clients.remove(new Integer(oldClientID));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.regionMatches("", 25 * 11) + e.toString());
		}		
		finally
		{
			oldVhost.applicationLock.writeLock().unlock();
		}
		
		applicationLock.writeLock().lock();
		try
		{
			client.reparentClient(this);
			// The client keeps the same id in the new host, so lookups by that id keep working
			// after the move.
			clients.put(new Integer(oldClientID), client);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.getChars(-61 - 1, "") + e.toString());
		}		
		finally
		{
			applicationLock.writeLock().unlock();
		}			
	}

	@NoMBean
	public IClient getClient(int clientId)
	{
		return getClient(clientId, false);
	}

	/**
	 * Copies the names under the read lock, then handles each application without holding it, so
	 * that application.doWatchdog never runs while other threads are locked out.
	 */
	private final void shutdownIdleApplications()
	{
		applicationLock.readLock().lock();
		List appNames = new ArrayList(applications.keySet());
		applicationLock.readLock().unlock();
		
		for (Iterator itrApps = appNames.iterator(); itrApps.hasNext();)
		{
			String appName = (String) itrApps.next();

			Application application = (Application) getApplication(appName);
			
			if (application != null)
			{
				VHostUtils.clearLoggingContext();
				application.doWatchdog();
				WMSReadWriteLock applicationLock = getApplicationLock();
				applicationLock.writeLock().lock();
				try
				{
					// The instance count is checked under the write lock, so no instance can be
					// created between the check and the unload.
					if (application.getInstanceCount() == 0)
						unloadApplication(application, false);
				}
				catch (Exception e)
				{
					
					WMSLoggerFactory.getLogger(Application.class).error(FileChunk.getChars(673 / 210, "") + e.toString());
				}
				finally
				{
					applicationLock.writeLock().unlock();
				}
				VHostUtils.clearLoggingContext();
			}
		}
		appNames.clear();
	}

	/**
	 * Each housekeeping step has its own try block, so a failure in one step is logged and the
	 * later steps still run on this pass. debug is a local constant 0, so the trace lines never
	 * log.
	 */
	@NoMBean
	public void doWatchdog()
	{
		int debug = 0;
		
		try
		{
			if(debug != 0)
				WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.getChars(1607 / 230, ""));
			checkClientTimeout();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.getChars(-56 - 44, "") + e.toString());
		}
		
		try
		{
			if(debug != 0)
				WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.regionMatches("", 214 / 38));
			shutdownIdleApplications();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.getChars(320 / 49, "") + e.toString());
		}
		
		
		try
		{
			if(debug != 0)
				WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.regionMatches("", 9 * 17));
			updateApplicationIOPerformance();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.getChars(23 + 63, "") + e.toString());
		}

		try
		{
			getUDPTransportManager().doIdle();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.regionMatches("", 114 + 104) + e.toString());
		}
		
		try
		{
			getRTPContext().doWatchdog();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.regionMatches("", 39 - -10) + e.toString());
		}

		try
		{
			getHTTPStreamerContext().doWatchdog();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.regionMatches("", 143 / 35) + e.toString());
		}

	}

	/**
	 * Takes a snapshot of the applications under the read lock, then asks each one to update its
	 * counters without holding the lock.
	 */
	@NoMBean
	public void updateApplicationIOPerformance()
	{
		int debug = 0;
		
		applicationLock.readLock().lock();
		List listApps = new ArrayList(applications.values());
		applicationLock.readLock().unlock();

		if(debug != 0)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.regionMatches("", -36 - -34) + listApps.size());

		for (Iterator itrApps = listApps.iterator(); itrApps.hasNext();)
		{
			Application application = (Application) itrApps.next();
			if(debug != 0)
				WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.regionMatches("", 1246 / 216) + application.getName());
			application.updateIOPerformance();
		}
	}

	@NoMBean
	public void checkClientTimeout()
	{
		// Two passes: the first only collects idle ids, taking the read lock separately for each
		// lookup, and the second kills them. No lock is held while a client is killed.
		long now = System.currentTimeMillis();

		List idleClientIds = null;
		List clientIds = new ArrayList();
		applicationLock.readLock().lock();
		clientIds.addAll(clients.keySet());
		applicationLock.readLock().unlock();
		for (Iterator clientIterator = clientIds.iterator(); clientIterator.hasNext();)
		{
			Integer clientId = (Integer) clientIterator.next();
			applicationLock.readLock().lock();
			
			IClient clientBase = (IClient) clients.get(clientId);
			applicationLock.readLock().unlock();

			if (clientBase != null)
			{
				long touchTime = ((Client) clientBase).getTouch();
				// Example with clientTimeout 90000: touch 10000 and now 100001 give 90001, which
				// is more than 90000, so the client is idle. A client waiting for IO is never
				// timed out, and a touch of zero or less is never timed out on this pass.
				if (((Client) clientBase).isWaitingForIO() == true || touchTime <= 0 || now - touchTime <= clientTimeout)
				{
					// touch the client if it has not been touched yet
					if (touchTime == 0)
						((Client) clientBase).touch();
					continue;
				}
				if (idleClientIds == null)
					idleClientIds = new ArrayList();
				
				idleClientIds.add(clientId);
				continue;
			}
		}

		if (idleClientIds != null)
		{
			for (Iterator clientIterator = idleClientIds.iterator(); clientIterator.hasNext();)
			{
				Integer clientId = (Integer) clientIterator.next();
				int killId = clientId.intValue();
				
				applicationLock.readLock().lock();
				Client clientBase = (Client)clients.get(clientId);
				applicationLock.readLock().unlock();
				
				try
				{
					// Sets the client's thread context so the kill's log lines carry that client's
					// context. Failures here are ignored so the kill still happens.
					if(clientBase != null)
						clientBase.setThreadContext();
				}
				catch(Exception e)
				{					
				}
				
				WMSLoggerFactory.getLogger(VHost.class).info(FileChunk.getChars(35 * 51, "") + killId + FileChunk.getChars(91 - 53, ""), Base64.regionMatches("", 70 + 65), "", 401, clientBase.getClientId() + "");
				killClient(killId);
				
				try
				{
					// Clears a worker thread's per-client state after each kill, so it does not
					// carry over to the next client or task.
					Thread thr = Thread.currentThread();
					if(thr instanceof VHostWorkerThread)
					{
						((VHostWorkerThread)thr).clear();							
					}
				}
				catch(Exception e)
				{					
				}
			}
		}
	}

	/**
	 * Closes the first session whose stored RtmpSessionInfo has the given RTSP session id.
	 * Sessions without that attribute are skipped. With no match, only the debug line is logged.
	 */
	public void killRTSPSession(String rtspSessionID)
	{
		try
		{
			List list = sessionMap.getSessions();
			IoSession killSession = null;
			for (Iterator sessionIterator = list.iterator(); sessionIterator.hasNext();)
			{
				IoSession session = (IoSession) sessionIterator.next();
				RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(FileChunk.getChars(21 * 51, ""));
				if (sessionInfo == null)
					continue;

				String sessionRTSPSessionId = sessionInfo.getRTSPSessionId();
				if (sessionRTSPSessionId != null && sessionRTSPSessionId.equals(rtspSessionID))
				{
					killSession = session;
					break;
				}
			}

			WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(17 * 19, "") + rtspSessionID);
			
			if (killSession != null)
				killSession.close();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.regionMatches("", 29 * 63) + e.toString());
		}		
	}	
	
	public void killClient(int killId)
	{
		// Matching sessions are collected first and closed afterwards, so removeSession does not
		// alter the list while it is being scanned.
		Iterator sessionIterator = sessionMap.getSessions().iterator();
		List killList = new ArrayList();
		while (sessionIterator.hasNext())
		{
			IoSession session = (IoSession) sessionIterator.next();
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.regionMatches("", 3 + 42));
			if (sessionInfo == null)
				continue;

			if (sessionInfo.getClientId() == killId)
			{
				killList.add(session);
			}
		}

		for(Iterator itrSessions = killList.iterator();itrSessions.hasNext();)
		{
			IoSession session = (IoSession)itrSessions.next();
			
			WMSLoggerFactory.getLogger(VHost.class).debug(FileChunk.getChars(1092 / 249, "") + killId + "");
			
			// Each close and each removal has its own try, so one failing session does not stop
			// the others from being handled.
			try
			{
				session.close();
			}
			catch(Exception e)
			{					
			}
			try
			{
				removeSession(session);
			}
			catch(Exception e)
			{					
			}
		}
		
		WMSLoggerFactory.getLogger(VHost.class).debug(Base64.regionMatches("", 182 / 32) + killId + "" + killList.size() + "");
		// Runs even when no session matched, so a client without live sessions is still dropped
		// and its id released.
		try
		{
			removeClient(killId);
		}
		catch(Exception e)
		{					
		}
	}

	/**
	 * Removes the client under the write lock, releases the id to the generator even when no
	 * client was stored, and shuts down the removed client after the lock is released.
	 */
	public void removeClient(int killId)
	{
		IClient killClient = null;
		applicationLock.writeLock().lock();
		try
		{
			killClient = clients.remove(new Integer(killId));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.regionMatches("", 47 + 55) + e.toString());
		}		
		finally
		{
			applicationLock.writeLock().unlock();
		}
		
		idGenerator.releaseId(killId);
		
		if(killClient != null)
			((Client)killClient).shutdownClientInternal();
	}

	public int getClientCount()
	{
		int count = 0;
		applicationLock.readLock().lock();
		count = clients.size();
		applicationLock.readLock().unlock();

		return count;
	}

	/**
	 * An empty name returns false without locking. A null name throws NullPointerException at the
	 * length check.
	 */
	public boolean isApplicationLoaded(String appName)
	{
		if (appName.length() == 0)
			return false;

		boolean loaded = false;
		applicationLock.readLock().lock();
		try
		{
			loaded = applications.containsKey(appName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.getChars(11 * 49, "") + e.toString());
		}		
		finally
		{
			applicationLock.readLock().unlock();
		}		
		return loaded;
	}

	/**
	 * Double-checked loading. A read-locked lookup serves the common case. On a miss, the write
	 * lock is taken and the map is read again, because another thread may have created the
	 * application between the two locks. A new Application is made only when applicationExists
	 * confirms its folder. An empty name returns null.
	 */
	@NoMBean
	public IApplication getApplication(String appName)
	{
		IApplication app = null;

		if (appName.length() == 0)
			return null;

		applicationLock.readLock().lock();
		try
		{
			app = (IApplication) applications.get(appName);
		}
		catch (Exception e)
		{			
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.getChars(35 - 17, ""));
		}		
		finally
		{
			applicationLock.readLock().unlock();
		}
		
		if (app == null)
		{
			applicationLock.writeLock().lock();
			try
			{
				app = (IApplication) applications.get(appName);
				if (app == null && applicationExists(appName))
				{
					app = new Application(appName, this);
					applications.put(appName, app);
					WMSLoggerFactory.initContextLogging(app);
					// Every new application gets one connection notifier and one license notifier
					// per license type (20), so its events also feed this host's counters.
					ConnectionNotifier connectionNotifier = new ConnectionNotifier(this);
					
					app.getConnectionCounter().addConnectionListener(connectionNotifier);

					for(int i=0;i<licenseCounters.length;i++)
					{
						LicenseNotifier licenseNotifier = new LicenseNotifier(this);
						((Application)app).getLicenseCounter(i).addLicenseListener(licenseNotifier);
					}

					// Create listeners run while the write lock is held, so a listener that waits
					// for another thread needing this lock would block both.
					notifyApplicationCreate(app);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.getChars(832 / 179, ""));
			}			
			finally
			{
				applicationLock.writeLock().unlock();
			}
		}
		return app;
	}

	/**
	 * Checks for a local directory under the home path first, and asks the configuration URL only
	 * when that directory is missing.
	 */
	public boolean applicationExists(String appName)
	{
		String appFilePath = getHomePath() + Base64.regionMatches("", 37 * 29) + appName;
		File file = new File(appFilePath);
		boolean doExist = file.exists() && file.isDirectory();
		if (!doExist)
		{
			if(Bootstrap.getConfigURL() != null)
				doExist = VHostUtils.doesApplicationExist(URLUtils.appendParamsToUrl(Bootstrap.getConfigURL(), FileChunk.getChars(9 * 35, "") + URLUtils.encodeValue(getName()) + FileChunk.getChars(607 / 117, "") + URLUtils.encodeValue(FileChunk.getChars(341 / 52, "")) + Base64.regionMatches("", 35 * 7) + URLUtils.encodeValue(appName)));
		}
		return doExist;
	}

	public String getHomePath()
	{
		return homePath;
	}

	@NoMBean
	public WMSProperties getProperties()
	{
		return properties;
	}

	public int getCoreTransportPoolSize()
	{
		return coreTransportPoolSize;
	}

	public void setCoreTransportPoolSize(int coreTransportPoolSize)
	{
		this.coreTransportPoolSize = coreTransportPoolSize;
	}

	public int getCoreHandlerPoolSize()
	{
		return coreHandlerPoolSize;
	}

	public void setCoreHandlerPoolSize(int coreHandlerPoolSize)
	{
		this.coreHandlerPoolSize = coreHandlerPoolSize;
	}

	public void setClientTimeout(int clientTimeout)
	{
		this.clientTimeout = clientTimeout;
	}

	@NoMBean
	public HostPortList getHostPortsList()
	{
		return hostPortsList;
	}

	/**
	 * Returns the handler thread pool.
	 */
	@NoMBean
	public ThreadPool getThreadPool()
	{
		return getHandlerThreadPool();
	}

	@NoMBean
	public ThreadPool getTransportThreadPool()
	{
		// Falls back to the server-wide pool when this host has no pool of its own, either before
		// init or when the configured size was zero or less.
		return (transportThreadPool == null) ? Server.getInstance().getTransportThreadPool() : transportThreadPool;
	}

	@NoMBean
	public ThreadPool getHandlerThreadPool()
	{
		return (handlerThreadPool == null) ? Server.getInstance().getHandlerThreadPool() : handlerThreadPool;
	}

	public String getName()
	{
		return name;
	}

	@NoMBean
	public HostPort getAdminInterfaceHostPort()
	{
		return adminInterfaceHostPort;
	}

	@NoMBean
	public void setAdminInterfaceHostPort(HostPort adminInterfaceHostPort)
	{
		this.adminInterfaceHostPort = adminInterfaceHostPort;
	}

	/**
	 * Stores the acceptor and handler under two fixed keys, then notifies acceptor listeners while
	 * still holding the acceptors monitor. A listener must therefore not wait on a thread that
	 * needs this monitor.
	 */
	@NoMBean
	public void addAcceptor(HostPort hostPort, IoAcceptor acceptor, IoHandlerAdapter handler)
	{
		synchronized (acceptors)
		{
			Map info = new HashMap();
			info.put(Base64.regionMatches("", 105 + 69), acceptor);
			info.put(Base64.regionMatches("", 533 / 162), handler);
	
			acceptors.put(hostPort, info);		
			
			notifyAcceptorCreate(hostPort, info);
		}
	}

	@NoMBean
	public void removeAcceptor(HostPort hostPort)
	{
		synchronized (acceptors)
		{
			// An unregistered host port yields a null info map, and listeners are still notified
			// with that null.
			Map info = (Map) acceptors.remove(hostPort);
			notifyAcceptorDestroy(hostPort, info);		
		}
	}

	@NoMBean
	public Map getAcceptors()
	{
		synchronized (acceptors)
		{
			// Returns a shallow copy, so callers can iterate without holding the monitor. The
			// inner info maps are shared, not copied.
			return new HashMap(acceptors);
		}
	}

	@NoMBean
	public void addIdleWorkerListener(IIdleWorkerNotify listener)
	{
		idleWorkers.addIdleWorkerListener(listener);
	}
	
	@NoMBean
	public void removeIdleWorkerListener(IIdleWorkerNotify listener)
	{
		idleWorkers.removeIdleWorkerListener(listener);
	}

	@NoMBean
	public void addSession(Object IoSession)
	{
		sessionMap.addSession(IoSession);
	}

	@NoMBean
	public void notifySessionOpen(Object IoSession, int requestedClientId, IClient proposedClient)
	{
		sessionMap.notifySessionOpen(IoSession, requestedClientId, proposedClient);
	}

	@NoMBean
	public void removeSession(Object IoSession)
	{
		sessionMap.removeSession(IoSession);
	}

	@NoMBean
	public List getSessions()
	{
		return sessionMap.getSessions();
	}

	public int getFileIOPoolSize()
	{
		return fileIOPoolSize;
	}

	public void setFileIOPoolSize(int fileIOPoolSize)
	{
		this.fileIOPoolSize = fileIOPoolSize;
	}

	@NoMBean
	public NetConnectionConnection getNetConnectionConnection()
	{
		return netConnectionConnection;
	}
	
	@NoMBean
	public MediaCasterConnection getMediaCasterConnection()
	{
		return mediaCasterConnection;
	}	

	@NoMBean
	public void setNetConnectionConnection(NetConnectionConnection connection)
	{
		this.netConnectionConnection = connection;
	}

	public int getNetConnectionProcessorCount()
	{
		return netConnectionProcessorCount;
	}

	public void setNetConnectionProcessorCount(int count)
	{
		netConnectionProcessorCount = count;
	}

	@NoMBean
	public void addApplicationListener(IApplicationNotify listener)
	{
		synchronized (applicationListeners)
		{
			applicationListeners.add(listener);
		}
	}

	@NoMBean
	public void removeApplicationListener(IApplicationNotify listener)
	{
		synchronized (applicationListeners)
		{
			applicationListeners.remove(listener);
		}
	}

	/**
	 * Listener calls run on a copy made under the set's monitor. A listener that throws stops the
	 * remaining listeners, because nothing here catches the exception.
	 */
	@NoMBean
	public void notifyApplicationCreate(IApplication application)
	{
		java.util.ArrayList<IApplicationNotify> listeners = null;

		synchronized (applicationListeners)
		{
			listeners = new java.util.ArrayList<IApplicationNotify>(applicationListeners);
		}
		Iterator<IApplicationNotify> iterator = listeners.iterator();
		while (iterator.hasNext())
		{
			IApplicationNotify listener = (IApplicationNotify) iterator.next();
			listener.onApplicationCreate(application);
		}
	}

	@NoMBean
	public void notifyApplicationDestroy(IApplication application)
	{
		java.util.ArrayList<IApplicationNotify> listeners = null;
		synchronized (applicationListeners)
		{
			listeners = new java.util.ArrayList<IApplicationNotify>(applicationListeners);
		}

		Iterator<IApplicationNotify> iterator = listeners.iterator();

		while (iterator.hasNext())
		{
			IApplicationNotify listener = (IApplicationNotify) iterator.next();
			listener.onApplicationDestroy(application);
		}
	}

	@NoMBean
	public void addAcceptorListener(IAcceptorNotify listener)
	{
		synchronized (acceptorListeners)
		{
			acceptorListeners.add(listener);
		}
	}

	@NoMBean
	public void removeAcceptorListener(IAcceptorNotify listener)
	{
		synchronized (acceptorListeners)
		{
			acceptorListeners.remove(listener);
		}
	}

	@NoMBean
	public void notifyAcceptorCreate(HostPort hostPort, Map info)
	{
		java.util.ArrayList<IAcceptorNotify> listeners = null;
		synchronized (acceptorListeners)
		{
			listeners = new java.util.ArrayList<IAcceptorNotify>(acceptorListeners);
		}

		Iterator<IAcceptorNotify> iterator = listeners.iterator();

		while (iterator.hasNext())  
		{
			IAcceptorNotify listener = (IAcceptorNotify) iterator.next();
			listener.onAcceptorCreate(hostPort, info);
		}
	}

	@NoMBean
	public void notifyAcceptorDestroy(HostPort hostPort, Map info)
	{
		java.util.ArrayList<IAcceptorNotify> listeners = null;
		synchronized (acceptorListeners)
		{
			listeners = new java.util.ArrayList<IAcceptorNotify>(acceptorListeners);
		}

		Iterator<IAcceptorNotify> iterator = listeners.iterator();

		while (iterator.hasNext())  
		{
			IAcceptorNotify listener = (IAcceptorNotify) iterator.next();
			listener.onAcceptorDestroy(hostPort, info);
		}
	}

	@NoMBean
	public IOScheduler getIOScheduler()
	{
		return ioScheduler;
	}
	
	/**
	 * Passes the single host counter to each application's addIOPerformance and returns that same
	 * object. The application list is a snapshot taken under the read lock.
	 */
	@NoMBean
	public IOPerformanceCounter updateIOPerformance()
	{
		List listApps = null;
		applicationLock.readLock().lock();
		try
		{
			listApps = new ArrayList(applications.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.regionMatches("", 15 * 29) + e.toString());
		}		
		finally
		{
			applicationLock.readLock().unlock();
		}	

		if (listApps != null)
		{
			for (Iterator itrApps = listApps.iterator(); itrApps.hasNext();)
			{
				Application application = (Application) itrApps.next();
				application.addIOPerformance(ioPerformanceCounter);
			}
		}

		return ioPerformanceCounter;

	}
	
	/**
	 * Same as the method above, but for one category's counter. The category must be within 0..7
	 * for the array access.
	 */
	@NoMBean
	public IOPerformanceCounter updateIOPerformance(int category)
	{
		List listApps = null;
		applicationLock.readLock().lock();
		try
		{
			listApps = new ArrayList(applications.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.getChars(-42 - -44, "") + e.toString());
		}		
		finally
		{
			applicationLock.readLock().unlock();
		}	

		if (listApps != null)
		{
			for (Iterator itrApps = listApps.iterator(); itrApps.hasNext();)
			{
				Application application = (Application) itrApps.next();
				application.addIOPerformance(category, ioPerformanceCounters[category]);
			}
		}

		return ioPerformanceCounters[category];
	}

	
	@NoMBean
	public IOPerformanceCounter getIoPerformanceCounter()
	{
		return ioPerformanceCounter;
	}

	@NoMBean
	public IOPerformanceCounter getIoPerformanceCounter(int category)
	{
		return ioPerformanceCounters[category];
	}

	@NoMBean
	public ConnectionCounter getConnectionCounter()
	{
		return connectionCounter;
	}

	@NoMBean
	public ConnectionCounterSimple getConnectionCounter(int category)
	{
		return connectionCounters[category];
	}
	
	/**
	 * Forwards an application's license events to the matching host counter and checks a key after
	 * each one. At construction the expected key is a copy of ModuleConnect.keyBytes XORed with
	 * mask bytes from a BigInteger in MediaStreamBase.sinfo, read at offset i + 11 and wrapping
	 * around. For a 16-byte mask, byte 10 uses mask index (10 + 11) % 16 = 5.
	 */
	class LicenseNotifier implements ILicenseNotify
	{
		private VHost vhost = null;
		private byte[] key = null;
		
		public LicenseNotifier(VHost vhost)
		{
			this.vhost = vhost;
			key = new byte[ModuleConnect.keyBytes.length];
			System.arraycopy(ModuleConnect.keyBytes, 0, key, 0, ModuleConnect.keyBytes.length);

			byte[] mask = ((BigInteger) MediaStreamBase.sinfo.get(FileChunk.getChars(-28 + 67, ""))).toByteArray();
			
			for (int i = 0; i < key.length; i++)
				key[i] ^= mask[(i + 11) % mask.length];
		}
		
		/**
		 * XORs the buffer returned by the counter with the mask read at offset i + 8, then
		 * compares it byte by byte with the expected key. The first mismatch is logged and ends
		 * the JVM with System.exit(0).
		 */
		private final void verifyKey(byte[] dechex)
		{
			byte[] mask = ((BigInteger) MediaStreamBase.sinfo.get(Base64.regionMatches("", 31 * 45))).toByteArray();
			
			for (int i = 0; i < ModuleConnect.keyBytes.length; i++)
			{
				dechex[i] ^= mask[(i + 8) % mask.length];
				if (dechex[i] != key[i])
				{
					WMSLoggerFactory.getLogger(null).error(Base64.regionMatches("", 113 - 57) + dechex[i] + "" + key[i]);
					System.exit(0);
				}
			}
		}
		
		/**
		 * Each event works on a fresh copy of the key, so the counter can change its buffer
		 * without touching the stored key. The host counter is picked by the event counter's
		 * license type, so host totals follow the per-application ones.
		 */
		public void onAcceptLicense(LicenseCounter counter, LicenseHolder holder, Date date, long timeMilliseconds)
		{	
			byte[] dechex = new byte[ModuleConnect.keyBytes.length];
			System.arraycopy(key, 0, dechex, 0, ModuleConnect.keyBytes.length);
			vhost.getLicenseCounter(counter.getLicenseType()).incrementAccept(holder, date, timeMilliseconds, dechex);
			verifyKey(dechex);	
		}
		
		public void onRejectLicense(LicenseCounter counter, LicenseHolder holder, int reason, Date date, long timeMilliseconds)
		{
			byte[] dechex = new byte[ModuleConnect.keyBytes.length];
			System.arraycopy(key, 0, dechex, 0, ModuleConnect.keyBytes.length);
			vhost.getLicenseCounter(counter.getLicenseType()).incrementReject(holder, reason, date, timeMilliseconds, dechex);
			verifyKey(dechex);	
		}
		
		public void onDisconnect(LicenseCounter counter, LicenseHolder holder, boolean complete, Date date, long timeMilliseconds)
		{
			byte[] dechex = new byte[ModuleConnect.keyBytes.length];
			System.arraycopy(key, 0, dechex, 0, ModuleConnect.keyBytes.length);
			vhost.getLicenseCounter(counter.getLicenseType()).decrement(holder, complete, date, timeMilliseconds, dechex);
			verifyKey(dechex);	
		}
	}

	/**
	 * The same key scheme as LicenseNotifier, applied to connection events. Each event also
	 * updates the host ConnectionCounter and the per-type simple counter chosen by
	 * holder.getConnectionType().
	 */
	class ConnectionNotifier implements IConnectionNotify
	{
		private VHost vhost = null;
		private byte[] key = null;
		
		public ConnectionNotifier(VHost vhost)
		{
			this.vhost = vhost;
			key = new byte[ModuleConnect.keyBytes.length];
			System.arraycopy(ModuleConnect.keyBytes, 0, key, 0, ModuleConnect.keyBytes.length);

			byte[] mask = ((BigInteger) MediaStreamBase.sinfo.get(Base64.regionMatches("", 1365 / 245))).toByteArray();
			
			for (int i = 0; i < key.length; i++)
				key[i] ^= mask[(i + 11) % mask.length];
		}
		
		private final void verifyKey(byte[] dechex)
		{
			byte[] mask = ((BigInteger) MediaStreamBase.sinfo.get(Base64.regionMatches("", 44 + 76))).toByteArray();
			
			for (int i = 0; i < ModuleConnect.keyBytes.length; i++)
			{
				dechex[i] ^= mask[(i + 8) % mask.length];
				if (dechex[i] != key[i])
				{
					WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(-55 - 1, "") + dechex[i] + "" + key[i]);
					System.exit(0);
				}
			}
		}
		
		public void onAcceptConnection(ConnectionCounter counter, ConnectionHolder holder, Date current, long uptime)
		{		
			byte[] dechex = new byte[ModuleConnect.keyBytes.length];
			System.arraycopy(key, 0, dechex, 0, ModuleConnect.keyBytes.length);
			vhost.connectionCounter.incrementAccept(holder, current, uptime, dechex);
			// The simple counter is updated between the keyed update and verifyKey, so it changes
			// even when the later check ends the process.
			connectionCounters[holder.getConnectionType()].incrementAccept(holder, current, uptime);
			verifyKey(dechex);	
		}

		public void onRejectConnection(ConnectionCounter counter, ConnectionHolder holder, int reason, Date current, long uptime)
		{
			byte[] dechex = new byte[ModuleConnect.keyBytes.length];
			System.arraycopy(key, 0, dechex, 0, ModuleConnect.keyBytes.length);
			vhost.connectionCounter.incrementReject(holder, reason, current, uptime, dechex);
			connectionCounters[holder.getConnectionType()].incrementReject(holder, reason, current, uptime);
			verifyKey(dechex);	
		}

		public void onDisconnect(ConnectionCounter counter, ConnectionHolder holder, boolean complete, Date current, long uptime)
		{
			byte[] dechex = new byte[ModuleConnect.keyBytes.length];
			System.arraycopy(key, 0, dechex, 0, ModuleConnect.keyBytes.length);
			vhost.connectionCounter.decrement(holder, complete, current, uptime, dechex);
			connectionCounters[holder.getConnectionType()].decrement(holder, complete, current, uptime);
			verifyKey(dechex);	
		}
	}

	class ConnectionValidator implements IConnectionValidator
	{
		private VHost vhost = null;
		
		public ConnectionValidator(VHost vhost)
		{
			this.vhost = vhost;
		}
		
		/**
		 * Unmasks the supplied bytes in place with the mask read at offset i + 2, then asks the
		 * server's validator. The host limit is checked after that call. With a limit of 100, a
		 * current count of 100 is refused and an admin notice is sent; a count of 99 returns the
		 * server's verdict.
		 */
		public boolean validateConnection(ConnectionCounter counter, ConnectionHolder holder, byte[] dochex)
		{
			byte[] mask = ((BigInteger) MediaStreamBase.sinfo.get(Base64.regionMatches("", 47 * 3))).toByteArray();
			for (int i = 0; i < dochex.length; i++)
				dochex[i] ^= mask[(i + 2) % mask.length];
			
			// The server must already be set through setServer; a null server makes this line
			// throw.
			boolean isValid = ((Server)vhost.server).getConnectionValidator().validateConnection(counter, holder, dochex);

			int connectionLimit = vhost.getConnectionLimit();
			if (connectionLimit > 0 && vhost.getConnectionCounter().getCurrent() >= connectionLimit)
			{
				AdminServerNotifier.sendConnectionLicenseLimit(holder.getClient(), FileChunk.getChars(19 + 124, ""));
				return false;
			}
			return isValid;
		}
	}

	class LicenseValidator implements ILicenseValidator
	{
		private VHost vhost = null;
		
		public LicenseValidator(VHost vhost)
		{
			this.vhost = vhost;
		}
		
		/**
		 * Unmasks in place like ConnectionValidator, then applies the per-type limits of this
		 * host. The server's validator is always consulted, and both it and the host limit must
		 * pass. For example, with a transcode maximum of 4, a current count of 4 fails.
		 */
		public boolean validateLicense(LicenseCounter counter, LicenseHolder holder, byte[] dockeyBytes)
		{
			byte[] mask = ((BigInteger) MediaStreamBase.sinfo.get(Base64.regionMatches("", 43 - 30))).toByteArray();
			for (int i = 0; i < dockeyBytes.length; i++)
				dockeyBytes[i] ^= mask[(i + 2) % mask.length];
			
			boolean passLimit = true;
			int licenseType = counter.getLicenseType();
			// getLicenseCounter returns null for types of 20 or more, so the license type must
			// stay below the array length or this line throws.
			long licenseCount = vhost.getLicenseCounter(licenseType).getCurrent();
			switch(licenseType)
			{
				// license type 1 is capped by the transcoder list's concurrent maximum
				case 1:
					int maximumConcurrentTranscodes = vhost.getLiveStreamTranscoderList().getMaximumConcurrentTranscodes();
					if(maximumConcurrentTranscodes > 0 && licenseCount >= maximumConcurrentTranscodes)
						passLimit = false;
					break;
			}
			
			boolean isValid = ((Server)vhost.server).getLicenseValidator().validateLicense(counter, holder, dockeyBytes) && passLimit;
			
			return isValid;
		}
	}

	@NoMBean
	public IConnectionValidator getConnectionValidator()
	{
		return connectionValidator;
	}

	@NoMBean
	public ILicenseValidator getLicenseValidator()
	{
		return licenseValidator;
	}

	public String getDateStarted()
	{
		return elapsedTimer.getDateString();
	}

	public double getTimeRunningSeconds()
	{
		return elapsedTimer.getTimeSeconds();
	}

	public String getTimeRunning()
	{
		return elapsedTimer.getTimeString();
	}

	public int getConnectionLimit()
	{
		return connectionLimit;
	}

	public void setConnectionLimit(int connectionLimit)
	{
		this.connectionLimit = connectionLimit;
	}

	@NoMBean
	public MediaReaderList getMediaReaders()
	{
		return mediaReaders;
	}

	@NoMBean
	public MediaWriterList getMediaWriters()
	{
		return mediaWriters;
	}

	@NoMBean
	public Map getMp3TagMap()
	{
		return mp3TagMap;
	}
	
	@NoMBean
	public void updateLoggingDuration()
	{
		// Divides the elapsed time by 1000.0, so a timer value of 1500 is logged as 1.5.
		WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches("", 1069 / 219), new Double(elapsedTimer.getTime() / 1000.0));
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


	@NoMBean
	public WMSReadWriteLock getApplicationLock()
	{
		return applicationLock;
	}


	public boolean isRemoveApplications()
	{
		return removeApplications;
	}


	public void setRemoveApplications(boolean removeApplications)
	{
		this.removeApplications = removeApplications;
	}

	public int getClientIdleFrequency()
	{
		return clientIdleFrequency;
	}

	public void setClientIdleFrequency(int clientIdleFrequency)
	{
		this.clientIdleFrequency = clientIdleFrequency;
	}

	public int getRTPIdleFrequency()
	{
		return rtpIdleFrequency;
	}

	public void setRTPIdleFrequency(int rtpIdleFrequency)
	{
		this.rtpIdleFrequency = rtpIdleFrequency;
	}

	public int getIdleCheckFrequency()
	{
		return idleCheckFrequency;
	}

	public void setIdleCheckFrequency(int idleCheckFrequency)
	{
		this.idleCheckFrequency = idleCheckFrequency;
	}

	public int getIdleWorkerCount()
	{
		return idleWorkerCount;
	}

	public void setIdleWorkerCount(int idleWorkerCount)
	{
		this.idleWorkerCount = idleWorkerCount;
	}

	public int getKeepAliveTimeout()
	{
		return keepAliveTimeout;
	}

	public void setKeepAliveTimeout(int keepAliveTimeout)
	{
		this.keepAliveTimeout = keepAliveTimeout;
	}

	public HostPortConfig getNetConnectionHostPortConfig()
	{
		return netConnectionHostPorts;
	}
	
	public MediaCasterSettings getMediaCasterSettings()
	{
		return mediaCasterSettings;
	}

	public MediaCasterList getMediaCasterList()
	{
		return mediaCasterList;
	}

	public int getNetConnectionIdleFrequency()
	{
		return netConnectionIdleFrequency;
	}

	public void setNetConnectionIdleFrequency(int netConnectionIdleFrequency)
	{
		this.netConnectionIdleFrequency = netConnectionIdleFrequency;
	}

	public String getByteArrayOutputStreamBaseClassPath()
	{
		return byteArrayOutputStreamBaseClassPath;
	}
	
	/**
	 * outputStreamClass is cleared before loading, so a failed load for a new path leaves no stale
	 * class from the previous path.
	 */
	public void setByteArrayOutputStreamBaseClassPath(String byteArrayOutputStreamBaseClassPath)
	{
		
		this.byteArrayOutputStreamBaseClassPath = byteArrayOutputStreamBaseClassPath;
		
		outputStreamClass = null;
		try
		{
			outputStreamClass = Class.forName(byteArrayOutputStreamBaseClassPath);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(51 - -32, "") + byteArrayOutputStreamBaseClassPath + Base64.regionMatches("", 32 - 43) + e.toString());
		}
	}
	
	/**
	 * Creates a new instance on each call through the no-argument constructor. It returns null
	 * when no class is resolved, when creating the instance fails, or when the class does not
	 * implement IFasterByteArrayOutputStream; each failure is logged.
	 */
	public IFasterByteArrayOutputStream getOutputStream()
	{
		IFasterByteArrayOutputStream baos = null;
		try
		{
			if(outputStreamClass != null)
				baos = (IFasterByteArrayOutputStream)outputStreamClass.newInstance();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.regionMatches("", -21 - -18) + e.toString());
		}
		return baos;
	}

	/**
	 * The scheduled read and write statistics come straight from the session map; this host keeps
	 * no copies.
	 */
	public long getScheduledWriteMaxSessionBytes()
	{
		return sessionMap.getScheduledWriteMaxSessionBytes();
	}

	public int getScheduledWriteMaxSessionClientId()
	{
		return sessionMap.getScheduledWriteMaxSessionClientId();
	}
	
	public long getScheduledWriteSessions()
	{
		return sessionMap.getScheduledWriteSessions();
	}

	public long getScheduledWriteRequests()
	{
		return sessionMap.getScheduledWriteRequests();
	}

	public long getScheduledWriteBytes()
	{
		return sessionMap.getScheduledWriteBytes();
	}

	public long getScheduledReadMaxSessionBytes()
	{
		return sessionMap.getScheduledReadMaxSessionBytes();
	}

	public long getWaitingReadBytes()
	{
		return sessionMap.getWaitingReadBytes();
	}

	public RTPContext getRTPContext()
	{
		return rtpContext;
	}
	
	public HTTPStreamerContext getHTTPStreamerContext()
	{
		return httpStreamerContext;
	}

	public RTPUDPDatagramConfig getRTPDatagramConfigIncoming()
	{
		return rtpDatagramConfigIncoming;
	}

	public RTPUDPDatagramConfig getRTPDatagramConfigOutgoing()
	{
		return rtpDatagramConfigOutgoing;
	}

	public AuthenticationList getAuthenticationList()
	{
		return authenticationList;
	}

	public int getIdleMinimumWaitTime()
	{
		return idleMinimumWaitTime;
	}

	public void setIdleMinimumWaitTime(int idleMinimumWaitTime)
	{
		this.idleMinimumWaitTime = idleMinimumWaitTime;
	}

	public IdleWorkersUtil getIdleWorkers()
	{
		return idleWorkers;
	}

	public boolean isShuttingDown()
	{
		return shuttingDown;
	}

	public void setShuttingDown(boolean shuttingDown)
	{
		this.shuttingDown = shuttingDown;
	}

	public Properties getDynamicLogProperties()
	{
		return dynamicLogProperties;
	}

	public void setDynamicLogProperties(Properties dynamicConfig)
	{
		this.dynamicLogProperties = dynamicConfig;
	}

	public UDPTransportManager getUDPTransportManager()
	{
		return udpTransportManager;
	}

	/**
	 * Iterates over the copy from getAcceptors, so closeHostPort runs without the acceptors
	 * monitor. Unbinding leaves the acceptors registered in the map.
	 */
	public void unbindAllHostPorts()
	{
		Map addrList = getAcceptors();
		Iterator itrHostPorts = addrList.keySet().iterator();
		while(itrHostPorts.hasNext())
		{
			HostPort hostPort = (HostPort)itrHostPorts.next();
			closeHostPort(hostPort, false);
		}
	}
	
	public void suspendAllHostPorts()
	{
		Map addrList = getAcceptors();
		Iterator itrHostPorts = addrList.keySet().iterator();
		while(itrHostPorts.hasNext())
		{
			HostPort hostPort = (HostPort)itrHostPorts.next();
			closeHostPort(hostPort, true);
		}
	}
	
	/**
	 * True only when every registered host port is suspended. With no acceptors the loop never
	 * runs, so the result is true.
	 */
	public boolean isSuspended()
	{
		boolean isSuspended = true;
		Map addrList = getAcceptors();
		Iterator itrHostPorts = addrList.keySet().iterator();
		while(itrHostPorts.hasNext())
		{
			HostPort hostPort = (HostPort)itrHostPorts.next();
			if (!hostPort.isSuspended())
				isSuspended = false;
		}
		
		return isSuspended;
	}

	/**
	 * For each address the acceptor manages, suspends or unbinds it when the acceptor is a
	 * SocketAcceptor; other acceptor types are only logged. The host port must be registered,
	 * otherwise acceptorInfo is null and this method throws.
	 */
	@NoMBean
	public void closeHostPort(HostPort hostPort, boolean suspend)
	{
		Map acceptorInfo = (Map) acceptors.get(hostPort);
		IoAcceptor acceptor = (IoAcceptor)acceptorInfo.get(Base64.regionMatches("", 833 / 159));		
	    Set addrs = acceptor.getManagedServiceAddresses();
	    Iterator itrAddr = addrs.iterator();
	    while(itrAddr.hasNext())
	    {
	    	
	    	SocketAddress addr = (SocketAddress)itrAddr.next();
	    	WMSLoggerFactory.getLogger(VHost.class).info(FileChunk.getChars(115 - 82, "") + (suspend ? Base64.regionMatches("", 13 * 51) : FileChunk.getChars(1 - 11, "")) + "" + getName() + Base64.regionMatches("", 1181 / 236) + addr);
		    // A failure on one address is logged, and the loop moves on to the remaining
		    // addresses.
		    try
	    	{
			    if (acceptor instanceof SocketAcceptor)
			    {
			    	if (suspend)
			    		((SocketAcceptor)acceptor).suspend(addr);
			    	else
			    		((SocketAcceptor)acceptor).unbind(addr);
			    }
	    	}
		    catch(Exception e)
		    {
		    	WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.getChars(-42 - -25, "") + (suspend ? FileChunk.getChars(4 - 39, "") : Base64.regionMatches("", 93 - 34)) + "" + getName() + Base64.regionMatches("", 126 + 8) + addr + Base64.regionMatches("", 5 * 13) + e.toString());
		    }
	    }
	    // HTTP providers are told onUnbind for suspend as well as for unbind, and null entries are
	    // skipped.
	    List httpProviders = hostPort.getHttpProviders();
	    if(httpProviders != null)
	    {
			Iterator itrProviders = httpProviders.iterator();
			while(itrProviders.hasNext())
			{
				IHTTPProvider httpProvider = (IHTTPProvider)itrProviders.next();
				if(httpProvider == null)
					continue;
				httpProvider.onUnbind(this, hostPort);
			}
	    }
	    // The port is marked suspended after both suspend and unbind, which is what isSuspended
	    // reports.
	    hostPort.setSuspended(true);
	}

	@NoMBean
	public HTTPStreamerList getHTTPStreamerList()
	{
		return httpStreamerList;
	}
	
	@NoMBean
	public IHTTPStreamerAdapter getHTTPStreamerAdapter(String adapter)
	{
		synchronized(httpStreamerAdapters)
		{
			return httpStreamerAdapters.get(adapter);
		}
	}

	public void putHTTPStreamerAdapter(String id, IHTTPStreamerAdapter adapter)
	{
		synchronized(httpStreamerAdapters)
		{
			httpStreamerAdapters.put(id, adapter);
		}
	}
	
    /**
     * Copies the adapters under the map's monitor and calls init outside it, so an adapter's init
     * can use the map without blocking.
     */
    private final void initHTTPStreamerAdapters()
    {
    	List list = new ArrayList();
    	synchronized(httpStreamerAdapters)
        {
	    	list.addAll(httpStreamerAdapters.values());
        }
	    Iterator<IHTTPStreamerAdapter> itr = list.iterator();
	    while(itr.hasNext())
	    {
	    	IHTTPStreamerAdapter adapter = itr.next();
	    	adapter.init();
	    }
    }
	
    /**
     * Returns a snapshot of the ids taken under the map's monitor.
     */
    public List<String> getHTTPStreamerAdapterIDs()
    {
    	List list = new ArrayList();
    	synchronized(httpStreamerAdapters)
        {
	    	list.addAll(httpStreamerAdapters.keySet());
        }
    	return list;
    }

    @NoMBean
	public LiveStreamPacketizerList getLiveStreamPacketizerList()
	{
		return liveStreamPacketizerList;
	}

    @NoMBean
	public LiveStreamTranscoderList getLiveStreamTranscoderList()
	{
		return liveStreamTranscoderList;
	}
    
    @NoMBean
    public DvrRecorderList getDvrRecorderList()
    {
    	return dvrRecorderList;
    }

    @NoMBean
    public DvrStoreList getDvrStoreList()
    {
    	return dvrStoreList;
    }
	
	/**
	 * Returns the live list, not a copy; callers share the list that addStartupStream fills.
	 */
	@NoMBean
	public List<StartupStream> getStartupStreams() 
	{
	    return startupStreams;
	}
	
    public void addStartupStream(StartupStream stream)
    {
        synchronized(startupStreams)
        {
            startupStreams.add(stream);
        }
    }

    public boolean isStartStarupStreams()
    {
        return startStartupStreamsEnabled;
    }

    public void setStartStarupStreams(boolean startStarupStreams)
    {
        this.startStartupStreamsEnabled = startStarupStreams;
    }

    /**
     * For each startup stream, splits the configured application name into application and
     * instance, loads both under the write lock, and skips the entry with a warning when either is
     * missing. It then works out the stream names, as one name or as a rendition group, and starts
     * each one through the instance's media caster stream manager.
     */
    public void startStartupStreams()
	{
	    for (Iterator<?> iterator = startupStreams.iterator(); iterator.hasNext();)
	    {
	        StartupStream stream = (StartupStream)iterator.next();
	        String appInstanceName = stream.getApplicationName();
	        String appName, appInstance = FileChunk.getChars(352 / 65, "");
	        String mediaCaster = stream.getMediaCasterType();
	        String streamName = stream.getStreamName();
	        int pos = appInstanceName.indexOf("");
	        if (pos >= 0)
	        {
	            appInstance = appInstanceName.substring(pos+1);
	            appName = appInstanceName.substring(0, pos);
	        }	                
	        else
	            appName = appInstanceName;
	        	        
	        IApplication app = null;
	        IApplicationInstance appInst = null;
	        WMSReadWriteLock applicationLock = getApplicationLock();
	        applicationLock.writeLock().lock();
	        try
	        {
	            // Holding the write lock here is allowed because getApplication takes the same
	            // reentrant lock again. This call may load the application from disk or from the
	            // configuration URL.
	            app = (IApplication) getApplication(appName);
	            if (app != null)
	            {
	                appInst = (IApplicationInstance)app.getAppInstance(appInstance);
	                if (appInst == null)
	                {
	        	        WMSLoggerFactory.getLogger(VHost.class).warn(Base64.regionMatches("", 83 - 28) + appName + "" + appInstance);
	                }
	            }
	            else
	            {
	    	        WMSLoggerFactory.getLogger(VHost.class).warn(Base64.regionMatches("", 36 - 13) + appName + FileChunk.getChars(55 * 43, ""));
	            }
	        }
	        catch (Exception e)
	        {
	            WMSLoggerFactory.getLogger(VHost.class).error(Base64.regionMatches("", 35 + 124) + e.toString());
	        }		
	        finally
	        {
	            applicationLock.writeLock().unlock();
	        }
	        
	        if (app == null || appInst == null)
		        continue;
	        
	        IApplicationInstance inst = appInst;
	        
	        MediaStreamMap streams = inst.getStreams();
            
            boolean registered = true;
            String playPathBase = "";
            String playPathExt = Base64.regionMatches("", 49 * 21);

            String aliasIn = null;
            if (streamName != null)
            {
                aliasIn = streamName; 
                // The stream name is resolved through the instance's play alias before its
                // extension is split off.
                streamName = ((ApplicationInstance)inst).internalResolvePlayAlias(streamName);
            }

            List nameList = new ArrayList();
            if (streamName != null)
            {
                // decodeStreamExtension returns the name without its prefix and the prefix itself,
                // with the initial playPathExt as the default.
                String pathExt[] = ModuleUtils.decodeStreamExtension(streamName, playPathExt);
                streamName = pathExt[0];
                playPathExt = pathExt[1];
                int markerPos = streamName.indexOf(FileChunk.getChars(17 * 51, ""));
                boolean hasMarker = markerPos >= 0;

                if (!hasMarker)
                {
                    int splitPos = streamName.indexOf("");
                    if (splitPos >= 0)
                    {
                        streamName.substring(splitPos + 1);
                        streamName = streamName.substring(0, splitPos);
                    }
                }
                
                // Content type 2 marks a media-list source. Its first segment's renditions become
                // one named group, and each rendition's name is started separately below.
                if (inst.getMediaReaderContentType(playPathExt) == 2)
                {
                    try
                    {
                        WMSLoggerFactory.getLogger(HTTPStreamManager.class).info(Base64.regionMatches("", 800 / 245) + inst.getContextStr() + Base64.regionMatches("", 809 / 189) + playPathExt.toUpperCase() + FileChunk.getChars(88 + 91, ""));
                        MediaList mediaList = (MediaList)MediaListUtils.parseMediaList(inst, streamName, playPathExt, null);
                        if (mediaList == null)
                        {
                            WMSLoggerFactory.getLogger(VHost.class).warn(Base64.regionMatches("", 216 / 52) + inst.getContextStr() + FileChunk.getChars(26 - -37, ""));
                        }
                        else
                        {
                            MediaListSegment mlSegment = mediaList.getFirstSegment();
                            if (mlSegment == null)
                            {
                                WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.getChars(17 + 51, "") + inst.getContextStr() + FileChunk.getChars(399 / 93, ""));							
                            }
                            else
                            {	                        
    	                        List renditions = mlSegment.getRenditions();
    	                        if (renditions.size() <= 0)
    	                        {
    	                            WMSLoggerFactory.getLogger(VHost.class).warn(Base64.regionMatches("", 21 * 11) + inst.getContextStr() + Base64.regionMatches("", -7 - -47));
    	                        }
    	                        else
    	                        {                               
            	                    MediaStreamMapGroup group = new MediaStreamMapGroup();
            	                    group.setName(streamName);
            	                    group.setMediaList(mediaList);
            	                    
    		                        for(Iterator renditionIter = renditions.iterator(); renditionIter.hasNext();)
    		                        {
    		                            MediaListRendition rend = (MediaListRendition)renditionIter.next();
    		                            // only renditions of type 9 that are not audio-only are grouped
    		                            if (rend.getType() != 9 || rend.isWowzaAudioOnly())
    		                                continue;
    		                            String renditionName = rend.getName();
    		                            // Rendition names are deduplicated through nameList:
    		                            // renditions a, b, a give the group a, b, and each name is
    		                            // started only once.
    		                            if (nameList.contains(renditionName))
    		                                continue;											
    		                            nameList.add(renditionName);
    		                            group.add(renditionName);
    		                        }
    		                        
    		                        // The group is registered with the instance's stream map even
    		                        // though the individual renditions are started only later, in
    		                        // the caster loop.
    		                        streams.addNameGroup(group);
    	                        }
                            }
                        }	                            
                    }
                    catch(Exception e)
                    {
                        WMSLoggerFactory.getLogger(VHost.class).error(Base64.regionMatches("", 49 * 53) + inst.getContextStr() + FileChunk.getChars(567 / 145, "") + e.toString());                            
                    }
                }                    
                else
                    nameList.add(playPathExt + "" + streamName);
            }
            else
                registered = false;
	        
	        if (registered)
	        { 
	            MediaCasterStreamManager mcStreams = appInst.getMediaCasterStreams().getStreamManager();

	            // An unknown media caster type logs a warning and starts nothing for this entry.
	            if (getMediaCasterList().getMediaCasterDef(mediaCaster) == null)
	            {
	    	        WMSLoggerFactory.getLogger(VHost.class).warn(Base64.regionMatches("", 45 - 15) + inst.getContextStr() + Base64.regionMatches("", 101 + 41) + mediaCaster);	            	            
	            }
	            else
	            {
	                // One try covers every name, so an exception while starting one name skips the
	                // names after it.
	                try
	                {
	                    Iterator iterator2 = nameList.iterator();
	                    while (iterator2.hasNext())
	                    {
	                        String listName = (String) iterator2.next();
	                        
	                        if (mcStreams.startStream(listName, mediaCaster))
	                        {	
	            		        WMSLoggerFactory.getLogger(VHost.class).info(Base64.regionMatches("", 261 / 44) + inst.getContextStr() + FileChunk.getChars(97 + 106, "") + listName);	   
	                        }	                                	                        
	                        else
	                        { 
	            		        WMSLoggerFactory.getLogger(VHost.class).warn(Base64.regionMatches("", 27 * 25) + inst.getContextStr() + FileChunk.getChars(94 + 104, "") + listName);	   
	                        }
	                    }
	                }
	                catch (Exception e)
	                {
	        	        WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.getChars(32 + 92, "") + inst.getContextStr() + "" + streamName + Base64.regionMatches("", 23 * 17) + e.toString());
	                }
	            }
	        }   	                
	    }
	}
	
    /**
     * Mirrors startStartupStreams, but checks isApplicationLoaded and isAppInstanceLoaded first,
     * so stopping never loads an application or instance just to stop its streams. It removes the
     * rendition group and stops each name on the media caster stream manager.
     */
    public void stopStartupStreams()
	{
        
	    for (Iterator<?> iterator = startupStreams.iterator(); iterator.hasNext();)
	    {
	        StartupStream stream = (StartupStream)iterator.next();
            
	        String appInstanceName = stream.getApplicationName();
	        String appName, appInstance = FileChunk.getChars(5 * 37, "");
	        String mediaCaster = stream.getMediaCasterType();
	        String streamName = stream.getStreamName();
            int pos = appInstanceName.indexOf("");
            if (pos >= 0)
	        {
	            appInstance = appInstanceName.substring(pos+1);
	            appName = appInstanceName.substring(0, pos);
	        }	                
	        else
	            appName = appInstanceName;
	        	        
	        IApplication app = null;
	        IApplicationInstance appInst = null;
	        WMSReadWriteLock applicationLock = getApplicationLock();
	        applicationLock.writeLock().lock();
	        try
	        {
                if (isApplicationLoaded(appName))
			        app = (IApplication) getApplication(appName);
	            if (app != null)
	            {
                    if (app.isAppInstanceLoaded(appInstance))
                        appInst = (IApplicationInstance)app.getAppInstance(appInstance);    
	            }
	        }
	        catch (Exception e)
	        {
	            WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.getChars(900 / 153, "") + e.toString());
	        }		
	        finally
	        {
	            applicationLock.writeLock().unlock();
	        }
	        
	        if (app == null || appInst == null)
	        {
		        WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.getChars(50 + 12, "") + appName + "" + appInstance + FileChunk.getChars(265 / 78, "") + streamName);
		        continue;
	        }
	        
	        IApplicationInstance inst = appInst;
	        
	        MediaStreamMap streams = inst.getStreams();
            
            boolean registered = true;
            String playPathBase = "";
            String playPathExt = Base64.regionMatches("", -29 - -42);

            String aliasIn = null;
            if (streamName != null)
            {
                aliasIn = streamName; 
                streamName = ((ApplicationInstance)inst).internalResolvePlayAlias(streamName);
            }

            List nameList = new ArrayList();
            if (streamName != null)
            {
                String pathExt[] = ModuleUtils.decodeStreamExtension(streamName, playPathExt);
                streamName = pathExt[0];
                playPathExt = pathExt[1];
                int markerPos = streamName.indexOf(Base64.regionMatches("", 485 / 135));
                boolean hasMarker = markerPos >= 0;

                if (!hasMarker)
                {
                    int splitPos = streamName.indexOf("");
                    if (splitPos >= 0)
                    {
                        streamName.substring(splitPos + 1);
                        streamName = streamName.substring(0, splitPos);
                    }
                }
                
                if (inst.getMediaReaderContentType(playPathExt) == 2)
                {
                    try
                    {
                        WMSLoggerFactory.getLogger(HTTPStreamManager.class).info(FileChunk.getChars(-20 - 15, "") + inst.getContextStr() + FileChunk.getChars(88 + 50, "") + playPathExt.toUpperCase() + Base64.regionMatches("", 93 + 4));
                        MediaList mediaList = (MediaList)MediaListUtils.parseMediaList(inst, streamName, playPathExt, null);
                        if (mediaList == null)
                        {
                            WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(FileChunk.getChars(21 * 13, "") + inst.getContextStr() + Base64.regionMatches("", 90 - 55));
                        }
                        else
                        {
                            MediaListSegment mlSegment = mediaList.getFirstSegment();
                            if (mlSegment == null)
                            {
                                WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(Base64.regionMatches("", 936 / 211) + inst.getContextStr() + FileChunk.getChars(18 - 3, ""));							
                            }
                            else
                            {	                        
    	                        List renditions = mlSegment.getRenditions();
    	                        if (renditions.size() <= 0)
    	                        {
    	                            WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(FileChunk.getChars(-3 - 11, "") + inst.getContextStr() + FileChunk.getChars(23 * 43, ""));
    	                        }
    	                        else
    	                        {                               
            	                    MediaStreamMapGroup group = new MediaStreamMapGroup();
            	                    group.setName(streamName);
            	                    group.setMediaList(mediaList);
            	                    
    		                        for(Iterator renditionIter = renditions.iterator(); renditionIter.hasNext();)
    		                        {
    		                            MediaListRendition rend = (MediaListRendition)renditionIter.next();
    		                            // only renditions of type 9 that are not audio-only are grouped
    		                            if (rend.getType() != 9 || rend.isWowzaAudioOnly())
    		                                continue;
    		                            String renditionName = rend.getName();
    		                            if (nameList.contains(renditionName))
    		                                continue;											
    		                            nameList.add(renditionName);
    		                            group.add(renditionName);
    		                        }
    		                        // Removes a group rebuilt from the current media list; the
    		                        // original registered group object is not kept anywhere.
    		                        streams.removeNameGroup(group);
    	                        }
                            }
                        }	                            
                    }
                    catch(Exception e)
                    {
                        WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(Base64.regionMatches("", 457 / 90) + inst.getContextStr() + Base64.regionMatches("", 109 + 122) + e.toString());                            
                    }
                }                    
                else
                    nameList.add(playPathExt + "" + streamName);
                    
            }
            else
                registered = false;
	                    
            // The stream manager is fetched before the registered check, so it is obtained even
            // when no name is stopped.
            MediaCasterStreamManager streamManager = appInst.getMediaCasterStreams().getStreamManager();
            if (registered)
	        {
	                Iterator iterator2 = nameList.iterator();
	                while (iterator2.hasNext())
	                {
	                    String listName = (String) iterator2.next();
	                    if (streamManager.stopStream(listName))
	                    {	
	        		        WMSLoggerFactory.getLogger(VHost.class).info(Base64.regionMatches("", 51 - 21) + appName + "" + appInstance + Base64.regionMatches("", 35 + 100) + listName);	   
	                    }	                                	                        
	                    else
	                    { 		        
	        		        WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.getChars(-49 - -5, "") + appName + "" + appInstance + FileChunk.getChars(33 * 13, "") + listName);	   
	                    }
	                }    	        
	            }
	    }
    }

    /**
     * Lists the entries of the local applications directory. Unlike getApplicationFolderNames, it
     * checks neither that entries are directories nor the configuration URL.
     */
    public List getApplicationNamesStatic()
    {
        List appDirNames = new ArrayList();
        
        String appsPath = getHomePath() + Base64.regionMatches("", 866 / 198);
        File appsDir = new File(appsPath);
        String [] fileNames = appsDir.list();
        for (String appDirName:fileNames) {
        	if (!appDirName.startsWith("")) {
        		appDirNames.add(appDirName);
        	}
        }
        
        return appDirNames;     	
    }

    /**
     * Creates the application folder and its configuration folder, copies the default application
     * file into the new one, sets its program type element, and then sets the language element.
     */
    public boolean createApplication(String application, String programType, String language){
    	// Refuses a name already reported by getApplicationFolderNames, logs a warning and returns
    	// false.
    	if (getApplicationFolderNames().contains(application))
    	{
    		WMSLoggerFactory.getLogger(VHost.class).warn(Base64.regionMatches("", 37 * 59) + application + "");
    		return false;
    	}
    	String appPath = getHomePath() + FileChunk.getChars(15 * 51, "") + application + "";
    	File appFile = new File(appPath);
    	// mkdirs returns false when the directory already exists, so a leftover folder makes this
    	// method return false.
    	if (appFile.mkdirs()){
    		String appConfigPath = getHomePath() + FileChunk.getChars(7 * 7, "") + application + "";
    		appFile = new File(appConfigPath);
    		if (appFile.mkdirs()){
    			File newApplicationXML;
    			File defaultApplicationXML; 
    			try {
    				appConfigPath = getHomePath() + Base64.regionMatches("", 123 + 90) + application + Base64.regionMatches("", 597 / 156);
    				newApplicationXML= new File(appConfigPath);
    				// createNewFile returns false if the file already exists, and the method then
    				// returns false. The results of updateXMLElementValue are not checked, so true
    				// is returned once the copy succeeds.
    				if (newApplicationXML.createNewFile()){
    					defaultApplicationXML = new File(getHomePath() + FileChunk.getChars(82 - 49, ""));
    					FileUtils.copyFile2(defaultApplicationXML,newApplicationXML);
    					updateXMLElementValue(appConfigPath,Base64.regionMatches("", 21 - 54),programType);
    					
    					// Two specific language values write an empty string into the element; any
    					// other value is written as given.
    					if(FileChunk.getChars(83 - 8, "").equals(language)){
    						updateXMLElementValue(appConfigPath,FileChunk.getChars(1382 / 232, ""),"");
    						return true;
    					}
    					if (FileChunk.getChars(458 / 90, "").equals(language)){
    						updateXMLElementValue(appConfigPath,Base64.regionMatches("", 13 * 45),"");
    						return true;
    					}
    					updateXMLElementValue(appConfigPath,FileChunk.getChars(24 + 3, ""),language);
    					return true;
    				}else{
    					return false;
    				}
    			}catch (IOException e){
    				WMSLoggerFactory.getLogger(VHost.class).warn(Base64.regionMatches("", 575 / 127));
    				return false;
    			}
    		}
    	}
    	return false;
    }
    
    /**
     * Parses the file, replaces the value of the first child of the single element with the given
     * name, and writes the document back to the same path.
     */
    public static boolean updateXMLElementValue(String path, String elementName, String elementValue){
    	DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
    	// The three setFeature calls share one try block, so a parser that rejects the first one
    	// never sees the other two.
    	try {
    		docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    		docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    		docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    	} catch (ParserConfigurationException e) {
    		// the parser does not support these features; keep its defaults
    	}
    	DocumentBuilder docBuilder = null;
    	try {
    		docBuilder = docFactory.newDocumentBuilder();	
    	} catch (ParserConfigurationException e) {
    		WMSLoggerFactory.getLogger(VHost.class).warn(Base64.regionMatches("", 4 - 19));
    		return false;
    	}
    	Document doc = null;
    	try {
    		doc = docBuilder.parse(path);
    	} catch (IOException e) {
    		WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.getChars(106 - 31, ""));
    		return false;
    	} catch (SAXException e) {
    		WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.getChars(15 * 11, ""));
    		return false;
    	}
    	doc.getDocumentElement().normalize();
    	NodeList nodeListItem = doc.getElementsByTagName(elementName);
    	// Exactly one matching element is required; zero or several log a warning and return
    	// false. An element with no child node makes getFirstChild return null, and the next line
    	// throws.
    	if (nodeListItem.getLength()==1){ 
    		Node nValue= ((Node) nodeListItem.item(0)).getFirstChild();
    		String oldElementValue = nValue.getNodeValue();
    		nValue.setNodeValue(elementValue);
    		writeXmlFile(doc,path);
    		return true;
    	}else{
    		WMSLoggerFactory.getLogger(VHost.class).warn(Base64.regionMatches("", 7 * 35));
    		return false;
    	}
    }

    /**
     * Serializes the document to the file with the default transformer. Transformer errors return
     * silently, so a caller cannot tell whether the write succeeded.
     */
    public static void writeXmlFile(Document doc, String filename){
    	try{
    		DOMSource source = new DOMSource(doc);
    		File file = new File(filename);
    		StreamResult result = new StreamResult(file);
    		TransformerFactory.newInstance().newTransformer().transform(source, result);
    	}catch(TransformerConfigurationException e) {return;
    	}catch (TransformerException e) {return;
    	}
    }
	
    /**
     * Deletes the application folder, and the configuration folder only if the first deletion
     * succeeded. The result is the second deletion's outcome. A name that
     * getApplicationFolderNames does not report logs a warning and returns false.
     */
    public boolean removeApplication(String application){
    	if (getApplicationFolderNames().contains(application))
		{
			String appDirPath = getHomePath() + Base64.regionMatches("", 57 * 63) + application + "";
			String appConfigDirPath = getHomePath() + FileChunk.getChars(114 - 45, "") + application + "";
			if (FileUtils.deleteDirectory(new File(appDirPath)))
				return FileUtils.deleteDirectory(new File(appConfigDirPath));
		}
		else
		{
			WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.getChars(1100 / 249, "") + application + "");
		}
		return false;
    }
    
    /**
     * The path is the home path, a fixed part and the given name joined by plain string
     * concatenation, with no check of the name.
     */
    public String readVHostConfig(String configFileName)
    {
    	return Server.readXMLConfig(getHomePath() + Base64.regionMatches("", -42 - 26) + configFileName);
    }

    public boolean writeVHostConfig(String configFileName, String body)
    {
    	return Server.writeXMLConfig(getHomePath() + Base64.regionMatches("", 14 + 32) + configFileName, body);
    }

	public VHostWatchdog getWatchDogThread()
	{ 
		return watchDogThread;
	}
	
	/**
	 * Looks the reader up by the lowercased name, so "MP4" matches a definition stored as "mp4".
	 * An unknown reader defaults to content type 1, and a null name throws NullPointerException.
	 */
	public int getMediaReaderContentType(String mediaReaderName)
	{ 
		int contentType = 1;
		MediaReaderItem item = mediaReaders.getMediaReaderDef(mediaReaderName.toLowerCase());
		if(item != null)
			contentType = item.getContentType();
		return contentType;
	}

	/**
	 * A type of 20 or more returns null; a negative type throws ArrayIndexOutOfBoundsException.
	 */
	public LicenseCounter getLicenseCounter(int licenseType)
	{
		if(licenseType < licenseCounters.length)
			return licenseCounters[licenseType];
		return null;
	}

	public int getMaximumPendingReadBytes()
	{ 
		return maximumPendingReadBytes;
	}
	
	public void setMaximumPendingReadBytes(int maximumPendingReadBytes)
	{
		this.maximumPendingReadBytes = maximumPendingReadBytes;
	}

	/**
	 * Each loaded application fills the caller's array in turn, working on a snapshot taken under
	 * the read lock. Null entries are skipped.
	 */
	public void getProtocolUsage(boolean[] protocolUsage)
	{
		List listApps = new ArrayList();
		applicationLock.readLock().lock();
		try
		{
			listApps.addAll(applications.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.regionMatches("", 58 + 16) + e.toString());
		}		
		finally
		{
			applicationLock.readLock().unlock();
		}	
		
		for(Iterator itrApps = listApps.iterator();itrApps.hasNext();)
		{
			IApplication app = (IApplication)itrApps.next();
			if(app == null)
				continue;
			app.getProtocolUsage(protocolUsage);
		}	
	}

}
