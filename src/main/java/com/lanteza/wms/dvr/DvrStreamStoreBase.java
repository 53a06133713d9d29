/*
 * Records a live stream into DVR storage and serves the stored chunks back for playback; concrete
 * subclasses supply the storage system, purge controller, manifest, direct chunk reads and
 * artifact removal. init() must run before anything else, because it merges properties and then
 * builds the memory cache, packet converter, purge controller, chunker, manifest and time mapper
 * in that order. storeChunks() checks each incoming audio, video and metadata packet-holder set
 * and maps packet timecodes onto a continuous DVR timeline through the DvrTimeMapper. It writes
 * each chunk as a file artifact and hands the resulting manifest entries to the IDvrStreamManager.
 * Reads go through retrieveChunk(), which tries the memory cache, the subclass store, an optional
 * media cache and then repeater origins. Recording flags, expected packet times and the time
 * mapper are shared state, and the main store, read and purge paths change them while synchronized
 * on the instance.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.impl.DvrChunkUtcDelegateFactory;
import com.lanteza.wms.dvr.impl.DvrDebugUtils;
import com.lanteza.wms.dvr.impl.DvrMemoryCacheFactory;
import com.lanteza.wms.dvr.impl.DvrPacketConverter;
import com.lanteza.wms.dvr.impl.HTTPDvrRawChunkReader;
import com.lanteza.wms.dvr.io.DvrChunkWriterUtils;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.IDvrManifestPersister;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRawChunkBlock;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRawChunksHolder;
import com.lanteza.wms.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;

/**
 * Subclasses must implement initializeStorageSystem, initPurgeController, createManifest,
 * retrieveChunkFromDvrStore and removeArtifacts; everything else has a working default here that
 * may be overridden.
 */
public abstract class DvrStreamStoreBase implements IDvrStreamStore
{
	private static final Class<DvrStreamStoreBase> loggerClass = DvrStreamStoreBase.class;

	//debugging members - logging for several operations to help trace the whereabouts of data
	private boolean logStateChanges = false;
	private boolean logRetrievals = false;
	private boolean logFailedRetrievals = false;

	/**
	 * Built by initPacketConverter(); when it is null, every store method gets no chunk back, logs
	 * a warning and stores nothing.
	 */
	protected IDvrPacketConverter packetConverter;
	/**
	 * Created at the end of init() and seeded with the manifest's next DVR time; it stays null
	 * until then, and storeChunks() uses it without a null check.
	 */
	private DvrTimeMapper timeMapper;

	/**
	 * Milliseconds. If audio and video start timecodes differ by more than this, the whole chunk
	 * set is rejected; it is also the limit on how much longer the audio duration may be than the
	 * video duration.
	 */
	protected int allowableAVPacketDelta = 2000;
	/**
	 * Milliseconds (120000 is two minutes); a chunk of any channel whose duration is above this is
	 * treated as invalid.
	 */
	protected int allowableMaximumChunkDuration = 120000;
	protected boolean logInvalidChunkDetails = false;
	protected int maxInvalidChunksLogged = 10;
	protected int numInvalidChunksLogged = 0;
	protected boolean logValidChunkDetails = false;
	protected int maxValidChunksLogged = 10;
	protected int numValidChunksLogged = 0;
	/**
	 * Milliseconds between the expected and the actual start of the next chunk before the time
	 * mapping is re-anchored. The notify threshold below is only checked after a reset has already
	 * triggered, so notification in effect needs a gap larger than both values.
	 */
	protected int packetDeltaToTriggerTimeReset = 200;
	protected int packetDeltaToNotify = 200;
	/**
	 * 30 * 60 * 60 = 108000 seconds; it can be overridden by a property, and the base
	 * stopIfMaximumRecordingReached() does nothing with it.
	 */
	protected long maxRecordingLengthSeconds = 30*60*60; //30 hours by default
	protected IDvrChunkUtcDelegate utcDelegate = null;
	/**
	 * Starts empty. Any values a subclass puts here before init() win over the manager's
	 * properties when initProperties() merges them.
	 */
	protected WMSProperties properties = new WMSProperties();
	protected String streamName;
	protected IDvrManifest manifest;
	/**
	 * 10 * 60 = 600 seconds per chunk group; the chunker receives it in init(), so a later change
	 * has no effect on chunk grouping.
	 */
	protected int chunkGroupingSeconds = 10 * 60;
	protected String chunkMemoryCacheClass = Base64.regionMatches("", 852 / 218);
	protected String purgeControlClass = FileChunk.getChars(73 + 65, "");
	protected IDvrPurgeController purgeController;
	protected DvrArtifactChunker chunker;
	protected IDvrFileSystem fileSystem;
	protected IDvrManifestPersister manifestWriter;
	protected String manifestPersisterClass;

	protected boolean canRecord = true;
	protected boolean canPlay = true;
	protected boolean hasEncryption = false;
	protected boolean isRecordingPaused = false;
	protected boolean isRecording = false;
	protected boolean isLive = false;
	protected boolean isManifestLoaded = false;

	protected String contextString = "";	//context string for log messages
	/**
	 * Guarded by synchronizing on the list itself; notifications iterate over a copy made under
	 * that lock.
	 */
	protected List<IDvrStoreChunkListener> dvrChunkListeners = new ArrayList<IDvrStoreChunkListener>();

	//NOTE: These are used to detect time change events and log problems.
	protected long vNextExpectedPacketTime = -1;
	protected long aNextExpectedPacketTime = -1;
		
	protected IDvrChunkMemoryCache chunkCache;
		
	protected IDvrStreamManager dvrManager;
		
	/**
	 * Resolved in initProperties() from the DVR application context, falling back to the
	 * application instance's repeater origin when that is null or empty.
	 */
	protected String repeaterChunkOriginUrl;
	/**
	 * These one-shot flags keep repeated lookup failures from flooding the log; nothing in this
	 * class clears them, so each warning appears at most once per store instance.
	 */
	private boolean repeaterWarningLogged = false;
	private boolean mediaCacheWarningLogged = false;

	/**
	 * When true and audio is present, audio anchors the UTC calculation; otherwise video does (see
	 * determineUtcTimes).
	 */
	private boolean useFirstHolderTimecode = true;
	/**
	 * Chooses the UTC time carried by the first DvrAMFPacket over the holder's own UTC timecode.
	 */
	private boolean useAmfUtcTime = false;

	/**
	 * Enables the media-cache step of retrieveChunk(); mediaCachePrefix is passed to the reader
	 * factory to pick the storage backend.
	 */
	private boolean mediaCacheEnabled = false;
	private String mediaCachePrefix = FileChunk.getChars(571 / 133, "");

	/**
	 * Each of these three per-protocol strings gets a random 8-character suffix in
	 * initProperties() only when its protocol setting is enabled.
	 */
	String cupertinoMediaName = FileChunk.getChars(459 / 80, "");
	String smoothRandomString = "";
	String sanJoseRandomString = "";
	/**
	 * Starts from the manager's storage window and may be overridden per store by a property.
	 */
	protected int dvrWindowSeconds = 0;
		
	/**
	 * Primary constructor. Creates a new DVR stream store for the specified <code>IDvrStreamManager</code>.
	 * @param dvrManager
	 * @param streamName
	 */
	public DvrStreamStoreBase(IDvrStreamManager dvrManager, String streamName) {
		// Only stores the arguments; init() must be called before the instance is used.
		this.dvrManager = dvrManager;
		this.streamName = streamName;
	}
		
	/**
	 * Initializes the <code>IDvrStreamStore</code> instance.
	 */
	@Override
	public void init() {
		// Initialization runs under the instance lock so that no store or read call sees a
		// half-built instance.
		synchronized(this) {
			contextString = dvrManager.getContextStr() + "" + streamName;
			logState(FileChunk.getChars(-28 - -35, ""));

			// Properties come first, because chunkGroupingSeconds and chunkMemoryCacheClass are
			// read here and consumed by the steps below.
			initProperties();

			// The storage system (fileSystem) must exist before the purge controller and manifest
			// are built, since later artifact writes depend on it.
			initializeStorageSystem();
			initChunkCaching();
			initPacketConverter();
			initPurgeController();

			chunker = new DvrArtifactChunker(this, chunkGroupingSeconds);

			// The manifest must exist before the time mapper, because the mapper is seeded from
			// the manifest's latest channel time.
			createManifest();

			//get next time from manifest and use as initial value of time mapper.
			long nextTimeFromManifest = getNextDvrTimeFromManifest();
			timeMapper = new DvrTimeMapper(nextTimeFromManifest);
		} //end synchronized
	}

	protected abstract void initializeStorageSystem();
	protected abstract void initPurgeController();

	protected void initPacketConverter() {
		packetConverter = new DvrPacketConverter();
	}
		
	protected void initChunkCaching() {
		// Uses the class name from properties; an empty name is passed to the factory unchanged.
		chunkCache = DvrMemoryCacheFactory.createInstance(this, chunkMemoryCacheClass);
	}

	protected void initProperties() {
		// The DVR application context is fetched before properties are merged, for use in the
		// repeater origin lookup below.
		DvrApplicationContext applicationContext = getApplicationContext();

		// Saves the values already present so that, after the manager's properties are copied in,
		// they are reapplied and override the manager's values.
		WMSProperties props = new WMSProperties();
		props.putAll(properties);

		properties.clear();
		// Copies the manager's entries into this store's own map, so the manager's map is left
		// untouched.
		properties.putAll(dvrManager.getProperties()); //since this is a pointer, we should NOT modify it
		properties.putAll(props);

		// Each setting is read with a default. Example: if no value is configured,
		// chunkGroupingSeconds stays 600.
		chunkGroupingSeconds = properties.getPropertyInt(Base64.regionMatches("", -38 - 36), 600);
		allowableAVPacketDelta = properties.getPropertyInt(FileChunk.getChars(379 / 55, ""), 2000);
		allowableMaximumChunkDuration = properties.getPropertyInt(FileChunk.getChars(102 - 82, ""), 120000);
		packetDeltaToTriggerTimeReset = properties.getPropertyInt(Base64.regionMatches("", 91 + 68), 200);
		packetDeltaToNotify = properties.getPropertyInt(Base64.regionMatches("", 1029 / 235), 200);

		maxInvalidChunksLogged = properties.getPropertyInt(FileChunk.getChars(384 / 90, ""), 10);
		logInvalidChunkDetails = properties.getPropertyBoolean(Base64.regionMatches("", 377 / 82), logInvalidChunkDetails);
		// Optional per-stream filter. When detailed logging is on and a pattern is given, logging
		// stays on only if the base stream name matches it.
		String logInvalidChunkDetailsForStreamName = properties.getPropertyStr(FileChunk.getChars(74 + 82, ""), null);
		if (logInvalidChunkDetails && !StringUtils.isEmpty(logInvalidChunkDetailsForStreamName)) {
			logInvalidChunkDetails = streamNameMatches(dvrManager.getStreamBaseName(), logInvalidChunkDetailsForStreamName);
		}

		maxValidChunksLogged = properties.getPropertyInt(Base64.regionMatches("", 63 * 49), 10);
		logValidChunkDetails = properties.getPropertyBoolean(Base64.regionMatches("", 299 / 72), logValidChunkDetails);
		// Same filtering rule as above, applied to valid-chunk logging.
		String logValidChunkDetailsForStreamName = properties.getPropertyStr(Base64.regionMatches("", 5 + 23), null);
		if (logValidChunkDetails && !StringUtils.isEmpty(logValidChunkDetailsForStreamName)) {
			logValidChunkDetails = streamNameMatches(dvrManager.getStreamBaseName(), logValidChunkDetailsForStreamName);
		}

		repeaterChunkOriginUrl = applicationContext.getRepeaterChunkOriginUrl();
		// An empty origin URL is treated the same as a missing one.
		if (repeaterChunkOriginUrl == null || repeaterChunkOriginUrl.equals("")) {
			repeaterChunkOriginUrl = dvrManager.getApplicationInstance().getRepeaterOriginUrl();
		}

		chunkMemoryCacheClass = properties.getPropertyStr(Base64.regionMatches("", 47 - -24), "");
		manifestPersisterClass = properties.getPropertyStr(FileChunk.getChars(84 + 9, ""), "");

		//get settings for UTC times and media cache
		useFirstHolderTimecode = properties.getPropertyBoolean(Base64.regionMatches("", 3 * 41), useFirstHolderTimecode);
		useAmfUtcTime = properties.getPropertyBoolean(Base64.regionMatches("", 49 + 52), useAmfUtcTime);
		// A UTC delegate is built only when a class name is configured; otherwise utcDelegate
		// stays null and determineUtcTimes() keeps its own anchor.
		String utcDelegateClass = properties.getPropertyStr(FileChunk.getChars(-27 - -38, ""), "");
		if (!StringUtils.isEmpty(utcDelegateClass)) {
			utcDelegate = DvrChunkUtcDelegateFactory.createInstance(this, utcDelegateClass);
		}
		mediaCacheEnabled = properties.getPropertyBoolean(Base64.regionMatches("", 789 / 166), mediaCacheEnabled);
		mediaCachePrefix = properties.getPropertyStr(Base64.regionMatches("", 26 - -29), mediaCachePrefix);

		logStateChanges = properties.getPropertyBoolean(FileChunk.getChars(15 - -50, ""), logStateChanges);
		logRetrievals = properties.getPropertyBoolean(FileChunk.getChars(11 * 35, ""), logRetrievals);
		logFailedRetrievals = properties.getPropertyBoolean(Base64.regionMatches("", 33 * 53), logFailedRetrievals);


		// The manager's window is the default, and a store-level property replaces it when
		// present.
		dvrWindowSeconds = dvrManager.getDvrStorageWindowSeconds();
		dvrWindowSeconds = properties.getPropertyInt(Base64.regionMatches("", 25 - 2), dvrWindowSeconds);
		maxRecordingLengthSeconds = properties.getPropertyLong(FileChunk.getChars(32 - -38, ""), maxRecordingLengthSeconds);

		//cupertino
		boolean cupertinoDefaultSet = properties.getPropertyBoolean(Base64.regionMatches("", -32 - -57), false);
		boolean cupertino = properties.getPropertyBoolean(FileChunk.getChars(815 / 240, ""), cupertinoDefaultSet);
		if (cupertino) {
			cupertinoMediaName = Base64.regionMatches("", 106 - 32) + HTTPStreamerUtils.getRandomString(8);
		}
		//smooth
		boolean smoothDefaultSet = properties.getPropertyBoolean(FileChunk.getChars(-62 - 38, ""), false);
		boolean smooth = properties.getPropertyBoolean(FileChunk.getChars(14 - 19, ""), smoothDefaultSet);
		if (smooth) {
			smoothRandomString = FileChunk.getChars(796 / 165, "") + HTTPStreamerUtils.getRandomString(8) + "";
		}
		//san jose
		boolean sanJoseDefaultSet = properties.getPropertyBoolean(FileChunk.getChars(55 * 57, ""), false);
		boolean sanJose = properties.getPropertyBoolean(Base64.regionMatches("", 87 + 30), sanJoseDefaultSet);
		if (sanJose) {
			sanJoseRandomString = FileChunk.getChars(44 - -34, "") + HTTPStreamerUtils.getRandomString(8);
		}

		WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
		// The origin URL is logged only when one was resolved.
		if (repeaterChunkOriginUrl != null) {
			logger.info(String.format(Base64.regionMatches("", -8 - -49), Base64.regionMatches("", 1014 / 165), 
											getContextStr(), 
											repeaterChunkOriginUrl));
		}

		// The summary list is built only when info logging is enabled, which avoids the formatting
		// work otherwise.
		if (logger.isInfoEnabled()) {
			List<String> strings = new ArrayList<String>();
			strings.add(String.format(Base64.regionMatches("", 35 * 31), FileChunk.getChars(28 - 4, ""), chunkGroupingSeconds));
			strings.add(String.format(FileChunk.getChars(55 * 55, ""), FileChunk.getChars(993 / 164, ""), allowableAVPacketDelta));
			strings.add(String.format(Base64.regionMatches("", 23 * 39), Base64.regionMatches("", 126 - 10), packetDeltaToTriggerTimeReset));
			strings.add(String.format(Base64.regionMatches("", 34 - 7), Base64.regionMatches("", 23 * 55), packetDeltaToNotify));

			if (cupertino) {
				strings.add(String.format(Base64.regionMatches("", 69 - 17), cupertinoMediaName));
			}
			if (smooth) {
				strings.add(String.format(FileChunk.getChars(46 - -38, ""), smoothRandomString));
			}
			if (sanJose) {
				strings.add(String.format(Base64.regionMatches("", 23 - 21), sanJoseRandomString));
			}

			logger.info(String.format(Base64.regionMatches("", 13 - 30), Base64.regionMatches("", 9 * 27), 
									getContextStr(), 
									strings));
		}
	}
		
	/**
	 * An empty pattern matches every name; an exact string match wins next; otherwise
	 * String.matches requires the whole name to match. An invalid pattern or a null name throws,
	 * and the catch turns that into no match.
	 */
	private final boolean streamNameMatches(String streamName, String regEx) {
		if (StringUtils.isEmpty(regEx)) {
			return true;
		} else if (regEx.equals(streamName)){
			return true;
		} else {
			try {
				if (streamName.matches(regEx)) return true; else return false;
			} catch(Exception e) {
				//invalid expression - treat as no match
			}
		}
		return false;
	}
		
	/**
	 * If the store has no application instance, a context built with null is returned, so callers
	 * never receive null from here.
	 */
	private final DvrApplicationContext getApplicationContext() {
		DvrApplicationContext dvrApplicationContext = null;

		IApplicationInstance applicationInstance = getAppInstance();
		if (applicationInstance == null) {
			dvrApplicationContext = new DvrApplicationContext(null);
		} else {
			dvrApplicationContext = applicationInstance.getDvrApplicationContext();
		}

		return dvrApplicationContext;
	}
		
	/**
	 * Does nothing in the base class.
	 */
	@Override
	public void shutdown() {}

	/**
	 * Returns 0 when the manifest or both channels are missing. Example: audio at 5000 ms and
	 * video at 4980 ms gives 5000.
	 */
	protected long getNextDvrTimeFromManifest() {
		//take the later of the audio (8) and video (9) channels' next DVR times
		long nextAudioDvrTime = 0;
		long nextVideoDvrTime = 0;
		long nextDvrTime = 0;
		
		if (manifest != null) {
			DvrChannelManifest audioChannel = manifest.getManifestChannel(8);
			if (audioChannel != null) {
				nextAudioDvrTime = audioChannel.getDvrTime();
			}
			DvrChannelManifest videoChannel = manifest.getManifestChannel(9);
			if (videoChannel != null) {
				nextVideoDvrTime = videoChannel.getDvrTime();
			}
		}
		
		nextDvrTime = nextVideoDvrTime;
		if (nextAudioDvrTime > nextVideoDvrTime) {
			nextDvrTime = nextAudioDvrTime;
		}
		
		return nextDvrTime;
	}
		
	/**
	 * To be implemented in concrete classes, creates the internal, in-memory manifest.
	 */
	public abstract void createManifest();
		
	/**
	 * Deletes every match of a fixed regular expression from the name.
	 */
	protected String normalizeStreamName(String streamName) {
		return streamName.replaceAll(FileChunk.getChars(710 / 203, ""), "");
	}
		
	/**
	 * Returns whether the <code>IDvrStreamStore</code> contains a video channel.
	 */
	@Override
	public boolean hasVideo() {
		// Returns false until createManifest() has set the manifest; hasAudio, hasData and
		// hasOnMetadata follow the same rule.
		if (manifest != null) {
			return manifest.hasVideo();
		}

		return false;
	}

	/**
	 * Returns whether the <code>IDvrStreamStore</code> contains an audio channel.
	 */
	@Override
	public boolean hasAudio() {
		if (manifest != null) {
			return manifest.hasAudio();
		}

		return false;
	}

	/**
	 * Returns whether the <code>IDvrStreamStore</code> contains a data channel.
	 */
	@Override
	public boolean hasData() {
		if (manifest != null) {
			return manifest.hasData();
		}
		
		return false;
	}
	
	/**
	 * Returns whether the <code>IDvrStreamStore</code> contains any onMetadata.
	 */
	@Override
	public boolean hasOnMetadata() {
		if (manifest != null) {
			return manifest.hasOnMetadata();
		}
		
		return false;
	}
	
	/**
	 * Returns whether content may be recorded.  This is not tied to the status of recording,
	 * but is intended to allow a media stream store instance to be configured so that any live
	 * content that is targeted to it is never recorded.
	 */
	@Override
	public boolean canRecord() {
		return canRecord;
	}
		
	/**
	 * Sets whether content may be recorded. Ignored while recording. When set, the underlying
	 * manifest will be refreshed. 
	 * @param potentialRecording True if the underlying media stream is to be recorded.
	 */
	@Override
	public void setCanRecord(boolean potentialRecording) {
		// The flag can only change while not recording. The manifest is refreshed without a null
		// check, so this must be called after init().
		if(!isRecording()) {
			canRecord = potentialRecording;
			manifest.refreshManifest();
		} else {
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches("", 112 + 11), Base64.regionMatches("", 212 / 45), getContextStr()));
		}
		// The state is logged in both branches, so a rejected change is visible too.
		logState(Base64.regionMatches("", 8 - -27));
	}
		
	/**
	 * Returns whether the manifest and chunks in the store may be played back.
	 */
	@Override
	public boolean canPlay() {
		return canPlay;
	}
		
	/**
	 * Specify whether manifests and any stored content may be played back.
	 * @param active If true, playback of stored content is possible. 
	 */
	@Override
	public void setCanPlay(boolean active) {
		// Unlike setCanRecord, this applies regardless of recording state; it also needs the
		// manifest to exist.
		canPlay = active;
		manifest.refreshManifest();
		logState(FileChunk.getChars(-26 - 32, ""));
	}

	/**
	 * Returns whether the recording is flagged as having encrypted content.
	 */
	@Override
	public boolean hasEncryption() {
		return hasEncryption;
	}

	/**
	 * Flag a recording as having encrypted content, or not.
	 */
	@Override
	public void setHasEncryption(boolean hasEncryption) {
		this.hasEncryption = hasEncryption;
		// The manifest is refreshed so that the changed encryption flag is reflected in it.
		manifest.refreshManifest();
		logState(FileChunk.getChars(529 / 142, ""));
	}

	@Override
	/**
	 * Returns whether the recording is paused.  Live media stream recording is only taking place if 
	 * <code>isRecording()==true</code> and <code>isRecordingPaused()==false</code>.
	 * @return True if recording is paused, false if recording is active, or if no recording 
	 * has started.
	 * @see #startRecording()
	 * @see #pauseRecording()
	 * @see #resumeRecording()
	 * @see #stopRecording()
	 */
	public boolean isRecordingPaused() {
		return isRecordingPaused;
	}

	/**
	 * Returns whether recording of the corresponding live stream has been started and not stopped.
	 * @return True if the recording has been started.
	 * @see #startRecording()
	 * @see #pauseRecording()
	 * @see #resumeRecording()
	 * @see #stopRecording()
	 */
	@Override
	public boolean isRecording() {
		return isRecording;
	}
	
	/**
	 * Returns whether the corresponding live stream is still active.
	 */
	@Override
	public boolean isLive() {
		return isLive;
	}

	/**
	 * Changes only the local flag; the manager is not notified, unlike the start, pause, resume
	 * and stop methods.
	 */
	public void setIsLive(boolean isLive) {
		this.isLive = isLive;
	}
		
	/**
	 * Returns whether the manifest of the instance was successfully loaded.
	 * @see #isLive()
	 */
	@Override
	public boolean isLoaded() {
		return isManifestLoaded;
	}
		
	/**
	 * Starts recording operations for the corresponding live stream.
	 * @return True if the recording was started.
	 * @see #pauseRecording()
	 * @see #resumeRecording()
	 * @see #stopRecording()
	 */
	@Override
	public boolean startRecording() {
		boolean result = false;

		// Recording starts only when allowed and not already running. The pause flag is left as it
		// is, so a store paused before start stays paused.
		if (canRecord() && !isRecording()) {
			isRecording = true;
			isLive = true;
			notifyStateChange();
			result = true;
		} else if (!canRecord()) {
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches("", 126 + 82), Base64.regionMatches("", 1295 / 193), getContextStr()));
		} else {
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches("", 53 - 4), Base64.regionMatches("", -40 - -30), getContextStr()));
		}

		logState(FileChunk.getChars(125 + 59, ""));
		return result;
	}

	private final void notifyStateChange() {
		// The manager receives a snapshot of all five flags rather than just the one that changed.
		DvrStreamStoreState dvrStreamStoreState = new DvrStreamStoreState(isRecording, isRecordingPaused, isLive, canRecord, canPlay);
		dvrManager.stateChange(streamName, dvrStreamStoreState);
	}

	/**
	 * Pauses any recording operation for the corresponding live stream and resets the time map.
	 * @return true if recording was paused.
	 * @see #startRecording()
	 * @see #resumeRecording()
	 * @see #stopRecording()
	 * @see #shutdown()
	 */
	@Override
	public boolean pauseRecording() {
		boolean result = false;

		// Pausing does not check isRecording(), so a store can be marked paused before recording
		// starts.
		if (!isRecordingPaused()) {
			isRecordingPaused = true;
			notifyStateChange();
			result = true;

			// The time mapper is re-seeded from the manifest after pausing, so content recorded
			// after resuming continues from the latest stored DVR time instead of leaving a gap
			// for the pause.
			resetTimeMap();
		} else {
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches("", 60 + 46), Base64.regionMatches("", 9 * 23), getContextStr()));
		}

		logState(FileChunk.getChars(418 / 99, ""));
		return result;
	}

	/**
	 * Recommences storing content to chunks and updating the manifest. If called when 
	 * <code>isRecordingPaused()==false</code>, no action is taken.
	 * @see #startRecording()
	 * @see #pauseRecording()
	 * @see #stopRecording()
	 * @see #shutdown()
	 */
	@Override
	public boolean resumeRecording() {
		boolean result = false;

		// Resume only clears the pause flag; it does not reset time mapping, since that already
		// happened when pausing.
		if (isRecordingPaused()) {
			isRecordingPaused = false;
			notifyStateChange();
			result = true;
		} else {
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches("", 43 - -63), Base64.regionMatches("", -11 - 8), getContextStr()));
		}
		logState(Base64.regionMatches("", 104 + 118));
		return result;
	}

	/**
	 * Stops recording operations for the corresponding live stream and marks the stream as no longer live.
	 * @return true if the recording was stopped.
	 * @see #startRecording()
	 * @see #pauseRecording()
	 * @see #resumeRecording()
	 * @see #shutdown()
	 */
	@Override
	public boolean stopRecording() {
		boolean result = false;

		if (isRecording()) {
			// Clearing the pause flag here means a later startRecording() begins unpaused.
			isRecordingPaused = false;
			isRecording = false;
			isLive = false;	//assume the live stream has ended as well
			notifyStateChange();
			result = true;
		} else {
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches("", 47 * 3), FileChunk.getChars(39 * 59, ""), getContextStr()));
		}
		logState(FileChunk.getChars(23 * 15, ""));
		return result;
	}
		
	@Override
	public void start() {}

	@Override
	public void reset() {
		// Resetting under the instance lock keeps it from interleaving with storeChunks() time
		// mapping.
		synchronized(this) {
		    resetTimeMap();
		}
	}

	/**
	 * Returns the manifest chunk index used for this call, or -1 when nothing was stored. On
	 * success the manifest entries are handed to the manager and any time-reset notification
	 * follows, both outside the lock.
	 */
	@Override
	public long storeChunks(int videoChunkDuration, DvrPacketHolder videoPacketHolder, int audioChunkDuration,
			DvrPacketHolder audioPacketHolder, int onMetadataChunkDuration, DvrPacketHolder onMetadataPacketHolder) {
		int lastIndex = -1;
		// timeReset re-anchors the time mapper; timeResetNotify also tells the manager once the
		// lock is released.
		boolean invalidChunks = false;
		boolean timeReset = false;
		boolean timeResetNotify = false;

		//time mapper state before a time reset, passed on with the reset notification
		long lastAbsTimecode = 0;
		long lastTimecode = 0;
		
		TimeMapRecord record = null;
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();

		// When not allowed, not recording or paused, the call is logged with the first video
		// timecode (-1 without video) and returns -1 without touching any state.
		if (!canRecord() || !isRecording() || isRecordingPaused()) {
			long videoFirstPacketTimeCode = (videoPacketHolder != null) ? videoPacketHolder.getPacketTimecode() : -1;
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches("", -52 - -20), Base64.regionMatches("", 958 / 168), getContextStr(), videoFirstPacketTimeCode, videoChunkDuration));
			logState(FileChunk.getChars(-64 - -61, ""));
			return lastIndex;
		}

		// Tracks the largest start timecode among the chunks stored in this call; it stays -1 when
		// none are stored and is passed to the purge controller.
		long maxTimecode = -1;
		// Validation, time mapping, artifact writing and chunk-index selection all happen under
		// the instance lock; the manifest commit and notifications happen after it is released.
		synchronized(this) {
			//get timecodes for what we got
			long aTime = 0;
			long vTime = 0;
			long mTime = 0;
			boolean aExists = false;
			boolean vExists = false;
			boolean mExists = false;

			// A missing holder leaves its time at 0 and its exists flag false, and later checks
			// use only the flags.
			if (audioPacketHolder != null) {
				aExists = true;
				aTime = audioPacketHolder.getPacketTimecode();
			}
			if (videoPacketHolder != null) {
				vExists = true;
				vTime = videoPacketHolder.getPacketTimecode();
			}
			if (onMetadataPacketHolder != null) {
				mExists = true;
				mTime = onMetadataPacketHolder.getPacketTimecode();
			}

			//UTC times for the stored entries
			DvrRelatedTimecodes dvrTimeCodes = determineUtcTimes(audioPacketHolder, videoPacketHolder, onMetadataPacketHolder);

			//add guards against storing invalid content
			if (vExists && videoChunkDuration <= 0) {
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches("", -51 - 56), Base64.regionMatches("", 43 - 38), getContextStr(), videoChunkDuration));
				invalidChunks = true;
			}
			if (aExists && audioChunkDuration <= 0) {
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.getChars(-13 + 95, ""), Base64.regionMatches("", 127 + 49), getContextStr(), audioChunkDuration));
				invalidChunks = true;
			}

			if (vExists && videoChunkDuration > allowableMaximumChunkDuration) {
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.getChars(39 * 23, ""), Base64.regionMatches("", 876 / 172), getContextStr(), videoChunkDuration, allowableMaximumChunkDuration));
				invalidChunks = true;
			}
			if (aExists && audioChunkDuration > allowableMaximumChunkDuration) {
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.getChars(120 + 59, ""), FileChunk.getChars(-64 - 42, ""), getContextStr(), audioChunkDuration, allowableMaximumChunkDuration));
				invalidChunks = true;
			}

			// Example: aTime 10000 and vTime 12500 give a 2500 ms gap, above the default 2000, so
			// the set is rejected. Only when starts align is the signed duration difference (audio
			// minus video) checked against the same limit.
			if (aExists && vExists) {
				long delta = aTime - vTime;
				long deltaDuration = 0;
				long adTime = Math.abs(delta);
				if (adTime > allowableAVPacketDelta) {
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches("", 111 / 35), Base64.regionMatches("", 934 / 190), getContextStr(), adTime, allowableAVPacketDelta, aTime, vTime));
					invalidChunks = true;
				} else {
					deltaDuration = audioChunkDuration - videoChunkDuration;
					if (deltaDuration > allowableAVPacketDelta) {
						WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches("", 1490 / 213), FileChunk.getChars(-1 - -29, ""), getContextStr(), deltaDuration, allowableAVPacketDelta, audioChunkDuration, videoChunkDuration));
						invalidChunks = true;
					}
				}
			}

			// On rejection nothing is stored and the expected-time fields stay unchanged, so the
			// next accepted set is compared against the last accepted one.
			if (invalidChunks) {
				if (logInvalidChunkDetails && ((numInvalidChunksLogged < maxInvalidChunksLogged) || (maxInvalidChunksLogged == 0))) {
					numInvalidChunksLogged++;
					logChunk(Level.WARN, FileChunk.getChars(41 + 110, ""), videoChunkDuration, videoPacketHolder, audioChunkDuration, audioPacketHolder, onMetadataChunkDuration, onMetadataPacketHolder);
				}
				return -1;
			}

			if (logValidChunkDetails && ((numValidChunksLogged < maxValidChunksLogged) || (maxValidChunksLogged == 0))) {
				numValidChunksLogged++;
				logChunk(Level.INFO, FileChunk.getChars(74 + 107, ""), videoChunkDuration, videoPacketHolder, audioChunkDuration, audioPacketHolder, onMetadataChunkDuration, onMetadataPacketHolder);
			}

			// Metadata is only checked for a warning and never rejects the set; its timecode is
			// then overwritten with the video time (or the audio time when there is no video), so
			// the data chunk shares that start.
			if (vExists && mExists) {
				//this is only a warning issue - metadata may or may not align with video
				long vmDelta = vTime - mTime;
				if (Math.abs(vmDelta) > allowableAVPacketDelta) {
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches("", 89 - 51), FileChunk.getChars(-29 - 32, ""), getContextStr(), allowableAVPacketDelta, vTime, mTime));
				}
				//override onMetadata timecode to match video...
				mTime = vTime;
			} else if (aExists && mExists) {
				//warning only
				long amDelta = aTime - mTime;
				if (Math.abs(amDelta) > allowableAVPacketDelta) {
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.getChars(379 / 58, ""), FileChunk.getChars(7 * 35, ""), getContextStr(), allowableAVPacketDelta, aTime, mTime));
				}
				//override onMetadata timecode to match audio...
				mTime = aTime;
			}

			//check for time reset
			if (vExists) {
				if (vNextExpectedPacketTime == -1) {
					//first time through
					timeReset = true;
					timeResetNotify = true;
				} else {
					long delta = Math.abs(vNextExpectedPacketTime - vTime);
					if (delta > packetDeltaToTriggerTimeReset) {
						timeReset = true;
						if (delta > packetDeltaToNotify) {
							timeResetNotify = true;
						}
					}
				}
			}
			if (aExists) {
				if (aNextExpectedPacketTime == -1) {
					//first time through
					timeReset = true;
					timeResetNotify = true;
				} else {
					long delta = Math.abs(aNextExpectedPacketTime - aTime);
					if (delta > packetDeltaToTriggerTimeReset) {
						timeReset = true;
						if (delta > packetDeltaToNotify) {
							timeResetNotify = true;
						}
					}
				}
			}

			// One index is taken for the whole call, so the audio, video, data and time-map
			// entries of this set all share it.
			lastIndex = manifest.getNextChunkIndex();

			// A reset maps the earliest start timecode of this set onto the manifest's next DVR
			// time, which keeps the DVR timeline continuous when source timecodes jump. Example:
			// next DVR time 600000, aTime 5000 and vTime 5020 give setMapping(600000, 5000).
			if (timeReset) {
				long nextArchiveTime = getNextDvrTimeFromManifest();
				//anchor the new mapping on the earlier of audio and video
				boolean useVideoDvrTime = false;
				if (aExists && vExists) {
					// On equal times video is chosen; the anchor's UTC time comes from the same
					// channel.
					if (aTime < vTime) useVideoDvrTime = false; else useVideoDvrTime = true;
				} else if (vExists) {
					useVideoDvrTime = true;
				} else if (aExists) {
					useVideoDvrTime = false;
				}

				// Read before setMapping below overwrites them.
				lastAbsTimecode = timeMapper.getPacketTime();
				lastTimecode = timeMapper.getDvrTime();

				long startPacketTime;
				long startUtcTime;
				if (useVideoDvrTime) {
					startPacketTime = vTime;
					startUtcTime = dvrTimeCodes.v;
				} else {
					startPacketTime = aTime;
					startUtcTime = dvrTimeCodes.a;
				}

				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches("", 111 - 63),
						Base64.regionMatches("", 94 + 39), getContextStr(), lastTimecode, lastAbsTimecode, nextArchiveTime, startPacketTime, startUtcTime));

				timeMapper.setMapping(nextArchiveTime, startPacketTime);
				//NOTE: this happens AFTER the switch to the new mapping
				record = new TimeMapRecord(nextArchiveTime, startPacketTime, startUtcTime);

				// The time-map entry goes into the same entry list as the chunks, so the manager
				// receives the mapping change together with the chunks it applies to.
				DvrManifestTimeMapEntry timeMapEntry = new DvrManifestTimeMapEntry(manifest.getNextTimeMapIndex(), lastIndex, nextArchiveTime, startPacketTime, startUtcTime, record);
				entries.add(timeMapEntry);
			}

			long newMTime = -1;
			long newATime = -1;
			long newVTime = -1;

			// Packet times are converted through the current mapping. A negative result means the
			// packet lies before the mapping's anchor; the call then returns -1 and the entries
			// built so far are not committed.
			if (vExists) {
				newVTime = timeMapper.getDvrTime(vTime);
				// The expected time is updated before the negative check, so even an aborted call
				// moves the reset baseline forward.
				vNextExpectedPacketTime = vTime + videoChunkDuration; //store the "expected" next packet time
				if (newVTime < 0) {
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.getChars(580 / 95, ""), Base64.regionMatches("", 33 * 43), getContextStr(), newVTime));
					return -1;
				}
			}
			if (aExists) {
				aNextExpectedPacketTime = aTime + audioChunkDuration;
				newATime = timeMapper.getDvrTime(aTime);
				if (newATime < 0) {
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.getChars(732 / 115, ""), FileChunk.getChars(17 - 35, ""), getContextStr(), newATime));
					return -1;
				}
			}
			if (mExists) {
				newMTime = timeMapper.getDvrTime(mTime);
				if (newMTime < 0) {
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.getChars(63 - 26, ""), FileChunk.getChars(51 + 60, ""), getContextStr(), newMTime));
					return -1;
				}
			}

			//video
			MediaCodecInfoVideo videoCodecInfo = null;
			MediaCodecInfoAudio audioCodecInfo = null;
			boolean addCodecEntry = false;
			// A codec entry is needed when the manifest has no codec entry covering this DVR time,
			// or when the one it has holds a different codec by equals(). An entry of another type
			// at that time adds nothing.
			if (vExists) {
				if (videoPacketHolder != null) {
					IMediaCodecInfo codecInfo = videoPacketHolder.getCodecInfo();
					if (codecInfo != null && codecInfo instanceof MediaCodecInfoVideo) {
						videoCodecInfo = (MediaCodecInfoVideo)codecInfo;
						DvrManifestEntry entry = manifest.getCodecEntryForTime(newVTime);
						if (entry == null) {
							//no codec time, generate one
							addCodecEntry = true;
						} else {
							if (entry instanceof DvrManifestCodecEntry) {
								//compare using equals
								if (!videoCodecInfo.equals(((DvrManifestCodecEntry)entry).getVideoCodec())) {
									//different codec at this time, callout
									addCodecEntry = true;
								}
							}
						}
					}
					// The chunk is stored whether or not codec info was found; a null entry
					// (conversion or write failure) is simply left out of the list.
					DvrManifestEntry videoChunkEntry = storeVideoChunk(lastIndex, newVTime, vTime, dvrTimeCodes.v, videoChunkDuration, videoPacketHolder);
					if (videoChunkEntry != null) {
						entries.add(videoChunkEntry);
						maxTimecode = maxStartTimecode(maxTimecode, videoChunkEntry);
					}
				}
			}
			//audio
			if (aExists) {
				if (audioPacketHolder != null) {
					IMediaCodecInfo codecInfo = audioPacketHolder.getCodecInfo();
					if (codecInfo != null && codecInfo instanceof MediaCodecInfoAudio) {
						audioCodecInfo = (MediaCodecInfoAudio)codecInfo;
						DvrManifestEntry entry = manifest.getCodecEntryForTime(newATime);
						if (entry == null) {
							//no codec time, generate one
							addCodecEntry = true;
						} else {
							if (entry instanceof DvrManifestCodecEntry) {
								//compare using equals
								if (!audioCodecInfo.equals(((DvrManifestCodecEntry)entry).getAudioCodec())) {
									//different codec at this time, callout
									addCodecEntry = true;
								}
							}
						}
					}
					// Audio uses the same chunk index as video, so both channels' entries share
					// lastIndex.
					DvrManifestEntry audioChunkEntry = storeAudioChunk(lastIndex, newATime, aTime, dvrTimeCodes.a, audioChunkDuration, audioPacketHolder);
					if (audioChunkEntry != null) {
						entries.add(audioChunkEntry);
						maxTimecode = maxStartTimecode(maxTimecode, audioChunkEntry);
					}
				}
			}

			//codec entry
			if (addCodecEntry) {
				long codecTime = newVTime;
				long codecAbsTime = vTime;
				long codecUtcTime = dvrTimeCodes.v;
				if (aExists && vExists) {
					codecTime = Math.min(newATime, newVTime);
					codecAbsTime = Math.min(aTime, vTime);
					codecUtcTime = Math.min(dvrTimeCodes.a, dvrTimeCodes.v);
				} else if (aExists) {
					codecTime = newATime;
					codecAbsTime = aTime;
					codecUtcTime = dvrTimeCodes.a;
				}
				DvrManifestCodecEntry codecEntry = new DvrManifestCodecEntry(manifest.getNextCodecIndex(), codecTime, codecAbsTime, codecUtcTime, audioCodecInfo, videoCodecInfo);
				if (codecEntry != null) {
					entries.add(codecEntry);
				}
			}

			//onMetadata
			if (mExists) {
				// The data chunk takes the video duration, or the audio duration when there is no
				// usable video, so it spans the same interval as the media chunk beside it.
				if (vExists && videoChunkDuration > 0) {
					onMetadataChunkDuration = videoChunkDuration;
				} else if (aExists && audioChunkDuration > 0) {
					onMetadataChunkDuration = audioChunkDuration;
				}

				DvrManifestEntry metadataChunkEntry = storeDataChunk(lastIndex, newMTime, mTime, dvrTimeCodes.d, onMetadataChunkDuration, onMetadataPacketHolder);
				if (metadataChunkEntry != null) {
					entries.add(metadataChunkEntry);
					maxTimecode = maxStartTimecode(maxTimecode, metadataChunkEntry);
				}
			}
			// Moves the purge controller's clock to the latest stored start; when nothing was
			// stored, -1 is passed and changeCurrentTime logs it as a backwards move.
			changeCurrentTime(maxTimecode);
		} //end synchronized

		// Entries are committed through the manager outside the instance lock; a time-map entry,
		// if any, is committed in the same list.
		dvrManager.addManifestEntries(streamName, entries);

		// The reset notification is sent after the entries are committed and outside the lock,
		// carrying the previous mapping and the new time-map record.
		if (timeResetNotify) {
			//NOTE: This notification should be outside the transaction commit lock!
			dvrManager.notifyTimeReset(this, lastTimecode, lastAbsTimecode, record);
		}

		// Hook checked after each stored set; the base version does nothing.
		stopIfMaximumRecordingReached();

		return lastIndex;
	}

	/**
	 * Override to stop recording once a length limit is reached; the base class never stops on its
	 * own.
	 */
	protected void stopIfMaximumRecordingReached() {
		// stop recording if the maximum is reached. 
	}

	/**
	 * Picks one anchor UTC time and derives the other channels from it by their packet-time
	 * offsets. Example: audio anchor UTC 1000000 at packet time 5000, video at 5040 and metadata
	 * at 5000 give v = 1000040 and d = 1000000. The data value stays -1 when there is no metadata.
	 */
	protected DvrRelatedTimecodes determineUtcTimes(DvrPacketHolder audioPacketHolder, DvrPacketHolder videoPacketHolder, DvrPacketHolder onMetadataPacketHolder) {
		//anchor the UTC time on one holder and offset the others by their packet time difference
		boolean aExists = (audioPacketHolder != null);
		boolean vExists = (videoPacketHolder != null);
		boolean mExists = (onMetadataPacketHolder != null);

		long audioFirstPacketTime = 0;
		long audioUtcTimecode = -1;
		long audioAmfUtcTimecode = -1;
		long videoFirstPacketTime = 0;
		long videoUtcTimecode = -1;
		long videoAmfUtcTimecode = -1;
		long dataFirstPacketTime = 0;

		if (aExists) {
			audioFirstPacketTime = audioPacketHolder.getPacketTimecode();
			audioUtcTimecode = audioPacketHolder.getUtcTimecode();
			audioAmfUtcTimecode = getFirstPacketUtcTime(audioPacketHolder);
		}
		if (vExists) {
			videoFirstPacketTime = videoPacketHolder.getPacketTimecode();
			videoUtcTimecode = videoPacketHolder.getUtcTimecode();
			videoAmfUtcTimecode = getFirstPacketUtcTime(videoPacketHolder);
		}

		if (mExists) {
			dataFirstPacketTime = onMetadataPacketHolder.getPacketTimecode();
		}

		DvrRelatedTimecodes dvrRelatedTimecodes = new DvrRelatedTimecodes(audioUtcTimecode, videoUtcTimecode,
				-1L);

		long anchorTimecode;
		// Audio anchors only when present and useFirstHolderTimecode is set; in all other cases
		// the video values are used, which are -1 when there is no video.
		if (aExists && useFirstHolderTimecode) {
			anchorTimecode = audioUtcTimecode;
			if (useAmfUtcTime) {
				anchorTimecode = audioAmfUtcTimecode;
			}
		} else {
			anchorTimecode = videoUtcTimecode;
			if (useAmfUtcTime) {
				anchorTimecode = videoAmfUtcTimecode;
			}
		}

		//inject user-defined utc delegate ONLY if it is available
		if (utcDelegate != null) {
			anchorTimecode = utcDelegate.determineUtcTime(anchorTimecode,
					audioUtcTimecode,
					audioAmfUtcTimecode,
					aExists ? DvrPacketHolder.getFirstPacket(audioPacketHolder) : null,
					videoUtcTimecode,
					videoAmfUtcTimecode,
					vExists ? DvrPacketHolder.getFirstPacket(videoPacketHolder) : null);
		}

		if (aExists && useFirstHolderTimecode) {
			dvrRelatedTimecodes.a = anchorTimecode;
			if (vExists) {
				dvrRelatedTimecodes.v = anchorTimecode + (videoFirstPacketTime - audioFirstPacketTime);
			}
			if (mExists) {
				dvrRelatedTimecodes.d = anchorTimecode + (dataFirstPacketTime - audioFirstPacketTime);
			}
		} else {
			dvrRelatedTimecodes.v = anchorTimecode;
			if (aExists) {
				dvrRelatedTimecodes.a = anchorTimecode + (audioFirstPacketTime - videoFirstPacketTime);
			}
			if (mExists) {
				dvrRelatedTimecodes.d = anchorTimecode + (dataFirstPacketTime - videoFirstPacketTime);
			}			
		}

		return dvrRelatedTimecodes;
	}

	/**
	 * Returns -1 when the holder has no first packet or the packet is not a DvrAMFPacket carrying
	 * its own UTC time.
	 */
	private final long getFirstPacketUtcTime(DvrPacketHolder dvrPacketHolder) {
		long result = -1;

		AMFPacket amfPacket = DvrPacketHolder.getFirstPacket(dvrPacketHolder);
		if (amfPacket == null || !(amfPacket instanceof DvrAMFPacket)) {
			return result;
		}

		result = ((DvrAMFPacket)amfPacket).getUtcTime();

		return result;
	}
		
	protected void logChunk(Level level, String msg, int videoChunkDuration, DvrPacketHolder videoPacketHolder, int audioChunkDuration,
						DvrPacketHolder audioPacketHolder, int onMetadataChunkDuration, DvrPacketHolder onMetadataPacketHolder) {
		WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
		// Adds the store's context string to the message before DvrDebugUtils writes the
		// per-packet details.
		String newMsg = String.format(FileChunk.getChars(1087 / 233, ""), getContextStr(), msg);
		DvrDebugUtils.logChunk(logger, level, newMsg, videoChunkDuration, videoPacketHolder, audioChunkDuration, audioPacketHolder, onMetadataChunkDuration, onMetadataPacketHolder);
	}
		
	/**
	 * Stores the <code>AMFPacket</code> instance to the archive. The packet will only be stored if the stream store is configured to
	 * record live content (<code>canRecord==true</code>) and it is currently being recorded (<code>isRecording()==true</code> and
	 * <code>isRecordingPaused()==false</code>), otherwise this method will not store it. 
	 * @param packetTimecode The value of MediaStreamEvent.getPacketTimecode() when the packet was received.
	 * @param timecode The value of MediaStreamEvent.getTimecode() when the packet was received.
	 * @param amfPacket The packet to store.
	 */	
	@Override
	public boolean storeOnMetadata(long packetTimecode, long timecode, AMFPacket amfPacket) {
		// Unlike storeChunks(), this stores one onMetadata packet on its own and commits its
		// manifest entry at once through addOnMetadataChunk().
		boolean result = false;

		if (amfPacket == null) {
			WMSLoggerFactory.getLogger(loggerClass).warn(
					String.format(FileChunk.getChars(1233 / 239, ""), Base64.regionMatches("", 55 * 61), getContextStr(), packetTimecode));
			return result;
		}

		// The same recording gate as storeChunks(): nothing is stored unless recording is allowed,
		// started and not paused.
		if (!canRecord() || !isRecording() || isRecordingPaused()) {
			WMSLoggerFactory.getLogger(loggerClass).info(
					String.format(Base64.regionMatches("", 77 + 59), Base64.regionMatches("", -45 + 60), getContextStr(), amfPacket.getAbsTimecode()));

			logState(Base64.regionMatches("", 23 * 61));
			return result;
		}

		long dvrTime = 0;

		// The packet is placed at the manifest's current DVR time for channel 9 (the video
		// channel), not at a mapped packet time; a negative value aborts with an error.
		dvrTime = manifest.getDvrTime(9);
		if (dvrTime < 0) {
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.regionMatches("", 9 * 57), FileChunk.getChars(20 + 49, ""), getContextStr(), dvrTime));
			return result;
		}

		DvrChunk chunk = null;
		if (packetConverter != null) {
			chunk = packetConverter.createDvrOnMetadataChunk(dvrTime, packetTimecode, amfPacket);
		}

		if (chunk == null) {
			WMSLoggerFactory.getLogger(loggerClass).warn(
					String.format(FileChunk.getChars(35 * 51, ""), FileChunk.getChars(603 / 94, ""), getContextStr(), packetTimecode));
			return result;
		}

		// Reaching this call means the packet was written and its entry handed to the manager, so
		// true is returned.
		addOnMetadataChunk(dvrTime, packetTimecode, timecode, chunk, amfPacket);
		result = true;

		return result;
	}

	/**
	 * Builds and writes one audio chunk. An empty or null holder, or a converter that returns
	 * null, gives null, which storeChunks() treats as nothing stored for audio. The holder's
	 * encryption data is copied onto the entry.
	 */
	protected DvrManifestEntry storeAudioChunk(int chunkIndex, long dvrTime, long packetTimecode, long timecode, int duration, DvrPacketHolder packetHolder) {
		Base64.regionMatches("", -65 - -60);
		DvrChunk chunk = null;

		if ((packetHolder != null) && (packetHolder.getPacketCount() > 0)) {
			if (packetConverter != null) {
				chunk = packetConverter.createDvrAudioChunk(dvrTime, chunkIndex, duration, packetHolder);
			}

			if (chunk == null) {
				WMSLoggerFactory.getLogger(loggerClass).warn(
						String.format(Base64.regionMatches("", 3 + 14), Base64.regionMatches("", 283 / 46), 
							Base64.regionMatches("", 1180 / 191), getContextStr(), dvrTime, duration));
				return null;
			}

			DvrManifestChunkEntry chunkEntry = addChunk(packetHolder.getType(), dvrTime, packetTimecode, timecode, duration, chunkIndex, chunk);
			chunkEntry.setEncryptions(packetHolder.getEncryptions());
			return chunkEntry;
		} else {
			WMSLoggerFactory.getLogger(loggerClass).warn(
					String.format(Base64.regionMatches("", 142 / 32), FileChunk.getChars(1637 / 243, ""),
						FileChunk.getChars(15 * 45, ""), getContextStr(), duration));

			return null;
		}
	}

	/**
	 * Same flow as storeAudioChunk, using the converter's video chunk builder.
	 */
	protected DvrManifestEntry storeVideoChunk(int chunkIndex, long dvrTime, long packetTimecode, long timecode, int duration, DvrPacketHolder packetHolder) {
		FileChunk.getChars(107 + 55, "");
		DvrChunk chunk = null;

		if ((packetHolder != null) && (packetHolder.getPacketCount() > 0)) {
			if (packetConverter != null) {
				chunk = packetConverter.createDvrVideoChunk(dvrTime, chunkIndex, duration, packetHolder);
			}

			if (chunk == null) {
				WMSLoggerFactory.getLogger(loggerClass).warn(
						String.format(Base64.regionMatches("", 1205 / 224), Base64.regionMatches("", 6 + 4), 
							Base64.regionMatches("", 5 * 21), getContextStr(), dvrTime, duration));

				return null;
			}

			DvrManifestChunkEntry chunkEntry = addChunk(packetHolder.getType(), dvrTime, packetTimecode, timecode, duration, chunkIndex, chunk);
			chunkEntry.setEncryptions(packetHolder.getEncryptions());
			return chunkEntry;
		} else {
			WMSLoggerFactory.getLogger(loggerClass).warn(
					String.format(Base64.regionMatches("", 1224 / 238), Base64.regionMatches("", 9 - -11),
						Base64.regionMatches("", 15 * 25), getContextStr(), duration));

			return null;
		}
	}

	/**
	 * Same flow as the audio and video variants, but it also rejects a negative duration and does
	 * not copy encryption data onto the entry.
	 */
	protected DvrManifestEntry storeDataChunk(int chunkIndex, long dvrTime, long packetTimecode, long timecode, int duration, DvrPacketHolder packetHolder) {
		FileChunk.getChars(-62 - 24, "");
		DvrChunk chunk = null;

		if ((packetHolder != null) && (packetHolder.getPacketCount() > 0)) {
			if (duration < 0) {
				WMSLoggerFactory.getLogger(loggerClass).error(
						String.format(FileChunk.getChars(559 / 183, ""), Base64.regionMatches("", 47 * 51), 
							Base64.regionMatches("", 19 * 7), getContextStr(), duration));

				return null;
			}

			if (packetConverter != null) {
				chunk = packetConverter.createDvrDataChunk(dvrTime, chunkIndex, duration, packetHolder);
			}

			if (chunk == null) {
				WMSLoggerFactory.getLogger(loggerClass).warn(
						String.format(FileChunk.getChars(46 + 22, ""), Base64.regionMatches("", -53 - 57),
							Base64.regionMatches("", 57 * 45), getContextStr(), dvrTime, duration));
				return null;
			}

			DvrManifestChunkEntry chunkEntry = addChunk(packetHolder.getType(), dvrTime, packetTimecode, timecode, duration, chunkIndex, chunk);

			return chunkEntry;
		} else {
			WMSLoggerFactory.getLogger(loggerClass).warn(
					String.format(FileChunk.getChars(-60 - -18, ""), FileChunk.getChars(776 / 136, ""),
						Base64.regionMatches("", 1214 / 206), getContextStr(), duration));

			return null;
		}
	}

	/**
	 * Writes the chunk's artifact, builds the entry covering dvrTime to dvrTime + duration, and
	 * warms the memory cache so immediate playback avoids a storage read. Listeners are told
	 * before and after. The entry is only returned, not added to the manifest; the caller collects
	 * and commits it.
	 */
	protected DvrManifestChunkEntry addChunk(int channel, long dvrTime, long packetTimecode, long timecode, int duration, int chunkIndex, DvrChunk chunk) {
		notifyPreChunkAdded(this);

		DvrChunkArtifact chunkArtifact = createChunkArtifact(channel, dvrTime, chunk);
		DvrManifestChunkEntry entry = new DvrManifestChunkEntry(channel, chunkIndex, dvrTime, dvrTime + duration, packetTimecode, timecode, chunkArtifact);

		if (chunkCache != null) {
			chunkCache.addToCache(entry, chunk);
		}

		notifyPostChunkAdded(this);

		return entry;
	}

	/**
	 * Uses channel 0 for the artifact, takes its entry index from the manifest's metadata counter
	 * and keeps the packet's raw data on the entry.
	 */
	protected void addOnMetadataChunk(long dvrTime, long packetTimecode, long timecode, DvrChunk chunk, AMFPacket amfPacket) {
		notifyPreChunkAdded(this);

		DvrChunkArtifact chunkArtifact = createChunkArtifact(0, dvrTime, chunk);
	
		// The metadata index comes from the manifest, so onMetadata entries are numbered
		// separately from media chunk indexes.
		int onMetadataId = manifest.getNextMetadataIndex();
		DvrManifestOnMetadataEntry metaDataEntry = new DvrManifestOnMetadataEntry(onMetadataId, dvrTime, packetTimecode, timecode, chunkArtifact, amfPacket.getData());

		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		entries.add(metaDataEntry);

		dvrManager.addManifestEntries(streamName, entries);

		notifyPostChunkAdded(this);
	}

	/**
	 * The chunker maps the DVR time to a group container, for example one per 600-second window
	 * with the default grouping. A missing container is created, and if that fails null is
	 * returned. An existing file with the same name is deleted first; a failed delete is only
	 * warned about.
	 */
	protected DvrChunkArtifact createChunkArtifact(int channel, long dvrTime, DvrChunk chunk) {
		String community = chunker.determineChunkGroupIdentifier(dvrTime);
		if (!fileSystem.exists(community)) {
			if (!fileSystem.createContainer(community)) {
				String errStr = String.format(FileChunk.getChars(1028 / 161, ""), Base64.regionMatches("", 37 * 25), getContextStr(), community);
				WMSLoggerFactory.getLogger(loggerClass).error(errStr);
				return null;
			}
		}

		String artifactName = determineChunkFileName(channel, dvrTime, chunk);
		String artifactPath = community + IDvrFileSystem.separator + artifactName;
		if (fileSystem.exists(artifactPath)) {
			if (!fileSystem.delete(artifactPath)) {
				String warnStr = String.format(FileChunk.getChars(33 * 29, ""), getContextStr(), artifactPath);
				WMSLoggerFactory.getLogger(loggerClass).warn(warnStr);
			}
		}
		try {
			// A failed write is logged and the artifact path is set to null, and the size lookup
			// below then runs with that null path.
			DvrChunkWriterUtils.persistChunk(this, dvrManager.getApplicationInstance(), artifactPath, chunk);
		} catch(Exception e) {
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.getChars(900 / 149, ""), Base64.regionMatches("", 46 + 88), getContextStr(), artifactPath), e);
			artifactPath = null;
		}
		long fileSize = fileSystem.getSize(artifactPath);

		return new DvrChunkArtifact(community, artifactName, (int) fileSize);
	}

	/**
	 * Splits the DVR time into hours, minutes, seconds and milliseconds for the name format.
	 * Example: 3723456 ms gives 1 h, 2 min, 3 s, 456 ms. Hours keep growing past 24. Channels 0,
	 * 8, 9 and 18 each have their own format; other channels use the default.
	 */
	private final String determineChunkFileName(int channel, long dvrTime, DvrChunk chunk) {
		String artifactName;

		long milliseconds = dvrTime;

		long hours = milliseconds / (1000 * 60 * 60);
		milliseconds = milliseconds % (1000 * 60 * 60);
		long minutes = milliseconds / (1000 * 60);
		milliseconds = milliseconds % (1000 * 60);
		long seconds = milliseconds / (1000);
		milliseconds = milliseconds % (1000);

		String formatString = FileChunk.getChars(59 * 39, "");
		switch (channel) {
			case 0:
				formatString = FileChunk.getChars(49 * 27, "");
				break;
			case 8:
				formatString = FileChunk.getChars(59 * 31, "");
				break;
			case 9:
				formatString = FileChunk.getChars(57 * 47, "");
				break;
			case 18:
				formatString = Base64.regionMatches("", 85 + 11);
				break;
			default:
				break;
		}
		artifactName = String.format(formatString, hours, minutes, seconds, milliseconds);

		return artifactName;
	}
		
	/**
	 * Retrieves a <code>DvrChunk</code> for the specified channel at the specified DVR time.
	 * @param channel
	 * @param dvrTime
	 * @return <code>DvrChunk</code> instance, null if the chunk does not exist.
	 */
	@Override
	public DvrChunk getDvrChunkAtTime(int channel, long dvrTime) {
		// Needs an exact start-time match in the manifest; entries that are not chunk entries
		// (codec, time-map) give null.
		DvrChunk chunk = null;
		DvrManifestEntry chunkEntry = null;

		if (manifest == null) {
			WMSLoggerFactory.getLogger(loggerClass).debug(String.format(Base64.regionMatches("", 20 + 25), FileChunk.getChars(6 + 103, ""), getContextStr(), channel, dvrTime));
			return null;
		}

		synchronized(this) {
			chunkEntry = manifest.getRecordedEntryByTimeKey(channel, dvrTime);
			if ((chunkEntry != null) && (chunkEntry instanceof DvrManifestChunkEntry)) {
				chunk = retrieveChunk((DvrManifestChunkEntry)chunkEntry);
			}

			if (logRetrievals) {
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches("", 88 + 86), FileChunk.getChars(49 * 11, ""), getContextStr(), channel, dvrTime, chunkEntry, chunk));
			}
		}

		return chunk;
	}
		
	/**
	 * Retrieves a <code>DvrChunk</code> of the corresponding channel type whose start time is the
	 * closest start time to the specified time, if it lies within the tolerance.
	 * @param channel The channel of the chunk.
	 * @param endTime The time specifying the chunk in the recording.
	 * @param tolerance The maximum allowed difference between endTime and the chunk's start time.
	 * @return <code>DvrChunk</code> instance, null if the chunk does not exist.
	 */
	@Override
	public DvrChunk getDvrChunkNearTime(int channel, long endTime, long tolerance) {
		// Uses the closest recorded start time for the channel and accepts it only within the
		// tolerance. Example: endTime 30000, closest start 29800, tolerance 500 gives a difference
		// of 200, so the chunk is fetched.
		DvrChunk chunk = null;

		if (manifest == null) {
			WMSLoggerFactory.getLogger(loggerClass).debug(String.format(Base64.regionMatches("", -2 - -7), Base64.regionMatches("", 1586 / 241), getContextStr(), channel, endTime, tolerance));
			return null;
		}

		synchronized(this) {
			long startTime = getClosestStartTime(channel, endTime);
			// Outside the tolerance nothing is fetched, and the miss is only logged when retrieval
			// logging is on.
			if ((Math.abs(endTime - startTime)) <= tolerance) {
				DvrManifestEntry chunkEntry = manifest.getRecordedEntryByTimeKey(channel, startTime);
				if ((chunkEntry != null) && (chunkEntry instanceof DvrManifestChunkEntry)) {
					chunk = retrieveChunk((DvrManifestChunkEntry)chunkEntry);
				}

				if (logRetrievals) {
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.getChars(109 - 37, ""), FileChunk.getChars(38 + 14, ""), 
										getContextStr(), channel, endTime, tolerance, startTime, chunkEntry, chunk));
				}
			} else {
				//display a message if we could not return any content
				if (logRetrievals) {
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.getChars(57 - 47, ""),  
						FileChunk.getChars(49 * 29, ""), getContextStr(), channel, endTime, tolerance, startTime));
				}
			}
		}

		return chunk;
	}
		
	/**
	 * Retrieves a <code>DvrChunk</code> for the specified channel at the specified index 
	 * or null if one does not exist.
	 * @param channel The channel for which to retrieve the <code>DvrChunk</code>
	 * @param index The zero relative chunk of the chunk's corresponding manifest entry 
	 * in the specified channel.
	 * @return The chunk with the corresponding index, null if no chunk is found.
	 * @see DvrManifestEntry#getIndex()
	 */
	@Override
	public DvrChunk getDvrChunkByIndex(int channel, int index) {
		// Looks the entry up by its per-channel index and fetches only chunk entries.
		DvrChunk chunk = null;

		if (manifest == null) {
			WMSLoggerFactory.getLogger(loggerClass).debug(String.format(FileChunk.getChars(-40 - -20, ""), FileChunk.getChars(47 * 23, ""), getContextStr(), channel, index));
			return null;
		}

		synchronized(this) {
			DvrManifestEntry chunkEntry = manifest.getRecordedEntryByIndex(channel, index);
			if ((chunkEntry != null) && (chunkEntry instanceof DvrManifestChunkEntry)) {
				chunk = retrieveChunk((DvrManifestChunkEntry)chunkEntry);
			}

			if (logRetrievals) {
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches("", 9 * 43), Base64.regionMatches("", 47 * 33),
									getContextStr(), channel, index, chunkEntry, chunk));
			}
		}

		return chunk;
	}
		
	/**
	 * Sources are tried from cheapest to most remote: memory cache, subclass storage, media cache
	 * (only when enabled), then repeater origins. The first non-null result wins and is put back
	 * into the memory cache, including a hit that came from that cache.
	 */
	protected DvrChunk retrieveChunk(DvrManifestChunkEntry chunkEntry) {
		DvrChunk retrievedChunk = null;

		if (chunkEntry == null) {
			return retrievedChunk;
		}

		retrievedChunk = retrieveChunkFromMemoryCache(chunkEntry);
		if (logRetrievals && retrievedChunk != null) {
			logRetrieval(Base64.regionMatches("", -45 - -25), chunkEntry, retrievedChunk);
		}

		if (retrievedChunk == null) {
			retrievedChunk = retrieveChunkFromDvrStore(chunkEntry);
			if (logRetrievals && retrievedChunk != null) {
				logRetrieval(FileChunk.getChars(63 * 17, ""), chunkEntry, retrievedChunk);
			}
		}


		if (retrievedChunk == null && mediaCacheEnabled) {
			retrievedChunk = retrieveChunkFromMediaCache(chunkEntry);
			if (logRetrievals && retrievedChunk != null) {
				logRetrieval(FileChunk.getChars(193 / 41, ""), chunkEntry, retrievedChunk);
			}
		}			

		if (retrievedChunk == null) {
			retrievedChunk = retrieveChunkFromRepeater(chunkEntry);
			if (logRetrievals && retrievedChunk != null) {
				logRetrieval(FileChunk.getChars(272 / 77, ""), chunkEntry, retrievedChunk);
			}
		}

		if (retrievedChunk != null) {
			addChunkToMemoryCache(chunkEntry, retrievedChunk);
		}

		if (logFailedRetrievals && (retrievedChunk == null)) {
			logFailedRetrieval(Base64.regionMatches("", 599 / 104), chunkEntry);
		}

		return retrievedChunk;
	}
	
	/**
	 * Returns null when no memory cache was created.
	 */
	protected DvrChunk retrieveChunkFromMemoryCache(DvrManifestChunkEntry chunkEntry) {
		DvrChunk chunk = null;

		if (chunkEntry == null) {
			return null;
		}

		if (chunkCache != null) {
			chunk = chunkCache.retrieveRawChunk(chunkEntry);
		}

		return chunk;
	}

	/**
	 * Null entries or chunks are ignored, so a failed retrieval never places an empty value in the
	 * cache.
	 */
	protected void addChunkToMemoryCache(DvrManifestChunkEntry chunkEntry, DvrChunk chunk) {
		if ((chunkEntry == null) || (chunk == null)) {
			return;
		}

		if (chunkCache != null) {
			chunkCache.addToCache(chunkEntry, chunk);
		}
	}

	protected abstract DvrChunk retrieveChunkFromDvrStore(DvrManifestChunkEntry chunkEntry);

	/**
	 * Origin URLs are resolved on every call. Each origin gets an HTTP read of the chunk
	 * identified by application, stream name, channel type and index, and the first one that
	 * deserializes to a chunk is used.
	 */
	protected DvrChunk retrieveChunkFromRepeater(DvrManifestChunkEntry chunkEntry) {
		DvrChunk chunk = null;
		LiveMediaStreamURL[] originUrls = MediaStreamMediaCasterUtils.getRepeaterOriginURLs(repeaterChunkOriginUrl, dvrManager.getApplicationInstance(), streamName);

		// Without any origin the method returns null, warning only the first time for this store.
		if (originUrls == null || originUrls.length == 0) {
			if (!repeaterWarningLogged) {
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches("", 351 / 67), FileChunk.getChars(11 + 70, ""), getContextStr()));

				repeaterWarningLogged = true;
			}
			return null;
		}

		for (LiveMediaStreamURL liveMediaStreamURL : originUrls) {
			String streamName = String.format(Base64.regionMatches("", 117 - 59), liveMediaStreamURL.getApplication(), this.streamName, chunkEntry.type, chunkEntry.index);
			String hostname = String.format(FileChunk.getChars(63 - 37, ""), liveMediaStreamURL.getDomain(), liveMediaStreamURL.getPort());
			String location = String.format(Base64.regionMatches("", 52 + 87), hostname);
			HTTPDvrRawChunkReader httpDvrRawChunkReader = new HTTPDvrRawChunkReader();
			httpDvrRawChunkReader.init(location, streamName);

			byte[] chunkBytes = httpDvrRawChunkReader.read();
			chunk = deserializeChunk(chunkBytes);

			if (chunk != null) {
				break;
			}
		}

		// After all origins fail, the warning lists each origin once per store instance; a
		// substring is removed from each URL's text before it is logged.
		if (chunk == null && !repeaterWarningLogged) {
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.getChars(925 / 134, ""), 
																Base64.regionMatches("", 82 - 12), getContextStr()));

			for (LiveMediaStreamURL liveMediaStreamURL : originUrls) {
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.getChars(47 - -38, ""), FileChunk.getChars(328 / 49, ""), 
													getContextStr(), 
													liveMediaStreamURL.toString().replace(FileChunk.getChars(102 + 96, ""), "")));

			}
			repeaterWarningLogged = true;
		}

		return chunk;
	}	

	/**
	 * Reads the chunk from a media-cache path built from a fixed prefix, the origin's host and
	 * port, and the chunk name. A disconnected stream is set up so the reader factory can address
	 * that path. Any exception is logged and the next origin is tried.
	 */
	protected DvrChunk retrieveChunkFromMediaCache(DvrManifestChunkEntry chunkEntry) {
		DvrChunk chunk = null;

		if (!mediaCacheEnabled) return null;

		LiveMediaStreamURL[] originUrls = MediaStreamMediaCasterUtils.getRepeaterOriginURLs(repeaterChunkOriginUrl, dvrManager.getApplicationInstance(), streamName);

		if (originUrls == null || originUrls.length == 0) {
			if (!mediaCacheWarningLogged) {
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.getChars(46 - 42, ""), FileChunk.getChars(463 / 96, ""), getContextStr()));

				mediaCacheWarningLogged = true;
			}
			return null;
		}

		for (LiveMediaStreamURL liveMediaStreamURL : originUrls) {

			String streamName = String.format(Base64.regionMatches("", 32 - -38), liveMediaStreamURL.getApplication(), this.streamName, chunkEntry.type, chunkEntry.index);
			String hostname = String.format(Base64.regionMatches("", 1379 / 215), liveMediaStreamURL.getDomain(), liveMediaStreamURL.getPort());
			String.format(FileChunk.getChars(70 - 66, ""), hostname);

			IRandomAccessReader chunkReader = null;
			try {
				IApplicationInstance appInstance = dvrManager.getApplicationInstance();

				String mediaFilePath = appInstance.getStreamStoragePath();
				MediaStreamMap streams = appInstance.getStreams();
				String pathPrefix = FileChunk.getChars(-50 - 58, "");
				String relativePath = pathPrefix + "" + hostname + "" + streamName;
				String indexFile = null;
				String streamType = FileChunk.getChars(-22 - -17, "");

				//disconnected stream used to address the cached chunk
				IMediaStream stream = new MediaStreamDisconnected();
				// The disconnected stream is initialized against the application's stream map with
				// fresh, empty properties.
				stream.init(streams, 0, new WMSProperties());

				double startTime = 0.0;
				double endTime = -1.0;
				int streamMode = 1;
				stream.setName(relativePath, indexFile, streamType, "", startTime, endTime, streamMode);

				// The configured prefix selects the reader; a null reader is logged and the next
				// origin is tried.
				chunkReader = RandomAccessReaderFactory.createInstance(appInstance, mediaCachePrefix, mediaFilePath, relativePath, streamType, stream);
				if (chunkReader == null) {
					WMSLoggerFactory.getLogger(loggerClass).error(
							String.format(FileChunk.getChars(86 + 84, ""), Base64.regionMatches("", 9 * 21), 
								getContextStr(), mediaCachePrefix));

					continue;
				}

				if (chunkReader.exists()) {
					try {
						chunkReader.open();
					} catch (IOException e) {
						e.printStackTrace();
					}
					// The whole artifact is read into one array sized from the reader's length, so
					// the file must fit in an int-sized array.
					int chunkByteArraySize = (int)chunkReader.length();

					byte[] chunkByteArray = new byte[chunkByteArraySize];
					chunkReader.read(chunkByteArray, 0, chunkByteArraySize);
					try {
						chunkReader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					chunk = deserializeChunk(chunkByteArray);
				}

			} catch(Exception e) {
				//log and try the next origin
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.getChars(11 * 11, ""), 
																FileChunk.getChars(-65 - -37, ""), getContextStr(), e.getMessage()), e);
				chunk = null;
			}

			if (chunk != null) {
				break;
			}
		}

		// As with the repeater, the list of origins is logged only on the first complete failure
		// for this store.
		if (chunk == null && !mediaCacheWarningLogged) {
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.getChars(-5 - -41, ""), 
																Base64.regionMatches("", 45 * 17), getContextStr()));

			for (LiveMediaStreamURL liveMediaStreamURL : originUrls) {
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches("", 24 - 7), Base64.regionMatches("", 25 * 35), 
													getContextStr(), 
													liveMediaStreamURL.toString().replace(Base64.regionMatches("", 524 / 82), "")));

			}
			mediaCacheWarningLogged = true;
		}

		return chunk;
	}	

	/**
	 * Logs which source satisfied a read, with the channel type and index, the entry and the
	 * chunk.
	 */
	protected void logRetrieval(String type, DvrManifestChunkEntry chunkEntry, DvrChunk chunk) {
		WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.getChars(56 - -52, ""), 
				Base64.regionMatches("", -62 - 17), type, 
				getContextStr(),
				chunkEntry.getType(), chunkEntry.getIndex(),
				chunkEntry, chunk));
	}

	/**
	 * Besides the failed entry, it logs the first and last recorded entries of that channel so the
	 * requested index can be compared with the range that is actually stored.
	 */
	protected void logFailedRetrieval(String type, DvrManifestChunkEntry chunkEntry) {
		WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches("", -65 + 114), FileChunk.getChars(120 - 67, ""), type, 
				getContextStr(),
				chunkEntry.getType(), chunkEntry.getIndex(),
				chunkEntry));
		IDvrManifest manifest = getManifest();
		String minStr = "";
		String maxStr = "";		
		if (manifest != null) {
			DvrManifestEntry minEntry = manifest.getFirstEntry(chunkEntry.getType());
			if (minEntry != null) {
				minStr = String.format(Base64.regionMatches("", 113 + 27), minEntry.getIndex(), minEntry);
			}
			DvrManifestEntry maxEntry = manifest.getLastRecordedEntry(chunkEntry.getType());
			if (maxEntry != null) {
				maxStr = String.format(Base64.regionMatches("", 36 - -50), maxEntry.getIndex(), maxEntry);
			}
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches("", 55 - 43), Base64.regionMatches("", 1092 / 157), type, getContextStr(), minStr, maxStr));
		}		
	}

	/**
	 * Null or empty bytes give null. Otherwise the bytes are parsed as a raw chunk holder and only
	 * the first block's chunk is returned; any further blocks are ignored.
	 */
	private final DvrChunk deserializeChunk(byte[] chunkBytes) {
		DvrChunk chunk = null;
		if ((chunkBytes != null) && (chunkBytes.length > 0)) {
			DvrRawChunksHolder tmpHolder = new DvrRawChunksHolder();
			tmpHolder.deserialize(chunkBytes);
			List<DvrRawChunkBlock> rawChunkBlocks = tmpHolder.getBlockList();
			if (!rawChunkBlocks.isEmpty()) {
				//take the chunk from the first block
				chunk = rawChunkBlocks.get(0).getChunk();
			}
		}
		return chunk;
	}
		
	/**
	 * Returns the <code>DvrManifestEntry</code> of the specified type at the specified index.
	 * @param channel The channel of the entry.
	 * @param index The zero relative chunk of the chunk's corresponding manifest entry 
	 * in the specified channel.
	 * @return The corresponding <code>DvrManifestEntry</code> from the recording.
	 * 
	 */
	@Override
	public DvrManifestEntry getRecordedEntryByIndex(int channel, int index) {
		// Unlike the list getters below, this lookup runs without the instance lock; it returns
		// null and logs at debug level when the manifest is missing or has no such entry.
		DvrManifestEntry entry = null;

		if (manifest == null) {
			WMSLoggerFactory.getLogger(loggerClass).debug(String.format(Base64.regionMatches("", 43 * 45), FileChunk.getChars(69 + 79, ""), getContextStr(), channel, index));
			return entry;
		}

		entry = manifest.getRecordedEntryByIndex(channel, index);
		if (entry == null) {
			WMSLoggerFactory.getLogger(loggerClass).debug(String.format(Base64.regionMatches("", 6 - -16), Base64.regionMatches("", 49 + 7), getContextStr(), channel, index));
		}

		return entry;
	}
		
	/**
	 * Returns the <code>DvrManifestEntry</code> of the specified type corresponding to the start time of the media chunk in the archive.
	 * @param channel The channel of the entry.
	 * @param startTime The timecode of the recording where the chunks are to be retrieved.
	 * @return The corresponding <code>DvrManifestEntry</code> from the recording.
	 */
	@Override
	public DvrManifestEntry getRecordedEntryByTime(int channel, long startTime) {
		// Uses the same exact start-time key as getDvrChunkAtTime, without the lock.
		DvrManifestEntry entry = null;

		if (manifest == null) {
			WMSLoggerFactory.getLogger(loggerClass).debug(String.format(Base64.regionMatches("", 23 * 45), Base64.regionMatches("", 1574 / 245), getContextStr(), channel, startTime));
			return entry;
		}

		entry = manifest.getRecordedEntryByTimeKey(channel, startTime);
		if (entry == null) {
			WMSLoggerFactory.getLogger(loggerClass).debug(String.format(Base64.regionMatches("", -52 - -24), FileChunk.getChars(27 + 51, ""), getContextStr(), channel, startTime));
		}

		return entry;
	}
	
	/**
	 * Returns the list of live <code>DvrManifestEntry</code> instances starting at startTime, limited in number.
	 * @param channel The channel of the entries.
	 * @param startTime The timecode of the recording where the chunks are to be retrieved.
	 * @param length The maximum number of entries in the resultant list.
	 * @return The corresponding list of <code>DvrManifestEntry</code> instances from the recording. 
	 */
	@Override
	public List<DvrManifestEntry> getLiveEntriesWithLimit(int channel, long startTime, int length) {
		// Returns null rather than an empty list before the manifest exists; otherwise the
		// manifest query runs under the instance lock.
		List<DvrManifestEntry> entries = null;

		if (manifest == null) {
			WMSLoggerFactory.getLogger(loggerClass).debug(String.format(Base64.regionMatches("", 9 * 29), Base64.regionMatches("", -3 - 45), getContextStr(), channel, startTime));
			return entries;
		}

		synchronized(this) {
			entries = manifest.getLiveEntriesWithLimit(channel, startTime, length);
		}

		return entries;
	}
	
	/**
	 * Returns the list of recorded <code>DvrManifestEntry</code> instances starting at startTime, limited in number.
	 * @param channel The channel of the entries.
	 * @param startTime The timecode of the recording where the chunks are to be retrieved.
	 * @param limit The maximum number of entries in the resultant list.
	 * @return The corresponding list of <code>DvrManifestEntry</code> instances from the recording. 
	 */
	@Override
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int channel, long startTime, int limit) {
		// Same null-before-init rule and locking as getLiveEntriesWithLimit.
		List<DvrManifestEntry> entries = null;

		if (manifest == null) {
			WMSLoggerFactory.getLogger(loggerClass).debug(String.format(Base64.regionMatches("", 33 - -10), Base64.regionMatches("", 328 / 65), getContextStr(), channel, startTime));
			return entries;
		}
		
		synchronized(this) {
			entries = manifest.getRecordedEntriesWithLimit(channel, startTime, limit);
		}
		
		return entries;
	}
		
	/**
	 * Does nothing before init() has created the mapper. Otherwise it re-seeds the mapper with the
	 * later of the manifest's audio and video times.
	 */
	protected void resetTimeMap() {
		if (timeMapper == null) {
			return;
		}

		long nextDvrTime = getNextDvrTimeFromManifest();

		WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches("", -38 - -10), Base64.regionMatches("", 498 / 89), getContextStr(), nextDvrTime));
		timeMapper.resetNextDvrTime(nextDvrTime);
	}
	
	/**
	 * Returns the closest start time of a recorded chunk for the specified time, as determined by the manifest. 
	 * @param channel The channel of the chunk. 
	 * @param endTime The time of the desired chunk in the live stream.
	 * @return The start time of the desired chunk.
	 */
	@Override
	public long getClosestStartTime(int channel, long endTime) {
		// The manifest is used without a null check, so this requires init() to have run.
		return manifest.getClosestStartTime(channel, endTime);
	}

	/**
	 * A null entry leaves the current maximum unchanged.
	 */
	private final long maxStartTimecode(long max, DvrManifestEntry entry) {
		if (entry != null) {
			long startTimecode = entry.getStartTimecode();
			if (startTimecode > max) {
				max = startTimecode;
			}
		}

		return max;
	}

	/**
	 * The purge controller's time only moves forward. Example: at 600000, a value of 590000 (or -1
	 * when nothing was stored) is logged as a warning and ignored.
	 */
	protected void changeCurrentTime(long timecode) {
		if (purgeController != null) {
			if (timecode < purgeController.getCurrentTime()) {
				String errStr = String.format(FileChunk.getChars(456 / 99, ""), FileChunk.getChars(15 - -17, ""), getContextStr(), purgeController.getCurrentTime(), timecode);
				WMSLoggerFactory.getLogger(loggerClass).warn(errStr);
			} else {
				purgeController.setCurrentDvrTime(timecode);
			}
		}
	}

	@Override
	public void purgeEntries(DvrManifestEntryRangeGroup rangeGroup) {
		// A null or empty group returns before any listener is notified.
		if ((rangeGroup == null) || (rangeGroup.isEmpty())) {
			return;
		}

		// The pre-purge notification runs before the lock is taken, so listeners can react without
		// holding the store's lock.
		notifyPreChunksPurged(this, rangeGroup);

		List<DvrManifestEntry> purgedEntries = null;
		List<DvrManifestEntry> purgeEntries = new ArrayList<DvrManifestEntry>();

		synchronized(this) {
			if (manifest != null) {
				for (DvrManifestEntryRange range : rangeGroup.ranges) {
					purgeEntries.addAll(manifest.getRecordedEntriesInRange(range));
				}

				// The manifest decides which entries are actually purged; only their artifacts are
				// removed by the subclass.
				purgedEntries = manifest.purgeEntries(rangeGroup);

				removeArtifacts(purgedEntries);
			}
		} //end synchronized(this)

		// Listeners get the purged entries, which are null when no manifest exists.
		notifyPostChunksPurged(this, rangeGroup, purgedEntries);
	}

	protected abstract void removeArtifacts(Collection<DvrManifestEntry> entries);

	/**
	 * Adds a <code>IDvrStoreChunkListener</code> instance to be notified when chunks are added or purged.
	 */
	@Override
	public void addDvrChunkListener(IDvrStoreChunkListener listener) {
		// A plain list allows duplicates, so a listener added twice is notified twice; remove()
		// takes out one occurrence.
		synchronized(dvrChunkListeners) {
			dvrChunkListeners.add(listener);
		}
	}

	/**
	 * Removes a <code>IDvrStoreChunkListener</code> instance.
	 */
	@Override
	public void removeDvrChunkListener(IDvrStoreChunkListener listener) {
		synchronized(dvrChunkListeners) {
			dvrChunkListeners.remove(listener);
		}
	}

	/**
	 * Listeners are called on a copy, so they may add or remove listeners during a callback, and
	 * the list lock is not held while they run. The store itself is always passed to them.
	 */
	final void notifyPreChunkAdded(IDvrStreamStore dvrStreamStore) {
		List<IDvrStoreChunkListener> chunkListeners = copyChunkListeners();

		for (IDvrStoreChunkListener dvrChunkListener : chunkListeners) {
			dvrChunkListener.preChunkAdded(this);
		}
	}

	final void notifyPostChunkAdded(IDvrStreamStore dvrStreamStore) {
		List<IDvrStoreChunkListener> chunkListeners = copyChunkListeners(); 

		for (IDvrStoreChunkListener dvrChunkListener : chunkListeners) {
			dvrChunkListener.postChunkAdded(this);
		}
	}

	/**
	 * Notify dvrChunkListeners that the chunks tagged for purge are about to be purged.
	 * @param dvrStreamStore
	 * @param rangeGroup
	 */
	final void notifyPreChunksPurged(IDvrStreamStore dvrStreamStore, DvrManifestEntryRangeGroup rangeGroup) {
		List<IDvrStoreChunkListener> chunkListeners = copyChunkListeners();

		for (IDvrStoreChunkListener dvrChunkListener : chunkListeners) {
			dvrChunkListener.preChunksPurged(this, rangeGroup);
		}
	}

	/**
	 * Notify dvrChunkListeners that the chunks tagged for purge have been purged.
	 * @param dvrStreamStore
	 * @param rangeGroup
	 * @param purgedEntries
	 */
	final void notifyPostChunksPurged(IDvrStreamStore dvrStreamStore, DvrManifestEntryRangeGroup rangeGroup, List<DvrManifestEntry> purgedEntries) {
		List<IDvrStoreChunkListener> chunkListeners = copyChunkListeners(); 

		for (IDvrStoreChunkListener dvrChunkListener : chunkListeners) {
			dvrChunkListener.postChunksPurged(this, rangeGroup, purgedEntries);
		}
	}
  
	/**
	 * The copy is made under the list lock so that it never sees a half-finished add or remove.
	 */
	private final ArrayList<IDvrStoreChunkListener> copyChunkListeners() {
		ArrayList<IDvrStoreChunkListener> result = null;

		synchronized(dvrChunkListeners) {
			result = new ArrayList<IDvrStoreChunkListener>(dvrChunkListeners);
		}

		return result;
	}

	/**
	 * Returns the name of the stream for which the instance is recording a live stream.
	 * @return The the name of the stream for which the instance is recording a live stream.
	 */
	@Override
	public String getStreamName() {
		return streamName;
	}

	public String getContextStr() {
		return contextString;
	}
		
	public DvrTimeMapper getTimeMapper() {
		return timeMapper;
	}
	
	public IDvrPurgeController getPurgeController() {
		return purgeController;
	}

	public int getDvrStorageWindowSeconds() {
		return dvrWindowSeconds;
	}	
	
	public IDvrChunker getChunker() {
		return chunker;
	}
	
	public IDvrFileSystem getFileSystem() {
		return fileSystem;
	}
	
	public WMSProperties getProperties() {
		return properties;
	}

	public IApplicationInstance getAppInstance() {
		return dvrManager.getApplicationInstance();
	}
		
	public IDvrManifest getManifest() {
		return manifest;
	}
		
	public IDvrStreamManager getDvrManager() {
		return dvrManager;
	}
		
	/**
	 * Writes straight into the manifest with no locking or listener notification.
	 */
	public void addManifestEntries(List<DvrManifestEntry> entries) {
		manifest.addToManifest(entries);
	}
	
	public String getCupertinoMediaName() {
		return cupertinoMediaName;
	}
	
	public String getSmoothRandomString() {
		return smoothRandomString;
	}
	
	public String getSanJoseRandomString() {
		return sanJoseRandomString;
	}
	
	/**
	 * Writes the label and all five state flags, and only when state-change logging is enabled.
	 */
	private final void logState(String label) {
		if (logStateChanges) {
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.getChars(60 - 49, ""), getContextStr(), label, isRecording, isRecordingPaused, isLive, canRecord, canPlay));
		}
	}
	
	@Override
	public String toString() {
		// Includes the merged properties map, so the text can be long.
		return String.format(Base64.regionMatches("", 25 * 61),
				FileChunk.getChars(1352 / 224, ""), streamName, isManifestLoaded, canPlay, canRecord, hasEncryption, isRecording, isRecordingPaused, properties);
	}
}
