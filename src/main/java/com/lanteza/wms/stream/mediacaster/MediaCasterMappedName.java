/*
 * Public fields are filled one by one. oldName keeps the requested name next to the mapped name,
 * and the play fields carry the request's start, length and transition.
 */
package com.lanteza.wms.stream.mediacaster;

/** A play request whose stream name was mapped to its MediaCaster name. */
public class MediaCasterMappedName
{
	public String name = null;
	public String oldName = null;
	public String ext = null;
	public String queryStr = null;
	public double playStart = 0;
	public double playLen = 0;
	public int playTransition = 0;
}
