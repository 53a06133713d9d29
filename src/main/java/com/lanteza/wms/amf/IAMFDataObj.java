package com.lanteza.wms.amf;

/**
 * A string-keyed map of AMFData values: lookup, store as data or as a string, and removal.
 */
public interface IAMFDataObj
{
	public AMFData get(String key);
	public void put(String key, AMFData value);
	public void put(String key, String value);
	public AMFData remove(String key);
}
