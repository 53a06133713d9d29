package com.lanteza.wms.amf;

import java.util.List;

public interface IAMFDataObj
{
	public AMFData get(String key);
	public void put(String key, AMFData value);
	public void put(String key, String value);
	public AMFData remove(String key);
	public boolean containsKey(String key);
	public List getKeys();
	public int size();
}
