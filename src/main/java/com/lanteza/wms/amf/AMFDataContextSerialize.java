/*
 * Per-message encoding state: the current encoding plus the AMF3 object and string tables. Indexes
 * are handed out in write order, so they match what a reader building its tables in stream order
 * will assign.
 */
package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

public class AMFDataContextSerialize
{
	private int objectEncoding = 0;
	private int targetEncoding = 0;
	/**
	 * Keyed by identity: only the same instance becomes a reference, and two equal-looking objects
	 * are each written in full.
	 */
	private Map objects = new IdentityHashMap();
	/**
	 * Keyed by string equality, so any equal string reuses the first index.
	 */
	private Map strings = new HashMap();

	public AMFDataContextSerialize(int objectEncoding)
	{
		this.objectEncoding = objectEncoding;
		// Both encodings start from the constructor's value; only the setters make them differ.
		this.targetEncoding = objectEncoding;
	}

	public boolean isAMF0()
	{
		return objectEncoding == 0;
	}

	public int getObjectEncoding()
	{
		return objectEncoding;
	}

	public void setObjectEncoding(int objectEncoding)
	{
		this.objectEncoding = objectEncoding;
	}

	public int getTargetEncoding()
	{
		return targetEncoding;
	}

	public void setTargetEncoding(int targetEncoding)
	{
		this.targetEncoding = targetEncoding;
	}

	// AMF3 object reference: the index if the object was written before, else -1 (and it is remembered)
	public int getObjectReference(AMFData obj)
	{
		Integer index = (Integer)objects.get(obj);
		if (index != null)
			return index.intValue();
		// The next index is the current count, so the first object written gets 0.
		objects.put(obj, Integer.valueOf(objects.size()));
		return -1;
	}

	// AMF3 string with string-table references (the empty string is never referenced)
	public void writeString(DataOutputStream out, String str) throws IOException
	{
		if (str.length() == 0)
		{
			AMF3Utils.serializeZeroLengthString(out);
			return;
		}
		Integer index = (Integer)strings.get(str);
		if (index != null)
		{
			AMF3Utils.serializeInt(out, index.intValue() << 1);
			return;
		}
		// Example: the first "ab" gets index 0 and header (2 << 1) | 1 = 5; a second "ab" writes
		// just 0 << 1 = 0.
		strings.put(str, Integer.valueOf(strings.size()));
		byte[] data = str.getBytes(java.nio.charset.StandardCharsets.UTF_8);
		// The length is in UTF-8 bytes, not characters.
		AMF3Utils.serializeInt(out, (data.length << 1) | 1);
		out.write(data);
	}
}
