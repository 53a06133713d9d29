/*
 * Specializes the packet runner for live stream packetizers. Map entries may start out empty and
 * are filled on demand. A null queue entry becomes resetStream, and a packet becomes handlePacket.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.Map;

/** Hands the packets of a live stream to its packetizers on a pool thread, in arrival order. */
public class LiveStreamPacketizerRunner extends LiveStreamPacketRunner<ILiveStreamPacketizer>
{
	public LiveStreamPacketizerRunner(IMediaStream stream, ThreadPool threadPool)
	{
		super(stream, threadPool);
	}

	public void setLiveStreamPacketizers(Map liveStreamPacketizers)
	{
		this.handlers = liveStreamPacketizers;
	}

	// a packetizer is made when the first packet arrives for it
	protected ILiveStreamPacketizer getHandler(String name)
	{
		ILiveStreamPacketizer packetizer = handlers.get(name);
		if (packetizer == null)
		{
			// Asks the stream's map for the packetizer under this stream name and packetizer name.
			// startStream runs before the put, so a stored packetizer has always been started
			// before it sees a packet.
			packetizer = stream.getStreams().getLiveStreamPacketizer(stream.getName(), name, true);
			// When no packetizer comes back, nothing is stored and null is returned. run then
			// skips this name and tries again with the next packet.
			if (packetizer != null)
			{
				packetizer.startStream(stream);
				handlers.put(name, packetizer);
			}
		}
		return packetizer;
	}

	protected void handle(ILiveStreamPacketizer packetizer, AMFPacket packet)
	{
		if (packet == null)
			packetizer.resetStream(stream);
		else
			packetizer.handlePacket(stream, packet);
	}
}
