/*
 * Helpers that tolerate null: a null collection or map counts as empty with size 0, and a null
 * TreeMap has no floor.
 */
package com.lanteza.util;

import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

public class CollectionUtils
{
	public static boolean isEmpty(Collection collection)
	{
		return collection == null || collection.isEmpty();
	}

	public static boolean isEmpty(Map map)
	{
		return map == null || map.isEmpty();
	}

	public static int size(Collection collection)
	{
		return collection == null ? 0 : collection.size();
	}

	// greatest key <= key, or null
	public static <K, V> K floorKey(TreeMap<K, V> map, K key)
	{
		return map == null ? null : map.floorKey(key);
	}

	public static <K, V> V floorValue(TreeMap<K, V> map, K key)
	{
		K floor = floorKey(map, key);
		// Null also results when the floor key maps to null. With keys 0, 10 and 20, key 15
		// returns the value under 10.
		return floor == null ? null : map.get(floor);
	}
}
