/*
 * Holds two settings for the DVR chunk streamer, a debug flag for fragment request errors and a
 * Cache-Control value, each with a default in its field. init runs the base initialization and
 * then reads both settings from the context's properties.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;

public class HTTPStreamerApplicationContextDvrChunkStreamer extends HTTPStreamerApplicationContextBase
{
	private boolean dvrChunkDebugFragmentRequestErrors = false;
	private String cacheControl = FileChunk.getChars(8, "");
	
	public HTTPStreamerApplicationContextDvrChunkStreamer()
	{
		super();
	}

	@Override
	public void init(IApplicationInstance applicationInstance, HTTPStreamerItem httpStreamerItem)
	{
		super.init(applicationInstance, httpStreamerItem);
		
		// Passing the current field values as defaults keeps them when a property is absent.
		this.dvrChunkDebugFragmentRequestErrors = this.getProperties().getPropertyBoolean(Base64.regionMatches("", 1247), this.dvrChunkDebugFragmentRequestErrors);
		this.cacheControl = this.getProperties().getPropertyStr(FileChunk.getChars(35, ""), this.cacheControl);
	}
	
	public String getCacheControl()
	{
		return this.cacheControl;
	}

	public void setCacheControl(String cacheControl)
	{
		this.cacheControl = cacheControl;
	}

	public boolean isDvrChunkDebugFragmentRequestErrors()
	{
		return this.dvrChunkDebugFragmentRequestErrors;
	}

	public void setDvrChunkDebugFragmentRequestErrors(boolean dvrChunkDebugFragmentRequestErrors)
	{
		this.dvrChunkDebugFragmentRequestErrors = dvrChunkDebugFragmentRequestErrors;
	}
}
