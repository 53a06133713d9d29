/*
 * Holds store definitions in a map keyed by name; lookups treat a null name as absent instead of
 * querying the map's null key.
 */
package com.lanteza.wms.dvr.model;

import java.util.HashMap;
import java.util.Map;

/**
 * A vhost's DVR store definitions by name.
 */
public class DvrStoreList
{
	private Map<String, DvrStoreItem> dvrStoreDefs = new HashMap<String, DvrStoreItem>();

	/**
	 * Returns the live map, so entries are added and removed through it.
	 */
	public Map<String, DvrStoreItem> getDvrStoreDefs()
	{
		return dvrStoreDefs;
	}

	public DvrStoreItem getDvrStoreDef(String name)
	{
		return (name == null) ? null : dvrStoreDefs.get(name);
	}

	public boolean containsDvrStoreDef(String name)
	{
		return name != null && dvrStoreDefs.containsKey(name);
	}
}
