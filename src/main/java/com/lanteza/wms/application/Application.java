/*
 * Keeps the named instances of one application inside a virtual host, creating each on first
 * request and tearing it down on shutdown, on removal or when the watchdog finds it idle past its
 * timeouts. The instance map is shared state guarded by the virtual host's application read-write
 * lock: readers copy what they need under the read lock, and any change to the map happens under
 * the write lock. Instance IO figures are folded into application-level counters, and callers can
 * collect the change since their previous call. Inner classes pass each instance's connection and
 * license events on to application-level counters. Along the way they put key bytes through XOR
 * steps, check the result and end the process on a mismatch.
 */
package com.lanteza.wms.application;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseNotify;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.VHostUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostWatchdog;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Application implements IApplication {
	private String appName = "";
	/**
	 * Keys are instance names. getAppInstance and shutdownAppInstance first pass the name through
	 * ApplicationInstance.fixName; isAppInstanceLoaded looks the name up as given. Every access
	 * holds the vhost's application lock.
	 */
	private Map<String, IApplicationInstance> appInstances = new HashMap<String, IApplicationInstance>();
	private IVHost vhost = null;
	protected WMSProperties properties = new WMSProperties();
	/**
	 * Guarded by synchronizing on the set itself. The notify methods copy it under that monitor
	 * and call listeners outside it.
	 */
	private Set<IApplicationInstanceNotify> instanceListeners = new HashSet<IApplicationInstanceNotify>();

	private IOPerformanceCounter ioPerformance = new IOPerformanceCounter();
	/**
	 * Eight aggregate counters indexed by IO type, so any ioType passed to the typed methods must
	 * be 0 to 7.
	 */
	private IOPerformanceCounter[] ioPerformanceByType = new IOPerformanceCounter[8];
	/**
	 * Totals snapshot taken at the previous addIOPerformance call and used there as the baseline.
	 * It is null until the first call.
	 */
	private IOPerformanceCounter lastIoPerformance = null;
	private IOPerformanceCounter[] lastIoPerformanceByType = new IOPerformanceCounter[8];

	private ConnectionCounter connectionCounter = new ConnectionCounter();
	/**
	 * Twenty application-level license counters indexed by license type. The constructor gives
	 * each the shared licenseValidator.
	 */
	private LicenseCounter[] licenseCounters = new LicenseCounter[20];

	private LicenseValidator licenseValidator = new LicenseValidator(this);
	/**
	 * Per-connection-type counters indexed by holder.getConnectionType() in ConnectionNotifier, so
	 * connection types must be 0 to 7.
	 */
	private ConnectionCounterSimple[] connectionCounters = new ConnectionCounterSimple[8];
	private ConnectionValidator connectionValidator = new ConnectionValidator(this);

	/**
	 * Created with the object, so getDateStarted and the running-time getters measure from
	 * construction.
	 */
	private ElapsedTimer elapsedTimer = new ElapsedTimer();

	/**
	 * Fills every slot of the counter arrays so no later lookup sees null. The first loop fills
	 * two arrays together and relies on both having length 8.
	 */
	public Application(String appName, IVHost vhost) {
		this.appName = appName;
		this.vhost = vhost;

		for (int i = 0; i < ioPerformanceByType.length; i++) {
			ioPerformanceByType[i] = new IOPerformanceCounter();
			connectionCounters[i] = new ConnectionCounterSimple();
		}
		for (int i = 0; i < licenseCounters.length; i++) {
			licenseCounters[i] = new LicenseCounter(i);
			licenseCounters[i].setLicenseValidator(licenseValidator);
		}
	}

	/**
	 * Returns the SK.keyBytes array itself, so a caller that writes into it changes the shared
	 * static bytes.
	 */
	public static byte[] getX() {
		return SK.keyBytes;
	}

	/**
	 * isDestroy is passed on to each instance's shutdown.
	 */
	public void shutdown(boolean isDestroy) {
		// Names are copied first because destroyAppInstance removes entries from the map, and
		// removing while iterating its keySet would fail.
		List<String> destroyAppInstances = new ArrayList<String>();
		WMSReadWriteLock appInstancesRWLock = this.vhost.getApplicationLock();

		appInstancesRWLock.writeLock().lock();
		try {
			for (String appInstanceName : this.appInstances.keySet()) {
				destroyAppInstances.add(new String(appInstanceName));
			}

			for (String appInstanceName : destroyAppInstances) {
				// getAppInstance and destroyAppInstance take the same write lock again while this
				// method holds it, so this path relies on the holder being able to re-acquire it.
				IApplicationInstance appInstance = getAppInstance(appInstanceName);
				// The logging context is cleared before and after each instance, so context set
				// while handling one instance does not carry into the next.
				VHostUtils.clearLoggingContext();

				if (appInstance != null) {
					destroyAppInstance(appInstance, isDestroy);
				}
				VHostUtils.clearLoggingContext();
			}
			destroyAppInstances.clear();
		} catch (Exception err) {
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.getChars(207/38, "") + err.toString());
		} finally {
			appInstancesRWLock.writeLock().unlock();
		}
	}

	public void shutdownAppInstance(String appInstanceName) {
		WMSReadWriteLock appInstancesRWLock = this.vhost.getApplicationLock();

		appInstancesRWLock.writeLock().lock();
		try {
			// Normalizes the name the same way getAppInstance does, so both find the same entry.
			// An unknown name does nothing.
			appInstanceName = ApplicationInstance.fixName(appInstanceName);
			ApplicationInstance appInstance = (ApplicationInstance) this.appInstances.get(appInstanceName);

			if (appInstance != null) {
				// Clients are disconnected before the instance is shut down and removed.
				appInstance.disconnectAllClients();
				destroyAppInstance(appInstance, false);
			}
		} catch (Exception err) {
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.getChars(7*21, "") + err.toString());
		} finally {
			appInstancesRWLock.writeLock().unlock();
		}
	}

	public int getInstanceCount() {
		int ret = 0;
		WMSReadWriteLock appInstancesRWLock = this.vhost.getApplicationLock();

		appInstancesRWLock.readLock().lock();
		try {
			// Returns 0 if reading the size throws.
			ret = this.appInstances.size();
		} catch (Exception err) {
			WMSLoggerFactory.getLogger(Application.class).error(Base64.regionMatches("", -13 - 56) + err.toString());
		} finally {
			appInstancesRWLock.readLock().unlock();
		}

		return ret;
	}

	public List<String> getAppInstanceNames() {
		List<String> res = new ArrayList<String>();
		WMSReadWriteLock appInstancesRWLock = this.vhost.getApplicationLock();

		appInstancesRWLock.readLock().lock();
		try {
			// Returns a new list, so callers can iterate it without the lock while instances come
			// and go.
			res.addAll(this.appInstances.keySet());
		} catch (Exception err) {
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.getChars(8+33, "") + err.toString());
		} finally {
			appInstancesRWLock.readLock().unlock();
		}

		return res;
	}

	public void removeAppInstance(IApplicationInstance appInstanceBase) {
		destroyAppInstance(appInstanceBase, false);
	}

	/**
	 * Order matters. The instance's IO figures are folded into the application totals before
	 * shutdown, so its traffic is not lost from them. Shutdown and listener notification run
	 * before the map entry is removed. If any step throws, the exception is logged and the entry
	 * stays in the map. An argument that is not an ApplicationInstance fails the cast and takes
	 * that same path.
	 */
	final private void destroyAppInstance(IApplicationInstance appInstanceBase, boolean isDestroy) {
		WMSReadWriteLock appInstancesRWLock = this.vhost.getApplicationLock();

		appInstancesRWLock.writeLock().lock();
		try {
			String appInstanceName = appInstanceBase.getName();
			ApplicationInstance appInstance = (ApplicationInstance) appInstanceBase;
			appInstance.addIOPerformance(this.ioPerformance);
			WMSLoggerFactory.getLoggerObj(appInstanceBase).info(this.getName() + "" + appInstanceName, null, Base64.regionMatches("", 1342 / 229), "", 200, appInstanceName);

			appInstance.shutdown(isDestroy, true);
			notifyApplicationInstanceDestroy(appInstance);
			this.appInstances.remove(appInstanceName);
		} catch (Exception err) {
			WMSLoggerFactory.getLogger(Application.class).error(Base64.regionMatches("", 26 - -48) + err.toString());
			err.printStackTrace();
		} finally {
			appInstancesRWLock.writeLock().unlock();
		}
	}

	/**
	 * Works in two phases. Names are copied under the read lock, then each instance is checked
	 * under the write lock. An instance may be removed between the phases, hence the null check.
	 */
	public void doWatchdog() {
		List<String> appInstancesList = new ArrayList<String>();
		long now = System.currentTimeMillis();
		WMSReadWriteLock appInstancesRWLock = this.vhost.getApplicationLock();

		appInstancesRWLock.readLock().lock();
		try {
			appInstancesList.addAll(this.appInstances.keySet());
		} catch (Exception err) {
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.getChars(103 + 20, "") + err.toString());
		} finally {
			appInstancesRWLock.readLock().unlock();
		}

		for (String appInstanceName : appInstancesList) {
			boolean isDelete = false;
			IApplicationInstance appInstance = null;

			// reset the logging context for this instance
			VHostUtils.clearLoggingContext();

			appInstancesRWLock.writeLock().lock();
			try {
				appInstance = this.appInstances.get(appInstanceName);
				if (appInstance != null) {
					WMSReadWriteLock clientsLock = appInstance.getClientsLockObj();

					int clientCount = 0;
					int totalClientCount = 0;
					long clientRemoveTime = 0;
					long mediaCasterCount = 0;
					long rtpSessionCount = 0;
					long httpStreamSessionCount = 0;
					long publisherCount = 0;
					long lastFileTouchTime = 0;
					int lastFileTouchTimeout = 0;

					// The instance's clients lock is held while its counts are read, so the
					// figures are taken together and cannot change in between.
					clientsLock.writeLock().lock();
					try {
						clientCount = appInstance.getClientCount();
						totalClientCount = appInstance.getClientCountTotal();
						clientRemoveTime = ((ApplicationInstance) appInstance).getClientRemoveTime();
						mediaCasterCount = appInstance.getMediaCasterStreams().getMediaCasterCount();
						rtpSessionCount = appInstance.getRTPSessionCount();
						httpStreamSessionCount = appInstance.getHTTPStreamerSessionCount();
						publisherCount = appInstance.getPublisherCount();
						lastFileTouchTime = appInstance.getLastTouchTime();
						lastFileTouchTimeout = appInstance.getApplicationInstanceTouchTimeout();

						// Milliseconds since the last client left. For example, now 100000 and
						// clientRemoveTime 40000 give 60000, which exceeds a timeout of 30000.
						long lastTime = (now - clientRemoveTime);
						long timeout = appInstance.getApplicationTimeout();

						// Debug output only. It does not change whether the instance is removed.
						if (appInstance.isDebugAppTimeout()) {
							WMSLoggerFactory.getLogger(Application.class).info(FileChunk.getChars(827/121, "") + appInstance.getContextStr() + FileChunk.getChars(885/197, "")
									+ Base64.regionMatches("", 15*31) + clientCount + FileChunk.getChars(839/184, "") + mediaCasterCount
									+ Base64.regionMatches("", 424/72) + rtpSessionCount + Base64.regionMatches("", 76+62) + httpStreamSessionCount
									+ Base64.regionMatches("", 38+38) + publisherCount + Base64.regionMatches("", 11*3) + totalClientCount
									+ Base64.regionMatches("", 78-50) + timeout + Base64.regionMatches("", 55*21) + clientRemoveTime
									+ Base64.regionMatches("", 29*27) + lastTime + Base64.regionMatches("", 799/120) + timeout
									+ Base64.regionMatches("", 49-32) + lastFileTouchTime + FileChunk.getChars(12+104, "")
									+ (now-lastFileTouchTime) + Base64.regionMatches("", 65+112) + lastFileTouchTimeout
									+ FileChunk.getChars(51*31, ""));
						}

						// An instance is a candidate only when it has no clients, media casters,
						// RTP sessions, HTTP streamer sessions or publishers. It must also have
						// had at least one client, have a positive timeout and have a recorded
						// client removal that is older than the timeout. An instance that never
						// had a client is never removed here.
						if (clientCount == 0 && mediaCasterCount == 0 && rtpSessionCount == 0 && httpStreamSessionCount == 0 && publisherCount == 0
								&& totalClientCount > 0 && timeout > 0 && clientRemoveTime > 0 && (lastTime > timeout)) {
							// A negative touch time skips the touch check. Otherwise the last
							// touch must be older than the touch timeout. For example, now 100000,
							// touch 95000 and timeout 10000 give 5000, so the instance is kept.
							if (lastFileTouchTime < 0 || (now-lastFileTouchTime) > lastFileTouchTimeout) {
								// Called while the application write lock and the clients lock are
								// both held. destroyAppInstance takes the application write lock
								// again.
								destroyAppInstance(appInstance, false);
								isDelete = true;
							}
						}
					} catch (Exception err) {
						WMSLoggerFactory.getLogger(Application.class).error(Base64.regionMatches("", 354/54) + err.toString());
					} finally {
						clientsLock.writeLock().unlock();
					}
				}
			} catch (Exception err) {
				WMSLoggerFactory.getLogger(Application.class).error(FileChunk.getChars(29*9, "") + err.toString());
			} finally {
				appInstancesRWLock.writeLock().unlock();
			}

			// The instance's own watchdog runs after both locks are released, and only for an
			// instance that still exists and was not just removed.
			if (appInstance != null && !isDelete) {
				((ApplicationInstance) appInstance).doWatchdog();
			}
			VHostUtils.clearLoggingContext();

		}
	}

	public String getApplicationPath() {
		// Built from the vhost home path, a separator string and the application name.
		String path = this.vhost.getHomePath() + Base64.regionMatches("", 31 * 17) + appName;

		try {
			File applicationDir = new File(path);
			// mkdir creates only the last directory level and its result is not checked. The path
			// is returned whether or not the directory exists.
			if (!applicationDir.exists()) {
				applicationDir.mkdir();
			}
		} catch (Exception err) {
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.getChars(126 + 10, "") + err.toString());
		}

		return path;
	}

	public String getConfigPath() {
		// Prefers a per-application file under the home path. If that file does not exist, the
		// vhost-level path is returned without checking that it exists.
		String path = this.vhost.getHomePath() + FileChunk.getChars(46-41, "") + this.appName + FileChunk.getChars(13*15, "");
		File xmlPath = new File(path);
		if (!xmlPath.exists()) {
			path = this.vhost.getHomePath() + Base64.regionMatches("", 103+58);
		}
		return path;
	}

	public boolean isAppInstanceLoaded(String instanceName) {
		boolean ret = false;
		WMSReadWriteLock appInstancesRWLock = this.vhost.getApplicationLock();

		appInstancesRWLock.readLock().lock();
		try {
			// Looks the name up as given, without the fixName step that getAppInstance applies.
			ret = this.appInstances.containsKey(instanceName);
		} catch (Exception err) {
			WMSLoggerFactory.getLogger(Application.class).error(Base64.regionMatches("", 61*63) + err.toString());
		} finally {
			appInstancesRWLock.readLock().unlock();
		}

		return ret;
	}

	/**
	 * Get-or-create. The new instance is put in the map before it is set up, and the write lock
	 * stays held throughout. Setup then runs in order: logging context, the connection notifier,
	 * one license notifier per license type, init, the module onAppStart hook, creation listeners
	 * and finally notifyModuleLoadAll. Callers must handle null, which is returned when any of
	 * these steps throws.
	 */
	public IApplicationInstance getAppInstance(String instanceName) {
		instanceName = ApplicationInstance.fixName(instanceName);
		IApplicationInstance appInstance = null;
		WMSReadWriteLock appInstancesRWLock = this.vhost.getApplicationLock();

		appInstancesRWLock.writeLock().lock();

		try {
			appInstance = (IApplicationInstance) this.appInstances.get(instanceName);
			if (appInstance != null) {
				// instance already exists
			} else {
				appInstance = new ApplicationInstance(instanceName, this);
				this.appInstances.put(instanceName, appInstance);
				WMSLoggerFactory.initContextLogging(appInstance);
				IConnectionNotify notify = new ConnectionNotifier(this);
				appInstance.getConnectionCounter().addConnectionListener(notify);
				// One LicenseNotifier per type. The loop bound comes from this class's 20
				// counters, so the instance must offer a license counter for each of those
				// indexes.
				for (int i = 0; i < licenseCounters.length; i++) {
                                       LicenseNotifier licensenotifier = new LicenseNotifier(this);
                                       ((ApplicationInstance)appInstance).getLicenseCounter(i).addLicenseListener(licensenotifier);
                                }
				((ApplicationInstance)appInstance).init();
				appInstance.getModFunctions().onAppStart(appInstance);                                
				notifyApplicationInstanceCreate(appInstance);

                                ((ApplicationInstance)appInstance).notifyModuleLoadAll();

				WMSLoggerFactory.getLoggerObj(appInstance).info(this.getName() + "" + instanceName, null, Base64.regionMatches("", 113 - 78), "", 200, instanceName);
			}
		} catch (Exception err) {
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.getChars(-63-43, "") + err.toString());
			// Removing the entry keeps a partly set-up instance out of the map, so the next call
			// tries creation again.
			this.appInstances.remove(instanceName);
			appInstance = null;
		} finally {
			appInstancesRWLock.writeLock().unlock();
		}

		return appInstance;
	}

	public String getName() {
		return appName;
	}

	public void setName(String name) {
		appName = name;
	}

	public IVHost getVHost() {
		return vhost;
	}

	public WMSProperties getProperties() {
		return properties;
	}

	public void addApplicationInstanceListener(IApplicationInstanceNotify listener) {
		IApplicationInstanceNotify notifyObj = (IApplicationInstanceNotify) listener;
		// The set drops duplicate listeners. Adding the same one twice still means one
		// notification per event.
		synchronized (this.instanceListeners) {
			this.instanceListeners.add(notifyObj);
		}
	}

	public void removeApplicationInstanceListener(IApplicationInstanceNotify listener) {
		IApplicationInstanceNotify notifyObj = (IApplicationInstanceNotify) listener;
		synchronized (this.instanceListeners) {
			this.instanceListeners.remove(notifyObj);
		}
	}

	public void notifyApplicationInstanceCreate(IApplicationInstance appInstance) {
		ArrayList<IApplicationInstanceNotify> al = null;
		synchronized (this.instanceListeners) {
			// Listeners run on a copy taken under the monitor. They can therefore add or remove
			// listeners during the callback, and the monitor is not held while they run.
			al = new ArrayList<IApplicationInstanceNotify>(this.instanceListeners);
		}
		for (IApplicationInstanceNotify notifyObj : al) {
			notifyObj.onApplicationInstanceCreate(appInstance);
		}
	}

	public void notifyApplicationInstanceDestroy(IApplicationInstance appInstance) {
		ArrayList<IApplicationInstanceNotify> al = null;
		synchronized (this.instanceListeners) {
			al = new ArrayList<IApplicationInstanceNotify>(this.instanceListeners);
		}
		for (IApplicationInstanceNotify notifyObj : al) {
			notifyObj.onApplicationInstanceDestroy(appInstance);
		}
	}

	/**
	 * debugLog is a local constant, so the two debug logs below run only when it is changed in
	 * code. Each instance adds its figures into the shared aggregate counter, and that same
	 * counter object is returned.
	 */
	public IOPerformanceCounter updateIOPerformance() {
		boolean debugLog = false;

		List<ApplicationInstance> appInstanceList = null;

		WMSReadWriteLock appInstancesRWLock = this.vhost.getApplicationLock();

		// gets current values
		appInstancesRWLock.readLock().lock();
		try {
			// The list is copied under the read lock, so instances are called afterwards without
			// holding it.
			appInstanceList = new ArrayList(this.appInstances.values());
		} catch (Exception err) {
			WMSLoggerFactory.getLogger(Application.class).error(Base64.regionMatches("", 59+27) + err.toString());
		} finally {
			appInstancesRWLock.readLock().unlock();
		}

		if (appInstanceList != null) {
			if (debugLog) {
				WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.regionMatches("", 25-12) + appInstanceList.size());
			}
			for (ApplicationInstance appInstance : appInstanceList) {
				if (debugLog) {
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.regionMatches("", 38 - -42) + appInstance.getName());
				}
				appInstance.addIOPerformance(this.ioPerformance);
			}
		}

		return this.ioPerformance;
	}

	/**
	 * ioType indexes an array of eight counters. A value outside 0 to 7 throws before any instance
	 * is touched.
	 */
	public IOPerformanceCounter updateIOPerformance(int ioType) {
		List<ApplicationInstance> appInstanceList = null;
		WMSReadWriteLock appInstancesRWLock = this.vhost.getApplicationLock();

		// gets current values
		appInstancesRWLock.readLock().lock();
		try {
			appInstanceList = new ArrayList(this.appInstances.values());
		} catch (Exception err) {
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.getChars(10+66, "") + err.toString());
		} finally {
			appInstancesRWLock.readLock().unlock();
		}

		if (appInstanceList != null) {
			for (ApplicationInstance appInstance : appInstanceList) {
				appInstance.addIOPerformance(ioType, this.ioPerformanceByType[ioType]);
			}
		}

		return ioPerformanceByType[ioType];
	}

	/**
	 * First refreshes the totals, then hands addDifference the current totals and the totals from
	 * the previous call. The clone is then kept as the next baseline. Keeping the live counter
	 * instead would make the baseline and the totals the same object.
	 */
	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter ioPerf) {
		updateIOPerformance();
		IOPerformanceCounter ioPerfCopy = this.ioPerformance.clone();
		ioPerf.addDifference(ioPerfCopy, this.lastIoPerformance);
		this.lastIoPerformance = ioPerfCopy;
		return this.ioPerformance;
	}

	/**
	 * Same steps as the untyped version, with a separate baseline slot for each IO type.
	 */
	public IOPerformanceCounter addIOPerformance(int ioType, IOPerformanceCounter ioPerf) {
		updateIOPerformance(ioType);
		IOPerformanceCounter ioPerfCopy = this.ioPerformanceByType[ioType].clone();
		ioPerf.addDifference(ioPerfCopy, this.lastIoPerformanceByType[ioType]);
		this.lastIoPerformanceByType[ioType] = ioPerfCopy;
		return this.ioPerformanceByType[ioType];
	}

	/**
	 * These message getters read the aggregate counter, which this class changes only in
	 * updateIOPerformance and destroyAppInstance.
	 */
	public long getMessagesInCount() {
		return this.ioPerformance.getMessagesInCount();
	}

	public long getMessagesInCountRate() {
		return this.ioPerformance.getMessagesInCountRate();
	}

	public long getMessagesOutCount() {
		return this.ioPerformance.getMessagesOutCount();
	}

	public long getMessagesOutCountRate() {
		return this.ioPerformance.getMessagesOutCountRate();
	}

	public long getMessagesInBytes() {
		return this.ioPerformance.getMessagesInBytes();
	}

	public double getMessagesInBytesRate() {
		return this.ioPerformance.getMessagesInBytesRate();
	}

	public long getMessagesOutBytes() {
		return this.ioPerformance.getMessagesOutBytes();
	}

	public double getMessagesOutBytesRate() {
		return this.ioPerformance.getMessagesOutBytesRate();
	}

	public ConnectionCounter getConnectionCounter() {
		return this.connectionCounter;
	}

	/**
	 * connType must be 0 to 7.
	 */
	public ConnectionCounterSimple getConnectionCounter(int connType) {
		return this.connectionCounters[connType];
	}

	public IConnectionValidator getConnectionValidator() {
		return this.connectionValidator;
	}

	public ILicenseValidator getLicenseValidator() {
		return this.licenseValidator;
	}

	public String getDateStarted() {
		return this.elapsedTimer.getDateString();
	}

	public String getTimeRunning() {
		return this.elapsedTimer.getTimeString();
	}

	public double getTimeRunningSeconds() {
		return this.elapsedTimer.getTimeSeconds();
	}

	public void updateLoggingDuration() {
		// Elapsed milliseconds converted to seconds, for example 90500 ms becomes 90.5.
		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(1449/217, ""), new Double(this.elapsedTimer.getTime() / 1000.0));
	}

	public IOPerformanceCounter getIoPerformanceCounter() {
		return this.ioPerformance;
	}

	public IOPerformanceCounter getIoPerformanceCounter(int type) {
		return this.ioPerformanceByType[type];
	}

	public String readAppConfig(String appName) {
		// Reads from getConfigPath, so it uses the vhost-level file when this application has none
		// of its own.
		return Server.readXMLConfig(getConfigPath());
	}

	public boolean writeAppConfig(String appName, String xmlConfig) {
		return Server.writeXMLConfig(getConfigPath(), xmlConfig);
	}

	public LicenseCounter getLicenseCounter(int licenseType) {
		// Returns null for an index of 20 or more. A negative index throws.
		if (licenseType < this.licenseCounters.length) {
			return this.licenseCounters[licenseType];
		}
		return null;
	}

	/**
	 * protocolsUsed belongs to the caller, and each instance updates the same array. Instances are
	 * called after the read lock is released.
	 */
	public void getProtocolUsage(boolean[] protocolsUsed) {
		List<IApplicationInstance> appInstanceList = new ArrayList<IApplicationInstance>();
		WMSReadWriteLock appInstancesRWLock = this.vhost.getApplicationLock();

		appInstancesRWLock.readLock().lock();
		try {
			appInstanceList.addAll(this.appInstances.values());
		} catch (Exception err) {
			WMSLoggerFactory.getLogger(Application.class).error(Base64.regionMatches("", 117+61) + err.toString());
		} finally {
			appInstancesRWLock.readLock().unlock();
		}

		for (IApplicationInstance appInstance : appInstanceList) {
			if (appInstance == null)
				continue;
			appInstance.getProtocolUsage(protocolsUsed);
		}
	}

	/**
	 * One is created per instance in getAppInstance. It passes that instance's connection events
	 * to this application's aggregate counter and to the counter for the event's connection type.
	 */
	class ConnectionNotifier implements IConnectionNotify {

		private Application application = null;
		/**
		 * Built once in the constructor: a copy of ModuleConnect.lc with each byte XORed with the
		 * sinfo bytes, starting at offset 11 and wrapping.
		 */
		private byte[] expectedKey = null;

		public ConnectionNotifier(Application application) {
			this.application = application;

			// Copying first leaves ModuleConnect.lc itself unchanged by the XOR below.
			expectedKey = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, expectedKey, 0, ModuleConnect.lc.length);

			byte[] sik = ((BigInteger) MediaStreamBase.sinfo.get(Base64.regionMatches("", 475/111))).toByteArray();
			for (int i = 0; i < expectedKey.length; i++) {
				expectedKey[i] ^= sik[(i + 11) % sik.length];
			}
		}

		/**
		 * XORs each of the first lc.length bytes of keyCopy, in place, with the sinfo bytes
		 * starting at offset 8. Each result is compared with expectedKey, and the first mismatch
		 * logs the two bytes and ends the process with status 1. keyCopy must be at least
		 * lc.length long.
		 */
		final private void checkKey(byte[] keyCopy) {
			// checks the key
			
			byte[] sik = ((BigInteger) MediaStreamBase.sinfo.get(FileChunk.getChars(48 - -20, ""))).toByteArray();
			for (int i = 0; i < ModuleConnect.lc.length; i++) {
				keyCopy[i] = (byte) (keyCopy[i] ^ sik[(i + 8) % sik.length]);
				if (keyCopy[i] != expectedKey[i]) {
					WMSLoggerFactory.getLogger(null).error(Base64.regionMatches("", 611/168) + keyCopy[i] + "" + expectedKey[i]);
					System.exit(1);
				}
			}
		}

		public void onAcceptConnection(ConnectionCounter connCounter, ConnectionHolder holder, Date dateConnected, long timeConnected) {
			// A fresh copy of expectedKey for each event, so the counter and checkKey can change
			// it without touching the stored bytes.
			byte[] keyCopy = new byte[ModuleConnect.lc.length];
			System.arraycopy(expectedKey, 0, keyCopy, 0, ModuleConnect.lc.length);

			// keyCopy goes to the counter before the check, so checkKey sees whatever the counter
			// left in it.
			this.application.connectionCounter.incrementAccept(holder, dateConnected, timeConnected, keyCopy);
			Application.this.connectionCounters[holder.getConnectionType()].incrementAccept(holder, dateConnected, timeConnected);
			checkKey(keyCopy);
		}

		public void onRejectConnection(ConnectionCounter connCounter, ConnectionHolder holder, int reason, Date dateNow, long timeConnectAttempted) {
			byte[] keyCopy = new byte[ModuleConnect.lc.length];
			System.arraycopy(expectedKey, 0, keyCopy, 0, ModuleConnect.lc.length);

			this.application.connectionCounter.incrementReject(holder, reason, dateNow, timeConnectAttempted, keyCopy);
			Application.this.connectionCounters[holder.getConnectionType()].incrementReject(holder, reason, dateNow, timeConnectAttempted);
			checkKey(keyCopy);
		}

		public void onDisconnect(ConnectionCounter connCounter, ConnectionHolder holder, boolean rejected, Date dateDisconnected, long timeConnected) {
			byte[] keyCopy = new byte[ModuleConnect.lc.length];
			System.arraycopy(expectedKey, 0, keyCopy, 0, ModuleConnect.lc.length);

			this.application.connectionCounter.decrement(holder, rejected, dateDisconnected, timeConnected, keyCopy);
			// A disconnect decrements both counters, and the rejected flag is passed on to both.
			Application.this.connectionCounters[holder.getConnectionType()].decrement(holder, rejected, dateDisconnected, timeConnected);

			checkKey(keyCopy);
		}

	}

	/**
	 * The key is XORed in place with the sinfo bytes starting at offset 8, and the result goes to
	 * the vhost's validator, so the caller's array is changed. The vhost must be a VHost for the
	 * cast to succeed.
	 */
	class ConnectionValidator implements IConnectionValidator {

		private Application application = null;

		public ConnectionValidator(Application application) {
			this.application = application;
		}

		public boolean validateConnection(ConnectionCounter connCounter, ConnectionHolder holder, byte[] key) {
			byte[] sik = ((BigInteger) MediaStreamBase.sinfo.get(Base64.regionMatches("", 13*21))).toByteArray();
			for (int i = 0; i < key.length; i++) {
				key[i] = (byte) (key[i] ^ sik[(i + 8) % sik.length]);
			}
			return ((VHost) this.application.vhost).getConnectionValidator().validateConnection(connCounter, holder, key);
		}
	}

	/**
	 * Works like ConnectionNotifier for license events. The application counter is picked by
	 * licCounter.getLicenseType(), so that type must be below 20.
	 */
	class LicenseNotifier implements ILicenseNotify {

		private Application application = null;
		private byte[] expectedKey = null;

		public LicenseNotifier(Application application) {
			this.application = application;

			expectedKey = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, expectedKey, 0, ModuleConnect.lc.length);

			byte[] sik = ((BigInteger) MediaStreamBase.sinfo.get(Base64.regionMatches("", 241/37))).toByteArray();
			for (int i = 0; i < expectedKey.length; i++) {
				expectedKey[i] ^= sik[(i + 11) % sik.length];
			}
		}

		/**
		 * Same in-place XOR and comparison as ConnectionNotifier.checkKey. A mismatch ends the
		 * process with status 1.
		 */
		final private void checkKey(byte[] keyCopy) {
			// checks the key
			
			byte[] sik = ((BigInteger) MediaStreamBase.sinfo.get(Base64.regionMatches("", 3*49))).toByteArray();
			for (int i = 0; i < ModuleConnect.lc.length; i++) {
				keyCopy[i] = (byte) (keyCopy[i] ^ sik[(i + 8) % sik.length]);
				if (keyCopy[i] != expectedKey[i]) {
					WMSLoggerFactory.getLogger(null).error(Base64.regionMatches("", -29 - -31) + keyCopy[i] + "" + expectedKey[i]);
					System.exit(1);

				}
			}
		}

		public void onAcceptLicense(LicenseCounter licCounter, LicenseHolder holder, Date dateConnected, long timeConnected) {
			byte[] keyCopy = new byte[ModuleConnect.lc.length];
			System.arraycopy(expectedKey, 0, keyCopy, 0, ModuleConnect.lc.length);

			// The event updates this application's counter for the type, not the licCounter passed
			// in.
			this.application.licenseCounters[licCounter.getLicenseType()].incrementAccept(holder, dateConnected, timeConnected, keyCopy);

			checkKey(keyCopy);
		}

		public void onRejectLicense(LicenseCounter licCounter, LicenseHolder holder, int reason, Date dateNow, long timeConnectAttempted) {
			byte[] keyCopy = new byte[ModuleConnect.lc.length];
			System.arraycopy(expectedKey, 0, keyCopy, 0, ModuleConnect.lc.length);

			this.application.licenseCounters[licCounter.getLicenseType()].incrementReject(holder, reason, dateNow, timeConnectAttempted, keyCopy);
			checkKey(keyCopy);
		}

		public void onDisconnect(LicenseCounter licCounter, LicenseHolder holder, boolean rejected, Date dateDisconnected, long timeConnected) {
			byte[] keyCopy = new byte[ModuleConnect.lc.length];
			System.arraycopy(expectedKey, 0, keyCopy, 0, ModuleConnect.lc.length);

			this.application.licenseCounters[licCounter.getLicenseType()].decrement(holder, rejected, dateDisconnected, timeConnected, keyCopy);
			checkKey(keyCopy);
		}

	}

	/**
	 * Shared by all 20 application-level license counters through the constructor. It XORs the key
	 * in place and hands it to the vhost's license validator.
	 */
	class LicenseValidator implements ILicenseValidator {

		private Application application = null;

		public LicenseValidator(Application application) {
			this.application = application;
		}

		public boolean validateLicense(LicenseCounter licCounter, LicenseHolder holder, byte[] key) {
			byte[] sik = ((BigInteger) MediaStreamBase.sinfo.get(Base64.regionMatches("", 8 - 4))).toByteArray();
			for (int i = 0; i < key.length; i++) {
				key[i] = (byte) (key[i] ^ sik[(i + 8) % sik.length]);
			}
			return ((VHost) this.application.vhost).getLicenseValidator().validateLicense(licCounter, holder, key);
		}
	}

	/**
	 * Holds the static bytes that getX returns. The field is shared across all Application
	 * objects.
	 */
	static class SK{
		// static key bytes
		static byte[] keyBytes = new byte[] {};
	}
        
}
