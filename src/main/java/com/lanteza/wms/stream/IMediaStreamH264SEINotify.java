/*
 * Listener handed each H.264 video packet of a stream along with its SEI messages.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.h264.H264SEIMessages;

public interface IMediaStreamH264SEINotify
{
	public void onVideoH264Packet(IMediaStream stream, AMFPacket packet, H264SEIMessages seiMessages);
}
