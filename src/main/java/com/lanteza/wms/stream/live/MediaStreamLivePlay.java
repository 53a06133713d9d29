/*
 * Binds a LivePlayer to the play side, creating it before super.init so the base class passes the
 * parent and stream map on to it.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

/** Plays the live stream of the same name through a LivePlayer. */
public class MediaStreamLivePlay extends MediaStreamLivePlayAbstract
{
	public void init(IMediaStream parent, MediaStreamMap streams)
	{
		player = new LivePlayer(this);
		super.init(parent, streams);
	}
}
