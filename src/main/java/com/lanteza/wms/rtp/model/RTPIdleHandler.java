/*
 * Called on each idle tick, it finds the session's stream and, if that stream is playing, has its
 * player send more.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.util.IIdleNotify;

// Drives the play out of an RTP session that has no RTSP connection (RTP push to a destination) on each idle tick
public class RTPIdleHandler implements IIdleNotify
{
	private RTPSession rtpSession = null;

	public RTPIdleHandler(RTPSession rtpSession)
	{
		this.rtpSession = rtpSession;
	}

	public void onIdle(long currentTimeMillis)
	{
		RTPStream rtpStream = rtpSession.getRTSPStream();
		// A missing stream or a publish stream has nothing to send.
		if (rtpStream == null || rtpStream.isModePublish())
			return;
		// Holding the stream lock keeps the checks and the play call on the same stream state.
		synchronized (rtpStream.getStreamLock())
		{
			IMediaStream stream = rtpStream.getStream();
			if (stream == null || !stream.isPlaying())
				return;
			IMediaStreamPlay player = stream.getPlayer();
			if (player != null)
				player.play(null, null, null, null, new long[8]);
		}
	}
}
