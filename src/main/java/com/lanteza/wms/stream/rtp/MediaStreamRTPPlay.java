/*
 * Installs an RTPPlayer as the player and then runs the base init; getInternalPlayer returns that
 * player with its RTP type.
 */
package com.lanteza.wms.stream.rtp;

import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.MediaStreamLivePlayAbstract;

/** Play side of a stream played over RTP: a live player whose output goes to the RTP tracks. */
public class MediaStreamRTPPlay extends MediaStreamLivePlayAbstract
{
	public void init(IMediaStream parent, MediaStreamMap streams)
	{
		// Set before super.init, so the player exists when the base initialization runs.
		player = new RTPPlayer(this);
		super.init(parent, streams);
	}

	public void resetNoLookup()
	{
		player.resetNoLookup();
	}

	public RTPPlayer getInternalPlayer()
	{
		return (RTPPlayer)player;
	}

	public void setRTPTargetAudioPacketSeq(long seq)
	{
	}

	public void setRTPTargetVideoPacketSeq(long seq)
	{
	}
}
