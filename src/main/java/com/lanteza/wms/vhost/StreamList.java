/*
 * Maps stream type names to their definitions for one vhost, with no locking around the map.
 */
package com.lanteza.wms.vhost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// the stream types a vhost knows, by name
public class StreamList
{
	private Map<String, StreamItem> streamDefs = new HashMap<String, StreamItem>();

	public Map<String, StreamItem> getStreamDefs()
	{
		// Returns the live map rather than a copy, so a caller's changes land in this list
		// directly.
		return streamDefs;
	}

	public StreamItem getStreamDef(String name)
	{
		return streamDefs.get(name);
	}

	public List<String> getStreamTypeNames()
	{
		// A fresh list of the names, in the map's unspecified hash order.
		return new ArrayList<String>(streamDefs.keySet());
	}
}
