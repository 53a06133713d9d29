package com.lanteza.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * MultiMap is used when there is more than one value for a single key.
 * 
 *
 * @param <K>
 *            Key type
 * @param <V>
 *            Value type
 */
public class MultiMap<K, V>
{
	HashMap<K, ArrayList<V>> valuesByKey = new HashMap<K, ArrayList<V>>();

	/**
	 * Returns the values for a key
	 * 
	 * @param key
	 *            Key
	 * @return List of values
	 */
	public ArrayList<V> get(K key)
	{
		return valuesByKey.get(key);
	}

	/**
	 * Returns true if empty
	 * 
	 * @return true if empty
	 */
	public boolean isEmpty()
	{
		return valuesByKey.isEmpty();
	}

	/**
	 * Add a key with value
	 * 
	 * @param key
	 *            Key
	 * @param value
	 *            Value
	 * @return Size of values list
	 */
	public int put(K key, V value)
	{
		if (valuesByKey.containsKey(key))
		{
			ArrayList<V> valuesList = valuesByKey.get(key);
			valuesList.add(value);
			return valuesList.size();
		}
		ArrayList<V> valuesList = new ArrayList<V>();
		valuesList.add(value);
		valuesByKey.put(key, valuesList);
		return valuesList.size();
	}

	/**
	 * Add and entire map to current map
	 * 
	 * @param map
	 *            The map to add
	 */
	public void putAll(Map<K, ArrayList<V>> map)
	{
		for (Object key : map.keySet())
		{
			for (Object value : map.get(key))
			{
				put((K) key, (V) value);
			}
		}
	}

	/**
	 * Removes a key and its values
	 * 
	 * @param key
	 *            Key
	 * @return List of values
	 */
	public ArrayList<V> remove(K key)
	{
		return valuesByKey.remove(key);
	}

	/**
	 * Returns the overall size of the map
	 * 
	 * @return Size of map
	 */
	public int size()
	{
		return valuesByKey.size();
	}

	/**
	 * Return the size of the values list for a key
	 * 
	 * @param key
	 *            Key
	 * @return Size of values
	 */
	public int keySize(K key)
	{
		int len = 0;
		if (valuesByKey.containsKey(key))
		{
			ArrayList<V> valuesList = valuesByKey.get(key);
			if (valuesList != null)
				len = valuesList.size();
		}
		return len;
	}

	/**
	 * Returns true if the map contains a key
	 * 
	 * @param key
	 *            Key
	 * @return true if map contains key
	 */
	public boolean containsKey(K key)
	{
		return valuesByKey.containsKey(key);
	}

	/**
	 * Clears the map
	 */
	public void clear()
	{
		valuesByKey.clear();
	}
}
