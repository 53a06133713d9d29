/*
 * Stores definitions by name in a HashMap.
 */
package com.lanteza.wms.mediacaster;

import java.util.HashMap;
import java.util.Map;

// The vhost's media caster definitions by name
public class MediaCasterList
{
	private Map<String, MediaCasterItem> mediaCasterDefs = new HashMap<String, MediaCasterItem>();

	/**
	 * Returns the live map, not a copy, so changes made through it change this list.
	 */
	public Map<String, MediaCasterItem> getMediaCasterDefs()
	{
		return mediaCasterDefs;
	}

	public MediaCasterItem getMediaCasterDef(String name)
	{
		// A null name returns null without consulting the map.
		return name == null ? null : mediaCasterDefs.get(name);
	}
}
