/*
 * Builds a live index from a playlist. init(…) creates a disconnected media stream named after the
 * request and, for content type 2, parses the media list and adds one item per qualifying
 * rendition. Items are kept both in a map keyed by their bitrate text and in a list in insertion
 * order, and both are changed and read only while holding the map's monitor. The list methods
 * build their results from a copy of the ordered list, and bitrateStrToStreamName looks an item up
 * by its bitrate text.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.util.MediaListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSanJoseLiveIndex  extends HTTPStreamerSanJoseIndexBase
{
    /**
     * If two renditions share a bitrate, the map keeps only the later one while the order list
     * keeps both.
     */
    protected Map<String, HTTPStreamerSanJoseLiveIndexItem> items = new HashMap<String,HTTPStreamerSanJoseLiveIndexItem>();
    protected List<HTTPStreamerSanJoseLiveIndexItem> order = new ArrayList<HTTPStreamerSanJoseLiveIndexItem>();    

    /**
     * The base init runs first because it sets appInstance, which the stream setup reads. The
     * stream is created before playlist indexing starts.
     */
    @Override
    public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String streamNameOriginal, String streamExt, String streamName, long playStart, long playDuration)
    {
    	super.init(appContext, httpStreamerSession,streamNameOriginal, streamExt, streamName, playStart, playDuration);

    	MediaStreamMap streams = appInstance.getStreams();
		stream = new MediaStreamDisconnected();
		stream.init(streams, 0, new WMSProperties());
		stream.setName(streamName, null, streamExt, null, 0.0,-1.0,1);
		stream.setHTTPStreamerSession(httpStreamerSession);
		int contentType = appInstance.getMediaReaderContentType(streamExt);
		// content type 2 is a playlist
		if (contentType == 2)
		{
			indexPlaylist();
		}
    }
    
    public void indexPlaylist()
    {
		// Used only to identify this stream in log messages.
		String moduleName = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamExt + "" + streamName;

		try
		{
	    	MediaList mediaList;
			mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpStreamerSession);
			// Each of these three checks logs a warning and returns without adding items: there is
			// no media list, no first segment, or no renditions.
			if (mediaList == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseLiveIndex.class).warn(FileChunk.getChars(62 - 36, "") + moduleName + FileChunk.getChars(93 + 84, ""));
				return;
			}
	
			MediaListSegment mediaListSegment = mediaList.getFirstSegment();
			if (mediaListSegment == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseLiveIndex.class).warn(FileChunk.getChars(192 / 31, "") + moduleName + Base64.regionMatches("", -50 - -34));
				return;
			}
			
	    	List<MediaListRendition> renditions = mediaListSegment.getRenditions();
	    	if (renditions.size() <= 0)
	    	{
	    		WMSLoggerFactory.getLogger(HTTPStreamerSanJoseLiveIndex.class).warn(FileChunk.getChars(76 - 30, "") + moduleName + FileChunk.getChars(21 + 50, ""));
				return;
	    	}
	    	
	    	for(MediaListRendition rendition: renditions)
	    	{
	    		// Only renditions of type 9 that are not flagged audio-only become items.
	    		if (rendition.getType() != 9 || rendition.isWowzaAudioOnly())
	    			continue;
	    		
	    		String streamName = rendition.getName();
	    		long bitrate = rendition.getBitrateTotal();
	    		
				HTTPStreamerSanJoseLiveIndexItem indexItem = new HTTPStreamerSanJoseLiveIndexItem(this);
				indexItem.setStreamName(streamName);
				indexItem.setBitrate(bitrate);

				// Map and list change together under one lock, so readers that hold it see both
				// updated.
				synchronized(items)
				{
					items.put(bitrate + "", indexItem);
					order.add(indexItem);
				}
			}
		}
		catch(Exception e)
		{
			// An exception ends indexing, and items added before it stay.
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(FileChunk.getChars(51 * 19, "") + moduleName + FileChunk.getChars(963 / 228, "") + e.toString());
		}
    }

    /**
     * Returns the names as stored, one per item in order, with no alias resolution.
     */
    public List<String> getStreamNamesRaw()
    {
    	List<String> streamNames = new ArrayList<String>();
    	List<HTTPStreamerSanJoseLiveIndexItem> orderedItems = getOrderedItems();
    	for(HTTPStreamerSanJoseLiveIndexItem indexItem: orderedItems)
    	{
    		streamNames.add(indexItem.getStreamName());
    	}
    	return streamNames;
    }
    
    /**
     * Names go through adjustStreamName, and unresolved ones are dropped, so this list can be
     * shorter than getBitrates: with three items and one alias failing, there are two names and
     * three bitrates, and the positions no longer line up.
     */
    public List<String> getStreamNames()
    {
    	List<String> streamNames = new ArrayList<String>();
    	List<HTTPStreamerSanJoseLiveIndexItem> orderedItems = getOrderedItems();
    	for(HTTPStreamerSanJoseLiveIndexItem indexItem: orderedItems)
    	{
    		String streamName = indexItem.getStreamName();
    		streamName = adjustStreamName(streamName);
    		if (streamName != null)
    		{
        		streamNames.add(streamName);
    		}
    	}
    	return streamNames;
    }
    
	/**
	 * Copies the order list under the lock, so callers can iterate the copy without holding the
	 * lock.
	 */
	private final List<HTTPStreamerSanJoseLiveIndexItem> getOrderedItems()
	{
		List<HTTPStreamerSanJoseLiveIndexItem> orderedItems = new ArrayList<HTTPStreamerSanJoseLiveIndexItem>();
		synchronized(items)
		{
			orderedItems.addAll(order);
		}

		return orderedItems;
	}

	public List<Long> getBitrates()
    {
    	List<Long> bitrates = new ArrayList<Long>();
    	List<HTTPStreamerSanJoseLiveIndexItem> orderedItems = getOrderedItems();
    	for(HTTPStreamerSanJoseLiveIndexItem indexItem: orderedItems)
    	{
    		long bitrate = indexItem.getBitrate();
    		bitrates.add(new Long(bitrate));
    	}	
    	return bitrates;
    }

    public byte[] getABSTData(String streamName)
    {
    	return null;
    }
	
	/**
	 * Expects the map key text, for example "800000" for a rendition with bitrate 800000. Returns
	 * null when no item has that key or when its alias does not resolve.
	 */
	public String bitrateStrToStreamName(String bitrateStr)
	{
		String streamName=null;
		HTTPStreamerSanJoseLiveIndexItem indexItem=null;
		synchronized(items)
		{
			indexItem=items.get(bitrateStr);
		}
		if(indexItem!=null)
			streamName=adjustStreamName(indexItem.getStreamName());
		return streamName;
	}
	
	/**
	 * These operations, like getABSTData, do nothing or return null for this index.
	 */
	public void indexFile(IHTTPStreamerSession httpSession){}
	public void close(){}
	public void open(){}
	public LiveStreamPacketizerSanJoseChunk getChunk(int chunkIndex, long chunkNumber){return null;}
	public String getPlaylistStr(){return null;}
}
