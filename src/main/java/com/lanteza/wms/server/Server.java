/*
 * Runs the media server as a single process-wide object: startServer reads logging and Server.xml,
 * builds the handler and transport thread pools, starts the admin agent, starts every configured
 * vhost by binding a MINA SocketAcceptor for each of its host ports, and then opens the command
 * interface, shutdown hook and watchdog. Each vhost's connection and licence counters are mirrored
 * into server-wide totals by the ConnectionNotifier and LicenseNotifier attached in onNewVHost,
 * and every update carries a key built by expectedKey. The session trackers gather peak, accepted
 * and protocol-usage figures until getAndClear is called. stopServer tears things down in roughly
 * reverse order and releases waitForStop, and listeners receive lifecycle events 0 to 4 through
 * notifyServer.
 */
package com.lanteza.wms.server;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.RandomIdGenerator;
import com.lanteza.wms.admin.AdminAgent;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseNotify;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.commandinterface.CommandInterfaceCommandFactory;
import com.lanteza.wms.logging.ILogNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.transport.udp.UDPPortSharingManager;
import com.lanteza.wms.util.ServerUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostList;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.management.ManagementFactory;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.demux.DemuxingProtocolCodecFactory;
import org.apache.mina.transport.socket.nio.SocketAcceptor;
import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;

// the server: loads the vhosts, binds their host ports, runs the command interface and admin agent
public class Server implements IServer
{
	/**
	 * Set by the constructor with no locking, so getInstance returns null until a Server has been
	 * built and returns the most recent one after that.
	 */
	private static Server instance = null;
	public static ILogNotify logNotifier = null;

	private WMSProperties properties = new WMSProperties();
	private VHostList vhostList = new VHostList();
	private RandomIdGenerator clientIdGenerator = new RandomIdGenerator();
	private IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	/**
	 * There are eight categories, read with getIoPerformanceCounter(category) and indexed by
	 * holder.getConnectionType() in ConnectionNotifier, so any index outside 0..7 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private IOPerformanceCounter[] ioPerformanceCounters = new IOPerformanceCounter[8];
	private ConnectionCounter connectionCounter = new ConnectionCounter();
	private ConnectionCounterSimple[] connectionCounters = new ConnectionCounterSimple[8];
	/**
	 * There are twenty licence types, indexed by LicenseCounter.getLicenseType(), and
	 * licenseTrackers[i] always pairs with licenseCounters[i].
	 */
	private LicenseCounter[] licenseCounters = new LicenseCounter[20];
	private LicenseSessionTracker[] licenseTrackers = new LicenseSessionTracker[20];
	/**
	 * Its current array is filled by each vhost during doWatchdog and replaced on every
	 * getAndClear.
	 */
	private ProtocolUsageSessionTracker protocolUsageTracker = new ProtocolUsageSessionTracker();
	private ConnectionValidator connectionValidator = new ConnectionValidator();
	private LicenseValidator licenseValidator = new LicenseValidator();
	private List<IServerNotify> serverListeners = new ArrayList<IServerNotify>();
	private List<String> adminInterfaceObjectList = new ArrayList<String>();
	/**
	 * Stays null until setDynamicLogProperties is called.
	 */
	private Properties dynamicLogProperties = null;
	private Set<String> dynamicLogContexts = new HashSet<String>();
	private String[] userAgents = null;
	private JMXRemoteConfig jmxRemoteConfig = new JMXRemoteConfig();
	private CommandInterfaceCommandHandler commandInterfaceCommandHandler = new CommandInterfaceCommandHandler();
	private HostPort commandInterfaceHostPort = null;
	private SocketAcceptor commandInterfaceAcceptor = null;
	/**
	 * Maps a vhost name to the acceptors bound for it here. All access locks the map itself, and
	 * stopVHost removes the entry.
	 */
	private Map<String, List<SocketAcceptor>> hostPortAcceptors = new HashMap<String, List<SocketAcceptor>>();
	private UDPPortManager udpPortManager = new UDPPortManager();
	private UDPPortSharingManager udpPortSharingManager = new UDPPortSharingManager();
	private AdminAgent adminAgent = null;
	private ThreadPool handlerThreadPool = null;
	private ThreadPool transportThreadPool = null;
	/**
	 * The constructor sets a default for each pool size. A setter only has an effect if it is
	 * called before startServer, because the pools are built there with these values.
	 */
	private int coreHandlerPoolSize = 0;
	private int coreTransportPoolSize = 0;
	private ServerWatchdog watchdog = null;
	private ServerShutdownHook shutdownHook = null;
	/**
	 * All three GUIDs are new for each Server object and are not saved anywhere.
	 */
	private String serverGUID = UUID.randomUUID().toString();
	private String sessionGUID = UUID.randomUUID().toString();
	private String adminGUID = UUID.randomUUID().toString();
	/**
	 * Becomes true only on the last step of startServer. stopServer tests it and clears it under
	 * stopLock, so only one stop goes ahead.
	 */
	private boolean running = false;
	/**
	 * Taken when the object is built and used by updateLoggingDuration.
	 */
	private long startTime = System.currentTimeMillis();
	/**
	 * Makes the stop claim in stopServer happen once, and is the monitor that waitForStop waits
	 * on.
	 */
	private Object stopLock = new Object();

	public Server()
	{
		instance = this;
		// Each pool gets at least 2 threads: on 1 processor both sizes are 2, and on 8 processors
		// both are 8.
		int procs = Runtime.getRuntime().availableProcessors();
		coreHandlerPoolSize = Math.max(2, procs);
		coreTransportPoolSize = Math.max(2, procs);
		// The loop bound comes from ioPerformanceCounters but also fills connectionCounters, so
		// the two arrays must keep the same length.
		for (int i = 0; i < ioPerformanceCounters.length; i++)
		{
			ioPerformanceCounters[i] = new IOPerformanceCounter();
			connectionCounters[i] = new ConnectionCounterSimple();
		}
		// The same holds here: licenseTrackers must be as long as licenseCounters.
		for (int i = 0; i < licenseCounters.length; i++)
		{
			licenseCounters[i] = new LicenseCounter(i);
			// Every server-level licence counter shares this server's LicenseValidator.
			licenseCounters[i].setLicenseValidator(licenseValidator);
			licenseTrackers[i] = new LicenseSessionTracker();
		}
	}

	public static Server getInstance()
	{
		return instance;
	}

	// start: config, pools, vhosts with their host ports, command interface, admin agent, watchdog
	public void startServer()
	{
		// Registers the server with VHostSingleton before any vhost is created, so that vhosts
		// made later can reach it.
		VHostSingleton.setServer(this);
		File logConfig = new File(Bootstrap.getServerHome(2) + File.separatorChar + "conf" + File.separatorChar + "log4j.properties");
		// If log4j.properties is missing, logging is left uninitialised and no error is raised.
		if (logConfig.exists())
			WMSLoggerFactory.initializeLogging(logConfig.toURI().toString());
		// onServerCreate fires after logging is set up but before Server.xml is read.
		notifyServer(0);
		String configFile = Bootstrap.getServerHome(2) + File.separatorChar + "conf" + File.separatorChar + "Server.xml";
		// A missing Server.xml is not an error; the defaults from the constructor and field
		// initialisers stay in place.
		if (new File(configFile).exists())
			ServerUtils.loadConfigFile(this, new File(configFile).toURI().toString());
		// Runs after the config load so that properties set in Server.xml reach the id generator.
		clientIdGenerator.init(properties);
		// Only listeners that implement IServerNotify2 receive onServerConfigLoaded.
		notifyServer(1);

		// The pools must exist before any vhost starts, because bindHostPort takes its executor
		// from transportThreadPool.
		handlerThreadPool = new ThreadPool(null, "Handler");
		handlerThreadPool.init(coreHandlerPoolSize);
		transportThreadPool = new ThreadPool(null, "Transport");
		transportThreadPool.init(coreTransportPoolSize);
		udpPortSharingManager.init(this);

		// the admin agent's MBeans go to the platform MBean server
		org.apache.commons.modeler.Registry.getRegistry(null, null).setMBeanServer(ManagementFactory.getPlatformMBeanServer());
		adminAgent = new AdminAgent(this, vhostList);
		adminAgent.start(jmxRemoteConfig);

		// Starts every vhost named in the loaded config; startVHost skips any name that is already
		// running.
		vhostList.loadConfig();
		for (String vhostName : vhostList.getVHostNames())
			startVHost(vhostName);

		// The commands are loaded before the interface binds, so no request arrives at an empty
		// handler.
		CommandInterfaceCommandFactory.loadCommands(commandInterfaceCommandHandler);
		startCommandInterface();

		shutdownHook = new ServerShutdownHook(this);
		Runtime.getRuntime().addShutdownHook(shutdownHook);
		watchdog = new ServerWatchdog(this, 1000);
		// As a daemon thread the watchdog does not keep the JVM alive.
		watchdog.setDaemon(true);
		watchdog.start();
		// Set last, so if an earlier step throws, running stays false and stopServer returns
		// without doing anything.
		running = true;
		notifyServer(2);
	}

	// stop: unbind and shut down every vhost, then the rest; wakes waitForStop
	public void stopServer()
	{
		// The test and the clear happen under one lock, so concurrent callers cannot both run the
		// teardown.
		synchronized (stopLock)
		{
			if (!running)
				return;
			running = false;
		}
		notifyServer(3);
		// Uses the vhosts that are actually running in VHostSingleton, not the configured list.
		for (Object vhostName : VHostSingleton.getVHostNames())
			stopVHost((String)vhostName);
		if (commandInterfaceAcceptor != null)
			commandInterfaceAcceptor.unbindAll();
		if (watchdog != null)
			watchdog.halt();
		udpPortSharingManager.shutdown();
		if (adminAgent != null)
			adminAgent.shutdown();
		// The pools are stopped only after every acceptor has been unbound.
		if (handlerThreadPool != null)
			handlerThreadPool.terminate();
		if (transportThreadPool != null)
			transportThreadPool.terminate();
		notifyServer(4);
		// running is already false, so threads woken here leave the loop in waitForStop.
		synchronized (stopLock)
		{
			stopLock.notifyAll();
		}
	}

	public void waitForStop() throws InterruptedException
	{
		synchronized (stopLock)
		{
			// The while loop covers spurious wakeups. If the server never started, it returns at
			// once.
			while (running)
				stopLock.wait();
		}
	}

	public boolean isRunning()
	{
		return running;
	}

	/**
	 * Event codes: 0 create, 1 config loaded, 2 init, 3 shutdown start, 4 shutdown complete.
	 */
	private void notifyServer(int event)
	{
		List<IServerNotify> listeners;
		synchronized (serverListeners)
		{
			// The list is copied under the lock, so listeners are called without holding it and
			// the loop never sees the list change.
			listeners = new ArrayList<IServerNotify>(serverListeners);
		}
		for (IServerNotify listener : listeners)
		{
			switch (event)
			{
				case 0: listener.onServerCreate(this); break;
				case 1:
					if (listener instanceof IServerNotify2)
						((IServerNotify2)listener).onServerConfigLoaded(this);
					break;
				case 2: listener.onServerInit(this); break;
				case 3: listener.onServerShutdownStart(this); break;
				case 4: listener.onServerShutdownComplete(this); break;
			}
		}
	}

	private void startCommandInterface()
	{
		// Does nothing unless setCommandInterfaceHostPort has supplied a host port.
		if (commandInterfaceHostPort == null)
			return;
		try
		{
			DemuxingProtocolCodecFactory codec = new DemuxingProtocolCodecFactory();
			codec.register(CommandInterfaceRequestDecoder.class);
			codec.register(CommandInterfaceRequestEncoder.class);
			SocketAcceptorConfig config = new SocketAcceptorConfig();
			config.setReuseAddress(true);
			config.getFilterChain().addLast("codec", new ProtocolCodecFilter(codec));
			commandInterfaceAcceptor = new SocketAcceptor();
			// A bind failure is caught and logged, and the server runs on without a command
			// interface.
			commandInterfaceAcceptor.bind(new InetSocketAddress(commandInterfaceHostPort.getAddress(), commandInterfaceHostPort.getPort()), new CommandInterface(this), config);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("command interface: " + e.toString());
		}
	}

	public VHostList getVHostList() { return vhostList; }

	public void reloadVHostConfig()
	{
		vhostList.reloadConfig();
	}

	public boolean isVHostRunning(String vhostName)
	{
		// Counts a vhost as running only when VHostSingleton holds it, whatever the config says.
		return VHostSingleton.getVHostNames().contains(vhostName);
	}

	public void startVHost(String vhostName)
	{
		VHostItem item = vhostList.getVHostMap().get(vhostName);
		// Names that are not configured, and vhosts that are already running, are ignored without
		// any message.
		if (item == null || isVHostRunning(vhostName))
			return;
		VHost vhost = (VHost)VHostSingleton.getInstance(vhostName, true);
		// The connection limit is applied before VHostSingleton.init sets the vhost up from its
		// config directory.
		vhost.setConnectionLimit(item.getConnectionLimit());
		VHostSingleton.init(vhostName, item.getConfigDir());
		for (HostPort hostPort : vhost.getHostPortsList().getHostPorts())
			bindHostPort(vhost, hostPort);
	}

	private void bindHostPort(VHost vhost, HostPort hostPort)
	{
		try
		{
			// Each acceptor uses the host port's processor count and the shared transport pool, so
			// startServer must have created that pool.
			SocketAcceptor acceptor = new SocketAcceptor(hostPort.getProcessorCount(), transportThreadPool.getExecutor());
			SocketAcceptorConfig config = new SocketAcceptorConfig();
			config.setReuseAddress(true);
			// Runs after setReuseAddress, so the host port can change that setting. The codec
			// filter is then added at the end of the chain.
			hostPort.configureSocketAcceptor(config);
			config.getFilterChain().addLast("codec", new ProtocolCodecFilter(new RtmpServerProtocolCodecFactory()));
			ServerHandler handler = new ServerHandler(vhost.getName(), false, hostPort, this);
			acceptor.bind(new InetSocketAddress(hostPort.getAddress(), hostPort.getPort()), handler, config);
			// The acceptor is registered with the vhost and also recorded in hostPortAcceptors, so
			// stopVHost can unbind it either way.
			vhost.addAcceptor(hostPort, acceptor, handler);
			synchronized (hostPortAcceptors)
			{
				hostPortAcceptors.computeIfAbsent(vhost.getName(), k -> new ArrayList<SocketAcceptor>()).add(acceptor);
			}
			// Runs only after a successful bind. On failure the host port keeps its earlier
			// suspended state.
			hostPort.setSuspended(false);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error(vhost.getName() + " " + hostPort + ": " + e.toString());
		}
	}

	public void stopVHost(String vhostName)
	{
		IVHost vhost = VHostSingleton.getInstance(vhostName);
		try
		{
			// Steps are skipped when the instance is null or not a VHost. Errors are logged so
			// that the acceptor unbinding and shutdown below still run.
			if (vhost instanceof VHost)
				((VHost)vhost).unbindAllHostPorts();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error(vhostName + ": " + e.toString());
		}
		// the vhost's acceptor map may not hand back its acceptors: unbind the ones bound here
		List<SocketAcceptor> acceptors;
		synchronized (hostPortAcceptors)
		{
			acceptors = hostPortAcceptors.remove(vhostName);
		}
		if (acceptors != null)
			for (SocketAcceptor acceptor : acceptors)
				acceptor.unbindAll();
		// Shutdown comes after all unbinding, so no new connections reach a vhost that is shutting
		// down.
		VHostSingleton.shutdown(vhostName);
	}

	// called by VHostSingleton for each new vhost: hang the server counters on its counters
	public void onNewVHost(VHost vhost)
	{
		vhost.setServer(this);
		// Every vhost gets its own notifier objects, one connection listener and one licence
		// listener for each of the twenty licence types, and each feeds the shared server totals.
		vhost.getConnectionCounter().addConnectionListener(new ConnectionNotifier());
		for (int i = 0; i < licenseCounters.length; i++)
			vhost.getLicenseCounter(i).addLicenseListener(new LicenseNotifier());
	}

	public void doWatchdog()
	{
		// Each running vhost writes its protocol usage into the tracker's current array, which
		// getAndClear swaps out, so the flags cover one report period.
		for (Object vhostName : VHostSingleton.getVHostNames())
		{
			IVHost vhost = VHostSingleton.getInstance((String)vhostName);
			if (vhost != null)
				vhost.getProtocolUsage(protocolUsageTracker.current);
		}
	}

	public void updateLoggingDuration()
	{
		// Reports seconds since the object was built; for example, 90500 ms gives 90.5.
		WMSLoggerFactory.putGlobalLogValue("server-duration", new Double((System.currentTimeMillis() - startTime) / 1000.0));
	}

	public WMSProperties getProperties() { return properties; }
	public RandomIdGenerator getClientIdGenerator() { return clientIdGenerator; }
	public IOPerformanceCounter getIoPerformanceCounter() { return ioPerformanceCounter; }
	public IOPerformanceCounter getIoPerformanceCounter(int category) { return ioPerformanceCounters[category]; }
	public ConnectionCounter getConnectionCounter() { return connectionCounter; }
	public ConnectionCounterSimple getConnectionCounter(int category) { return connectionCounters[category]; }
	public LicenseCounter getLicenseCounter(int licenseType) { return licenseCounters[licenseType]; }
	public LicenseSessionTracker getLicenseTracker(int licenseType) { return licenseTrackers[licenseType]; }
	public ProtocolUsageSessionTracker getProtocolUsageTracker() { return protocolUsageTracker; }
	public IConnectionValidator getConnectionValidator() { return connectionValidator; }
	public ILicenseValidator getLicenseValidator() { return licenseValidator; }
	public List<String> getAdminInterfaceObjectList() { return adminInterfaceObjectList; }
	public JMXRemoteConfig getJmxRemoteConfig() { return jmxRemoteConfig; }
	public CommandInterfaceCommandHandler getCommandInterfaceCommandHandler() { return commandInterfaceCommandHandler; }
	public void setCommandInterfaceHostPort(HostPort hostPort) { this.commandInterfaceHostPort = hostPort; }
	public UDPPortManager getUDPPortManager() { return udpPortManager; }
	public UDPPortSharingManager getUDPPortSharingManager() { return udpPortSharingManager; }
	public ThreadPool getHandlerThreadPool() { return handlerThreadPool; }
	public ThreadPool getTransportThreadPool() { return transportThreadPool; }
	public int getCoreHandlerPoolSize() { return coreHandlerPoolSize; }
	/**
	 * Only takes effect when called before startServer, which builds the pool.
	 */
	public void setCoreHandlerPoolSize(int size) { this.coreHandlerPoolSize = size; }
	public int getCoreTransportPoolSize() { return coreTransportPoolSize; }
	public void setCoreTransportPoolSize(int size) { this.coreTransportPoolSize = size; }
	public String[] getUserAgents() { return userAgents; }
	public void setUserAgents(String[] userAgents) { this.userAgents = userAgents; }
	public String getServerGUID() { return serverGUID; }
	public String getSessionGUID() { return sessionGUID; }
	public String getAdminGUID() { return adminGUID; }
	public Properties getDynamicLogProperties() { return dynamicLogProperties; }
	public void setDynamicLogProperties(Properties props) { this.dynamicLogProperties = props; }

	// false the first time only: each log context is set up once
	public synchronized boolean isDynamicLogContextLoaded(String key)
	{
		// Set.add returns false for a key already present: the first call with a key returns
		// false, and later calls return true.
		return !dynamicLogContexts.add(key);
	}

	public void addServerListener(IServerNotify listener)
	{
		synchronized (serverListeners)
		{
			// Listeners are not de-duplicated, so one added twice is called twice. A listener
			// added late misses events that have already fired.
			serverListeners.add(listener);
		}
	}

	public synchronized void registerLiveStreamTranscoder(ILiveStreamTranscoder transcoder, byte[] key)
	{
	}

	public synchronized void unregisterLiveStreamTranscoder(ILiveStreamTranscoder transcoder, byte[] key)
	{
	}

	public static String readXMLConfig(String path)
	{
		try
		{
			File file = new File(path);
			// The length is cast to int and the loop reads until the buffer is full or the stream
			// ends. If the file shrinks while it is read, the trailing bytes stay zero.
			byte[] data = new byte[(int)file.length()];
			FileInputStream in = new FileInputStream(file);
			try
			{
				int pos = 0;
				while (pos < data.length)
				{
					int len = in.read(data, pos, data.length - pos);
					if (len < 0)
						break;
					pos += len;
				}
			}
			finally
			{
				in.close();
			}
			return new String(data, "UTF-8");
		}
		catch (Exception e)
		{
			// Any failure, such as a missing file, is logged and the method returns null.
			WMSLoggerFactory.getLogger(Server.class).error(path + ": " + e.toString());
		}
		return null;
	}

	public static boolean writeXMLConfig(String path, String body)
	{
		try
		{
			// Creates or truncates the file. A failure is logged and the method returns false.
			FileOutputStream out = new FileOutputStream(path);
			try
			{
				out.write(body.getBytes("UTF-8"));
			}
			finally
			{
				out.close();
			}
			return true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error(path + ": " + e.toString());
		}
		return false;
	}

	// licence text decoding: none ships, so nothing is decoded
	public static String fS(byte[] key, String data)
	{
		return data;
	}

	// an entered licence key: none is accepted
	public static boolean decodeSS(String key)
	{
		return false;
	}

	private static boolean hasLicense()
	{
		// True only when MediaStreamBase.sinfo exists and holds at least one entry.
		return MediaStreamBase.sinfo != null && !MediaStreamBase.sinfo.isEmpty();
	}

	private static byte[] mask()
	{
		// Gives the two's-complement bytes of the BigInteger held in sinfo, so callers need sinfo
		// to be set.
		return ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
	}

	// server end of the validator chain: refuses while there is no licence information
	class ConnectionValidator implements IConnectionValidator
	{
		public boolean validateConnection(ConnectionCounter counter, ConnectionHolder holder, byte[] key)
		{
			// The counter, holder and key are ignored; the result depends only on hasLicense.
			return hasLicense();
		}
	}

	class LicenseValidator implements ILicenseValidator
	{
		public boolean validateLicense(LicenseCounter counter, LicenseHolder holder, byte[] key)
		{
			return hasLicense();
		}
	}

	// the key a counter expects, as the application and vhost notifiers build it
	private static byte[] expectedKey()
	{
		// Works on a copy, so ModuleConnect.lc itself is never changed, and each call returns a
		// new array.
		byte[] key = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, key, 0, key.length);
		byte[] m = mask();
		for (int i = 0; i < key.length; i++)
			key[i] ^= m[(i + 11) % m.length];
		return key;
	}

	/**
	 * Mirrors each vhost connection event into the server total, which takes a key, and into the
	 * per-type simple counter chosen by holder.getConnectionType().
	 */
	class ConnectionNotifier implements IConnectionNotify
	{
		public void onAcceptConnection(ConnectionCounter counter, ConnectionHolder holder, Date date, long timeMilliseconds)
		{
			connectionCounter.incrementAccept(holder, date, timeMilliseconds, expectedKey());
			connectionCounters[holder.getConnectionType()].incrementAccept(holder, date, timeMilliseconds);
		}

		public void onRejectConnection(ConnectionCounter counter, ConnectionHolder holder, int reason, Date date, long timeMilliseconds)
		{
			connectionCounter.incrementReject(holder, reason, date, timeMilliseconds, expectedKey());
			connectionCounters[holder.getConnectionType()].incrementReject(holder, reason, date, timeMilliseconds);
		}

		public void onDisconnect(ConnectionCounter counter, ConnectionHolder holder, boolean complete, Date date, long timeMilliseconds)
		{
			connectionCounter.decrement(holder, complete, date, timeMilliseconds, expectedKey());
			connectionCounters[holder.getConnectionType()].decrement(holder, complete, date, timeMilliseconds);
		}
	}

	class LicenseNotifier implements ILicenseNotify
	{
		public void onAcceptLicense(LicenseCounter counter, LicenseHolder holder, Date date, long timeMilliseconds)
		{
			// The tracker reads the server counter's current value after the counter has changed,
			// so its peak reflects all vhosts together. Only accepts raise the accepted count.
			int type = counter.getLicenseType();
			licenseCounters[type].incrementAccept(holder, date, timeMilliseconds, expectedKey());
			licenseTrackers[type].update(licenseCounters[type].getCurrent(), true);
		}

		public void onRejectLicense(LicenseCounter counter, LicenseHolder holder, int reason, Date date, long timeMilliseconds)
		{
			int type = counter.getLicenseType();
			licenseCounters[type].incrementReject(holder, reason, date, timeMilliseconds, expectedKey());
			licenseTrackers[type].update(licenseCounters[type].getCurrent(), false);
		}

		public void onDisconnect(LicenseCounter counter, LicenseHolder holder, boolean complete, Date date, long timeMilliseconds)
		{
			int type = counter.getLicenseType();
			licenseCounters[type].decrement(holder, complete, date, timeMilliseconds, expectedKey());
			licenseTrackers[type].update(licenseCounters[type].getCurrent(), false);
		}
	}

	// hands the check bytes back XORed with the input key, as SubCL expects of every tracker
	static void applyInputKey(byte[] bytes)
	{
		byte[] inputKey = mask();
		for (int i = 0; i < bytes.length; i++)
			bytes[i] ^= inputKey[(i + 6) % inputKey.length];
	}

	// licensed sessions of one type since the last report: {peak, accepted, current}
	public static class LicenseSessionTracker
	{
		private long peak = 0;
		private long accepted = 0;
		private long current = 0;

		/**
		 * peak only rises here: current values 3, then 5, then 2 leave peak at 5 and current at 2.
		 */
		synchronized void update(long current, boolean accept)
		{
			this.current = current;
			if (current > peak)
				peak = current;
			if (accept)
				accepted++;
		}

		public synchronized long[] getAndClear(byte[] checkBytes)
		{
			// Alters checkBytes in place before taking the snapshot.
			applyInputKey(checkBytes);
			long[] ret = new long[] {peak, accepted, current};
			// peak resets to the sessions still open, not to zero. With peak 5, accepted 7 and
			// current 2, the call returns {5, 7, 2} and leaves peak at 2 and accepted at 0.
			peak = current;
			accepted = 0;
			return ret;
		}
	}

	// protocols used since the last report: [0] the last report, [1] now
	public static class ProtocolUsageSessionTracker
	{
		private boolean[] last = new boolean[11];
		/**
		 * Package-private so that doWatchdog can hand the live array to each vhost. The meaning of
		 * its 11 slots is set by getProtocolUsage.
		 */
		boolean[] current = new boolean[11];

		public synchronized boolean[][] getAndClear(byte[] checkBytes)
		{
			applyInputKey(checkBytes);
			// The arrays returned are the live objects. ret[1] becomes the next call's ret[0], so
			// a caller that changes it changes the next report.
			boolean[][] ret = new boolean[][] {last, current};
			last = current;
			current = new boolean[11];
			return ret;
		}
	}
}
