/*
 * Wraps an RTMP response message as an HTTP response and keeps the message for direct access.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.http.HTTPResponse;
import com.lanteza.wms.server.RtmpResponseMessage;

/**
 * The HTTP response of an HTTP streamer, with the RTMP(T) response message it writes to.
 */
public class HTTPStreamerResponse extends HTTPResponse
{
	private RtmpResponseMessage rtmpResponse = null;

	public HTTPStreamerResponse(RtmpResponseMessage rtmpResponse)
	{
		super(rtmpResponse);
		// Stored as well as being passed to the parent, so getRTMPResponse returns the same
		// object.
		this.rtmpResponse = rtmpResponse;
	}

	public RtmpResponseMessage getRTMPResponse()
	{
		return rtmpResponse;
	}
}
