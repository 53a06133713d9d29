/*
 * Collects one stream's video and audio bitrate entries, opens them, re-keys them by bitrate, and
 * then renders a text description of the tracks and serves single fragments from them. The
 * expected order is: init stores the session, context, version settings and key info; callers add
 * entries through addVideoEntry and addAudioEntry; indexFile opens and prunes the entries; then
 * getPlaylistStr and getFragment read the cleaned maps, and close closes every entry. The maps
 * videoEntries and audioEntries, the keys primaryVideo and primaryAudio, the version fields and
 * the key info with its two encryptors are shared by all of these steps.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoAudio;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoVideo;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

public abstract class HTTPStreamerSmoothStreamerIndexBase implements IHTTPStreamerSmoothStreamerIndex
{
	public static final String SINGLEBITRATE = "";
	public static final String AUDIOBITRATE = "";
	public static final String VIDEOBITRATE = "";

	protected String				titleStr = "";
	protected IHTTPStreamerApplicationContext		appContext = null;
	protected IApplicationInstance	appInstance = null;
	protected String				streamExt = null;
	protected String				streamName = null;
	protected IMediaStream			stream = null;

	/**
	 * Keys are whatever the adder passed until indexFile runs. After that they are decimal bitrate
	 * strings, which getFragment matches against the requested track id.
	 */
	protected Map<String, HTTPStreamerSmoothStreamerIndexEntry> videoEntries = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
	protected Map<String, HTTPStreamerSmoothStreamerIndexEntry> audioEntries = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
	/**
	 * Keeps the order in which video keys were added, because the HashMap keeps none. indexFile
	 * uses it to pick the first surviving entry as primary. It is never re-keyed, so it keeps the
	 * keys as they were added.
	 */
	protected List<String> videoOrder = new ArrayList<String>();

	/**
	 * Key of the entry whose fragment list, duration, clip settings and protection info stand for
	 * every entry of its kind in getPlaylistStr.
	 */
	protected String				primaryVideo = null;
	protected String				primaryAudio = null;
	
	protected String				contextStr = "";
	/**
	 * Defaults to 2.1 unless properties override them in init. Both values are passed to every
	 * entry's open, and a major version of 2 or more selects the longer line formats in
	 * getPlaylistStr.
	 */
	protected int smoothStreamingMediaMajorVersion = 2;						// Smooth Streaming Media Major Version
	protected int smoothStreamingMediaMinorVersion = 1;						// Smooth Streaming Media Minor Version

	protected IHTTPStreamerSession	httpStreamerSession = null;

	protected PlayReadyKeyInfo 				playReadyKeyInfo = null;
	protected PlayReadyEncryptor 			playReadyEncryptorAudio = null;
	protected PlayReadyEncryptor 			playReadyEncryptorVideo = null;

	protected long							playStart = 0;
	protected long							playDuration = -1;
	protected long							indexVideoStartTimecode = -1;
	
	/**
	 * Serializes getFragment, so only one entry fragment read runs at a time per index.
	 */
	protected Object			fragLock = new Object();

	public HTTPStreamerSmoothStreamerIndexBase()
	{
	}

	/**
	 * Returns a new one-element list on each call; the element is null if init has not run.
	 */
	public List<String> getStreamNames()
	{
		List<String> streamList = new ArrayList<String>();
		streamList.add(streamName);
		return streamList;
	}

	public void init(IHTTPStreamerSession httpSession, IHTTPStreamerApplicationContext appContext, String streamExt, String streamName, long playStart, long playDuration)
	{
		this.appContext = appContext;
		this.appInstance = appContext.getAppInstance();
		this.streamExt = streamExt;
		this.streamName = streamName;

		this.httpStreamerSession = httpSession;

		this.playStart = playStart;
		this.playDuration = playDuration;
		
		// Context properties are read first, and the instance properties are then read with that
		// result as the default. Instance settings therefore win, and the field defaults apply
		// only when neither source sets a value.
		WMSProperties props1 = appContext.getProperties();
		WMSProperties props2 = appInstance.getProperties();
		
		smoothStreamingMediaMajorVersion = props1.getPropertyInt(FileChunk.getChars(1272 / 185, ""), smoothStreamingMediaMajorVersion);
		smoothStreamingMediaMinorVersion = props1.getPropertyInt(Base64.regionMatches("", 44 + 106), smoothStreamingMediaMinorVersion);
		smoothStreamingMediaMajorVersion = props2.getPropertyInt(FileChunk.getChars(59 + 79, ""), smoothStreamingMediaMajorVersion);
		smoothStreamingMediaMinorVersion = props2.getPropertyInt(FileChunk.getChars(5 * 45, ""), smoothStreamingMediaMinorVersion);
		
		// Joined from application, instance and stream names; used only to label the log line in
		// setPlayReadyKeyInfo.
		contextStr=appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
		// If the stream has no key info, an empty object is made so that the module hook below
		// always gets something it can fill in.
		PlayReadyKeyInfo playReadyKeyInfo = LiveStreamPacketizerSmoothStreamerUtils.getEncInfo(appInstance, streamName);
		if (playReadyKeyInfo == null)
			playReadyKeyInfo = new PlayReadyKeyInfo();

		// The session must be an HTTPStreamerSessionSmoothStreamer, or this cast throws
		// ClassCastException.
		appInstance.getModFunctions().onHTTPSmoothStreamingPlayReadyCreateVOD((HTTPStreamerSessionSmoothStreamer)httpSession, playReadyKeyInfo);
		// Key info that is still incomplete after the hook is dropped. Passing null below clears
		// playReadyKeyInfo but leaves the encryptor fields as they were.
		if (!playReadyKeyInfo.isComplete())
		{
			playReadyKeyInfo = null;
		}
		setPlayReadyKeyInfo(playReadyKeyInfo);
	}

	/**
	 * When key info is present, audio and video each get their own encryptor, initialised from the
	 * same key info, and the algorithm and key id are logged.
	 */
	protected void setPlayReadyKeyInfo(PlayReadyKeyInfo playReadyKeyInfo)
	{
		this.playReadyKeyInfo = playReadyKeyInfo;
		if (playReadyKeyInfo != null)
		{
			playReadyEncryptorAudio = new PlayReadyEncryptor();
			playReadyEncryptorAudio.init(playReadyKeyInfo);
			
			playReadyEncryptorVideo = new PlayReadyEncryptor();
			playReadyEncryptorVideo.init(playReadyKeyInfo);
			
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.regionMatches("", 754 / 222) + contextStr + FileChunk.getChars(709 / 201, "") + PlayReadyUtils.algorithmIdToString(playReadyKeyInfo.getAlgorithmId()) + FileChunk.getChars(19 * 25, "") + playReadyKeyInfo.getKeyIdAsString());
		}
	}

	/**
	 * Adding the same key twice replaces the map value but appends the key to videoOrder again.
	 * The first key ever added becomes primaryVideo until indexFile recomputes it.
	 */
	protected void addVideoEntry(String bitrateKey, HTTPStreamerSmoothStreamerIndexEntry streamerIndexEntry)
	{
		videoEntries.put(bitrateKey, streamerIndexEntry);
		streamerIndexEntry.setStreamerIndex(this);
		streamerIndexEntry.setVideo(true);
		videoOrder.add(bitrateKey);
		if (primaryVideo == null)
			primaryVideo = bitrateKey;
	}

	/**
	 * Audio keeps no order list; the primary key is simply the first key added.
	 */
	protected void addAudioEntry(String bitrateKey, HTTPStreamerSmoothStreamerIndexEntry streamerIndexEntry)
	{
		audioEntries.put(bitrateKey, streamerIndexEntry);
		streamerIndexEntry.setStreamerIndex(this);
		streamerIndexEntry.setAudio(true);
		if (primaryAudio == null)
			primaryAudio = bitrateKey;
	}

	public void indexFile()
	{
		int audioSize = audioEntries.size();
		int videoSize = videoEntries.size();
		
		// With no entries, the method returns before assignEntryIndexes, so entry indexes stay
		// unset.
		if (audioSize == 0 && videoSize == 0)
			return;
		
		// The primary audio entry is captured here because primaryAudio is cleared later, when the
		// audio map is rebuilt.
		HTTPStreamerSmoothStreamerIndexEntry primaryAudioEntry = null;
		if (primaryAudio != null)
			primaryAudioEntry = audioEntries.get(primaryAudio);

		List<String> removeList = new ArrayList<String>();

		Set<String> keys;
		
		// Keys are copied and removals are deferred until after the loop, so videoEntries is not
		// changed while its entries are being opened.
		keys = videoEntries.keySet();
		List<String> entryList = new ArrayList<String>();
		entryList.addAll(keys);
		Iterator<String> iterator1 = entryList.iterator();
		while (iterator1.hasNext())
		{
			String bitrate = iterator1.next();
			HTTPStreamerSmoothStreamerIndexEntry entry = videoEntries.get(bitrate);
			// Every video entry is opened. One that no longer reports itself as video after
			// opening is queued for removal.
			indexEntry(entry);
			if (!entry.isVideo())
				removeList.add(bitrate);
		}
		if (removeList.size() > 0)
		{
			Iterator<String> removeItr = removeList.iterator();
			while(removeItr.hasNext())
			{
				videoEntries.remove(removeItr.next());
			}

			// The primary becomes the first key in add order that is still present, or null if
			// every video entry was removed.
			primaryVideo = null;
			Iterator<String> iterator2 = videoOrder.iterator();
			while (iterator2.hasNext())
			{
				String vKey = iterator2.next();
				if (videoEntries.containsKey(vKey))
				{
					primaryVideo = vKey;
					break;
				}
			}	
		}
		
		// appContext must be an HTTPStreamerApplicationContextSmoothStreamer, or this cast throws.
		boolean useSMILBitrates = ((HTTPStreamerApplicationContextSmoothStreamer)appContext).isSmoothStreamingUseSMILBitrates();

		// Only the primary audio entry is opened and kept. audioEntries becomes a map with at most
		// that one entry, and it is left empty if the entry does not open as audio or reports a
		// bitrate of 0 or less.
		if (primaryAudioEntry != null)
		{
			Map<String, HTTPStreamerSmoothStreamerIndexEntry> cleanAudioEntries = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
			primaryAudio = null;
			HTTPStreamerSmoothStreamerIndexEntry entry = primaryAudioEntry;
			indexEntry(entry);
			if (entry.isAudio())
			{
				int audioBitrate = entry.getMediaInfoAudio().getAudioBitrate();
				if (audioBitrate > 0)
				{
					String bitrate;
					String calcutedABitrateStr = String.valueOf(audioBitrate);
					String playlistBitrateStr = null;
					// The listed bitrate is the entry's own positive audio bitrate, or failing
					// that its playlist bitrate string. It becomes the key only when SMIL bitrates
					// are enabled. Example: measured 128000 and entry bitrate 96000 give key
					// "96000" with the setting on and "128000" with it off.
					if (entry.getEntryBitrateAudio() > 0)
						playlistBitrateStr = String.valueOf(entry.getEntryBitrateAudio());
					else if (entry.getPlaylistBitrate() != null)
						playlistBitrateStr = entry.getPlaylistBitrate();

					if (useSMILBitrates && playlistBitrateStr != null)
						bitrate = playlistBitrateStr;
					else
						bitrate=calcutedABitrateStr;
					
					cleanAudioEntries.put(bitrate, entry);
					if (primaryAudio == null)
						primaryAudio = bitrate;						
				}
			}
			audioEntries = cleanAudioEntries;
		}

		// Walking videoOrder makes the first usable entry in add order the primary. Removed
		// entries come back as null and are skipped, as are entries with a bitrate of 0 or less.
		// Two entries that end up with the same key collide, and the later one replaces the
		// earlier while primaryVideo keeps that shared key.
		Map<String, HTTPStreamerSmoothStreamerIndexEntry> cleanVideoEntries = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
		primaryVideo = null;

		for(String vKey : videoOrder)
		{
			HTTPStreamerSmoothStreamerIndexEntry entry = videoEntries.get(vKey);
			
			if (entry == null)
				continue;
			
			int videoBitrate = entry.getMediaInfoVideo().getVideoBitrate();
			if (videoBitrate <= 0)
				continue;
			
			String calcutedVBitrateStr = String.valueOf(videoBitrate);
			
            String playlistBitrateStr = null;
            if (entry.getEntryBitrateVideo() > 0)
            	playlistBitrateStr = String.valueOf(entry.getEntryBitrateVideo());
            else if (entry.getPlaylistBitrate() != null)
            	playlistBitrateStr = entry.getPlaylistBitrate();
            
            if (useSMILBitrates && playlistBitrateStr != null)
            	vKey = playlistBitrateStr;
            else
            	vKey = calcutedVBitrateStr;

			cleanVideoEntries.put(vKey, entry);
			if (primaryVideo == null)
				primaryVideo = vKey;
		}
		videoEntries = cleanVideoEntries;
		
		// Runs after re-keying, so the indexes describe the final maps.
		assignEntryIndexes();
	}

	/**
	 * Numbers entries from 0 in HashMap iteration order, not add order. getPlaylistStr walks the
	 * same keySet with its own counter, so the numbers it writes match these as long as the maps
	 * are unchanged in between.
	 */
	private final void assignEntryIndexes()
	{
		int i;
		HTTPStreamerSmoothStreamerIndexEntry ie = null;
		i=0;
		Set<String> keysv = videoEntries.keySet();
		for(String key : keysv)
		{
			ie = videoEntries.get(key);
			ie.setIndex(i);
			i++;
		}	
		
		i=0;
		Set<String> keysa = audioEntries.keySet();
		for(String key : keysa)
		{
			ie = audioEntries.get(key);
			ie.setIndex(i);
			i++;
		}	
	}

	/**
	 * Opens the entry with the session, app instance and both version numbers. indexFile ignores
	 * the returned open state and checks isVideo or isAudio instead.
	 */
	protected boolean indexEntry(HTTPStreamerSmoothStreamerIndexEntry entry)
	{
		entry.open(httpStreamerSession, appInstance, smoothStreamingMediaMajorVersion, smoothStreamingMediaMinorVersion);
		return entry.isOpen();
	}

	/**
	 * Uses a set, so an entry that appears in both maps is returned once.
	 */
	public Set<HTTPStreamerSmoothStreamerIndexEntry> getAllEntries()
	{
		Set<HTTPStreamerSmoothStreamerIndexEntry> indexEntrySet = new HashSet<HTTPStreamerSmoothStreamerIndexEntry>();
		indexEntrySet.addAll(videoEntries.values());
		indexEntrySet.addAll(audioEntries.values());
		return indexEntrySet;
	}

	/**
	 * An exception from one entry's close is swallowed so the remaining entries still close. Only
	 * the temporary set is cleared; both maps keep their entries.
	 */
	public void close()
	{
		Set<HTTPStreamerSmoothStreamerIndexEntry> indexEntrySet = getAllEntries();
		Iterator<HTTPStreamerSmoothStreamerIndexEntry> iterator = indexEntrySet.iterator();
		while (iterator.hasNext())
		{
			HTTPStreamerSmoothStreamerIndexEntry sentry = iterator.next();
			try
			{
				sentry.close();
			}
			catch(Exception e)
			{}
		}
		indexEntrySet.clear();

	}
	
	/**
	 * Does nothing; all setup happens in init and indexFile.
	 */
	public void open()
	{
	}

	/**
	 * Builds the text in a fixed order: a header with both versions and the duration, the audio
	 * block, the video block, an optional protection block, and a closing part. It needs indexFile
	 * to have run, because if primaryVideo or primaryAudio is not a key of its non-empty map, the
	 * lookup yields null and the next call throws.
	 */
	public String getPlaylistStr()
	{
    	StringBuffer sb = new StringBuffer();

    	sb.append(Base64.regionMatches("", 44 - 49));

		HTTPStreamerSmoothStreamerIndexEntry firstEntryVideo = null;
		HTTPStreamerSmoothStreamerIndexEntry firstEntryAudio = null;
		SmoothStreamingMediaInfoVideo videoInfo = null;
		SmoothStreamingMediaInfoAudio audioInfo = null;
		PlayReadyMediaInfo playReadyMediaInfo = null;
		
    	long trackDuration = 0;

    	
		// Protection info comes from the primary entry unless that entry is to be decrypted. The
		// audio check runs after the video check, so whenever the audio entry has media info, its
		// outcome replaces the video one, including replacing it with null.
		if (videoEntries.size() > 0)
		{
			firstEntryVideo = videoEntries.get(primaryVideo);
			if (firstEntryVideo.getPlayReadyMediaInfo() != null)
			{
				playReadyMediaInfo = firstEntryVideo.getPlayReadyMediaInfo();
				if (firstEntryVideo.isPlayReadyDecrypt())
				{
					playReadyMediaInfo = null;
				}
			}
			
			videoInfo = firstEntryVideo.getMediaInfoVideo();

			long newTrackDuration = videoInfo.getVideoTrackDuration();

			// When the entry has a clip start or duration, the span of its fragments is used
			// instead of the track duration. Example: a first fragment at 20000000 and a last end
			// of 80000000 give 60000000. A negative end timecode falls back to the track duration.
			if (firstEntryVideo.getPlayStart() > 0 || firstEntryVideo.getPlayDuration() > 0)
			{
				SortedMap<Long, SmoothStreamerIndexBaseFrag> lfrags = firstEntryVideo.getVideoFrags();
				if (lfrags.size() > 0)
				{
		    		SmoothStreamerIndexBaseFrag firstFrag = lfrags.get(lfrags.firstKey());
		    		SmoothStreamerIndexBaseFrag lastFrag = lfrags.get(lfrags.lastKey());
		    		newTrackDuration = (lastFrag.endTimecode < 0 ? newTrackDuration : lastFrag.endTimecode) - firstFrag.timecode;
				}
			}

			// The header duration is the larger of the video and audio durations, or 0 when there
			// are no entries.
			if (newTrackDuration > trackDuration)
				trackDuration = newTrackDuration;
		}

		if (audioEntries.size() > 0)
		{
			firstEntryAudio = audioEntries.get(primaryAudio);
			if (firstEntryAudio.getPlayReadyMediaInfo() != null)
			{
				playReadyMediaInfo = firstEntryAudio.getPlayReadyMediaInfo();
				if (firstEntryAudio.isPlayReadyDecrypt())
				{
					playReadyMediaInfo = null;
				}
			}

			audioInfo = firstEntryAudio.getMediaInfoAudio();
			
			long newTrackDuration = audioInfo.getAudioTrackDuration();
			
			if (firstEntryAudio.getPlayStart() > 0 || firstEntryAudio.getPlayDuration() > 0)
			{
		    	SortedMap<Long, SmoothStreamerIndexBaseFrag> lfrags = firstEntryAudio.getAudioFrags();
		    	if (lfrags.size() > 0)
		    	{
		    		SmoothStreamerIndexBaseFrag firstFrag = lfrags.get(lfrags.firstKey());
		    		SmoothStreamerIndexBaseFrag lastFrag = lfrags.get(lfrags.lastKey());
		    		newTrackDuration = (lastFrag.endTimecode < 0 ? newTrackDuration : lastFrag.endTimecode) - firstFrag.timecode;
		    	}
    		}

			if (newTrackDuration > trackDuration)
				trackDuration = newTrackDuration;
		}

		// The header always comes first, because the track blocks below are appended after it.
		sb.append(Base64.regionMatches("", 314 / 63) + smoothStreamingMediaMajorVersion + FileChunk.getChars(40 - -8, "") + smoothStreamingMediaMinorVersion + FileChunk.getChars(583 / 145, "") + (trackDuration) + FileChunk.getChars(28 - 8, "") + "\n");		

		// add audio track element
		if (firstEntryAudio != null)
		{
	    	// Clip start and clip duration are each added only when positive. When neither is
	    	// positive, the alternate attribute text is used.
	    	String clipBeginEndStr = "";
			long clipBegin = firstEntryAudio.getPlayStart();
			long clipDuration = firstEntryAudio.getPlayDuration();
			
			if (clipBegin > 0)
			{
				if (clipBeginEndStr.length() > 0)
					clipBeginEndStr += FileChunk.getChars(449 / 144, "");
				clipBeginEndStr += FileChunk.getChars(864 / 134, "") + clipBegin;
			}			
			if (clipDuration > 0)
			{
				if (clipBeginEndStr.length() > 0)
					clipBeginEndStr += Base64.regionMatches("", 100 + 125);
				clipBeginEndStr += FileChunk.getChars(61 - -3, "") + clipDuration;
			}

			String clipBeginEndAttr;
			if (clipBeginEndStr.length() > 0)
				clipBeginEndAttr = Base64.regionMatches("", 59 * 35) + clipBeginEndStr;
			else
				clipBeginEndAttr = FileChunk.getChars(122 + 112, "");
			
			// The version 2 format writes the fragment count and the number of audio entries. The
			// older format writes the fragment count only.
			if (smoothStreamingMediaMajorVersion >= 2)
			{
		    	sb.append(Base64.regionMatches("", 63 * 49) + firstEntryAudio.getAudioFrags().size() + FileChunk.getChars(1404 / 205, "") + audioEntries.size() + Base64.regionMatches("", 58 - 34) + Base64.regionMatches("", 1503 / 242) + FileChunk.getChars(86 + 11, "") + clipBeginEndAttr + FileChunk.getChars(13 * 15, "") + "\n");								
			}
			else
			{
		    	sb.append(FileChunk.getChars(11 * 41, "") + firstEntryAudio.getAudioFrags().size() + FileChunk.getChars(51 * 27, "") + FileChunk.getChars(4 + 61, "") + FileChunk.getChars(109 + 117, "") + clipBeginEndAttr + FileChunk.getChars(49 - -39, "") + "\n");
			}
			
			// add audio tracks
			Set<String> keys = audioEntries.keySet();
			// Writes one line per audio entry, named by its bitrate key. Wave format bytes, when
			// present, are written as hex.
			for (String bitrate : keys)
			{
				HTTPStreamerSmoothStreamerIndexEntry trackEntry = audioEntries.get(bitrate);
				String name = bitrate;
				SmoothStreamingMediaInfoAudio mediaInfo = trackEntry.getMediaInfoAudio();
				
				String privateAudioDataStr = "";
				if (mediaInfo.getAudioWaveFormatEx() != null)
				{
					String ptag = smoothStreamingMediaMajorVersion >= 2 ? Base64.regionMatches("", 57 * 41) : Base64.regionMatches("", 17 + 31);
					privateAudioDataStr = " " + ptag + FileChunk.getChars(100 + 1, "") + BufferUtils.encodeHexString(mediaInfo.getAudioWaveFormatEx()) + "";
				}
				
				if (smoothStreamingMediaMajorVersion >= 2)
				{
					String fourCC = mediaInfo.getAudioFourCC();
					sb.append(FileChunk.getChars(43 * 9, "") + name + Base64.regionMatches("", 121 + 93) + fourCC + Base64.regionMatches("", -32 - 9) + mediaInfo.getAudioSamplingRate() + Base64.regionMatches("", 15 * 5) + mediaInfo.getAudioChannels() + FileChunk.getChars(-55 - 21, "") + mediaInfo.getAudioBitsPerSample() + Base64.regionMatches("", 25 + 115) + mediaInfo.getAudioPacketSize() + FileChunk.getChars(381 / 90, "") + mediaInfo.getAudioTag() + "" + privateAudioDataStr +FileChunk.getChars(3 * 3, "") + "\n");
				}
				else
				{
					sb.append(FileChunk.getChars(86 + 77, "") + name + "" + privateAudioDataStr + FileChunk.getChars(636 / 136, "") + "\n");
				}
			}
						
			// add audio fragments
	    	
	    	SortedMap<Long, SmoothStreamerIndexBaseFrag> lfrags;
			// Only the primary entry's fragments are listed. Each fragment after the first writes
			// the gap back to the previous one. Example: timecodes 0, 20 and 40 with an end of 55
			// write 20, 20 and then 15; a single fragment writes only its final duration.
			lfrags = firstEntryAudio.getAudioFrags();
			if (lfrags.size() > 0)
			{
				long last = -1;
				Set<Long> lkeys = lfrags.keySet();
				
		        Iterator<Long> litr = lkeys.iterator();
		        
		        while(litr.hasNext())
		        {
		        	Long key = litr.next();
		        	SmoothStreamerIndexBaseFrag frag = lfrags.get(key);
		        	long duration = 0;
		        	if (key.equals(lfrags.firstKey()))
		        	{
						last = frag.timecode;
					}
		        	else
		        	{
		        		duration = frag.timecode - last;
		        		last = frag.timecode;			        		
						sb.append(Base64.regionMatches("", 357 / 92) + duration + FileChunk.getChars(41 * 25, "") + "\n");
					}
		        	if (key.equals(lfrags.lastKey()))
		        	{
		        		// The last fragment ends at its endTimecode when that is positive, and
		        		// otherwise at the primary entry's track duration. A negative result is
		        		// clamped to 0.
		        		if (frag.endTimecode > 0)
		        			duration = frag.endTimecode - last;
		        		else
		        			duration = audioInfo.getAudioTrackDuration() - last;
		        		
				        if (duration < 0)
				        	duration = 0;				        
						sb.append(Base64.regionMatches("", 35 * 13) + duration + Base64.regionMatches("", 17 * 41) + "\n");
		        	}
		        }
			}
			sb.append(Base64.regionMatches("", -29 - -36));
		}
		
		// add video track element
		if (firstEntryVideo != null)
		{
			// Takes the coded and display sizes of the entry with the largest width times height.
			// Ties keep the first one seen, and all four stay 0 if every area is 0.
			int w = 0;
			int h = 0;
			int dw = 0;
			int dh = 0;
			
			int area = 0;

			Set<String> keys = videoEntries.keySet();
			for (String bitrate : keys)
			{
				HTTPStreamerSmoothStreamerIndexEntry frontEntry = videoEntries.get(bitrate);

				SmoothStreamingMediaInfoVideo tempMediaInfo = frontEntry.getMediaInfoVideo();
				int newArea = tempMediaInfo.getVideoWidth() * tempMediaInfo.getVideoHeight();
				if (newArea > area)
				{
					area = newArea;
					w = tempMediaInfo.getVideoWidth();
					h = tempMediaInfo.getVideoHeight();
					dw = tempMediaInfo.getDisplayWidth();
					dh = tempMediaInfo.getDisplayHeight();
				}                                                
				
			}

	    	// Uses the same clip rule as the audio block, read from the primary video entry.
	    	String clipBeginEndStr = "";
			long clipBegin = firstEntryVideo.getPlayStart();
			long clipDuration = firstEntryVideo.getPlayDuration();
			
			if (clipBegin > 0)
			{
				if (clipBeginEndStr.length() > 0)
					clipBeginEndStr += FileChunk.getChars(17 + 112, "");
				clipBeginEndStr += Base64.regionMatches("", 519 / 128) + clipBegin;
			}			
			if (clipDuration > 0)
			{
				if (clipBeginEndStr.length() > 0)
					clipBeginEndStr += Base64.regionMatches("", 61 * 43);
				clipBeginEndStr += FileChunk.getChars(-20 - 39, "") + clipDuration;
			}

			String clipBeginEndAttr;
			if (clipBeginEndStr.length() > 0)
				clipBeginEndAttr = FileChunk.getChars(-8 - -9, "") + clipBeginEndStr;
			else
				clipBeginEndAttr = FileChunk.getChars(27 * 59, "");

			if (smoothStreamingMediaMajorVersion >= 2)
			{
				sb.append(FileChunk.getChars(9 * 9, "") + firstEntryVideo.getVideoFrags().size() + Base64.regionMatches("", 25 * 43) + videoEntries.size() + Base64.regionMatches("", -49 - -29) +  w + FileChunk.getChars(999 / 215, "") + h + FileChunk.getChars(183 / 52, "") + dw + FileChunk.getChars(514 / 82, "") + dh + Base64.regionMatches("", 107 - 92) + Base64.regionMatches("", 48 + 5) + Base64.regionMatches("", 31 - 35) + clipBeginEndAttr + FileChunk.getChars(-27 + 51, "") + "\n");	
			}
			else
			{
				sb.append(FileChunk.getChars(-43 - 17, "") + videoInfo.getVideoFourCC() + Base64.regionMatches("", 32 - -29) + firstEntryVideo.getVideoFrags().size() + FileChunk.getChars(52 - 48, "") + FileChunk.getChars(1126 / 172, "") + FileChunk.getChars(-13 - 56, "") + clipBeginEndAttr + Base64.regionMatches("", 947 / 187) + "\n");
			}

			
			// This counter follows the same keySet order as assignEntryIndexes, so each written
			// index equals the entry's assigned index.
			int i = 0;
			keys = videoEntries.keySet();
			for (String bitrate : keys)
			{
				HTTPStreamerSmoothStreamerIndexEntry trackEntry = videoEntries.get(bitrate);
				String privateVideoDataStr = "";
				String name = bitrate;
								
				SmoothStreamingMediaInfoVideo tempMediaInfo = trackEntry.getMediaInfoVideo();
				if (tempMediaInfo.getVideoCodecPrivateData() != null)
				{
					privateVideoDataStr =  FileChunk.getChars(40 - 48, "") + BufferUtils.encodeHexString(tempMediaInfo.getVideoCodecPrivateData()) + "";
				}
				
				String fourCC = tempMediaInfo.getVideoFourCC();

				// A fourCC equal to this constant is replaced by the context's configured H264
				// codec id, which is possible only when appContext is set.
				if (appContext != null && Base64.regionMatches("", 34 + 63).equals(fourCC))
					fourCC = ((HTTPStreamerApplicationContextSmoothStreamer)appContext).getH264CodecId();
				
				if (smoothStreamingMediaMajorVersion >= 2)
				{
					sb.append(FileChunk.getChars(-13 - -1, "") + i + Base64.regionMatches("", 846 / 184) + name + FileChunk.getChars(-48 - -63, "") + fourCC + FileChunk.getChars(-41 + 99, "") + tempMediaInfo.getVideoWidth() + Base64.regionMatches("", 540 / 142) + tempMediaInfo.getVideoHeight() + "" + privateVideoDataStr+FileChunk.getChars(12 - 5, "") + "\n");
				}
				else
				{
					sb.append(FileChunk.getChars(53 * 19, "") + name + FileChunk.getChars(80 + 29, "") + fourCC + Base64.regionMatches("", -54 - -28) + tempMediaInfo.getVideoWidth() + FileChunk.getChars(27 + 7, "") + tempMediaInfo.getVideoHeight() + "" + privateVideoDataStr + Base64.regionMatches("", 12 - 58) + "\n");
				}
				i++;
			}
	    	
	    	SortedMap<Long, SmoothStreamerIndexBaseFrag> lfrags;
			// Uses the same gap and last-fragment rule as the audio block, falling back to the
			// primary video entry's track duration.
			lfrags = firstEntryVideo.getVideoFrags();
			if (lfrags.size() > 0)
			{
				long last = -1;
				Set<Long> lkeys = lfrags.keySet();
		        Iterator<Long> litr = lkeys.iterator();
		        
		        while(litr.hasNext())
		        {
		        	Long key = litr.next();
		        	SmoothStreamerIndexBaseFrag frag = lfrags.get(key);
		        	long duration = 0;
		        	if (key.equals(lfrags.firstKey()))
		        	{
						last = frag.timecode;
					}
		        	else
		        	{
		        		duration = frag.timecode - last;
		        		last = frag.timecode;			        		
						sb.append(FileChunk.getChars(63 * 5, "") + duration + Base64.regionMatches("", 1495 / 250) + "\n");
					}
		        	if (key.equals(lfrags.lastKey()))
		        	{
		        		if (frag.endTimecode > 0)
		        			duration = frag.endTimecode - last;
		        		else
		        			duration = videoInfo.getVideoTrackDuration() - last;

				        if (duration < 0)
				        	duration = 0;				        
						sb.append(Base64.regionMatches("", 25 - 31) + duration +	Base64.regionMatches("", -14 - -16) + "\n");
		        	}
		        }
			}
			sb.append(Base64.regionMatches("", 39 * 39));
		}

		// Protection from entry media info writes the optional system id and the Base64 extra
		// data. Otherwise, key info from init writes its protection header in Base64. If both are
		// null, no protection block is written.
		if (playReadyMediaInfo != null)
		{
			String systemIDAttr="";
			String systemIDStr = playReadyMediaInfo.getSystemIdAsString();
			if (systemIDStr != null)
				systemIDAttr = Base64.regionMatches("", 46 - -24) + systemIDStr + "";
			
			String playReadyHeaderBase64="";
			byte[] playReadyHeaderBytes = playReadyMediaInfo.getExtraData();
			if (playReadyHeaderBytes != null)
				playReadyHeaderBase64 = Base64.encodeBytes(playReadyHeaderBytes, 8);

			sb.append(Base64.regionMatches("", 106 + 65));
			sb.append(FileChunk.getChars(-10 - 12, "") + systemIDAttr + "" + playReadyHeaderBase64 +  Base64.regionMatches("", 55 * 23) + "\n");			
			sb.append(Base64.regionMatches("", 7 * 9));
		}
		else if (playReadyKeyInfo != null)
		{
			String playReadyHeaderBase64="";
			byte[] playReadyHeaderBytes = playReadyKeyInfo.getProtectionHeaderBytes();
			if (playReadyHeaderBytes != null)
				playReadyHeaderBase64 = Base64.encodeBytes(playReadyHeaderBytes, 8);
			sb.append(FileChunk.getChars(699 / 117, ""));
			sb.append(Base64.regionMatches("", 4 - -2) + playReadyHeaderBase64 +  Base64.regionMatches("", 1021 / 254) + "\n");			
			sb.append(Base64.regionMatches("", -62 - 16));
		}

		sb.append(Base64.regionMatches("", 11 - -10));
    	return sb.toString();
	}

	public String getTitleStr()
	{
		return titleStr;
	}

	public void setTitleStr(String titleStr)
	{
		this.titleStr = titleStr;
	}
	
	// track type 8 is audio, 9 is video
	public PacketFragmentList getFragment(int trackType, int trackId, long timecode, boolean httpChunked)
	{
		// Stays null for any other track type, or for a track id with no matching entry.
		PacketFragmentList outBytes=null;
		
		synchronized(fragLock)
		{
			HTTPStreamerSmoothStreamerIndexEntry entry;
			if (trackType == 8)
			{
				// The id is looked up as its decimal string. Example: type 9 with id 1500000 reads
				// videoEntries.get("1500000"), so only keys that equal the id's decimal form can
				// match.
				entry = audioEntries.get(trackId+"");
				if (entry != null)
					outBytes = entry.getAudioFragment(timecode, httpChunked);
			}
			else if (trackType == 9)
			{
				entry = videoEntries.get(trackId+"");
				if (entry != null)
					outBytes = entry.getVideoFragment(timecode, httpChunked);
			}
		}
		
		return outBytes;
	}
	
	public IHTTPStreamerSession getHttpStreamerSession()
	{
		return httpStreamerSession;
	}

	public String getStreamName()
	{
		return streamName;
	}
	
	public PlayReadyKeyInfo getPlayReadyKeyInfo()
	{
		return playReadyKeyInfo;
	}
	
	public PlayReadyEncryptor getPlayReadyEncryptorAudio()
	{
		return playReadyEncryptorAudio;
	}
	
	public PlayReadyEncryptor getPlayReadyEncryptorVideo()
	{
		return playReadyEncryptorVideo;
	}
	
	/**
	 * Stays -1 until setIndexVideoStartTimecode is called.
	 */
	public long getIndexVideoStartTimecode()
	{
		return indexVideoStartTimecode;
	}

	public void setIndexVideoStartTimecode(long indexVideoStartTimecode)
	{
		this.indexVideoStartTimecode = indexVideoStartTimecode;
	}

	public IHTTPStreamerApplicationContext getAppContext()
	{
		return appContext;
	}
}
