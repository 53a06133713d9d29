/*
 * Turns one live media stream into a rolling window of numbered chunks, plus playlist text and
 * ABST bootstrap bytes that describe that window. Packets enter through internalHandlePacket and
 * go to a SanJosePacketHandler. The handler calls back into this object as its chunk writer:
 * startChunk, addToChunk, the metadata and codec setters, and endChunk. Audio and video are queued
 * and interleaved by timecode in sortTS, then passed one step behind through encryptTS and
 * appended by addToChunkTS. Each finished chunk goes into chunkMap, after which the playlists and
 * bootstrap data are rebuilt. Every event is also recorded as a sequenced repeater holder that
 * readers fetch by sequence number, with the shared maps, lists and built outputs guarded by lock.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.LiveStreamPacketizerSanJoseUtils;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseEncInfo;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class LiveStreamPacketizerSanJose extends LiveStreamPacketizerBase implements ISanJoseChunkWriter
{

	/**
	 * Stream-mode values. The mode that startChunk receives is stored as-is on each chunk and on
	 * its chunk-start repeater holder.
	 */
	public final static int STREAMMODE_TS = 1;
	public final static int STREAMMODE_MP3 = 2;
	public final static int STREAMMODE_AAC = 3;
	
	/**
	 * trimChunks removes the lowest chunk keys until chunkMap holds no more than this many chunks.
	 */
	private int maxChunks = 10;
	/**
	 * isPlaylistReady reports true once chunkMap holds at least this many chunks.
	 */
	private int minPlaylistChunks = 1;

	/**
	 * Finished chunks with an index up to this value are logged in endChunkTS; a value of 0 logs
	 * every chunk.
	 */
	private int debugLogChunkLimit = 10;
	/**
	 * buildABST lists this many of the newest chunks in the start bootstrap and one more than this
	 * in the full bootstrap.
	 */
	private int abstChunkWindow = 4;
	/**
	 * trimChunks drops leading repeater holders whose chunk id is more than this far below the
	 * newest finished chunk index. For example, with a newest index of 20 and a window of 4, ids
	 * below 16 are removed.
	 */
	private int repeaterChunkWindow = 4;
	/**
	 * This value and the next two are handed to the packet handler in applyHandlerSettings; chunk
	 * boundaries are decided there, not in this class.
	 */
	private int chunkDurationTarget = 10000;
	private int chunkDurationTolerance = 500;
	private int waitForCodecTime = 8000;	
	private boolean debugLogging = false;
	private boolean debugAACTimecodes = false;
	/**
	 * Passed to the packet handler in applyHandlerSettings along with the next three settings.
	 */
	private int maxSaveHolderSize = 500;
	private int maxChunkKeyCount = 50;
	private boolean chunkBreakOnPTS = true;
	private int packetSortTime = 0;
	/**
	 * When set, init builds the encryption info from the key that the HTTP streamer context
	 * returns; when null, the encryption info is looked up through
	 * LiveStreamPacketizerSanJoseUtils instead.
	 */
	private String encryptionKeySeed = null;
	/**
	 * Used to derive repeater bytes from the encryption key in init, and to turn repeater bytes
	 * back into a key in startChunkTS.
	 */
	private String encryptionRepeaterKey = null;
	private boolean enableStreaming = true;
	private boolean debugBlockStats = false;
	
	/**
	 * Falls back to the stream name in init; buildABST writes it as the movie identifier.
	 */
	private String title = null;
	/**
	 * Copied onto every chunk that startChunkTS creates.
	 */
	private boolean cacheable = false;
	
	/**
	 * Guards chunkMap, repeaterHolders, the playlist strings and the ABST data. It is exposed
	 * through getLock, and getMultibitratePlaylistF4M locks it on other packetizers directly.
	 */
	private Object lock = new Object();
	/**
	 * Keyed by chunk index and sorted, so firstKey is the oldest chunk kept and lastKey is the
	 * newest.
	 */
	private SortedMap<Integer, LiveStreamPacketizerSanJoseChunk> chunkMap = new TreeMap<Integer, LiveStreamPacketizerSanJoseChunk>();
	/**
	 * Incremented before each chunk starts, so the first chunk gets index 1.
	 */
	private int chunkCounter = 0;
	private String playlistStr = "";	
	private String playlistFragmentStr = "";	
	/**
	 * Both ABST holders are replaced as whole objects on every updatePlaylist, never edited in
	 * place.
	 */
	private ABSTData abstFullData = new ABSTData();
	private ABSTData abstStartData = new ABSTData();
	/**
	 * When true, getABSTStartData returns the full bootstrap instead of the shorter start
	 * bootstrap.
	 */
	private boolean useFullABSTStart = true;
	/**
	 * Mirrors playlistSequence after each rebuild and stays -1 until the first playlist is built.
	 */
	private int abstBootstrapVersion = -1;
	
	private SanJoseEncInfo encInfo = null;
	/**
	 * Makes the repeater-key conversion in startChunkTS run at most once, on the first keyframe
	 * chunk start.
	 */
	private boolean repeaterKeyApplied = false;
	
	/**
	 * Replaced with a fresh handler on reset, so buffered handler state never carries across a
	 * reset.
	 */
	private SanJosePacketHandler packetHandler = new SanJosePacketHandler();	
	
	/**
	 * Each holder added takes the current value and then increments it, and holders are removed
	 * only from the front. The sequences in repeaterHolders therefore stay consecutive, which the
	 * index arithmetic in getRepeaterItemsSanJose depends on.
	 */
	private long repeaterSequence = 0;
	private List<SanJoseRepeaterHolder> repeaterHolders = new ArrayList<SanJoseRepeaterHolder>();
	

	/**
	 * Set by each startChunk call. When either codec id is -1, sortTS skips interleaving and
	 * passes holders straight on.
	 */
	private int chunkFormat = -1;
	private int videoCodecId = -1;
	private int audioCodecId = -1;
	/**
	 * The chunk being built. It is null before the first startChunk and again after each
	 * endChunkTS.
	 */
	private LiveStreamPacketizerSanJoseChunk currentChunk = null;
	/**
	 * The holder kept back by encryptTS until the next one arrives, so that the last block of a
	 * chunk can be flagged as final.
	 */
	private SanJoseTSHolder pendingTSHolder = null;
	/**
	 * When non-null, encryptTS passes each block through it. It is closed and cleared at each
	 * chunk end and on reset.
	 */
	private SanJoseEncryptor encryptor = null;

	/**
	 * Per-type queues that sortTS drains in timecode order; both are cleared on reset without
	 * being written out.
	 */
	private List<SanJoseTSHolder> audioTSHolders = new ArrayList<SanJoseTSHolder>();
	private List<SanJoseTSHolder> videoTSHolders = new ArrayList<SanJoseTSHolder>();
	
	private String streamName = null;
	/**
	 * Incremented on each playlist rebuild that finds at least one chunk.
	 */
	private int playlistSequence = 0;
	/**
	 * Largest repeater list size seen after a trim; getDebugRepeaterItemsSize reports it.
	 */
	private int maxRepeaterSize = 0;
	/**
	 * Measured once, from the oldest chunk, as size*8*1000/duration. For example, 1,250,000 bytes
	 * over a duration of 10000 gives 1,000,000. It stays 0 until a chunk with a positive size and
	 * duration is seen.
	 */
	private int bitrate = 0;
	/**
	 * Empty unless random naming is enabled; otherwise a prefix followed by eight random
	 * characters, which buildPlaylists substitutes into the playlist text.
	 */
	private String randomId = "";
	
	public LiveStreamPacketizerSanJose()
	{
		super();
	}
	
	/**
	 * Reads the settings from the packetizer properties and from the application instance
	 * properties. Most settings are read under two keys in a row, so the later key wins when both
	 * are set. Where application-instance properties are read after packetizer properties, the
	 * application-instance value wins. It then pushes the settings into the packet handler and
	 * sets up the encryption info.
	 */
	public void init(String name, String ext, IApplicationInstance appInstance, LiveStreamPacketizerItem packetizerConfig)
	{
		super.init(name, ext, appInstance, packetizerConfig);

		WMSProperties props = getProperties();
		WMSProperties vhostProps = appInstance.getProperties();
		
		streamName = name;
		
		// The title keeps its null default unless the property is set; the fallback to the stream
		// name follows.
		title = props.getPropertyStr(FileChunk.getChars(282 / 52, ""), title);
		if (title == null)
			title = name;

		enableStreaming = props.getPropertyBoolean(Base64.regionMatches("", 34 + 53), enableStreaming);
		enableStreaming = props.getPropertyBoolean(Base64.regionMatches("", 23 * 35), enableStreaming);
		enableStreaming = vhostProps.getPropertyBoolean(FileChunk.getChars(59 + 55, ""), enableStreaming);
		enableStreaming = vhostProps.getPropertyBoolean(Base64.regionMatches("", 89 + 63), enableStreaming);
		useFullABSTStart = vhostProps.getPropertyBoolean(FileChunk.getChars(1029 / 191, ""), useFullABSTStart);
		
		maxChunks = props.getPropertyInt(FileChunk.getChars(114 + 19, ""), maxChunks);
		maxChunks = props.getPropertyInt(FileChunk.getChars(51 + 80, ""), maxChunks);
		minPlaylistChunks = props.getPropertyInt(Base64.regionMatches("", 1101 / 210), minPlaylistChunks);
		minPlaylistChunks = props.getPropertyInt(FileChunk.getChars(342 / 58, ""), minPlaylistChunks);
		debugLogChunkLimit = props.getPropertyInt(FileChunk.getChars(291 / 74, ""), debugLogChunkLimit);
		debugLogChunkLimit = props.getPropertyInt(FileChunk.getChars(-15 - 41, ""), debugLogChunkLimit);
		abstChunkWindow = props.getPropertyInt(FileChunk.getChars(-11 - 22, ""), abstChunkWindow);
		abstChunkWindow = props.getPropertyInt(Base64.regionMatches("", 32 - -5), abstChunkWindow);
		repeaterChunkWindow = props.getPropertyInt(Base64.regionMatches("", 872 / 190), repeaterChunkWindow);
		repeaterChunkWindow = props.getPropertyInt(FileChunk.getChars(94 + 118, ""), repeaterChunkWindow);
		chunkDurationTarget = props.getPropertyInt(FileChunk.getChars(958 / 163, ""), chunkDurationTarget);
		chunkDurationTarget = props.getPropertyInt(Base64.regionMatches("", -29 - 62), chunkDurationTarget);
		chunkDurationTolerance = props.getPropertyInt(FileChunk.getChars(1289 / 226, ""), chunkDurationTolerance);
		chunkDurationTolerance = props.getPropertyInt(FileChunk.getChars(280 / 88, ""), chunkDurationTolerance);
		waitForCodecTime = props.getPropertyInt(Base64.regionMatches("", 27 * 51), waitForCodecTime);
		waitForCodecTime = props.getPropertyInt(Base64.regionMatches("", 198 / 43), waitForCodecTime);
		maxSaveHolderSize = props.getPropertyInt(Base64.regionMatches("", 13 + 86), maxSaveHolderSize);
		maxSaveHolderSize = props.getPropertyInt(FileChunk.getChars(743 / 136, ""), maxSaveHolderSize);
		maxChunkKeyCount = props.getPropertyInt(Base64.regionMatches("", 980 / 249), maxChunkKeyCount);
		maxChunkKeyCount = props.getPropertyInt(Base64.regionMatches("", 20 - -2), maxChunkKeyCount);
		chunkBreakOnPTS  = props.getPropertyBoolean(Base64.regionMatches("", 1283 / 186), chunkBreakOnPTS);
		chunkBreakOnPTS  = props.getPropertyBoolean(Base64.regionMatches("", 1277 / 222), chunkBreakOnPTS);
		packetSortTime = props.getPropertyInt(FileChunk.getChars(89 + 72, ""), packetSortTime);
		packetSortTime = props.getPropertyInt(FileChunk.getChars(53 * 27, ""), packetSortTime);
		debugLogging = props.getPropertyBoolean(Base64.regionMatches("", 90 - 2), debugLogging);
		debugLogging = props.getPropertyBoolean(Base64.regionMatches("", -64 - 5), debugLogging);	
		debugAACTimecodes = props.getPropertyBoolean(Base64.regionMatches("", 37 + 88), debugAACTimecodes);
		debugAACTimecodes = props.getPropertyBoolean(FileChunk.getChars(-4 - -17, ""), debugAACTimecodes);
		debugBlockStats = props.getPropertyBoolean(FileChunk.getChars(-29 - -42, ""), debugBlockStats);
		cacheable = props.getPropertyBoolean(FileChunk.getChars(571 / 110, ""), cacheable);
		cacheable = props.getPropertyBoolean(Base64.regionMatches("", 393 / 118), cacheable);	
		encryptionKeySeed = props.getPropertyStr(FileChunk.getChars(-7 - -59, ""), encryptionKeySeed);
		encryptionKeySeed = vhostProps.getPropertyStr(Base64.regionMatches("", -30 - -29), encryptionKeySeed);
		encryptionRepeaterKey = props.getPropertyStr(FileChunk.getChars(200 / 57, ""), encryptionRepeaterKey);	
		encryptionRepeaterKey = vhostProps.getPropertyStr(FileChunk.getChars(115 - 21, ""), encryptionRepeaterKey);
		
		boolean enableRandomName = false;
		enableRandomName = props.getPropertyBoolean(FileChunk.getChars(329 / 106, ""), enableRandomName);
		enableRandomName = vhostProps.getPropertyBoolean(FileChunk.getChars(40 + 124, ""), enableRandomName);
		enableRandomName = props.getPropertyBoolean(FileChunk.getChars(55 * 23, ""), enableRandomName);
		enableRandomName = vhostProps.getPropertyBoolean(FileChunk.getChars(779 / 147, ""), enableRandomName);		
		// The random id is created only once, here, so it stays the same for the life of this
		// packetizer.
		if(enableRandomName)
			randomId = FileChunk.getChars(25 - -44, "")+HTTPStreamerUtils.getRandomString(8);

		// Must run after every property read above, because the handler receives copies of the
		// values rather than reading the fields.
		applyHandlerSettings();
		
		String contextStr = getContextStr();

		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.regionMatches("", 112 + 21)+contextStr+Base64.regionMatches("", 69 + 63)+chunkDurationTarget);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.regionMatches("", 13 - 32)+contextStr+Base64.regionMatches("", 61 * 5)+chunkDurationTolerance);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.regionMatches("", 60 - 41)+contextStr+Base64.regionMatches("", 5 * 27)+abstChunkWindow);
		if (debugLogging)
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(FileChunk.getChars(-28 - -51, "")+contextStr+FileChunk.getChars(-42 - -6, ""));
		
		// With a seed configured, encryption depends on the host context returning a key. If it
		// returns null, encInfo stays null and the stream is left unencrypted. The module callback
		// is told about the key before the key info is built.
		if (encryptionKeySeed != null)
		{
			byte[] encKey = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, name);
			
			if (encKey != null)
			{
				appInstance.getModFunctions().onHTTPSanJoseEncryptionKeyCreateLive(appInstance, name, encKey);
			
				String encName = encryptionKeySeed;
				if (!encName.endsWith(""))
					encName += "";
				// The key name is the seed followed by the application name, the instance name,
				// the stream name and a suffix.
				encName += appInstance.getApplication().getName()+""+appInstance.getName()+""+name+Base64.regionMatches("", 294 / 60);
				
				encInfo = new SanJoseEncInfo(BufferUtils.encodeHexString(encKey), encKey, encName);
				encInfo.setInternal(true);
			}
		}
		else
			encInfo = LiveStreamPacketizerSanJoseUtils.getEncInfo(appInstance, name);		
		
		// Repeater bytes are derived only when a repeater key is configured and the conversion
		// yields a result. The log shows the key text only from character 28 onward.
		if (encInfo != null)
		{
			byte[] encRepeaterBytes = null;
			
			if (encryptionRepeaterKey != null)
				encRepeaterBytes = SanJoseEncInfo.encryptionKeyToRepeaterKey(encInfo.getEncKeyBytes(), encryptionRepeaterKey);

			if(encRepeaterBytes != null)
				encInfo.setEncRepeaterBytes(encRepeaterBytes);
			if (encInfo.getEncKey() != null)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(
					Base64.regionMatches("", 220 / 61)+contextStr+Base64.regionMatches("", 846 / 240)+encInfo.getEncKey().substring(28));
			if (encInfo.getEncUrl() != null)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(
					FileChunk.getChars(120 + 42, "")+contextStr+Base64.regionMatches("", 10 + 82)+encInfo.getEncUrl());
		}
	}
	
	/**
	 * Also registers this object as the handler's chunk writer. It is called from init and again
	 * after each reset, because a reset replaces the handler.
	 */
	private final void applyHandlerSettings()
	{
		packetHandler.setWaitForCodecTime(waitForCodecTime);
		packetHandler.setChunkDurationTarget(chunkDurationTarget);
		packetHandler.setChunkDurationTolerance(chunkDurationTolerance);
		packetHandler.setChunkWriter(this);
		packetHandler.setDebugAACTimecodes(debugAACTimecodes);
		packetHandler.setMaxSaveHolderSize(maxSaveHolderSize);
		packetHandler.setMaxChunkKeyCount(maxChunkKeyCount);
		packetHandler.setPacketSortTime(packetSortTime);
		packetHandler.setChunkBreakOnPTS(chunkBreakOnPTS);
	}

	/**
	 * Returns null when no encryption info was set up in init.
	 */
	public byte[] getEncryptionKeyBytes()
	{
		return encInfo == null ? null : encInfo.getEncKeyBytes();
	}

	public String getEncryptionURL()
	{
		return encInfo == null ? null : encInfo.getEncUrl();
	}
	
	public SanJoseEncInfo getEncryptionInfo()
	{
		return encInfo;
	}

	public void internalStartStream(IMediaStream stream)
	{
		packetHandler.startStream(stream);
	}

	/**
	 * Replacing the handler discards any packets it had buffered. resetStream then drops this
	 * object's own partial chunk state.
	 */
	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(FileChunk.getChars(44 - 23, "")+stream.getContextStr()+"");
		packetHandler = new SanJosePacketHandler();
		applyHandlerSettings();
		resetStream();
	}

	/**
	 * Drops the chunk under construction, the pending and queued holders and every stored chunk
	 * without writing them out. updatePlaylist does nothing when chunkMap is empty, so the
	 * previous playlist strings and ABST data stay in place until the next chunk finishes.
	 */
	public void resetStream()
	{
		currentChunk = null;
		pendingTSHolder = null;
		audioTSHolders.clear();
		videoTSHolders.clear();
		if (encryptor != null)
			encryptor.close();
		encryptor = null;
		
		synchronized (lock)
		{
			chunkMap.clear();
			updatePlaylist();
		}
		
		// Add a reset marker unless the last repeater item already has that type
		SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(repeaterSequence);
		synchronized (lock)
		{
			// Compares against the type that the no-argument-chunk constructor assigns, so
			// repeated resets with nothing between them leave a single marker.
			boolean addRepeaterHolder = true;
			int repeaterHolderLast = repeaterHolders.size();
			if (repeaterHolderLast > 0)
			{
				SanJoseRepeaterHolder repeaterHolderPrev = repeaterHolders.get(repeaterHolderLast - 1);
				if (repeaterHolderPrev.getRepeaterType() == repeaterHolder.getRepeaterType())
				{
					addRepeaterHolder = false;
				}
			}

			if (addRepeaterHolder)
			{
				repeaterSequence++;
				repeaterHolders.add(repeaterHolder);
			}
		}
	}
	
	public void internalHandlePacket(IMediaStream stream, AMFPacket packet)
	{
		long nowTime = System.currentTimeMillis();
		// touch records activity time on the base class before the packet is handed on.
		touch(nowTime);
		
		packetHandler.handlePacket(stream, packet);	
	}
	
	/**
	 * Converts the packet to an RTMP-style block. If the conversion returns null, the metadata is
	 * dropped entirely, including from the repeater.
	 */
	public void setMetaData(SanJosePacketHolder packet)
	{
		byte[] blobData = SanJoseUtilities.holderToRTMPBlock(packet);
		if (blobData != null)
			setMetaData(new SanJoseTSHolder(packet.getType(), packet.getCodec(), blobData, 0, blobData.length, packet.getTimecode()));
	}
	
	/**
	 * The holder is attached to the current chunk only if one is open. Before the first chunk
	 * starts, only the repeater records it. The repeater holder uses chunk id 0, so trimChunks
	 * removes it once the newest chunk index passes repeaterChunkWindow.
	 */
	public void setMetaData(SanJoseTSHolder holder)
	{		
		long nowTime = System.currentTimeMillis();
		touch(nowTime);
		if (currentChunk != null)
			currentChunk.setMetaDataHolder(holder);
		
		SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(repeaterSequence, 0, holder);
		repeaterHolder.setRepeaterType(7);
		repeaterSequence++;
		synchronized (lock)
		{
			repeaterHolders.add(repeaterHolder);
		}
	}

	/**
	 * Records the audio codec info on the open chunk, if any, and always as a repeater holder of
	 * type 6.
	 */
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		long nowTime = System.currentTimeMillis();
		touch(nowTime);
		
		if (currentChunk != null)
			currentChunk.setCodecInfoAudio(codecInfoAudio);

		SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(repeaterSequence);
		repeaterHolder.setRepeaterType(6);
		repeaterHolder.setCodecInfoAudio(codecInfoAudio);
		repeaterSequence++;
		synchronized (lock)
		{
			repeaterHolders.add(repeaterHolder);
		}
	}
	
	/**
	 * Records the video codec info on the open chunk, if any, and always as a repeater holder of
	 * type 5.
	 */
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		long nowTime = System.currentTimeMillis();
		touch(nowTime);
		
		if (currentChunk != null)
			currentChunk.setCodecInfoVideo(codecInfoVideo);

		SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(repeaterSequence);
		repeaterHolder.setRepeaterType(5);
		repeaterHolder.setCodecInfoVideo(codecInfoVideo);
		repeaterSequence++;
		synchronized (lock)
		{
			repeaterHolders.add(repeaterHolder);
		}
	}
	
	/**
	 * Prints one line for each run of equal repeater types, not one per holder. It reads the list
	 * without taking lock.
	 */
	public void debugDumpRepeater()
	{
		System.out.println(FileChunk.getChars(1051 / 197, ""));
		int lastRepeaterType = -1;
		for (SanJoseRepeaterHolder rh : repeaterHolders)
		{
			if (rh.getRepeaterType() != lastRepeaterType)
			{
				lastRepeaterType = rh.getRepeaterType();
				System.out.println(SanJoseRepeaterHolder.repeaterTypeToString(lastRepeaterType));
			}
		}
	}
	
	/**
	 * The new chunk index is the incremented chunkCounter. Because isKeyframe is passed as false,
	 * the repeater-key conversion in startChunkTS is never triggered from here. An 8-byte header
	 * holder of type 18 is then queued. It is not audio or video, so it goes straight to encryptTS
	 * and becomes the chunk's first block once the next holder pushes it out.
	 */
	public void startChunk(int chunkFormat, int videoCodecId, int audioCodecId, long timecode)
	{
		chunkCounter++;
		this.chunkFormat = chunkFormat;
		this.videoCodecId = videoCodecId;
		this.audioCodecId = audioCodecId;
		
		String encUrl = "";
		byte[] encRepeaterBytes = null;
		if (encInfo != null)
		{
			encUrl = encInfo.getEncUrl();
			encRepeaterBytes = encInfo.getEncRepeaterBytes();
		}

		startChunkTS(chunkCounter, false, chunkFormat, videoCodecId, audioCodecId, timecode, encUrl, encRepeaterBytes);
		byte[] metaData = new byte[8];
		// The first four header bytes stay zero here; endChunk later overwrites them with the
		// chunk size.
		System.arraycopy(Base64.regionMatches("", 22 + 111).getBytes(), 0, metaData, 4, 4);
		SanJoseTSHolder metaHolder = new SanJoseTSHolder(18, -1, metaData, 0, metaData.length, timecode);
		sortTS(metaHolder, false);
	}
	
	/**
	 * Flushes every queued and pending holder first, so the size written into the first block
	 * counts all data. It then closes the chunk and discards the encryptor. A chunk must be open
	 * when this is called.
	 */
	public void endChunk(long timecode)
	{
		sortTS(null, true);

		if (currentChunk.getBlockList().size() > 0)
		{
			LiveStreamingSanJoseBlock block = currentChunk.getBlockList().get(0);
			// Writes the total chunk size as four bytes at the start of the first block, which is
			// the header that startChunk queued.
			BufferUtils.longToByteArray(currentChunk.getSize(), block.getBuffer(), block.getOffset(), 4);
		}	
		endChunkTS(timecode);
		if (encryptor != null)
			encryptor.close();
		encryptor = null;
	}
	
	/**
	 * Interleaves audio and video by timecode. Other types go straight to encryptTS, so they can
	 * be written ahead of queued audio or video with earlier timecodes. Mid-chunk, a holder is
	 * emitted only while both queues are non-empty, so each choice compares a real head from each
	 * side. At the end of a chunk both queues are drained completely.
	 */
	public void sortTS(SanJoseTSHolder holder, boolean isLast)
	{		
		if (videoCodecId == -1 || audioCodecId == -1)
		{
			if (holder != null)
				encryptTS(holder);
		}
		else
		{
			if (holder != null)
			{
				switch (holder.getType())
				{
					case 8:
					{
						audioTSHolders.add(holder);
						break;
					}
					case 9:
					{
						videoTSHolders.add(holder);
						break;
					}
					default:
					{
						encryptTS(holder);
						break;
					}
				}
			}
			
			boolean doIt = false;
			if (isLast)
				doIt = audioTSHolders.size() > 0 || videoTSHolders.size() > 0;
			else
				doIt = audioTSHolders.size() > 0 && videoTSHolders.size() > 0;
			
			// Interleave queued audio and video by timecode
			while (doIt)
			{
				long nextAudioTimecode = Long.MAX_VALUE;
				long nextVideoTimecode = Long.MAX_VALUE;
				if (audioTSHolders.size() > 0)
				{
					SanJoseTSHolder audioHolder = audioTSHolders.get(0);
					nextAudioTimecode = audioHolder.getTimecode();
				}
				if (videoTSHolders.size() > 0)
				{
					SanJoseTSHolder videoHolder = videoTSHolders.get(0);
					nextVideoTimecode = videoHolder.getTimecode();
				}
				// On equal timecodes, audio goes first. For example, with audio at 100 and 140 and
				// video at 120, the order is audio 100 and then video 120. Audio 140 then waits,
				// because the video queue is empty.
				if (nextVideoTimecode < nextAudioTimecode)
				{
					SanJoseTSHolder pendingtoVideoTSHolder = videoTSHolders.remove(0);
					encryptTS(pendingtoVideoTSHolder);
				}
				else
				{
					SanJoseTSHolder pendingAudioTSHolder = audioTSHolders.remove(0);
					encryptTS(pendingAudioTSHolder);
				}
				
				if (isLast)
					doIt = audioTSHolders.size() > 0 || videoTSHolders.size() > 0;
				else
					doIt = audioTSHolders.size() > 0 && videoTSHolders.size() > 0;
			}
		}

		// A null argument makes encryptTS write out the held-back holder with its final flag set
		// and leave nothing pending.
		if (isLast)
		{
			encryptTS(null);
		}
	}

	/**
	 * Writes holders one step behind: the holder that arrived last time is encrypted and added to
	 * the chunk, and the new one is kept back. The final flag is passed only when the new holder
	 * is null, which happens only at the end of a chunk. Encrypted output replaces the holder's
	 * block, with its offset reset to 0.
	 */
	public void encryptTS(SanJoseTSHolder nextTSHolder)
	{
		if (pendingTSHolder != null)
		{
			if (encryptor != null)
			{
				byte[] encryptedData = encryptor.encryptChunk(pendingTSHolder.getBlock(), pendingTSHolder.getOffset(), pendingTSHolder.getLen(), nextTSHolder == null);
				if (encryptedData != null)
				{
					pendingTSHolder.setBlock(encryptedData);
					pendingTSHolder.setOffset(0);
					pendingTSHolder.setLen(encryptedData.length);
				}				
			}
			addToChunkTS(pendingTSHolder);

			pendingTSHolder = null;
		}
		pendingTSHolder = nextTSHolder;
	}
		
	/**
	 * Audio and video codec-config packets are skipped here. The video key flag is copied only for
	 * video. Each holder also carries the packet's original data length, which feeds the chunk's
	 * data size and the block statistics.
	 */
	public void addToChunk(SanJosePacketHolder packet)
	{
		byte[] packetBlock = null;
		
		if (packet.getType() == 8)
		{
			if (!packet.isCodecConfig())
			{
				packetBlock = SanJoseUtilities.holderToRTMPBlock(packet);
				if (packetBlock != null)
				{
					SanJoseTSHolder packetHolder = new SanJoseTSHolder(packet.getType(), packet.getCodec(), packetBlock, 0, packetBlock.length, packet.getTimecode());
					packetHolder.setDataLen(packet.getDataLen());
					sortTS(packetHolder, false);
				}
			}
		}
		else if (packet.getType() == 9)
		{
			if (!packet.isCodecConfig())
			{
				packetBlock = SanJoseUtilities.holderToRTMPBlock(packet);
				if (packetBlock != null)
				{
					SanJoseTSHolder packetHolder = new SanJoseTSHolder(packet.getType(), packet.getCodec(), packetBlock, 0, packetBlock.length, packet.getTimecode());
					packetHolder.setDataLen(packet.getDataLen());
					if (packet.getType() == 9)
						packetHolder.setKey(packet.isKey());
					sortTS(packetHolder, false);
				}
			}
		}
		else
		{
			packetBlock = SanJoseUtilities.holderToRTMPBlock(packet);
			if (packetBlock != null)
			{
				SanJoseTSHolder packetHolder = new SanJoseTSHolder(packet.getType(), packet.getCodec(), packetBlock, 0, packetBlock.length, packet.getTimecode());
				packetHolder.setDataLen(packet.getDataLen());
				sortTS(packetHolder, false);
			}
		}
	}


	/**
	 * On the first keyframe chunk start, repeater bytes are turned back into the encryption key
	 * and stored, when a repeater key and encryption info exist. The flag is set even if the
	 * conversion fails, so it is tried only once. A new chunk object is then created and announced
	 * through a chunk-start repeater holder.
	 */
	public void startChunkTS(int chunkIndex, boolean isKeyframe, int streamMode, int videoCodecId, int audioCodecId, long timecode, String encryptionUrl, byte[] encRepeaterBytes)
	{
		long nowTime = System.currentTimeMillis();
		touch(nowTime);
		
		if (isKeyframe && !repeaterKeyApplied)
		{
			if (encRepeaterBytes != null && encryptionRepeaterKey != null && encInfo != null)
			{
				byte[] encKeyBytes = SanJoseEncInfo.repeaterKeyToEncryptionKey(encRepeaterBytes, encryptionRepeaterKey);
				if (encKeyBytes != null)
				{
					encInfo.setEncKeyBytes(encKeyBytes);
					encInfo.setEncKey(BufferUtils.encodeHexString(encKeyBytes));
					encInfo.setEncRepeaterBytes(encRepeaterBytes);
				}
			}
			repeaterKeyApplied = true;
		}
	
		currentChunk = new LiveStreamPacketizerSanJoseChunk(chunkIndex);
		currentChunk.setStartTimecode(timecode);
		currentChunk.setCacheable(cacheable);
		currentChunk.setEncUrl(encryptionUrl);
		currentChunk.setEncRepeaterBytes(encRepeaterBytes);
		currentChunk.setStreamMode(streamMode);

		SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(repeaterSequence, chunkIndex, streamMode, videoCodecId, audioCodecId, encryptionUrl, timecode, encRepeaterBytes);
		repeaterSequence++;
		synchronized (lock)
		{
			repeaterHolders.add(repeaterHolder);
		}
	}

	/**
	 * Runs three stages, each in its own try block, so that a failure in one does not stop the
	 * later ones. The stages are: recording a chunk-end repeater holder, setting the duration and
	 * logging, and storing the chunk, trimming and rebuilding the playlists under lock. The open
	 * chunk is always cleared at the end.
	 */
	public void endChunkTS(long timecode)
	{
		long nowTime = System.currentTimeMillis();
		touch(nowTime);

		if (currentChunk != null)
		{
			try
			{

				SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(repeaterSequence, currentChunk.getChunkIndex(), timecode);
				repeaterSequence++;
				synchronized (lock)
				{
					repeaterHolders.add(repeaterHolder);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.getChars(1310 / 206, "") + getContextStr() + FileChunk.getChars(-11 - 11, "")+e.toString());
			}
		}

		if (currentChunk != null)
		{
			try
			{
				// The duration is the end timecode minus the start timecode. For example, a chunk
				// started at 20000 and ended at 30040 gets a duration of 10040.
				long chunkDuration = timecode - currentChunk.getStartTimecode();
				currentChunk.setDuration(chunkDuration);
				
				if (debugLogChunkLimit == 0 || currentChunk.getChunkIndex() <= debugLogChunkLimit)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(FileChunk.getChars(69 + 40, "") + getContextStr() + Base64.regionMatches("", 1231 / 211)+currentChunk.getChunkIndex()+Base64.regionMatches("", 668 / 171)+currentChunk.getAudioCount()+""+currentChunk.getVideoCount()+""+currentChunk.getVideoKeyCount()+FileChunk.getChars(-5 - -46, "")+chunkDuration);
				}
				if (debugBlockStats)
				{
					long blockSize = 0;
					long dataSize = currentChunk.getDataSize();
					for (LiveStreamingSanJoseBlock block : currentChunk.getBlockList())
					{
						blockSize += block.getLen();
					}
					
					long diff = blockSize-dataSize;
					// Overhead is given with two decimals, using integer math on
					// diff*10000/dataSize before dividing by 100.0. For example, a block size of
					// 10,500 over a data size of 10,000 gives 500, which prints as 5.0.
					double percent = ((diff * 100 * 100)/dataSize)/100.0;
					
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(
							FileChunk.getChars(29 * 63, "") + getContextStr() + FileChunk.getChars(-48 - 39, "") + currentChunk.getChunkIndex() + Base64.regionMatches("", 768 / 168) + blockSize +""+dataSize+FileChunk.getChars(51 * 49, "")+percent+"");
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.regionMatches("", 260 / 54) + getContextStr() + FileChunk.getChars(694 / 224, "")+e.toString());
			}
		}
		
		try
		{
			// When no chunk is open, trimming is measured from chunkCounter instead of from a
			// stored chunk's index.
			int chunkIndex = chunkCounter;
			
			synchronized (lock)
			{
				if (currentChunk != null)
				{				
					chunkMap.put(currentChunk.getChunkIndex(), currentChunk);
					chunkIndex = currentChunk.getChunkIndex();
				}

				trimChunks(chunkIndex);
				
				updatePlaylist();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.getChars(114 + 16, "") + getContextStr() + Base64.regionMatches("", 47 * 13)+e.toString());			
		}
		
		currentChunk = null;
	}

	/**
	 * Records the holder in the repeater, tagged with the open chunk's index. It then counts the
	 * holder by type and appends its bytes and data length to the chunk. Types other than 8 and 9,
	 * such as the header and metadata, add bytes without changing any count.
	 */
	public void addToChunkTS(SanJoseTSHolder packet)
	{
		long nowTime = System.currentTimeMillis();
		touch(nowTime);

		SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(repeaterSequence, currentChunk.getChunkIndex(), packet);
		repeaterSequence++;
		synchronized (lock)
		{
			repeaterHolders.add(repeaterHolder);
		}

		if (currentChunk != null)
		{
			byte[] packetBlock = packet.getBlock();
	
			switch (packet.getType())
			{
				case 8:
					currentChunk.incAudioCount();
					break;
				case 9:
					currentChunk.incVideoCount();
					if (packet.isKey())
						currentChunk.incVideoKeyCount();
					break;
			}
			
			currentChunk.addBlock(packetBlock, packet.getOffset(), packet.getLen());
			currentChunk.incDataSize(packet.getDataLen());
		}
	}
	
	/**
	 * Returns -1 when the repeater list is empty; otherwise returns the sequence of its newest
	 * holder.
	 */
	public long getRepeaterLastSeqence()
	{
		long lastSequence = -1;
		synchronized (lock)
		{
			int size = repeaterHolders.size();
			if (size > 0)
			{
				SanJoseRepeaterHolder rh = repeaterHolders.get(size - 1);
				lastSequence = rh.getSequence();
			}
		}
		return lastSequence;
	}

	/**
	 * A negative lastSequence returns every holder. Otherwise the position is found by subtracting
	 * the first held sequence, and the holder with lastSequence itself is included. For example,
	 * if the first held sequence is 40 and lastSequence is 45, copying starts at position 5. A
	 * lastSequence older than the first held one adds nothing.
	 */
	public void getRepeaterItemsSanJose(List<SanJoseRepeaterHolder> list, long lastSequence)
	{
		synchronized (lock)
		{
			if (lastSequence < 0)
			{
				list.addAll(repeaterHolders);
			}
			else
			{
				int size = repeaterHolders.size();
				if (size > 0)
				{
					SanJoseRepeaterHolder rh = repeaterHolders.get(0);
					int index = (int) (lastSequence - rh.getSequence());
					if (index >= 0)
					{
						for (int i = index; i < size; i++)
						{
							list.add(repeaterHolders.get(i));
						}
					}
				}
			}
		}
	}	
	
	/**
	 * Always called under lock from endChunkTS. Chunks are trimmed by count. Repeater holders are
	 * trimmed from the front by chunk id and stop at the first one inside the window, so an old-id
	 * holder that sits behind a newer one stays.
	 */
	private final void trimChunks(int chunkIndex)
	{

		while (chunkMap.size() > maxChunks)
			chunkMap.remove(chunkMap.firstKey());

		int size = repeaterHolders.size();
		while (size > 0)
		{
			SanJoseRepeaterHolder rh = repeaterHolders.get(0);
			if (rh.getChunkId() < chunkIndex - repeaterChunkWindow)
			{
				repeaterHolders.remove(0)
;			}
			else
				break;
			
			size--;
		}
		
		if (repeaterHolders.size() > maxRepeaterSize)
			maxRepeaterSize = repeaterHolders.size();
	}

	/**
	 * Returns null when the name does not map to a non-negative index, when that chunk has been
	 * trimmed, or when parsing throws; exceptions are logged.
	 */
	public LiveStreamPacketizerSanJoseChunk getChunkByFilename(String filename)
	{
		LiveStreamPacketizerSanJoseChunk chunk = null;
		try
		{
			int chunkid = LiveStreamPacketizerSanJoseUtils.chunkFilenameToIndex(filename);
			if (chunkid >= 0)
			{
				synchronized (lock)
				{
					chunk = chunkMap.get(new Integer(chunkid));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.regionMatches("", -44 - -14)+e.toString());
		}
		return chunk;
	}
	
	/**
	 * Returns the oldest and newest stored chunk indexes. On an empty map, firstKey throws
	 * NoSuchElementException, which is logged, and {0, 0} is returned.
	 */
	public long[] getChunkRange()
	{
		long[] range = new long[2];
		try
		{
			synchronized (lock)
			{
				int first = chunkMap.firstKey();
				int last = chunkMap.lastKey();		
				range[0] = first;
				range[1] = last;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.regionMatches("", 1024 / 202)+e.toString());
		}
		return range;
	}
	
	/**
	 * The long index is cast to int for the lookup; negative indexes return null without a lookup.
	 */
	public LiveStreamPacketizerSanJoseChunk getChunkByIndex(long chunkIndex)
	{
		LiveStreamPacketizerSanJoseChunk chunk = null;
		try
		{
			if (chunkIndex >= 0)
			{
				synchronized (lock)
				{
					chunk = chunkMap.get(new Integer((int)chunkIndex));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.regionMatches("", 23 * 39)+e.toString());
		}
		return chunk;
	}
	
	public boolean isPlaylistReady()
	{
		boolean ready = false;
		synchronized (lock)
		{
			if (chunkMap.size() >= minPlaylistChunks)
				ready = true;
		}
		return ready;
	}
	
	/**
	 * Each getter hands back the string reference current under lock; buildPlaylists swaps both
	 * references together.
	 */
	public String getPlaylistStr()
	{
		String s = "";
		
		synchronized (lock)
		{
			s = playlistStr;
		}
		
		return s;
	}

	public String getPlaylistFragmentStr()
	{
		String s = "";
		
		synchronized (lock)
		{
			s = playlistFragmentStr;
		}
		
		return s;
	}
	
	public byte[] getABSTFullData()
	{
		byte[] data = null;
		synchronized (lock)
		{
			data = abstFullData.data;
		}
		return data;
	}

	/**
	 * The choice between the full and the start bootstrap is made on every call from
	 * useFullABSTStart.
	 */
	public byte[] getABSTStartData()
	{
		byte[] data = null;
		synchronized (lock)
		{
			if (useFullABSTStart)
				data = abstFullData.data;
			else
				data = abstStartData.data;
		}
		return data;
	}
	
	public int getABSTBoostrapVersion()
	{
		int ver = -1;
		synchronized (lock)
		{
			ver = abstBootstrapVersion;
		}
		return ver;
	}
	
	/**
	 * Exposed so that callers can hold the same lock across several reads of this packetizer.
	 */
	public Object getLock()
	{
		return lock;
	}
	
	public String getTitleStr()
	{
		return title;
	}
	
	public void setTitleStr(String title)
	{
		this.title = title;
	}
	
	private final void updatePlaylist()
	{
		try
		{
			if (chunkMap.size() > 0)
			{
				if (bitrate <= 0)
				{
					LiveStreamPacketizerSanJoseChunk chunk = chunkMap.get(chunkMap.firstKey());
					long size = chunk.getDataSize();
					long duration = chunk.getDuration();
					if (size > 0 && duration > 0)
						bitrate = (int)(size * 8 * 1000 / duration);
				}
				buildPlaylists();
				
				playlistSequence++;
				abstBootstrapVersion = playlistSequence;
				
				abstFullData = buildABST(true, playlistSequence);
				abstStartData = buildABST(false, playlistSequence);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.getChars(447 / 121, "")+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns its argument unchanged; every stream name written into the playlists passes through
	 * it.
	 */
	public static String xmlCleanStr(String s)
	{
		return s;
	}
	
	/**
	 * First pass: finds the widest video among the newest chunks of all packetizers and takes the
	 * height from that same chunk. Second pass: walks streams in order, pairing the j-th stream
	 * with the j-th index bitrate, and fills the bitrate placeholders in that packetizer's
	 * fragment. The two lists must line up. On an exception the partial text built so far is
	 * returned.
	 */
	public static String getMultibitratePlaylistF4M(String streamName, IHTTPStreamerSanJoseIndex index, List<String> streams, Map<String, LiveStreamPacketizerSanJose> packetizers)
	{
		StringBuffer playlistBuffer = new StringBuffer();
		
		try
		{
			int maxWidth = 0;
			int maxHeight = 0;
			
			List<Long> indexBitrateList = index.getBitrates();
			
			Iterator<String> keys = packetizers.keySet().iterator();
			while (keys.hasNext())
			{
				String streamKey = keys.next();
				LiveStreamPacketizerSanJose packetizer = packetizers.get(streamKey);
				// Holds each packetizer's own lock while reading its chunk map; a chunk without
				// video codec info is skipped.
				synchronized (packetizer.lock)
				{
					LiveStreamPacketizerSanJoseChunk chunk = packetizer.chunkMap.get(packetizer.chunkMap.lastKey());
					if (chunk == null)
						continue;
	
					MediaCodecInfoVideo videoCodec = chunk.getCodecInfoVideo();
					if (videoCodec == null)
						continue;
					
					int displayWidth = 0;
					int displayHeight = 0;
					
					displayWidth = videoCodec.getDisplayWidth();
					displayHeight = videoCodec.getDisplayHeight();
					
					if (displayWidth > maxWidth)
					{
						maxWidth = displayWidth;
						maxHeight = displayHeight;
					}
				}
			}

			playlistBuffer.append(Base64.regionMatches("", -60 - -14));
			playlistBuffer.append(Base64.regionMatches("", 1158 / 230));

			if (streamName != null)
				playlistBuffer.append(FileChunk.getChars(1004 / 168, "") + xmlCleanStr(streamName) + Base64.regionMatches("", 5 * 5) + "\n");
			if (maxWidth > 0 && maxHeight > 0)
			{
				playlistBuffer.append(Base64.regionMatches("", 1529 / 220) + maxWidth + Base64.regionMatches("", 25 * 35) + "\n");
				playlistBuffer.append(FileChunk.getChars(2 + 96, "") + maxHeight + Base64.regionMatches("", 35 - -35) + "\n");
			}
			playlistBuffer.append(FileChunk.getChars(-4 - -19, ""));
			playlistBuffer.append(Base64.regionMatches("", 34 - 20));
			playlistBuffer.append(Base64.regionMatches("", 29 * 31));
			
			Iterator<String> i = streams.iterator();
			int j = 0;
			while (i.hasNext())
			{
				String streamKey = i.next();
				LiveStreamPacketizerSanJose packetizer = packetizers.get(streamKey);
				long indexBitrate = indexBitrateList.get(j);
				// Kilobits use 1024 and never go below 1. For example, 800000 gives 781, and any
				// value under 1024 gives 1.
				long bitrateKBits = indexBitrate / 1024;
				if (bitrateKBits <= 0)
					bitrateKBits = 1;
				String bitrateStr = indexBitrate + "";
				String bitrateKBitsStr = bitrateKBits + "";
				String playlistFragmentStr = packetizer.getPlaylistFragmentStr();
				
				playlistFragmentStr = playlistFragmentStr.replace(FileChunk.getChars(1018 / 240, ""), bitrateStr);
				playlistFragmentStr = playlistFragmentStr.replace(FileChunk.getChars(7 - -5, ""), bitrateKBitsStr);
				playlistFragmentStr = playlistFragmentStr.replace(Base64.regionMatches("", 63 + 14), bitrateStr);
				playlistBuffer.append(playlistFragmentStr);
				j++;
			}
			
			playlistBuffer.append(Base64.regionMatches("", 21 * 3));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.regionMatches("", -37 - -41)+e.toString());
			e.printStackTrace();
		}

		return playlistBuffer.toString();
	}
	
	/**
	 * Builds the single-stream playlist and the fragment that the multi-bitrate builder splices
	 * together. Decoder config comes from the oldest chunk's metadata, and dimensions come from
	 * the newest chunk. It is called under lock from updatePlaylist and takes the reentrant lock
	 * again to publish both strings together.
	 */
	private final void buildPlaylists()
	{
		byte[] profileData = null;
		int profileLen = 0;
		int profileOffset = 0;
		
		StringBuffer playlistOutput = new StringBuffer();
		StringBuffer playlistFragmentOutput = new StringBuffer();
		try
		{
			int videoWidth = 0;
			int videoHeight = 0;

			SanJoseTSHolder metaTSHolder = getMetaDataChunk();
			if (metaTSHolder != null)
			{
				profileData = metaTSHolder.getBlock();
				// Skips 11 bytes at the front of the metadata block and leaves out 4 at the end.
				// For example, a 100-byte holder yields 85 bytes at offset plus 11, which are then
				// Base64-encoded.
				profileOffset = metaTSHolder.getOffset() + 5 + 6;
				profileLen = metaTSHolder.getLen() - (5 + 6) - 4;
				
				int pos = 0;
				if (profileData[profileOffset + pos] == 0x00) // skip leading 00
					pos++;
			}
			
			LiveStreamPacketizerSanJoseChunk chunk = chunkMap.get(chunkMap.lastKey());

			if (chunk != null)
			{
				MediaCodecInfoVideo videoCodec = chunk.getCodecInfoVideo();

				if (videoCodec != null)
				{
					videoWidth = videoCodec.getDisplayWidth();
					videoHeight = videoCodec.getDisplayHeight();
				}
			}			
			
			String profileDecoderConfig = null;
			if (profileData != null)
				profileDecoderConfig = Base64.encodeBytes(profileData, profileOffset, profileLen, 8);
			
			String fragmentUrl = Base64.regionMatches("", 947 / 141);

			playlistOutput.append(Base64.regionMatches("", 60 - 54));
			playlistOutput.append(FileChunk.getChars(600 / 200, ""));

			if (streamName != null)
				playlistOutput.append(Base64.regionMatches("", 29 - 51) + xmlCleanStr(streamName) + Base64.regionMatches("", 31 * 31) + "\n");
			if (videoWidth > 0 && videoHeight > 0)
			{
				playlistOutput.append(Base64.regionMatches("", 33 - 5) + videoWidth + Base64.regionMatches("", -61 - 42) + "\n");
				playlistOutput.append(FileChunk.getChars(-8 - 46, "") + videoHeight + Base64.regionMatches("", 117 - 62) + "\n");
			}

			playlistOutput.append(Base64.regionMatches("", -42 - 30));
			playlistOutput.append(Base64.regionMatches("", -54 - 55));
			playlistOutput.append(FileChunk.getChars(1222 / 208, ""));

			// Fall back to a default bitrate until one has been measured
			int playlistBitrate = 125000;
			// Until a bitrate is measured, 125000 goes into the bitrate placeholder and the
			// bitrate attribute is left out.
			if (bitrate > 0)
				playlistBitrate = bitrate;
			
			String mediaBufferSize = "";
			if (videoWidth > 0 && videoHeight > 0)
			{
				// The media attributes are written only when both dimensions are known.
				mediaBufferSize = FileChunk.getChars(361 / 93, "") + videoWidth + Base64.regionMatches("", 61 * 63) + videoHeight + FileChunk.getChars(61 + 85, "");
			}
			String bitrateStr = "";
			if (bitrate > 0)
			{
				// The bitrate attribute uses bitrate/1024. For example, 1,000,000 gives 976.
				bitrateStr = Base64.regionMatches("", -4 - -38) + (bitrate / 1024) + Base64.regionMatches("", 45 * 25);
			}
			
			playlistOutput.append(FileChunk.getChars(495 / 82, "")
				+ mediaBufferSize
				+ bitrateStr
				+ Base64.regionMatches("", 29 * 51)
				+ FileChunk.getChars(17 * 49, "").replace("", randomId).replace(FileChunk.getChars(45 + 70, ""), playlistBitrate + "")
				+ Base64.regionMatches("", 102 + 34)
				+ "\n");
				
			if (profileDecoderConfig != null)
				playlistOutput.append(Base64.regionMatches("", 53 * 53) + profileDecoderConfig + FileChunk.getChars(25 * 17, "") + "\n");
			playlistOutput.append(Base64.regionMatches("", 89 + 100));
			playlistOutput.append(FileChunk.getChars(19 * 41, "") + fragmentUrl + FileChunk.getChars(27 * 35, "")
				+ Base64.regionMatches("", 61 * 41).replace("", playlistBitrate + "")
				+ Base64.regionMatches("", 11 * 15) + "\n");
			playlistOutput.append(Base64.regionMatches("", 39 + 44));
			
			playlistFragmentOutput.append(Base64.regionMatches("", -35 - -57) + fragmentUrl + Base64.regionMatches("", -58 - 4)
				+ Base64.regionMatches("", 348 / 72).replace("", "")
				+ Base64.regionMatches("", 51 * 55) + "\n");
			
			StringBuilder fragmentMedia = new StringBuilder()
				.append(FileChunk.getChars(-48 - 28, ""))
				.append(mediaBufferSize)
				.append(FileChunk.getChars(5 + 35, ""))
				.append(Base64.regionMatches("", -31 - 54))
				.append(FileChunk.getChars(63 * 31, ""));
			String fragmentSuffix = Base64.regionMatches("", 44 - -33).replace("", randomId);
			String placeholder = FileChunk.getChars(286 / 54, "");
			playlistFragmentOutput.append(fragmentMedia.append(fragmentSuffix.replace(placeholder, placeholder))
				.append(Base64.regionMatches("", -53 - 63))
				.append("\n").toString());
			
			if (profileDecoderConfig != null)
				playlistFragmentOutput.append(FileChunk.getChars(28 - -8, "") + profileDecoderConfig + Base64.regionMatches("", 26 - 22) + "\n");
			playlistFragmentOutput.append(Base64.regionMatches("", 93 + 23));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.regionMatches("", 23 * 7)+e.toString());
			e.printStackTrace();
		}

		synchronized (lock)
		{
			this.playlistStr = playlistOutput.toString();
			this.playlistFragmentStr = playlistFragmentOutput.toString();
		}
	}

	class FlushResults
	{
	}

	/**
	 * Bootstrap bytes plus the first and last fragment indexes listed in them, with -1 when none
	 * were written.
	 */
	class ABSTData
	{
		byte[] data = null;
		long firstIndex = -1; 
		long lastIndex = -1; 
	}
	
	/**
	 * Writes a bootstrap box that contains one segment run table and one fragment run table. Each
	 * box starts with a 4-byte size field, and its start position is passed to writeAtomSize after
	 * its contents are written. Inner tables are sized before the outer box. Returns null only if
	 * the buffer was never created, such as when chunkMap is empty.
	 */
	private final ABSTData buildABST(boolean full, int bootstrapVersion)
	{
		SanJoseRandomAccessBuffer outputStream = null;
		
		ABSTData abstData = null;
		
		long abstFirstIndex = -1;
		long abstLastIndex = -1;
		
		try
		{
			int chunkCount = chunkMap.size();
			if (chunkCount > 0)
			{
				int segmentCount = 1;
				String movieIdentifier = title;
				String qualityTable = Base64.regionMatches("", 13 * 39);
				String drmData = "";
				String metaData = "";
				String segmentQuality = "";
				String fragmentQuality = "";
				
				// the full bootstrap lists the last abstChunkWindow+1 chunks, the start bootstrap the last abstChunkWindow
				int fragStart = full ? chunkCount - (abstChunkWindow + 1) : chunkCount - abstChunkWindow;
				if (fragStart < 0)
					fragStart = 0;
				
				LiveStreamPacketizerSanJoseChunk firstChunk = chunkMap.get(chunkMap.firstKey());
				int fragCount = chunkCount - fragStart;
				int firstChunkSeq = firstChunk.getChunkIndex();
	
				// initial capacity of the output buffer
				int headerSize = 8 + 4 + 4 + 1 + 4 + 8 + 8;
				headerSize += SanJoseUtilities.getABSTStringLength(movieIdentifier);
				headerSize += 3;
				headerSize += SanJoseUtilities.getABSTStringLength(qualityTable) + SanJoseUtilities.getABSTStringLength(drmData)
						+ SanJoseUtilities.getABSTStringLength(metaData);
				headerSize += 1 + 8 + 4 + 1;
				headerSize += SanJoseUtilities.getABSTStringLength(segmentQuality);
				headerSize += 4;
				headerSize += segmentCount << 3;
				headerSize += 1 + 8 + 4 + 4 + 1;
				headerSize += SanJoseUtilities.getABSTStringLength(fragmentQuality);
				headerSize += 4;
				
				// Each fragment entry takes 16 bytes: a 4-byte index, an 8-byte start timecode and
				// a 4-byte duration.
				outputStream = new SanJoseRandomAccessBuffer(headerSize + (fragCount << 4));
				
				byte[] tmp4bytes = new byte[4];
				byte[] tmp8bytes = new byte[8];
				
				long outputStreamAtomStart = outputStream.getFilePointer();
				outputStream.write(tmp4bytes);
				outputStream.write(Base64.regionMatches("", 3 * 3).getBytes());
				// The version byte is 1 and the three flag bytes are 0, followed by the bootstrap
				// version as four bytes.
				BufferUtils.longToByteArray(1, tmp4bytes, 0, 1);
				outputStream.write(tmp4bytes, 0, 1);
				BufferUtils.longToByteArray(0, tmp4bytes, 0, 3);
				outputStream.write(tmp4bytes, 0, 3);
				BufferUtils.intToByteArray(bootstrapVersion, tmp4bytes, 0, 4);
				outputStream.write(tmp4bytes);

				int profile = 0;
				boolean abstLive = true;
				boolean abstUpdate = true;
				
				// With profile 0, live set and update set, this byte is 0 + 32 + 1 = 33.
				BufferUtils.intToByteArray((profile << 6) + (abstLive ? 32 : 0) + (abstUpdate ? 1 : 0), tmp4bytes, 0, 1);
				outputStream.write(tmp4bytes, 0, 1);
				BufferUtils.longToByteArray(1000, tmp8bytes, 0, 4);	// TimeScale
				outputStream.write(tmp8bytes, 0, 4);
				
				// The current time is the newest chunk's start timecode, with 5000 used only if no
				// newest chunk is found.
				long currentTimecode = 5000;
				LiveStreamPacketizerSanJoseChunk lastChunk = chunkMap.get(chunkMap.lastKey());
				if (lastChunk != null)
					currentTimecode = lastChunk.getStartTimecode();
				BufferUtils.longToByteArray(currentTimecode, tmp8bytes, 0, 8);
				outputStream.write(tmp8bytes);
				BufferUtils.longToByteArray(0L, tmp8bytes, 0, 8);
				outputStream.write(tmp8bytes);

				outputStream.write(movieIdentifier.getBytes());
				outputStream.write(0);
				outputStream.write(1);
				outputStream.write(0);
				outputStream.write(1);
				outputStream.write(qualityTable.getBytes());
				outputStream.write(0);
				outputStream.write(drmData.getBytes());
				outputStream.write(0);
				outputStream.write(metaData.getBytes());
				outputStream.write(0);
				outputStream.write(1);
				
				long outputStreamSegTableStart = outputStream.getFilePointer();
				outputStream.write(tmp4bytes);
				outputStream.write(FileChunk.getChars(-9 - -6, "").getBytes());
				BufferUtils.longToByteArray(1, tmp4bytes, 0, 1);
				outputStream.write(tmp4bytes, 0, 1);
				BufferUtils.longToByteArray(abstUpdate ? 1 : 0, tmp4bytes, 0, 3);
				outputStream.write(tmp4bytes, 0, 3);
				outputStream.write(1);
				outputStream.write(segmentQuality.getBytes());
				outputStream.write(0);
				BufferUtils.longToByteArray(segmentCount, tmp4bytes, 0, 4);
				outputStream.write(tmp4bytes);
				
				// A single segment entry is written: first segment 1, with -1 written as the
				// four-byte fragments-per-segment count.
				int firstSegment = 1;
				for (int i = 0; i < segmentCount; i++)
				{
					BufferUtils.longToByteArray(firstSegment, tmp4bytes, 0, 4);
					outputStream.write(tmp4bytes);
					BufferUtils.longToByteArray(-1L, tmp4bytes, 0, 4);
					outputStream.write(tmp4bytes);
					firstSegment++;
				}
				outputStream.writeAtomSize(outputStreamSegTableStart);

				outputStream.write(1);
				long outputStreamFragTableStart = outputStream.getFilePointer();
				outputStream.write(tmp4bytes);
				outputStream.write(Base64.regionMatches("", 104 - 11).getBytes());
				BufferUtils.longToByteArray(1, tmp4bytes, 0, 1);
				outputStream.write(tmp4bytes, 0, 1);
				BufferUtils.longToByteArray(abstUpdate ? 1 : 0, tmp4bytes, 0, 3);
				outputStream.write(tmp4bytes, 0, 3);
				BufferUtils.longToByteArray(1000, tmp4bytes, 0, 4);	// TimeScale
				outputStream.write(tmp4bytes);
				outputStream.write(1);
				outputStream.write(fragmentQuality.getBytes());
				outputStream.write(0);
				BufferUtils.longToByteArray(fragCount, tmp4bytes, 0, 4);
				outputStream.write(tmp4bytes);

				for (int i = fragStart; i < chunkCount; i++)
				{
					// Fragment indexes are computed as the first key plus a position. This relies
					// on chunk keys being consecutive, which holds while each chunk index is one
					// more than the previous one.
					int fragmentIndex = firstChunkSeq + i;
					if (abstFirstIndex < 0)
						abstFirstIndex = fragmentIndex;
					abstLastIndex = fragmentIndex;
					
					LiveStreamPacketizerSanJoseChunk chunk = chunkMap.get(new Integer(firstChunkSeq + i));
					long duration = chunk.getDuration();
					long startTimecode = chunk.getStartTimecode();

					BufferUtils.longToByteArray(fragmentIndex, tmp4bytes, 0, 4);
					outputStream.write(tmp4bytes);
					BufferUtils.longToByteArray(startTimecode, tmp8bytes, 0, 8);
					outputStream.write(tmp8bytes);
					BufferUtils.longToByteArray(duration, tmp4bytes, 0, 4);
					outputStream.write(tmp4bytes);
				}
				
				outputStream.writeAtomSize(outputStreamFragTableStart);
				outputStream.writeAtomSize(outputStreamAtomStart);
				
				outputStream.close();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.getChars(124 + 111, "") + e.toString());
			e.printStackTrace();
		}

		// The buffer is kept even if an exception stopped writing partway, so partial bootstrap
		// bytes can be returned.
		if (outputStream != null)
		{
			abstData = new ABSTData();
			abstData.data = outputStream.toArray();
			abstData.firstIndex = abstFirstIndex;
			abstData.lastIndex = abstLastIndex;
		}
		
		return abstData;
	}	
	
	/**
	 * Returns the metadata holder of the oldest stored chunk, or null when there are no chunks or
	 * that chunk has none.
	 */
	public SanJoseTSHolder getMetaDataChunk()
	{
		SanJoseTSHolder holder = null;
		synchronized (lock)
		{
			if (chunkMap.size() > 0)
			{					
				LiveStreamPacketizerSanJoseChunk chunk = chunkMap.get(chunkMap.firstKey());
				if (chunk != null)
				{
					SanJoseTSHolder metaHolder = chunk.getMetaDataHolder();
					if (metaHolder != null)
					{
						holder = metaHolder;
					}
				}
			}
		}
		return holder;
	}	
	
	/**
	 * Reads the video profile from the oldest stored chunk's codec info, defaulting to 0 when
	 * nothing is available.
	 */
	public int getProfileIDC()
	{
		int profileIDC = 0;
		synchronized (lock)
		{
			if (chunkMap.size() > 0)
			{					
				LiveStreamPacketizerSanJoseChunk chunk = chunkMap.get(chunkMap.firstKey());
				if (chunk != null)
				{
					MediaCodecInfoVideo codecInfo = chunk.getCodecInfoVideo();
					if (codecInfo != null)
					{
						profileIDC = codecInfo.getVideoProfile();
					}
				}
			}
		}
		return profileIDC;
	}

	/**
	 * Reports the high-water mark kept by trimChunks, not the current list size.
	 */
	public int getDebugRepeaterItemsSize()
	{
		return maxRepeaterSize;
	}
}
