/*
 * Describes a reader that is initialised with the application instance, stream, reader name, media
 * path and name, and an HTTP streamer session, then opens a path and name, returns a MediaList and
 * closes.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.medialist.MediaList;

public interface IMediaListReader
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaReaderName, String mediaPath, String mediaName, IHTTPStreamerSession httpSession);
	public void open(String mediaPath, String mediaName);
	public MediaList getMediaList();
	public void close();
}
