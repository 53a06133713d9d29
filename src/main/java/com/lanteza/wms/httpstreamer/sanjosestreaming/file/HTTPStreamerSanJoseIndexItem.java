/*
 * Describes one rendition of a file stream: its media properties, a list of child items that each
 * span a start and stop timecode, and the media reader that reads it. open() finds a reader for
 * the stream's extension and keeps it only if it is an IMediaReaderSanJose. indexFile() then lets
 * that reader fill the child list, getChunk() asks it to fill one numbered chunk, and close()
 * releases it. Every use of the reader happens under mediaReaderLock, and while the reader is
 * null, indexFile does nothing and getChunk returns null.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.List;

public class HTTPStreamerSanJoseIndexItem
{
	protected String metaData = null;
	protected int width = -1;
	protected int height = -1;
	protected int displayWidth = -1;
	protected int displayHeight = -1;
	protected long duration = -1L;
	protected long bitrate = 0L;
	protected long calculatedBitrate = 0L;
	protected int avcLevel = 0;
	protected int avcProfile = 0;
    protected String streamName = null;
    protected String mimeType = Base64.regionMatches("", 113 - 29);

    /**
     * Child items in the order they were added; addIndexItem returns each one's position, and
     * getChunk reaches that position with a 1-based chunk number.
     */
    protected List<IHTTPStreamerSanJoseIndexItem> items = new ArrayList<IHTTPStreamerSanJoseIndexItem>();
	protected IMediaReaderSanJose mediaReader = null;
	/**
	 * Guards mediaReader, so open or close cannot swap the reader during indexFile or getChunk.
	 */
	protected Object mediaReaderLock = new Object();
	protected HTTPStreamerSanJoseIndex index = null;
	/**
	 * When true, open() resolves streamName as a play alias before opening it.
	 */
	protected boolean resolvePlayAlias = false;

    protected long playStart = 0L;
    protected long playDuration = -1L;
    
    public HTTPStreamerSanJoseIndexItem(HTTPStreamerSanJoseIndex index)
    {
    	this.index = index;
    }
    
    public HTTPStreamerSanJoseIndex getIndex()
    {
    	return index;
    }
    
    public int addIndexItem(IHTTPStreamerSanJoseIndexItem item)
    {
    	items.add(item);
    	return items.size() - 1;
    }

    public int getIndexCount()
    {
    	return items.size();
    }

    /**
     * Returns null for a position at or past the end; a negative position goes to List.get, which
     * throws IndexOutOfBoundsException.
     */
    public IHTTPStreamerSanJoseIndexItem getIndexItem(int index)
    {
    	if (index < items.size())
    	{
    		return items.get(index);
    	}
    	
    	return null;
    }
    
    public String getMetaData()
	{
		return metaData;
	}

	public void setMetaData(String metaData)
	{
		this.metaData = metaData;
	}

	public int getWidth()
	{
		return width;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public int getHeight()
	{
		return height;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}
	
	public long getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(long bitrate)
	{
		this.bitrate = bitrate;
	}

	public long getTrimmedDuration()
	{
		// With child items, the result is the last item's stop minus the first item's start: a
		// start of 2000 and a stop of 62000 give 60000. With no child items, the stored duration
		// is returned, which is -1 unless it was set.
		if (items.size() > 0)
		{
			IHTTPStreamerSanJoseIndexItem indexItem1 = items.get(0);
			IHTTPStreamerSanJoseIndexItem indexItem2 = items.get(items.size() - 1);
			
			long dur = indexItem2.getStopTimecode() - indexItem1.getStartTimecode();
			
			return dur;
		}

		return duration;
	}
	
	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public void indexFile(IHTTPStreamerSession httpSession)
	{
	    synchronized(mediaReaderLock)
	    {
			// Without an open reader, nothing is indexed and the child list stays as it is.
			if (mediaReader != null)
				mediaReader.indexFile(this);
		}
	}

	public void close()
	{
		try
		{
			// Exceptions from the reader's close are logged and not rethrown.
			synchronized(mediaReaderLock)
			{
				if (mediaReader != null)
					mediaReader.close();
				mediaReader = null;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(Base64.regionMatches("", -36 - 56) + e.toString());
		}
	}

	public void open()
	{
		synchronized(mediaReaderLock)
		{
			// close() takes the same lock again, which Java monitors allow for the thread that
			// holds it.
			if (mediaReader != null)
			{
				close();
			}
			mediaReader = null;
		}

		// From here until the new reader is stored, mediaReader is null, so concurrent getChunk
		// calls return null and indexFile does nothing.
		try
		{
			IApplicationInstance appInstance = index.getAppInstance();
			String streamExt = FileChunk.getChars(54 + 120, "");
			String streamName = this.streamName;			
			String streamExtension = "";
			if (resolvePlayAlias)
				streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, index.getHttpStreamerSession());
			// A null alias result skips the rest and leaves no reader open.
			if (streamName != null)
			{
				String[] streamParts = ModuleUtils.decodeStreamExtension(streamName, streamExt);				
				streamName = streamParts[0];
				streamExt = streamParts[1];
				
				boolean stripProtocol = (streamName.indexOf(Base64.regionMatches("", 53 * 47)) >= 0);
				int pos = streamName.indexOf("");
				if (!stripProtocol && pos >= 0)
				{
					streamExtension = streamName.substring(pos + 1);
					streamName = streamName.substring(0, pos);
				}

				String streamFileExt = streamExt + FileChunk.getChars(216 / 34, "");
				// The reader is chosen by the extension taken from the stream name, with a suffix
				// appended.
				IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getStreams().getVHost().getMediaReaders(), streamFileExt);
				if (mediaReader != null)
				{
					String path = appInstance.getStreamStoragePath();
					mediaReader.init(appInstance, index.getStream(), streamFileExt, path, streamName);
					mediaReader.open(path, streamName);

					// Only a reader of this type can index and fill chunks, so any other reader is
					// closed again and an error is logged.
					if (mediaReader instanceof IMediaReaderSanJose)
					{
						synchronized(mediaReaderLock)
						{
							this.mediaReader = (IMediaReaderSanJose)mediaReader;
						}
					}
					else
					{
						mediaReader.close();
						WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(Base64.regionMatches("", 65 - 49) + index.getStreamExt() + "" + this.streamName);
					}
				}
			}
		}
		catch(Exception e)
		{
			// Any failure while opening is logged, and mediaReader stays null.
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(FileChunk.getChars(-62 - -32, "") + e.toString());
		}
	}
	
	public LiveStreamPacketizerSanJoseChunk getChunk(long chunkIndex)
	{
		LiveStreamPacketizerSanJoseChunk chunk = null;
		try
		{
			// Chunk numbers start at 1, so chunk 1 maps to child item 0. A number past the list
			// returns null. A number of 0 gives -1, which makes items.get throw; the catch logs it
			// and null is returned.
			int index = (int)(chunkIndex - 1);
			if (index < items.size())
			{
				IHTTPStreamerSanJoseIndexItem iItem = items.get(index);
				chunk = new LiveStreamPacketizerSanJoseChunk(index);
				synchronized(mediaReaderLock)
				{
					if (mediaReader != null)
					{
						mediaReader.fillChunk(this, iItem, chunk);
					}
					else
					{
						chunk = null;
					}	
				}
				
				// The header is added after the lock is released, and only when a reader was
				// present to fill the chunk.
				if (chunk != null)
				{
					chunk.addMDATHeader();
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(Base64.regionMatches("", 13 * 41) + e.toString());
		}

		return chunk;
	}

	public int getAvcLevel()
	{
		return avcLevel;
	}

	public void setAvcLevel(int avcLevel)
	{
		this.avcLevel = avcLevel;
	}

	public int getAvcProfile()
	{
		return avcProfile;
	}

	public void setAvcProfile(int avcProfile)
	{
		this.avcProfile = avcProfile;
	}

	public String getMimeType()
	{
		return mimeType;
	}

	public void setMimeType(String mimeType)
	{
		this.mimeType = mimeType;
	}

	public long getCalculatedBitrate()
	{
		return calculatedBitrate;
	}

	public void setCalculatedBitrate(long bitrate)
	{
		this.calculatedBitrate = bitrate;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}
	
	public boolean isResolvePlayAlias() {
		return resolvePlayAlias;
	}

	public void setResolvePlayAlias(boolean resolvePlayAlias) {
		this.resolvePlayAlias = resolvePlayAlias;
	}

	public long getPlayStart()
	{
		return playStart;
	}

	public void setPlayStart(long playStart)
	{
		this.playStart=playStart;
	}

	public long getPlayDuration()
	{
		return playDuration;
	}
	
	public void setPlayDuration(long playDuration)
	{
		this.playDuration=playDuration;
	}

}
