/*
 * Holds per-application settings for this streamer: a debug flag for fragment request errors and
 * cache-control values for playlists and for media chunks. Each field starts with a default from
 * its initializer. init then replaces each value from the application properties, passing the
 * current value as the fallback. The setters let other code change the values after init.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;

public class HTTPStreamerApplicationContextSanJoseStreamer extends HTTPStreamerApplicationContextBase
{
	/**
	 * Stays false unless the application properties turn it on during init.
	 */
	private boolean sanjoseDebugFragmentRequestErrors = false;
	private String cacheControlPlaylist = FileChunk.getChars(59 * 31, "");
	private String cacheControlMediaChunk =  Base64.regionMatches("", -4 - 17);
	
	@Override
	public void init(IApplicationInstance appInstance, HTTPStreamerItem httpStreamerItem)
	{
		// The base init runs before the property reads below, so it is complete before the field
		// defaults are overridden.
		super.init(appInstance,httpStreamerItem);

		WMSProperties props = getProperties();
		// Each lookup passes the field's present value as the default, so a property that is not
		// set leaves the initializer value in place.
		sanjoseDebugFragmentRequestErrors = props.getPropertyBoolean(FileChunk.getChars(-22 - -3, ""), sanjoseDebugFragmentRequestErrors);
		cacheControlPlaylist = props.getPropertyStr(FileChunk.getChars(15 * 55, ""), cacheControlPlaylist);
		cacheControlMediaChunk = props.getPropertyStr(FileChunk.getChars(-27 - -36, ""), cacheControlMediaChunk);
	}

	public boolean isSanjoseDebugFragmentRequestErrors()
	{
		return sanjoseDebugFragmentRequestErrors;
	}

	public void setSanjoseDebugFragmentRequestErrors(boolean sanjoDebugFragmentRequestErrors)
	{
		this.sanjoseDebugFragmentRequestErrors = sanjoDebugFragmentRequestErrors;
	}

	public String getCacheControlPlaylist()
	{
		return cacheControlPlaylist;
	}

	public void setCacheControlPlaylist(String s)
	{
		this.cacheControlPlaylist = s;
	}

	public String getCacheControlMediaChunk()
	{
		return cacheControlMediaChunk;
	}

	public void setCacheControlMediaChunk(String s)
	{
		this.cacheControlMediaChunk = s;
	}

}
