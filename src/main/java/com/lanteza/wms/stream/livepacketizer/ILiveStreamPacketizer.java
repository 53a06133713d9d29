/*
 * Contract of a live stream packetizer. init comes first, startStream once before any packet, then
 * handlePacket for each packet, resetStream on timecode resets and shutdown at the end.
 * LiveStreamPacketizerRunner keeps this call order, and LiveStreamPacketizerBase adds locking and
 * the idle timeout.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;

public interface ILiveStreamPacketizer
{
	public void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem item);
	public void startStream(IMediaStream stream);
	public void resetStream(IMediaStream stream);
	public void handlePacket(IMediaStream stream, AMFPacket packet);
	public void shutdown();
	public int getLiveStreamPacketizerId();
	public void setLiveStreamPacketizerId(int liveStreamPacketizerId);
	public IApplicationInstance getApplicationInstance();
	public WMSProperties getProperties();
	public void setRepeaterEdge(boolean isRepeaterEdge);
	public long getRepeaterLastSeqence();
}
