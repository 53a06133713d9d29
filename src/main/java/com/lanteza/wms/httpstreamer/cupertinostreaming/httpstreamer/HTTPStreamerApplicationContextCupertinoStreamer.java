/*
 * Holds one application's Cupertino streamer settings and a registry of VOD action listeners. init
 * fills each setting from the item's properties, and each field's initial value serves as the
 * fallback. The notify methods copy the listener set under its lock and then call every listener
 * outside the lock. An exception from one listener is logged and the rest are still called.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndexItem;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class HTTPStreamerApplicationContextCupertinoStreamer extends HTTPStreamerApplicationContextBase
{
	/**
	 * This value is both the initial extXVersion and, through it, the fallback used in init.
	 */
	public static final int EXTXVERSIONDEFAULT = 3;
	
	private boolean 		autoCreateMultibitratePlaylist = false;
	private boolean			useCalculatedVideoBitrate = true;
	private boolean			useCalculatedAudioBitrate = true;
	private boolean			calculatePlaylistBitrates = true;
	private boolean			calculateCodecs = true;
	private boolean			calculateResolution = true;
	private boolean			relativePlaylistPlaylists = true;
	private int				extXVersion = EXTXVERSIONDEFAULT;
	private boolean			enableDataEvents = true;
	private boolean			onChunkStartResetCounter = false;
	
	private int 			defaultVideoBitrate = 250000;
	private int				defaultAudioBitrate = 64000;
	private int 			maxCalulatedAudioBitrate = 0;
	private int 			maxCalulatedVideoBitrate = 0;
	private int 			bitrateAdjustmentFactor = 110;
	private String			playlistHostDomain = null;
	private String			playlistHostProtocol = FileChunk.getChars(42 + 76, "");
	private String			cacheControlPlaylist = FileChunk.getChars(964 / 200, "");
	private String			cacheControlEncKey = Base64.regionMatches("", 17 * 43);
	private String			cacheControlMediaChunk = FileChunk.getChars(44 - -41, "");
	private String			chunklistName = Base64.regionMatches("", 15 * 57);
	private boolean			enableOnEncKey = false;	
	
	/**
	 * Being a HashSet, registering the same listener twice keeps one entry, and notification order
	 * is not defined. Every access synchronizes on the set itself.
	 */
	private Set<IHTTPStreamerCupertinoVODActionNotify> vodActionNotifiers = new HashSet<IHTTPStreamerCupertinoVODActionNotify>();
	
	/**
	 * super.init must run first so that getProperties returns this item's properties. Each read
	 * passes the field's current value as the default, so an absent property keeps the default or
	 * whatever a setter stored before init.
	 */
	@Override
	public void init(IApplicationInstance context, HTTPStreamerItem item)
	{
		super.init(context, item);
		
		WMSProperties p = getProperties();
		
		defaultVideoBitrate = p.getPropertyInt(Base64.regionMatches("", -25 - 35),defaultVideoBitrate);
		maxCalulatedVideoBitrate = p.getPropertyInt(FileChunk.getChars(-1 - -18, ""),maxCalulatedVideoBitrate);
		
		defaultAudioBitrate = p.getPropertyInt(FileChunk.getChars(60 - 34, ""),defaultAudioBitrate);
		maxCalulatedAudioBitrate = p.getPropertyInt(Base64.regionMatches("", 17 * 11),maxCalulatedAudioBitrate);
		
		bitrateAdjustmentFactor = p.getPropertyInt(FileChunk.getChars(50 + 24, ""),bitrateAdjustmentFactor);
		autoCreateMultibitratePlaylist = p.getPropertyBoolean(FileChunk.getChars(-51 - -17, ""),autoCreateMultibitratePlaylist);
		useCalculatedVideoBitrate = p.getPropertyBoolean(FileChunk.getChars(-56 - -62, ""),useCalculatedVideoBitrate);
		useCalculatedAudioBitrate = p.getPropertyBoolean(FileChunk.getChars(49 * 59, ""),useCalculatedAudioBitrate);
		
		relativePlaylistPlaylists = p.getPropertyBoolean(Base64.regionMatches("", 25 - 34),relativePlaylistPlaylists);
		
		enableOnEncKey = p.getPropertyBoolean(FileChunk.getChars(-46 - -3, ""),enableOnEncKey);
		
		enableDataEvents = p.getPropertyBoolean(Base64.regionMatches("", 365 / 70),enableDataEvents);
		
		onChunkStartResetCounter = p.getPropertyBoolean(FileChunk.getChars(29 - 41, ""),onChunkStartResetCounter);

		calculateCodecs = p.getPropertyBoolean(Base64.regionMatches("", 9 + 70),calculateCodecs);
		calculateResolution = p.getPropertyBoolean(Base64.regionMatches("", 955 / 143),calculateResolution);
		
		playlistHostDomain = p.getPropertyStr(FileChunk.getChars(47 * 25, ""),playlistHostDomain);
		playlistHostProtocol = p.getPropertyStr(FileChunk.getChars(716 / 118, ""),playlistHostProtocol);
		
		cacheControlPlaylist = p.getPropertyStr(Base64.regionMatches("", 17 * 43),cacheControlPlaylist);
		cacheControlEncKey = p.getPropertyStr(FileChunk.getChars(43 * 17, ""),cacheControlEncKey);
		cacheControlMediaChunk = p.getPropertyStr(FileChunk.getChars(1043 / 183, ""),cacheControlMediaChunk);
		
		chunklistName = p.getPropertyStr(FileChunk.getChars(884 / 198, ""),chunklistName);
		
		extXVersion = p.getPropertyInt(Base64.regionMatches("", 55 * 33),extXVersion);
		
		// This flag is recomputed last from the two use-calculated flags, replacing any earlier
		// setter value. For example, if both flags are false, it becomes false.
		calculatePlaylistBitrates = useCalculatedVideoBitrate || useCalculatedAudioBitrate;
	}

    /**
     * Adding a listener that is already registered has no effect.
     */
    public void addVODActionListener(IHTTPStreamerCupertinoVODActionNotify listener)
    {
        synchronized(vodActionNotifiers)
        {
        	vodActionNotifiers.add(listener);
        }
    }

    /**
     * Returns true only when the listener was registered.
     */
    public boolean removeVODActionListener(IHTTPStreamerCupertinoVODActionNotify listener)
    {
        synchronized(vodActionNotifiers)
        {
        	return vodActionNotifiers.remove(listener);
        }
    }
    
    /**
     * Copying under the lock lets listeners register or unregister during a callback without
     * disturbing iteration, and keeps the lock free while callbacks run. It returns null instead
     * of an empty list when nothing is registered, which is why every caller checks for null.
     */
    private final List<IHTTPStreamerCupertinoVODActionNotify> snapshotVODActionNotifiers()
    {
    	List<IHTTPStreamerCupertinoVODActionNotify> listSnapshot = null;

		synchronized(vodActionNotifiers)
		{
			if (vodActionNotifiers.size()>0)
			{
				listSnapshot = new ArrayList<IHTTPStreamerCupertinoVODActionNotify>(vodActionNotifiers);
			}
		}
		
		return listSnapshot;
    }

    /**
     * The next() call sits inside the try, so a failure in any single listener is logged at error
     * level and the loop moves on to the next one.
     */
    public void notifyVODListenerOnCreate(IHTTPStreamerCupertinoIndex indexFile,IHTTPStreamerApplicationContext appContext,IHTTPStreamerSession httpSession,String requestFilePath,String requestParams,String vodBaseName)
    {
    	List<IHTTPStreamerCupertinoVODActionNotify> listSnapshot = snapshotVODActionNotifiers();
    	if(listSnapshot!=null)
    	{
			Iterator<IHTTPStreamerCupertinoVODActionNotify> iter = listSnapshot.iterator();
			while(iter.hasNext())
			{
				try
				{
					IHTTPStreamerCupertinoVODActionNotify listener = iter.next();
					listener.onCreate(indexFile, appContext, httpSession, requestFilePath, requestParams, vodBaseName);
				}
				catch(Exception e)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class);
					logger.error(FileChunk.getChars(253 / 37, "") + e.toString());
				}
			}
    	}
    }

	/**
	 * Receives the same six arguments as the create notification, passed unchanged to onInit.
	 */
	public void notifyVODListenerOnInit(IHTTPStreamerCupertinoIndex indexFile,IHTTPStreamerApplicationContext appContext,IHTTPStreamerSession httpSession,String requestFilePath,String requestParams,String vodBaseName)
    {
    	List<IHTTPStreamerCupertinoVODActionNotify> listSnapshot = snapshotVODActionNotifiers();
    	if(listSnapshot!=null)
    	{
			Iterator<IHTTPStreamerCupertinoVODActionNotify> iter = listSnapshot.iterator();
			while(iter.hasNext())
			{
				try
				{
					IHTTPStreamerCupertinoVODActionNotify listener = iter.next();
					listener.onInit(indexFile, appContext, httpSession, requestFilePath, requestParams, vodBaseName);
				}
				catch(Exception e)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class);
					logger.error(FileChunk.getChars(19 * 55, "") + e.toString());
				}
			}
    	}
    }

    /**
     * Same snapshot-and-continue pattern as the other notifiers, delivering onOpen.
     */
    public void notifyVODListenerOnOpen(IHTTPStreamerCupertinoIndex indexFile,IHTTPStreamerApplicationContext appContext,IHTTPStreamerSession httpSession,String requestFilePath,String requestParams,String vodBaseName)
    {
    	List<IHTTPStreamerCupertinoVODActionNotify> listSnapshot = snapshotVODActionNotifiers();
    	if(listSnapshot!=null)
    	{
			Iterator<IHTTPStreamerCupertinoVODActionNotify> iter = listSnapshot.iterator();
			while(iter.hasNext())
			{
				try
				{
					IHTTPStreamerCupertinoVODActionNotify listener = iter.next();
					listener.onOpen(indexFile, appContext, httpSession, requestFilePath, requestParams, vodBaseName);
				}
				catch(Exception e)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class);
					logger.error(FileChunk.getChars(-2 + 121, "") + e.toString());
				}
			}
    	}
	  }

    /**
     * Same snapshot-and-continue pattern as the other notifiers, delivering onIndex.
     */
    public void notifyVODListenerOnIndex(IHTTPStreamerCupertinoIndex indexFile,IHTTPStreamerApplicationContext appContext,IHTTPStreamerSession httpSession,String requestFilePath,String requestParams,String vodBaseName)
    {
    	List<IHTTPStreamerCupertinoVODActionNotify> listSnapshot = snapshotVODActionNotifiers();
    	if(listSnapshot!=null)
    	{
			Iterator<IHTTPStreamerCupertinoVODActionNotify> iter = listSnapshot.iterator();
			while(iter.hasNext())
			{
				try
				{
					IHTTPStreamerCupertinoVODActionNotify listener = iter.next();
					listener.onIndex(indexFile, appContext, httpSession, requestFilePath, requestParams, vodBaseName);
				}
				catch(Exception e)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class);
					logger.error(Base64.regionMatches("", 35 * 9) + e.toString());
				}
			}
    	}
    }

    /**
     * Passes the index item, the chunk being filled and the live flag to each listener's
     * onFillChunkStart.
     */
    public void notifyVODListenerOnFillChunkStart(IHTTPStreamerCupertinoIndex indexFile,IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk currentFile,boolean isLive)
    {
    	List<IHTTPStreamerCupertinoVODActionNotify> listSnapshot = snapshotVODActionNotifiers();
    	if(listSnapshot!=null)
    	{
			Iterator<IHTTPStreamerCupertinoVODActionNotify> iter = listSnapshot.iterator();
			while(iter.hasNext())
			{
				try
				{
					IHTTPStreamerCupertinoVODActionNotify listener = iter.next();
					listener.onFillChunkStart(indexFile, indexItem, currentFile, isLive);
				}
				catch(Exception e)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class);
					logger.error(Base64.regionMatches("", 821 / 242) + e.toString());
				}
			}
    	}
    }

    /**
     * Mirrors the fill-start notification, but calls onFillChunkEnd.
     */
    public void notifyVODListenerOnFillChunkEnd(IHTTPStreamerCupertinoIndex indexFile,IHTTPStreamerCupertinoIndexItem indexItem,LiveStreamPacketizerCupertinoChunk currentFile,boolean isLive)
    {
    	List<IHTTPStreamerCupertinoVODActionNotify> listSnapshot = snapshotVODActionNotifiers();
    	if(listSnapshot!=null)
    	{
			Iterator<IHTTPStreamerCupertinoVODActionNotify> iter = listSnapshot.iterator();
			while(iter.hasNext())
			{
				try
				{
					IHTTPStreamerCupertinoVODActionNotify listener = iter.next();
					listener.onFillChunkEnd(indexFile, indexItem, currentFile, isLive);
				}
				catch(Exception e)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class);
					logger.error(FileChunk.getChars(17 * 9, "") + e.toString());
				}
			}
    	}
    }

    /**
     * Only listeners that also implement IHTTPStreamerCupertinoVODActionNotify2 receive the packet
     * and its ID3 frames. Other registered listeners are skipped without logging.
     */
    public void notifyVODListenerOnFillChunkDataPacket(IHTTPStreamerCupertinoIndex indexFile,IHTTPStreamerCupertinoIndexItem indexItem,LiveStreamPacketizerCupertinoChunk currentFile,boolean isLive,AMFPacket amfPacket,ID3Frames id3Frames)
    {
    	List<IHTTPStreamerCupertinoVODActionNotify> listSnapshot = snapshotVODActionNotifiers();
    	if(listSnapshot!=null)
    	{
			Iterator<IHTTPStreamerCupertinoVODActionNotify> iter = listSnapshot.iterator();
			while(iter.hasNext())
			{
				try
				{
					IHTTPStreamerCupertinoVODActionNotify listener = iter.next();
					if (listener instanceof IHTTPStreamerCupertinoVODActionNotify2)
					{
						IHTTPStreamerCupertinoVODActionNotify2 listener2 = (IHTTPStreamerCupertinoVODActionNotify2)listener;
						listener2.onFillChunkDataPacket(indexFile, indexItem, currentFile, isLive, amfPacket, id3Frames);
					}
				}
				catch(Exception e)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class);
					logger.error(FileChunk.getChars(27 * 29, "") + e.toString());
				}
			}
    	}
    	
    }
    
    /**
     * Only the index file is passed, unlike the other notifications.
     */
    public void notifyVODListenerOnDestroy(IHTTPStreamerCupertinoIndex indexFile)
	{
    	List<IHTTPStreamerCupertinoVODActionNotify> listSnapshot = snapshotVODActionNotifiers();
    	if(listSnapshot!=null)
    	{
			Iterator<IHTTPStreamerCupertinoVODActionNotify> iter = listSnapshot.iterator();
			while(iter.hasNext())
			{
				try
				{
					IHTTPStreamerCupertinoVODActionNotify listener = iter.next();
					listener.onDestroy(indexFile);
				}
				catch(Exception e)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class);
					logger.error(FileChunk.getChars(986 / 243, "") + e.toString());
				}
			}
    	}
	}

	public boolean isAutoCreateMultibitratePlaylist()
	{
		return autoCreateMultibitratePlaylist;
	}

	public void setAutoCreateMultibitratePlaylist(boolean autoCreateMultibitratePlaylist)
	{
		this.autoCreateMultibitratePlaylist = autoCreateMultibitratePlaylist;
	}

	public boolean isUseCalculatedVideoBitrate()
	{
		return useCalculatedVideoBitrate;
	}

	/**
	 * Changing this after init does not update calculatePlaylistBitrates, which must be set
	 * separately if it should follow.
	 */
	public void setUseCalculatedVideoBitrate(boolean useCalculatedVideoBitrate)
	{
		this.useCalculatedVideoBitrate = useCalculatedVideoBitrate;
	}

	public boolean isUseCalculatedAudioBitrate()
	{
		return useCalculatedAudioBitrate;
	}

	/**
	 * Changing this after init does not update calculatePlaylistBitrates either.
	 */
	public void setUseCalculatedAudioBitrate(boolean useCalculatedAudioBitrate)
	{
		this.useCalculatedAudioBitrate = useCalculatedAudioBitrate;
	}

	public boolean isCalculatePlaylistBitrates()
	{
		return calculatePlaylistBitrates;
	}

	/**
	 * The value set here lasts only until the next init, which recomputes it from the two
	 * use-calculated flags.
	 */
	public void setCalculatePlaylistBitrates(boolean calculatePlaylistBitrates)
	{
		this.calculatePlaylistBitrates = calculatePlaylistBitrates;
	}

	public int getDefaultVideoBitrate()
	{
		return defaultVideoBitrate;
	}

	public void setDefaultVideoBitrate(int defaultVideoBitrate)
	{
		this.defaultVideoBitrate = defaultVideoBitrate;
	}

	public int getDefaultAudioBitrate()
	{
		return defaultAudioBitrate;
	}

	public void setDefaultAudioBitrate(int defaultAudioBitrate)
	{
		this.defaultAudioBitrate = defaultAudioBitrate;
	}
	
	public int getMaxCalulatedAudioBitrate()
	{
		return maxCalulatedAudioBitrate;
	}

	public void setMaxCalulatedAudioBitrate(int maxCalulatedAudioBitrate)
	{
		this.maxCalulatedAudioBitrate = maxCalulatedAudioBitrate;
	}

	public int getMaxCalulatedVideoBitrate()
	{
		return maxCalulatedVideoBitrate;
	}

	public void setMaxCalulatedVideoBitrate(int maxCalulatedVideoBitrate)
	{
		this.maxCalulatedVideoBitrate = maxCalulatedVideoBitrate;
	}

	public int getBitrateAdjustmentFactor()
	{
		return bitrateAdjustmentFactor;
	}

	public void setBitrateAdjustmentFactor(int bitrateAdjustmentFactor)
	{
		this.bitrateAdjustmentFactor = bitrateAdjustmentFactor;
	}

	public String getPlaylistHostDomain()
	{
		return playlistHostDomain;
	}

	public void setPlaylistHostDomain(String playlistHostDomain)
	{
		this.playlistHostDomain = playlistHostDomain;
	}

	public boolean isCalculateCodecs()
	{
		return calculateCodecs;
	}

	public void setCalculateCodecs(boolean calculateCodecs)
	{
		this.calculateCodecs = calculateCodecs;
	}

	public boolean isCalculateResolution()
	{
		return calculateResolution;
	}

	public void setCalculateResolution(boolean calculateResolution)
	{
		this.calculateResolution = calculateResolution;
	}

	public boolean isRelativePlaylistPlaylists()
	{
		return relativePlaylistPlaylists;
	}

	public void setRelativePlaylistPlaylists(boolean relativePlaylistPlaylists)
	{
		this.relativePlaylistPlaylists = relativePlaylistPlaylists;
	}

	public String getPlaylistHostProtocol()
	{
		return playlistHostProtocol;
	}
	
	public void setPlaylistHostProtocol(String playlistHostProtocol)
	{
		this.playlistHostProtocol=playlistHostProtocol;
	}	
	
	public int getExtXVersion()
	{
		return extXVersion;
	}

	/**
	 * There is no range check; any integer is stored as given.
	 */
	public void setExtXVersion(int extXVersion)
	{
		this.extXVersion = extXVersion;
	}

	public boolean isEnableDataEvents()
	{
		return enableDataEvents;
	}

	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
	}
	
	public String getCacheControlPlaylist()
	{
		return cacheControlPlaylist;
	}

	public void setCacheControlPlaylist(String cacheControlPlaylist)
	{
		this.cacheControlPlaylist = cacheControlPlaylist;
	}
	
	public String getCacheControlEncKey()
	{
		return cacheControlEncKey;
	}

	public void setCacheControlEncKey(String cacheControlEncKey)
	{
		this.cacheControlEncKey = cacheControlEncKey;
	}

	public String getCacheControlMediaChunk()
	{
		return cacheControlMediaChunk;
	}

	public void setCacheControlMediaChunk(String cacheControlMediaChunk)
	{
		this.cacheControlMediaChunk = cacheControlMediaChunk;
	}

	public String getChunklistName()
	{
		return chunklistName;
	}

	public void setChunklistName(String chunklistName)
	{
		this.chunklistName = chunklistName;
	}

	public boolean isEnableOnEncKey()
	{
		return enableOnEncKey;
	}
	
	public void setEnableOnEncKey(boolean enableOnEncKey)
	{
		this.enableOnEncKey=enableOnEncKey;
	}
	
	public boolean isOnChunkStartResetCounter()
	{
		return onChunkStartResetCounter;
	}
	
	public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter)
	{
		this.onChunkStartResetCounter=onChunkStartResetCounter;
	}
	
}
