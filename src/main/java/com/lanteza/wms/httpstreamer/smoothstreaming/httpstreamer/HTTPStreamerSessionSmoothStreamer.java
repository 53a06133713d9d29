/*
 * Models one HTTP session for this streaming protocol. It caches index objects by playlist key and
 * can hold a live playlist. getIndex creates, initializes, opens and indexes an index the first
 * time a key is requested, and caches it only when every step succeeds. shutdown empties the cache
 * and closes each cached index before the base shutdown runs. The index map is guarded by
 * synchronizing on the map itself. The notify callbacks pass session creation and destruction to
 * the application's module functions, casting the session to this class.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionNotify;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.HTTPStreamerSmoothStreamerIndexFile;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.HTTPStreamerSmoothStreamerIndexPlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.IHTTPStreamerSmoothStreamerIndex;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSessionSmoothStreamer extends HTTPStreamerSessionBase implements IHTTPSessionNotify
{
	/**
	 * Keyed by playlist key. Every access in this class synchronizes on this map.
	 */
	private Map<String, IHTTPStreamerSmoothStreamerIndex> indexes = new HashMap<String, IHTTPStreamerSmoothStreamerIndex>();
	private SmoothStreamingLivePlaylist livePlaylist = null;

	public HTTPStreamerSessionSmoothStreamer()
	{
		super();
		// Fixes the connection type, session protocol and timeout for every session of this class
		// at construction.
		connectionHolder.setConnectionType(3);
		setSessionProtocol(0);
		
		// 50 seconds
		setSessionTimeout(50*1000);
	}
	
	private final void closeIndexes()
	{
		// Values are copied and the map cleared while the lock is held. The close calls then run
		// outside the lock, so callers of getIndex or containsIndex are not blocked by slow
		// closes.
		List<IHTTPStreamerSmoothStreamerIndex> indexList = new ArrayList<IHTTPStreamerSmoothStreamerIndex>();
		
		synchronized(indexes)
		{
			indexList.addAll(indexes.values());
			indexes.clear();
		}

		for(IHTTPStreamerSmoothStreamerIndex index : indexList)
			index.close();
	}

	public void shutdown()
	{
		// Indexes are closed before the base shutdown runs.
		closeIndexes();		

		super.shutdown();
		
		// The disconnect line is logged only for validated sessions. The logging values are filled
		// in just before the log call and cleared right after it.
		if (isValidated())
		{
			updateLoggingValues();

			WMSLoggerFactory.getLoggerObj(getAppInstance())
					.info(null, null, Base64.regionMatches("", 381 / 86), "disconnect", 200, getSessionId());
			
			clearLoggingValues();
		}
	}

    public boolean containsIndex(String urlId)
    {
        boolean result = false;
        
        synchronized(indexes)
        {
            result = indexes.containsKey(urlId);
        }
        
        return result;
    }
    
    /**
     * Returns the cached index for playListKey, or builds one. It returns null when building
     * fails. The whole lookup-and-create runs under the map lock, so concurrent requests for one
     * key yield a single index, while requests for other keys wait. filePath, startOffset and
     * duration are used only on creation, so a later call with the same key gets the first index
     * whatever arguments it passes.
     */
    public IHTTPStreamerSmoothStreamerIndex getIndex(IHTTPStreamerSession httpSession, IHTTPStreamerApplicationContext appCtx, String filePath, String playListKey, long startOffset, long duration)
    {
        IHTTPStreamerSmoothStreamerIndex index = null;
        IApplicationInstance appInstance = appCtx.getAppInstance();
        
        synchronized(indexes)
        {
            index = indexes.get(playListKey);

            if (index == null)
            {
                boolean indexCreated = false;
                try
                {
                    // check media type to determine index to use (playlist or file)
                    int mediaId = appInstance.getMediaReaderContentType(filePath);
                    // A content type of 2 selects the playlist-based index. Any other value
                    // selects the file-based index.
                    if (mediaId==2)
                    {
                        index = new HTTPStreamerSmoothStreamerIndexPlaylist();
                    }
                    else
                    {
                        index = new HTTPStreamerSmoothStreamerIndexFile();
                    }
                    
                    index.init(httpSession, appCtx, filePath, playListKey, startOffset, duration);
                    
                    index.open();
                    index.indexFile();
                    
                    // The index is stored only after open and indexFile both succeed, so a partly
                    // built index is never cached.
                    indexes.put(playListKey, index);
                    
                    indexCreated = true;
                }
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(HTTPStreamerSessionSmoothStreamer.class).warn(Base64.regionMatches("", 21 * 5) + e.toString());
                    e.printStackTrace();
                }
                
                // On failure, a partly opened index is closed, any error from that close is
                // ignored, and null is returned. The key stays absent from the map, so the next
                // call tries again.
                if (!indexCreated)
                {
                    try
                    {
                        if (index != null)
                            index.close();
                    }
                    catch (Exception e1)
                    {
                    }

                    index = null;
                }
            }
        }
        
        return index;
    }

	public void updateLoggingValues()
	{
		super.updateLoggingValues();

		// Adds this session's protocol label after the base class has set its own global log
		// values.
		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(-1 + 63, ""), "http (smooth)");
	}

	public void clearLoggingValues()
	{
		super.clearLoggingValues();
	}

	public SmoothStreamingLivePlaylist getLivePlaylist()
	{
		return livePlaylist;
	}

	public void setLivePlaylist(SmoothStreamingLivePlaylist livePlaylist)
	{
		this.livePlaylist = livePlaylist;
	}

	public void logVODFragment(SmoothStreamerFragmentId fragId, PacketFragmentList fragment)
	{
		
	}

	public void logLiveFragment(SmoothStreamerFragmentId fragId, PacketFragmentList fragment)
	{
		
	}
	
	@Override
	public void notifyHTTPSessionCreate(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		// The cast requires httpSession to be an instance of this class. Any other session type
		// throws ClassCastException.
		appInstance.getModFunctions().onHTTPSmoothStreamingSessionCreate((HTTPStreamerSessionSmoothStreamer)httpSession);
	}

	@Override
	public void notifyHTTPSessionDestroy(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		appInstance.getModFunctions().onHTTPSmoothStreamingSessionDestroy((HTTPStreamerSessionSmoothStreamer)httpSession);
	}
}
