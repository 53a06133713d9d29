/*
 * Turns recorded DVR stream stores into Smooth Streaming responses: client manifests as text and
 * media fragments as bytes. getAbsolutePlaylist builds a manifest for one store.
 * getMultibitratePlaylist resolves one store per playlist bitrate through the stream managers and
 * merges into one manifest the audio stream, one video quality level per store, a shared chunk
 * timeline and an optional PlayReady protection header. Fragment requests, by aligned playlist
 * index or by time, load a stored chunk and may PlayReady-encrypt its packets. They then rewrite
 * the chunk's atom tree to set the fragment index, a time shift and a live read-ahead block, and
 * return it as a single fragment. Manifest times are stored values multiplied by 10000 against a
 * fixed time scale of 10,000,000 ticks per second.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptionResult;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkCreator;
import com.lanteza.wms.dvr.DvrChunkToAMFPacketParser;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlayerAdapterBase;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignedEntry;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylistEntry;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomTreeToBytes;
import com.lanteza.wms.parsers.atom.IAtom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DvrPlayerAdapterSmoothStreaming extends DvrPlayerAdapterBase
{
	/**
	 * Pairs a read-ahead chunk's start time and length in the units of the manifest entries;
	 * buildReadAheadAtom multiplies both by 10000 when it writes them into the read-ahead atom.
	 */
	public class DvrStartDuration
	{
		private long startTime;
		private long duration;
		
		public DvrStartDuration(long startTime, long duration) {
			this.startTime = startTime;
			this.duration = duration;
		}
		
		@Override
		public String toString()
		{
			return String.format(FileChunk.getChars(16 - 31, ""), startTime, duration);
		}
	}

	
	private static final Class<DvrPlayerAdapterSmoothStreaming> logClass = DvrPlayerAdapterSmoothStreaming.class;
	private static final Object logContextTag = FileChunk.getChars(51 - 49, "");
	
	/**
	 * Passed to PlayReadyUtils.encryptVideo with every video packet; protected, so a subclass can
	 * set another value.
	 */
	protected int dvrSmoothPlayReadyH264ClearSize = 5;
	
	/**
	 * Tolerance handed to getDvrChunkNearTime when a fragment is requested by time code rather
	 * than by index.
	 */
	private long nearTimeTolerance = 50;
	/**
	 * Monitor around encryptor setup and packet encryption; each encrypted fragment request
	 * assigns a new object here just before it locks on it.
	 */
	private Object encryptorLock = new Object();
	
	/**
	 * Static, so it is shared by every instance: once eight encryption or protection-header
	 * failures have been logged, later failures are still handled the same way but no longer
	 * logged.
	 */
	private static int encryptionErrorCount = 0;
	private static final int ENCRYPTION_ERROR_MAX_COUNT = 8;

	/**
	 * Starts from the base class setting and lets a boolean property of the application context
	 * override it, with the base value as the default; with a null context the base value is
	 * returned unchanged.
	 */
	@Override
	protected boolean isDebug(IHTTPStreamerApplicationContext appContext)
	{
		boolean debugMode = super.isDebug(appContext);
		if(appContext != null)
		{
			debugMode = appContext.getProperties().getPropertyBoolean(Base64.regionMatches("", -27 - -3), debugMode);
		}
		
		return debugMode;
	}

	
	/**
	 * Builds a single-bitrate manifest for one store and returns it as bytes in the platform
	 * default charset. Returns null when the store is null, has no video, or has no video manifest
	 * or shifted entries. It also returns null after logging when any step throws, for example
	 * when no codec entry matches the start time.
	 */
	public byte[] getAbsolutePlaylist(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStore, DvrPlaylistRequest playlistRequest)
	{			
		if(dvrStore == null)
			return null;
		
		boolean debugMode = isDebug(appContext);
					
		if(debugMode)
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.getChars(45 + 28, ""), 
					logContextTag,
					playlistRequest, 
					dvrStore.getContextStr())
					);
		
		DvrPlayerAdapterContextSmooth smoothContext = createSmoothContext(appContext);
		
		try {
			// Stays 0 unless the request converts to the store's time scale; it picks the codec
			// entry whose video and audio codec data the manifest reports.
			long startTime = 0;

			boolean liveRequest = true;
			if(playlistRequest != null)
			{
				// The converted copy is used only for its start time; the original request is
				// still passed to getEntries and the shifting step.
				DvrPlaylistRequest scaledPlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrStore, playlistRequest);
				if(scaledPlaylistRequest != null)
					startTime = scaledPlaylistRequest.getPlaylistStart();
				liveRequest = playlistRequest.isLiveRequest();
				
			}
			// Live output needs both a live request and a store that is still live; a null request
			// counts as a live request.
			boolean isLive = liveRequest && dvrStore.isLive();
			
			// The live header advertises this count minus one, the same figure getLookbackChunks
			// uses for read-ahead.
			int lookback = dvrStore.getDvrManager().getMinimumAvailableChunks();
						
			StringBuffer smil = new StringBuffer();
			
			smil.append(FileChunk.getChars(1085 / 194, "")).append("\n");
						
			
			if(!dvrStore.hasVideo())
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(1104 / 187, ""), 
						logContextTag,
						dvrStore)
						);
				return null;
			}
			
			// Track 9 holds the video entries used here; track 8 is read for audio further down,
			// as the hasVideo and hasAudio checks pair them.
			List<DvrManifestEntry> manifestEntries = getEntries(9, dvrStore, playlistRequest, true);
			if(manifestEntries == null || manifestEntries.isEmpty())
				return null;
			
			IDvrManifest dvrManifest = dvrStore.getManifest();
			// The codec entry is chosen by the converted start time, not by the first returned
			// entry, and is reused for audio.
			DvrManifestCodecEntry timeEntryByTime = dvrManifest.getCodecEntryForTime(startTime);
			DvrManifestCodecEntry dvrManifestCodecEntry = null;
			if(timeEntryByTime != null && timeEntryByTime instanceof DvrManifestCodecEntry)
				dvrManifestCodecEntry = (DvrManifestCodecEntry) timeEntryByTime;
			
			// get and shift entries
			List<DvrMbrShiftedEntry> videoEntries = dvrEntriesToShiftedEntries(appContext, dvrStore, manifestEntries, playlistRequest, null);	//null alignmentEntry
			if(CollectionUtils.isEmpty(videoEntries))
				return null;
							
			long durationMS = calculateDuration(videoEntries);
			long dvrWindowDurationMS = determineDvrWindowDuration(dvrStore.getDvrStorageWindowSeconds());
			
			// Milliseconds times 10000 gives ticks of the 10,000,000 time scale: 2,000 ms becomes
			// 20,000,000, two seconds.
			long duration = durationMS*10000L;
			long dvrWindowDuration = dvrWindowDurationMS*10000L;
			long timeScale = 10000000L;
			
			// The live header carries the lookahead count and the DVR window length; the non-live
			// header carries only the total duration, or 0 when the context's vodDuration flag is
			// off.
			if(isLive)
			{
				String lookahead = (smoothContext.liveLookahead?Base64.regionMatches("", -43 - 27):FileChunk.getChars(89 - 83, ""));
				String dvrWindow = (smoothContext.liveDvrWindow?FileChunk.getChars(14 + 104, ""):Base64.regionMatches("", 61 * 59));
				smil.append(String.format(Base64.regionMatches("", 93 + 45),
						smoothContext.majorVersion,
						smoothContext.minorVersion,
						timeScale,
						lookahead,
						dvrWindow
						));
				
				// With a minimum of 3 available chunks this writes 2 together with the window in
				// ticks, for example 60,000 ms as 600,000,000.
				smil.append(String.format(FileChunk.getChars(580 / 166, ""),
						lookback-1,
						dvrWindowDuration
						));
			}
			else			
			{
				String lookahead 	= (smoothContext.vodLookahead?FileChunk.getChars(-10 - -30, ""):Base64.regionMatches("", 238 / 56));
				String dvrWindow 	= (smoothContext.vodDvrWindow?FileChunk.getChars(-4 - -55, ""):Base64.regionMatches("", 936 / 165));
				smil.append(String.format(Base64.regionMatches("", 1030 / 192),
						smoothContext.majorVersion, 
						smoothContext.minorVersion,
						timeScale,
						lookahead,
						dvrWindow
						));
				
				smil.append(String.format(FileChunk.getChars(266 / 54, ""),
						(smoothContext.vodDuration?duration:0L)
						));
			}
			
			smil.append("\n");
			
			// When the manifest gives no positive bitrate, 400,000 is advertised instead.
			int videoBitrate = calcBitrate(manifestEntries);
			if(videoBitrate <= 0)
				videoBitrate = 400*1000;
			String videoStreamIndex = buildVideoStreamIndex(dvrStore, smoothContext, videoEntries, dvrManifestCodecEntry, videoBitrate, null); //null alignmentEntry
			smil.append(videoStreamIndex);
			
			if(dvrStore.hasAudio())
			{
				// Audio entries are shifted the same way and reuse the codec entry found for the
				// start time; a non-positive audio bitrate falls back to 12,500 (100 * 1000 / 8).
				List<DvrManifestEntry> audioEntries = getEntries(8, dvrStore, playlistRequest, true);
				videoEntries = dvrEntriesToShiftedEntries(appContext, dvrStore, audioEntries, playlistRequest, null);	//null alignmentEntry
				int dvrAudioBitrate = calcBitrate(audioEntries);
				if(dvrAudioBitrate <= 0)
					dvrAudioBitrate = 100*1000/8;
				String audioStreamIndex = buildAudioStreamIndex(dvrStore, smoothContext, videoEntries, dvrManifestCodecEntry, dvrAudioBitrate, null);	//null alignmentEntry
				smil.append(audioStreamIndex);
			}
			
			// An empty string comes back when the store has no encryption delegate, the list is
			// empty or no PlayReady key is found, so nothing is appended.
			String protectionHeaders = buildProtectionHeaders(appContext, dvrStore, videoEntries);
			if(!StringUtils.isEmpty(protectionHeaders))
				smil.append(protectionHeaders);
			
			
			smil.append(Base64.regionMatches("", 21 * 39));
		
			if(debugMode)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.regionMatches("", 36 - -41), 
					logContextTag,
					dvrStore.getContextStr(),
					smil.toString())
					);
		
			// String.getBytes() without a charset argument uses the platform default encoding.
			byte[] playlistBytes = smil.toString().getBytes();
			return playlistBytes;
			
		} catch (Exception e) {
			// The failure is logged with the store context and the method falls through to return
			// null.
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.getChars(39 * 43, ""), 
					logContextTag,
					dvrStore.getContextStr())
					, e);
			e.printStackTrace();
		}
		
		return null;
	}

	/**
	 * Looks up the encryption info under key 2 through the store's encryption delegate, using the
	 * first shifted entry's manifest entry and its index. When that info is a PlayReadyKeyInfo,
	 * its header bytes are Base64 encoded and written between fixed lines. Null header bytes give
	 * an empty value inside the same wrapper. A failure is logged while the shared error budget
	 * lasts, and the text appended before it is kept.
	 */
	private final String buildProtectionHeaders(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStore, List<DvrMbrShiftedEntry> videoEntries)
	{
		StringBuffer smil = new StringBuffer();
		
		DvrBaseEncryptionInfoDelegate encryptionDelegate = getChunkEncryptionDelegate(dvrStore);
		if(encryptionDelegate != null && !videoEntries.isEmpty())
		{
			DvrMbrShiftedEntry videoDvrMbrShiftedEntry = videoEntries.get(0);
			DvrManifestEntry videoDvrManifestEntry = videoDvrMbrShiftedEntry.entry;
			// The manifest index is a long and is narrowed to int for the delegate call.
			long chunkIndex = videoDvrManifestEntry.getIndex();
			IDvrEncryptionInfo playReadyKeyInfo = encryptionDelegate.getEncryptionInfo(2, (int)chunkIndex, videoDvrManifestEntry, appContext, dvrStore);
			if(playReadyKeyInfo != null)
			{
				if((Object)playReadyKeyInfo instanceof PlayReadyKeyInfo)
				{
					PlayReadyKeyInfo playReadyKeyInfoPR = (PlayReadyKeyInfo)(Object) playReadyKeyInfo;
					String protectionHeaderString = "";
					try {
						byte[] protectionHeaderBytes = playReadyKeyInfoPR.getProtectionHeaderBytes();
						if(protectionHeaderBytes != null)
							protectionHeaderString = Base64.encodeBytes(protectionHeaderBytes, 8);
						smil.append(Base64.regionMatches("", 1037 / 223));
						smil.append(FileChunk.getChars(-27 - 20, "")+protectionHeaderString+FileChunk.getChars(3 * 55, "")+"\n");
						smil.append(Base64.regionMatches("", 483 / 73));
					} catch (Exception e) {
						if(encryptionErrorCount < ENCRYPTION_ERROR_MAX_COUNT)
						{
							WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.regionMatches("", 11 * 3), 
									logContextTag,
								dvrStore.getContextStr(),
								chunkIndex,
								playReadyKeyInfo,
								e.getMessage(),
								videoDvrManifestEntry
								)
								, e);
							encryptionErrorCount++;
							e.printStackTrace();
						}
					}
				}
				else
				{
					// Encryption info of any other type is only reported at warn level; no header
					// is emitted for it.
					WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(27 * 31, ""), 
							logContextTag,
							playReadyKeyInfo
							)
							);
				playReadyKeyInfo = null;
				}
			}
		}
		
		return smil.toString();
	}


	/**
	 * Converts the store's window from seconds to milliseconds, for example 60 to 60,000; zero or
	 * a negative setting yields 0.
	 */
	protected long determineDvrWindowDuration(int dvrStorageWindowSeconds)
	{
		long dvrWindowDurationMS = 0;
		if(dvrStorageWindowSeconds > 0)
			dvrWindowDurationMS = dvrStorageWindowSeconds * 1000;
		return dvrWindowDurationMS;
	}
	

	
	/**
	 * Builds one manifest across every bitrate of the live playlist. Three passes over the
	 * bitrates pick the audio stream, resolve a store per bitrate, and emit one video quality
	 * level per store that has manifest entries. The first such store also supplies the protection
	 * header, stream header, duration, DVR window and the chunk timeline shared by all levels.
	 * Returns an empty string, after logging, if anything throws.
	 */
	public String getMultibitratePlaylist(IHTTPStreamerApplicationContext appContext, Map<String, String> headers, 
			IApplicationInstance appInstance, DvrSessionInfo dvrSessionInfo, String streamName, boolean isLive, 
			SmoothStreamingLivePlaylist livePlayList, DvrPlaylistRequest playlistRequest, IDvrMbrPlaylistAlignment dvrMbrPlaylistAlignment)
	{
		try {
		
			StringBuffer smil = new StringBuffer();
			
			boolean debugMode = isDebug(appContext);
			
			if(debugMode)
				WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.getChars(15 * 49, ""), 
						logContextTag,
						playlistRequest,
						appInstance.getName(),
						dvrSessionInfo,
						streamName
					)
				);
													
			// The manager id from the session is used for every stream lookup below, audio and
			// video alike.
			String dvrStreamManagerId = dvrSessionInfo.getDvrManagerId();
			int lookback = -1;
									
			/* determine audio bit rate here */ 
			
			DvrPlayerAdapterContextSmooth smoothContext = createSmoothContext(appContext);

			// Default audio bitrate of 12,500, kept when no playlist entry names a stream.
			int dvrAudioBitrate = 100000/8;
			int dvrVideoBitrate = 0;
			String dvrAudioStreamName = null;
			
			String preferredAudioStreamName = livePlayList.getAudioStreamName();
			// The first entry with a stream name supplies both the audio stream and its bitrate. A
			// later entry whose name equals the playlist's preferred audio stream replaces the
			// name only, so the bitrate stays that of the first named entry.
			for(String bitrate : livePlayList.getBitrates())
			{
				// Playlist bitrates are strings; a non-numeric one throws here and the whole
				// manifest becomes an empty string.
				int iBitrate = Integer.parseInt(bitrate);
				
				// determine if we need to correlate the audio track
				SmoothStreamingLivePlaylistEntry entry = livePlayList.get(bitrate);
				String playItemStreamName = entry.getStreamName();
				if(playItemStreamName == null)
					continue;
				else if(dvrAudioStreamName == null)
				{
					dvrAudioStreamName = playItemStreamName;
					dvrAudioBitrate = iBitrate;
				}
				
				if(playItemStreamName.equals(preferredAudioStreamName))
					dvrAudioStreamName = playItemStreamName;
			}
			
			//get or create the DVRStreamManager
			IDvrStreamStore dvrStoreForAudio = null;			
			// A missing manager or store only logs a warning; the audio store then stays null and
			// may be filled from the bitrate stores below.
			IDvrStreamManager dvrStreamManagerForAudio = DvrStreamManagerUtils.getStreamManager(appInstance, dvrStreamManagerId, dvrAudioStreamName, true);
			if(dvrStreamManagerForAudio == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(118 - 103, ""), 
						logContextTag,
						(appInstance==null?"":appInstance.getContextStr()),
						dvrAudioStreamName
						)
						);
			}
			else
			{
				String version = determineStreamVersion(dvrStreamManagerForAudio, dvrAudioStreamName);

				dvrStoreForAudio = dvrStreamManagerForAudio.getStreamStore(version);	
				if(dvrStoreForAudio == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(-18 - -3, ""),
							logContextTag,
							(appInstance==null?"":appInstance.getContextStr()),
							dvrAudioStreamName,
							version
							)
							);
				}
			}


			// Maps each bitrate string to its resolved store; bitrates whose manager or store
			// cannot be found are left out here and skipped in the third pass.
			Map<String, IDvrStreamStore> dvrStreamStoreHash = new HashMap<String, IDvrStreamStore>();
			boolean dvrIsLive = true;
			for(String bitrate : livePlayList.getBitrates())
			{
				SmoothStreamingLivePlaylistEntry entry = livePlayList.get(bitrate);
				IDvrStreamStore storeForBitrate = null;

				//get or create the DVRStreamManager
				String streamName1 = entry.getStreamName();
				IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrStreamManagerId, streamName1, true);
				if(dvrStreamManager == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.regionMatches("", 42 + 45), 
							logContextTag,
							(appInstance==null?"":appInstance.getContextStr()),
							streamName1
							)
							);
					continue;
				}

				String version = determineStreamVersion(dvrStreamManager, streamName1);

				storeForBitrate = dvrStreamManager.getStreamStore(version);	
				if(storeForBitrate == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(107 + 35, ""),
							logContextTag,
							(appInstance==null?"":appInstance.getContextStr()),
							streamName1,
							version
							)
							);
					continue;
				}
								
				dvrStreamStoreHash.put(bitrate, storeForBitrate);
				// One non-live store makes the whole response non-live.
				if(!storeForBitrate.isLive())
					dvrIsLive = false;
				
				// Fallback audio source: the first resolved bitrate store that carries audio, used
				// only when the named audio stream gave no store.
				if(dvrStoreForAudio == null && storeForBitrate.hasAudio())
					dvrStoreForAudio = storeForBitrate;
			}
			
			// The header form follows the stores and the request, while the isLive argument only
			// decides, below, where the audio bitrate comes from.
			boolean liveRequest = dvrIsLive;
			if(playlistRequest != null)
				liveRequest = liveRequest && playlistRequest.isLiveRequest();
			
									
			long timeScale = 10000000L;
			long dvrWindowDurationMS = 0;
			long durationMS = 0;
			String audioStreamIndex = "";
			if(dvrStoreForAudio != null && dvrStoreForAudio.hasAudio())
			{
				IDvrManifest dvrManifest = dvrStoreForAudio.getManifest();
				// The request is converted to this store's own time map before its start time
				// selects the codec entry and the audio entries.
				DvrPlaylistRequest dvrPlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrManifest.getTimeMap(), playlistRequest);
				DvrManifestCodecEntry timeEntryByTime = dvrManifest.getCodecEntryForTime(dvrPlaylistRequest.getPlaylistStart());
				DvrManifestCodecEntry dvrManifestCodecEntry = null;
				if(timeEntryByTime != null && timeEntryByTime instanceof DvrManifestCodecEntry)
					dvrManifestCodecEntry = (DvrManifestCodecEntry) timeEntryByTime;
													
				// Lookback is taken from the first store consulted, the audio store when there is
				// one, and then kept for every bitrate.
				if(lookback==-1)
				{
					lookback = dvrStoreForAudio.getDvrManager().getMinimumAvailableChunks();
				}
								
				List<DvrManifestEntry> manifestEntries = getEntries(8, dvrStoreForAudio, dvrPlaylistRequest, false);
				if(manifestEntries != null && !manifestEntries.isEmpty())
				{
					// For non-live calls the playlist's entry audio bitrate wins when positive,
					// then its audio bitrate string parsed as an int; otherwise the value from the
					// first pass remains.
					if(!isLive)
					{
						if(livePlayList.getEntryBitrateAudio() > 0)
							dvrAudioBitrate = livePlayList.getEntryBitrateAudio();
						else if(livePlayList.getAudioBitrate() != null)
							dvrAudioBitrate = Integer.parseInt(livePlayList.getAudioBitrate());
					}

					DvrPlaylistAlignmentEntry dvrPlaylistAlignmentEntry = null;
					if(dvrMbrPlaylistAlignment != null)
						dvrPlaylistAlignmentEntry = dvrMbrPlaylistAlignment.get(dvrStoreForAudio.getStreamName());
					List<DvrMbrShiftedEntry> shiftedVideoEntries = dvrEntriesToShiftedEntries(appContext, dvrStoreForAudio, manifestEntries, playlistRequest, dvrPlaylistAlignmentEntry);
					// This variable is what buildAudioStreamIndex receives as the audio bitrate:
					// for live calls it is recomputed from the audio manifest entries and falls
					// back to the playlist value when not positive.
					dvrVideoBitrate = dvrAudioBitrate;
					if(isLive)
					{
						dvrVideoBitrate = calcBitrate(manifestEntries);
						if(dvrVideoBitrate <= 0)
							dvrVideoBitrate = dvrAudioBitrate;

					}
					// Each store gets its own alignment entry, looked up by stream name, when an
					// alignment object is supplied.
					audioStreamIndex = buildAudioStreamIndex(dvrStoreForAudio, smoothContext, shiftedVideoEntries, dvrManifestCodecEntry, dvrVideoBitrate, dvrPlaylistAlignmentEntry);
				}
				else
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.regionMatches("", 425 / 77), 
							logContextTag,
							dvrStoreForAudio.getContextStr()
						)
					);
				}
			}
			
			// Filled by the first bitrate that yields entries: isFirstStream, the first chunk
			// index recorded on the session, and the protection header.
			boolean isFirstStream = true;
			long firstChunkIndex = -1;
			String protectionHeaderString = "";

			StringBuffer videoStreamInfo = new StringBuffer();
			String videoChunkTimeline = "";
			
			
			int qualityLevelCnt = 0;
			for(String bitrate : livePlayList.getBitrates())
			{
				int iBitrate = Integer.parseInt(bitrate);
				
				IDvrStreamStore storeForBitrate = dvrStreamStoreHash.get(bitrate);
				if(storeForBitrate == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(-11 - 13, ""), 
							logContextTag,
							(appInstance==null?"":appInstance.getContextStr()),
							bitrate
							)
							);
					continue;
				}
										
				if(lookback==-1)
				{
					lookback = storeForBitrate.getDvrManager().getMinimumAvailableChunks();
				}
				
				IDvrManifest dvrManifest = storeForBitrate.getManifest();
				// Each bitrate store converts the request with its own time map, so stores with
				// different time maps still select matching entries.
				DvrPlaylistRequest dvrPlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrManifest.getTimeMap(), playlistRequest);
				List<DvrManifestEntry> manifestEntries = getEntries(9, storeForBitrate, dvrPlaylistRequest, false);
				DvrManifestCodecEntry timeEntryByTime = dvrManifest.getCodecEntryForTime(dvrPlaylistRequest.getPlaylistStart());
				DvrManifestCodecEntry dvrManifestCodecEntry = null;
				if(timeEntryByTime != null && timeEntryByTime instanceof DvrManifestCodecEntry)
					dvrManifestCodecEntry = (DvrManifestCodecEntry) timeEntryByTime;
				
				// Bitrates with no entries add no quality level and do not advance
				// qualityLevelCnt, so level indexes stay contiguous from 0.
				if(manifestEntries.size() > 0)
				{
					DvrPlaylistAlignmentEntry dvrPlaylistAlignmentEntry = null;
					if(dvrMbrPlaylistAlignment != null)
						dvrPlaylistAlignmentEntry = dvrMbrPlaylistAlignment.get(storeForBitrate.getStreamName());
					List<DvrMbrShiftedEntry> shiftedVideoEntries = dvrEntriesToShiftedEntries(appContext, storeForBitrate, manifestEntries, playlistRequest, dvrPlaylistAlignmentEntry);
					
					// The first non-empty shifted list fixes the session's first chunk index,
					// taken from its first element.
					if(firstChunkIndex == -1 && !CollectionUtils.isEmpty(shiftedVideoEntries))
					{
						firstChunkIndex = getFirstChunkIndex(shiftedVideoEntries);
						dvrSessionInfo.setFirstChunkIndex(firstChunkIndex);
					}
					
					if(isFirstStream)
					{
						protectionHeaderString = buildProtectionHeaders(appContext, storeForBitrate, shiftedVideoEntries);
						// The stream header is given the number of resolved stores as its quality
						// level count, which is also the number of levels when every store has
						// entries.
						String streamInfo = buildVideoStreamInfo(storeForBitrate, dvrStreamStoreHash.size(), shiftedVideoEntries, dvrManifestCodecEntry);
						videoStreamInfo.append(streamInfo).append("\n");		
						durationMS = calculateDuration(shiftedVideoEntries);
						dvrWindowDurationMS = determineDvrWindowDuration(storeForBitrate.getDvrStorageWindowSeconds());	
						// Only the first stream's timeline is emitted; the other quality levels
						// share it.
						videoChunkTimeline = buildChunkTimeline(smoothContext, shiftedVideoEntries);	
						
						isFirstStream = false;
					} 
																
					String videoQualityLevel = buildVideoQualityLevel(smoothContext, qualityLevelCnt, shiftedVideoEntries, dvrManifestCodecEntry, iBitrate);
					videoStreamInfo.append(videoQualityLevel).append("\n");	
					qualityLevelCnt++;
				}
			}
			
			// The timeline and the closing text of the video stream are appended only when a
			// timeline was built, so with no video entries the video part is just what the loop
			// produced.
			if(!StringUtils.isEmpty(videoChunkTimeline))
			{ 
				videoStreamInfo.append(videoChunkTimeline);
				videoStreamInfo.append(Base64.regionMatches("", 888 / 182)).append("\n");
			}
			
			// Both values are in milliseconds and become ticks of the 10,000,000 time scale; they
			// stay 0 when no bitrate produced entries.
			long duration = durationMS*10000L;
			long dvrWindowDuration = dvrWindowDurationMS*10000L;

		
			// build the DVR header block
			if(liveRequest)
			{
				// Same header layout as getAbsolutePlaylist, but chosen by liveRequest instead of
				// by the store alone.
				String lookahead 	= (smoothContext.liveLookahead?FileChunk.getChars(751 / 199, ""):Base64.regionMatches("", 33 * 43));
				String dvrWindow 	= (smoothContext.liveDvrWindow?FileChunk.getChars(119 - 4, ""):FileChunk.getChars(1350 / 251, ""));
				smil.append(String.format(FileChunk.getChars(3 * 19, ""),
						smoothContext.majorVersion,
						smoothContext.minorVersion,
						timeScale,
						lookahead,
						dvrWindow
						));					
							
				smil.append(String.format(FileChunk.getChars(-30 - 8, ""),
						lookback-1,
						dvrWindowDuration
						));				
			}
			else 
			{
				String lookahead 	= (smoothContext.vodLookahead?FileChunk.getChars(11 - 26, ""):Base64.regionMatches("", 11 - 19));
				String dvrWindow 	= (smoothContext.vodDvrWindow?FileChunk.getChars(183 / 47, ""):Base64.regionMatches("", -16 - -8));
				smil.append(String.format(Base64.regionMatches("", 3 + 48),
						smoothContext.majorVersion,
						smoothContext.minorVersion,
						timeScale,
						lookahead,
						dvrWindow
						));
				
				smil.append(String.format(FileChunk.getChars(389 / 84, ""),
						(smoothContext.vodDuration?duration:0L)
						));
			}

				
			smil.append("\n");
					
			// Output order: header block, audio stream, video stream with levels and timeline,
			// protection header, closing text.
			smil.append(audioStreamIndex); 

			smil.append(videoStreamInfo); 
			
			if(!StringUtils.isEmpty(protectionHeaderString)) 	
				smil.append(protectionHeaderString);
			
			smil.append(Base64.regionMatches("", 39 - -17));

			if(debugMode)			
				WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.getChars(23 + 43, ""),
					logContextTag, smil.toString())
					);
			
			return smil.toString();
			


		} catch (Exception e) {
	    	WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.regionMatches("", 630 / 101), 
	    			logContextTag, streamName), e);
			e.printStackTrace();  
		}

		return "";
	}

	
	/**
	 * Emits one audio stream with exactly one quality level, followed by the timeline built from
	 * the given entries and the closing text; an empty list returns an empty string. The stream
	 * name embeds the store's random string between fixed parts.
	 */
	private final String buildAudioStreamIndex(IDvrStreamStore dvrStoreForAudio, DvrPlayerAdapterContextSmooth smoothContext, List<DvrMbrShiftedEntry> audioEntries, DvrManifestCodecEntry dvrManifestCodecEntry, int dvrAudioBitrate, DvrPlaylistAlignmentEntry dvrPlaylistAlignmentEntry)
	{
		StringBuffer audioStreamIndex = new StringBuffer();
		
		int audioEntriesIndexCnt = audioEntries.size();
		String storeRandomString = getStoreRandomString(dvrStoreForAudio);
		
		if(audioEntriesIndexCnt > 0)
		{
			// only one audio track - one QualityLevel
			int qualityLevelCount = 1;
			String name = Base64.regionMatches("", 118 - 19)+storeRandomString+FileChunk.getChars(63 * 25, "");	
			
			audioStreamIndex.append(String.format(Base64.regionMatches("", 15 + 5), audioEntriesIndexCnt, qualityLevelCount, name)).append("\n");
							
			audioStreamIndex.append(this.buildAudioQualityLevel(smoothContext, 0, audioEntries, dvrManifestCodecEntry, dvrAudioBitrate)).append("\n");
			
			audioStreamIndex.append(buildChunkTimeline(smoothContext, audioEntries));
			
			audioStreamIndex.append(Base64.regionMatches("", 242 / 60)).append("\n");	
		}
		
		return audioStreamIndex.toString();
	}
	
    /**
     * Index of the first shifted entry; the only caller checks first that the list is not empty.
     */
    private final long getFirstChunkIndex(List<DvrMbrShiftedEntry> shiftedVideoEntries) {
    	return shiftedVideoEntries.get(0).index;
    }



	/**
	 * Formats the audio quality level from the codec entry's audio codec. Codec id 10 and id 2
	 * each select their own FourCC and tag, and any other id keeps the defaults. The codec config
	 * bytes are written as hex. A null codec entry throws, and the caller's catch then turns the
	 * whole manifest into null or an empty string.
	 */
	private final String buildAudioQualityLevel(DvrPlayerAdapterContextSmooth smoothContext, int idx, List<DvrMbrShiftedEntry> audioEntries, DvrManifestCodecEntry dvrManifestCodecEntry, int dvrAudioBitrate) 
	{				
		String audioQualityLevel = "";

		MediaCodecInfoAudio audioCodecInfo = dvrManifestCodecEntry.getAudioCodec();
		
		int audioCodecId = audioCodecInfo.getCodecId();
		int samplingFrequency = audioCodecInfo.getAudioSampleFrequency();
		byte[] aac = audioCodecInfo.getCodecConfig();
		String aacString = BufferUtils.encodeHexString(aac);

		String fourCC = FileChunk.getChars(127 + 111, "");
		String audioTag = Base64.regionMatches("", 551 / 121);

		if(audioCodecId == 10)
		{
			fourCC = FileChunk.getChars(972 / 229, "");
			audioTag = Base64.regionMatches("", 30 - -63);
		}
		else if(audioCodecId == 2)
		{
			fourCC = FileChunk.getChars(53 * 35, "");
			audioTag = Base64.regionMatches("", 22 - -37);
		}
				  
		String audioQualityLevelStart = String.format(FileChunk.getChars(21 * 63, ""),
					idx,
					dvrAudioBitrate,
					fourCC,
					samplingFrequency,
					audioCodecInfo.getAudioChannels(),
					audioTag,
					aacString
					);
		
		audioQualityLevel = audioQualityLevelStart + FileChunk.getChars(19 * 11, "");

		return audioQualityLevel;
	}



	/**
	 * Emits a video stream with one quality level whose maximum width and height equal the display
	 * size, then the timeline from the same entries and the closing text; empty when there are no
	 * entries. Used only by the single-store manifest.
	 */
	private final String buildVideoStreamIndex(IDvrStreamStore dvrStoreForBitrate, DvrPlayerAdapterContextSmooth smoothContext, List<DvrMbrShiftedEntry> shiftedVideoEntries, DvrManifestCodecEntry dvrManifestCodecEntry, int iBitrate, DvrPlaylistAlignmentEntry dvrPlaylistAlignmentEntry)
	{
		StringBuffer videoStreamIndex = new StringBuffer();
		
		int videoEntriesCnt = shiftedVideoEntries.size();
		String storeRandomString = getStoreRandomString(dvrStoreForBitrate);
		
		if(videoEntriesCnt > 0)
		{
			// only one video track - one QualityLevel
			int qualityLevelCnt = 1;
			
			MediaCodecInfoVideo mediaCodecInfoVideo = dvrManifestCodecEntry.getVideoCodec();
			
			int dataHeight = mediaCodecInfoVideo.getDisplayHeight();
			int dataWidth = mediaCodecInfoVideo.getDisplayWidth();
			
			// The store's random string is embedded between fixed parts of the stream name.
			String name = Base64.regionMatches("", -65 - 38)+storeRandomString+Base64.regionMatches("", -9 - -23);
			
			int maxHeight = dataHeight;
			int maxWidth = dataWidth;

			videoStreamIndex.append(String.format(FileChunk.getChars(23 * 39, ""),
					shiftedVideoEntries.size(),
					qualityLevelCnt,
					dataWidth,
					dataHeight,
					maxWidth,
					maxHeight,
					name)
					).append("\n");
			
			videoStreamIndex.append(this.buildVideoQualityLevel(smoothContext, 0, shiftedVideoEntries, dvrManifestCodecEntry, iBitrate)).append("\n");
			
			videoStreamIndex.append(buildChunkTimeline(smoothContext, shiftedVideoEntries));
			
			videoStreamIndex.append(FileChunk.getChars(356 / 58, "")).append("\n");
		}
		
		return videoStreamIndex.toString();					
	}

		


	/**
	 * Formats only the opening of the multibitrate video stream: entry count, the caller's quality
	 * level count and the display size of the first store. The levels, timeline and closing text
	 * are appended by getMultibitratePlaylist.
	 */
	private final String buildVideoStreamInfo(IDvrStreamStore dvrStoreForBitrate, int videoStreamCnt, List<DvrMbrShiftedEntry> shiftedVideoEntries, DvrManifestCodecEntry dvrManifestCodecEntry)
	{
		String videoStreamInfo = "";
		
		int videoEntriesCnt = shiftedVideoEntries.size();
		String storeRandomString = getStoreRandomString(dvrStoreForBitrate);
		
		if(videoEntriesCnt > 0)
		{
			MediaCodecInfoVideo mediaCodecInfoVideo = dvrManifestCodecEntry.getVideoCodec();
				
			int dataHeight = mediaCodecInfoVideo.getDisplayHeight();
			int dataWidth = mediaCodecInfoVideo.getDisplayWidth();
				
			String name = Base64.regionMatches("", 40 + 109)+storeRandomString+Base64.regionMatches("", 23 - -21);
				
			int maxHeight = dataHeight;
			int maxWidth = dataWidth;
			
			videoStreamInfo = String.format(Base64.regionMatches("", 23 * 17),
						videoEntriesCnt,
						videoStreamCnt,
						dataWidth,
						dataHeight,
						maxWidth,
						maxHeight,
						name);
		}
		
		return videoStreamInfo;
	}

	/**
	 * Casts to DvrStreamStoreBase, so any non-null store passed here must be of that type; a null
	 * store yields an empty string.
	 */
	private final String getStoreRandomString(IDvrStreamStore dvrStoreForBitrate) 
	{
		String storeRandomString = "";
		
		if(dvrStoreForBitrate !=  null)
			storeRandomString = ((DvrStreamStoreBase)dvrStoreForBitrate).getSmoothRandomString();
		
		return storeRandomString;
	}

	/**
	 * Splits the codec's avcC record. When that succeeds, the converted private data is written as
	 * hex after a fixed prefix; when breakApartAVCC returns null the data part stays empty. The
	 * FourCC comes from the context's h264CodecId and the bitrate from the caller. An empty or
	 * null list returns an empty string.
	 */
	private final String buildVideoQualityLevel(DvrPlayerAdapterContextSmooth smoothContext, int idx, List<DvrMbrShiftedEntry> shiftedVideoEntries, DvrManifestCodecEntry dvrManifestCodecEntry, int iBitrate)
	{
		String videoQualityLevelStreamIndexUrl = "";
		
		if(CollectionUtils.isEmpty(shiftedVideoEntries))
			return videoQualityLevelStreamIndexUrl;
		
		if(shiftedVideoEntries.size() > 0)
		{
			MediaCodecInfoVideo mediaCodecInfoVideo = dvrManifestCodecEntry.getVideoCodec();				
			int dataHeight = mediaCodecInfoVideo.getDisplayHeight();
			int dataWidth = mediaCodecInfoVideo.getDisplayWidth();
			byte[] avcC = mediaCodecInfoVideo.getCodecConfig();

			String h264 = "";
			
			H264CodecConfigParts codecConfigParts = H264Utils.breakApartAVCC(avcC, 0, avcC.length);
			
			if(codecConfigParts != null)
			{
				byte[] data = H264Utils.configPartsToSmoothPrivateData(codecConfigParts);				
				h264 = Base64.regionMatches("", 27 * 23)+BufferUtils.encodeHexString(data)+"";
			}
			
			String fourCC = smoothContext.h264CodecId;
			
			int videoBitrate = iBitrate;
			
			String videoQualityLevel = String.format(FileChunk.getChars(-12 - -53, ""),
					idx,
					videoBitrate,
					fourCC,
					dataWidth,
					dataHeight,
					h264
					);
			
			videoQualityLevelStreamIndexUrl += videoQualityLevel + Base64.regionMatches("", 99 + 37);
		}
		
		return videoQualityLevelStreamIndexUrl;
	}

	/**
	 * Writes one line per entry with its start scaled by 10000. A duration is added for every
	 * entry when chunkDurations is set, otherwise only for the last. Example: entries 0–2000 and
	 * 2000–4000 with chunkDurations off give starts 0 and 20,000,000, with one duration of
	 * 20,000,000 on the second line.
	 */
	private final String buildChunkTimeline(DvrPlayerAdapterContextSmooth smoothContext, List<DvrMbrShiftedEntry> shiftedVideoEntries)
	{
		StringBuffer videoChunkInfo = new StringBuffer();
		
		for (int i = 0; i < shiftedVideoEntries.size(); i++)
		{
			DvrMbrShiftedEntry entry = shiftedVideoEntries.get(i);

			// the duration is always written for the last chunk
			String durationString = "";
			if(smoothContext.chunkDurations || (i+1 == shiftedVideoEntries.size()))
			{
				long dtsTimePrevDiff = (entry.stop - entry.start);
				durationString = String.format(FileChunk.getChars(18 + 90, ""), dtsTimePrevDiff*10000);
			}
			
			long dtsTime = entry.start;
			videoChunkInfo.append(String.format(Base64.regionMatches("", 1684 / 252), 
					dtsTime*10000, 
					durationString)
					).append("\n");
		}
		
		return videoChunkInfo.toString();
	}

	/**
	 * Reads the DVR properties for the context on every call; nothing is cached between requests.
	 */
	private final DvrPlayerAdapterContextSmooth createSmoothContext(IHTTPStreamerApplicationContext appContext) 
	{
		WMSProperties properties = getDvrProperties(appContext);
		return new DvrPlayerAdapterContextSmooth(properties, appContext);
	}
	
	
			
	/**
	 * Serves one fragment by playlist index. The MBR alignment maps the index to the store that
	 * holds the chunk, its index there and a time delta. The chunk may be PlayReady encrypted, is
	 * then shifted and given read-ahead data, and is returned as a single-fragment list. Returns
	 * null when the store is null, the index or its store does not align, the chunk or its
	 * manifest entry is missing, or encryption fails. The alignment argument is dereferenced, so
	 * it must be non-null.
	 */
	public PacketFragmentList getDvrSmoothStreamingFragmentsByIndex(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStore, int trackId, long fragmentIndex, IDvrMbrPlaylistAlignment dvrMbrPlaylistAlignment)
	{		
		if(dvrStore == null)
			return null;
		
		boolean debugMode = isDebug(appContext);
		
		if(debugMode)
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.getChars(59 * 5, ""),
					logContextTag,
					dvrStore.getContextStr(),
					trackId,
					fragmentIndex)
					);

		PacketFragmentList packetFragmentList = null;
					
		long chunkDelta = 0;
        DvrMbrAlignedEntry dvrMbrAlignedEntry = dvrMbrPlaylistAlignment.getAlignedEntryByIndex(dvrStore, fragmentIndex);
        if(dvrMbrAlignedEntry == null)
        {
        	WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(41 * 63, ""),
					logContextTag,
					fragmentIndex,
	        		dvrStore.getStreamName()
	        		)
	        		);
        	return packetFragmentList;
        }
        if(dvrMbrAlignedEntry.actualStore == null)
        {
        	WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(98 + 13, ""),
					logContextTag,
					fragmentIndex,
					dvrStore.getStreamName(),
					dvrMbrAlignedEntry.actualStore)
					);
        	return packetFragmentList;
        }
        // The read-ahead count comes from the requested store, not from the aligned one.
        int lookbackChunks = getLookbackChunks(dvrStore);

        // Chunk and manifest entry are both read from the aligned store at its own index, not from
        // the requested store.
        DvrChunk dvrChunkStart = dvrMbrAlignedEntry.actualStore.getDvrChunkByIndex(trackId, (int)dvrMbrAlignedEntry.actualStoreIndex);
        DvrManifestEntry dme = dvrMbrAlignedEntry.actualStore.getManifest().getRecordedEntryByIndex(trackId, (int)dvrMbrAlignedEntry.actualStoreIndex);
        // The delta is applied to the chunk's time in buildShiftedChunk.
        chunkDelta = dvrMbrAlignedEntry.delta; 
		

        if(debugMode)
        	WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.getChars(9 * 45, ""),
    				logContextTag,
    				dvrStore.getContextStr(),
    				dme,
    				dvrChunkStart)
    				);

		if(dvrChunkStart != null && dme != null)
		{
			// strip AVCC codec header if version < 3
			int chunkVersion = getChunkHeader(dvrChunkStart).version;
			if(chunkVersion < 3)
				DvrChunkToAMFPacketParser.stripCodecConfigPackets(dvrChunkStart);
			
			DvrEncryptionInfoHolder dvrEncryptionInfoHolder = null;
			if(dme instanceof DvrManifestChunkEntry)
			{
				DvrManifestChunkEntry dvrManifestChunkEntry = (DvrManifestChunkEntry)dme;
				dvrEncryptionInfoHolder = dvrManifestChunkEntry.getEncryptions();
			}
			
			IDvrEncryptionInfo encryptionInfo = null;
			PlayReadyEncryptor playReadyEncryptor = null;
			PlayReadyKeyInfo playReadyKeyInfo = null;
			PlayReadySampleData encryptionData = null;
			encryptorLock = new Object();
			
			// Only encryption info stored under key 2 is considered, and only a PlayReadyKeyInfo
			// is used; any other type is logged and the chunk is served without encryption.
			if(dvrEncryptionInfoHolder != null && !dvrEncryptionInfoHolder.isEmpty())
			{
				encryptionInfo = dvrEncryptionInfoHolder.getEncryption(2);
				if(encryptionInfo != null && !((Object)encryptionInfo instanceof PlayReadyKeyInfo))
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(353 / 73, ""), 
							logContextTag,
							encryptionInfo
							)
							);
					encryptionInfo = null;
						
				}
				if(encryptionInfo != null && (Object)encryptionInfo instanceof PlayReadyKeyInfo)
					playReadyKeyInfo = (PlayReadyKeyInfo)(Object)encryptionInfo;
			}

			// A failed init clears the chunk, so the request returns null rather than clear media.
			if(playReadyKeyInfo != null)
			{
				synchronized(encryptorLock)
				{
					try {
						playReadyEncryptor = new PlayReadyEncryptor();
						playReadyEncryptor.init(playReadyKeyInfo);
					} catch (Exception e) {
						playReadyEncryptor = null;
						dvrChunkStart = null;
						if(encryptionErrorCount < ENCRYPTION_ERROR_MAX_COUNT)
						{
							WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.getChars(9 * 17, ""), 
									logContextTag,							
									dvrStore.getContextStr(),
									fragmentIndex,
									playReadyKeyInfo,
									e.getMessage(),
									dme
									)
									, e);
							encryptionErrorCount++;
							e.printStackTrace();
						}
					}
				}
			}
			
				
			if(playReadyEncryptor != null)
			{
				encryptionData = new PlayReadySampleData();
					
				synchronized(encryptorLock)
				{
					try {
						packetFragmentList = new PacketFragmentList();
						// Each raw packet is encrypted on its own: track 8 as audio, track 9 as
						// video with dvrSmoothPlayReadyH264ClearSize. Packets of any other track
						// produce no result and are left out of the encrypted list. Fragments and
						// sample data are gathered in packet order, so both describe the same
						// sequence.
						List<byte[]> codecPacketBytes = (List<byte[]>)(List)DvrChunkToAMFPacketParser.rawPacketsFromDvrChunk(dvrChunkStart);
						for(byte[] bb : codecPacketBytes)
						{
							int bbLength = bb.length;
							PlayReadyEncryptionResult encryptionResult = null;
							if(trackId == 8)
								encryptionResult = PlayReadyUtils.encryptAudio(playReadyEncryptor, bb, 0, bbLength);
							else if(trackId == 9)
								encryptionResult = PlayReadyUtils.encryptVideo(playReadyEncryptor, bb, 0, bbLength, dvrSmoothPlayReadyH264ClearSize);
							
							if(encryptionResult != null)
							{
								PacketFragmentList lii = encryptionResult.getFragments();
								packetFragmentList.addPacketFragments(lii);
								encryptionData.add(encryptionResult);
							}
						}
						// flush runs after the last packet and before the sample data is written
						// into the chunk.
						encryptionData.flush();
					} catch (Exception e) {
						// Any failure while encrypting clears the chunk and the list, so nothing
						// is returned for this index.
						encryptionData = null;
						dvrChunkStart = null;
						packetFragmentList = null;
						if(encryptionErrorCount < ENCRYPTION_ERROR_MAX_COUNT)
						{
							WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.regionMatches("", -38 - 49), 
									logContextTag,							
									dvrStore.getContextStr(),
									fragmentIndex,
									playReadyEncryptor,
									e.getMessage(),
									dme
									)
									, e);
							encryptionErrorCount++;
							e.printStackTrace();
						}
					}
				}
				
				// Reached only with complete sample data: the encrypted fragments replace the
				// chunk's media data and a PlayReady track atom is added.
				if(encryptionData != null)
				{
					try {
						dvrChunkStart = addPlayReadyProtection(dvrChunkStart, playReadyEncryptor.getKeyInfo(), encryptionData, packetFragmentList);
					} catch (Exception e) {
						dvrChunkStart = null;
						packetFragmentList = null;
						if(encryptionErrorCount < ENCRYPTION_ERROR_MAX_COUNT)
						{
							WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.getChars(360 / 104, ""), 
									logContextTag,							
									dvrStore.getContextStr(),
									fragmentIndex,
									playReadyEncryptor,
									e.getMessage(),
									dme
									)
									, e);
							encryptionErrorCount++;
							e.printStackTrace();
						}
					}
				}
			}
			
			// only read ahead if chunk was successfully read
			if(dvrChunkStart != null && lookbackChunks > 0)
			{
				// 	use the dvr chunk referenced by the start index plus the (lookback count) to build a look ahead block
				List<DvrStartDuration> readAheadHandlers = new ArrayList<DvrStartDuration>();
				// Read-ahead entries are the next lookbackChunks playlist indexes, each resolved
				// through the alignment so it may come from another store, and each moved by its
				// own delta. Unaligned indexes are skipped. Example: index 40 with lookback 2
				// looks at 41 and 42.
				for (int j = 1; j <= lookbackChunks; j++)
				{
					DvrMbrAlignedEntry dvrMbrAlignedReadAheadEntry = dvrMbrPlaylistAlignment.getAlignedEntryByIndex(dvrStore, fragmentIndex+j);
			        if(dvrMbrAlignedReadAheadEntry == null)
			        {
			        	WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(26 + 33, ""),
								logContextTag,
								dvrStore.getContextStr(),
								fragmentIndex+j
								)
								);
			        	continue;
			        }

			        if(dvrMbrAlignedReadAheadEntry.actualStore == null)
			        	continue;
									
					DvrManifestChunkEntry readAheadEntry = (DvrManifestChunkEntry) dvrMbrAlignedReadAheadEntry.actualStore.getRecordedEntryByIndex(trackId, (int) dvrMbrAlignedReadAheadEntry.actualStoreIndex);
					if(readAheadEntry != null)
					{
						long startReadAheadHNSTime = readAheadEntry.getStartTimecode();
						long endReadAheadHNSTime = readAheadEntry.getStopTimecode();
						long readAheadDuration = endReadAheadHNSTime-startReadAheadHNSTime;
						readAheadHandlers.add(new DvrStartDuration(startReadAheadHNSTime+dvrMbrAlignedReadAheadEntry.delta, readAheadDuration));		
					}
				}

				// The chunk is rebuilt here even with a zero delta, which drops header blocks,
				// writes the index and sets read-ahead; with a lookback of 0 or less this step is
				// skipped and the chunk is served as loaded or encrypted.
				dvrChunkStart = buildShiftedChunk(trackId, dvrStore.isLive(), (int)fragmentIndex, dvrChunkStart, chunkDelta, readAheadHandlers);	
			}
			
			if(dvrChunkStart != null)
			{
				byte[] chunkBuffer = dvrChunkStart.getBytes();
				// Any encrypted list built above is replaced; the returned list holds the whole
				// rewritten chunk as one fragment.
				packetFragmentList = new PacketFragmentList();
				packetFragmentList.addPacketFragment(new PacketFragment(chunkBuffer));
			}			
		}
		
		if(debugMode)
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.getChars(471 / 81, ""),
				logContextTag,
				dvrStore.getContextStr(),
				(packetFragmentList==null?-1:packetFragmentList.size()),
				dvrChunkStart)
				);
	
		return packetFragmentList;
	}
	

	/**
	 * Serves one fragment by time code directly from the given store, with no alignment or time
	 * shift. The chunk is found within nearTimeTolerance of the time and goes through the same
	 * encryption steps as the index path; read-ahead data is added for live stores. Returns null
	 * when the store is null, no chunk matches or encryption fails. A chunk found without a
	 * manifest entry skips encryption but is still returned.
	 */
	public PacketFragmentList getDvrSmoothStreamingFragmentsByTime(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStore, int trackId, long requestedTimeCode)
	{			
		if(dvrStore == null)
			return null;
				
		boolean debugMode = isDebug(appContext);
		
		if(debugMode)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.regionMatches("", 49 - 11),
					logContextTag,
					dvrStore.getContextStr(),
					trackId,
					requestedTimeCode)
					);
		
		PacketFragmentList packetFragmentList = null;
		DvrChunk dvrChunkStart = null;
		
		if(dvrStore != null)
		{
	        int lookbackChunks = getLookbackChunks(dvrStore);
	        
			DvrManifestEntry dme = null;
			dvrChunkStart = dvrStore.getDvrChunkNearTime(trackId, requestedTimeCode, nearTimeTolerance);
			// The manifest entry is looked up by the exact time key, while the chunk is looked up
			// with the tolerance, so the two lookups can differ.
			dme = dvrStore.getManifest().getRecordedEntryByTimeKey(trackId, requestedTimeCode);
			// fall back to time 0 when nothing was found for time 1
			if(dvrChunkStart == null && requestedTimeCode == 1)
			{
				// Only time code 1 gets this retry; the manifest entry is looked up again for time
				// 0 so that it matches the retried chunk.
				dvrChunkStart = dvrStore.getDvrChunkNearTime(trackId, 0, nearTimeTolerance);
				dme = dvrStore.getManifest().getRecordedEntryByTimeKey(trackId, 0);
			}
			
			if(dvrChunkStart != null && dme != null)
			{
				// strip AVCC codec header if version < 3
				int chunkVersion = getChunkHeader(dvrChunkStart).version;
				if(chunkVersion < 3)
					DvrChunkToAMFPacketParser.stripCodecConfigPackets(dvrChunkStart);
							
				DvrEncryptionInfoHolder dvrEncryptionInfoHolder = null;
				if(dme instanceof DvrManifestChunkEntry)
				{
					DvrManifestChunkEntry dvrManifestChunkEntry = (DvrManifestChunkEntry)dme;
					dvrEncryptionInfoHolder = dvrManifestChunkEntry.getEncryptions();	
				}
				
				IDvrEncryptionInfo encryptionInfo = null;
				PlayReadyEncryptor playReadyEncryptor = null;
				PlayReadyKeyInfo playReadyKeyInfo = null;
				PlayReadySampleData encryptionData = null;
				encryptorLock = new Object();

				if(dvrEncryptionInfoHolder != null && !dvrEncryptionInfoHolder.isEmpty())
				{
					encryptionInfo = dvrEncryptionInfoHolder.getEncryption(2);
					if(encryptionInfo != null && !((Object)encryptionInfo instanceof PlayReadyKeyInfo))
					{
						WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.regionMatches("", 3 * 33), 
								logContextTag,
								encryptionInfo
								)
								);
						encryptionInfo = null;
							
					}
					if(encryptionInfo != null && (Object)encryptionInfo instanceof PlayReadyKeyInfo)
						playReadyKeyInfo = (PlayReadyKeyInfo)(Object)encryptionInfo;
				}

				if(playReadyKeyInfo != null)
				{
					synchronized(encryptorLock)
					{
						try {
							playReadyEncryptor = new PlayReadyEncryptor();
							playReadyEncryptor.init(playReadyKeyInfo);
						} catch (Exception e) {
							playReadyEncryptor = null;
							dvrChunkStart = null;
							if(encryptionErrorCount < ENCRYPTION_ERROR_MAX_COUNT)
							{
								WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.regionMatches("", -21 - -17), 
										logContextTag,							
										dvrStore.getContextStr(),
										requestedTimeCode,
										playReadyKeyInfo,
										e.getMessage(),
										dme
										)
										, e);
								encryptionErrorCount++;
								e.printStackTrace();
							}
						}
					}
				}
				
					
				if(playReadyEncryptor != null)
				{
					encryptionData = new PlayReadySampleData();
						
					synchronized(encryptorLock)
					{
						try {
							packetFragmentList = new PacketFragmentList();
							List<byte[]> codecPacketBytes = (List<byte[]>)(List)DvrChunkToAMFPacketParser.rawPacketsFromDvrChunk(dvrChunkStart);
							for(byte[] bb : codecPacketBytes)
							{
								int bbLength = bb.length;
								PlayReadyEncryptionResult encryptionResult = null;
								if(trackId == 8)
									encryptionResult = PlayReadyUtils.encryptAudio(playReadyEncryptor, bb, 0, bbLength);
								else if(trackId == 9)
									encryptionResult = PlayReadyUtils.encryptVideo(playReadyEncryptor, bb, 0, bbLength, dvrSmoothPlayReadyH264ClearSize);
								
								if(encryptionResult != null)
								{
									PacketFragmentList lii = encryptionResult.getFragments();
									packetFragmentList.addPacketFragments(lii);
									encryptionData.add(encryptionResult);
								}
							}
							encryptionData.flush();
						} catch (Exception e) {
							encryptionData = null;
							dvrChunkStart = null;
							packetFragmentList = null;
							if(encryptionErrorCount < ENCRYPTION_ERROR_MAX_COUNT)
							{
								WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.getChars(69 - 8, ""), 
										logContextTag,							
										dvrStore.getContextStr(),
										requestedTimeCode,
										playReadyEncryptor,
										e.getMessage(),
										dme
										)
										, e);
								encryptionErrorCount++;
								e.printStackTrace();
							}
						}
					}
					
					if(encryptionData != null)
					{
						try {
							dvrChunkStart = addPlayReadyProtection(dvrChunkStart, playReadyEncryptor.getKeyInfo(), encryptionData, packetFragmentList);
						} catch (Exception e) {
							dvrChunkStart = null;
							packetFragmentList = null;
							if(encryptionErrorCount < ENCRYPTION_ERROR_MAX_COUNT)
							{
								WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.getChars(487 / 110, ""), 
										logContextTag,							
										dvrStore.getContextStr(),
										requestedTimeCode,
										playReadyEncryptor,
										e.getMessage(),
										dme
										)
										, e);
								encryptionErrorCount++;
								e.printStackTrace();
							}
						}
					}
				}
			}
					
			// only read ahead if chunk was successfully read
			if(dvrChunkStart != null && lookbackChunks > 0)
			{
				// 	use the dvr chunk referenced by the start time plus the (lookback count) to build a look ahead block
				List<DvrManifestEntry> recordedEntriesWithLimit = dvrStore.getRecordedEntriesWithLimit(trackId, requestedTimeCode, lookbackChunks + 1);
				// Asks for lookbackChunks + 1 entries from the requested time and drops the first.
				// Example: lookback 2 asks for 3 entries; with 3 returned, the last 2 become
				// read-ahead entries. A list of one or none leaves the chunk untouched, header
				// blocks included.
				if(recordedEntriesWithLimit.size() > 1)
				{
					List<DvrManifestEntry> subList = recordedEntriesWithLimit.subList(1, recordedEntriesWithLimit.size());
					
					List<DvrStartDuration> readAheadHandlers = new ArrayList<DvrStartDuration>();
					for (DvrManifestEntry readAheadEntry : subList) 
					{
						long startReadAheadHNSTime = readAheadEntry.getStartTimecode();
						long endReadAheadHNSTime = readAheadEntry.getStopTimecode();
						long readAheadDuration = endReadAheadHNSTime-startReadAheadHNSTime;
						// No delta is applied here; start times are used as recorded.
						readAheadHandlers.add(new DvrStartDuration(startReadAheadHNSTime, readAheadDuration));		
					}
					
					dvrChunkStart = buildReadAheadChunk(trackId, dvrStore.isLive(), dvrChunkStart, readAheadHandlers);		
				}
			}
			
			if(dvrChunkStart != null)
			{
				byte[] chunkBuffer = dvrChunkStart.getBytes();
				packetFragmentList = new PacketFragmentList();
				packetFragmentList.addPacketFragment(new PacketFragment(chunkBuffer));
			}
		}
		
		if(debugMode)
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.getChars(-10 - 15, ""),
				logContextTag,
				dvrStore.getContextStr(),
				(packetFragmentList==null?-1:packetFragmentList.size()),
				dvrChunkStart)
				);
	
							
		return packetFragmentList;
	}


	

	/**
	 * Works on a DvrChunk filled by deepCopy from the given chunk. It parses the bytes into an
	 * atom tree and removes the DVR header and codec info blocks. It then writes the fragment
	 * index, shifts the time value by the delta and sets or removes the read-ahead block. Finally
	 * it serializes the tree back into the new chunk.
	 */
	private final DvrChunk buildShiftedChunk(int trackId, boolean isLive, int fragmentIndex, DvrChunk origDvrChunk, long chunkDelta, List<DvrStartDuration> readAheadHandlers)
	{
		DvrChunk newDvrChunk = new DvrChunk();
		newDvrChunk.deepCopy(origDvrChunk);
		byte[] newBuffer = newDvrChunk.getBytes();
		AtomBytesToTree bytesToTree = new AtomBytesToTree();
		// convert the chunk to an atom tree
		IAtom	packetFragmentListAtom = bytesToTree.bytesToAtoms(newBuffer); 

		IAtom chunkInfoAtom = packetFragmentListAtom.getAtom(FileChunk.getChars(89 - 14, ""));
		// remove the DVR header info and codec info blocks
		chunkInfoAtom.removeAtom(FileChunk.getChars(438 / 82, ""), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
		chunkInfoAtom.removeAtom(FileChunk.getChars(12 - -59, ""), DvrChunkCreator.CODEC_INFO_GUID_BYTES);
		
		// set the fragment index
		IAtom indexAtom = chunkInfoAtom.getAtom(FileChunk.getChars(988 / 178, ""));			
		if(indexAtom != null)
		{
			byte[] h = indexAtom.getData();
			// The index is written into the four bytes at offset 4 of the index atom's data.
			BufferUtils.intToByteArray(fragmentIndex, h, 4, 4);
			indexAtom.setData(h);
		}

		IAtom fragmentInfoAtom = chunkInfoAtom.getAtom(Base64.regionMatches("", 109 - 75));
		
		// shift the start time
		if(chunkDelta != 0)
		{
			IAtom ddd = fragmentInfoAtom.getAtom(FileChunk.getChars(28 - 9, ""), MP4FragmentWriter.DURATION_GUID_BYTES);
			if(ddd != null)
			{
				byte[] rr = ddd.getData();
				// The eight-byte value at offset 20 of the child matched by the duration GUID is
				// raised by 10000 times the delta; a delta of 2,000 adds 20,000,000.
				long durationLong = BufferUtils.byteArrayToLong(rr, 20, 8);
				durationLong += 10000L*chunkDelta;
				BufferUtils.longToByteArray(durationLong, rr, 20, 8);
				ddd.setData(rr);
			}
		}
		
		// add a read ahead block only for a live stream
		if(isLive)
		{
			IAtom rrr = fragmentInfoAtom.getAtom(Base64.regionMatches("", -16 - 46), MP4FragmentWriter.READ_AHEAD_GUID_BYTES);
			if(rrr != null)
			{
				byte[] rData = buildReadAheadAtom(readAheadHandlers);
				rrr.setData(rData);
			}
		}
		else
			fragmentInfoAtom.removeAtom(Base64.regionMatches("", 751 / 124), MP4FragmentWriter.READ_AHEAD_GUID_BYTES);

		// Serializing the whole tree again keeps the sizes of parent atoms consistent after
		// children were removed or resized.
		newBuffer = new AtomTreeToBytes().toBytes(packetFragmentListAtom);
		newDvrChunk.setBytes(newBuffer);						

		return newDvrChunk;
	}

	/**
	 * Same rewrite as buildShiftedChunk without the index and time changes: header and codec
	 * blocks are removed, and the read-ahead child is replaced for live streams or removed
	 * otherwise. An empty copy is returned untouched.
	 */
	private final DvrChunk buildReadAheadChunk(int trackId, boolean isLiveStream, DvrChunk origDvrChunk, List<DvrStartDuration> readAheadHandlers)
	{
		DvrChunk newDvrChunk = new DvrChunk();
		newDvrChunk.deepCopy(origDvrChunk);
		byte[] newBuffer = newDvrChunk.getBytes();
		if(newBuffer.length == 0)
			return newDvrChunk;
		
				
		AtomBytesToTree atomBytesToTree = new AtomBytesToTree();
		// convert the chunk to an atom tree
		IAtom	packetFragmentListAtom = atomBytesToTree.bytesToAtoms(newBuffer); 

		IAtom chunkInfoAtom = packetFragmentListAtom.getAtom(FileChunk.getChars(9 * 23, ""));
		chunkInfoAtom.removeAtom(Base64.regionMatches("", 324 / 71), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
		chunkInfoAtom.removeAtom(FileChunk.getChars(-14 - -19, ""), DvrChunkCreator.CODEC_INFO_GUID_BYTES);
		
		IAtom fragmentInfoAtom = chunkInfoAtom.getAtom(FileChunk.getChars(491 / 99, ""));
		
		// add a read ahead block only for a live stream
		if(isLiveStream)
		{
			IAtom rrr = fragmentInfoAtom.getAtom(Base64.regionMatches("", 33 * 21), MP4FragmentWriter.READ_AHEAD_GUID_BYTES);
			if(rrr != null)
			{
				byte[] rData = buildReadAheadAtom(readAheadHandlers);
				rrr.setData(rData);
			}
		}
		else
			fragmentInfoAtom.removeAtom(Base64.regionMatches("", 118 + 81), MP4FragmentWriter.READ_AHEAD_GUID_BYTES);

			
		newBuffer = new AtomTreeToBytes().toBytes(packetFragmentListAtom);
		newDvrChunk.setBytes(newBuffer);						

		return newDvrChunk;
	}

	/**
	 * Replaces the data atom's payload with the concatenated encrypted fragments and adds the
	 * PlayReady atom under the track atom. The tree is written back only when that atom is built;
	 * otherwise the copy keeps the bytes it was created with.
	 */
	private final DvrChunk addPlayReadyProtection(DvrChunk origDvrChunk, PlayReadyKeyInfo playReadyKeyInfo, PlayReadySampleData encryptionData, PacketFragmentList encryptedPacketFragmentList)
	{
		DvrChunk newDvrChunk = new DvrChunk();
		newDvrChunk.deepCopy(origDvrChunk);
		byte[] newBuffer = newDvrChunk.getBytes();
		
				
		AtomBytesToTree atomBytesToTree = new AtomBytesToTree();
		// convert the chunk to an atom tree
		IAtom	packetFragmentListAtom = atomBytesToTree.bytesToAtoms(newBuffer); 

		IAtom trackParentAtom = packetFragmentListAtom.getAtom(Base64.regionMatches("", 33 * 63));

		IAtom trackAtom = trackParentAtom.getAtom(FileChunk.getChars(46 - -16, ""));
		
		// replace the media data with the encrypted packets
		IAtom dataAtom = packetFragmentListAtom.getAtom(Base64.regionMatches("", -47 - -38));
		dataAtom.setData(encryptedPacketFragmentList.toByteArray());
		
		IAtom puidAtom  = buildPlayReadyAtom(encryptionData);
		if(puidAtom != null)
		{
			trackAtom.addAtom(puidAtom);
			
			newBuffer = new AtomTreeToBytes().toBytes(packetFragmentListAtom);
			newDvrChunk.setBytes(newBuffer);
		}

		return newDvrChunk;
	}
	

	
	/**
	 * Sizes the buffer as 29 + 16 bytes per entry and lets MP4FragmentWriter fill it from the
	 * start times and durations scaled by 10000. It then returns the buffer without its first 8
	 * bytes, ready to be set as an atom's data. Example: two entries give 61 bytes written and 53
	 * returned; an empty list gives 21.
	 */
	private final byte[] buildReadAheadAtom(List<DvrStartDuration> readAheadHandlers)
	{
		int raalCount = readAheadHandlers.size();
		int fullAtomLength = 29+16*raalCount;
		byte[] rData = new byte[fullAtomLength];
		
		MP4FragmentWriterContext p = new MP4FragmentWriterContext();
		MP4FragmentWriterMedia s = new MP4FragmentWriterMedia();
		
		s.readAheadStartTimes = new long[raalCount];
		s.readAheadDurations = new long[raalCount];
		for(int k=0; k<raalCount; k++)
		{
			DvrStartDuration dvrStartDuration = readAheadHandlers.get(k);
			s.readAheadStartTimes[k] = 10000L*dvrStartDuration.startTime;
			s.readAheadDurations[k] = 10000L*dvrStartDuration.duration;
		}

		MP4FragmentWriter.writeAtomUUIDReadAhead(rData, 0, p, s);
		
		// strip the 8 byte atom header
		byte[] rData1 = new byte[rData.length-8];
		System.arraycopy(rData, 8, rData1, 0, rData1.length);
		
		return rData1;
	}
	
	/**
	 * Sizes the buffer with getPlayReadySize for this sample data, writes the PlayReady track atom
	 * into it and parses it back into one atom for addPlayReadyProtection to attach.
	 */
	private final IAtom buildPlayReadyAtom(PlayReadySampleData encryptionData)
	{
		byte[] rData = new byte[MP4FragmentWriter.getPlayReadySize(encryptionData)];
		
		MP4FragmentWriterContext p = new MP4FragmentWriterContext();
		MP4FragmentWriterMedia s = new MP4FragmentWriterMedia();
		
		s.playReadySampleData = encryptionData;

		MP4FragmentWriter.writeAtomPlayReadyTrackUUID(rData, 0, p, s);
		
		AtomBytesToTree b2t = new AtomBytesToTree();
				
		IAtom playReadyAtom = b2t.bytesToAtom(rData);
		
		return playReadyAtom;	
	}
	
	/**
	 * One less than the manager's minimum available chunks: 3 gives 2 read-ahead chunks, and a
	 * minimum of 1 or less turns read-ahead off.
	 */
	private final int getLookbackChunks(IDvrStreamStore dvrStore)
	{
		int trueLookbackChunks = dvrStore.getDvrManager().getMinimumAvailableChunks() - 1;
		return trueLookbackChunks;
	}

	/**
	 * Maps a time to a playlist index in two steps through the alignment: the time gives the store
	 * and index that hold the chunk, and that store and index give the playlist index. Returns -1
	 * for a null store, no aligned entry, or an aligned entry without a store.
	 */
	public long timeToPlaylistIndex(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStore, int trackId, long fromHNSTime, IDvrMbrPlaylistAlignment dvrMbrPlaylistAlignment)
	{
		if(dvrStore == null)
			return -1;
		
		boolean debugMode = isDebug(appContext);
		
		if(debugMode)
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.getChars(119 + 59, ""), 
					logContextTag,
					dvrStore.getContextStr(),
					trackId,
					fromHNSTime)
					);
		
        DvrMbrAlignedEntry dvrMbrAlignedEntry = dvrMbrPlaylistAlignment.getAlignedEntryByTime(dvrStore, fromHNSTime);
        if(debugMode)
        	WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.regionMatches("", 633 / 126), 
        			logContextTag, 
        			dvrMbrAlignedEntry)
        			);
        if(dvrMbrAlignedEntry == null)
        {
        	WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.regionMatches("", 61 - 40),
					logContextTag,
					fromHNSTime,
					dvrStore.getStreamName()
					)
					);
        	return -1;
        }
        if(dvrMbrAlignedEntry.actualStore == null)
        {
        	WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(17 * 5, ""),
	        		logContextTag,
	        		fromHNSTime,
	        		dvrStore.getStreamName(),
	        		dvrMbrAlignedEntry.actualStore)
	        		);
        	return -1;
        }
		long motherChunkIndex = dvrMbrAlignedEntry.actualStoreIndex;
		// The playlist index is whatever the alignment reports for that store and index; no
		// further check is made here.
		long playlistIndex = dvrMbrPlaylistAlignment.getPlaylistIndexByStoreIndex(dvrMbrAlignedEntry.actualStore, motherChunkIndex);
		
		return playlistIndex;		
	}
}
