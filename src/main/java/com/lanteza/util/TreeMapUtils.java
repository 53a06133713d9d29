package com.lanteza.util;

import java.util.TreeMap;

/**
 * Extra functionality for tree maps.
 */
public class TreeMapUtils
{
	/**
	 * Creates a new Tree Map that is a subMap copy of another map
	 * 
	 * @param <K> Key type
	 * @param <V> Value type
	 * @param trackMap Original tree map
	 * @param startKey Start key
	 * @param startKeyExclusive true to keep the start key in the copy
	 * @param endKey End key
	 * @param endKeyExclusive true to add the end key to the copy
	 * @return Copy of a subset of the original tree map
	 */
	public static <K, V> TreeMap<K, V> subMapCopy(TreeMap<K, V> trackMap, K startKey, boolean startKeyExclusive, K endKey, boolean endKeyExclusive)
	{
		TreeMap<K, V> sMap = new TreeMap<K, V>();
		sMap.putAll(trackMap.subMap(startKey, endKey));

		if (!startKeyExclusive)
		{
			if (sMap.containsKey(startKey))
				sMap.remove(startKey);
		}

		if (endKeyExclusive)
		{
			V v = trackMap.get(endKey);
			if (v != null)
				sMap.put(endKey, v);
		}

		return sMap;
	}
}
