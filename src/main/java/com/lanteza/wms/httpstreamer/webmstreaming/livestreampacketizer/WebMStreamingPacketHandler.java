package com.lanteza.wms.httpstreamer.webmstreaming.livestreampacketizer;

/**
 * Packet handler of the WebM live stream packetizer; used only as a logging class.
 */
public class WebMStreamingPacketHandler
{
}
