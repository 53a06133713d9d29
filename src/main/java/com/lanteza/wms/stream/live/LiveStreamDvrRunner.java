/*
 * Runs the DVR recorders of one stream over its queued packets, using the shared runner's
 * single-thread ordering. A null queue entry, added by resetTimecodes, becomes a resetStream call.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.Map;

/** Hands the packets of a live stream to its DVR recorders on a pool thread, in arrival order. */
public class LiveStreamDvrRunner extends LiveStreamPacketRunner<ILiveStreamDvrRecorder>
{
	public LiveStreamDvrRunner(IMediaStream stream, ThreadPool threadPool)
	{
		super(stream, threadPool);
	}

	public void setLiveStreamDvrs(Map liveStreamDvrs)
	{
		// The map is stored as given, not copied, so later changes to it reach the running loop.
		this.handlers = liveStreamDvrs;
	}

	protected void handle(ILiveStreamDvrRecorder recorder, AMFPacket packet)
	{
		if (packet == null)
			recorder.resetStream(stream);
		else
			recorder.handlePacket(stream, packet);
	}
}
