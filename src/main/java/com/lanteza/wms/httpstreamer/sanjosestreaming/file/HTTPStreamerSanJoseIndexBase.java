/*
 * Holds the per-request state that the index variants share: the application context and instance,
 * the session, the requested stream name and extension, the play start and duration, and a chunk
 * duration target. init(…) with arguments stores the request values and takes the application
 * instance from the context. The no-argument init() later reads the chunk duration target from
 * properties once. adjustStreamName turns a raw name into a playable one by resolving the play
 * alias and splitting off an extension, and subclasses use it when they list stream names.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;
import com.lanteza.wms.util.ModuleUtils;

public abstract class HTTPStreamerSanJoseIndexBase implements IHTTPStreamerSanJoseIndex
{
	/**
	 * Pairs an integer index with a tag table string.
	 */
	class ABSTCacheItem
	{
		int index = 0;
		String tagTable = null;
		
		public ABSTCacheItem(int index, String tagTable)
		{
			this.index = index;
			this.tagTable = tagTable;
		}
	};
	
	protected boolean init = true;
	protected IHTTPStreamerApplicationContext appContext = null;
	protected IApplicationInstance appInstance = null;
	protected String streamExt = null;
	protected String streamName = null;
	protected IMediaStream stream = null;
	protected IHTTPStreamerSession httpStreamerSession = null;
	/**
	 * Stays at 10000 unless init() finds a configured value.
	 */
	protected int chunkDurationTarget = 10000;
	/**
	 * getMaxSMILFileSize returns this limit until setMaxSMILFileSize replaces it.
	 */
	protected long maxFileSize = 66560L;
	protected long playStart = 0L;
	protected long playDuration = -1L;
	protected TranscoderVODSession transcoderSession = null;		
	
	/**
	 * Stores the request values. appContext must not be null, because the application instance is
	 * read from it at once. The chunk duration target is left alone here; the no-argument init()
	 * sets it.
	 */
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String streamNameOriginal, String streamExt, String streamName, long playStart, long playDuration)
	{
		this.appContext = appContext;
		appInstance = appContext.getAppInstance();
		this.streamExt = streamExt;
		this.streamName = streamName;
		this.httpStreamerSession = httpStreamerSession;
		this.playStart = playStart;
		this.playDuration = playDuration;
	}

	// returns null when the play alias cannot be resolved
	protected String adjustStreamName(String streamNameRaw)
	{
		// The alias is resolved through the session, and a null result skips the splitting and is
		// returned as it is. For a resolved name, decodeStreamExtension yields the name in element
		// 0 and the extension in element 1. When stripProtocol is false and a position is found,
		// the text before that position becomes the name.
		String errStr = "";
		String streamName = streamNameRaw;
		String streamExtension = FileChunk.getChars(-12 - -41, "");
		String resolvedStreamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName,httpStreamerSession);
		streamName = resolvedStreamName;
		if (resolvedStreamName != null)
		{		
			String streamFile = resolvedStreamName;				
			String[] streamParts = ModuleUtils.decodeStreamExtension(streamFile, streamExtension);				
			streamFile = streamParts[0];
			streamExtension = streamParts[1];
			
			boolean stripProtocol = (streamFile.indexOf(Base64.regionMatches("", 49 * 25)) >= 0);
			int pos = streamFile.indexOf("");
			if (!stripProtocol && pos >= 0)
			{
				streamExtension = streamFile.substring(pos + 1);
				streamFile = streamFile.substring(0, pos);
			}
			
			streamName = streamFile;
		}

		return streamName;
	}

	public IHTTPStreamerApplicationContext getApplicationContext()
	{
		return appContext;
	}
	
	/**
	 * Works only on the first call, because the init flag is cleared afterwards, so later property
	 * changes are ignored. Each of the four lookups falls back to the value found so far, so the
	 * last lookup that finds a setting wins; with none set, the target stays at 10000.
	 */
	public void init()
	{
		if (init == true)
		{
            WMSProperties props = appContext.getProperties();
            WMSProperties propsOM = appContext.getAppInstance().getHTTPStreamerProperties();
            chunkDurationTarget = props.getPropertyInt(Base64.regionMatches("", 3 * 59), chunkDurationTarget);
            chunkDurationTarget = propsOM.getPropertyInt(Base64.regionMatches("", 14 + 55), chunkDurationTarget);

            chunkDurationTarget = props.getPropertyInt(Base64.regionMatches("", 1372 / 232), chunkDurationTarget);
            chunkDurationTarget = propsOM.getPropertyInt(FileChunk.getChars(412 / 113, ""), chunkDurationTarget);
            
            init=false;
		}
	}

	public IHTTPStreamerSession getHttpStreamerSession()
	{
		return httpStreamerSession;
	}
	
	public String getStreamName()
	{
		return streamName;
	}

	public long getMaxSMILFileSize()
	{
		return maxFileSize;
	}

	public void setMaxSMILFileSize(long n)
	{
		maxFileSize = n;
	}
	
	public IHTTPStreamerApplicationContext getAppContext()
	{
		return appContext;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public String getStreamExt()
	{
		return streamExt;
	}
	
	public IMediaStream getStream()
	{
		return stream;
	}

	/**
	 * Returns the string unchanged here; a subclass can override it.
	 */
	public String xmlCleanStr(String str) {
		return str;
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
	
	public TranscoderVODSession getTranscoderSession()
	{
		return transcoderSession;
	}

}
