/*
 * Asks, for a packetizer name and a stream, whether that stream should be packetized.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.wms.stream.IMediaStream;

public interface ILiveStreamPacketizerControl
{
	public boolean isLiveStreamPacketize(String packetizer, IMediaStream stream);
}
