/*
 * Keeps streamer definitions in a map for lookup by name and in a list of names for order.
 */
package com.lanteza.wms.httpstreamer.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A vhost's HTTP streamer definitions by name, in the order they were loaded.
 */
public class HTTPStreamerList
{
	/**
	 * The map and the order list are handed out directly and are kept separately, so whoever loads
	 * definitions must add each name to both.
	 */
	private Map<String, HTTPStreamerItem> httpStreamerDefs = new HashMap<String, HTTPStreamerItem>();
	private List<String> order = new ArrayList<String>();

	public Map<String, HTTPStreamerItem> getHTTPStreamerDefs()
	{
		return httpStreamerDefs;
	}

	public List<String> getOrder()
	{
		return order;
	}

	public HTTPStreamerItem getHTTPStreamerDef(String name)
	{
		// A null name gives null here, and false in containsHTTPStreamerDef, without touching the
		// map.
		return (name == null) ? null : httpStreamerDefs.get(name);
	}

	public boolean containsHTTPStreamerDef(String name)
	{
		return name != null && httpStreamerDefs.containsKey(name);
	}
}
