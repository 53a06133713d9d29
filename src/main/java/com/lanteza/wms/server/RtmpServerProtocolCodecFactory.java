/*
 * Registers the request decoder and response encoder classes with MINA's demuxing factory, which
 * chooses among them by message type.
 */
package com.lanteza.wms.server;

import org.apache.mina.filter.codec.demux.DemuxingProtocolCodecFactory;

// decodes RTMP/HTTP/RTSP requests, encodes HTTP responses
public class RtmpServerProtocolCodecFactory extends DemuxingProtocolCodecFactory
{
	public RtmpServerProtocolCodecFactory()
	{
		super.register(RtmpRequestDecoder.class);
		super.register(RtmpResponseEncoder.class);
	}
}
