/*
 * Mutable record of a stream name's parts; every part is null until a caller fills it.
 */
package com.lanteza.wms.httpstreamer.model;

public class HTTPStreamerStreamNameParts
{
	public String originalName = null;
	public String resolvedName = null;
	public String streamExt = null;
	public String repeaterName = null;
}
