/*
 * Contract for an RTP depacketizer. init binds it to an RTPContext and its list item, and
 * canHandle tests a track. startup and shutdown take a track. The packet handlers take each RTP or
 * RTCP packet as an array slice with its sender's address. getReceiverReportHandler exposes its
 * report statistics.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

public interface IRTPDePacketizer
{
	public void setProperties(WMSProperties properties);
	public WMSProperties getProperties();
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem);
	public boolean canHandle(RTPTrack track);
	public void startup(RTPTrack track);
	public void shutdown(RTPTrack track);
	public void handleRTPPacket(SocketAddress addr, RTPTrack track, byte[] data, int offset, int length);
	public void handleRTCPPacket(SocketAddress addr, RTPTrack track, byte[] data, int offset, int length);
	public RTPReceiverReportHandler getReceiverReportHandler();
}
