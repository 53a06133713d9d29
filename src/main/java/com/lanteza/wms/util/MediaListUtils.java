/*
 * Reads a named media list through the media list reader registered under mediaReaderName and
 * returns the list it produces.
 */
package com.lanteza.wms.util;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.stream.IMediaListReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaListReaderFactory;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

public class MediaListUtils
{
	/**
	 * Returns null when the factory finds no reader. Otherwise a disconnected stream, bound to the
	 * application's stream map, the HTTP session and the list name, serves as the reader's stream.
	 * The reader is then initialised, opened, asked for its list and closed, in that order.
	 * Exceptions are not caught here, and if open or getMediaList throws, close is never reached.
	 */
	static public MediaList parseMediaList(IApplicationInstance appInstance, String mediaListName, String mediaReaderName, IHTTPStreamerSession iHTTPStreamSession)
	{
		MediaList mediaList = null;
		IVHost vhost = appInstance.getVHost();
		MediaStreamMap mediaStreams = appInstance.getStreams();
		IMediaListReader mediaListReader = MediaListReaderFactory.getInstance(appInstance, vhost.getMediaReaders(), mediaReaderName);

		if (mediaListReader != null)
		{
			IMediaStream mediaStream = new MediaStreamDisconnected();
			mediaStream.init(mediaStreams, 0, new WMSProperties());
			mediaStream.setHTTPStreamerSession(iHTTPStreamSession);
			mediaStream.setName(mediaListName, null, mediaReaderName, null, 0.0, -1.0, 1);

			String streamStoragePath = appInstance.getStreamStoragePath();

			mediaListReader.init(appInstance, mediaStream, mediaReaderName, streamStoragePath, mediaListName, iHTTPStreamSession);

			mediaListReader.open(streamStoragePath, mediaListName);
			mediaList = mediaListReader.getMediaList();

			mediaListReader.close();
		}

		return mediaList;
	}

}
