package com.lanteza.wms.httpstreamer.webmstreaming.livestreampacketizer;

/**
 * Packet handler of the WebM live stream packetizer; the first commit names it only as a logging class.
 */
public class WebMStreamingPacketHandler
{
}
