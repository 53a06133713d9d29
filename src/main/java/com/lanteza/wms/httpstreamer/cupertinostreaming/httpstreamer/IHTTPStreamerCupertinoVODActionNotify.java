/*
 * Callbacks across a VOD HLS index's life. onCreate, onInit, onOpen and onIndex receive the index
 * with the application context, session, request path, request parameters and base name.
 * onFillChunkStart and onFillChunkEnd bracket the filling of each chunk for an index item, with a
 * flag for audio-only chunks. onDestroy receives the index when it goes away.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndexItem;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

public interface IHTTPStreamerCupertinoVODActionNotify
{
	public void onCreate(IHTTPStreamerCupertinoIndex indexFile, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String requestFilePath, String requestParams, String vodBaseName);
	public void onInit(IHTTPStreamerCupertinoIndex indexFile, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String requestFilePath, String requestParams, String vodBaseName);
	public void onOpen(IHTTPStreamerCupertinoIndex indexFile, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String requestFilePath, String requestParams, String vodBaseName);
	public void onIndex(IHTTPStreamerCupertinoIndex indexFile, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String requestFilePath, String requestParams, String vodBaseName);
	public void onFillChunkStart(IHTTPStreamerCupertinoIndex indexFile, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean audioOnly);
	public void onFillChunkEnd(IHTTPStreamerCupertinoIndex indexFile, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean audioOnly);
	public void onDestroy(IHTTPStreamerCupertinoIndex indexFile);
}
