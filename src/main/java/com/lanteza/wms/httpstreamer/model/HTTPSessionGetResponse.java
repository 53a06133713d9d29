/*
 * Pairs a streamer session reference with a boolean flag; they start as null and false.
 */
package com.lanteza.wms.httpstreamer.model;

public class HTTPSessionGetResponse
{
	public IHTTPStreamerSession httpStreamerSession = null;
	public boolean didCreate = false;
}
