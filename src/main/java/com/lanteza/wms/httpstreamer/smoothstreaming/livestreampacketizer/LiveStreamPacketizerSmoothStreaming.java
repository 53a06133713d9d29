/*
 * Packetizes a live stream into Smooth Streaming fragments for audio, video and data, and keeps a
 * manifest (ISMC XML) built from the committed fragments. Incoming packets go to a
 * SmoothStreamingPacketHandler that is given this object; per track, a fragment is opened by a
 * start call, filled by media-packet calls, sized by an end call and committed by a header call.
 * Each audio and video step also appends an item to a repeater list and bumps one shared sequence
 * counter under reapeaterItemsLock. Manifest pieces are published under ismcXMLLock for the
 * synchronized getters, and fragment bytes are served by the get*Packet methods. init must run
 * first: it loads configuration, pushes it into the fragment sets and initializes the handler.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTrack;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTrackQualityLevel;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTracks;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveStreamPacketizerSmoothStreaming extends LiveStreamPacketizerBase
{
	/**
	 * Multiplier from milliseconds to timecode units: getPlaylistDuration divides by the same
	 * 10000, and updateISMCXML multiplies the manifest target by it.
	 */
	public static final int MILLISTOSILVERLIGHT = 10000;

	/**
	 * Committed fragments per track, keyed by start timecode; commitFragment adds to them and
	 * trims them, and updateISMCXML reads them to build the manifest.
	 */
	protected SmoothStreamingFragments videoFragments = new SmoothStreamingFragments(9);
	protected SmoothStreamingFragments audioFragments = new SmoothStreamingFragments(8);
	
	/**
	 * Fragments that have been started but not yet committed, keyed by start timecode. A second
	 * start with the same timecode replaces the earlier entry, because put overwrites it.
	 */
	protected Map<Long, SmoothStreamingPendingFragment> pendingVideoFragments = new HashMap<Long, SmoothStreamingPendingFragment>();
	protected Map<Long, SmoothStreamingPendingFragment> pendingAudioFragments = new HashMap<Long, SmoothStreamingPendingFragment>();

	/**
	 * Last complete manifest. It is replaced only at the end of a successful updateISMCXML, so
	 * readers keep the previous text until a new one is fully built.
	 */
	protected String xmlISMC = FileChunk.getChars(916 / 157, "");
	/**
	 * The fields from here on are the separate manifest pieces that updateISMCXML publishes, so
	 * callers can assemble their own manifest from them.
	 */
	protected String xmlSmoothStreamingMedia = "";
	protected boolean xmlIsVideo = false;
	protected String xmlStreamIndexVideo = "";
	protected String xmlQualityLevelVideo = "";
	protected String xmlSamplesVideo = "";
	protected boolean xmlIsAudio = false;
	protected String xmlStreamIndexAudio = "";
	protected String xmlQualityLevelAudio = "";
	protected String xmlSamplesAudio = "";
	protected boolean xmlIsData = false;
	protected String xmlData = "";
	protected boolean xmlIsProtection = false;
	protected String xmlProtection = "";

	/**
	 * Guards every xml* field. It is also handed to dataTracks, so data-track changes are
	 * serialized with manifest publication.
	 */
	protected Object ismcXMLLock = new Object(); 

	protected SmoothStreamingPacketHandler packetHandler = new SmoothStreamingPacketHandler();
	
	// config
	protected int readAheadSize = 2;
	
	protected int smoothStreamingMediaMajorVersion = 2;
	protected int smoothStreamingMediaMinorVersion = 1;
	protected int smoothBufferTargetDuration       = MILLISTOSILVERLIGHT * 5;
	protected int smoothMinimumVideoFragmentDuration  = 0;
	protected int smoothBufferMinFragmentCount     = 4;
	/**
	 * In milliseconds: updateISMCXML multiplies it by 10000, so 24000 gives a 240,000,000-unit (24
	 * s) minimum manifest window.
	 */
	protected int smoothManifestTargetDuration     = 2400 * 10;
	protected int smoothManifestMinFragmentCount   = 4;
	protected int smoothRepeaterTargetDuration	   = 2400 * 10;
	protected int smoothRepeaterMinFragmentCount   = 4;
	protected int smoothPlayReadyH264ClearSize     = 5;
	protected int smoothFragmentTargetAudioDuration = 2 *1000;
	protected int smoothFragmentMaximumAudioDuration = 20 *1000;
	/**
	 * Per-track fragment counters. They are incremented on each start and never reset by the clear
	 * methods, so ids keep growing across resets.
	 */
	protected long nextFragmentIdVideo = 0;
	protected long nextFragmentIdAudio = 0;
	/**
	 * Header-commit log lines are written only for fragment ids up to this value; 0 logs every
	 * fragment.
	 */
	protected int maxChunkLogCount = 10;
	protected int packetSortTime = 0;
	protected boolean alignAudioWithVideo = false;
	
	// repeater
	protected Object reapeaterItemsLock = new Object();
	/**
	 * Counts every audio and video repeater item added, across both lists.
	 */
	protected long repeaterSeq = 0;
	
	protected SmoothStreamingRepeaterList repeaterListAudio = null;
	protected SmoothStreamingRepeaterList repeaterListVideo = null;
	
	/**
	 * Shares ismcXMLLock with the manifest fields.
	 */
	protected SmoothStreamingDataTracks dataTracks = new SmoothStreamingDataTracks(ismcXMLLock);		
	
	// DRM
	protected PlayReadyKeyInfo playReadyKeyInfo = null;
	protected PlayReadyEncryptor playReadyEncryptorAudio = null;
	protected PlayReadyEncryptor playReadyEncryptorVideo = null;

	protected String contextStr = "";
	
	protected IHTTPStreamerApplicationContext appContext = null;
	
	protected SmoothStreamingFragments dataFragments = new SmoothStreamingFragments(18);
	protected long nextFragmentIdData = 0;
	protected boolean xmlIsLiveData = false;
	protected boolean enableDataEvents = false;
	protected int dataEventFrequency = 2000;
	
	private IHTTPStreamerSmoothLivePacketizerDataHandler dataHandler = null;
	private IHTTPStreamerSmoothLivePacketizerDataTrackHandler dataTrackHandler = null;
	
	/**
	 * Stays empty unless enabled in init. When set, it is inserted into the stream-index names of
	 * the manifest and the data track.
	 */
	private String randomId = "";
	
	/**
	 * Exposes ismcXMLLock so callers can read several xml* pieces consistently under one hold.
	 */
	public Object getManifestLock()
	{
		return ismcXMLLock;
	}
	
	/**
	 * Both repeater lists share reapeaterItemsLock, so their items and repeaterSeq are updated
	 * atomically with each other.
	 */
	public LiveStreamPacketizerSmoothStreaming()
	{
		repeaterListAudio = new SmoothStreamingRepeaterList(reapeaterItemsLock, 8);
		repeaterListVideo = new SmoothStreamingRepeaterList(reapeaterItemsLock, 9);
	}
	
	@Override
	public void init(String streamName, String streamNameAlias, IApplicationInstance appInstance, LiveStreamPacketizerItem liveStreamPacketizerItem)
	{
		super.init(streamName, streamNameAlias, appInstance, liveStreamPacketizerItem);
		// Looks up the HTTP streamer context for this streamer type, creating it if needed. The
		// video fourCC substitution in updateISMCXML reads it.
		appContext = appInstance.getHTTPStreamerApplicationContext(FileChunk.getChars(38 - 55, ""), true);
		contextStr = appInstance.getContextStr() + "" + streamName;
		
		// Each setting keeps its field default unless a property is present. Where a value is read
		// twice, the later read wins, and application-level properties are read after stream-level
		// ones.
		WMSProperties props = this.getProperties();
		WMSProperties appProps = appInstance.getProperties();
		
		readAheadSize = props.getPropertyInt(FileChunk.getChars(53 * 59, ""), readAheadSize);

		smoothBufferTargetDuration = props.getPropertyInt(FileChunk.getChars(59 - -14, ""), smoothBufferTargetDuration);
		smoothMinimumVideoFragmentDuration = props.getPropertyInt(FileChunk.getChars(296 / 77, ""), smoothMinimumVideoFragmentDuration);
		smoothManifestTargetDuration = props.getPropertyInt(FileChunk.getChars(696 / 164, ""), smoothManifestTargetDuration);
		smoothRepeaterTargetDuration = props.getPropertyInt(Base64.regionMatches("", 809 / 117), smoothRepeaterTargetDuration);
		smoothBufferMinFragmentCount = props.getPropertyInt(Base64.regionMatches("", 44 + 38), smoothBufferMinFragmentCount);
		smoothManifestMinFragmentCount = props.getPropertyInt(FileChunk.getChars(17 * 47, ""), smoothManifestMinFragmentCount);
		smoothRepeaterMinFragmentCount = props.getPropertyInt(FileChunk.getChars(1008 / 254, ""), smoothRepeaterMinFragmentCount);
		smoothPlayReadyH264ClearSize = props.getPropertyInt(Base64.regionMatches("", 58 - -57), smoothPlayReadyH264ClearSize);
		smoothFragmentTargetAudioDuration = props.getPropertyInt(Base64.regionMatches("", 806 / 229), smoothFragmentTargetAudioDuration);
		smoothFragmentMaximumAudioDuration = props.getPropertyInt(FileChunk.getChars(-56 - -50, ""), smoothFragmentMaximumAudioDuration);
		
		alignAudioWithVideo = props.getPropertyBoolean(FileChunk.getChars(9 * 21, ""), alignAudioWithVideo);
		
		// Two property keys feed the same value; the second key overrides the first when it is
		// present.
		maxChunkLogCount = props.getPropertyInt(FileChunk.getChars(41 + 3, ""), maxChunkLogCount);
		maxChunkLogCount = props.getPropertyInt(FileChunk.getChars(26 + 85, ""), maxChunkLogCount);

		packetSortTime = props.getPropertyInt(Base64.regionMatches("", 122 - 74), packetSortTime);
		packetSortTime = props.getPropertyInt(FileChunk.getChars(57 + 117, ""), packetSortTime);
		
		enableDataEvents = props.getPropertyBoolean(Base64.regionMatches("", 17 * 17), enableDataEvents);
		// Application properties override the stream property read just above.
		enableDataEvents = appProps.getPropertyBoolean(FileChunk.getChars(194 / 61, ""), enableDataEvents);
		dataEventFrequency = props.getPropertyInt(Base64.regionMatches("", 90 + 8), dataEventFrequency);
		dataEventFrequency = appProps.getPropertyInt(FileChunk.getChars(58 + 124, ""), dataEventFrequency);

		// The fragment sets receive the buffer and manifest limits only here, so later changes to
		// these fields do not reach them unless they are pushed again.
		videoFragments.setSmoothBufferTargetDuration(smoothBufferTargetDuration);
		videoFragments.setSmoothManifestTargetDuration(smoothManifestTargetDuration);
		videoFragments.setSmoothBufferMinFragmentCount(smoothBufferMinFragmentCount);
		videoFragments.setSmoothManifestMinFragmentCount(smoothManifestMinFragmentCount);
		videoFragments.setContextStr(contextStr);		

		audioFragments.setSmoothBufferTargetDuration(smoothBufferTargetDuration);
		audioFragments.setSmoothManifestTargetDuration(smoothManifestTargetDuration);
		audioFragments.setSmoothBufferMinFragmentCount(smoothBufferMinFragmentCount);
		audioFragments.setSmoothManifestMinFragmentCount(smoothManifestMinFragmentCount);
		audioFragments.setContextStr(contextStr);		
	
		dataFragments.setSmoothBufferTargetDuration(smoothBufferTargetDuration);
		dataFragments.setSmoothManifestTargetDuration(smoothManifestTargetDuration);
		dataFragments.setSmoothBufferMinFragmentCount(smoothBufferMinFragmentCount);
		dataFragments.setSmoothManifestMinFragmentCount(smoothManifestMinFragmentCount);
		dataFragments.setContextStr(contextStr);		
		
		smoothStreamingMediaMajorVersion = props.getPropertyInt(FileChunk.getChars(33 + 87, ""), smoothStreamingMediaMajorVersion);
		smoothStreamingMediaMinorVersion = props.getPropertyInt(FileChunk.getChars(840 / 139, ""), smoothStreamingMediaMinorVersion);

		smoothStreamingMediaMajorVersion = appProps.getPropertyInt(Base64.regionMatches("", 16 + 51), smoothStreamingMediaMajorVersion);
		smoothStreamingMediaMinorVersion = appProps.getPropertyInt(Base64.regionMatches("", 32 + 39), smoothStreamingMediaMinorVersion);
		
		// Four lookups in turn: stream, app, stream, app. The last key that is present decides
		// whether a random id is added.
		boolean smoothASMHStreamRandomId = props.getPropertyBoolean(Base64.regionMatches("", 82 + 11), false);
		smoothASMHStreamRandomId = appProps.getPropertyBoolean(Base64.regionMatches("", 718 / 189), smoothASMHStreamRandomId);
		smoothASMHStreamRandomId = props.getPropertyBoolean(FileChunk.getChars(647 / 107, ""), smoothASMHStreamRandomId);
		smoothASMHStreamRandomId = appProps.getPropertyBoolean(Base64.regionMatches("", 545 / 152), smoothASMHStreamRandomId);

		if (smoothASMHStreamRandomId)
		{
			// A fixed prefix plus eight random characters, made once per init.
			randomId =  Base64.regionMatches("", 30 - -60)+HTTPStreamerUtils.getRandomString(8)+"";
		}
		
		// PlayReady setup
		PlayReadyKeyInfo keyInfo = LiveStreamPacketizerSmoothStreamerUtils.getEncInfo(appInstance, streamName);	
		// With no configured key, an empty key info is still offered to the module hook so that
		// the hook can fill it in.
		if (keyInfo == null)
			keyInfo = new PlayReadyKeyInfo();
		
		appInstance.getModFunctions().onHTTPSmoothStreamingPlayReadyCreateLive(appInstance, streamName, keyInfo);
		
		// drop incomplete key info
		if (!keyInfo.isComplete())
			keyInfo = null;
		
		// Encryption is set up only for complete key info; otherwise playReadyKeyInfo stays null
		// and the manifest has no protection section.
		if (keyInfo != null)
		{
			setPlayReadKeyInfo(keyInfo);	
		}

		// Runs last so the handler sees the fully configured packetizer.
		packetHandler.init(this);
	}
	
	/**
	 * Sets or clears the PlayReady key under the repeater lock. A non-null key gets separate audio
	 * and video encryptors, both initialized from the same key info; null drops both.
	 */
	public void setPlayReadKeyInfo(PlayReadyKeyInfo keyInfo)
	{
		synchronized(reapeaterItemsLock)
		{
			playReadyKeyInfo = keyInfo;
					
			if (keyInfo != null)
			{
				playReadyEncryptorAudio = new PlayReadyEncryptor();
				playReadyEncryptorAudio.init(playReadyKeyInfo);
				
				playReadyEncryptorVideo = new PlayReadyEncryptor();
				playReadyEncryptorVideo.init(playReadyKeyInfo);
			}
			else
			{
				playReadyEncryptorAudio = null;
				playReadyEncryptorVideo = null;
			}
		}
		
		// Logged only when a key is installed, and outside the lock.
		if (keyInfo != null)
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(FileChunk.getChars(-66 - -35, "")+contextStr+FileChunk.getChars(27 * 61, "")+PlayReadyUtils.algorithmIdToString(keyInfo.getAlgorithmId())+FileChunk.getChars(-42 - 49, "")+keyInfo.getKeyIdAsString());
	}
	
	public PlayReadyKeyInfo getPlayReadKeyInfo()
	{
		synchronized(reapeaterItemsLock)
		{
			return playReadyKeyInfo;
		}
	}
	
	public void internalStartStream(IMediaStream stream)
	{
		packetHandler.startStream(stream);
	}
	
	public void internalResetStream(IMediaStream stream)
	{
		// A reset replaces the packet handler with a fresh one and clears audio and video. Data
		// fragments and the fragment id counters are left unchanged.
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(FileChunk.getChars(43 * 33, "")+stream.getContextStr()+"");
		
		packetHandler = new SmoothStreamingPacketHandler();
		packetHandler.init(this);

		this.clearFragmentAudio();
		this.clearFragmentVideo();
	}
	
	/**
	 * Records activity time before handing the packet to the handler.
	 */
	public void internalHandlePacket(IMediaStream stream, AMFPacket packet)
	{
		long curTime = System.currentTimeMillis();
		this.touch(curTime);
		packetHandler.handlePacket(curTime, stream, packet);		
	}
		
	/**
	 * The audio list's own last sequence, as opposed to getRepeaterLastSeqence, which reads the
	 * counter shared by both tracks.
	 */
	public long getRepeaterAudioLastSeqence()
	{
		return repeaterListAudio.getRepeaterLastSeqence();
	}
	
	/**
	 * Fills items with the audio repeater entries newer than lastRepeaterSeq, as selected by the
	 * repeater list.
	 */
	public void getRepeaterAudioItems(List<SmoothStreamingRepeaterHolder> items, long lastRepeaterSeq)
	{
		repeaterListAudio.getRepeaterItems(items, lastRepeaterSeq);
	}
		
	public long getRepeaterVideoLastSeqence()
	{
		return repeaterListVideo.getRepeaterLastSeqence();
	}
	
	/**
	 * Shared counter across audio and video, read under the same lock that increments it.
	 */
	public long getRepeaterLastSeqence()
	{
		long lastSeq = -1;
		synchronized(reapeaterItemsLock)
		{
			lastSeq = repeaterSeq;
		}
		return lastSeq;
	}
	
	public void getRepeaterVideoItems(List<SmoothStreamingRepeaterHolder> items, long lastRepeaterSeq)
	{
		repeaterListVideo.getRepeaterItems(items, lastRepeaterSeq);
	}
	
	/**
	 * Appends an audio repeater item and advances the shared sequence. Trimming happens only when
	 * asked, which the end-of-fragment call does, keeping at least smoothRepeaterMinFragmentCount
	 * and bounded by the target duration and the oldest track's last start.
	 */
	private final void addAudioRepeaterItem(SmoothStreamingRepeaterHolder repeaterHolder, boolean trim)
	{
		synchronized(reapeaterItemsLock)
		{
			repeaterListAudio.addRepeaterItem(repeaterHolder);
			repeaterSeq++;
			if (trim)
			{
				repeaterListAudio.trim(smoothRepeaterMinFragmentCount, smoothRepeaterTargetDuration, getMinLastStartTimecode());
			}
		}
	}
	
	/**
	 * Video counterpart of addAudioRepeaterItem, using the video list but the same lock and
	 * sequence.
	 */
	private final void addVideoRepeaterItem(SmoothStreamingRepeaterHolder repeaterHolder, boolean trim)
	{
		synchronized(reapeaterItemsLock)
		{
			repeaterListVideo.addRepeaterItem(repeaterHolder);
			repeaterSeq++;
			if (trim)
			{
				repeaterListVideo.trim(smoothRepeaterMinFragmentCount, smoothRepeaterTargetDuration, getMinLastStartTimecode());
			}
		}
	}
	
	
	/**
	 * Turns a pending fragment into a committed one. The header bytes go first in the packet list,
	 * then each frame's fragments in arrival order. Duration comes from the pending fragment, so
	 * for audio and video it is only meaningful once the end call has set it.
	 */
	private final void commitFragment(SmoothStreamingFragments commitFragments, SmoothStreamingPendingFragment dataFragment, SmoothStreamingFragmentHeader fragmentHeader, long minLastTimecode)
	{
		SmoothStreamingFragment fragment = new SmoothStreamingFragment();
		fragment.setStartTimecode(dataFragment.startTime);
		// Stop timecode is start plus duration; for example start 20,000,000 and duration
		// 20,000,000 gives 40,000,000.
		fragment.setStopTimecode(dataFragment.startTime + dataFragment.duration);
		fragment.setMediaInfoAudio(dataFragment.mediaInfoAudio);
		fragment.setMediaInfoVideo(dataFragment.mediaInfoVideo);
		fragment.setDuration(dataFragment.duration);

		PacketFragmentList fragmentList = fragment.getFragmentList();
		fragmentList.addPacketFragment(fragmentHeader.getHeaderData());
		
		for(IMP4MediaPacket frame : dataFragment.frames)
		{
			fragmentList.addPacketFragments(frame.getFragmentList());
		}

		commitFragments.addFragment(fragment.getStartTimecode(), fragment);	

		// trim based on the oldest last start timecode of audio and video
		commitFragments.trim(minLastTimecode);
		
		// must update here since this needs to be done after fragments are trimmed
		updateISMCXML();
	}
	
	
	
	/**
	 * Drops pending and committed audio, rebuilds the manifest without audio, then emits repeater
	 * type 5 so readers also drop audio. The item carries no fragment id or times.
	 */
	public void clearFragmentAudio()
	{
		pendingAudioFragments.clear();
		audioFragments.clear();
		updateISMCXML();
		
		SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
		repeaterHolder.setType(8);
		repeaterHolder.setRepeaterType(5);
		addAudioRepeaterItem(repeaterHolder, false);
	}

	/**
	 * Opens an audio fragment keyed by its start timecode and emits repeater type 1. Later add,
	 * end and header calls must pass the same startTime to find it.
	 */
	public void startFragmentAudio(long startTime)
	{
		SmoothStreamingPendingFragment fragment = new SmoothStreamingPendingFragment();
		fragment.startTime = startTime;
		fragment.fragmentId = nextFragmentIdAudio++;
		
		pendingAudioFragments.put(new Long(startTime), fragment);

		SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
		repeaterHolder.setFragmentId(fragment.fragmentId);
		repeaterHolder.setType(8);
		repeaterHolder.setRepeaterType(1);
		repeaterHolder.setStartTime(startTime);
		
		addAudioRepeaterItem(repeaterHolder, false);
	}

	/**
	 * Appends a packet to the pending fragment with this start timecode and emits repeater type 2
	 * carrying the packet. A null packet is ignored, and an unknown start timecode only logs a
	 * warning.
	 */
	public void addFragmentAudioMediaPacket(long startTime, SmoothStreamingMediaPacket mediaPacket)
	{
		if (mediaPacket != null)
		{
			SmoothStreamingPendingFragment pendingFragment = pendingAudioFragments.get(new Long(startTime));
			if (pendingFragment != null)
			{
				pendingFragment.frames.add(mediaPacket);

				SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
				repeaterHolder.setFragmentId(pendingFragment.fragmentId);
				repeaterHolder.setType(8);
				repeaterHolder.setRepeaterType(2);
				repeaterHolder.setStartTime(startTime);
				repeaterHolder.setMediaPacket(mediaPacket);
				
				addAudioRepeaterItem(repeaterHolder, false);
			}
			else
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(FileChunk.getChars(-8 - -62, "")+getContextStr()+Base64.regionMatches("", 322 / 85)+startTime);				
			}
		}
	}
	
	/**
	 * Returns the earlier of the two tracks' last committed start timecodes, counting only
	 * positive ones. For example audio 5000 and video 0 gives 5000, and neither positive gives -1.
	 * This keeps trimming from cutting past the track that lags.
	 */
	private final long getMinLastStartTimecode()
	{
		long audioLastTime = audioFragments.getLastStartTimecode();
		long videoLastTime = videoFragments.getLastStartTimecode();
		
		if (audioLastTime > 0 && videoLastTime > 0)
		{
			long minLastTimecode = Math.min(audioLastTime, videoLastTime);
			return minLastTimecode;
		}
		else if (audioLastTime > 0)
		{
			return audioLastTime;
		}
		else if (videoLastTime > 0)
		{
			return videoLastTime;
		}

		return -1;		
	}

	/**
	 * Commits the pending audio fragment. remove takes it out of the pending map first, so a
	 * second header for the same start does nothing. It then emits repeater type 3 with the header
	 * and media info.
	 */
	public void setFragmentAudioHeader(long startTime, SmoothStreamingFragmentHeader fragmentHeader, SmoothStreamingMediaInfoAudio mediaInfo)
	{
		SmoothStreamingPendingFragment pendingFragmentAudio = pendingAudioFragments.remove(new Long(startTime));
		if (pendingFragmentAudio != null)
		{
			pendingFragmentAudio.mediaInfoAudio = mediaInfo;
			// The min timecode is computed before this fragment is added, so trimming is bounded
			// by the state before the commit.
			commitFragment(audioFragments, pendingFragmentAudio, fragmentHeader, getMinLastStartTimecode());

			SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
			repeaterHolder.setFragmentId(pendingFragmentAudio.fragmentId);
			repeaterHolder.setType(8);
			repeaterHolder.setRepeaterType(3);
			repeaterHolder.setStartTime(startTime);
			repeaterHolder.setFragmentHeader(fragmentHeader);
			repeaterHolder.setMediaInfoAudio(mediaInfo);
			
			addAudioRepeaterItem(repeaterHolder, false);
			
			// Divides by 10000 so the logged duration is in milliseconds.
			if (maxChunkLogCount == 0 || pendingFragmentAudio.fragmentId <= maxChunkLogCount)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(FileChunk.getChars(857 / 205, "")+getContextStr()+Base64.regionMatches("", 63 - -1)+pendingFragmentAudio.fragmentId+FileChunk.getChars(367 / 74, "")+pendingFragmentAudio.frames.size()+FileChunk.getChars(1741 / 249, "")+pendingFragmentAudio.duration/10000L);
		}
	}
	
	/**
	 * Rebuilds a duration from frame timecodes when start and stop give a negative span. It sums
	 * the gaps between frames; a backward gap reuses the previous forward gap. For example frames
	 * 0, 100, 90, 300 with stop 250 give 100+100+210+210=620. With no frames it returns 0.
	 */
	public long recalculateDuration(SmoothStreamingPendingFragment pendingFragment, long stopTime)
	{
		long recal = 0;
		
		long lastTime = -1;
		long lastDelta = 0;
		
		for(IMP4MediaPacket mp4Packet : pendingFragment.frames)
		{
			long curTime = mp4Packet.getTimecode();
			if (lastTime >= 0)
			{
				long delta = curTime - lastTime;
				
				if (delta < 0)
				{
					delta = lastDelta;
				}
				else
				{
					lastDelta = delta;
				}

				recal += delta;
			}
			
			lastTime = curTime;
		}
		
		if (lastTime >= 0)
		{
			long delta = stopTime - lastTime;
			
			if (delta < 0)
			{
				delta = lastDelta;
			}

			recal += delta;
		}
		
		return recal;
	}

	/**
	 * Sets the pending fragment's duration but leaves it pending until its header arrives. It
	 * emits repeater type 4 and is the only audio step that trims the repeater list.
	 */
	public void endFragmentAudio(long startTime, long stopTime)
	{
		SmoothStreamingPendingFragment pendingFragmentAudio = pendingAudioFragments.get(new Long(startTime));				
		if (pendingFragmentAudio != null)
		{
			pendingFragmentAudio.duration = (stopTime - startTime);

			// A negative span, such as stop before start, falls back to summing frame gaps.
			if (pendingFragmentAudio.duration < 0)
				pendingFragmentAudio.duration = recalculateDuration(pendingFragmentAudio, stopTime);
			
			SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
			repeaterHolder.setFragmentId(pendingFragmentAudio.fragmentId);
			repeaterHolder.setType(8);
			repeaterHolder.setRepeaterType(4);
			repeaterHolder.setStartTime(startTime);
			repeaterHolder.setEndTime(stopTime);			
			
			addAudioRepeaterItem(repeaterHolder, true);
		}
		else
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.regionMatches("", 742 / 109)+getContextStr()+Base64.regionMatches("", 1116 / 212)+startTime);
		}
	}

	/**
	 * Video counterpart of clearFragmentAudio: clears pending and committed video, rebuilds the
	 * manifest and emits repeater type 5.
	 */
	public void clearFragmentVideo()
	{
		pendingVideoFragments.clear();
		videoFragments.clear();
		updateISMCXML();

		SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
		repeaterHolder.setType(9);
		repeaterHolder.setRepeaterType(5);
		this.addVideoRepeaterItem(repeaterHolder, false);
	}
	
	/**
	 * Opens a video fragment keyed by its start timecode and emits repeater type 1.
	 */
	public void startFragmentVideo(long startTime)
	{
		SmoothStreamingPendingFragment fragment = new SmoothStreamingPendingFragment();
		fragment.startTime = startTime;
		fragment.fragmentId = nextFragmentIdVideo++;

		pendingVideoFragments.put(new Long(startTime), fragment);

		SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
		repeaterHolder.setFragmentId(fragment.fragmentId);
		repeaterHolder.setType(9);
		repeaterHolder.setRepeaterType(1);
		repeaterHolder.setStartTime(startTime);
		
		addVideoRepeaterItem(repeaterHolder, false);
	}

	/**
	 * Adds a packet to the pending video fragment with this start timecode and emits repeater type
	 * 2. An unknown start timecode only logs a warning.
	 */
	public void addFragmentVideoMediaPacket(long startTime, SmoothStreamingMediaPacket mediaPacket)
	{
		if (mediaPacket != null)
		{
			SmoothStreamingPendingFragment pendingFragment = pendingVideoFragments.get(new Long(startTime));				
			if (pendingFragment != null)
			{
				pendingFragment.frames.add(mediaPacket);

				SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
				repeaterHolder.setFragmentId(pendingFragment.fragmentId);
				repeaterHolder.setType(9);
				repeaterHolder.setRepeaterType(2);
				repeaterHolder.setStartTime(startTime);
				repeaterHolder.setMediaPacket(mediaPacket);
				
				addVideoRepeaterItem(repeaterHolder, false);
			}
			else
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.regionMatches("", 6 + 126)+getContextStr()+FileChunk.getChars(580 / 151, "")+startTime);				
			}
		}
	}

	/**
	 * Commits the pending video fragment, which is removed so it commits at most once, and emits
	 * repeater type 3 with the header and video media info.
	 */
	public void setFragmentVideoHeader(long startTime, SmoothStreamingFragmentHeader fragmentHeader, SmoothStreamingMediaInfoVideo mediaInfo)
	{
		SmoothStreamingPendingFragment pendingFragmentVideo = pendingVideoFragments.remove(new Long(startTime));
		if (pendingFragmentVideo != null)
		{
			pendingFragmentVideo.mediaInfoVideo = mediaInfo;
			commitFragment(videoFragments, pendingFragmentVideo, fragmentHeader, getMinLastStartTimecode());			
			
			SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
			repeaterHolder.setFragmentId(pendingFragmentVideo.fragmentId);
			repeaterHolder.setType(9);
			repeaterHolder.setRepeaterType(3);
			repeaterHolder.setStartTime(startTime);
			repeaterHolder.setFragmentHeader(fragmentHeader);
			repeaterHolder.setMediaInfoVideo(mediaInfo);

			addVideoRepeaterItem(repeaterHolder, false);
			
			if (maxChunkLogCount == 0 || pendingFragmentVideo.fragmentId <= maxChunkLogCount)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.regionMatches("", 111 - 40)+getContextStr()+FileChunk.getChars(29 - -56, "")+pendingFragmentVideo.fragmentId+FileChunk.getChars(1 - -40, "")+pendingFragmentVideo.frames.size()+FileChunk.getChars(37 * 27, "")+pendingFragmentVideo.duration/10000L);

		}
	}

	/**
	 * Records the video fragment's duration without committing it, emits repeater type 4 and trims
	 * the video repeater list.
	 */
	public void endFragmentVideo(long startTime, long stopTime)
	{
		SmoothStreamingPendingFragment pendingFragment = pendingVideoFragments.get(new Long(startTime));				
		if (pendingFragment != null)
		{
			pendingFragment.duration = (stopTime - startTime);
			if (pendingFragment.duration < 0)
			{
				pendingFragment.duration = recalculateDuration(pendingFragment, stopTime);
			}
			
			SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
			repeaterHolder.setFragmentId(pendingFragment.fragmentId);
			repeaterHolder.setType(9);
			repeaterHolder.setRepeaterType(4);
			repeaterHolder.setStartTime(startTime);
			repeaterHolder.setEndTime(stopTime);			
			
			addVideoRepeaterItem(repeaterHolder, true);
		}
		else
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(FileChunk.getChars(5 + 97, "")+getContextStr()+Base64.regionMatches("", 15 - 11)+startTime);
		}
	}
	
	/**
	 * Rebuilds the manifest from the current fragment sets. It picks one time window shared by
	 * audio, video and data, builds each section outside the manifest lock, then publishes every
	 * piece together under ismcXMLLock. With no fragments in any track nothing is published, and
	 * the previous manifest stays.
	 */
	public void updateISMCXML()
	{
		try
		{
			String strAudioQualityLevels = "";
			String strAudioStreamIndexes = "";
			StringBuffer audioSB = new StringBuffer();
			
			String strVideoQualityLevels = "";
			String strVideoStreamIndexes = "";
			StringBuffer videoSB = new StringBuffer();
			
			StringBuffer dataTrackXML = new StringBuffer();
			
			StringBuffer protectionXML = new StringBuffer();
			
			int videoCount = videoFragments.size();
			int audioCount = audioFragments.size();
			int dataCount = dataFragments.size();
			
			// build xml
			if (videoCount > 0 || audioCount > 0 || dataCount > 0)
			{
				// Each array is read as [start, stop, span]. The span is only used to widen the
				// window below, and null means the track has nothing to report.
				long[] audioStartStopTimecodes = audioFragments.getStartStopTimecodes(smoothManifestMinFragmentCount);
				long[] videoStartStopTimecodes = videoFragments.getStartStopTimecodes(smoothManifestMinFragmentCount);
			
				// The window is the larger of the configured target and each track's span. For
				// example a target of 24000 becomes 240,000,000 units unless a span is longer.
				long duration = smoothManifestTargetDuration * 10000;								
				if (audioStartStopTimecodes != null)
				{
					duration = Math.max(duration, audioStartStopTimecodes[2]);
				}
				if (videoStartStopTimecodes != null)
				{
					duration = Math.max(duration, videoStartStopTimecodes[2]);
				}
				
				long startTime = -1;
				long stopTime = -1;
				
				// With both tracks, the window is anchored to their overlap. For example audio
				// 0..300M and video 10M..290M with duration 240M overlap 280M, so stop is 290M and
				// start is 50M.
				if (audioStartStopTimecodes != null && videoStartStopTimecodes != null)
				{
					long commonStartTime = Math.max(audioStartStopTimecodes[0], videoStartStopTimecodes[0]);
					long commonStopTime = Math.min(audioStartStopTimecodes[1], videoStartStopTimecodes[1]);
					
					long commonLength = commonStopTime - commonStartTime;
					
					if (commonLength >= duration)
					{
						stopTime = commonStopTime;
						startTime = stopTime - duration;
						if (startTime < 0)
						{
							startTime = 0;
							stopTime = startTime + duration;
						}
					}
					else
					{
						// A short overlap starts at the common start. If that runs past the later
						// track's end, the window is pulled back to end there. For example with
						// duration 300M, start 10M gives stop 310M, which is clamped to 300M and
						// then start is 0.
						if (commonLength > 0)
						{
							startTime = commonStartTime;
							stopTime = startTime + duration;
							
							if (stopTime > Math.max(audioStartStopTimecodes[1], videoStartStopTimecodes[1]))
							{
								stopTime = Math.max(audioStartStopTimecodes[1], videoStartStopTimecodes[1]);
								startTime = stopTime - duration;
								if (startTime < 0)
								{
									startTime = 0;
									stopTime = startTime + duration;
								}								
							}
						}
						else
						{
							// With no overlap, the window ends at the later track's stop.
							stopTime = Math.max(audioStartStopTimecodes[1], videoStartStopTimecodes[1]);
							startTime = stopTime - duration;

							// The window is never negative: start clamps to 0 and stop stays start
							// plus duration.
							if (startTime < 0)
							{
								startTime = 0;
								stopTime = startTime + duration;
							}								
						}						
					}
				}
				else if (audioStartStopTimecodes != null)
				{
					stopTime = audioStartStopTimecodes[1];
					startTime = stopTime - duration;

					if (startTime < 0)
					{
						startTime = 0;
						stopTime = startTime + duration;
					}								
				}
				else if (videoStartStopTimecodes != null)
				{
					stopTime = videoStartStopTimecodes[1];
					startTime = stopTime - duration;

					if (startTime < 0)
					{
						startTime = 0;
						stopTime = startTime + duration;
					}								
				}

				StringBuffer smoothStreamingMediaSB = new StringBuffer();
				smoothStreamingMediaSB.append(FileChunk.getChars(304 / 46, "")).append(smoothStreamingMediaMajorVersion).append(FileChunk.getChars(23 * 47, "")).append(smoothStreamingMediaMinorVersion).append(FileChunk.getChars(57 * 47, "")).append(readAheadSize).append(FileChunk.getChars(5 - -52, "")).append("\n");

				if (audioCount > 0)
				{
					// Held so the audio media info and timing stay consistent while they are read.
					synchronized(audioFragments.getLock())
					{
						SmoothStreamingMediaInfoAudio mediaInfoAudio = audioFragments.getMediaInfoAudio();
						
						strAudioStreamIndexes = Base64.regionMatches("", -51 - 48)+randomId+FileChunk.getChars(117 + 16, "")+Base64.regionMatches("", 72 - 32)+Base64.regionMatches("", -32 - -10)+FileChunk.getChars(84 + 78, "")+Base64.regionMatches("", 1007 / 146)+"\n";
						
						String waveCodecData = "";
						if (mediaInfoAudio.getAudioWaveFormatEx() != null)
							waveCodecData = Base64.regionMatches("", 114 - 32)+BufferUtils.encodeHexString(mediaInfoAudio.getAudioWaveFormatEx())+"";
						String audioFormatTag = mediaInfoAudio.getAudioFourCC();
						
						strAudioQualityLevels = Base64.regionMatches("", 25 * 13)+audioFormatTag+FileChunk.getChars(574 / 119, "")+mediaInfoAudio.getAudioSamplingRate()+FileChunk.getChars(-16 - -33, "")+mediaInfoAudio.getAudioChannels()+FileChunk.getChars(63 * 61, "")+mediaInfoAudio.getAudioBitsPerSample()+FileChunk.getChars(399 / 77, "")+mediaInfoAudio.getAudioPacketSize()+Base64.regionMatches("", 331 / 53)+mediaInfoAudio.getAudioTag()+""+waveCodecData+FileChunk.getChars(17 * 39, "")+"\n";
						
						// One entry per fragment in the window. Only the last entry gets an extra
						// attribute holding its own duration, ts[1] minus ts[0].
						List<long[]> audioTimeInfo = audioFragments.getTimeInfo(startTime, stopTime, smoothManifestMinFragmentCount);
						int audioCnt = 0;
						for(long[] ts : audioTimeInfo)
						{
							audioCnt++;
							String extraTimecode = "";
							if (audioCnt == audioTimeInfo.size())
							{
								extraTimecode = Base64.regionMatches("", 651 / 174)+(ts[1]-ts[0])+"";
							}
							audioSB.append(Base64.regionMatches("", 8 + 66)+ts[0]+""+extraTimecode+Base64.regionMatches("", 877 / 146)+"\n");
						}	
					}					
				}

				if (videoCount > 0)
				{
					// Held while the video media info and fragment timing are read together.
					synchronized(videoFragments.getLock())
					{
						SmoothStreamingMediaInfoVideo mediaInfoVideo = videoFragments.getMediaInfoVideo();
						
						strVideoStreamIndexes = FileChunk.getChars(-63 - -25, "")+mediaInfoVideo.getVideoWidth()+FileChunk.getChars(98 + 56, "")+mediaInfoVideo.getVideoHeight()+Base64.regionMatches("", 888 / 145)+mediaInfoVideo.getDisplayWidth()+Base64.regionMatches("", 482 / 96)+mediaInfoVideo.getDisplayHeight()+FileChunk.getChars(25 * 31, "")+randomId+Base64.regionMatches("", -14 - -61)+Base64.regionMatches("", -61 + 70)+FileChunk.getChars(-47 - 61, "")+Base64.regionMatches("", 63 * 47)+FileChunk.getChars(63 + 61, "")+"\n";						

						String mp4CodecData = "";
						if (mediaInfoVideo.getVideoCodecPrivateData() != null)
						{
							mp4CodecData = FileChunk.getChars(1031 / 198, "")+BufferUtils.encodeHexString(mediaInfoVideo.getVideoCodecPrivateData())+"";
						}
						
						String videoFourCC = mediaInfoVideo.getVideoFourCC();
						// When a context exists and the fourCC matches a fixed value, the streamer
						// context's H.264 codec id replaces it. This assumes the context is the
						// smooth streamer type; any exception is caught below and leaves the old
						// manifest in place.
						if (appContext != null && FileChunk.getChars(138 / 43, "").equals(videoFourCC))
						{
							videoFourCC = ((HTTPStreamerApplicationContextSmoothStreamer)appContext).getH264CodecId();
						}
						
						strVideoQualityLevels =
							Base64.regionMatches("", 27 * 19)+
							videoFourCC+FileChunk.getChars(41 * 29, "")+
							mediaInfoVideo.getVideoWidth()+Base64.regionMatches("", 40 - 11)+
							mediaInfoVideo.getVideoHeight()+""+mp4CodecData+
							Base64.regionMatches("", 1205 / 242)+
							"\n";
						
						List<long[]> videoTimeInfo = videoFragments.getTimeInfo(startTime, stopTime, smoothManifestMinFragmentCount);
						int videoCnt = 0;
						for(long[] ts : videoTimeInfo)
						{
							videoCnt++;
							String extraTimecode = "";
							if (videoCnt == videoTimeInfo.size())
							{
								extraTimecode = FileChunk.getChars(41 * 15, "")+(ts[1]-ts[0])+"";
							}
							videoSB.append(Base64.regionMatches("", -31 - 63)+ts[0]+""+extraTimecode+Base64.regionMatches("", 29 - 19)+"\n");
						}
					}					
				}
				
				// build data section
				if (dataCount > 0)
				{
					// Without a data-track handler, or with no quality levels, this appends
					// nothing, even when data fragments exist.
					appendDataTrackXML(dataTrackXML, startTime, stopTime, dataTrackHandler);
				}

				// The protection section is present only while a key is installed, with the header
				// bytes Base64-encoded.
				if (playReadyKeyInfo != null)
				{
					String protectionHeaderBase64 = "";
					byte[] protectionHeaderBytes = playReadyKeyInfo.getProtectionHeaderBytes();
					if (protectionHeaderBytes != null)
						protectionHeaderBase64 = Base64.encodeBytes(protectionHeaderBytes, 8);

					protectionXML.append(Base64.regionMatches("", 32 - 33));					
					protectionXML.append(FileChunk.getChars(49 * 17, "")+protectionHeaderBase64+Base64.regionMatches("", -53 - -7)+"\n");
					protectionXML.append(FileChunk.getChars(1322 / 228, ""));					
				}

				StringBuffer xmlISMCSB = new StringBuffer();
				
				// All published fields change together here, so a reader holding ismcXMLLock never
				// sees a mix of old and new pieces.
				synchronized(ismcXMLLock)
				{						
					xmlISMCSB.append(FileChunk.getChars(-35 - 34, ""));
					xmlISMCSB.append(smoothStreamingMediaSB);

					xmlSmoothStreamingMedia = smoothStreamingMediaSB.toString();	
					
					// audio
					xmlIsAudio = audioCount > 0;
					if (xmlIsAudio)
					{
						xmlISMCSB.append(strAudioStreamIndexes);				
						xmlISMCSB.append(strAudioQualityLevels);
						xmlISMCSB.append(audioSB);	
						xmlISMCSB.append(FileChunk.getChars(13 * 63, ""));	
					}
					
					// video
					xmlIsVideo = videoCount > 0;
					if (xmlIsVideo)
					{
						// A fixed substring is removed from the video stream index in the full
						// manifest only. xmlStreamIndexVideo below keeps the unmodified text.
						xmlISMCSB.append(strVideoStreamIndexes.toString().replace(Base64.regionMatches("", -4 - 33), ""));	
						xmlISMCSB.append(strVideoQualityLevels);
						xmlISMCSB.append(videoSB);	
						xmlISMCSB.append(FileChunk.getChars(24 - 16, ""));						
					}

					xmlStreamIndexVideo = strVideoStreamIndexes.toString();
					xmlQualityLevelVideo = strVideoQualityLevels.toString();
					xmlSamplesVideo = videoSB.toString();

					xmlStreamIndexAudio = strAudioStreamIndexes.toString();
					xmlQualityLevelAudio = strAudioQualityLevels.toString();
					xmlSamplesAudio = audioSB.toString();
					
					// data
					xmlIsLiveData = dataCount > 0;
					if (xmlIsLiveData)
					{
						xmlISMCSB.append(dataTrackXML);				
					}
					
					// protection
					xmlIsProtection = protectionXML.length() > 0;
					if (xmlIsProtection)
					{
						xmlISMCSB.append(protectionXML);
					}
					
					xmlProtection = protectionXML.toString();
					
					xmlISMCSB.append(FileChunk.getChars(50 - 10, ""));
					xmlISMC = xmlISMCSB.toString();				
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(Base64.regionMatches("", 19 - 39)+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns 0 when no video media info has been committed yet.
	 */
	public int getVideoBitrate()
	{
		int bitrate = 0;
		
		synchronized(videoFragments.getLock())
		{			
			SmoothStreamingMediaInfoVideo mediaInfoVideo = videoFragments.getMediaInfoVideo();
			if (mediaInfoVideo != null)
			{
				bitrate = mediaInfoVideo.getVideoBitrate();
			}
		}
		
		return bitrate;
	}

	/**
	 * Returns 0 when no audio media info has been committed yet.
	 */
	public int getAudioBitrate()
	{
		int bitrate = 0;
		
		synchronized(audioFragments.getLock())
		{			
			SmoothStreamingMediaInfoAudio mediaInfoAudio = audioFragments.getMediaInfoAudio();
			if (mediaInfoAudio != null)
			{
				bitrate = mediaInfoAudio.getAudioBitrate();
				
			}
		}
		
		return bitrate;
	}
	
	/**
	 * Returns the audio fragment bytes for lastReadTime, with header first and then frames;
	 * waiting and missing-fragment handling are left to the fragment set.
	 */
	public PacketFragmentList getAudioPacket(long lastReadTime, boolean wait)
	{
		PacketFragmentList fragments = audioFragments.getFragmentBytes(lastReadTime, wait);		
		return fragments;
	}
	
	public PacketFragmentList getVideoPacket(long lastReadTime, boolean wait)
	{
		return getVideoPacket(lastReadTime, wait, 0);
	}
	
	/**
	 * Like the audio read, with a retry limit; the two-argument form passes 0.
	 */
	public PacketFragmentList getVideoPacket(long lastReadTime, boolean wait, int maxRetry)
	{
		PacketFragmentList fragments = videoFragments.getFragmentBytes(lastReadTime, wait, maxRetry);		
		return fragments;
	}
	
	public String getXMLSmoothStreamingMedia()
	{
		synchronized(ismcXMLLock)
		{
			return xmlSmoothStreamingMedia;
		}
	}
	
	public boolean isXMLIsVideo()
	{
		synchronized(ismcXMLLock)
		{
			return xmlIsVideo;
		}
	}
	
	public String getXMLStreamIndexVideo()
	{
		synchronized(ismcXMLLock)
		{
			return xmlStreamIndexVideo;
		}
	}
	
	public String getXMLQualityLevelVideo()
	{
		synchronized(ismcXMLLock)
		{
			return xmlQualityLevelVideo;
		}
	}
	
	public String getXMLSamplesVideo()
	{
		synchronized(ismcXMLLock)
		{
			return xmlSamplesVideo;
		}
	}
	
	public boolean isXMLIsAudio()
	{
		synchronized(ismcXMLLock)
		{
			return xmlIsAudio;
		}
	}

	public boolean isXMLIsData()
	{
		synchronized(ismcXMLLock)
		{
			return xmlIsData;
		}
	}

	public boolean isXMLIsProtection()
	{
		synchronized(ismcXMLLock)
		{
			return xmlIsProtection;
		}
	}
	
	public String getXMLStreamIndexAudio()
	{
		synchronized(ismcXMLLock)
		{
			return xmlStreamIndexAudio;
		}
	}
	
	public String getXMLQualityLevelAudio()
	{
		synchronized(ismcXMLLock)
		{
			return xmlQualityLevelAudio;
		}
	}
	
	public String getXMLSamplesAudio()
	{
		synchronized(ismcXMLLock)
		{
			return xmlSamplesAudio;
		}
	}

	public String getXMLData()
	{
		synchronized(ismcXMLLock)
		{
			return xmlData;
		}
	}
	
	public String getXMLProtection()
	{
		synchronized(ismcXMLLock)
		{
			return xmlProtection;
		}
	}
	
	public String getXMLISMC()
	{
		synchronized(ismcXMLLock)
		{
			return xmlISMC;
		}
	}
	
	/**
	 * Returns the longer of the video and audio buffered durations, in milliseconds.
	 */
	public long getPlaylistDuration()
	{
		// convert to millis
		return Math.max(videoFragments.getDuration(), audioFragments.getDuration()) / 10000;	
	}
	
	/**
	 * A test duration of 0 always passes. Otherwise the window must be at least that long; for
	 * example a 30000 ms window fails a 60000 ms test.
	 */
	public boolean testPlaylistDuration(long testDuration)
	{
		long dvrWindowDuration = getPlaylistDuration();
		if (!(testDuration == 0L) && dvrWindowDuration < testDuration)
			return false;
		return true;
	}
	
	public SmoothStreamingDataTracks getDataTracks() {
		return dataTracks;
	}

	public IHTTPStreamerSmoothLivePacketizerDataHandler getDataHandler()
    {
		return dataHandler;
    }

	public void setDataHandler(IHTTPStreamerSmoothLivePacketizerDataHandler dataHandler)
    {
		this.dataHandler = dataHandler;
    }

	public IHTTPStreamerSmoothLivePacketizerDataTrackHandler getDataTrackHandler()
    {
		return dataTrackHandler;
    }

	public void setDataTrackHandler(IHTTPStreamerSmoothLivePacketizerDataTrackHandler dataTrackHandler)
    {
		this.dataTrackHandler = dataTrackHandler;
    }

	/**
	 * Clears committed data fragments and rebuilds the manifest. The data id counter is not reset.
	 */
	public void clearFragmentData()
	{
		dataFragments.clear();
		updateISMCXML();
	}
	
	/**
	 * Data fragments skip the pending stage: they are committed at once with the given duration
	 * and no frames, so their packet list holds only the header.
	 */
	public void addDataFragment(long startTime, long duration, SmoothStreamingFragmentHeader fragmentHeader)
	{
		SmoothStreamingPendingFragment fragment = new SmoothStreamingPendingFragment();
		fragment.startTime = startTime;
		fragment.duration = duration;
		fragment.fragmentId = nextFragmentIdData++;

		commitFragment(dataFragments, fragment, fragmentHeader, getMinLastStartTimecode());
	}
	

	/**
	 * Appends a data StreamIndex section with one quality level per configured entry and one time
	 * entry per data fragment in the manifest window. Empty type and bitrate fall back to fixed
	 * defaults, and empty name, subtype, language and fourCC omit their attributes. Exceptions are
	 * printed and swallowed.
	 */
	private final void appendDataTrackXML(StringBuffer sb, long startTime, long endTime, IHTTPStreamerSmoothLivePacketizerDataTrackHandler dataTrackHandler)
	{
		try
		{
			if (dataTrackHandler != null)
			{
				SmoothStreamingDataTrack dataTrackInfo = dataTrackHandler.getTrackInfo();
				if (dataTrackInfo != null)
				{
					List<SmoothStreamingDataTrackQualityLevel> qualityLevels = dataTrackInfo.getQualityLevels();
					if (!CollectionUtils.isEmpty(qualityLevels))
					{
						String type = dataTrackInfo.getType();
						if (StringUtils.isEmpty(type))
							type = Base64.regionMatches("", 61 * 3);
						
						String name = dataTrackInfo.getName();
						String nameAttr = StringUtils.isEmpty(name) ? "" : String.format(Base64.regionMatches("", 1304 / 201), name);
				
						
						String subType = dataTrackInfo.getSubType();
						String subTypeAttr = StringUtils.isEmpty(subType) ? "" : String.format(FileChunk.getChars(-24 - 48, ""), subType);
						
						String language = dataTrackInfo.getLanguage();
						String langAttr = StringUtils.isEmpty(language) ? "" : String.format(Base64.regionMatches("", 21 * 3), language);
						
						int count = qualityLevels.size();

						// The count attribute is the number of quality levels; fragment timing
						// follows in the same section.
						sb.append(String.format(Base64.regionMatches("", 59 + 78), type, subTypeAttr, nameAttr, langAttr, count));
						sb.append("\n");
						
						sb.append(String.format(Base64.regionMatches("", 61 * 57)+randomId+FileChunk.getChars(-36 - 43, ""), Base64.regionMatches("", -1 - 42), Base64.regionMatches("", 37 * 61)));
						sb.append("\n");
						
						int index = 0;
						for (SmoothStreamingDataTrackQualityLevel qualityLevel : qualityLevels)
						{
							String fourCC  = qualityLevel.getFourCC();
							String fourCCAttr = StringUtils.isEmpty(fourCC) ? "" : String.format(Base64.regionMatches("", 72 + 57), fourCC);
							
							String bitrate = qualityLevel.getBitrate();
							if (StringUtils.isEmpty(bitrate))
								bitrate = FileChunk.getChars(-53 - -32, "");
							
							sb.append(
								String.format(
									FileChunk.getChars(-13 - 22, ""),
									index, bitrate, fourCCAttr));
							sb.append("\n");
							index++;
						}
						
						// Data times are taken from the same start and end window as audio and
						// video, so all tracks describe one period.
						List<long[]> timeInfo = dataFragments.getTimeInfo(startTime, endTime, smoothManifestMinFragmentCount);
						
						int count2 = 0;
						for(long[] time : timeInfo)
						{
							count2++;
							String extraTimecode = "";
							// As for audio and video, only the last time entry carries its own
							// duration.
							if (count2 == timeInfo.size())
							{
								extraTimecode = Base64.regionMatches("", -33 - -53)+(time[1]-time[0])+"";
							}
							
							sb.append(Base64.regionMatches("", 5 - -20)+time[0]+""+extraTimecode+Base64.regionMatches("", 450 / 106)+"\n");
						}
						
						sb.append(FileChunk.getChars(878 / 212, ""));
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}


	/**
	 * Returns the raw bytes of the first packet fragment for the requested time, or null when
	 * there is no fragment or it has no parts. For data fragments that first part is the header
	 * supplied to addDataFragment.
	 */
	public byte[] getDataPacket(long lastReadTime, boolean wait)
	{
		if (dataFragments == null)
			return null;
		
		PacketFragmentList fragments = dataFragments.getFragmentBytes(lastReadTime, wait);
		if (fragments == null)
			return null;
	
		List<IPacketFragment> fragmentList = fragments.getFragments();
		if (CollectionUtils.isEmpty(fragmentList))
			return null;
		
		// only the first fragment carries the data payload
		for (IPacketFragment fragment : fragmentList)
		{
			return fragment.getBuffer();
		}
		
		return null;
	}
}
