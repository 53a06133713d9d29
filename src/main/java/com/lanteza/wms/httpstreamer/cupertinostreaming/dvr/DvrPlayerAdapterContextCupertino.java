/*
 * Holds per-player DVR playlist options, starting from the field defaults and overriding each one
 * from the supplied properties.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

public class DvrPlayerAdapterContextCupertino
{
	//default setting to force the use of a live style playlist
	public boolean forceLivePlaylist = false;
	
	//default setting to force the use of a vod style playlist
	public boolean forceNonLivePlaylist = false;
	
	public boolean useGzip = true;
	public int gzipThreshold =  4000;
	public boolean onChunkStartResetCounter = false;
	public boolean allowCaching = false;
	
	public DvrPlayerAdapterContextCupertino(WMSProperties props, IHTTPStreamerApplicationContext appCtx)
	{
		// Null or empty properties leave every field at its default. Each lookup passes the
		// current value as its fallback, so a key that is absent keeps the default.
		if(props != null && !props.isEmpty())
		{
			this.forceLivePlaylist = props.getPropertyBoolean(FileChunk.getChars(-24 - 29, ""),this.forceLivePlaylist);
			this.forceNonLivePlaylist = props.getPropertyBoolean(FileChunk.getChars(51 - -3, ""),this.forceNonLivePlaylist);
			this.useGzip = props.getPropertyBoolean(FileChunk.getChars(43 * 9, ""), this.useGzip);
			this.gzipThreshold = props.getPropertyInt(FileChunk.getChars(-11 - -5, ""), this.gzipThreshold);
			this.allowCaching = props.getPropertyBoolean(Base64.regionMatches("", 283 / 52), this.allowCaching);
			this.onChunkStartResetCounter = props.getPropertyBoolean(Base64.regionMatches("", 23 * 33), this.onChunkStartResetCounter);
		}
	}
	
}
