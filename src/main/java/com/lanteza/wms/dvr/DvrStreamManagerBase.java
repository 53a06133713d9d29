/*
 * Keeps the DVR stream stores for one live stream and drives recording, archive loading and
 * deletion, and the repeater message log. init merges packetizer, store and application DVR
 * properties, resolves the storage directory and whether this instance records, sets up HLS and
 * PlayReady encryption, and then checks storage, in that order. Stores sit in a TreeMap keyed by
 * the version parsed from each store name, so the highest version is the last key. Chunks and
 * metadata passed to storeChunks and storeOnMetadata start recording on demand and go to the
 * recording store, and listeners are notified from snapshot copies. Repeater calls append holders
 * with consecutive sequence numbers, which readers fetch from a given sequence onward.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.dvr.impl.DvrEncryptionInfoDelegateFactory;
import com.lanteza.wms.dvr.impl.DvrManifestDebugUtils;
import com.lanteza.wms.dvr.impl.DvrRepeaterStreamStore;
import com.lanteza.wms.dvr.io.DvrFileSystemFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.dvr.io.manifest.DvrManifestReader;
import com.lanteza.wms.dvr.model.DvrStoreItem;
import com.lanteza.wms.dvr.model.DvrStoreList;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolder;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Level;

/**
 * Subclasses must implement constructStreamStore; every other store lifecycle step (registration,
 * init, notification, removal) is handled here around that factory call.
 */
public abstract class DvrStreamManagerBase extends LiveStreamPacketizerBase implements IDvrStreamManager
{
	private static final Class<DvrStreamManagerBase> selfClass = DvrStreamManagerBase.class;

	/**
	 * Per-instance debug switches; initProperties overwrites both from properties, so checks made
	 * in init before that call see the initial values.
	 */
	protected boolean debugMethods = false;
	protected boolean debugRepeater = false;
	/**
	 * Static, so these two switches are shared by every manager in the JVM; nothing in this class
	 * assigns them.
	 */
	protected static boolean debugStoreNotifications = false;
	protected static boolean debugRecordingNotifications = false;

	/**
	 * recordingStore is only ever set on recorders (see setRecordingStreamStore); streamingStore
	 * is the store handed to repeater clients and may outlive a stopped recording.
	 */
	protected IDvrStreamStore recordingStore = null;
	protected IDvrStreamStore streamingStore = null;
	/**
	 * Keyed by store version so that lastKey() yields the highest version; the getters read it
	 * under the instance monitor.
	 */
	protected TreeMap<Integer, IDvrStreamStore> streams = new TreeMap<Integer, IDvrStreamStore>();
	/**
	 * Both listener lists are copied under their own monitor before each notification, so
	 * listeners run without any lock held.
	 */
	protected List<IDvrStoreListener> dvrStoreListeners = new ArrayList<IDvrStoreListener>();
	protected List<IDvrRecordingListener> dvrRecordingListeners = new ArrayList<IDvrRecordingListener>();

	/**
	 * These initial values are placeholders: init replaces the storage directory and archive
	 * strategy, and initProperties replaces every class-name field with the configured value or an
	 * empty string.
	 */
	protected String dvrStorageDirectory = FileChunk.getChars(13-5, "");
	protected String archiveStrategy = Base64.regionMatches("", 821 / 154);
	protected int dvrWindowSeconds = 0;
	/**
	 * Lower bound of 3 is enforced in initProperties; smaller configured values are raised back to
	 * 3.
	 */
	protected int dvrMinimumAvailableChunks = 3;
	protected String chunkReaderClass = Base64.regionMatches("", 21 * 39);
	protected String chunkWriterClass = Base64.regionMatches("", -47 - -1);
	protected String dvrFileSystemClass = Base64.regionMatches("", 1137 / 207);
	protected String manifestPersisterClass = Base64.regionMatches("", 88 + 17);
	protected String manifestWriterClass = Base64.regionMatches("", -64 - 35);
	protected String manifestReaderClass = FileChunk.getChars(16 + 41, "");
	protected String chunkMemoryCacheClass = Base64.regionMatches("", 41 - -32);
	protected String dvrRecordingsLoaderClass = Base64.regionMatches("", 63 + 15);
	/**
	 * Consulted by startRecording to pick an existing store to record into and to decide which
	 * other stores to delete.
	 */
	protected IDvrStreamVersionHandler streamVersionHandler = new DefaultDvrStreamVersionHandler();
	protected int nextVersion = 0;

	/**
	 * Guards repeaterHolders, repeaterSequence and the call to recordingStore.reset(); it is a
	 * different monitor from the instance monitor used for the store map.
	 */
	protected Object lock = new Object();
	/**
	 * Next sequence number for a repeater holder; every append takes the current value and then
	 * increments it under lock, so sequences in repeaterHolders are consecutive.
	 */
	private long repeaterSequence = 0;
	/**
	 * Append-only in this class; getRepeaterItemsDvr relies on the consecutive sequences to turn a
	 * sequence number into a list index.
	 */
	private List<DvrRepeaterHolder> repeaterHolders = new ArrayList<DvrRepeaterHolder>();

	protected boolean isRecorder;
	protected DvrStoreItem dvrStoreItem;
	protected LiveStreamPacketizerItem packItem;
	protected String storeItemName;
	protected boolean hasStorage;

	/**
	 * encLock guards replacement of cupertinoEncInfo; nextChunkId counts storeChunks calls and is
	 * the value handed to rotateEncryptionKeys.
	 */
	protected Object encLock = new Object();
	protected int nextChunkId = 0;

	protected String dvrEncryptionRepeaterSharedSecret = null;
	//HLS encryption
	protected CupertinoEncInfo cupertinoEncInfo = null;
	protected String cupertinoEncryptionBaseURL = null;
	protected boolean cupertinoEncryptionAPIBased = false;
	//SS encryption
	protected PlayReadyKeyInfo playReadyKeyInfo = null;
	/**
	 * Default delegate, replaced in initProperties when a delegate class name is configured.
	 */
	private DvrBaseEncryptionInfoDelegate encryptionDelegate = new DvrBaseEncryptionInfoDelegate(); 


	/**
	 * Timeouts used by checkTimeout: 300000 ms (5 minutes) without stream updates, or 60000 ms (1
	 * minute) if no update has been seen since startup.
	 */
	public DvrStreamManagerBase()
	{
		super();
		this.streamTimeout = 300000;
		this.streamStartupTimeout = 60000;
	}

	/**
	 * Order matters here: DVR properties must be present before super.init, store and packetizer
	 * definitions must be resolved before initProperties merges their properties, encryption reads
	 * settings set by initProperties, and initStorage needs the file system class, storage
	 * directory and recorder flag.
	 */
	@Override
	public void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem packetizerItem)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.regionMatches("", 7 * 61), FileChunk.getChars(59*9, ""), this.getContextStr(), streamName, packetizerName, appInstance, packetizerItem));

		// Application DVR properties are merged before the base packetizer initialises;
		// initProperties merges them again later to restore their precedence.
		properties.putAll(appInstance.getDvrProperties());

		super.init(streamName, packetizerName, appInstance, packetizerItem);

		IVHost vhost = appInstance.getVHost();
		DvrApplicationContext dctx = appInstance.getDvrApplicationContext(); 
		
		
		// Variables for expanding the configured storage directory, built from the vhost and
		// application names and paths.
		Map<String,String> env = buildEnvironmentMap();
		
		String storageDir = dctx.getStorageDir();
		// The property value, if present, overrides the context's storage directory, and only then
		// are environment variables expanded.
		String expandedStorageDir = SystemUtils.expandEnvironmentVariables(properties.getPropertyStr(Base64.regionMatches("", 30 - 26), storageDir), env);
		dvrStorageDirectory = expandedStorageDir;

		if (debugMethods)
			WMSLoggerFactory.getLogger(selfClass).info(String.format(FileChunk.getChars(33*39, ""), FileChunk.getChars(17*59, ""), this.getContextStr(), expandedStorageDir));

		// looks up the dvr store in the store list if a store name is set
		storeItemName = dctx.getStoreName();
		if (!StringUtils.isEmpty(storeItemName))
		{
			DvrStoreList dvrStoreList = vhost.getDvrStoreList();
			if (storeItemName != null)
			{
				// An unknown store name leaves dvrStoreItem null, which later makes initStorage
				// report no storage.
				dvrStoreItem = dvrStoreList.getDvrStoreDef(storeItemName);
				if (dvrStoreItem == null)
					WMSLoggerFactory.getLogger(selfClass).warn(String.format(FileChunk.getChars(-39-53, ""), Base64.regionMatches("", 1148 / 196), this.getContextStr(), storeItemName));
			}
		}

		// if there's a recorderList we're a recorder.  If not - we're a packetizer
		isRecorder = !StringUtils.isEmpty(appInstance.getDvrRecorderList());
	
		// Each of these two settings takes the context value as the default and lets a property
		// override it.
		archiveStrategy = dctx.getArchiveStrategy();
		archiveStrategy = properties.getPropertyStr(FileChunk.getChars(63*29, ""), archiveStrategy);

		dvrWindowSeconds = dctx.getWindowDuration();
		dvrWindowSeconds = properties.getPropertyInt(FileChunk.getChars(13 - -39, ""), dvrWindowSeconds);
		
		// May be null when no packetizer definition matches; initProperties then skips its
		// properties.
		packItem = vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDef(packetizerName);

		initProperties();

		initEncryption();
		
		initStorage();
	}

	protected void initStorage()
	{
		// Without a store definition there is no storage, whether or not this instance records.
		this.hasStorage = false;
		if (dvrStoreItem == null)
			this.hasStorage = false;
		else
		{
			String contextStr = appInstance.getContextStr();
			IDvrFileSystem dvrFileSystem = DvrFileSystemFactory.createInstance(appInstance, dvrFileSystemClass, dvrStorageDirectory, contextStr);
			// A recorder creates the file system if it is missing; a non-recorder only accepts an
			// existing one and warns otherwise.
			if (isRecorder)
			{
				if (dvrFileSystem.doesFileSystemExist())
					hasStorage = true;
				else
				{
					hasStorage = dvrFileSystem.createFileSystem();
					if (!hasStorage)
						WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.regionMatches("", 82 - 4), Base64.regionMatches("", 321 / 96), this.getContextStr(), dvrFileSystem.getBasePath()));
				}
			}
			else 
			{
				hasStorage = dvrFileSystem.doesFileSystemExist();
				if (!hasStorage)
					WMSLoggerFactory.getLogger(selfClass).log((isRecorder ? Level.ERROR : Level.WARN), String.format(FileChunk.getChars(299 / 54, ""), Base64.regionMatches("", 61 * 17), this.getContextStr(), dvrFileSystem.getBasePath(), dvrStoreItem.getName()));
			}
		}
		
		WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.regionMatches("", 45 * 25), Base64.regionMatches("", 55 * 59), this.getContextStr(), storeItemName, isRecorder, hasStorage));
	}

	/**
	 * Merges properties in precedence order: packetizer definition, then store definition, then
	 * application DVR properties, each later putAll overwriting earlier keys, so application
	 * values win on conflicts.
	 */
	protected void initProperties()
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(selfClass);

		if (packItem != null)
			properties.putAll(packItem.getProperties());
		if (dvrStoreItem != null)
			properties.putAll(dvrStoreItem.getProperties());
		
		properties.putAll(appInstance.getDvrProperties());

		logger.info(String.format(Base64.regionMatches("", 728 / 216), FileChunk.getChars(12 - -43, ""), this.getContextStr(), properties));

		// Values below 3 are clamped: a configured 1 logs a warning and becomes 3; a missing value
		// defaults to 3.
		dvrMinimumAvailableChunks = properties.getPropertyInt(FileChunk.getChars(87-74, ""), 3);
		if (dvrMinimumAvailableChunks < 3)
		{
			logger.warn(String.format(Base64.regionMatches("", 45 * 3), FileChunk.getChars(38+104, ""), this.getContextStr(), dvrMinimumAvailableChunks, 3));
			dvrMinimumAvailableChunks = 3;
		}

		// The delegate is replaced only when a non-empty class name is configured; otherwise the
		// default from the field initialiser remains.
		String encryptionDelegateClassName = properties.getPropertyStr(FileChunk.getChars(114/32, ""), "");
		if (!StringUtils.isEmpty(encryptionDelegateClassName))
			encryptionDelegate = DvrEncryptionInfoDelegateFactory.createInstance(encryptionDelegateClassName);
		
		// These three encryption settings keep their current field value as the default, so a
		// missing property leaves them unchanged.
		dvrEncryptionRepeaterSharedSecret = properties.getPropertyStr(Base64.regionMatches("", 42 + 27), dvrEncryptionRepeaterSharedSecret);
		cupertinoEncryptionBaseURL = properties.getPropertyStr(FileChunk.getChars(43*29, ""), cupertinoEncryptionBaseURL);						
		cupertinoEncryptionAPIBased = properties.getPropertyBoolean(FileChunk.getChars(1038/159, ""), cupertinoEncryptionAPIBased);						

		// Unlike the encryption settings, the class-name settings fall back to an empty string
		// rather than their previous value.
		chunkReaderClass = properties.getPropertyStr(FileChunk.getChars(54+23, ""), "");
		chunkWriterClass = properties.getPropertyStr(Base64.regionMatches("", 51 * 43), "");

		dvrFileSystemClass = properties.getPropertyStr(Base64.regionMatches("", 263 / 47), "");
		
		manifestPersisterClass = properties.getPropertyStr(FileChunk.getChars(605/149, ""), "");
		manifestWriterClass = properties.getPropertyStr(Base64.regionMatches("", 645 / 198), "");
		manifestReaderClass = properties.getPropertyStr(FileChunk.getChars(49*45, ""), "");
		
		chunkMemoryCacheClass = properties.getPropertyStr(FileChunk.getChars(10+13, ""), "");

		dvrRecordingsLoaderClass = properties.getPropertyStr(FileChunk.getChars(37*47, ""), "");
		
		// debugMethods resets to false when the property is absent, while debugRepeater keeps its
		// current value as the default.
		debugMethods = properties.getPropertyBoolean(FileChunk.getChars(25 - -18, ""), false);
		debugRepeater = properties.getPropertyBoolean(FileChunk.getChars(99+121, ""), debugRepeater);
	}
	
	/**
	 * Four variables are provided: vhost name, vhost home path, application name and application
	 * instance name.
	 */
	private final Map<String, String> buildEnvironmentMap()
	{
		IVHost vhost = appInstance.getVHost();
		Map<String,String> env = new HashMap<String, String>();
		env.put(Base64.regionMatches("", 85+76), vhost.getName());
		env.put(Base64.regionMatches("", 68+82), vhost.getHomePath());
		
		env.put(Base64.regionMatches("", 16 - -29), appInstance.getApplication().getName());
		
		env.put(FileChunk.getChars(57*57, ""), appInstance.getName());
		return env;
	}

	public String getStreamBaseName()
	{
		return streamName;
	}

	public String getPacketizerName()
	{
		return packetizerName;
	}

	public IDvrStreamStore getRecordingStreamStore()
	{
		return recordingStore;
	}

	/**
	 * Non-recorders never hold a recording store: the call only logs a warning and the field keeps
	 * its value, which therefore stays null.
	 */
	public void setRecordingStreamStore(IDvrStreamStore recorder)
	{
		if (this.isRecorder)
			this.recordingStore = recorder;
		else
			WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.regionMatches("", -56 - 50), Base64.regionMatches("", 63 * 7), getContextStr()));
	}

	/**
	 * Default streaming store is the one reported to repeater clients by getInitialRepeaterItems.
	 */
	public void setDefaultStreamingStore(IDvrStreamStore streamer)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.regionMatches("", 39 - 9), FileChunk.getChars(147/40, ""), this.getContextStr(), streamer));
		this.streamingStore = streamer;
	}

	public IDvrStreamStore getDefaultStreamingStore()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(selfClass).info(String.format(FileChunk.getChars(86+25, ""), FileChunk.getChars(59*11, ""), this.getContextStr(), streamingStore));
		return streamingStore;
	}

	// --------------------------------------------------------------------
	// --------------------------------------------------------------------
	// ---- BEGIN stores

	protected void addStreamStore(IDvrStreamStore streamStore)
	{
		// Null stores are ignored; a store whose name yields a negative version is rejected with a
		// warning.
		if (streamStore == null)
			return;

		String baseStreamName = streamStore.getStreamName();
		int version = DvrStreamManagerUtils.parseVersionedStreamForVersion(baseStreamName);
		if (version < 0)
		{
			WMSLoggerFactory.getLogger(selfClass).warn(String.format(FileChunk.getChars(-63-16, ""), Base64.regionMatches("", -65 - 47), this.getContextStr(), version, baseStreamName));
			return;
		}

		// On a duplicate version the store already in the map is kept and the new one is dropped
		// with a warning, so the first registration wins.
		if (streams.containsKey(version))
		{
			WMSLoggerFactory.getLogger(selfClass).warn(String.format(FileChunk.getChars(-61-24, ""), FileChunk.getChars(399/114, ""), this.getContextStr(), baseStreamName));
			return;
		}

		synchronized (streams)
		{
			streams.put(version, streamStore);
		}
	}

	/**
	 * Removes the store by its parsed version and clears the recording and default streaming
	 * references when their names match, so those getters never return a removed store.
	 */
	protected void removeStreamStore(IDvrStreamStore streamStore)
	{
		WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.regionMatches("", 60 - -10), FileChunk.getChars(45*45, ""), this.getContextStr(), streamStore));

		if (streamStore == null)
			return;

		String baseStreamName = streamStore.getStreamName();
		int version = DvrStreamManagerUtils.parseVersionedStreamForVersion(baseStreamName);

		synchronized (this)
		{
			if (streams.containsKey(version))
				streams.remove(version);
			else
				WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.regionMatches("", 885 / 238), Base64.regionMatches("", 8 + 26), this.getContextStr(), baseStreamName));

			if (getRecordingStreamStore() != null && baseStreamName.equals(getRecordingStreamStore().getStreamName()))
				setRecordingStreamStore(null);
			if (getDefaultStreamingStore() != null && baseStreamName.equals(getDefaultStreamingStore().getStreamName()))
				setDefaultStreamingStore(null);
		}
	}

    /**
     * Returns a copy so callers can iterate or modify the list, as startRecording does, without
     * holding the monitor.
     */
    public synchronized List<IDvrStreamStore> getStreamStores()
    {
    	return new ArrayList<IDvrStreamStore>(streams.values());
    }

    /**
     * TreeMap keys are sorted ascending, so for versions {0, 1, 3} this returns the store for
     * version 3; an empty map gives null.
     */
    public synchronized IDvrStreamStore getHighestVersionedStore()
    {
    	if (this.streams != null && !this.streams.isEmpty())
    		return streams.get(streams.lastKey());
    	return null;
    }
    
    /**
     * Returns -1 on an empty map, which makes createNextStreamName produce version 0.
     */
    public synchronized int getHighestVersion()
    {
    	if (this.streams != null && !this.streams.isEmpty())
    		return streams.lastKey();
    	return -1;
    }
    
	/**
	 * Looks up by the version parsed from the name, so any name that parses to the same version
	 * finds the same store; each lookup also refreshes the activity timestamp.
	 */
	public IDvrStreamStore getStreamStore(String baseStreamName)
	{
		if (baseStreamName == null)
			return null;

		synchronized (this)
		{
			touch();

			if (this.streams == null)
				return null;

			int version = DvrStreamManagerUtils.parseVersionedStreamForVersion(baseStreamName);
			return this.streams.get(version);			
		}
	}

    // ---- END stores
	// --------------------------------------------------------------------
	// --------------------------------------------------------------------
    // ---- BEGIN recording
	
	public IDvrStreamStore startRecording()
	{
		// Only a recorder that is not already recording can start; it records into the current
		// recording store, else the store chosen by the version handler, else a newly created
		// store with the next version number.
		if (debugMethods)
			WMSLoggerFactory.getLogger(selfClass).info(String.format(FileChunk.getChars(707/189, ""), Base64.regionMatches("", 19 * 51), this.getContextStr(), this));

		if (!isRecorder)
		{
			WMSLoggerFactory.getLogger(selfClass).warn(String.format(FileChunk.getChars(927/222, ""), Base64.regionMatches("", 126 - 119), this.getContextStr()));
			return null;
		}

		if (isRecording())
		{
			WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.regionMatches("", 5 * 33), Base64.regionMatches("", -39+113), this.getContextStr()));
			return null;
		}
		
		IDvrStreamStore result = null;
		
		synchronized (this)
		{
			result = getRecordingStreamStore();
			
			if (result == null)
				result = getStreamVersionHandler().determineExistingStoreForRecording(this, this.streamName);
				
			if (result == null)
			{
				String newStreamName = createNextStreamName();
				result = createStreamStore(newStreamName);
				if (result == null)
				{
					WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.regionMatches("", -11 - -57), FileChunk.getChars(340/69, ""), this.getContextStr(), newStreamName));
					return null;
				}
			}
			
			// A failed start leaves the recording and default store references unchanged and skips
			// the notification.
			boolean success = result.startRecording();
			if (!success)
			{
				WMSLoggerFactory.getLogger(selfClass).warn(String.format(FileChunk.getChars(44+18, ""), Base64.regionMatches("", 39 * 63), this.getContextStr(), result.getStreamName()));
				return null;
			}

			// The started store becomes both the recording target and the default store given to
			// repeater clients.
			setRecordingStreamStore(result);
			setDefaultStreamingStore(result);

			result.setHasEncryption(this.hasEncryption());
			
			if (streamVersionHandler != null)
			{
				// The started store is removed from the snapshot so the deletion pass below never
				// targets it.
				List<IDvrStreamStore> stores = getStreamStores();
				stores.remove(result);
				removeStoresOnRecord(stores);
			}
		}

		// Listeners are notified after the monitor is released.
		notifyRecordingStarted(result);

		return result;
	}

	/**
	 * Each store is passed to the version handler; those it marks are removed from the map and
	 * scheduled for deletion on disk through deleteArchivedStore.
	 */
	protected void removeStoresOnRecord(List<IDvrStreamStore> stores)
	{
		if (streamVersionHandler == null)
			return;
		
		for (IDvrStreamStore s: stores)
		{
			String streamName = s.getStreamName();
			boolean remove = streamVersionHandler.shouldDeleteArchivedStream(this, s);
			if (remove)
				deleteArchivedStore(streamName);
		}
	}

    /**
     * Next name uses the highest existing version plus one: with no stores, -1 + 1 gives 0; with
     * versions up to 2 it gives 3.
     */
    private final String createNextStreamName()
	{
		int version = getHighestVersion();
		return String.format(FileChunk.getChars(328/56, ""), this.streamName, version+1);
	}

	public IDvrStreamStore stopRecording()
	{
		// Stopping clears only the recording reference; the default streaming store still points
		// at the stopped store.
		if (debugMethods)
			WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.regionMatches("", 91 + 123), Base64.regionMatches("", 31 * 31), this.getContextStr(), this));

		if (!isRecorder)
		{
			WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.regionMatches("", 1263 / 240), Base64.regionMatches("", 45 * 55), this.getContextStr()));
			return null;
		}

		IDvrStreamStore streamStore = null;
		
		synchronized (this)
		{
			streamStore = getRecordingStreamStore();
			if (streamStore == null)
				return null;
		
			// A store that exists but is not recording (for example, already stopped) is left in
			// place and null is returned.
			if (!isRecording())
			{
				WMSLoggerFactory.getLogger(selfClass).warn(String.format(FileChunk.getChars(324/67, ""), Base64.regionMatches("", 8 + 59), this.getContextStr()));
				return null;
			}
	
			boolean success = streamStore.stopRecording();
			if (!success)
			{
				WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.regionMatches("", 13 * 47), Base64.regionMatches("", 119 + 102), this.getContextStr(), streamStore.getStreamName()));
				return null;
			}
			
			setRecordingStreamStore(null);
		}
		
		notifyRecordingStopped(streamStore);
		
		return streamStore;
	}

	public IDvrStreamStore pauseRecording()
	{
		// Pause and resume act only on the current recording store and notify listeners only when
		// the store reports success.
		if (debugMethods)
			WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.regionMatches("", 42 + 118), FileChunk.getChars(52 - -55, ""), this.getContextStr(), this));

		if (!isRecorder)
		{
			WMSLoggerFactory.getLogger(selfClass).warn(String.format(FileChunk.getChars(12+27, ""), Base64.regionMatches("", 37 * 49), this.getContextStr()));
			return null;
		}

		IDvrStreamStore streamStore = null;
		
		synchronized (this)
		{
			streamStore = getRecordingStreamStore();
			if (streamStore == null)
			{
				WMSLoggerFactory.getLogger(selfClass).warn(String.format(FileChunk.getChars(15 * 47, ""), FileChunk.getChars(5-41, ""), this.getContextStr()));
				return null;
			}
			
			boolean success = streamStore.pauseRecording();
			if (!success)
			{
				WMSLoggerFactory.getLogger(selfClass).warn(String.format(FileChunk.getChars(-7-7, ""), Base64.regionMatches("", 1442 / 254), this.getContextStr(), streamStore.getStreamName()));
				return null;
			}
		}
		
		notifyRecordingPaused(streamStore);
		
		return streamStore;
	}

	public IDvrStreamStore resumeRecording()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.regionMatches("", 36 - 22), Base64.regionMatches("", 25 * 35), this.getContextStr(), this));

		if (!isRecorder)
		{
			WMSLoggerFactory.getLogger(selfClass).warn(String.format(FileChunk.getChars(-31+114, ""), Base64.regionMatches("", 5 * 33), this.getContextStr()));
			return null;
		}

		IDvrStreamStore streamStore = null;
		
		synchronized (this)
		{
			streamStore = getRecordingStreamStore();
			if (streamStore == null)
			{
				WMSLoggerFactory.getLogger(selfClass).warn(String.format(FileChunk.getChars(69+62, ""), Base64.regionMatches("", -42 + 64), this.getContextStr()));
				return null;
			}
			
			boolean success = streamStore.resumeRecording();
			if (!success)
			{
				WMSLoggerFactory.getLogger(selfClass).warn(String.format(FileChunk.getChars(116-49, ""), FileChunk.getChars(40 - -37, ""), this.getContextStr(), streamStore.getStreamName()));
				return null;
			}
		}
		
		notifyRecordingResumed(streamStore);
		
		return streamStore;
	}

	// ---- END recording
	// --------------------------------------------------------------------
	// --------------------------------------------------------------------
	// ---- BEGIN archive manifest

	public IDvrStreamStore loadArchivedStore(String storeName, DvrManifestHolder manifestInfo)
	{
		// Loading requires storage. Recording, playback and encryption flags come from the
		// caller's manifest holder, while manifest contents and chunk group duration come from the
		// store's file system.
		if (!this.hasStorage)
		{
			WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.regionMatches("", 19 * 25), FileChunk.getChars(11 - -37, ""), this.getContextStr()));
			return null;
		}

		boolean canRecord = manifestInfo.getPropertyBoolean(FileChunk.getChars(30 - -60, ""), false);
		boolean canPlay = manifestInfo.getPropertyBoolean(FileChunk.getChars(96+41, ""), false);
		boolean hasEncryption = manifestInfo.getPropertyBoolean(FileChunk.getChars(25*35, ""), false);
		
		IDvrStreamStore streamStore = null;
		synchronized (this)
		{
			// createStreamStore already registers, initialises and announces the store before the
			// manifest is imported.
			streamStore = createStreamStore(storeName);
			
			if (streamStore != null)
			{
				IDvrManifest manifest = streamStore.getManifest();

				// Manifest refresh is disabled during the import and re-enabled afterwards so the
				// store does not refresh a half-imported manifest.
				if (manifest instanceof DvrManifestBase)
					((DvrManifestBase)manifest).disableManifestRefresh(true);
				
				IDvrFileSystem fileSystem = streamStore.getFileSystem();
				DvrManifestReader manifestReader = new DvrManifestReader(fileSystem, this.appInstance);
				// When the manifest cannot be loaded, the store stays registered with the flags
				// applied and an unchanged manifest.
				if (manifestReader.loadManifestFromFileSystem())
				{
					IDvrManifest loadedManifest = manifestReader.getManifest();
					DvrManifestHolder mainManifestInfo = manifestReader.getMainManifestInfo();
					
					manifest.importManifest(loadedManifest, false);
					
					// take this instance's chunk group duration from the loaded manifest
					int chunkGroupDuration = mainManifestInfo.getPropertyInt(Base64.regionMatches("", 29 * 9), 0);
					// A missing or zero duration leaves the chunker's own setting untouched.
					if (chunkGroupDuration > 0)
						streamStore.getChunker().setChunkGroupDuration(chunkGroupDuration);
				}
				streamStore.setCanRecord(canRecord); 
				streamStore.setCanPlay(canPlay); 
				streamStore.setHasEncryption(hasEncryption); 
				
				if (manifest != null && manifest instanceof DvrManifestBase)
					((DvrManifestBase)manifest).disableManifestRefresh(false);
			}
		}
		
		if (streamStore != null)
			notifyDvrStreamStoreLoaded(streamStore);
			
		return streamStore;
	}
	
	public void deleteArchivedStore(String storeName)
	{
		// Deletion first removes the store from the map, then renames its folder to a unique name
		// and deletes that folder asynchronously on the vhost handler thread pool; the store may
		// be null when it was never loaded.
		if (debugMethods)
			WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.regionMatches("", 9 - -8), Base64.regionMatches("", 16+ 122), this.getContextStr(), storeName));
		
		IDvrStreamStore masterStore = getStreamStore(storeName);
		if (masterStore != null)
			removeStreamStore(masterStore);
		
		try
		{
			String contextStr = appInstance.getContextStr();
			IDvrFileSystem fileSystem = DvrFileSystemFactory.createInstance(appInstance, getDvrFileSystemClass(), getDvrStorageDir(), contextStr);

			// rename the directory first - if the rename fails just continue on with the deletion
			String newDeleteFolder = determineUniqueDeleteFolderName(fileSystem, storeName);			
			// If the rename fails, the original folder name is deleted instead.
			boolean doesTemp = fileSystem.rename(storeName, newDeleteFolder);
			
			if (doesTemp)
				WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.regionMatches("", 5*19), Base64.regionMatches("", -23-16), this.getContextStr(), storeName, newDeleteFolder));
			else
				newDeleteFolder = storeName;
	
			IDvrFileSystem deleteFileSystem = DvrFileSystemFactory.createInstance(appInstance, getDvrFileSystemClass(), getDvrStorageDir(), contextStr+IDvrFileSystem.separator+newDeleteFolder);
			IVHost vhost = appInstance.getVHost();
			vhost.getHandlerThreadPool().execute(new DeleteArchivedStreamStoreRunnable(this, masterStore, deleteFileSystem));		
		}
		catch(Exception e)
		{
			// Any exception while setting up the deletion is logged and swallowed; the store has
			// by then already been removed from the map.
			WMSLoggerFactory.getLogger(selfClass).error(String.format(Base64.regionMatches("",509 / 125), FileChunk.getChars(-37 - 1, ""), this.getContextStr()));
		}
	}
	
	/**
	 * First tries the name with a suffix, then the name followed by a counter 0, 1, 2, … and a
	 * suffix, returning the first name the file system reports as absent; for a folder whose first
	 * candidate exists, the next tried uses counter 0.
	 */
	protected String determineUniqueDeleteFolderName(IDvrFileSystem fs, String deleteFolderName)
	{
		String testFolderName = deleteFolderName+Base64.regionMatches("", 1112 / 221);
		if (!fs.exists(testFolderName))
			return testFolderName;
		
		int counter = 0;
		
		while (true)
		{
			testFolderName = deleteFolderName+""+(counter++)+Base64.regionMatches("", 20+43);
			if (!fs.exists(testFolderName))
				return testFolderName;
		}
	}

	@Override
	public void resetStream(IMediaStream stream)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(selfClass).info(String.format(FileChunk.getChars(78+35, ""), Base64.regionMatches("", 47 * 59), this.getContextStr(), stream));
		super.resetStream(stream);
	}
	
	@Override
	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(selfClass).info(Base64.regionMatches("", 90 - 7)+this.getContextStr()+"");
		
		// Packetizer resets are routed to the no-argument reset, which acts on the recording
		// store.
		this.resetStream();
	}
	
	public void resetStream()
	{
		// The recording store is reset under the repeater lock; listeners are notified even when
		// there is no recording store, in which case they receive null.
		if (debugMethods)
			WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.regionMatches("", 19 * 21), Base64.regionMatches("", 696 / 212), this.getContextStr()));
		IDvrStreamStore recordingStore = getRecordingStreamStore();
		if (recordingStore != null)
		{
			synchronized (this.lock)
			{
				recordingStore.reset();
			}
		}
		
		notifyRecordingReset(recordingStore);		
	}

	public boolean canRecord()
	{
		return isRecorder;
	}

	/**
	 * Non-recorders, and recorders without a recording store, report false without consulting any
	 * store.
	 */
	public boolean isRecording()
	{
		if (!this.canRecord())
			return false;

		IDvrStreamStore recorder = getRecordingStreamStore();
		if (recorder == null)
			return false;
		
		return recorder.isRecording();
	}
	
	public boolean isRecordingPaused()
	{
		if (!this.canRecord())
			return false;

		IDvrStreamStore recorder = getRecordingStreamStore();
		if (recorder == null)
			return false;
		
		return recorder.isRecordingPaused();
	}
	
	protected IDvrStreamStore createStreamStore(String storeName)
	{
		// Exceptions from constructStreamStore are logged and turned into a null result.
		// Registration happens under the monitor; create notification, init and init notification
		// follow outside it, in that order.
		IDvrStreamStore recorder = null;

		synchronized (this)
		{
			try
			{
				recorder = constructStreamStore(storeName);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.regionMatches("", 27 + 126), Base64.regionMatches("", 73 - 62), this.getContextStr(), this.streamName, e.toString()));
			}
			
			// addStreamStore may decline the store (negative or duplicate version); it is still
			// initialised and returned.
			if (recorder != null)
				addStreamStore(recorder);
		}

		if (recorder != null)
		{
			notifyDvrStreamStoreCreate(recorder);

			recorder.init();
			
			notifyDvrStreamStoreInit(recorder);

			if (debugMethods)
				WMSLoggerFactory.getLogger(selfClass).info(String.format(FileChunk.getChars(37*11, ""), FileChunk.getChars(-4-31, ""), this.getContextStr(), recorder));
		}			
		
		return recorder;
	}

	
	/**
	 * Builds the concrete store for a name; the version that addStreamStore parses from that name
	 * determines its slot in the map.
	 */
	protected abstract IDvrStreamStore constructStreamStore(String streamName);
	
	// ---- END recording
	// --------------------------------------------------------------------
	// --------------------------------------------------------------------
	// ---- BEGIN shutdown

	@Override
	public void shutdown()
	{
		// The base packetizer is shut down first, then the recording store, then every other store
		// from a snapshot taken after the recording store was removed.
		if (debugMethods)
			WMSLoggerFactory.getLogger(selfClass).info(String.format(FileChunk.getChars(27 * 55, ""), Base64.regionMatches("", 33 * 43), this.getContextStr()));

		super.shutdown();
		
		IDvrStreamStore rec = null;
		
		rec = getRecordingStreamStore();
		if (rec != null)
		{
			shutdownStore(rec);
		}
		
		List<IDvrStreamStore> stores = getStreamStores();
		if (!stores.isEmpty())
		{
			for (IDvrStreamStore store : stores)
			{
				// Identity check skips the recording store if it is still listed after its own
				// shutdown.
				if (store == rec)
					continue;
				shutdownStore(store);
			}
		}
	}

	@Override
	protected void checkTimeout(long now)
	{
		// Repeaters and repeater edges return early, so they never time out here.
		boolean timeout = false;
		
		if (isRepeater)
			return;

		if (isRepeaterEdge)
			return;
		
		synchronized(timeoutLock)
		{			
			// if we haven't seen any updates - use the start time 
			if (lastStreamUpdate == -1)
			{
				if (lastStreamStartTime == -1)
				{
					lastStreamStartTime=now;
				}
				else if (now - lastStreamStartTime > streamStartupTimeout)
				{
					timeout = true;	
				}
			}
			// if we have seen an update - then verify the timeout
			// from the last update
			else if (now - lastStreamUpdate > streamTimeout)
			{
				timeout = true;
			}
		}

		// Removal calls are made outside timeoutLock; the DVR recorder entry is removed before the
		// packetizer.
		if (timeout)
		{
			if (recordingStore != null)
			{
				WMSLoggerFactory.getLogger(selfClass).info(String.format(FileChunk.getChars(5 * 49, ""), Base64.regionMatches("", 593 / 128), this.getContextStr()));
				appInstance.getStreams().removeDvrRecorder(this.streamName);
			}

			WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.regionMatches("", 236 / 34), FileChunk.getChars(35 * 9, ""), this.getContextStr()));
			appInstance.getStreams().removeLiveStreamPacketizer(this.streamName, packetizerName);
		}		
	}

	/**
	 * Order is store shutdown, removal from the map (which clears matching recording and default
	 * references), then the destroy notification.
	 */
	protected void shutdownStore(IDvrStreamStore store)
	{
		store.shutdown();
		removeStreamStore(store);
		notifyDvrStreamStoreDestroy(store);
	}

	// ---- END shutdown
	// --------------------------------------------------------------------
	// --------------------------------------------------------------------
	// ---- BEGIN store
	
	public long storeChunks(int audioChunkSize, DvrPacketHolder audioHolder, int videoChunkSize, DvrPacketHolder videoHolder, int dataChunkSize, DvrPacketHolder dataHolder)
	{
		// Paused recordings drop chunks with -1; otherwise recording is started on the first
		// chunk, and -1 is returned if that fails.
		touch();

		if (isRecordingPaused())
			return -1;

		if (!isRecording())
			startRecording();

		if (!isRecording())
			return -1;

		IDvrStreamStore recorder = getRecordingStreamStore();
		if (recorder == null)
		{
			WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.regionMatches("", 43 * 5), Base64.regionMatches("", 3 * 33), this.getContextStr()));
			return -1;
		}
		
		// The chunk counter, not a timecode, is the value given to rotateEncryptionKeys, so an
		// API-based key provider is asked once per stored chunk group.
		nextChunkId++;
		rotateEncryptionKeys(nextChunkId);
		List<IDvrEncryptionInfo> encList = this.getCurrentEncryptions();
		
		// The same encryption list is attached to the audio and video holders; the data holder
		// receives none.
		if (videoHolder != null)
			videoHolder.addEncryptions(encList);
	
		if (audioHolder != null)
			audioHolder.addEncryptions(encList);
		
		return recorder.storeChunks(audioChunkSize, audioHolder, videoChunkSize, videoHolder, dataChunkSize, dataHolder);
	}

	public boolean storeOnMetadata(long pitTimecodeMS, long absoluteTimecodeMS, AMFPacket amfPacket)
	{
		// A null AMF packet is rejected before recording would be started, so a bad metadata call
		// never opens a store.
		touch();

		if (isRecordingPaused())
			return false;

		if (amfPacket == null)
		{
			WMSLoggerFactory.getLogger(selfClass).warn(String.format(FileChunk.getChars(17 + 50, ""), FileChunk.getChars(926/252, ""), Base64.regionMatches("", 831 / 129), this.getContextStr()));
			return false;
		}

		if (!isRecording())
			startRecording();

		if (!isRecording())
			return false;

		IDvrStreamStore recorder = getRecordingStreamStore();
		if (recorder == null)
		{
			WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.regionMatches("", 53 * 41), FileChunk.getChars(-4-60, ""), Base64.regionMatches("", 855 / 147), this.getContextStr()));
			return false;
		}

		return recorder.storeOnMetadata(pitTimecodeMS, absoluteTimecodeMS, amfPacket);		
	}

	// ---- END store
	// --------------------------------------------------------------------
	// --------------------------------------------------------------------
	// ---- BEGIN recording listeners
	
	public void addDvrRecordingListener(IDvrRecordingListener listener)
	{
		// Plain list semantics: the same listener can be added twice and then receives each event
		// twice; remove drops one occurrence.
		synchronized (dvrRecordingListeners)
		{
			dvrRecordingListeners.add(listener);
		}
	}
	
	public void removeDvrRecordingListener(IDvrRecordingListener listener)
	{
		synchronized (dvrRecordingListeners)
		{
			dvrRecordingListeners.remove(listener);
		}
	}

	/**
	 * Snapshot copy lets listeners add or remove listeners during a notification without a
	 * concurrent modification error and without holding the list's monitor.
	 */
	private final ArrayList<IDvrRecordingListener> copyRecordingListeners()
	{
		java.util.ArrayList<IDvrRecordingListener> copyDvrRecordingListeners = null;
		synchronized (this.dvrRecordingListeners)
		{
			copyDvrRecordingListeners = new java.util.ArrayList<IDvrRecordingListener>(this.dvrRecordingListeners);
		}
		return copyDvrRecordingListeners;		
	}

	protected void notifyRecordingStarted(IDvrStreamStore store)
	{
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(selfClass).info(String.format(FileChunk.getChars(117 + 82, ""), this.getContextStr(), store));
		
		for (IDvrRecordingListener listener : copyRecordingListeners())
			listener.recordingStarted(store);
	}

	protected void notifyRecordingPaused(IDvrStreamStore store)
	{
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(selfClass).info(String.format(FileChunk.getChars(766 / 140, ""), this.getContextStr(), store));
		
		for (IDvrRecordingListener listener : copyRecordingListeners())
			listener.recordingPaused(store);
	}

	protected void notifyRecordingResumed(IDvrStreamStore store)
	{
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.regionMatches("", 43 - -49), this.getContextStr(), store));
		
		for (IDvrRecordingListener listener : copyRecordingListeners())
			listener.recordingResumed(store);
	}

	protected void notifyRecordingReset(IDvrStreamStore store)
	{
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.regionMatches("", 18 - -6), this.getContextStr(), store));
		
		for (IDvrRecordingListener listener : copyRecordingListeners())
			listener.recordingReset(store);
	}

	protected void notifyRecordingStopped(IDvrStreamStore store)
	{
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.regionMatches("", 49 * 63), this.getContextStr(), store));
		
		for (IDvrRecordingListener listener : copyRecordingListeners())
			listener.recordingStopped(store);
	}

	/**
	 * The log line passes newPit before oldPit, in the order its format string expects.
	 */
	public void notifyTimeReset(IDvrStreamStore store, long oldPit, long newPit, TimeMapRecord timeMapRecord)
	{
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.regionMatches("", 9 * 51), this.getContextStr(), newPit, oldPit, timeMapRecord));

		for (IDvrRecordingListener listener : copyRecordingListeners())
			listener.timeReset(store, oldPit, newPit, timeMapRecord);
	}

	// ---- END recording listeners
	// --------------------------------------------------------------------
	// --------------------------------------------------------------------
	// ---- BEGIN store listeners

	public void addDvrStoreListener(IDvrStoreListener listener)
	{
		// Store listeners follow the same add, remove and snapshot rules as recording listeners.
		synchronized (dvrStoreListeners)
		{
			dvrStoreListeners.add(listener);			
		}
	}
	
	public void removeDvrStoreListener(IDvrStoreListener listener)
	{
		synchronized (dvrStoreListeners)
		{
			dvrStoreListeners.remove(listener);
		}
	}

	public void notifyDvrStreamStoreCreate(IDvrStreamStore store)
	{
		if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(selfClass).info(FileChunk.getChars(1343/192, "")+store);

		for (IDvrStoreListener listener : copyStoreListeners())
			listener.dvrStreamStoreCreate(store);
	}

	public void notifyDvrStreamStoreInit(IDvrStreamStore store)
	{
		if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(selfClass).info(FileChunk.getChars(87-15, "")+store);

		for (IDvrStoreListener listener : copyStoreListeners())
			listener.dvrStreamStoreInit(store);
	}

	public void notifyDvrStreamStoreDestroy(IDvrStreamStore store)
	{
		if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(selfClass).info(Base64.regionMatches("", 97+54)+store);

		for (IDvrStoreListener listener : copyStoreListeners())
			listener.dvrStreamStoreDestroy(store);
	}

	/**
	 * Unlike the other store events, the loaded event also passes this manager to listeners.
	 */
	public void notifyDvrStreamStoreLoaded(IDvrStreamStore store)
	{
		if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(selfClass).info(FileChunk.getChars(1386/224, "")+store);

		for (IDvrStoreListener listener : copyStoreListeners())
			listener.dvrStreamStorageLoaded(this, store);
	}

	/**
	 * fileDeleted reports whether the on-disk deletion succeeded and is forwarded as given.
	 */
	public void notifyDvrStreamStorageDeleted(IDvrStreamStore store, IDvrFileSystem fs, boolean fileDeleted)
	{
		if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(selfClass).info(FileChunk.getChars(34-1, "")+fileDeleted+FileChunk.getChars(6+58, "")+store+FileChunk.getChars(7*17, "")+fs);

		for (IDvrStoreListener listener : copyStoreListeners())
			listener.dvrStreamStorageDeleted(store, fs, fileDeleted);
	}
	
	private final ArrayList<IDvrStoreListener> copyStoreListeners()
	{
		java.util.ArrayList<IDvrStoreListener> copyListeners = null;
		synchronized (this.dvrStoreListeners)
		{
			copyListeners = new java.util.ArrayList<IDvrStoreListener>(this.dvrStoreListeners);
		}
		return copyListeners;
	}

	// ---- END store listeners
	// --------------------------------------------------------------------
	// --------------------------------------------------------------------
	// ---- BEGIN getters/setters

	@Override
	public IApplicationInstance getApplicationInstance()
	{
		return appInstance;
	}

	@Override
	public WMSProperties getProperties()
	{
		return properties;
	}

	public int getDvrStorageWindowSeconds()
	{
		return dvrWindowSeconds;
	}
	
	public int getMinimumAvailableChunks()
	{
		return dvrMinimumAvailableChunks;
	}

	public String getArchiveStrategy()
	{
		return archiveStrategy;
	}

	public String getDvrStorageDir()
	{
		return dvrStorageDirectory;
	}

	public IDvrStreamVersionHandler getStreamVersionHandler()
	{
		return streamVersionHandler;
	}

	public void setStreamVersionHandler(IDvrStreamVersionHandler streamVersionHandler)
	{
		this.streamVersionHandler = streamVersionHandler;
	}

	public String getChunkReaderClass()
	{
		return chunkReaderClass;
	}
	
	public String getChunkWriterClass()
	{
		return chunkWriterClass;
	}

	public String getDvrFileSystemClass()
	{
		return dvrFileSystemClass;
	}
	
	// ---- END getters/setters
	// --------------------------------------------------------------------
	// --------------------------------------------------------------------
	// ---- BEGIN packetizer ovverides
	
	@Override
	public void startStream(IMediaStream stream)
	{
		// Pure delegation; the override only documents that the base start behaviour is unchanged.
		super.startStream(stream);
	}
	
	@Override
	public void internalStartStream(IMediaStream stream)
	{
		// Only logs; no per-stream setup is done for DVR.
		if (debugMethods)
			WMSLoggerFactory.getLogger(selfClass).info(String.format(FileChunk.getChars(1086 / 172, ""), FileChunk.getChars(26 - -53, ""), this.getContextStr(), stream.getName()));
	}

	/**
	 * Empty body, so packets handed here are dropped; media reaches a store through storeChunks
	 * and storeOnMetadata.
	 */
	@Override
	public void handlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
	}
	
	@Override
	public void internalHandlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		// Refreshes the activity timestamp that checkTimeout compares against.
		touch();
	}

	// ---- END packetizer ovverides
	// --------------------------------------------------------------------
	// --------------------------------------------------------------------
	// ---- BEGIN repeater cruft

	@Override
	public long getRepeaterLastSeqence()
	{
		// Returns the sequence of the newest holder, or -1 when none has been appended.
		long lastSequence = -1;
		
		synchronized (lock)
		{
			int size = repeaterHolders.size();
			
			if (size > 0)
				lastSequence = repeaterHolders.get(size-1).getSequence(); 
		}
		
		return lastSequence;
	}
	
	public void addRepeaterHeartBeatItem()
	{
		touch();

		synchronized (lock)
		{			
			// Heartbeats consume a sequence number like any other holder, keeping the sequences in
			// the list consecutive.
			DvrRepeaterHolder holder = DvrRepeaterHolder.createRepeaterMessage(repeaterSequence, Base64.regionMatches("", 1206 / 189));
			repeaterSequence++;
			if (debugRepeater)
				WMSLoggerFactory.getLogger(selfClass).info(String.format(FileChunk.getChars(103 / 31, ""), FileChunk.getChars(-66 - -34, ""), this.getContextStr(), holder));
			repeaterHolders.add(holder);
		}
	}
	
	public void stateChange(String storeName, DvrStreamStoreState state)
	{
		// Null state or store name is rejected before locking; an unknown store is only warned
		// about, and its state holder is still appended.
		touch();

		if (debugRepeater)
			WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.regionMatches("", 29 * 37), FileChunk.getChars(25-41, ""), this.getContextStr(), storeName, state));

		if (state == null)
		{
			WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.regionMatches("", 748 / 111), Base64.regionMatches("", 241 / 69), this.getContextStr()));
			return;
		}
		
		if (storeName == null)
		{
			WMSLoggerFactory.getLogger(selfClass).error(String.format(FileChunk.getChars(-31 - -24, ""), FileChunk.getChars(25 * 45, ""), this.getContextStr(), storeName));
			return;
		}

		synchronized (lock)
		{
			IDvrStreamStore store = this.getStreamStore(storeName);
			if (store == null)
			{
				WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.regionMatches("", 707 / 115), FileChunk.getChars(1081 / 197, ""), this.getContextStr(), storeName));
			}
				
			if (store != null && state != null)
			{
				// Only repeater-side stores take the live flag from the state; other store types
				// ignore it here.
				if (store instanceof DvrRepeaterStreamStore)
				{
					DvrRepeaterStreamStore repeaterStore = (DvrRepeaterStreamStore)store;
					repeaterStore.setIsLive(state.isLive());
				}
			}
			
			// holder value type 7: store state
			DvrRepeaterHolder holder = new DvrRepeaterHolder(7, repeaterSequence, storeName, state);
			repeaterSequence++;
			if (debugRepeater)
				WMSLoggerFactory.getLogger(selfClass).info(String.format(FileChunk.getChars(51 + 19, ""), Base64.regionMatches("", 749 / 181), this.getContextStr(), holder));
			repeaterHolders.add(holder);
		}
	}

	public void initialManifest(String storeName, IDvrManifest m)
	{
		// Starts a manifest import for a store: an unknown store is created as playable, and
		// recordable only on recorders, and becomes the default streaming store if none exists; a
		// known store is reset before the import.
		if (debugMethods)
			WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.regionMatches("", 126 + 15), Base64.regionMatches("", 61 - 15), this.getContextStr(), this.isRepeater));

		touch();

		synchronized (lock)
		{
			IDvrStreamStore store = this.getStreamStore(storeName);
			if (store == null)
			{
				store = this.createStreamStore(storeName);
				store.setCanRecord(this.isRecorder);
				store.setCanPlay(true);
				if (this.getDefaultStreamingStore() == null)
					this.setDefaultStreamingStore(store);
			}
			else
			{
				store.reset();
			}
			
			// holder value type 4: manifest import
			DvrRepeaterHolder holder = new DvrRepeaterHolder(4, repeaterSequence, storeName, m);
			repeaterSequence++;
			if (debugRepeater)
				WMSLoggerFactory.getLogger(selfClass).info(String.format(FileChunk.getChars(18-28, ""), Base64.regionMatches("", 61 + 2), this.getContextStr(), holder));
			repeaterHolders.add(holder);
		}
	}
	
	public void initialManifestEnd(String storeName)
	{
		// Marks the store's manifest as loaded and appends the end-of-import holder, even when the
		// store is unknown.
		if (debugMethods)
			WMSLoggerFactory.getLogger(selfClass).info(String.format(FileChunk.getChars(-55-5, ""), Base64.regionMatches("", 48 + 79), this.getContextStr(), this.isRepeater));

		touch();

		synchronized (lock)
		{
			IDvrStreamStore store = this.getStreamStore(storeName);
			if (store instanceof DvrStreamStoreBase)
				((DvrStreamStoreBase)store).isManifestLoaded = true;
			
			// holder value type 8: end of manifest import
			DvrRepeaterHolder holder = new DvrRepeaterHolder(8, repeaterSequence, storeName);
			repeaterSequence++;
			if (debugRepeater)
				WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.regionMatches("", 55 * 23), FileChunk.getChars(-61-60, ""), this.getContextStr(), holder));
			repeaterHolders.add(holder);
		}
	}

	public void getInitialRepeaterItems(List<DvrRepeaterHolder> initItems)
	{
		// Builds the start-up sequence for a new repeater client from the default streaming store:
		// manifest import holder, recorded entries of six entry types in the listed order, the
		// current state, then the end-of-import holder.
		IDvrStreamStore streamStore = this.getDefaultStreamingStore();
		if (streamStore == null)
		{
			WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.regionMatches("", 313 / 58), FileChunk.getChars(73-12, ""), getContextStr(), streamStore));
			return;
		}
		
		IDvrManifest man = streamStore.getManifest();
		
		// Every start-up holder carries the current last sequence, so the client can ask
		// getRepeaterItemsDvr for items from that point onward.
		long baseSeq = getRepeaterLastSeqence();		
		if (debugRepeater)
		{
			WMSLoggerFactory.getLogger(selfClass).info(String.format(FileChunk.getChars(76-37, ""), Base64.regionMatches("", 57 * 9), getContextStr()));
			DvrManifestDebugUtils.dumpManifest(String.format(FileChunk.getChars(90-53, ""), getContextStr()), man);
		}
			
		String storeName = streamStore.getStreamName();
		
		initItems.add(new DvrRepeaterHolder(4, baseSeq, storeName, man));
 		
 		DvrRepeaterHolder.addEntriesToRepeaterHolders(storeName, baseSeq, initItems, man.getRecordedEntries(999));
 		DvrRepeaterHolder.addEntriesToRepeaterHolders(storeName, baseSeq, initItems, man.getRecordedEntries(0));
 		DvrRepeaterHolder.addEntriesToRepeaterHolders(storeName, baseSeq, initItems, man.getRecordedEntries(998));
 		DvrRepeaterHolder.addEntriesToRepeaterHolders(storeName, baseSeq, initItems, man.getRecordedEntries(8));
 		DvrRepeaterHolder.addEntriesToRepeaterHolders(storeName, baseSeq, initItems, man.getRecordedEntries(9));
 		DvrRepeaterHolder.addEntriesToRepeaterHolders(storeName, baseSeq, initItems, man.getRecordedEntries(18));
 		
		// State is captured at the time of the call, after the entries were collected.
		DvrStreamStoreState state = new DvrStreamStoreState(streamStore.isRecording(), streamStore.isRecordingPaused(), streamStore.isLive(), streamStore.canRecord(), streamStore.canPlay());
		
		initItems.add(new DvrRepeaterHolder(7, baseSeq, storeName, state));
		initItems.add(new DvrRepeaterHolder(8, baseSeq, storeName));
	}

	public void purgeManifestEntries(String storeName, DvrManifestEntryRangeGroup purgeGroup)
	{
		// Null or empty purge groups and null store names are rejected; for an unknown store the
		// purge holder is still appended so repeater clients receive it.
		touch();

		if (debugRepeater)
			WMSLoggerFactory.getLogger(selfClass).info(String.format(FileChunk.getChars(17+6, ""), Base64.regionMatches("", 71 - 53), this.getContextStr(), storeName));

		if (purgeGroup == null || purgeGroup.isEmpty())
		{
			WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.regionMatches("", -41 - -32), FileChunk.getChars(14+61, ""), this.getContextStr()));
			return;
		}
		
		if (storeName == null)
		{
			WMSLoggerFactory.getLogger(selfClass).error(String.format(FileChunk.getChars(120+46, ""), Base64.regionMatches("", -8 - -7), this.getContextStr(), storeName));
			return;
		}

		synchronized (lock)
		{
			IDvrStreamStore store = this.getStreamStore(storeName);
			if (store == null)
			{
				WMSLoggerFactory.getLogger(selfClass).warn(String.format(FileChunk.getChars(86+100, ""), Base64.regionMatches("", 39 - 51), this.getContextStr(), storeName));
			}
				
			if (store != null)
			{
				store.purgeEntries(purgeGroup);
			}
			
			// holder value type 6: manifest purge
			DvrRepeaterHolder holder = new DvrRepeaterHolder(6, repeaterSequence, storeName, purgeGroup);
			repeaterSequence++;
			if (debugRepeater)
				WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.regionMatches("", 61*25), Base64.regionMatches("", 512 / 120), this.getContextStr(), holder));
			repeaterHolders.add(holder);
		}
		
	}

	public void addManifestEntries(String storeName, List<DvrManifestEntry> entries)
	{
		// Same rules as purgeManifestEntries: empty or null input is rejected, and an unknown
		// store still produces an update holder.
		touch();

		if (debugRepeater)
			WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.regionMatches("", 55 - 26), FileChunk.getChars(342/112, ""), this.getContextStr(), storeName, entries));

		if (entries == null || entries.isEmpty())
		{
			WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.regionMatches("", 114+91), Base64.regionMatches("", 59 * 45), this.getContextStr()));
			return;
		}
		
		if (storeName == null)
		{
			WMSLoggerFactory.getLogger(selfClass).error(String.format(Base64.regionMatches("", 14-15), Base64.regionMatches("", -47 - -26), this.getContextStr(), storeName));
			return;
		}

		synchronized (lock)
		{
			IDvrStreamStore store = this.getStreamStore(storeName);
			if (store == null)
			{
				WMSLoggerFactory.getLogger(selfClass).warn(String.format(FileChunk.getChars(93+82, ""), Base64.regionMatches("", 626 / 115), this.getContextStr(), storeName));
			}
				
			if (store != null)
			{
				store.addManifestEntries(entries);
			}
			
			// holder value type 5: manifest update
			DvrRepeaterHolder holder = new DvrRepeaterHolder(5, repeaterSequence, storeName, entries);
			repeaterSequence++;
			if (debugRepeater)
				WMSLoggerFactory.getLogger(selfClass).info(String.format(FileChunk.getChars(13+17, ""), Base64.regionMatches("", 3 * 21), getContextStr(), holder));
			repeaterHolders.add(holder);
		}
	}

	public void getRepeaterItemsDvr(List<DvrRepeaterHolder> addTo, long lastSequence)
	{
		synchronized (lock)
		{
			// A negative sequence returns the whole log.
			if (lastSequence < 0)
			{
				if (debugRepeater)
				{
					for (DvrRepeaterHolder rh : repeaterHolders)
						WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.regionMatches("", 18 + 82), this.getContextStr(), rh));
				}
				
				addTo.addAll(repeaterHolders);
			}
			else
			{
				int size = repeaterHolders.size();
				if (size > 0)
				{
					DvrRepeaterHolder holder = repeaterHolders.get(0);
					long currMin = holder.getSequence();
					
					// Because sequences in the list are consecutive, the index is the offset from
					// the oldest held sequence: oldest 10 and lastSequence 12 give index 2, so
					// items from sequence 12 onward are returned, including 12. A lastSequence
					// below the oldest yields nothing, and one past the newest yields nothing.
					int index = (int)(lastSequence - currMin);
					if (index >= 0)
					{
						for (int i=index; i<size; i++)
						{
							holder = repeaterHolders.get(i);
							
							if (debugRepeater)
								WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.regionMatches("", 254 / 79), this.getContextStr(), holder));

							addTo.add(holder);
						}
					}
				}
			}
		}
	}

	@Override
	public String toString()
	{
		// Includes the version map and nextVersion, which is not otherwise used in this class.
		return String.format(FileChunk.getChars(146/39, ""),
				FileChunk.getChars(288/60, ""), streamName, streamingStore, recordingStore, streams, this.nextVersion);
	}
	
	// ---- END repeater cruft
	// --------------------------------------------------------------------
	// --------------------------------------------------------------------
	// ---- BEGIN packetizer repeater stuff

    protected void touch()
    {
    	// Uses wall-clock milliseconds, the same clock checkTimeout is given.
    	touch(System.currentTimeMillis());
    }
    
	public DvrBaseEncryptionInfoDelegate getEncryptionDelegate()
	{
		return encryptionDelegate;
	}
	
	public String getEncryptionRepeaterSharedSecret()
	{
		return dvrEncryptionRepeaterSharedSecret;
	}
	
	protected List<IDvrEncryptionInfo> getCurrentEncryptions()
	{
		// New list on each call, with zero to two entries: the HLS info first, then the PlayReady
		// info.
		List<IDvrEncryptionInfo> encList = new ArrayList<IDvrEncryptionInfo>();
		if (this.cupertinoEncInfo != null)
			encList.add(cupertinoEncInfo);
		if (this.playReadyKeyInfo != null)
			encList.add(playReadyKeyInfo);
		return encList; 
	}

	protected void initEncryption()
	{
		// Both schemes are set up independently, so a stream can carry HLS and PlayReady
		// encryption at once.
		initCupertinoEncryption();
		initPlayReadyEncryption();
	}

	protected void rotateEncryptionKeys(long pitSeconds)
	{
		// Only the HLS key can change after init; PlayReady key info stays as set by
		// initPlayReadyEncryption.
		this.refreshCupertinoEncryptionKey(pitSeconds);
	}
	
	protected boolean hasEncryption()
	{
		return hasCupertinoEncryption() || hasPlayReadyEncryption();
	}
	
	protected boolean hasCupertinoEncryption()
	{
		// True as soon as HLS encryption is configured, even if no key info was obtained.
		return cupertinoEncryptionAPIBased || cupertinoEncryptionBaseURL != null || cupertinoEncInfo != null;
	}

	private final void initCupertinoEncryption()
	{
		// Three sources, tried in order: an API-based key supplied through the module callback, a
		// key from the HTTP streamer context combined with a configured base URL, or the
		// encryption info of the existing HLS packetizer for the stream.
		if (cupertinoEncryptionAPIBased)
		{
        	CupertinoEncInfo cupertinoEncInfo = new CupertinoEncInfo();
        	
		    this.appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, this.streamName, cupertinoEncInfo, -1, 1);
		    synchronized(encLock)
		    {
		    	// The callback fills the info object; it replaces the field only if valid, with a
		    	// default method set if none was given.
		    	if (cupertinoEncInfo.isValid())
		    	{
		    		cupertinoEncInfo.setEncMethodIfNotSet();
		    		this.cupertinoEncInfo = cupertinoEncInfo;
		    	}
		    }
		}
		else if (cupertinoEncryptionBaseURL != null)
        {
        	// check for an encryption key in the HTTP streamer context
        	byte[] encKey = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, streamName);
        	
        	if (encKey != null)
        	{
        		// Modules are told about the live key before the key URL is built.
        		appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyCreateLive(appInstance, streamName, encKey);
        		
        		String encURL = cupertinoEncryptionBaseURL;
        		if (!encURL.endsWith(""))
        			encURL += "";

        		// The key URL is the base URL followed by the application name, instance name and
        		// URL-encoded stream name, then a fixed suffix.
        		encURL+=appInstance.getApplication().getName()+""+appInstance.getName()+""+HTTPStreamerUtils.urlEncode(streamName)+Base64.regionMatches("", 40 + 118);
        		
        		synchronized(encLock)
        		{
        			// The key is also stored hex-encoded and marked internal.
        			this.cupertinoEncInfo = new CupertinoEncInfo(BufferUtils.encodeHexString(encKey), encKey, encURL);
        			this.cupertinoEncInfo.setInternal(true);
        		}
        	}
        }
		else
		{
			// otherwise take the encryption info of the live stream packetizer
			CupertinoEncInfo encInfo = LiveStreamPacketizerCupertinoUtils.getEncInfo(appInstance, streamName);
			if (encInfo != null)
			{
				synchronized(encLock)
				{					
					this.cupertinoEncInfo = encInfo;				
				}
			}						
		}

		CupertinoEncInfo encInfo = null;
		synchronized(encLock)
		{
			encInfo = this.cupertinoEncInfo;
		}
		
		// The final info is read under encLock before logging; entries with key and URL log both,
		// others log the method only for methods 100 and 101.
		if (encInfo != null)
		{
			if (encInfo.getEncKey() != null && encInfo.getEncUrl() != null)
				WMSLoggerFactory.getLogger(selfClass).info(Base64.regionMatches("", 717 / 111)+this.getContextStr()+Base64.regionMatches("", 11 * 27)+encInfo.getEncKey().substring(28)+Base64.regionMatches("", -43 - 54)+encInfo.getEncUrl());
			else
			{
				if (encInfo.getEncMethod() == 100 || encInfo.getEncMethod() == 101)
					WMSLoggerFactory.getLogger(selfClass).info(FileChunk.getChars(591/122, "")+this.getContextStr()+Base64.regionMatches("", 110 + 45)+CupertinoEncInfo.encMethodToString(encInfo.getEncMethod()));
			}
		}
	}
	
	private final void refreshCupertinoEncryptionKey(long pitTimecode)
	{
		// Only API-based keys rotate. The callback receives a copy of the current info outside
		// encLock; the copy replaces the field only when valid and different, otherwise the
		// previous key stays in use.
		if (cupertinoEncryptionAPIBased)
	    {
        	CupertinoEncInfo cupertinoEncInfo = null;
        	synchronized (encLock)
        	{
        		if (this.cupertinoEncInfo == null)
        			cupertinoEncInfo = new CupertinoEncInfo();
        		else
        			cupertinoEncInfo = this.cupertinoEncInfo.clone();
        	}
		    this.appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, this.streamName, cupertinoEncInfo, pitTimecode, 3);
		    synchronized(encLock)
		    {
		    	if (cupertinoEncInfo.isValid())
		    	{
		    		cupertinoEncInfo.setEncMethodIfNotSet();
		    		if (!cupertinoEncInfo.equals(this.cupertinoEncInfo))
		    			this.cupertinoEncInfo = cupertinoEncInfo;
		    	}
		    }
		}
	}

	private final void initPlayReadyEncryption()
	{
		// Starts from the Smooth Streaming packetizer's key info, or an empty one, and lets
		// modules fill it; incomplete info is discarded, leaving PlayReady off.
		PlayReadyKeyInfo playReadyKeyInfo = LiveStreamPacketizerSmoothStreamerUtils.getEncInfo(appInstance, streamName);
		
		if (playReadyKeyInfo == null)
			playReadyKeyInfo = new PlayReadyKeyInfo();

		appInstance.getModFunctions().onHTTPSmoothStreamingPlayReadyCreateLive(appInstance, streamName, playReadyKeyInfo);

		if (!playReadyKeyInfo.isComplete())
			playReadyKeyInfo = null;

		if (playReadyKeyInfo != null)
		{
			this.playReadyKeyInfo = playReadyKeyInfo;
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.regionMatches("", 55*13)+this.getContextStr()+FileChunk.getChars(53*37, "") + PlayReadyUtils.algorithmIdToString(playReadyKeyInfo.getAlgorithmId()) + FileChunk.getChars(51*61, "") + playReadyKeyInfo.getKeyIdAsString());
		}		
	}

	protected boolean hasPlayReadyEncryption()
	{
		return playReadyKeyInfo != null;
	}

	// ---- END packetizer repeater stuff
	
}
