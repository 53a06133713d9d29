/*
 * Keeps manifest properties in a map by name; values go in as boxed booleans, ints or longs and
 * come out through typed getters that fall back to the caller's default.
 */
package com.lanteza.wms.dvr.io.manifest;

import java.util.HashMap;
import java.util.Map;

/**
 * The values read from a main (primary) DVR manifest: its named properties.
 */
public class DvrManifestHolder
{
	private Map<String, Object> properties = new HashMap<String, Object>();

	public DvrManifestHolder(String version)
	{
	}

	public void setProperty(String name, boolean value)
	{
		properties.put(name, Boolean.valueOf(value));
	}

	public void setProperty(String name, int value)
	{
		properties.put(name, Integer.valueOf(value));
	}

	public void setProperty(String name, long value)
	{
		properties.put(name, Long.valueOf(value));
	}

	public boolean getPropertyBoolean(String name, boolean defaultValue)
	{
		Object value = properties.get(name);
		return (value instanceof Boolean) ? ((Boolean)value).booleanValue() : defaultValue;
	}

	public long getPropertyLong(String name, long defaultValue)
	{
		Object value = properties.get(name);
		// Any Number matches, so an int stored as 5 reads back as 5L; a Boolean or a missing name
		// gives the default.
		return (value instanceof Number) ? ((Number)value).longValue() : defaultValue;
	}

	public int getPropertyInt(String name, int defaultValue)
	{
		Object value = properties.get(name);
		// A long outside int range is cut to its low 32 bits by intValue, e.g. 4294967297L reads
		// as 1.
		return (value instanceof Number) ? ((Number)value).intValue() : defaultValue;
	}
}
