/*
 * Per-message decoding state: the current encoding, the AMF0 and AMF3 object tables, the AMF3
 * string and traits tables, and a one-shot slot for a header already read. All tables grow in
 * stream order and are indexed by back-references.
 */
package com.lanteza.wms.amf;

import java.util.ArrayList;
import java.util.List;

public class AMFDataContextDeserialize
{
	private int objectEncoding = 0;
	/**
	 * AMF0 and AMF3 objects are kept apart because each format numbers its references from zero in
	 * its own table.
	 */
	private List objects = new ArrayList();
	private List objects3 = new ArrayList();
	private List strings = new ArrayList();
	private List traits = new ArrayList();
	private boolean hasIntData = false;
	private int intData = 0;

	public boolean isAMF0()
	{
		return objectEncoding == 0;
	}

	public void setObjectEncoding(int objectEncoding)
	{
		this.objectEncoding = objectEncoding;
	}

	public void addObject(AMFData obj)
	{
		(isAMF0() ? objects : objects3).add(obj);
	}

	public AMFData getObject(int index)
	{
		List list = isAMF0() ? objects : objects3;
		// Indexes past the end give null rather than throwing.
		return index < list.size() ? (AMFData)list.get(index) : null;
	}

	public void addString(String str)
	{
		strings.add(str);
	}

	public String getString(int index)
	{
		return index < strings.size() ? (String)strings.get(index) : null;
	}

	public void addTraits(Object traitsInfo)
	{
		traits.add(traitsInfo);
	}

	public Object getTraits(int index)
	{
		return index < traits.size() ? traits.get(index) : null;
	}

	// an AMF3 header int already read by the caller and handed to the value's reader
	public void setIntData(int intData)
	{
		this.intData = intData;
		this.hasIntData = true;
	}

	public boolean isIntData()
	{
		return hasIntData;
	}

	/**
	 * Reading the slot empties it, so a stored header is handed out only once.
	 */
	public int clearIntData()
	{
		hasIntData = false;
		return intData;
	}
}
