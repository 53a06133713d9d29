/*
 * Builds and serves the index for one HTTP streaming request: a single file or, for content type
 * 2, one item per qualifying rendition of a parsed media list. Items are kept in two collections
 * that share one lock: a map keyed by the decimal bitrate string for lookups, and a list in
 * insertion order for iteration. The init method fills both; indexFile, open and close then run
 * over a snapshot of the list. getABSTData encodes one item's fragment timing into a bootstrap
 * box, and getPlaylistStr embeds that data, once per distinct payload, into a text playlist with
 * one entry per item.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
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
import java.util.zip.CRC32;

public class HTTPStreamerSanJoseIndex extends HTTPStreamerSanJoseIndexBase
{
	/**
	 * Keyed by the bitrate as a decimal string, for example "800000". Only indexPlaylist adds
	 * entries, so a single-file index leaves this map empty. The map is also the lock object for
	 * both collections.
	 */
	protected Map<String, HTTPStreamerSanJoseIndexItem> items = new HashMap<String, HTTPStreamerSanJoseIndexItem>();
	/**
	 * Holds every item in the order it was added, including the lone item of a single-file index.
	 * Read it through snapshotOrder, or while holding the lock on items.
	 */
	protected List<HTTPStreamerSanJoseIndexItem> order = new ArrayList<HTTPStreamerSanJoseIndexItem>();
	
	@Override
	public void init(IHTTPStreamerApplicationContext httpStreamerApplicationContext, IHTTPStreamerSession httpStreamerSession, String contextStr, String streamName, String streamExt, long playStart, long playDuration)
	{
		// The base init has to run first, because the code below reads appInstance, streamName,
		// streamExt and the play window.
		super.init(httpStreamerApplicationContext, httpStreamerSession, contextStr, streamName, streamExt, playStart, playDuration);

		MediaStreamMap streams = appInstance.getStreams();
		
		// A MediaStreamDisconnected is initialised against the application's stream map with fresh
		// properties, named from the request's extension and name, and bound to the session.
		stream = new MediaStreamDisconnected();
		stream.init(streams, 0, new WMSProperties());
		stream.setName(streamExt, null, streamName, null, 0.0, -1.0, 1);
		stream.setHTTPStreamerSession(httpStreamerSession);

		// content type 2 is indexed as a playlist of renditions
		int contentType = appInstance.getMediaReaderContentType(streamName);
        if (contentType == 2)
        {
        	indexPlaylist();
        }
        else
        {
        	// The single-file path adds its item only to order, not to the map. Lookups by bitrate
        	// then return null, and callers fall back to the order.size() == 1 case.
        	HTTPStreamerSanJoseIndexItem item = new HTTPStreamerSanJoseIndexItem(this);
			item.setStreamName(streamName+""+streamExt);
			item.setPlayStart(getPlayStart());
			item.setPlayDuration(getPlayDuration());
			
			synchronized (items)
			{
				order.add(item);
			}
        }
	}
	
	/**
	 * Returns the names exactly as stored on the items, with no adjustStreamName applied, in list
	 * order.
	 */
	public List<String> getStreamNamesRaw()
	{
		List<String> results = new ArrayList<String>();
		for(HTTPStreamerSanJoseIndexItem item : snapshotOrder())
			results.add(item.getStreamName());
		
		return results;
	}
	
	/**
	 * Each name goes through adjustStreamName, and items whose adjusted name is null are dropped.
	 * The result can therefore be shorter than order.
	 */
	public List<String> getStreamNames()
	{
		List<String> results = new ArrayList<String>();
		for(HTTPStreamerSanJoseIndexItem item : snapshotOrder())
		{
			String streamName = adjustStreamName(item.getStreamName());
			if (streamName != null)
				results.add(streamName);
		}
		return results;
	}
	
	/**
	 * Returns one bitrate per item, in list order. The single-file item never has setBitrate
	 * called on it here.
	 */
	public List<Long> getBitrates()
	{
		List<Long> results = new ArrayList<Long>();
		for(HTTPStreamerSanJoseIndexItem item : snapshotOrder())
			results.add(new Long(item.getBitrate()));
		
		return results;
	}
	
	/**
	 * Looks up by the exact decimal string. "800000" matches an item indexed at bitrate 800000,
	 * but "800k" does not. A miss returns null.
	 */
	public String bitrateStrToStreamName(String bitrateStr)
	{
		HTTPStreamerSanJoseIndexItem item = null;
		String streamName = null;
		
		synchronized (items)
		{
			item = items.get(bitrateStr);
		}
		
		if (item != null)
			streamName = adjustStreamName(item.getStreamName());
		
		return streamName;
	}
	
	public void indexPlaylist()
	{
		// This context string is only used in the log messages below.
		String contextStr = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamExt+""+streamName;
		try
		{
			// Each failure (no media list, no first segment, no renditions, or an exception) is
			// logged and returns early. Items already added by then stay in place.
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpStreamerSession);
			
			if (mediaList == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(Base64.regionMatches("", 53 * 9)+contextStr+FileChunk.getChars(51 * 15, ""));
				return;
			}
			
			MediaListSegment segment = mediaList.getFirstSegment();
			
			if (segment == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(FileChunk.getChars(5 * 5, "")+contextStr+FileChunk.getChars(-41 - -5, ""));
				return;
			}
			
			List<MediaListRendition> renditions = segment.getRenditions();
			int renditionCount = renditions.size();
			if (renditionCount <= 0)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(FileChunk.getChars(-34 - -19, "")+contextStr+FileChunk.getChars(59 * 55, ""));
				return;
			}
			
			for(MediaListRendition rendition : renditions)
			{
				// Only renditions of type 9 that are not flagged audio-only become items. Every
				// other rendition is skipped.
				if (rendition.getType() == 9 && !rendition.isWowzaAudioOnly())
				{
					String itemStreamName = rendition.getName();
					long bitrate = rendition.getBitrateTotal();
					
					HTTPStreamerSanJoseIndexItem item = new HTTPStreamerSanJoseIndexItem(this);
					item.setStreamName(itemStreamName);
					item.setBitrate(bitrate);
					item.setResolvePlayAlias(true);
					item.setPlayStart(getPlayStart());
					item.setPlayDuration(getPlayDuration());
					
					synchronized (items)
					{
						// When two renditions share a bitrate, the later one replaces the earlier
						// in the map, but both stay in order. Bitrate lookups then reach only the
						// last one.
						items.put(bitrate+"", item);
						order.add(item);
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(Base64.regionMatches("", 120 + 2)+contextStr+Base64.regionMatches("", 30 - -43)+e.toString());
			return;
		}	
	}
	
	public void indexFile(IHTTPStreamerSession httpStreamerSession)
	{
		// Works on a snapshot so the lock isn't held while items index. A failing item is logged
		// and the loop moves on to the rest.
		for(HTTPStreamerSanJoseIndexItem item : snapshotOrder())
		{
			String contextStr = appInstance.getContextStr()+""+item.getStreamName();

			try
			{
				item.indexFile(httpStreamerSession);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(Base64.regionMatches("", 2 + 92)+contextStr+FileChunk.getChars(-62 - 30, "")+e.toString());			
			}
		}
	}

	
	/**
	 * Copies the list while holding the lock. Callers can iterate the copy while other threads add
	 * items, without a concurrent modification error.
	 */
	private final List<HTTPStreamerSanJoseIndexItem> snapshotOrder()
	{
		List<HTTPStreamerSanJoseIndexItem> snapshot = new ArrayList<HTTPStreamerSanJoseIndexItem>();
		synchronized(items)
		{
			snapshot.addAll(order);
		}
		return snapshot;
	}
	
	
	/**
	 * Closes each item from a snapshot. An exception from one item is logged and does not stop the
	 * others from closing.
	 */
	public void close()
	{
		for(HTTPStreamerSanJoseIndexItem item : snapshotOrder())
		{
			String contextStr = appInstance.getContextStr()+""+item.getStreamName();
			
			try
			{
				item.close();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(Base64.regionMatches("", 60 + 51)+contextStr+Base64.regionMatches("", 1141 / 209)+e.toString());			
			}
		}		
	}

	/**
	 * Opens each item in list order. Failures are handled per item, as in close.
	 */
	public void open()
	{
		for(HTTPStreamerSanJoseIndexItem item : snapshotOrder())
		{
			String contextStr = appInstance.getContextStr()+""+item.getStreamName();

			try
			{
				item.open();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(Base64.regionMatches("", 780 / 163)+contextStr+Base64.regionMatches("", 164 / 31)+e.toString());			
			}
		}		
	}

	/**
	 * With exactly one item, that item is used whatever bitrateStr says, which covers the
	 * single-file index whose map is empty. With more than one, a null or unknown bitrateStr gives
	 * a null result.
	 */
	public byte[] getABSTData(String bitrateStr)
	{
		init();
		
		byte[] result = null;
		HTTPStreamerSanJoseIndexItem item = null;
		
		synchronized(items)
		{
			if (order.size() == 1)
			{
				item = order.get(0);
			}
			else if (bitrateStr != null && order.size() > 1)
			{
				item = items.get(bitrateStr);
			}
		}

		if (item != null)
			result = getABSTData(item);

		return result;
	}
	
	/**
	 * Writes, in order: the outer box header and fields, one segment run table, and one fragment
	 * run table with an entry for every index item. Any exception is logged and gives null.
	 */
	public byte[] getABSTData(HTTPStreamerSanJoseIndexItem item)
	{
		init();
		
		byte[] result = null;
		if (item != null)
		{
			// headerlen counts every fixed-size field and string written before the fragment
			// entries. It is used only to size the buffer up front.
			int headerlen = 0;
			try
			{
				int indexCount = item.getIndexCount();
				// An item with no index entries gives null, not an empty box.
				if (indexCount <= 0)
					return null;
				
				int version = 1;
				int bootstrapInfoVersion = 1;
		        boolean ptoBoostrapInfo    = false;
		        int liveBootStrapInfo      = 0;
		        long timeScale           = 1000;
		        long currentMediaTime    = 0;

				String movieIdentifier       = "";
				String qualityEntry          = "";
		        String drmData               = "";
		        String metaData              = "";

		        String segmentRunTableBoxValue   = "";
		        int segmentRunEntryCount         = 1;
		        
		        String fragmentRunTableBoxValue  = "";
		        int fragmentRunEntryCount        = indexCount;
				
				headerlen += 8; // size and type
				headerlen += 4;  // version and flags
				headerlen += 4;  // bootstrap info version
				headerlen += 1;  // profile flags
				headerlen += 4;  // timescale
				headerlen += 8;  // current media time
				headerlen += 8;  // time code offset

				headerlen += SanJoseUtilities.getABSTStringLength(movieIdentifier);
				headerlen += 1; // server entry count
				headerlen += 1; // empty server entry
				headerlen += 1; // quality entry count

				headerlen += SanJoseUtilities.getABSTStringLength(qualityEntry);
				headerlen += SanJoseUtilities.getABSTStringLength(drmData);
				headerlen += SanJoseUtilities.getABSTStringLength(metaData);

				headerlen += 1;//segment run table count
				headerlen += 8;//segmentRunTableBox size and type
				headerlen += 4;//version and flags
				headerlen += 1;//quality entry count
				headerlen += SanJoseUtilities.getABSTStringLength(segmentRunTableBoxValue);
				headerlen += 4;//segmentRunEntryCount
				headerlen += 8*segmentRunEntryCount;//segmentRunEntryTable

				headerlen += 1;//fragment run table count
				headerlen += 8;//fragRunTableBox size and type
				headerlen += 4;//version and flags
				headerlen += 4;//timescale
				headerlen += 1;//quality entry count
				headerlen += SanJoseUtilities.getABSTStringLength(fragmentRunTableBoxValue);
				headerlen += 4;//fragmentRunEntryCount

		        // Each fragment entry takes 16 bytes: a 4-byte id, an 8-byte start and a 4-byte
		        // duration. Three fragments add 48 bytes to headerlen.
		        SanJoseRandomAccessBuffer buffer = new SanJoseRandomAccessBuffer(headerlen+(fragmentRunEntryCount<<4));
		        byte[] tmpBuf = new byte[4];
		        byte[] tmpBuf2 = new byte[8];

				long tagSizePos = buffer.getFilePointer();
				// Four placeholder bytes hold the outer size. They are filled in by
				// writeAtomSize(tagSizePos) once everything nested has been written.
				buffer.write(tmpBuf);

				buffer.write(Base64.regionMatches("", 9 * 57).getBytes());
				// The version is one byte and the flags are three zero bytes. The same pattern
				// repeats for both run tables below.
				BufferUtils.longToByteArray(version,tmpBuf,0,1);
				buffer.write(tmpBuf,0,1);
				BufferUtils.longToByteArray(0,tmpBuf,0,3);
				buffer.write(tmpBuf,0,3);
				BufferUtils.intToByteArray(bootstrapInfoVersion,tmpBuf,0,4);
				buffer.write(tmpBuf);
				int profile = ptoBoostrapInfo ? 1 : 0;
				// With the values set above (profile 0, not live), flags is 0. Setting
				// ptoBoostrapInfo would give 0x20, and a non-zero liveBootStrapInfo would add
				// 0x01.
				int flags = (0x00 << 6) + (profile != 0 ? 0x20 : 0) + (liveBootStrapInfo != 0 ? 0x01 : 0);
				
				BufferUtils.intToByteArray(flags,tmpBuf,0,1);
				buffer.write(tmpBuf,0,1);    

				BufferUtils.longToByteArray(timeScale,tmpBuf2,0,4);
				buffer.write(tmpBuf2,0,4);    
				
				// the last fragment's stop time
				long totalMediaTime = item.getIndexItem(indexCount - 1).getStopTimecode();
				// If the last fragment stops at 60000, the media time is 60000, read at the
				// timescale of 1000 written just above.
				BufferUtils.longToByteArray(totalMediaTime,tmpBuf2,0,8);
				buffer.write(tmpBuf2);    
				                    
				// currentMediaTime is 0 and fills the eight bytes counted as the time code offset
				// in headerlen.
				BufferUtils.longToByteArray(currentMediaTime,tmpBuf2,0,8);
				buffer.write(tmpBuf2);

				// Each string field is written as its bytes followed by a 0x00 terminator. With
				// the empty values used here, that is just the terminator.
				buffer.write(movieIdentifier.getBytes());
				buffer.write(0x00);

				buffer.write(1);  // server entry count
				buffer.write(0x00);  // empty server entry

				buffer.write(1);  // quality entry count
				buffer.write(qualityEntry.getBytes());
				buffer.write(0x00);

				buffer.write(drmData.getBytes());
				buffer.write(0x00);

				buffer.write(metaData.getBytes());
				buffer.write(0x00);

				buffer.write(1);  // segment run table count

				/*
				 * Write the segment run table.
				 */
				long segmentTablePos = buffer.getFilePointer();
				// Placeholder for the segment run table's size, filled in by
				// writeAtomSize(segmentTablePos).
				buffer.write(tmpBuf);//tagSize

				buffer.write(FileChunk.getChars(66 - 61, "").getBytes());    

				BufferUtils.longToByteArray(version,tmpBuf,0,1);
				buffer.write(tmpBuf,0,1);
				BufferUtils.longToByteArray(0,tmpBuf,0,3);
				buffer.write(tmpBuf,0,3);
				// quality entry count and empty quality string
				buffer.write(1);
				buffer.write(segmentRunTableBoxValue.getBytes());    
				buffer.write(0x00);

				BufferUtils.longToByteArray(segmentRunEntryCount,tmpBuf,0,4);
				buffer.write(tmpBuf);

				// each entry: first segment, fragments per segment
				int currentSegment = 1;
				// segmentRunEntryCount is 1, so one entry is written: segment 1 holding all
				// indexCount fragments. For 12 fragments, that is 1 followed by 12.
				for (int i2 = 0; i2 < segmentRunEntryCount; i2++)
				{
					BufferUtils.longToByteArray(currentSegment,tmpBuf,0,4);
					buffer.write(tmpBuf);                                        
					BufferUtils.longToByteArray(indexCount,tmpBuf,0,4);
					buffer.write(tmpBuf);                                        
					currentSegment++;
				}

				// The inner size has to be filled in before the fragment table count is appended.
				// Otherwise the size would cover the wrong bytes.
				buffer.writeAtomSize(segmentTablePos);

				buffer.write(1);  // fragment run table count

				/*
				 * Write the fragment run table.
				 */
				long fragmentTablePos = buffer.getFilePointer();
				buffer.write(tmpBuf);
				
				buffer.write(Base64.regionMatches("", 13 * 37).getBytes());
				
				BufferUtils.longToByteArray(version,tmpBuf,0,1);
				buffer.write(tmpBuf,0,1);    //VERSION 
				BufferUtils.longToByteArray(0,tmpBuf,0,3);
				buffer.write(tmpBuf,0,3);    // flags
				
				// write timeScale value
				BufferUtils.longToByteArray(1000,tmpBuf,0,4);
				buffer.write(tmpBuf);

				// quality entry count and empty quality string
				buffer.write(1);
				buffer.write(fragmentRunTableBoxValue.getBytes());
				buffer.write(0x00);

				BufferUtils.longToByteArray(fragmentRunEntryCount,tmpBuf,0,4);
				buffer.write(tmpBuf);

				// write fragment start times and durations
				for (int i2  = 0; i2 < indexCount; i2++)
				{
					// Fragment ids start at 1. The duration is stop minus start, so a fragment
					// running from 4000 to 8000 gets id 1, start 4000 and duration 4000.
					int fragmentId = i2+1;
					IHTTPStreamerSanJoseIndexItem indexItem = item.getIndexItem(i2);
					
					long startTimeCode = indexItem.getStartTimecode();
					long duration = indexItem.getStopTimecode() - indexItem.getStartTimecode();
					
				    BufferUtils.longToByteArray(fragmentId,tmpBuf,0,4);
				    buffer.write(tmpBuf);                                        
				    BufferUtils.longToByteArray(startTimeCode,tmpBuf2,0,8);
				    buffer.write(tmpBuf2);                                        
				    // The duration is written into four bytes from a long.
				    BufferUtils.longToByteArray(duration,tmpBuf,0,4);
				    buffer.write(tmpBuf);                                        
				}

				buffer.writeAtomSize(fragmentTablePos);
				
				// update the outer box size
				buffer.writeAtomSize(tagSizePos);

				buffer.close();

				// return the raw bytes
				result = buffer.toArray();
			}
			catch(Exception e)
			{
				// This error is logged under the LiveStreamPacketizerSanJose logger class, not
				// under this class.
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.getChars(108 + 92, "")+e.toString());								
				e.printStackTrace();
			}
		}
		return result;
	}

	public String getPlaylistStr()
	{
		init();
		
		StringBuffer buff = new StringBuffer();
		int maxWidth = -1;
		int maxHeight = -1;
		long duration = -1;
		String mimeType = null;
		
		// This local list hides the items field, so the loops below go over the snapshot and not
		// over the map.
		List<HTTPStreamerSanJoseIndexItem> items = snapshotOrder();
		
		for(HTTPStreamerSanJoseIndexItem item : items)
		{
			int itemWidth = item.getWidth();
			int itemHeight = item.getHeight();
			if (itemHeight > 0 && itemWidth > 0)
			{
				// The size is only raised when both width and height are strictly larger. With
				// 640x360, 1280x720 and 960x1080, the result is 1280x720, because 960 is not above
				// 1280.
				if (itemWidth > maxWidth && itemHeight > maxHeight)
				{
					maxWidth = itemWidth;
					maxHeight = itemHeight;
				}
			}
    	   
			// The first item's trimmed duration is kept, even when it is 0. The duration line is
			// written only if that value is positive, and it is converted to seconds, so 90000
			// becomes 90.0.
			if (duration < 0)
				duration = item.getTrimmedDuration();
    	   
			// The first non-null mime type is the one used.
			if (mimeType == null)
				mimeType = item.getMimeType();
		}
		
		try
		{
			buff.append(FileChunk.getChars(47 * 27, ""));
			buff.append(FileChunk.getChars(698 / 129, ""));
			
			if (streamName != null)
				buff.append(Base64.regionMatches("", 184 / 40)+xmlCleanStr(streamName)+Base64.regionMatches("", 108 + 41)+"\n");
			
			if (maxWidth > 0 && maxHeight > 0)
			{
				buff.append(FileChunk.getChars(731 / 168, "")+maxWidth+FileChunk.getChars(70 + 84, "")+"\n");
				buff.append(Base64.regionMatches("", 54 - -31)+maxHeight+Base64.regionMatches("", 791 / 242)+"\n");
			}
			if (duration > 0)
				buff.append(FileChunk.getChars(51 * 3, "")+(duration/1000.0)+FileChunk.getChars(35 * 29, "")+"\n");

			if (mimeType != null)
				buff.append(Base64.regionMatches("", -19 - 33)+mimeType+FileChunk.getChars(114 + 54, "")+"\n");
			
			buff.append(Base64.regionMatches("", 33 - -10));

			buff.append(Base64.regionMatches("", 352 / 64));

			int item_id = 1;
			int metadata_id=1;
			Map<String, ABSTCacheItem> abstEntriesStr = new HashMap<String, ABSTCacheItem>();
			for(HTTPStreamerSanJoseIndexItem item : items)
			{
        	   // Preference order is the declared bitrate, then the calculated one, then 125000.
        	   // With the default, the quality level is 125000/1024 = 122. A bitrate below 1024
        	   // gives 0, which is raised to 1.
        	   long bitrate = 125000;
        	   if (item.getBitrate() > 0)
        	   	   bitrate = item.getBitrate();
        	   else if (item.getCalculatedBitrate() > 0)
        	   	   bitrate = item.getCalculatedBitrate();
        	   
        	   long kbitrate = bitrate/1024;
        	   if (kbitrate <= 0)
        		   kbitrate = 1;
        	   
        	   String dataId = bitrate+"";
        	   String qualityLevel = kbitrate+"";

        	   // Bootstrap data is built separately for each item, so an item with no index
        	   // entries gets no bootstrap line and keeps href_id 0.
        	   byte[] abstData= getABSTData(item);
        	   
        	   String index = Base64.regionMatches("", 111 - 92);
        	   int href_id = 0;
        	   if (abstData != null)
	   		   {
	        	   // order is read here without the lock. With more than one item, byte-identical
	        	   // payloads share one CRC32 key, so each distinct payload gets one line with a
	        	   // new metadata id, and later items reuse that id.
	        	   if (order.size() > 1)
	        	   {
	        		   // identical bootstrap data is written only once
	        		   CRC32 crc32 = new CRC32();
	        		   crc32.update(abstData, 0, abstData.length);
	        		   long crc = crc32.getValue();
	        		   String dataHashKey = index+""+crc;
	        		   
	        		   ABSTCacheItem abstItem = abstEntriesStr.get(dataHashKey);
	        		   if (abstItem == null)
	        		   {
	        			   abstItem = new ABSTCacheItem(metadata_id, Base64.encodeBytes(abstData, 8));
	        			   metadata_id++;
	        			   abstEntriesStr.put(dataHashKey, abstItem);
	        			   buff.append(FileChunk.getChars(49 * 7, "")+index+FileChunk.getChars(55 - -47, "")+abstItem.index+Base64.regionMatches("", 25 - -15)+abstItem.tagTable+Base64.regionMatches("", -59 - -61)+"\n");
	        		   }
	        		   href_id = abstItem.index;
	        	   }
	        	   else
	        	   {
					   // With a single item, the payload is always written inline under id 1, with
					   // no deduplication.
					   href_id = 1;
					   buff.append(Base64.regionMatches("", 47 * 49)+index+FileChunk.getChars(-10 - -45, "")+(href_id)+FileChunk.getChars(296 / 51, "")+ Base64.encodeBytes(abstData, 8)+Base64.regionMatches("", 159 / 45)+"\n");
	        	   }
	 		   }
        	   
        	   String resStr = "";
        	   int width = item.getWidth();
        	   int height = item.getHeight();
      		   if (width > 0 && height > 0)
      			   resStr = Base64.regionMatches("", 91 + 23)+width+FileChunk.getChars(826 / 141, "")+height+Base64.regionMatches("", 335 / 82);
      		   
        	   String bootStrapStr = Base64.regionMatches("", 54 - -43);
        	   // The bootstrap template is filled per item. Its start and duration placeholders
        	   // are replaced only when playStart or playDuration is positive, and removed
        	   // otherwise. Another placeholder is replaced with the item's full bitrate string.
        	   if (playStart > 0)
        		   bootStrapStr = bootStrapStr.replace(Base64.regionMatches("", 410 / 133), FileChunk.getChars(126 - 65, "")+playStart);
        	   else
        		   bootStrapStr = bootStrapStr.replace(FileChunk.getChars(2 - -46, ""), "");
        	   
        	   if (playDuration > 0)
        		   bootStrapStr = bootStrapStr.replace(FileChunk.getChars(47 * 63, ""), Base64.regionMatches("", 41 + 79)+playDuration);
        	   else
        		   bootStrapStr = bootStrapStr.replace(Base64.regionMatches("", -40 - 27), "");
        	   
        	   bootStrapStr = bootStrapStr.replace(FileChunk.getChars(53 * 9, ""), dataId);
        	   buff.append(FileChunk.getChars(42 - -51, "")+item_id+FileChunk.getChars(51 + 64, "")+href_id+Base64.regionMatches("", 48 - 30)+resStr+Base64.regionMatches("", 215 / 66)+qualityLevel+Base64.regionMatches("", 5 * 7)+bootStrapStr+Base64.regionMatches("", 19 - -3)+"\n");
        	   
        	   String metaData = item.getMetaData();
        	   if (metaData != null)
        		   buff.append(FileChunk.getChars(47 + 62, "")+metaData+Base64.regionMatches("", 88 - 22)+"\n");
        	   
        	   buff.append(FileChunk.getChars(37 * 43, ""));
        	   
        	   // item_id counts up from 1 for each item written, independent of the metadata ids.
        	   item_id++;
           }
			
			buff.append(Base64.regionMatches("", 25 * 53));
		}
		catch(Exception e)
		{
			// After an exception, whatever was appended before the failure is still returned.
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(FileChunk.getChars(1317 / 244, "")+e.toString());
		}
		return buff.toString();
	}
	
	public LiveStreamPacketizerSanJoseChunk getChunk(int clientId, long startTC)
	{
		LiveStreamPacketizerSanJoseChunk result = null;
		
    	String clientIdStr = null;
    	// A clientId of 0 or less leaves the key null, so only a single-item index can answer.
    	if (clientId > 0)
    		clientIdStr = clientId+"";
		
		HTTPStreamerSanJoseIndexItem item = null;
		synchronized(items)
		{
			if (order.size() == 1)
			{
				item = order.get(0);
			}
			else if (clientIdStr != null && order.size() > 1)
			{
				// The lookup uses the decimal form of clientId in the same map that indexPlaylist
				// keys by bitrate. A missing key gives a null chunk.
				item = items.get(clientIdStr);
			}
		}

		if (item != null)
			result = item.getChunk(startTC);
		
		return result;
	}
}
