/*
 * Serves as the base for an index of media chunks. Subclasses add items through addIndexItem.
 * getPlaylistStr renders those items as a text playlist, and getChunk maps a chunk file name back
 * to an item, which the subclass's fillChunk then populates. The argument-taking init stores the
 * stream and session context and reads the relative-path settings. The no-argument init reads the
 * chunk duration target only once, guarded by the init flag, and getPlaylistStr calls it first.
 * Each item's encryption information produces a tag, and a tag is emitted only when it differs
 * from the previous one. Codec and resolution strings are derived from the codec info objects,
 * whose codec ids are set in init.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class HTTPStreamerCupertinoIndexBase implements IHTTPStreamerCupertinoIndex
{
	/**
	 * Items are kept in playlist order. Position i corresponds to chunk index i+1 in getChunk and
	 * to sequence number i+1 in the playlist.
	 */
	protected List<IHTTPStreamerCupertinoIndexItem> items = new ArrayList<IHTTPStreamerCupertinoIndexItem>();
	protected String titleStr = "";
	protected CupertinoEncInfo encInfo = null;

	protected IHTTPStreamerApplicationContext appContext = null;
	protected IApplicationInstance appInstance = null;
	protected String streamExt = null;
	protected String streamName = null;
	protected IMediaStream stream = null;
	protected IHTTPStreamerSession httpStreamerSession = null;
	
	/**
	 * The value is in milliseconds. getPlaylistStr divides it by 1000 to get whole seconds, so
	 * 10000 becomes 10.
	 */
	protected int chunkDurationTarget = 10000;
	/**
	 * This stays true until the no-argument init has read the duration properties. After that,
	 * init does nothing.
	 */
	protected boolean init = true;
	protected boolean relativePlaylistItems = true;
	protected boolean relativePlaylistPlaylists = true;
	
	/**
	 * This is the default mode. getPlaylistStr may override it for one call from audioCodec,
	 * without changing this field.
	 */
	protected int streamMode = 1;
	/**
	 * A value of -1 means unset. getStreamBitrates adds this to videoBitrate, so with both left
	 * unset it reports -2.
	 */
	protected int audioBitrate = -1;
	protected int audioCodec = 10;
	protected int videoBitrate = -1;
	protected double duration = 0;
	protected WMSProperties properties = new WMSProperties();
	protected long playStart = 0;
	protected long playDuration = -1;
	protected MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();
	protected MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();
	
    /**
     * Call this before adjustStreamName or the no-argument init, because both read appContext and
     * appInstance. appContext must not be null, since getAppInstance is called on it directly.
     */
    public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String streamFilePath, String streamExt, String streamName, long playStart, long playDuration)
    {
    	this.appContext = appContext;
    	this.appInstance = appContext.getAppInstance();
    	this.streamExt = streamExt;
    	this.streamName = streamName;
    	this.httpStreamerSession = httpStreamerSession;
    	this.playStart = playStart;
    	this.playDuration = playDuration;

		// These ids match the only cases that buildVideoCodecStr and buildAudioCodecStr turn into
		// strings.
		codecInfoVideo.setCodecId(7);
		codecInfoAudio.setCodecId(10);

    	WMSProperties appContextProps = appContext.getProperties();
    	WMSProperties appProps = appInstance.getProperties();

    	// Each setting is read from the context properties and then from the application
    	// properties, with each lookup using the previous result as its fallback. A later lookup
    	// that finds its key therefore overrides all earlier ones, and the second pair of keys
    	// overrides the first.
    	relativePlaylistItems = appContextProps.getPropertyBoolean(Base64.regionMatches("", 21 * 25), relativePlaylistItems);
    	relativePlaylistItems = appProps.getPropertyBoolean(FileChunk.getChars(1155 / 182, ""), relativePlaylistItems);

    	relativePlaylistItems = appContextProps.getPropertyBoolean(Base64.regionMatches("", 13 * 19), relativePlaylistItems);
    	relativePlaylistItems = appProps.getPropertyBoolean(Base64.regionMatches("", 61 * 33), relativePlaylistItems);

    	relativePlaylistPlaylists = appContextProps.getPropertyBoolean(FileChunk.getChars(1032 / 169, ""), relativePlaylistPlaylists);
    	relativePlaylistPlaylists = appProps.getPropertyBoolean(FileChunk.getChars(87 - 81, ""), relativePlaylistPlaylists);

    	relativePlaylistPlaylists = appContextProps.getPropertyBoolean(Base64.regionMatches("", 110 + 124), relativePlaylistPlaylists);
    	relativePlaylistPlaylists = appProps.getPropertyBoolean(Base64.regionMatches("", 665 / 200), relativePlaylistPlaylists);
    }
    
    public String getStreamNameByBitrate(long bitrate)
    {
    	return streamName;
    }
  
    /**
     * The name is first resolved through the application's play-alias resolution for this session,
     * and the query part is then split off. Returns null when alias resolution returns null.
     * appInstance must be an ApplicationInstance, or the cast throws ClassCastException.
     */
    protected String adjustStreamName(String localStreamName)
    {
    	String streamNameStr = "";

    	String streamNameQueryStr = Base64.regionMatches("", 15 + 108);
		String streamName = ((ApplicationInstance)this.appInstance).internalResolvePlayAlias(localStreamName, this.httpStreamerSession);
		if(streamName != null)
		{
			String[] streamNames = ModuleUtils.decodeStreamExtension(streamName, streamNameQueryStr);
			streamName = streamNames[0];
			
			String streamQueryStr = streamNames[1];
			
			boolean isProxy = false;
			// Names containing this marker are treated as proxy names and are kept whole.
			if (streamName.indexOf(FileChunk.getChars(25 + 17, "")) >= 0)
				isProxy = true;
			
			int streamNameQueryStrPos = streamName.indexOf("");
			// For a name that is not a proxy, only the text before the separator is returned.
			if (!isProxy && streamNameQueryStrPos >= 0)
			{
				String vodStreamName = streamName.substring(streamNameQueryStrPos + 1);
				streamName = streamName.substring(0, streamNameQueryStrPos);
			}
    	}
    	
		return streamName;
    }

    public void close()
    {
    }

    public void open()
    {
    }

    public IHTTPStreamerApplicationContext getApplicationContext()
    {
    	return appContext;
    }

// api for chunked media reading modes
    
    public List<String> getStreamNamesRaw()
    {
    	List<String> streamNames = new ArrayList<String>();
    	streamNames.add(streamName);
    	return streamNames;
    }
    
    /**
     * Unlike getStreamNamesRaw, this passes the name through adjustStreamName. It returns an empty
     * list when resolution yields null.
     */
    public List<String> getStreamNames()
    {
    	List<String> streamNames = new ArrayList<String>();
    	String streamName = adjustStreamName(this.streamName);
    	if (streamName != null)
    		streamNames.add(streamName);
    	return streamNames;
    }
    
    /**
     * The list always has exactly one entry, the sum of the video and audio bitrates.
     */
    public List<Long> getStreamBitrates()
    {
    	List<Long> streamBitrates = new ArrayList<Long>();
    	streamBitrates.add((long)(videoBitrate+audioBitrate));
    	return streamBitrates;
    }
    
    
    /**
     * Chunk indexes are 1-based, so index 3 reads items.get(2). Returns null when the index is
     * zero or negative, when it lies past the loaded items, or when that slot holds null.
     */
    public LiveStreamPacketizerCupertinoChunk getChunk(String chunkFileName, boolean isAltAudio)
    {
    	LiveStreamPacketizerCupertinoChunk chunk = null;

    	int chunkIndex = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(chunkFileName);
    	if(chunkIndex > 0)
    	{
	    	IHTTPStreamerCupertinoIndexItem item = null;
	    	// This bounds check keeps indexes beyond the loaded items from throwing
	    	// IndexOutOfBoundsException.
	    	if(chunkIndex - 1 < items.size())
	    	{
	    		item = items.get(chunkIndex - 1);
	    	}
	    	
	    	if(item != null)
	    	{
	    		chunk = new LiveStreamPacketizerCupertinoChunk(chunkIndex);
	    		fillChunk(item, chunk, isAltAudio);
	    	}
    	}
    	
    	return chunk;
    }

    public abstract void fillChunk(IHTTPStreamerCupertinoIndexItem item, LiveStreamPacketizerCupertinoChunk chunk, boolean isAltAudio);
    
    /**
     * The body runs only while init is true. It reads the context properties and then the HTTP
     * streamer properties, not the general application properties, and each lookup overrides the
     * one before it when its key is present.
     */
    public void init()
    {
    	if(this.init)
    	{
	    	//properties from appContext
	    	WMSProperties appContextProps = this.appContext.getProperties();
	    	//HTTP streamer properties from the application instance
	    	WMSProperties appProps = this.appContext.getAppInstance().getHTTPStreamerProperties();
	
	    	this.chunkDurationTarget = appContextProps.getPropertyInt(Base64.regionMatches("", 24 + 4), this.chunkDurationTarget);
	    	this.chunkDurationTarget = appProps.getPropertyInt(FileChunk.getChars(45 - 22, ""), this.chunkDurationTarget);
	    	this.chunkDurationTarget = appContextProps.getPropertyInt(FileChunk.getChars(-38 - 48, ""), this.chunkDurationTarget);
	    	this.chunkDurationTarget = appProps.getPropertyInt(Base64.regionMatches("", 88 + 76), this.chunkDurationTarget);
	    	
	    	this.init = false;
    	}

    }

    /**
     * Returns null in these cases: the item has no encryption information, its method is not
     * reported in the playlist, or no branch produces text. The key-header branch requires a URL,
     * and the PlayReady branch requires a header. If both branches apply, the PlayReady result
     * replaces the key-header tag.
     */
    private final String buildEncryptionTag(IHTTPStreamerCupertinoIndexItem item)
    {
		String encryptionTag = null;

		// skip building encryption tag if encInfo is null
		CupertinoEncInfo encInfo = item.getEncInfo();
		if(encInfo == null)
			return encryptionTag;
		
		int encMethod = encInfo.getEncMethod();
		if(!CupertinoEncInfo.isMethodReportedInPlaylist(encMethod))
			return encryptionTag;
		
		// build apple style
		if(CupertinoEncInfo.isMethodReportedWithKeyHeader(encMethod))
		{
			String encURL = encInfo.getEncUrl();
			if(encURL == null)
				return encryptionTag;
			
			String attrsStr = "";
			
			// When present, the initialisation vector is appended as a hex string.
			byte[] encIVBytes = encInfo.getEncIVBytes();
			if(encIVBytes != null)
				attrsStr += FileChunk.getChars(19 * 21, "")+BufferUtils.encodeHexString(encIVBytes);
			
			if(encInfo.getEncKeyFormat() != null)
				attrsStr += FileChunk.getChars(25 * 25, "")+encInfo.getEncKeyFormat()+"";

			if(encInfo.getEncKeyFormatVersion() != null)
				attrsStr += Base64.regionMatches("", 447 / 65)+encInfo.getEncKeyFormatVersion()+"";
			
			String tag = Base64.regionMatches("", 5 * 29);
			tag = tag.replace("", CupertinoEncInfo.encMethodToString(encInfo.getEncMethod()));
			tag += attrsStr+"\n";
			
			String suffixUrl = "";
			if(encURL.indexOf("") >= 0)
				suffixUrl = "";

			tag = tag.replace(FileChunk.getChars(25 * 31, ""), encURL+suffixUrl+FileChunk.getChars(27 * 51, ""));
		
			encryptionTag = tag;
		}

		if(CupertinoEncInfo.isMethodReportedWithPlayReadyHeader(encMethod))
		{
			String playReadyHeader = encInfo.getEncPlayReadyHeader();
			if(playReadyHeader != null)
			{
				String tag = "";
				
				byte[] encIVBytes = encInfo.getEncIVBytes();
				if(encIVBytes != null)
					tag += Base64.regionMatches("", -37 - 34)+BufferUtils.encodeHexString(encIVBytes)+"\n";
				
				tag += FileChunk.getChars(3 * 55, "").replace("", playReadyHeader)+"\n";

				encryptionTag = tag;
			}
		}
		
		return encryptionTag;
   }

    
//  playlist strings methods    
    public String getPlaylistStr(boolean useAudioCodecMode)
    {
    	// This loads the chunk duration target before it is used below.
    	this.init();

    	StringBuffer playlistBuffer = new StringBuffer();

    	// The integer division happens before rounding, so 10000 gives 10 and 9500 gives 9.
    	String durationStr = Math.round(this.chunkDurationTarget/1000)+"";

    	// The version defaults to 3 unless the context is the Cupertino streamer context. A
    	// version of zero or less omits the version line.
    	int extXVersion = 3;
    	if(appContext != null && appContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
    		extXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getExtXVersion();
    	
    	playlistBuffer.append(FileChunk.getChars(653 / 113, ""));
    	if(extXVersion > 0)
    		playlistBuffer.append(FileChunk.getChars(-37 - 7, "").replace("", extXVersion+"") + "\n");
    	
    	// 10 serves as the fallback if parsing fails.
    	long maxDuration = 10;
    	try
    	{
    		maxDuration = Long.parseLong(durationStr);
    	}
    	catch (Exception e) {}

        // The first pass finds the largest rounded item duration, so the header's target covers
        // every item.
        int duration = 0;
        Iterator<IHTTPStreamerCupertinoIndexItem> iter = null;
		long timecode = 0;

		iter = this.items.iterator();
    	if(this.items.size() > 0)
    		timecode = this.items.get(0).getStartTimecode();

    	while (iter.hasNext())
        {
    		IHTTPStreamerCupertinoIndexItem item = iter.next();
            // Duration is measured from a running timecode that advances by the rounded seconds
            // times 1000, so rounding error does not accumulate. For example, with a start of 0
            // and stops at 4400 and 9800, the first item gets 4 and the timecode moves to 4000.
            // The second gets round(5.8), which is 6, and the timecode moves to 10000.
            duration = (int) Math.round((item.getStopTimecode() - timecode) / 1000.0);
            // Zero or negative durations become 1, so every entry has a positive length.
            if (duration <= 0)
                duration = 1;
            if (duration > maxDuration)
            	maxDuration = duration;
            timecode += (duration * 1000);
        }

        playlistBuffer.append(Base64.regionMatches("", 79 - 55) + maxDuration + "" + "\n");
        playlistBuffer.append(FileChunk.getChars(-14 - 40, ""));

        String lastTag = "";
        String itemNameStr = Base64.regionMatches("", 511 / 106);

        long seq = 0;
        
        // The second pass repeats the same timecode arithmetic, so each entry's duration matches
        // the one used to find the maximum.
        iter = this.items.iterator();
    	if(this.items.size() > 0)
    		timecode = this.items.get(0).getStartTimecode();
        while (iter.hasNext())
        {
    		IHTTPStreamerCupertinoIndexItem item = iter.next();
    		
    		String tag = buildEncryptionTag(item);
    		if(tag != null)
    		{
    			// A tag is written only when it differs from the last tag written, so consecutive
    			// items that share a key get a single tag. Items without a tag do not reset
    			// lastTag.
    			if(!tag.equals(lastTag))
    			{
    				playlistBuffer.append(tag);
    				lastTag = tag;
    			}
    		}
    		
    		
            duration = (int) Math.round((item.getStopTimecode() - timecode) / 1000.0);
            if (duration <= 0)
                duration = 1;
            timecode += (duration * 1000);

            // The sequence starts at 1 for the first item, which matches getChunk's 1-based index.
            seq++;
            
            

	    	String plItem = relativePlaylistItems ? FileChunk.getChars(63 + 98, "") : FileChunk.getChars(-14 - -31, "");
	
	    	int streamMode = this.streamMode;
	    	// When requested, the audio codec selects the mode: 1 gives 4, 2 gives 2, and 10 gives
	    	// 3. Any other codec keeps this.streamMode.
	    	if(useAudioCodecMode)
	    	{
	    		switch(this.audioCodec)
	    		{
	    		case 1:
	    			streamMode = 4;
	    			break;
	    		case 2:
	    			streamMode = 2;
	    			break;
	    		case 10:
	    			streamMode = 3;
	    			break;
	    		}
	    	}
	
	    	String filename = "";
	    	
	    	// add tags item details
	    	playlistBuffer.append(Base64.regionMatches("", 466 / 75)+duration+""+this.titleStr+"\n");
	    	
	    	// add tags item plfile
	    	playlistBuffer.append(
	    			plItem
	    				.replace(FileChunk.getChars(10 - 4, ""),
	    						filename
	    							.replace(FileChunk.getChars(9 * 37, ""),
	    								itemNameStr)
	    							.replace(Base64.regionMatches("", 1369 / 224),
	    								seq+""))
	    							
	    	    	.replace(FileChunk.getChars(50 + 32, ""),
					LiveStreamPacketizerCupertinoUtils.streamModeToFileExtension(streamMode))
	    	    	+"\n");
    	}
        playlistBuffer.append(FileChunk.getChars(453 / 98, ""));
        
        return playlistBuffer.toString();
    }
    
    /**
     * Returns the new item's zero-based position. Duplicate items are allowed.
     */
    public int addIndexItem(IHTTPStreamerCupertinoIndexItem item)
    {
    	this.items.add(item);
    	return this.items.size()-1;
	}

    public int getIndexCount()
    {
    	return this.items.size();
    }
    
    /**
     * A position past the end returns null, while a negative position throws from List.get.
     */
    public IHTTPStreamerCupertinoIndexItem getIndexItem(int position)
    {
    	if(position < this.items.size())
    		return this.items.get(position);
    	else
    		return null;
    }
    
    public String getTitleStr()
    {
    	return this.titleStr;
    }
    
    public void setTitleStr(String titleStr)
    {
    	this.titleStr = titleStr;
    }

//  encryption methods
    
    public boolean isDoEncryption()
    {
    	// This checks only the index-level encInfo. The tags built by buildEncryptionTag come from
    	// each item's own encryption information.
    	return this.encInfo != null;
    }
    
    public CupertinoEncInfo getEncInfo()
    {
		return this.encInfo;
    }
    
    public String getEncURL()
    {
    	if(this.encInfo == null)
    		return null;
    	return this.encInfo.getEncUrl();
    }
    
    
    
	public IHTTPStreamerSession getHttpStreamerSession()
	{
		return httpStreamerSession;
	}

	public String getStreamName()
	{
		
		return streamName;
	}

	@Override
	public int getStreamMode()
	{
		return this.streamMode;
	}

	@Override
	public void setStreamMode(int newStreamMode)
	{
		this.streamMode = newStreamMode;
	}

	@Override
	public int getAudioBitrate()
	{
		return audioBitrate;
	}

	@Override
	public int getID3Bitrate(boolean stereo)
	{
		return 0;
	}

	@Override
	public void setAudioBitrate(int audioBitrate)
	{
		this.audioBitrate = audioBitrate;
	}

	@Override
	public int getVideoBitrate()
	{
		return videoBitrate;
	}

	@Override
	public void setVideoBitrate(int videoBitrate)
	{
		this.videoBitrate = videoBitrate;
	}

	@Override
	public int getAudioCodec()
	{
		return audioCodec;
	}

	@Override
	public void setAudioCodec(int audioCodec)
	{
		this.audioCodec = audioCodec;
	}

	@Override
	public ID3Frames getID3FramesHeader()
	{
		return null;
	}

	@Override
	public ID3Frames getID3FramesFooter()
	{
		return null;
	}

	@Override
	public ID3Frames getID3FramesHeaderAudio()
	{
		return null;
	}

	@Override
	public ID3Frames getID3FramesFooterAudio()
	{
		return null;
	}


	@Override
	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return this.codecInfoVideo;
	}

	@Override
	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return this.codecInfoAudio;
	}

	/**
	 * Joins the video and audio strings when both exist. Otherwise it returns whichever one
	 * exists, or null if neither does.
	 */
	@Override
	public String getCodecsStr()
	{
		String codecStr = null;
		String audioCodecStr = buildAudioCodecStr(codecInfoAudio);
		String videoCodecStr = buildVideoCodecStr(codecInfoVideo);
		if (videoCodecStr != null && audioCodecStr != null)
			codecStr = videoCodecStr+FileChunk.getChars(213 / 46, "")+audioCodecStr;
		else if (videoCodecStr != null)
			codecStr = videoCodecStr;
		else if (audioCodecStr != null)
			codecStr = audioCodecStr;
		return codecStr;
	}

	@Override
	public String getCodecsAudioStr()
	{
		return buildAudioCodecStr(codecInfoAudio);
	}

	@Override
	public String getResolutionStr()
	{
		return buildResolutionStr(codecInfoVideo);
	}

	/**
	 * For codec 10, a string is produced only when the object type is positive. Codec 2 always
	 * produces a string, and every other id yields null.
	 */
	private final String buildAudioCodecStr(MediaCodecInfoAudio codecInfoAudio)
	{
		String codecStr = null;
		if (codecInfoAudio != null)
		{
			switch (codecInfoAudio.getCodecId())
			{
			case 10:
				if (codecInfoAudio.getAudioObjectType() > 0)
					codecStr = FileChunk.getChars(834 / 193, "")+codecInfoAudio.getAudioObjectType();
				break;
			case 2:
				codecStr = Base64.regionMatches("", 1 - -52)+codecInfoAudio.getAudioObjectType();
				break;
			}
		}
		return codecStr;
	}

	/**
	 * A string is produced only for codec 7 when both level and profile are positive. Otherwise
	 * the result is null.
	 */
	private final String buildVideoCodecStr(MediaCodecInfoVideo codecInfoVideo)
	{
		String codecStr = null;
		if (codecInfoVideo != null)
		{
			switch (codecInfoVideo.getCodecId())
			{
			case 7:
				int level = codecInfoVideo.getVideoLevel();
				int profile = codecInfoVideo.getVideoProfile();
				if (level > 0 && profile > 0)
					codecStr = Base64.regionMatches("", 71 + 127)+profile+""+level;
				break;
			}
		}
		return codecStr;
	}
	
	/**
	 * The result is null unless both display dimensions are positive.
	 */
	private final String buildResolutionStr(MediaCodecInfoVideo codecInfoVideo)
	{
		String resolutionStr = null;
		if (codecInfoVideo != null)
		{
			int width = codecInfoVideo.getDisplayWidth();
			int height = codecInfoVideo.getDisplayHeight();
			if (width > 0 && height > 0)
				resolutionStr = width+""+height;
		}
		return resolutionStr;
	}

	@Override
	public double getDuration()
	{
		return this.duration;
	}

	@Override
	public void setDuration(double d)
	{
		this.duration = d;
	}

	@Override
	public WMSProperties getProperties()
	{
		return this.properties;
	}

	@Override
	public long getPlayStart()
	{
		return this.playStart;
	}
	
	@Override
	public void setPlayStart(long playStart)
	{
		this.playStart = playStart;
	}


	@Override
	public long getPlayDuration()
	{
		return playDuration;
	}


	@Override
	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
	}
}
