/*
 * Describes one audio or video track of a Smooth Streaming stream: the file it comes from, its
 * bitrates, timing, media info and fragment maps, plus the media reader that serves its fragments.
 * A caller sets the track flags and other metadata and calls open to build and open a reader for
 * the file. It then pulls fragments by timecode through getAudioFragment or getVideoFragment, and
 * finally calls close. Every read or write of the reader fields goes through mediaReaderLock, so
 * close can run while fragments are being requested.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoAudio;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoVideo;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.List;
import java.util.SortedMap;

public class HTTPStreamerSmoothStreamerIndexEntry
{
	/**
	 * Both flags are handed to the reader in open, so they must be set before it; open clears both
	 * when no reader could be made.
	 */
	protected boolean isVideo = false;
	protected boolean isAudio = false;
	protected String streamName = null;
	protected String streamExt = null;
	protected String bitrate = null;
	protected String playlistBitrate = null;
    protected int entryBitrateAudio = 0;
    protected int entryBitrateVideo = 0;
    protected int entryBitrateTotal = 0;
    /**
     * Defaults to 9; playlist indexing copies the rendition type here, 8 for its audio renditions
     * and 9 for its video renditions.
     */
    protected int entryType = 9;
	protected SmoothStreamingMediaInfoVideo mediaInfoVideo = new SmoothStreamingMediaInfoVideo();
	protected SmoothStreamingMediaInfoAudio mediaInfoAudio = new SmoothStreamingMediaInfoAudio();
    protected SortedMap<Long, SmoothStreamerIndexBaseFrag> videoFrags = null;
    protected SortedMap<Long, SmoothStreamerIndexBaseFrag> audioFrags = null;
    protected IMediaStream stream = null;
	protected IMediaReader baseReader = null;
	protected IMediaReaderSmoothStreamer mediaReader = null;
	/**
	 * Guards baseReader and mediaReader, which are set together in open and cleared together in
	 * close; mediaReader is the same object as baseReader, cast to the Smooth Streamer reader
	 * type.
	 */
	protected Object mediaReaderLock = new Object();
    protected int index = 0;
    protected PlayReadyMediaInfo playReadyMediaInfo = null;
    protected boolean isPlayReadyDecrypt = false;
    
    protected IHTTPStreamerSmoothStreamerIndex streamerIndex = null;

    protected long playStart = 0L;
    protected long playDuration = -1L;
    
	public HTTPStreamerSmoothStreamerIndexEntry(String streamName, String streamExt, String bitrate)
	{
		this.streamName = streamName;
		this.streamExt = streamExt;
		this.bitrate = bitrate;
	}

	/**
	 * Matches on stream name and extension only. An entry with a null name or extension never
	 * matches, and the argument must be non-null because its fields are read directly.
	 */
	public boolean isSameFile(HTTPStreamerSmoothStreamerIndexEntry indexEntry)
	{
		if(this.streamName == null)
			return false;
		
		if(this.streamExt == null)
			return false;
		
		return this.streamName.equals(indexEntry.streamName) && this.streamExt.equals(indexEntry.streamExt);
	}
	
    public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public String getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(String bitrate)
	{
		this.bitrate = bitrate;
	}

	public boolean isVideo()
	{
		return isVideo;
	}

	public void setVideo(boolean isVideo)
	{
		this.isVideo = isVideo;
	}
	
	public boolean isAudio()
	{
		return isAudio;
	}

	public void setAudio(boolean isAudio)
	{
		this.isAudio = isAudio;
	}
	
    public SortedMap<Long, SmoothStreamerIndexBaseFrag> getVideoFrags() {
		return videoFrags;
	}
	public void setVideoFrags(SortedMap<Long, SmoothStreamerIndexBaseFrag> videoFrags) {
		this.videoFrags = videoFrags;
	}
	
    public SortedMap<Long, SmoothStreamerIndexBaseFrag> getAudioFrags() {
		return audioFrags;
	}
    
	public void setAudioFrags(SortedMap<Long, SmoothStreamerIndexBaseFrag> audioFrags) {
		this.audioFrags = audioFrags;
	}
	
	/**
	 * Closes the underlying reader and drops both references under the lock, so a fragment request
	 * either finishes with the old reader first or sees null afterward. An error from the reader's
	 * own close is swallowed so that the references are still cleared.
	 */
	public void close()
	{
		try
		{
			synchronized(mediaReaderLock)
			{
				if(baseReader != null)
					try{baseReader.close();}catch(Exception e){}
				
				baseReader = null;
				mediaReader = null;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexBase.class).error(FileChunk.getChars(-9 - 55, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Reports whether open stored a reader that close has not yet released.
	 */
	public boolean isOpen()
	{
		synchronized(mediaReaderLock)
		{
			return this.mediaReader != null;
		}
	}
	
    /**
     * Creates a disconnected stream named after this entry and asks the factory for a reader for
     * the extension-derived MIME type. Only if that reader is an IMediaReaderSmoothStreamer is it
     * configured with the track flags, version numbers and session, opened on the storage path and
     * given this entry. Any exception is logged and leaves the fields as they were, apart from
     * stream.
     */
    public void open(IHTTPStreamerSession httpStreamerSession, IApplicationInstance appInstance, int smoothStreamingMediaMajorVersion, int smoothStreamingMediaMinorVersion)
    {
    	// The reader is built in locals and published to the fields only after every setup call
    	// has returned, so a half-configured reader is never visible to getAudioFragment or
    	// getVideoFragment.
    	IMediaReader baseReader = null;
    	IMediaReaderSmoothStreamer mediaReader = null;  
    	
        try
    	{
        	String streamName = this.getStreamName();
        	String streamExt = this.getStreamExt();
                		        		                     
	    	MediaStreamMap streams = appInstance.getStreams();

	    	stream = new MediaStreamDisconnected();
	    	stream.init(streams, 0, new WMSProperties());
	    	
    		stream.setName(streamName, null, streamExt, null, 0, -1.0, 1);
    		stream.setHTTPStreamerSession(httpStreamerSession);
		        				      
			String readerMimeType = (this.streamExt+FileChunk.getChars(9 + 53, ""));
	    		
			baseReader = MediaReaderFactory.getInstance(stream.getStreams().getAppInstance(), stream.getStreams().getVHost().getMediaReaders(), readerMimeType);			
			if(baseReader != null && baseReader instanceof IMediaReaderSmoothStreamer)
			{
				String path = appInstance.getStreamStoragePath();
				mediaReader = (IMediaReaderSmoothStreamer)baseReader;
				mediaReader.setSmoothVideo(this.isVideo);
				mediaReader.setSmoothAudio(this.isAudio);
				mediaReader.setSmoothStreamingMediaMajorVersion(smoothStreamingMediaMajorVersion);
				mediaReader.setSmoothStreamingMediaMinorVersion(smoothStreamingMediaMinorVersion);
				mediaReader.setHttpStreamerSession(httpStreamerSession);
				mediaReader.init(appInstance, stream, readerMimeType, path, streamName);
				mediaReader.open(path, streamName);
				mediaReader.indexEntry(this);

				synchronized(mediaReaderLock)
				{
					this.baseReader = baseReader;
					this.mediaReader = mediaReader;	
				}
			}
			
			// Checked from the field rather than the local, so an entry that already had an open
			// reader keeps its flags; when none exists, both flags are cleared so the entry serves
			// no track.
			boolean invalidMediaReader = false;
				
			synchronized(mediaReaderLock)
			{
				invalidMediaReader = this.mediaReader == null;
			}
			
			if(invalidMediaReader)
			{
				this.setVideo(false);
				this.setAudio(false);
			}
				        
    	}
    	catch(Exception e)
    	{
			WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexBase.class).error(Base64.regionMatches("", 1427 / 232) + e.toString());
			e.printStackTrace();
    	}
    }
	
	/**
	 * Never returns null: an empty input, or a first fragment of 8 bytes or fewer, gives an empty
	 * list. Example: a first fragment at offset 20 with length 100 yields one fragment over the
	 * same buffer at offset 20, length 92.
	 */
	private final PacketFragmentList trimFragmentHeader(PacketFragmentList fragList)
	{
		// keeps the first fragment only, without its last 8 bytes
		
		PacketFragmentList fragListMod = new PacketFragmentList();
		List<IPacketFragment> list = fragList.getFragments();
		if(list.size() > 0)
		{
			IPacketFragment frag = list.get(0);
			
			if(frag.getLen() > 8)
			{
				PacketFragment trimedFrag = new PacketFragment(frag.getBuffer(), frag.getOffset(), frag.getLen()-8);
				fragListMod.addPacketFragment(trimedFrag);
			}		
		}
		
		return fragListMod;
	}	
	
    /**
     * Asks the reader for the audio fragment at timecode while holding the lock, so close cannot
     * swap the reader mid-call. Returns null when the entry is not open or the reader has no
     * fragment. The trim runs outside the lock, on the returned list.
     */
    public PacketFragmentList getAudioFragment(long timecode, boolean removeHeader)
    {
		PacketFragmentList fragList = null;
		synchronized(mediaReaderLock)
		{
			if(mediaReader != null)
				fragList = mediaReader.getAudioFragment(this, timecode);
		}
    	
    	if(fragList != null && removeHeader)
    		fragList = trimFragmentHeader(fragList);
		
		return fragList;
    }

    /**
     * Same as getAudioFragment, but for the video track.
     */
    public PacketFragmentList getVideoFragment(long timecode, boolean removeHeader)
    {
		PacketFragmentList fragList = null;
		synchronized(mediaReaderLock)
		{
			if(mediaReader != null)
				fragList = mediaReader.getVideoFragment(this, timecode);
		}
    	
    	if(fragList != null && removeHeader)
    		fragList = trimFragmentHeader(fragList);
		
		return fragList;
    }

	public int getIndex()
	{
		return this.index;
	}

	public void setIndex(int i)
	{
		this.index = i;
	}
	
	public SmoothStreamingMediaInfoVideo getMediaInfoVideo() {
		return mediaInfoVideo;
	}

	public void setMediaInfoVideo(SmoothStreamingMediaInfoVideo mediaInfoVideo) {
		this.mediaInfoVideo = mediaInfoVideo;
	}

	public SmoothStreamingMediaInfoAudio getMediaInfoAudio() {
		return mediaInfoAudio;
	}

	public void setMediaInfoAudio(SmoothStreamingMediaInfoAudio mediaInfoAudio) {
		this.mediaInfoAudio = mediaInfoAudio;
	}

	public String getPlaylistBitrate() {
		return playlistBitrate;
	}

	/**
	 * An empty string is stored as null, so callers can test for a playlist bitrate with a null
	 * check alone.
	 */
	public void setPlaylistBitrate(String playlistBitrate) {
		if(playlistBitrate != null && playlistBitrate.length() == 0)
			playlistBitrate = null;
		this.playlistBitrate = playlistBitrate;
	}
		
	public PlayReadyMediaInfo getPlayReadyMediaInfo() {
		return playReadyMediaInfo;
	}

	public void setPlayReadyMediaInfo(PlayReadyMediaInfo playReadyMediaInfo) {
		this.playReadyMediaInfo = playReadyMediaInfo;
	}

	public IHTTPStreamerSmoothStreamerIndex getStreamerIndex() {
		return streamerIndex;
	}

	public void setStreamerIndex(IHTTPStreamerSmoothStreamerIndex streamerIndex) {
		this.streamerIndex = streamerIndex;
	}

	public int getEntryBitrateAudio() {
		return entryBitrateAudio;
	}

	public void setEntryBitrateAudio(int entryBitrateAudio) {
		this.entryBitrateAudio = entryBitrateAudio;
	}

	public int getEntryBitrateVideo() {
		return entryBitrateVideo;
	}

	public void setEntryBitrateVideo(int entryBitrateVideo) {
		this.entryBitrateVideo = entryBitrateVideo;
	}

	public int getEntryBitrateTotal() {
		return this.entryBitrateTotal;
	}
	
	public void setEntryBitrateTotal(int entryBitrateTotal) {
		this.entryBitrateTotal = entryBitrateTotal;
	}
	
	public int getEntryType() {
		return entryType;
	}

	public void setEntryType(int entryType) {
		this.entryType = entryType;
	}
	
	public long getPlayStart() {
		return playStart;
	}

	public void setPlayStart(long playStart) {
		this.playStart = playStart;
	}

	public long getPlayDuration() {
		return playDuration;
	}

	public void setPlayDuration(long playDuration) {
		this.playDuration = playDuration;
	}

	public boolean isPlayReadyDecrypt() {
		return isPlayReadyDecrypt;
	}

	public void setPlayReadyDecrypt(boolean isPlayReadyDecrypt) {
		this.isPlayReadyDecrypt = isPlayReadyDecrypt;
	}
}
