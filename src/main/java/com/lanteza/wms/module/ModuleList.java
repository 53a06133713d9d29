/*
 * Map from module name to module item, kept in insertion order. Every method locks the list, and
 * getModuleItems returns a copy, so iterating that copy is not affected by later puts.
 */
package com.lanteza.wms.module;

import java.util.LinkedHashMap;
import java.util.Map;

// the modules of an application, in load order
public class ModuleList
{
	private Map<String, ModuleItem> moduleItems = new LinkedHashMap<String, ModuleItem>();

	public synchronized boolean exists(String name)
	{
		return moduleItems.containsKey(name);
	}

	public synchronized void put(String name, ModuleItem moduleItem)
	{
		// Putting an existing name replaces its item but keeps its original place in the order.
		moduleItems.put(name, moduleItem);
	}

	public synchronized ModuleItem getModuleItem(String name)
	{
		return moduleItems.get(name);
	}

	public synchronized Map<String, ModuleItem> getModuleItems()
	{
		return new LinkedHashMap<String, ModuleItem>(moduleItems);
	}
}
