/*
 * Wraps an RTMP request message as an HTTP request and keeps the message for callers that need it.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.http.HTTPRequest;
import com.lanteza.wms.server.RtmpRequestMessage;

/**
 * The HTTP request of an HTTP streamer, with the RTMP(T) request message it was read from.
 */
public class HTTPStreamerRequest extends HTTPRequest
{
	private RtmpRequestMessage rtmpRequest = null;

	public HTTPStreamerRequest(RtmpRequestMessage rtmpRequest)
	{
		super(rtmpRequest);
		// Stored as well as being passed to the parent, so getRTMPRequest returns the same message
		// object.
		this.rtmpRequest = rtmpRequest;
	}

	public RtmpRequestMessage getRTMPRequest()
	{
		return rtmpRequest;
	}

	// the request's byte range (Range: bytes=start-end), or null when it has none
	public HTTPStreamerByteRange getByteRange()
	{
		// Parses anew on every call; an unreadable header also gives null.
		return HTTPStreamerByteRange.parse(getHeader("Range"));
	}
}
