/*
 * Turns a live media stream into numbered, timed chunks and rolling playlist text for HTTP segment
 * delivery. Incoming packets go to a packet handler that is given this object as its chunk writer,
 * and the chunk-writer calls (startChunk, addToChunk, endChunk) convert packet groups into bytes
 * through one or two TS packetizers. Audio and video blocks are merged by timecode, passed through
 * a one-block lookahead so a whole-block encryptor knows which block is last, and then appended to
 * the open chunk. Each finished chunk goes into a map sorted by index, the map is trimmed, and the
 * playlist is rebuilt. Every step also appends a sequenced repeater holder that readers can page
 * through. Three locks guard the shared state: chunkLock for chunk maps, repeater list and
 * bitrates; encLock for key data and encryptors; playlistLock for the published strings.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncryptorFactory;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class LiveStreamPacketizerCupertino extends LiveStreamPacketizerBase implements ICupertinoChunkWriter
{
	/**
	 * Stream modes kept in streamMode and audioStreamMode; startChunk chooses one per chunk, and
	 * getStreamModeName and the playlist file extension lookup both take these values.
	 */
	public final static int STREAMMODE_TS = 1;
	public final static int STREAMMODE_MP3 = 2;
	public final static int STREAMMODE_AAC = 3;
	public final static int STREAMMODE_AC3 = 4;
	
	public final static String STREAMMODE_TS_FILEEXTENSION = "";
	public final static String STREAMMODE_MP3_FILEEXTENSION = "";
	public final static String STREAMMODE_AAC_FILEEXTENSION = "";
	public final static String STREAMMODE_AC3_FILEEXTENSION = "";
	
	/**
	 * Defaults for the fields below; init can override each one from configuration properties.
	 */
	public final static int MAXCHUNKCOUNT = 10;
	/**
	 * Chunks whose index is at or below this count are logged when they end; a configured value of
	 * 0 logs every chunk.
	 */
	public final static int MAXCHUNKLOGCOUNT = 10;
    /**
     * Number of newest chunks listed in each playlist, and the size of the window the builders
     * walk.
     */
    public final static int PLAYLISTCHUNKCOUNT = 3;
    /**
     * Repeater holders whose chunk id is more than this many chunks behind the newest finished
     * video chunk are pruned in trimVideoChunks.
     */
    public final static int REPEATERCHUNKCOUNT = 3;
    /**
     * Chunk durations are in milliseconds, so 10000 is a 10 second target; the playlist target
     * duration starts from this value and the bitrate extras are spread over it.
     */
    public final static int CHUNKDURATIONTARGET = 10000;
    public final static int CHUNKDURATIONTOLERANCE = 500;  
    public final static int PLAYSTARTTOLERANCE = 500;
    public final static int AUDIOGROUPCOUNT = 3;
	public static final int WAITFORCODECTIME = 8000;
    
	private int maxChunkCount = MAXCHUNKCOUNT;
	private int maxChunkLogCount = MAXCHUNKLOGCOUNT;
    private int playlistChunkCount = PLAYLISTCHUNKCOUNT;
    private int repeaterChunkCount = REPEATERCHUNKCOUNT;
    private int chunkDurationTarget = CHUNKDURATIONTARGET;
    private int chunkDurationTolerance = CHUNKDURATIONTOLERANCE;  
    private int audioGroupCount = AUDIOGROUPCOUNT;
	private int waitForCodecTime = WAITFORCODECTIME;
    private boolean forceH264BaselineProfile = false;
    private boolean audioOnly = false;
    /**
     * -1 means no forced AAC profile; init only logs the profile when the value is 0 or more.
     */
    private int forceAACProfile = -1;
    private boolean debugAACTimecodes = false;
    private boolean debugMP3Timecodes = false;
    /**
     * Copied into the packet handler by configurePacketHandler and not used anywhere else in this
     * class.
     */
    private int maxSaveHolderSize = 500;
    private int maxChunkKeyCount = 50;
    /**
     * Passed to the packet handler, which decides where chunk boundaries fall; this class only
     * reacts to the resulting startChunk and endChunk calls.
     */
    private boolean chunkBreakOnPTS = true;
    private int packetSortTime = 0;
    private String encUrlPrefix = null;
    private boolean useModEncryption = false;
    private String repeaterKey = null;
    
    private boolean useAltPlaylistTemplate = true;
    private boolean logChunkSizeStats = false;
    private String titleStr = "";
    private boolean chunksCacheable = false;
	private boolean enableDataEvents = true;
	private boolean assumeStreamHasVideo = false;
	private boolean packetizeAllStreamsAsTS = false;
	private boolean onChunkStartResetCounter = false;
	
	/**
	 * Guards videoChunks, audioChunks, repeaterHolders and both bitrate calculators, because
	 * request threads read them while the packet path writes them.
	 */
	private Object chunkLock = new Object();
	/**
	 * Keyed by chunk index; the sorted map makes firstKey the oldest kept chunk, which the trim
	 * loops remove first.
	 */
	private SortedMap<Integer,LiveStreamPacketizerCupertinoChunk> videoChunks = new TreeMap<Integer,LiveStreamPacketizerCupertinoChunk>();
	private SortedMap<Integer,LiveStreamPacketizerCupertinoChunk> audioChunks = new TreeMap<Integer,LiveStreamPacketizerCupertinoChunk>();
	
	/**
	 * Advanced once in each startChunk; the same value is used as the video chunk index, the audio
	 * chunk index and the chunk index handed to the key callback and the encryptors.
	 */
	private int chunkCounter = 0;
    private int endedVideoChunkCount = 0;
	
	/**
	 * The playlist, codec and resolution strings are replaced as a whole by the two playlist
	 * builders and read through the getters under playlistLock.
	 */
	String playlistStr = FileChunk.getChars(851 / 151, "");
	String codecsStr = null;
	String resolutionStr = null;
	String playlistAudioStr = Base64.regionMatches("", 277 / 88);
	String codecsAudioStr = null;
	private Object playlistLock = new Object();

	/**
	 * The first packetizer serves the main rendition in every mode; the second is used only when
	 * audioOnly is set, to build a separate audio rendition.
	 */
	private CupertinoTSPacketizer videoTSPacketizer  = new CupertinoTSPacketizer();
	private CupertinoTSPacketizer audioTSPacketizer  = new CupertinoTSPacketizer(); // audio only packets
	private CupertinoPacketHandler packetHandler = new CupertinoPacketHandler();

	/**
	 * Each repeater holder takes the current value and the counter is then advanced once, and each
	 * such holder is appended, so getRepeaterItems can turn a sequence number into a list offset.
	 */
	private long repeaterSequence = 0;
	private List<CupertinoRepeaterHolder> repeaterHolders = new ArrayList<CupertinoRepeaterHolder>();
	/**
	 * Both stay -1 until the first startChunk; audioStreamMode is set only when audioOnly is on.
	 */
	private int streamMode = -1;
	private int audioStreamMode = -1; // only used when audioOnly = true;
	/**
	 * Set in startChunk; while either is -1, sortTS passes blocks straight through instead of
	 * interleaving audio and video.
	 */
	private int videoCodec = -1;
	private int audioCodec = -1;
	
    /**
     * The chunks being filled; null before the first startChunk and after each endChunk, and the
     * add methods drop blocks while they are null.
     */
    private LiveStreamPacketizerCupertinoChunk videoChunk = null;
	private LiveStreamPacketizerCupertinoChunk audioChunk = null;
	/**
	 * Codec info of the previously ended chunk, compared in the end methods to flag a chunk whose
	 * codec info changed.
	 */
	private MediaCodecInfoVideo lastVideoCodecInfo = null;
	private MediaCodecInfoAudio lastVideoChunkAudioCodecInfo = null;
	private MediaCodecInfoAudio lastAudioChunkAudioCodecInfo = null;
	
	/**
	 * Guards encInfo and both encryptors; getEncryptionInfo, initEncryptors and the encrypt
	 * methods take it.
	 */
	private Object encLock = new Object();
	private CupertinoEncInfo encInfo = null;
	private ICupertinoEncryptor videoEncryptor = null;
	private ICupertinoEncryptor audioEncryptor = null;
	
	/**
	 * Lookahead slots: each block waits here until the next block or a flush arrives, so the
	 * encryptor is told which block is the last of the chunk.
	 */
	private CupertinoTSHolder pendingVideoTS = null;
	private CupertinoTSHolder pendingAudioTS = null;
	
	/**
	 * Per-track queues used by sortTS to release audio and video blocks in timecode order.
	 */
	private List<CupertinoTSHolder> audioTSQueue = new ArrayList<CupertinoTSHolder>();
	private List<CupertinoTSHolder> videoTSQueue = new ArrayList<CupertinoTSHolder>();	
	
    /**
     * Estimates bitrate from the last three chunks as a sliding window. With three 100000 byte
     * chunks of 10000 ms each, totalBytes is 300000 and totalDuration 30000, giving
     * 300000*8*1000/30000 = 80000 bits per second.
     */
    class BitrateCalculator
    {
	    long lastBitrate = -1;
	    int chunkCount = 0;
	    long totalBytes = 0;
	    long totalDuration = 0;
	    int sizeWindow[] = new int[3];
	    long durationWindow[] = new long[3];
	    
	    public void addChunk(int size, long duration)
	    {
	    	// Once three chunks have been added, the slot about to be overwritten is subtracted
	    	// first; the fourth chunk (chunkCount 3) replaces slot 0.
	    	if (chunkCount >= sizeWindow.length)
	    	{
	    		totalBytes -= sizeWindow[chunkCount%sizeWindow.length];
	    		totalDuration -= durationWindow[chunkCount%durationWindow.length];
	    	}
	    	
	    	totalBytes += size;
	    	totalDuration += duration;
	    	sizeWindow[chunkCount%sizeWindow.length] = size;
	    	durationWindow[chunkCount%durationWindow.length] = duration;
	    	
	    	// A zero total duration reports 1 instead of dividing by zero.
	    	if (totalDuration > 0)
	    		lastBitrate = totalBytes*8*1000/totalDuration;
	    	else 
	    		lastBitrate = 1;
	    	
	    	chunkCount++;
	    }
	    
	    /**
	     * Returns -1 until the first chunk is added.
	     */
	    public long getBitrate()
	    {
	    	return lastBitrate;
	    }
    }
    /**
     * The video calculator is fed in endChunkTS and the audio one in endChunkAudioTS, both under
     * chunkLock.
     */
    private BitrateCalculator videoBitrate = new BitrateCalculator();
    private BitrateCalculator audioBitrate = new BitrateCalculator();
    
    /**
     * Header frames are written at each chunk start and footer frames at each chunk end, only
     * while enableDataEvents is on and the frames are not empty; the audio pair is used only for
     * the audio-only rendition. Their sizes are also added to the reported bitrates.
     */
    private ID3Frames id3HeaderFrames = new ID3Frames();
    private ID3Frames id3FooterFrames = new ID3Frames();	
    private ID3Frames id3HeaderFramesAudio = new ID3Frames();
    private ID3Frames id3FooterFramesAudio = new ID3Frames();
	
	/**
	 * Handed to the packet handler by configurePacketHandler, so a replacement set later reaches
	 * the handler only when configurePacketHandler runs again.
	 */
	private ICupertinoChunkWriter chunkWriter = this;
    /**
     * When null, data packets produce no output in addToChunk.
     */
    private IHTTPStreamerCupertinoLivePacketizerDataHandler dataHandler = null;
    
    /**
     * Kept across playlist rebuilds so the target duration does not shrink when a long chunk
     * leaves the window; the builders reset it when it is negative or above five times the target.
     */
    private long maxVideoChunkDuration = -1;
    private long maxAudioChunkDuration = -1;
	private IHTTPStreamerApplicationContext appContext = null;
	
	/**
	 * Replaced in init when random ids are enabled, then logged and passed to the chunk-line
	 * substitution in the playlist builders.
	 */
	private String randomId = Base64.regionMatches("", 31 * 59);
	
	/**
	 * Works out a stream's chunk duration target without a packetizer instance. Each lookup passes
	 * the value so far as its default, so later keys that are present override earlier ones, and
	 * the application instance's packetizer properties are read after the packetizer definition's.
	 * When the stream has no packetizer definition, only the two application instance lookups
	 * apply to the default.
	 */
	public static int getChunkDurationTarget(IApplicationInstance appInstance, String streamName)
	{
		WMSProperties appInstanceProps = appInstance.getLiveStreamPacketizerProperties();
		
		WMSProperties props = null;
		LiveStreamPacketizerItem lspi = appInstance.getVHost().getLiveStreamPacketizerList().getLiveStreamPacketizerDef(streamName);
		if (lspi != null)
			props = lspi.getProperties();

		int chunkDurationTarget1 = CHUNKDURATIONTARGET;

		if (props != null)
			chunkDurationTarget1 = props.getPropertyInt(Base64.regionMatches("", 21 * 47), chunkDurationTarget1);

		chunkDurationTarget1 = appInstanceProps.getPropertyInt(FileChunk.getChars(57 - -60, ""), chunkDurationTarget1);

		if (props != null)
			chunkDurationTarget1 = props.getPropertyInt(FileChunk.getChars(22 - -8, ""), chunkDurationTarget1);

		chunkDurationTarget1 = appInstanceProps.getPropertyInt(FileChunk.getChars(-27 - -21, ""), chunkDurationTarget1);

		return chunkDurationTarget1;
	}
	
	/**
	 * Calls super.init first, because getProperties, appInstance and streamName are read
	 * afterwards. Then it reads the settings, pushes them into the packet handler and both
	 * packetizers, logs the chunk settings, and sets up encryption from one of three sources.
	 */
	@Override
	public void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem item)
	{
		super.init(streamName, packetizerName, appInstance, item);
		appContext = appInstance.getHTTPStreamerApplicationContext(Base64.regionMatches("", 948 / 149), true);
        
		WMSProperties props = getProperties();
		WMSProperties appInstanceProps = appInstance.getProperties();
		WMSProperties httpStreamerProps = appInstance.getHTTPStreamerProperties();
		
        // In the pairs of lookups below, each call passes the current value as its default, so the
        // second key wins over the first, and application instance or HTTP streamer properties
        // read later win over the packetizer properties.
        titleStr = props.getPropertyStr(FileChunk.getChars(165 / 46, ""), titleStr);
        useAltPlaylistTemplate = props.getPropertyBoolean(FileChunk.getChars(-48 - 5, ""), useAltPlaylistTemplate);
        useAltPlaylistTemplate = props.getPropertyBoolean(FileChunk.getChars(118 + 13, ""), useAltPlaylistTemplate);
        useAltPlaylistTemplate = appInstanceProps.getPropertyBoolean(Base64.regionMatches("", -65 - 54), useAltPlaylistTemplate);
        useAltPlaylistTemplate = appInstanceProps.getPropertyBoolean(Base64.regionMatches("", 53 * 7), useAltPlaylistTemplate);
        
		maxChunkCount = props.getPropertyInt(Base64.regionMatches("", -15 - 52), maxChunkCount);
		maxChunkCount = props.getPropertyInt(FileChunk.getChars(15 - 44, ""), maxChunkCount);
        
		maxChunkLogCount = props.getPropertyInt(Base64.regionMatches("", 39 * 29), maxChunkLogCount);
        maxChunkLogCount = props.getPropertyInt(Base64.regionMatches("", 60 + 71), maxChunkLogCount);
        
        playlistChunkCount = props.getPropertyInt(FileChunk.getChars(876 / 143, ""), playlistChunkCount);
        playlistChunkCount = props.getPropertyInt(FileChunk.getChars(117 - 67, ""), playlistChunkCount);
        
        repeaterChunkCount = props.getPropertyInt(FileChunk.getChars(34 - 59, ""), repeaterChunkCount);
        repeaterChunkCount = props.getPropertyInt(Base64.regionMatches("", 366 / 121), repeaterChunkCount);
        
        chunkDurationTarget = props.getPropertyInt(FileChunk.getChars(55 - -12, ""), chunkDurationTarget);
        chunkDurationTarget = props.getPropertyInt(FileChunk.getChars(-58 - -20, ""), chunkDurationTarget);
        
        chunkDurationTolerance = props.getPropertyInt(FileChunk.getChars(45 + 99, ""), chunkDurationTolerance);
        chunkDurationTolerance = props.getPropertyInt(FileChunk.getChars(-1 - 53, ""), chunkDurationTolerance);
        
		waitForCodecTime = props.getPropertyInt(Base64.regionMatches("", 35 * 5), waitForCodecTime);
		waitForCodecTime = props.getPropertyInt(FileChunk.getChars(-53 - 30, ""), waitForCodecTime);
		
		maxSaveHolderSize = props.getPropertyInt(FileChunk.getChars(11 - 35, ""), maxSaveHolderSize);
		maxSaveHolderSize = props.getPropertyInt(Base64.regionMatches("", 474 / 146), maxSaveHolderSize);
		
		maxChunkKeyCount = props.getPropertyInt(FileChunk.getChars(60 + 9, ""), maxChunkKeyCount);
		maxChunkKeyCount = props.getPropertyInt(Base64.regionMatches("", 17 * 49), maxChunkKeyCount);
		
		chunkBreakOnPTS = props.getPropertyBoolean(Base64.regionMatches("", 1020 / 197), chunkBreakOnPTS);
		chunkBreakOnPTS = props.getPropertyBoolean(Base64.regionMatches("", 1533 / 250), chunkBreakOnPTS);
		
		assumeStreamHasVideo = props.getPropertyBoolean(Base64.regionMatches("", 3 * 29), assumeStreamHasVideo);
		packetizeAllStreamsAsTS = props.getPropertyBoolean(FileChunk.getChars(21 * 27, ""), packetizeAllStreamsAsTS);
		
		packetSortTime = props.getPropertyInt(Base64.regionMatches("", 61 * 9), packetSortTime);
		packetSortTime = props.getPropertyInt(Base64.regionMatches("", 55 - -22), packetSortTime);
		
	    forceH264BaselineProfile = props.getPropertyBoolean(Base64.regionMatches("", 118 + 73), forceH264BaselineProfile);
	    forceH264BaselineProfile = props.getPropertyBoolean(Base64.regionMatches("", 535 / 87), forceH264BaselineProfile);
		// HTTP streamer properties are read last, so they override the packetizer's own baseline
		// profile setting.
		forceH264BaselineProfile = httpStreamerProps.getPropertyBoolean(Base64.regionMatches("", 100 + 78), forceH264BaselineProfile);
		forceH264BaselineProfile = httpStreamerProps.getPropertyBoolean(Base64.regionMatches("", 942 / 194), forceH264BaselineProfile);

		audioOnly = props.getPropertyBoolean(FileChunk.getChars(71 - 42, ""), audioOnly);
		// The HTTP streamer properties can turn audio-only on or off over the packetizer setting;
		// startChunk and addToChunk then build the second rendition.
		audioOnly = httpStreamerProps.getPropertyBoolean(FileChunk.getChars(-39 - 3, ""), audioOnly);

		forceAACProfile = props.getPropertyInt(FileChunk.getChars(110 + 27, ""), forceAACProfile);
		forceAACProfile = props.getPropertyInt(Base64.regionMatches("", 37 * 21), forceAACProfile);
		
		debugAACTimecodes = props.getPropertyBoolean(FileChunk.getChars(100 - 18, ""), debugAACTimecodes);
		debugAACTimecodes = props.getPropertyBoolean(Base64.regionMatches("", 77 + 22), debugAACTimecodes);

		debugMP3Timecodes = props.getPropertyBoolean(FileChunk.getChars(-66 - 18, ""), debugMP3Timecodes);
		debugMP3Timecodes = props.getPropertyBoolean(FileChunk.getChars(55 * 39, ""), debugMP3Timecodes);
		
		logChunkSizeStats = props.getPropertyBoolean(Base64.regionMatches("", 87 + 111), logChunkSizeStats);
		
		chunksCacheable = props.getPropertyBoolean(FileChunk.getChars(6 - -36, ""), chunksCacheable);
		chunksCacheable = props.getPropertyBoolean(FileChunk.getChars(-9 - -15, ""), chunksCacheable);
		
		audioGroupCount = props.getPropertyInt(Base64.regionMatches("", 17 - 28), audioGroupCount);
		audioGroupCount = props.getPropertyInt(FileChunk.getChars(45 * 33, ""), audioGroupCount);
		
		encUrlPrefix = props.getPropertyStr(Base64.regionMatches("", 534 / 108), encUrlPrefix);
		encUrlPrefix = appInstanceProps.getPropertyStr(Base64.regionMatches("", 125 - 52), encUrlPrefix);
		
		useModEncryption = props.getPropertyBoolean(FileChunk.getChars(4 + 80, ""), useModEncryption);
		useModEncryption = appInstanceProps.getPropertyBoolean(FileChunk.getChars(21 * 15, ""), useModEncryption);

		repeaterKey = props.getPropertyStr(FileChunk.getChars(3 * 37, ""), repeaterKey);
		repeaterKey = appInstanceProps.getPropertyStr(FileChunk.getChars(47 - 22, ""), repeaterKey);

		enableDataEvents = props.getPropertyBoolean(Base64.regionMatches("", 83 + 67), enableDataEvents);
		enableDataEvents = appInstanceProps.getPropertyBoolean(Base64.regionMatches("", 19 * 53), enableDataEvents);
				
		onChunkStartResetCounter = props.getPropertyBoolean(Base64.regionMatches("", 1279 / 247), onChunkStartResetCounter);
		onChunkStartResetCounter = appInstanceProps.getPropertyBoolean(Base64.regionMatches("", 37 * 23), onChunkStartResetCounter);
						
		// Four lookups alternate between packetizer and application properties; the last key
		// present decides the value.
		boolean useRandomId = props.getPropertyBoolean(FileChunk.getChars(-37 - 49, ""), false);
		useRandomId = appInstanceProps.getPropertyBoolean(Base64.regionMatches("", 5 * 49), useRandomId);
		useRandomId = props.getPropertyBoolean(FileChunk.getChars(50 - -35, ""), useRandomId);
		useRandomId = appInstanceProps.getPropertyBoolean(Base64.regionMatches("", 28 + 34), useRandomId);

		if (useRandomId)
			randomId = Base64.regionMatches("", 43 * 19) + HTTPStreamerUtils.getRandomString(8);
		
		// Must run after all settings are read, because it copies the current field values into
		// the handler.
		configurePacketHandler();
		// Both packetizers get the same profile, AAC and data event flags, so the main and
		// audio-only renditions are encoded alike.
		videoTSPacketizer.setForceH264BaselineProfile(forceH264BaselineProfile);
		videoTSPacketizer.setForceAACProfile(forceAACProfile);
		videoTSPacketizer.setEnableDataEvents(enableDataEvents);
        
		audioTSPacketizer.setForceH264BaselineProfile(forceH264BaselineProfile);
		audioTSPacketizer.setForceAACProfile(forceAACProfile);
		audioTSPacketizer.setEnableDataEvents(enableDataEvents);
		
		String context = getContextStr();
		
		// Chunk settings are logged once per packetizer using the context string built above.
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.getChars(743 / 240, "") + context + FileChunk.getChars(1017 / 229, "") + chunkDurationTarget);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.regionMatches("", -23 - -1) + context + Base64.regionMatches("", 79 - 23) + chunkDurationTolerance);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.getChars(150 / 37, "") + context + FileChunk.getChars(49 * 33, "") + audioGroupCount);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.regionMatches("", 53 * 33) + context + Base64.regionMatches("", 37 * 43) + playlistChunkCount);
		
		if (forceH264BaselineProfile)
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.getChars(5 * 55, "") + context + Base64.regionMatches("", 66 + 93));
        
		if (forceAACProfile >= 0)
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.getChars(774 / 169, "") + context + Base64.regionMatches("", 1312 / 220) + AACUtils.profileObjectTypeToString(forceAACProfile));
		
		if (useRandomId)
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.regionMatches("", 1692 / 251) + context + FileChunk.getChars(21 * 63, "") + randomId);
		
        // Encryption settings come from one of three sources in this order: a module callback when
        // mod encryption is on, otherwise an internally created key when a key URL prefix is
        // configured, otherwise settings inherited from a higher level.
        if (useModEncryption)
        {
            CupertinoEncInfo encTmp = new CupertinoEncInfo();
            // The callback fills an empty info object; it is accepted only if it reports itself
            // valid, and its method is defaulted before it is published under the lock.
            appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, streamName, encTmp, -1, 1);
            synchronized(encLock)
            {
	            if (encTmp.isValid())
	            {
	            	encTmp.setEncMethodIfNotSet();
	                encInfo = encTmp;
	            }
            }
        }    		
        else if (encUrlPrefix != null)
        {
        	// A null key leaves encInfo null, so chunks start without encryption.
        	byte[] encKey = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, streamName);
        	if (encKey != null)
        	{
        		// Tells modules about the created key before the playlist URL for it is built.
        		appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyCreateLive(appInstance, streamName, encKey);
        		
	            String encUrl = encUrlPrefix;
	            if (!encUrl.endsWith(""))
	            	encUrl += "";
	
	            // The key URL is the prefix followed by the application name, instance name and
	            // URL-encoded stream name, so each stream gets its own key location.
	            encUrl += appInstance.getApplication().getName() + "" + appInstance.getName() + "" + HTTPStreamerUtils.urlEncode(streamName) + FileChunk.getChars(61 + 122, "");
	            
	            synchronized(encLock)
	            {
		            // The key is kept both as a hex string and as bytes, and the info is marked as
		            // internally created.
		            encInfo = new CupertinoEncInfo(BufferUtils.encodeHexString(encKey), encKey, encUrl);
	            	encInfo.setInternal(true);
	            }
        	}
        }
        else	// check if encryption is set at a higher level
        {
        	CupertinoEncInfo tmpEncInfo = LiveStreamPacketizerCupertinoUtils.getEncInfo(appInstance, streamName);
        	if (tmpEncInfo != null)
        	{
	            synchronized(encLock)
	            {
	            	encInfo = tmpEncInfo;
	            }
        	}
        }
        
        // Reads encInfo under the lock once, and derives the repeater form of the key only when
        // some encryption is set.
        CupertinoEncInfo tmpEnc;
        synchronized(encLock)
        {
        	tmpEnc = encInfo;
        }
        if (tmpEnc != null)
        {
            applyRepeaterKey();
            
            // Logs the key and its URL when both are present; otherwise, for method 100 or 101, it
            // logs only the method name.
            if (encInfo.getEncKey() != null && encInfo.getEncUrl() != null)
            	WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.getChars(57 + 85, "") + context + FileChunk.getChars(27 * 19, "") + encInfo.getEncKey().substring(28) + FileChunk.getChars(-64 - 56, "") + encInfo.getEncUrl());
            else if (encInfo.getEncMethod() == 100 || encInfo.getEncMethod() == 101)
            	WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.getChars(-21 - -19, "") + context + FileChunk.getChars(23 - -15, "") + CupertinoEncInfo.encMethodToString(encInfo.getEncMethod()));
        	
        }
	}
	
	/**
	 * Stores the key in repeater form when a repeater key is configured, so repeater readers can
	 * carry it; startChunkTS and startChunkAudioTS reverse the conversion. Both callers reach this
	 * only with encInfo non-null.
	 */
	private final void applyRepeaterKey()
	{
        synchronized(encLock)
        {
	        byte[] repeaterBytes = null;
	        if (repeaterKey != null)
	        	repeaterBytes = CupertinoEncInfo.encryptionKeyToRepeaterKey(encInfo.getEncKeyBytes(), repeaterKey);
	        
	        if (repeaterBytes != null)
	        	encInfo.setEncRepeaterBytes(repeaterBytes);
        }
	}
	
	/**
	 * Closing and clearing both encryptors at each chunk end and on reset makes initEncryptors
	 * build fresh ones for the next chunk.
	 */
	private final void closeEncryptors()
	{
		synchronized(encLock)
		{
			if (videoEncryptor != null)
				videoEncryptor.close();
			
			videoEncryptor = null;
			
			if (audioEncryptor != null)
				audioEncryptor.close();
			
			audioEncryptor = null;
		}
	}
	
	/**
	 * Builds encryptors for one chunk using its index and stream mode. A sample encryptor is given
	 * to the packetizer, which encrypts inside samples; a whole-block encryptor is kept out of the
	 * packetizer and used by encryptTS and encryptAudioTS instead. When encInfo is null or
	 * invalid, both encryptors stay null from the last close, so the chunk is written unencrypted.
	 */
	private final void initEncryptors(long chunkIndex)
	{
		synchronized(encLock)
		{
			if (encInfo != null && encInfo.isValid())
			{
				encInfo.setEncMethodIfNotSet();
				
				videoEncryptor = CupertinoEncryptorFactory.createEncryptor(encInfo);
				videoEncryptor.init(encInfo, (int)chunkIndex, streamMode);
				if (videoEncryptor.isSampleEncryptor())
					videoTSPacketizer.setEncryptor(videoEncryptor);
				else
					videoTSPacketizer.setEncryptor(null);
				
				if (audioOnly)
				{
					audioEncryptor = CupertinoEncryptorFactory.createEncryptor(encInfo);
					audioEncryptor.init(encInfo, (int)chunkIndex, audioStreamMode);
					if (audioEncryptor.isSampleEncryptor())
						audioTSPacketizer.setEncryptor(audioEncryptor);
					else
						audioTSPacketizer.setEncryptor(null);
				}
			}
		}
	}
	
    /**
     * Only with mod encryption: the callback gets a copy of the current info, or a new one, so it
     * cannot change the live object. The callback runs outside the lock, and a valid result that
     * differs from the current info replaces it and has its repeater key reapplied.
     */
    private final void updateEncryptionKey(long chunkIndex)
    {
        if (useModEncryption)
        {
            CupertinoEncInfo encTmp;
            synchronized(encLock)
            {
            	if (encInfo == null)
            		encTmp = new CupertinoEncInfo();
            	else
            		encTmp = encInfo.clone();
            }
            
            appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, streamName, encTmp, chunkIndex, 3);
            
            synchronized(encLock)
            {
	            if (encTmp.isValid())
	            {
	            	encTmp.setEncMethodIfNotSet();
	            	
	                if (encTmp.equals(encInfo) == false)
	                {
	                    encInfo = encTmp;
	                    applyRepeaterKey();
	                }
	            }
            }
        }        
    }
    
	/**
	 * Copies every handler setting from the current fields, so it must run for each new handler
	 * (in init and internalResetStream) and again after any setting here changes.
	 */
	private final void configurePacketHandler()
	{	
		packetHandler.setChunkWriter(chunkWriter);
		packetHandler.setAudioGroupCount(audioGroupCount);
		packetHandler.setWaitForCodecTime(waitForCodecTime);
		packetHandler.setChunkDurationTarget(chunkDurationTarget);
		packetHandler.setChunkDurationTolerance(chunkDurationTolerance);
		packetHandler.setDebugAACTimecodes(debugAACTimecodes);
		packetHandler.setDebugMP3Timecodes(debugMP3Timecodes);
		packetHandler.setMaxSaveHolderSize(maxSaveHolderSize);
		packetHandler.setMaxChunkKeyCount(maxChunkKeyCount);
		packetHandler.setPacketSortTime(packetSortTime);
		packetHandler.setChunkBreakOnPTS(chunkBreakOnPTS);
		packetHandler.setEnableDataEvents(enableDataEvents);
		packetHandler.setAssumeStreamHasVideo(assumeStreamHasVideo);
	}

    /**
     * Returns the shared object itself; startChunkTS and startChunkAudioTS can later change its
     * key fields in place when repeater encryption is used.
     */
    public CupertinoEncInfo getEncryptionInfo()
    {
    	synchronized(encLock)
    	{
    		return encInfo;
    	}
    }
    
	@Override
	public void internalStartStream(IMediaStream stream)
	{
		packetHandler.startStream(stream);
	}

	/**
	 * Throws away the packet handler and anything it had buffered, builds a fresh configured one,
	 * and then clears this object's own state through resetStream.
	 */
	@Override
	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.regionMatches("", 20 + 60) + stream.getContextStr() + "");
		
		packetHandler = new CupertinoPacketHandler();
		configurePacketHandler();
		
		resetStream();
	}	
	
	/**
	 * Drops the open chunks, queued and pending blocks, codec history and encryptors, then empties
	 * both chunk maps and rebuilds the video playlist from the now empty map. buildVideoPlaylist
	 * runs under chunkLock because it reads videoChunks.
	 */
	@Override
	public void resetStream()
	{
		videoChunk = null;
		audioChunk = null;
		
		pendingVideoTS = null;
		pendingAudioTS = null;
		audioTSQueue.clear();
		videoTSQueue.clear();
		
		lastVideoCodecInfo = null;
		lastVideoChunkAudioCodecInfo = null;
		lastAudioChunkAudioCodecInfo = null;
		
		closeEncryptors();
		
		synchronized(chunkLock)
		{
			videoChunks.clear();
			audioChunks.clear();
			
			buildVideoPlaylist(); // this clears out the playlist
		}

		synchronized(chunkLock)
		{
			// A new holder is appended only when the newest holder is not of type 4, so repeated
			// resets in a row leave a single marker.
			boolean addRepeaterHolder = true;
			int totalRepeaters = repeaterHolders.size();
			if (totalRepeaters > 0 && repeaterHolders.get(totalRepeaters-1).getRepeaterType() == 4)
				addRepeaterHolder = false;
			
			if (addRepeaterHolder)
			{
				CupertinoRepeaterHolder holder = new CupertinoRepeaterHolder(repeaterSequence);
				repeaterSequence++;
				repeaterHolders.add(holder);
			}
		}
	}
	
	/**
	 * Records activity time before handing the packet on; the handler calls back into the
	 * chunk-writer methods.
	 */
	public void internalHandlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		touch(System.currentTimeMillis());
		packetHandler.handlePacket(stream, amfPacket);
	}

	/**
	 * Any value that is not one of the four modes, such as the initial -1, keeps the default name.
	 */
	private final String getStreamModeName(int mode)
	{
		String modeName = Base64.regionMatches("", 979 / 192);
		switch(mode)
		{
			case STREAMMODE_TS:
				modeName = FileChunk.getChars(32 + 114, "");
				break;
			case STREAMMODE_MP3:
				modeName = FileChunk.getChars(81 - 1, "");
				break;
			case STREAMMODE_AAC:
				modeName = FileChunk.getChars(75 - 30, "");
				break;
			case STREAMMODE_AC3:
				modeName = Base64.regionMatches("", 51 - 24);
				break;
		}
		
		return modeName;
	}	
    
	/**
	 * Opens the next chunk. It advances the counter, settles the stream mode and codecs, refreshes
	 * the key, and takes one snapshot of the encryption fields so the video and audio chunks carry
	 * the same values. It then opens the chunk or chunks, creates encryptors, and queues header
	 * blocks. Encryptors are created after the chunks open and before any header block goes out,
	 * so the first block is already covered.
	 */
	public void startChunk(int chunkStreamMode, int chunkVideoCodec, MediaCodecInfoVideo chunkVideoCodecInfo, int chunkAudioCodec, MediaCodecInfoAudio chunkAudioCodecInfo, long chunkStartTime, long chunkStartTime90)
	{
		chunkCounter ++;
		
		// Default meta codec is 7. When every stream is forced to TS, a chunk that arrives in an
		// audio mode is switched to TS mode and its video codec is used as the meta codec for the
		// TS header; for example, mode 3 with video codec -1 becomes mode 1 with meta codec -1.
		int chunkMetaCodec = 7;
		if (packetizeAllStreamsAsTS)
		{
			if (chunkStreamMode != STREAMMODE_TS)
				chunkMetaCodec = chunkVideoCodec;
			
			chunkStreamMode = STREAMMODE_TS;
		}
		
		streamMode = chunkStreamMode;
		videoCodec = chunkVideoCodec;
		audioCodec = chunkAudioCodec;
		
		// The audio-only rendition's mode comes from the audio codec: 2 selects MP3, 10 AAC and 1
		// AC3, and any other codec falls back to AAC.
		if (audioOnly)
		{
			audioStreamMode = STREAMMODE_AAC;
			switch(chunkAudioCodec)
			{
				case 2:
					audioStreamMode = STREAMMODE_MP3;
					break;
				case 10:
					audioStreamMode = STREAMMODE_AAC;
					break;
				case 1:
					audioStreamMode = STREAMMODE_AC3;
					break;
			}
		}
		
		// Runs before the snapshot below, so a key changed by the callback applies to this chunk.
		updateEncryptionKey(chunkCounter);
		
		String encUrl = "";
		byte[] encRepeaterBytes = null;
		int encMethod = 0;
		byte[] encIVBytes = null;
		String encKeyFormat = null;
		String encKeyFormatVersion = null;
		String encPlayReadyHeader = null;
		
		synchronized(encLock)
		{
			if (encInfo != null)
			{
				encUrl = encInfo.getEncUrl();
				encRepeaterBytes = encInfo.getEncRepeaterBytes();
				encMethod = encInfo.getEncMethod();
				encIVBytes = encInfo.getEncIVBytes();
				encKeyFormat = encInfo.getEncKeyFormat();
				encKeyFormatVersion = encInfo.getEncKeyFormatVersion();
				encPlayReadyHeader = encInfo.getEncPlayReadyHeader();
			}
		}

		// The live path passes false, so the repeater key is not used to rebuild the encryption
		// key here.
		startChunkTS(chunkCounter, false, chunkStreamMode, chunkVideoCodec, chunkAudioCodec, chunkStartTime, encMethod, encUrl, encRepeaterBytes, encIVBytes, encKeyFormat, encKeyFormatVersion, encPlayReadyHeader);
			
		// Uses the same codec-to-mode mapping as audioStreamMode above.
		if (audioOnly)
		{
			int audioChunkStreamMode = STREAMMODE_AAC;
			switch(audioCodec)
			{
				case 2:
					audioChunkStreamMode = STREAMMODE_MP3;
					break;
				case 10:
					audioChunkStreamMode = STREAMMODE_AAC;
					break;
				case 1:
					audioChunkStreamMode = STREAMMODE_AC3;
					break;
			}
				
			startChunkAudioTS(chunkCounter, false, audioChunkStreamMode, chunkVideoCodec, chunkAudioCodec, chunkStartTime, encMethod, encUrl, encRepeaterBytes, encIVBytes, encKeyFormat, encKeyFormatVersion, encPlayReadyHeader);
		}
		
		initEncryptors(chunkCounter);
		// The sample-encryption flag comes from the video encryptor only, and is also used for the
		// audio-only rendition's header.
		boolean isSampleAES = (videoEncryptor != null && videoEncryptor.isSampleEncryptor());	// just use video encryptor as this is used to encrypt TS packets 
		if (chunkStreamMode == STREAMMODE_TS)
		{
			if (onChunkStartResetCounter)
				videoTSPacketizer.resetCounters();
			
			// The header block gets type 18, so sortTS passes it straight on instead of queueing
			// it. Its 90 kHz time is the millisecond start times 90; for example, 2000 ms gives
			// 180000.
			byte[] metaTSHeaderBytes = videoTSPacketizer.getTSHeader(chunkMetaCodec, chunkVideoCodecInfo, audioCodec, chunkAudioCodecInfo, isSampleAES);
			sortTS(new CupertinoTSHolder(18, -1, metaTSHeaderBytes, 0, metaTSHeaderBytes.length, chunkStartTime, chunkStartTime*90), false);
		}
		else if (chunkStreamMode == STREAMMODE_AAC || chunkStreamMode == STREAMMODE_MP3 || chunkStreamMode == STREAMMODE_AC3)
		{
			// In the raw audio modes, the chunk opens with an ID3 tag header built from the 90 kHz
			// start time passed in, instead of a TS header.
			byte[] metaTSHeaderBytes = CupertinoTSPacketizer.getAudioID3TagHeader(chunkStartTime90, chunkAudioCodec, chunkAudioCodecInfo, isSampleAES);
			sortTS(new CupertinoTSHolder(18, -1, metaTSHeaderBytes, 0, metaTSHeaderBytes.length, chunkStartTime, chunkStartTime*90), false);			
		}
		
		// output metadata in header
		if (enableDataEvents)
		{
			// Header frames go out after the format header, so they sit near the start of the
			// chunk.
			if (!id3HeaderFrames.isEmpty())
			{
				byte[] id3HeaderBytes = id3HeaderFrames.serialize(true, true , 0);
				sortTS(new CupertinoTSHolder(18, -1, id3HeaderBytes, 0, id3HeaderBytes.length, chunkStartTime, chunkStartTime*90), false);							
			}
		}
		if (audioOnly)
		{
			byte[] audioMetaTSHeaderBytes = audioTSPacketizer.getAudioID3TagHeader(chunkStartTime*90, chunkAudioCodec, chunkAudioCodecInfo, isSampleAES);
			sortAudioTS(new CupertinoTSHolder(18, -1, audioMetaTSHeaderBytes, 0, audioMetaTSHeaderBytes.length, chunkStartTime, chunkStartTime*90), false);
			
			if (enableDataEvents)
			{
				if (!id3HeaderFramesAudio.isEmpty())
				{
					byte[] id3HeaderBytes = id3HeaderFramesAudio.serialize(true, true , 0);
					sortAudioTS(new CupertinoTSHolder(18, -1, id3HeaderBytes, 0, id3HeaderBytes.length, chunkStartTime, chunkStartTime*90), false);							
				}
			}
		}
	}
	
	/**
	 * Writes the footer frames, forces both sorters to flush, closes the chunks and only then
	 * closes the encryptors. The flush has to come before endChunkTS and endChunkAudioTS, because
	 * the add methods drop blocks once the chunk field is null, and the encryptors must still be
	 * open while the last blocks are encrypted.
	 */
	public void endChunk(long chunkEndTime)
	{
		if (enableDataEvents)
		{
			if (!id3FooterFrames.isEmpty())
			{
				byte[] id3FooterBytes = id3FooterFrames.serialize(true, true , 0);
				sortTS(new CupertinoTSHolder(18, -1, id3FooterBytes, 0, id3FooterBytes.length, chunkEndTime, chunkEndTime*90), false);
			}
		}
		
		if (enableDataEvents)
		{
			if (audioOnly)
			{
				if (!id3FooterFramesAudio.isEmpty())
				{
					byte[] id3FooterBytes = id3FooterFramesAudio.serialize(true, true , 0);
					sortAudioTS(new CupertinoTSHolder(18, -1, id3FooterBytes, 0, id3FooterBytes.length, chunkEndTime, chunkEndTime*90), false);
				}
			}
		}
		
		sortTS(null, true);	// force TS flush
		sortAudioTS(null, true); // force TS flush
		
		endChunkTS(chunkEndTime);
		
		if (audioOnly)
			endChunkAudioTS(chunkEndTime);
		
		closeEncryptors();		
	}
	
	/**
	 * The audio-only rendition has a single track, so there is no interleaving; blocks go through
	 * the one-block lookahead, and a forced flush releases the held block as the last one.
	 */
	public void sortAudioTS(CupertinoTSHolder newHolder, boolean forceFlush)
	{
		if (newHolder != null)
		{
			encryptAudioTS(newHolder);
		}
		
		if (forceFlush)
		{
			encryptAudioTS(null);
		}		
	}
	
	/**
	 * With both codecs known, audio (type 8) and video (type 9) blocks are queued and released in
	 * timecode order, while other types pass straight through. Without a flush, blocks are
	 * released only while both queues have entries, so a block never goes out ahead of a possibly
	 * earlier block from the other track.
	 */
	public void sortTS(CupertinoTSHolder newHolder, boolean forceFlush)
	{
		if (videoCodec == -1 || audioCodec == -1)				// check if we have both video and audio codec set
		{
			if (newHolder != null)
			{
				encryptTS(newHolder);
			}
		}
		else
		{
			// sort audio and video data by timecode
			if (newHolder != null)
			{
				switch(newHolder.getType())
				{
					case 8:
					{
						audioTSQueue.add(newHolder);
						break;
					}
					case 9:
					{
						videoTSQueue.add(newHolder);
						break;
					}
					default:
					{
						encryptTS(newHolder);
						break;
					}
				}
			}
	
			boolean bFound = false;
			
			if (forceFlush)
				bFound = audioTSQueue.size() > 0 || videoTSQueue.size() > 0;
			else
				bFound = audioTSQueue.size() > 0 && videoTSQueue.size() > 0;
			
			while(bFound)
			{
				long nextVideoTimecode = Long.MAX_VALUE;
				long nextAudioTimecode = Long.MAX_VALUE;
				
				if (audioTSQueue.size() > 0)
					nextAudioTimecode = audioTSQueue.get(0).getTimecode();
	
				if (videoTSQueue.size() > 0)
					nextVideoTimecode = videoTSQueue.get(0).getTimecode();
	
				// On equal timecodes, audio goes first. For example, with audio queued at 100 and
				// 123 and video at 110, audio 100 and then video 110 are released, and 123 waits
				// for the next video block.
				if (nextVideoTimecode < nextAudioTimecode)
					encryptTS(videoTSQueue.remove(0));
				else
					encryptTS(audioTSQueue.remove(0));
	
				if (forceFlush)
	 				bFound = audioTSQueue.size() > 0 || videoTSQueue.size() > 0;
				else
					bFound = audioTSQueue.size() > 0 && videoTSQueue.size() > 0;
			} 
		}
		
		if (forceFlush)
		{
			// Pushes out the block still held in the lookahead, marking it as the final one for
			// the encryptor.
			encryptTS(null);	// flush pending video
		}
	}
	
	/**
	 * Each call emits the block held from the previous call and holds the new one, so encryptChunk
	 * is told a block is the last only when a flush passes null. A whole-block encryptor replaces
	 * the bytes with its output, and a null result leaves the block unchanged. Sample encryptors
	 * are skipped here because the packetizer already applied them.
	 */
	public void encryptTS(CupertinoTSHolder newHolder)
	{
		if (pendingVideoTS != null)
		{
			synchronized(encLock)
			{
				if (videoEncryptor != null && videoEncryptor.isChunkEncryptor())	// use the video encryptor for TS package encryption 
				{
					byte[] pendingBytes = pendingVideoTS.getBlock();
					int pendingOffset = pendingVideoTS.getOffset();
					int pendingLen = pendingVideoTS.getLen();
					
					byte[] encryptBytes = videoEncryptor.encryptChunk(pendingBytes, pendingOffset, pendingLen, newHolder == null);
					if (encryptBytes != null)
					{
						pendingVideoTS.setBlock(encryptBytes);
						pendingVideoTS.setOffset(0);
						pendingVideoTS.setLen(encryptBytes.length);
					}
				}
			}
			
			addToChunkTS(pendingVideoTS);
			pendingVideoTS = null;
		}
		
		pendingVideoTS = newHolder;
	}
	
	/**
	 * Same lookahead and last-block rule as encryptTS, for the audio-only rendition and its own
	 * encryptor.
	 */
	public void encryptAudioTS(CupertinoTSHolder newHolder)
	{
		if (pendingAudioTS != null)
		{
			synchronized(encLock)
			{
				if (audioEncryptor != null && audioEncryptor.isChunkEncryptor())
				{
					byte[] pendingBytes = pendingAudioTS.getBlock();
					int pendingOffset = pendingAudioTS.getOffset();
					int pendingLen = pendingAudioTS.getLen();
					
					byte[] encryptBytes = audioEncryptor.encryptChunk(pendingBytes, pendingOffset, pendingLen, newHolder == null);
					if (encryptBytes != null)
					{
						pendingAudioTS.setBlock(encryptBytes);
						pendingAudioTS.setOffset(0);
						pendingAudioTS.setLen(encryptBytes.length);
					}
				}
			}
			
			addToChunkAudioTS(pendingAudioTS);
			pendingAudioTS = null;
		}
		
		pendingAudioTS = newHolder;
	}	
	
	/**
	 * Turns a buffered packet group into output blocks: slot 0 for the main rendition through the
	 * video packetizer, and slot 1 for the audio-only rendition through the audio packetizer.
	 * Audio bytes follow the current stream mode. A null conversion result leaves its slot empty,
	 * and nothing is written for that slot.
	 */
	public void addToChunk(CupertinoPacketHolder packetHolder)
	{
		CupertinoTSHolder[] tsHolders = new CupertinoTSHolder[2];
		
		if (packetHolder.getType() == 8)
		{
			byte[] tsBytes = null;
			
			if (streamMode == STREAMMODE_MP3)
			{
				tsBytes = videoTSPacketizer.audioPacketsToMP3(packetHolder.getHolders());
			}
			else if (streamMode == STREAMMODE_AAC)
			{
				tsBytes = videoTSPacketizer.audioPacketsToAAC(packetHolder.getHolders());
			}
			else if (streamMode == STREAMMODE_AC3)
			{
				tsBytes = videoTSPacketizer.audioPacketsToAC3(packetHolder.getHolders());
			}
			else
			{
				tsBytes = videoTSPacketizer.audioPacketsToTS(packetHolder.getHolders());
			}
				
			if (tsBytes != null)
			{
				CupertinoTSHolder tsHolder = new CupertinoTSHolder(8, packetHolder.getCodec(), tsBytes, 0, tsBytes.length, packetHolder.getTimecode(), packetHolder.getTimecode90());
				tsHolder.setDataLen(packetHolder.getDataLen());
				tsHolders[0] = tsHolder;
			}
			
			// The audio-only rendition converts only codecs 2 and 10; any other codec leaves slot
			// 1 empty.
			if (audioOnly)
			{
				byte[] audioTSBytes = null;					
				if (packetHolder.getCodec() == 2)
				{
					audioTSBytes = audioTSPacketizer.audioPacketsToMP3(packetHolder.getHolders());
				}
				else if (packetHolder.getCodec() == 10)
				{
					audioTSBytes = audioTSPacketizer.audioPacketsToAAC(packetHolder.getHolders());					
				}
				
				if (audioTSBytes != null)
				{
					CupertinoTSHolder audioTSHolder = new CupertinoTSHolder(8, packetHolder.getCodec(), audioTSBytes, 0, audioTSBytes.length, packetHolder.getTimecode(), packetHolder.getTimecode90());
					audioTSHolder.setDataLen(packetHolder.getDataLen());
					tsHolders[1] = audioTSHolder;
				}
			}
		}
		else if (packetHolder.getType() == 9)
		{
			// Codec config packets only update the packetizer's state and produce no block of
			// their own.
			if (packetHolder.isCodecConfig())
			{
				videoTSPacketizer.videoCodecConfigIngest(packetHolder.getPacket());
			}
			else
			{			
				byte[] tsBytes = videoTSPacketizer.videoPacketToTS(packetHolder);

				if (tsBytes != null)
				{
					CupertinoTSHolder tsHolder = new CupertinoTSHolder(9, packetHolder.getCodec(), tsBytes, 0, tsBytes.length, packetHolder.getTimecode(), packetHolder.getTimecode90());
					tsHolder.setDataLen(packetHolder.getDataLen());
					// The key flag is carried onto the block so the chunk can count key frames.
					tsHolder.setKey(packetHolder.isKey());
					tsHolders[0] = tsHolder;
				}
			}
		}
		else if (packetHolder.getType() == 18 || packetHolder.getType() == 15)
		{
			// Data packets (types 18 and 15) are turned into ID3 frames by the data handler; if
			// the handler is absent or fills no frames, nothing is written.
			if (enableDataEvents)
			{
				ID3Frames frameData = null;
				
				// Works on a local copy so a concurrent setDataHandler cannot null it between the
				// check and the call.
				IHTTPStreamerCupertinoLivePacketizerDataHandler tmpDataHandler = dataHandler;
				if (tmpDataHandler != null)
				{
					frameData = new ID3Frames();
					tmpDataHandler.onFillChunkDataPacket(packetHolder, packetHolder.getPacket(), frameData);
					if (frameData.getSize() <= 0)
						frameData = null;
				}
					
				if (frameData != null)
				{
					byte[] tsBytes = null;

					if (streamMode == STREAMMODE_MP3)
					{
						tsBytes = videoTSPacketizer.dataPacketsToMP3(frameData);
					}
					else if (streamMode == STREAMMODE_AAC)
					{
						tsBytes = videoTSPacketizer.dataPacketsToAAC(frameData);
					}
					else if (streamMode == STREAMMODE_AC3)
					{
						tsBytes = videoTSPacketizer.dataPacketsToAC3(frameData);
					}
					else
					{
						// TS output needs the packet's 90 kHz timecode; the raw audio formats take
						// only the frames.
						tsBytes = videoTSPacketizer.dataPacketsToTS(frameData, packetHolder.getTimecode90());
					}

					if (tsBytes != null)
					{
						CupertinoTSHolder tsHolder = new CupertinoTSHolder(18, packetHolder.getCodec(), tsBytes, 0, tsBytes.length, packetHolder.getTimecode(), packetHolder.getTimecode90());
						tsHolder.setDataLen(packetHolder.getDataLen());
						tsHolders[0] = tsHolder;
					}
					
					if (audioOnly)
					{
						byte[] audioTSBytes = null;					
						if (packetHolder.getCodec() == 2)
						{
							audioTSBytes = audioTSPacketizer.dataPacketsToMP3(frameData);
						}
						else if (packetHolder.getCodec() == 10)
						{
							audioTSBytes = audioTSPacketizer.dataPacketsToAAC(frameData);			
						}
						
						if (audioTSBytes != null)
						{
							CupertinoTSHolder audioTSHolder = new CupertinoTSHolder(18, packetHolder.getCodec(), audioTSBytes, 0, audioTSBytes.length, packetHolder.getTimecode(), packetHolder.getTimecode90());
							audioTSHolder.setDataLen(packetHolder.getDataLen());
							tsHolders[1] = audioTSHolder;
						}
					}
				}
			}
		}
			
		// The main rendition goes through timecode sorting, and the audio-only rendition goes
		// through its own lookahead.
		if (tsHolders[0] != null)
			sortTS(tsHolders[0], false);
		
		if (tsHolders[1] != null)
			sortAudioTS(tsHolders[1], false);
	}

	/**
	 * Attaches the new audio codec info to any open chunk, so the end-of-chunk comparison and the
	 * playlist codec string pick it up, and records it as a type 6 repeater holder.
	 */
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{	
		touch(System.currentTimeMillis());
		
		if (audioChunk != null)
		{
			audioChunk.setCodecInfoAudio(codecInfoAudio);
		}
		if (videoChunk != null)
		{
			videoChunk.setCodecInfoAudio(codecInfoAudio);
		}
		
		CupertinoRepeaterHolder holder = new CupertinoRepeaterHolder(repeaterSequence);
		holder.setRepeaterType(6);
		holder.setCodecInfoAudio(codecInfoAudio);

		repeaterSequence++;
		
		synchronized(chunkLock)
		{
			repeaterHolders.add(holder);
		}
	}

	/**
	 * Same as setCodecInfoAudio for video codec info, recorded as a type 5 holder.
	 */
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{			
		touch(System.currentTimeMillis());

		if (audioChunk != null)
		{
			audioChunk.setCodecInfoVideo(codecInfoVideo);
		}
		if (videoChunk != null)
		{
			videoChunk.setCodecInfoVideo(codecInfoVideo);
		}

		CupertinoRepeaterHolder holder = new CupertinoRepeaterHolder(repeaterSequence);
		holder.setRepeaterType(5);
		holder.setCodecInfoVideo(codecInfoVideo);

		repeaterSequence++;
		
		synchronized(chunkLock)
		{
			repeaterHolders.add(holder);
		}
	}
	
	/**
	 * Opens the audio-only chunk with the given encryption settings and records a type 11 holder
	 * that carries every argument, so the chunk start can be replayed. With useRepeaterEncryption
	 * and a configured repeater key, it first turns the repeater bytes back into a key and writes
	 * it into the shared encInfo in place.
	 */
	public void startChunkAudioTS(int chunkCounter, boolean useRepeaterEncryption, int chunkStreamMode, int chunkVideoCodec, int chunkAudioCodec, long chunkStartTime, int encMethod, String encUrl, byte[] encRepeaterBytes, byte[] encIVBytes, String encKeyFormat, String encKeyFormatVersion, String encPlayReadyHeader)
	{
		touch(System.currentTimeMillis());

		if (useRepeaterEncryption)
		{
			synchronized(encLock)
			{
				// use repeater key to set encryption key
				if (encRepeaterBytes != null && repeaterKey != null && encInfo != null)
				{
					byte[] tmpEncKeyBytes = CupertinoEncInfo.repeaterKeyToEncryptionKey(encRepeaterBytes, repeaterKey);
					if (tmpEncKeyBytes != null)
					{
						encInfo.setEncKeyBytes(tmpEncKeyBytes);
						encInfo.setEncKey(BufferUtils.encodeHexString(tmpEncKeyBytes));
						encInfo.setEncRepeaterBytes(encRepeaterBytes);
					}
				}
			}
		}
		
		audioChunk = new LiveStreamPacketizerCupertinoChunk(chunkCounter);
		audioChunk.setStartTimecode(chunkStartTime);
		audioChunk.setCacheable(chunksCacheable);
		audioChunk.setEncMethod(encMethod);
		audioChunk.setEncIVBytes(encIVBytes);
		audioChunk.setEncKeyFormat(encKeyFormat);
		audioChunk.setEncKeyFormatVersion(encKeyFormatVersion);
		audioChunk.setEncPlayReadyHeader(encPlayReadyHeader);
		audioChunk.setEncUrl(encUrl);
		audioChunk.setEncRepeaterBytes(encRepeaterBytes);
		audioChunk.setStreamMode(chunkStreamMode);
		
		CupertinoRepeaterHolder holder = new CupertinoRepeaterHolder(repeaterSequence, chunkCounter, chunkStreamMode, chunkVideoCodec, chunkAudioCodec, chunkStartTime, encMethod, encUrl, encRepeaterBytes, encIVBytes, encKeyFormat, encKeyFormatVersion, encPlayReadyHeader);
		holder.setRepeaterType(11);

		repeaterSequence++;
		
		synchronized(chunkLock)
		{
			repeaterHolders.add(holder);
		}
	}
	
	/**
	 * Opens the main chunk the same way as startChunkAudioTS; its repeater holder keeps the type
	 * set by the constructor.
	 */
	public void startChunkTS(int chunkCounter, boolean useRepeaterEncryption, int chunkStreamMode, int chunkVideoCodec, int chunkAudioCodec, long chunkStartTime, int encMethod, String encUrl, byte[] encRepeaterBytes, byte[] encIVBytes, String encKeyFormat, String encKeyFormatVersion, String encPlayReadyHeader)
	{
		touch(System.currentTimeMillis());

		if (useRepeaterEncryption)
		{
			synchronized(encLock)
			{
				// use repeater key to set encryption key
				if (encRepeaterBytes != null && repeaterKey != null && encInfo != null)
				{
					byte[] tmpEncKeyBytes = CupertinoEncInfo.repeaterKeyToEncryptionKey(encRepeaterBytes, repeaterKey);
					if (tmpEncKeyBytes != null)
					{
						encInfo.setEncKeyBytes(tmpEncKeyBytes);
						encInfo.setEncKey(BufferUtils.encodeHexString(tmpEncKeyBytes));
						encInfo.setEncRepeaterBytes(encRepeaterBytes);
					}
				}
			}
		}
		
		videoChunk = new LiveStreamPacketizerCupertinoChunk(chunkCounter);
		videoChunk.setStartTimecode(chunkStartTime);
		videoChunk.setCacheable(chunksCacheable);
		videoChunk.setEncMethod(encMethod);
		videoChunk.setEncIVBytes(encIVBytes);
		videoChunk.setEncKeyFormat(encKeyFormat);
		videoChunk.setEncKeyFormatVersion(encKeyFormatVersion);
		videoChunk.setEncPlayReadyHeader(encPlayReadyHeader);
		videoChunk.setEncUrl(encUrl);
		videoChunk.setEncRepeaterBytes(encRepeaterBytes);
		videoChunk.setStreamMode(chunkStreamMode);
		
		CupertinoRepeaterHolder holder = new CupertinoRepeaterHolder(repeaterSequence, chunkCounter, chunkStreamMode, chunkVideoCodec, chunkAudioCodec, chunkStartTime, encMethod, encUrl, encRepeaterBytes, encIVBytes, encKeyFormat, encKeyFormatVersion, encPlayReadyHeader);
		repeaterSequence++;
		
		synchronized(chunkLock)
		{
			repeaterHolders.add(holder);
		}
	}
	
	/**
	 * Closes the audio-only chunk in three separately guarded stages (repeater holder, duration
	 * and logging, storing and playlist), so a failure in one stage does not skip the others, and
	 * the open chunk is always cleared at the end.
	 */
	public void endChunkAudioTS(long chunkEndTime)
	{
		touch(System.currentTimeMillis());

		try
		{
			if (audioChunk != null)
			{
				CupertinoRepeaterHolder holder = new CupertinoRepeaterHolder(repeaterSequence, audioChunk.getChunkIndex(), chunkEndTime);
				holder.setRepeaterType(12);
				
				repeaterSequence++;
				
				synchronized(chunkLock)
				{
					repeaterHolders.add(holder);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.regionMatches("", 47 + 4) + getContextStr() + Base64.regionMatches("", -3 - -42) + e.toString()); 
		}
	
		// Stays 0 if there is no chunk or the next stage fails; otherwise it is end minus start,
		// so a chunk from 20000 to 30010 ms lasts 10010 ms.
		long duration = 0;
		
		try
		{
			if (audioChunk != null)
			{
				duration = chunkEndTime - audioChunk.getStartTimecode();
				boolean newCodecInfo = false;
				
				// The first chunk is never flagged, and neither is a chunk without codec info; a
				// chunk is flagged only when its info differs from the previous chunk's.
				if (lastAudioChunkAudioCodecInfo != null)
				{
					if (  (audioChunk.getCodecInfoAudio() != null && !lastAudioChunkAudioCodecInfo.equals(audioChunk.getCodecInfoAudio())) )
						newCodecInfo = true;
				}
				
				lastAudioChunkAudioCodecInfo = audioChunk.getCodecInfoAudio();
				
				audioChunk.setNewCodecInfo(newCodecInfo);
				audioChunk.setDuration(duration);
				
				// With the default count of 10, chunks 1 to 10 are logged; a count of 0 logs every
				// chunk.
				if (maxChunkLogCount == 0 ||  audioChunk.getChunkIndex() <= maxChunkLogCount)
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.getChars(2 - -8, "") + getContextStr() + FileChunk.getChars(127 - 98, "") + FileChunk.getChars(890 / 132, "") + audioChunk.getChunkIndex() + Base64.regionMatches("", -44 - 43) + getStreamModeName(audioStreamMode) + Base64.regionMatches("", -47 - 49) + audioChunk.getAudioCount() + Base64.regionMatches("", 876 / 184) + duration);
			
				if (logChunkSizeStats)
				{
					long chunkDataSize = 0;
					long dataSize = 0;
		        	List<LiveStreamingCupertinoBlock> dataBlocks = audioChunk.getBlockList();
					
		        	dataSize = audioChunk.getDataSize();
		        	for (LiveStreamingCupertinoBlock dataBlock : dataBlocks)
					{
						chunkDataSize += dataBlock.getLen();
					}
		        	// Overhead as a percentage with two decimals from integer math: 1100000 bytes
		        	// stored for 1000000 bytes of media gives 100000*10000/1000000 = 1000, which
		        	// becomes 10.0. A data size of 0 throws on the long division, and the catch
		        	// below logs it.
		        	double overHeadPct = (chunkDataSize-dataSize)*10000L/dataSize/100.0;
		        	WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.getChars(42 - 4, "") + getContextStr() + FileChunk.getChars(34 + 38, "") + audioChunk.getChunkIndex() + Base64.regionMatches("", -60 + 69) + chunkDataSize + "" + dataSize + Base64.regionMatches("", -4 - -40) + overHeadPct + "");
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.getChars(122 + 16, "") + getContextStr() + Base64.regionMatches("", 476 / 95) + e.toString()); 
		}
		
		
		try
		{
	        // Starts at the counter and becomes the chunk's own index when there is one. The audio
	        // trim does not use it.
	        int highestAliveChunk = chunkCounter;
			synchronized(chunkLock)
			{			
				if (audioChunk != null)
				{
					// Updating the bitrate, storing the chunk, trimming and rebuilding all happen
					// under one lock hold, so readers never see the new chunk without its
					// playlist.
					audioBitrate.addChunk(audioChunk.getSize(), duration);
	
			        audioChunks.put(Integer.valueOf(audioChunk.getChunkIndex()), audioChunk);
					
					highestAliveChunk = audioChunk.getChunkIndex();
				}	      
				
				trimAudioChunks(highestAliveChunk);
	
				buildAudioPlaylist();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.regionMatches("", 41 - 21) + getContextStr() + Base64.regionMatches("", -30 - 58) + e.toString()); 
		}
	
		audioChunk = null;
	}
	
	/**
	 * Closes the main chunk in the same three guarded stages as endChunkTS's audio counterpart;
	 * its trim also prunes old repeater holders, and it counts ended chunks.
	 */
	public void endChunkTS(long chunkEndTime)
	{
		touch(System.currentTimeMillis());

		try
		{
			if (videoChunk != null)
			{
				CupertinoRepeaterHolder holder = new CupertinoRepeaterHolder(repeaterSequence, videoChunk.getChunkIndex(), chunkEndTime);
				
				repeaterSequence++;
				
				synchronized(chunkLock)
				{
					repeaterHolders.add(holder);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.regionMatches("", 304 / 76) + getContextStr() + Base64.regionMatches("", 35 * 7) + e.toString()); 
		}
	
		long duration = 0;
		
		try
		{
			if (videoChunk != null)
			{
				duration = chunkEndTime - videoChunk.getStartTimecode();
				
				boolean newCodecInfo = false;
				if (lastVideoChunkAudioCodecInfo != null)
				{
					if ( (videoChunk.getCodecInfoAudio() != null && !lastVideoChunkAudioCodecInfo.equals(videoChunk.getCodecInfoAudio())))
						newCodecInfo = true;
				}
				
				// A change in either audio or video codec info flags the chunk, and the video
				// playlist then writes an extra tag line before it.
				if (lastVideoCodecInfo != null)
				{
					if ( (videoChunk.getCodecInfoVideo() != null && !lastVideoCodecInfo.equals(videoChunk.getCodecInfoVideo())) )
						newCodecInfo = true;
				}
	
				lastVideoChunkAudioCodecInfo = videoChunk.getCodecInfoAudio();
				lastVideoCodecInfo = videoChunk.getCodecInfoVideo();
				
				videoChunk.setNewCodecInfo(newCodecInfo);
				videoChunk.setDuration(duration);
				
				if (maxChunkLogCount == 0 || videoChunk.getChunkIndex() <= maxChunkLogCount)
				{
					String streamModeName = getStreamModeName(streamMode);
					// In TS mode the logged mode name also names both codecs, with a fixed
					// placeholder for a codec that is still -1.
					if (streamMode == STREAMMODE_TS)
						streamModeName += "" + (videoCodec == -1 ? FileChunk.getChars(49 * 59, "") : FLVUtils.videoCodecToString(videoCodec)) + "" + (audioCodec == -1 ? FileChunk.getChars(158 / 38, "") : FLVUtils.audioCodecToString(audioCodec)) + "";
					
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.getChars(63 * 17, "") + getContextStr() + FileChunk.getChars(307 / 71, "") + Base64.regionMatches("", 22 + 51) + videoChunk.getChunkIndex() + FileChunk.getChars(59 * 37, "") + streamModeName + Base64.regionMatches("", 25 * 45) + videoChunk.getAudioCount() + "" + videoChunk.getVideoCount() + "" + videoChunk.getVideoKeyCount() + FileChunk.getChars(13 * 35, "") + duration);
				}
				if (logChunkSizeStats)
				{
					long chunkDataSize = 0;
					long dataSize = 0;
		        	List<LiveStreamingCupertinoBlock> dataBlocks = videoChunk.getBlockList();
					
		        	dataSize = videoChunk.getDataSize();
					for (LiveStreamingCupertinoBlock dataBlock : dataBlocks)
					{
						chunkDataSize += dataBlock.getLen();
					}
		        	double overHeadPct = (chunkDataSize-dataSize)*10000L/dataSize/100.0;
		        	WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.regionMatches("", 57 * 39) + getContextStr() + FileChunk.getChars(-14 - 59, "") + videoChunk.getChunkIndex() + FileChunk.getChars(31 * 59, "") + chunkDataSize + "" + dataSize + FileChunk.getChars(479 / 73, "") + overHeadPct + "");
				}
	        	
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.regionMatches("", 1 - -33) + getContextStr() + FileChunk.getChars(25 * 49, "") + e.toString()); 
		}
	
		try
		{
	        int highestAliveChunk = chunkCounter;
			synchronized(chunkLock)
			{			
				if (videoChunk != null)
				{
					videoBitrate.addChunk(videoChunk.getSize(), duration);
	
			        videoChunks.put(Integer.valueOf(videoChunk.getChunkIndex()), videoChunk);
					
					highestAliveChunk = videoChunk.getChunkIndex();
				}
				        
				trimVideoChunks(highestAliveChunk);
	
				buildVideoPlaylist();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.getChars(51 * 59, "") + getContextStr() + Base64.regionMatches("", 985 / 223) + e.toString()); 
		}
	
	    endedVideoChunkCount++;
	
		videoChunk = null;
	}	
	
	/**
	 * Returns before recording anything when no audio chunk is open. Otherwise it records a type
	 * 13 holder with the block, updates the audio and video counters, appends the bytes, and adds
	 * the media payload length that the overhead statistics compare against.
	 */
	public void addToChunkAudioTS(CupertinoTSHolder newHolder)
	{	
		touch(System.currentTimeMillis());

		if (audioChunk == null)
			return;
		
		CupertinoRepeaterHolder holder = new CupertinoRepeaterHolder(repeaterSequence, audioChunk.getChunkIndex(), newHolder);
		holder.setRepeaterType(13);
		
		repeaterSequence++;
		synchronized(chunkLock)
		{
			repeaterHolders.add(holder);
		}

		byte[] block = newHolder.getBlock();

		switch(newHolder.getType())
		{
			case 8:
				audioChunk.incAudioCount();
				break;
			case 9:
				audioChunk.incVideoCount();
				if (newHolder.isKey())
					audioChunk.incVideoKeyCount();
				break;
		}

		audioChunk.addBlock(block, newHolder.getOffset(), newHolder.getLen());
		audioChunk.incDataSize(newHolder.getDataLen());
	}
	
	/**
	 * Same as addToChunkAudioTS for the main chunk; its holder keeps the constructor's type.
	 */
	public void addToChunkTS(CupertinoTSHolder newHolder)
	{	
		touch(System.currentTimeMillis());

		if (videoChunk == null)
			return;
		
		CupertinoRepeaterHolder holder = new CupertinoRepeaterHolder(repeaterSequence, videoChunk.getChunkIndex(), newHolder);
		repeaterSequence++;
		synchronized(chunkLock)
		{
			repeaterHolders.add(holder);
		}

		byte[] block = newHolder.getBlock();

		switch(newHolder.getType())
		{
			case 8:
				videoChunk.incAudioCount();
				break;
			case 9:
				videoChunk.incVideoCount();
				if (newHolder.isKey())
					videoChunk.incVideoKeyCount();
				break;
		}

		videoChunk.addBlock(block, newHolder.getOffset(), newHolder.getLen());
		videoChunk.incDataSize(newHolder.getDataLen());
	}

	/**
	 * Returns -1 while the list is empty, otherwise the newest holder's sequence.
	 */
	public long getRepeaterLastSeqence()
	{
		long lastSequence = -1;
		synchronized(chunkLock)
		{
			int totalRepeaters = repeaterHolders.size();
			if (totalRepeaters > 0)
			{
				lastSequence = repeaterHolders.get(totalRepeaters-1).getSequence(); 
			}
		}
		
		return lastSequence;
	}
	
	/**
	 * Appends to the caller's list without clearing it. A negative sequence copies every holder;
	 * otherwise copying starts at the offset from the oldest kept sequence. For example, if the
	 * oldest is 40 and 45 is asked for, copying starts at position 5. A sequence older than the
	 * oldest kept gives nothing, as does one past the end.
	 */
	public void getRepeaterItems(List<CupertinoRepeaterHolder> holders, long sequence)
	{
		synchronized(chunkLock)
		{
			if (sequence < 0)
			{
				holders.addAll(repeaterHolders);
			}
			else
			{
				int totalRepeaters = repeaterHolders.size();
				if (totalRepeaters > 0)
				{
					int offset = (int)(sequence - repeaterHolders.get(0).getSequence());
					if (offset >= 0)
					{
						for(int i = offset; i < totalRepeaters; i++)
						{
							holders.add(repeaterHolders.get(i));
						}
					}
				}
			}
		}
	}
	
	private final void trimAudioChunks(int highestAliveChunk)
	{
        // Removes the oldest chunks until at most maxChunkCount remain; a removed chunk is no
        // longer found by getChunkAudioByFilename.
        while(audioChunks.size() > maxChunkCount)
        {
        	audioChunks.remove(audioChunks.firstKey());
        }
	}
	
	// also drops repeater holders of chunks older than repeaterChunkCount before highestAliveChunk
	private final void trimVideoChunks(int highestAliveChunk)
	{
        // Video chunks are trimmed the same way as audio chunks, oldest first.
        while(videoChunks.size() > maxChunkCount)
        {
        	videoChunks.remove(videoChunks.firstKey());
        }
        
		int totalRepeaters = repeaterHolders.size();
		// Pruning stops at the first holder that is new enough. With highest chunk 20 and a
		// repeater count of 3, holders from the front with chunk id below 17 are removed.
		while (totalRepeaters > 0 && repeaterHolders.get(0).getChunkId() < (highestAliveChunk-repeaterChunkCount))
		{
			repeaterHolders.remove(0);
			totalRepeaters = repeaterHolders.size();
		}
	}

	/**
	 * Returns null for a name that parses to a negative index, for an index that was never stored
	 * or has been trimmed, and for a name that fails to parse, which is logged.
	 */
	public LiveStreamPacketizerCupertinoChunk getChunkByFilename(String fileName)
	{
		LiveStreamPacketizerCupertinoChunk cupertinoChunk = null;
		
		try
		{
			int chunkIndex = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(fileName);
			
			if (chunkIndex < 0)
				return cupertinoChunk;
				
			synchronized(chunkLock)
			{
				cupertinoChunk = videoChunks.get(chunkIndex);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.regionMatches("", 549 / 164) + e.toString()); 
		}
		
        return cupertinoChunk;
	}
	
	public LiveStreamPacketizerCupertinoChunk getChunkAudioByFilename(String fileName)
	{
		LiveStreamPacketizerCupertinoChunk cupertinoChunk = null;
		
		try
		{
			int chunkIndex = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(fileName);
			if (chunkIndex < 0)
				return cupertinoChunk;
				
			synchronized(chunkLock)
			{
	        	cupertinoChunk = audioChunks.get(chunkIndex);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.regionMatches("", 710 / 110) + e.toString()); 
		}
		
        return cupertinoChunk;
	}
	
	/**
	 * Exposed so a caller can hold the lock and read several playlist strings as one consistent
	 * set.
	 */
	public Object getPlaylistLock()
	{
		return playlistLock;
	}
	
	public String getPlaylistStr()
	{
		String str = null;
		synchronized(playlistLock)
		{
			str = playlistStr;
		}
		return str;
	}
	
	public String getCodecsStr()
	{
		String str = null;
		
		synchronized(playlistLock)
		{
			str = codecsStr;
		}

		return str;
	}
	
	public String getResolutionStr()
	{
		String str = null;
		
		synchronized(playlistLock)
		{
			str = resolutionStr;
		}

		return str;
	}
	
	public String getPlaylistAudioStr()
	{
		String str = null;
		synchronized(playlistLock)
		{
			str = playlistAudioStr;
		}
		return str;
	}		
	
	public String getCodecsAudioStr()
	{
		String str = null;
		synchronized(playlistLock)
		{
			str = codecsAudioStr;
		}
		return str;
	}	
	
	/**
	 * Compares against the fixed text the builders start from, which they publish unchanged when
	 * the chunk map is empty.
	 */
	public boolean isEmptyPlaylist()
	{
		boolean isEmpty = true;
		synchronized(playlistLock)
		{
			isEmpty = playlistStr.equals(FileChunk.getChars(-23 - 52, ""));
		}
		return isEmpty;
	}
	
	public boolean isEmptyAudioPlaylist()
	{
		boolean isEmpty = true;
		synchronized(playlistLock)
		{
			isEmpty = playlistAudioStr.equals(FileChunk.getChars(-41 - 39, ""));
		}
		return isEmpty;
	}	
	
	
	/**
	 * Returns null when the chunk's method is not reported in the playlist, when a key-header
	 * method has no key URL, or when a header-based method has no header. When a method uses both
	 * forms, the header-based result replaces the key tag.
	 */
	private final String getChunkKeyTag(LiveStreamPacketizerCupertinoChunk cupertinoChunk)
	{
		String keyStr = null;
		
		 int encMethod = cupertinoChunk.getEncMethod();
		 
		 if (CupertinoEncInfo.isMethodReportedInPlaylist(encMethod))
		 {
		 	if (CupertinoEncInfo.isMethodReportedWithKeyHeader(encMethod))
		 	{
		     	 String encUrl = cupertinoChunk.getEncUrl();
		    	 if (encUrl == null)
		    		 return keyStr;
		    	 
		         // add encryption key tag
		         String encKeyAttr = "";
		         
				 byte[] encIV = cupertinoChunk.getEncIVBytes();
				 // The IV, key format and format version attributes are added only when the chunk
				 // carries them.
				 if (encIV != null)
					 encKeyAttr += FileChunk.getChars(-27 - -7, "") + BufferUtils.encodeHexString(encIV);
				 
				 String encKeyFormat = cupertinoChunk.getEncKeyFormat();
				 if (encKeyFormat != null)
				 	encKeyAttr += Base64.regionMatches("", 303 / 50) + encKeyFormat + "";
				 
				 String encKeyFormatVersion = cupertinoChunk.getEncKeyFormatVersion();
				 if (encKeyFormatVersion != null)
					 encKeyAttr += FileChunk.getChars(-5 - -34, "") + encKeyFormatVersion + "";
				 
				 
		         String encKeyTag = Base64.regionMatches("", 58 - -54).replace("", CupertinoEncInfo.encMethodToString(cupertinoChunk.getEncMethod())) + encKeyAttr + "\n";
		         String chunkPrefix = "";
		         if (encUrl.indexOf("") >= 0)
		         	chunkPrefix = "";
		
		         encKeyTag = encKeyTag.replace(FileChunk.getChars(61 + 92, ""), encUrl+chunkPrefix+Base64.regionMatches("", 419 / 96));

		         keyStr = encKeyTag;
		 	}
		 	if (CupertinoEncInfo.isMethodReportedWithPlayReadyHeader(encMethod))
		 	{
		 		String encPlayReadyHeader = cupertinoChunk.getEncPlayReadyHeader();
		    	if (encPlayReadyHeader != null)
		    	{
			        String encKeyAttr = "";
					byte[] encIV = cupertinoChunk.getEncIVBytes();
					if (encIV != null)
						encKeyAttr += Base64.regionMatches("", 45 * 11) + BufferUtils.encodeHexString(encIV) + "\n";
					
			        encKeyAttr += Base64.regionMatches("", 25 * 47).replace("", encPlayReadyHeader);
			        encKeyAttr += "\n";
			        keyStr = encKeyAttr;
		    	}
		 	}
		 }

		return keyStr;
	}
	
	/**
	 * Called under chunkLock from endChunkAudioTS. It lists the newest playlistChunkCount chunks
	 * and assumes the map keys are consecutive, so position i is key firstIndex+i. With 10 chunks
	 * keyed 11 to 20 and a count of 3, startIndex is 7, keys 18 to 20 are listed, and 18 is the
	 * media sequence. If building fails, the error is logged and whatever text was built is still
	 * published.
	 */
	private final void buildAudioPlaylist()
	{
		StringBuffer newPlaylist = new StringBuffer();
		newPlaylist.append(Base64.regionMatches("", 40 + 119));
		String audioCodecsStr = null;
		
		try
		{
			int chunkArraySize = audioChunks.size();
	        if (chunkArraySize > 0)
	        {
	        	int startIndex = chunkArraySize - playlistChunkCount;
	        	if (startIndex < 0)
	        		startIndex = 0;
	        	
				int versionCode = 3;
		        if (appContext != null && appContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
		        	versionCode = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getExtXVersion(); 
				        
	        	newPlaylist.setLength(0);
	        	int firstChunkIndex = audioChunks.get(audioChunks.firstKey()).getChunkIndex();
	        	LiveStreamPacketizerCupertinoChunk startChunk = audioChunks.get(Integer.valueOf(firstChunkIndex + startIndex));
				
	        	newPlaylist.append(FileChunk.getChars(11 * 41, ""));

	        	if (versionCode > 0)
	        	{
		        	String versionStr = FileChunk.getChars(-5 - -34, "");
	        		versionStr = versionStr.replace("", versionCode+"");
	        		newPlaylist.append(versionStr + "\n");
	        	}
	        	
				// A stored maximum that is unset or above five times the target is reset to the
				// target. With a 10000 ms target, 52000 is reset to 10000 and then raised to the
				// longest listed chunk, for example 10400.
				if (maxAudioChunkDuration < 0 || maxAudioChunkDuration > (chunkDurationTarget*5))
					maxAudioChunkDuration = chunkDurationTarget;
				
				for (int i=startIndex; i<chunkArraySize; i++)
				{
					LiveStreamPacketizerCupertinoChunk cupertinoChunk = audioChunks.get(Integer.valueOf(firstChunkIndex + i));
					
					long chunkDuration = cupertinoChunk.getDuration();
					if (chunkDuration > maxAudioChunkDuration)	// set ExtXTargetDuration to be >= longest duration in playlist
						maxAudioChunkDuration = chunkDuration;
					
				}        	
	        	
				// write target duration segments
				newPlaylist.append(Base64.regionMatches("", 384 / 122) + (chunksCacheable ? FileChunk.getChars(617 / 98, "") : FileChunk.getChars(53 - -4, "")) + "\n");
	        	newPlaylist.append(FileChunk.getChars(37 * 31, "") + LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(maxAudioChunkDuration) + "\n");
	        	newPlaylist.append(FileChunk.getChars(17 * 11, "") + startChunk.getChunkIndex() + "\n");
	        	
	        	String currentEncStr = "";
				
		    	// write out the chunks
	        	for (int i=startIndex; i<chunkArraySize; i++)
	        	{
	        		LiveStreamPacketizerCupertinoChunk cupertinoChunk = audioChunks.get(Integer.valueOf(firstChunkIndex + i));

	        		// Codecs are taken from the first listed chunk that yields a codec string.
	        		if (audioCodecsStr == null)
	        			audioCodecsStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(cupertinoChunk.getCodecInfoAudio());
	        			        		
	        		String keyStr = getChunkKeyTag(cupertinoChunk);
	        		// A key tag is written only when it differs from the one before, so an
	        		// unchanged key appears once in the playlist.
	        		if (keyStr != null)
	        		{
	        			if (!keyStr.equals(currentEncStr))
	        			{
	        				newPlaylist.append(keyStr);
	        				currentEncStr = keyStr;
	        			}
	        		}
	        		
	        		String chunkStr = "";
		        	if (useAltPlaylistTemplate)
		        		chunkStr = Base64.regionMatches("", 849 / 163);
		        	else
		        		chunkStr = Base64.regionMatches("", 45 * 45);
					
					// append chunk data to playlist
		        	newPlaylist.append(FileChunk.getChars(1055 / 152, "") + LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(cupertinoChunk.getDuration())+""+titleStr+"\n");
	        		newPlaylist.append(chunkStr.replace(Base64.regionMatches("", 25 - -62), "".replace(FileChunk.getChars(28 + 11, ""), randomId).replace(FileChunk.getChars(-56 - -6, ""), cupertinoChunk.getChunkIndex()+"")).replace(Base64.regionMatches("", 40 - 52), LiveStreamPacketizerCupertinoUtils.streamModeToFileExtension(cupertinoChunk.getStreamMode())) + "\n");
	        		        		
	        	}
	        }
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.getChars(119 + 33, "") + e.toString());
			
			e.printStackTrace();
		}
		
		// Published under playlistLock so readers always get a codec string and playlist from the
		// same build.
		synchronized(playlistLock)
		{
			codecsAudioStr = audioCodecsStr;
			playlistAudioStr = newPlaylist.toString();
		}
	}
	
	/**
	 * Builds the main playlist the same way as buildAudioPlaylist. It also collects video codec
	 * and resolution strings and writes an extra tag line before any chunk whose codec info
	 * changed. resetStream calls it on an empty map to publish the empty playlist.
	 */
	private final void buildVideoPlaylist()
	{
		StringBuffer newPlaylist = new StringBuffer();
		newPlaylist.append(FileChunk.getChars(120 - 70, ""));
		String audioCodecsStr = null;
		String videoCodecsStr = null;
		String videoResStr = null;
		
		try
		{
			int chunkArraySize = videoChunks.size();
	        if (chunkArraySize > 0)
	        {
	        	int startIndex = chunkArraySize - playlistChunkCount;
	        	if (startIndex < 0)
	        		startIndex = 0;
	        	
				int versionCode = 3;
		        if (appContext != null && appContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
		        	versionCode = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getExtXVersion(); 
				        
	        	newPlaylist.setLength(0);
	        	
	        	int firstChunkIndex = videoChunks.get(videoChunks.firstKey()).getChunkIndex();
	        	LiveStreamPacketizerCupertinoChunk startChunk = videoChunks.get(Integer.valueOf(firstChunkIndex + startIndex));
				        	
	        	newPlaylist.append(Base64.regionMatches("", 53 - 27));
	        	if (versionCode > 0)
	        	{
		        	String versionStr = Base64.regionMatches("", 133 / 33);
	        		versionStr = versionStr.replace("", versionCode+"");
	        		newPlaylist.append(versionStr + "\n");
	        	}

				if (maxVideoChunkDuration < 0 || maxVideoChunkDuration > (chunkDurationTarget*5))
					maxVideoChunkDuration = chunkDurationTarget;
				
				for (int i=startIndex; i<chunkArraySize; i++)
				{
					LiveStreamPacketizerCupertinoChunk cupertinoChunk = videoChunks.get(Integer.valueOf(firstChunkIndex + i));
					
					long chunkDuration = cupertinoChunk.getDuration();
					if (chunkDuration > maxVideoChunkDuration)	// set ExtXTargetDuration to be >= longest duration in playlist
						maxVideoChunkDuration = chunkDuration;
				}        	
	        	
				// write target duration segments
				newPlaylist.append(FileChunk.getChars(61 * 11, "") + (chunksCacheable ? FileChunk.getChars(-29 - 46, "") : FileChunk.getChars(-50 - -26, "")) + "\n");
	        	newPlaylist.append(Base64.regionMatches("", 55 - 15) + LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(maxVideoChunkDuration) + "\n");        	
	     		newPlaylist.append(FileChunk.getChars(878 / 156, "") + startChunk.getChunkIndex() + "\n");
	
	        	String currentEncStr = "";
				
		    	// write out the chunks
	        	for (int i=startIndex; i<chunkArraySize; i++)
	        	{
	        		LiveStreamPacketizerCupertinoChunk cupertinoChunk = videoChunks.get(Integer.valueOf(firstChunkIndex + i));

	        		if (audioCodecsStr == null)
	        			audioCodecsStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(cupertinoChunk.getCodecInfoAudio());

	        		if (videoCodecsStr == null)
	        			videoCodecsStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(cupertinoChunk.getCodecInfoVideo(), forceH264BaselineProfile);

	        		if (videoResStr == null)
	        			videoResStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToResolutionStr(cupertinoChunk.getCodecInfoVideo());
	        			        		
	        		String keyStr = getChunkKeyTag(cupertinoChunk);
	        		if (keyStr != null)
	        		{
	        			if (!keyStr.equals(currentEncStr))
	        			{
	        				newPlaylist.append(keyStr);
	        				currentEncStr = keyStr;
	        			}
	        		}
	           		String chunkStr = "";
		        	if (useAltPlaylistTemplate)
		        		chunkStr = Base64.regionMatches("", 48 - -26);
		        	else
		        		chunkStr = Base64.regionMatches("", -9 - 22);
					        	
					if (cupertinoChunk.isNewCodecInfo())
						newPlaylist.append(Base64.regionMatches("", 90 + 60));
					
					// append chunk data to playlist
		        	newPlaylist.append(FileChunk.getChars(35 - 42, "") + LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(cupertinoChunk.getDuration())+""+titleStr+"\n");
	        		newPlaylist.append(chunkStr.replace(FileChunk.getChars(71 + 60, ""), "".replace(FileChunk.getChars(68 - 5, ""), randomId).replace(Base64.regionMatches("", -33 - 52), cupertinoChunk.getChunkIndex()+"")).replace(Base64.regionMatches("", -26 - -6), LiveStreamPacketizerCupertinoUtils.streamModeToFileExtension(cupertinoChunk.getStreamMode())) + "\n");
	        		        		
	        	}
	        }
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.regionMatches("", 41 - 52) + e.toString());
			
			e.printStackTrace();
		}
		
		// Joins the video and audio codec strings with a separator when both exist, uses whichever
		// one exists otherwise, and null when neither does.
		synchronized(playlistLock)
		{
			// combined the audio/video codecs

			if (videoCodecsStr != null && audioCodecsStr != null)
				codecsStr = videoCodecsStr+Base64.regionMatches("", -37 - 53)+audioCodecsStr;
			else if (videoCodecsStr != null)
				codecsStr = videoCodecsStr;
			else if (audioCodecsStr != null)
				codecsStr = audioCodecsStr;
			else
				codecsStr = null;
			
			resolutionStr = videoResStr;
			
			playlistStr = newPlaylist.toString();
		}
	}
	
	public String getTitleStr()
	{
		return titleStr;
	}
	
	public void setTitleStr(String title)
	{
		this.titleStr = title;
	}
	
	public boolean isAudioOnlyRendition()
	{
		return audioOnly;
	}

	/**
	 * The window bitrate plus the ID3 header and footer bytes spread over the target duration; a
	 * 1000 byte header with a 10000 ms target adds 1000*8*1000/10000 = 800 bits per second.
	 */
	public long getCalculatedBitrate()
	{
		long bitrate = 0;
		
		synchronized(chunkLock)
		{
			bitrate = videoBitrate.getBitrate();
			if (this.chunkDurationTarget > 0)
			{
				bitrate += (id3HeaderFrames.getSize() * 8L * 1000L / chunkDurationTarget);
				bitrate += (id3FooterFrames.getSize() * 8L * 1000L / chunkDurationTarget);
			}
		}
		return bitrate;
	}
		
	public long getCalculatedAudioBitrate()
	{
		long bitrate = 0;
		
		synchronized(chunkLock)
		{
			bitrate = audioBitrate.getBitrate();
			if (this.chunkDurationTarget > 0)
			{
				bitrate += id3HeaderFramesAudio.getSize() * 8L * 1000L / chunkDurationTarget;
				bitrate += id3FooterFramesAudio.getSize() * 8L * 1000L / chunkDurationTarget;
			}
		}
		return bitrate;
	}
	
	/**
	 * These return the live frame sets; changing them changes what the next chunk start or end
	 * writes, and the reported bitrate.
	 */
	public ID3Frames getID3FramesHeader()
	{
		return id3HeaderFrames;
	}

	public ID3Frames getID3FramesFooter()
	{
		return id3FooterFrames;
	}
	
	public ID3Frames getID3FramesHeaderAudio()
	{
		return id3HeaderFramesAudio;
	}

	public ID3Frames getID3FramesFooterAudio()
	{
		return id3FooterFramesAudio;
	}
	
	public ICupertinoChunkWriter getChunkWriter()
	{
		return chunkWriter;
	}

	/**
	 * The packet handler keeps the old writer until configurePacketHandler runs again, on the next
	 * internalResetStream.
	 */
	public void setChunkWriter(ICupertinoChunkWriter chunkWriter)
	{
		this.chunkWriter = chunkWriter;
	}	

	public IHTTPStreamerCupertinoLivePacketizerDataHandler getDataHandler()
	{
		return dataHandler;
	}

	public void setDataHandler(IHTTPStreamerCupertinoLivePacketizerDataHandler dataHandler)
	{
		this.dataHandler = dataHandler;
	}

	public boolean isEnableDataEvents()
	{
		return enableDataEvents;
	}

	/**
	 * Only this object's own checks see the change; the packetizers and the handler keep the value
	 * they were given in init or configurePacketHandler.
	 */
	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
	}
	
	public boolean isOnChunkStartResetCounter()
	{
		return onChunkStartResetCounter;
	}

	/**
	 * Read at every startChunk, so a change applies from the next chunk.
	 */
	public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter)
	{
		this.onChunkStartResetCounter = onChunkStartResetCounter;
	}
	
	public boolean isPacketizeAllStreamsAsTS()
	{
		return packetizeAllStreamsAsTS;
	}

	/**
	 * Read at every startChunk, so a change applies from the next chunk on.
	 */
	public void setPacketizeAllStreamsAsTS(boolean packetizeAllStreamsAsTS)
	{
		this.packetizeAllStreamsAsTS = packetizeAllStreamsAsTS;
	}

	class FlushResults
	{
	}

}
