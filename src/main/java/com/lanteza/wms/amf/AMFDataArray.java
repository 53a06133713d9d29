/*
 * Holds an ordered list of AMFData values and reads and writes it as an AMF0 strict array or an
 * AMF3 array. Reading in AMF3 keeps only the dense part; named entries are read past and not
 * stored. Writing always emits an empty associative part.
 */
package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.lanteza.wms.logging.WMSLoggerFactory;

public class AMFDataArray extends AMFData
{
	private List items = new ArrayList();

	public AMFDataArray()
	{
		type = DATA_TYPE_ARRAY;
	}

	public AMFDataArray(ByteBuffer buff, AMFDataContextDeserialize context)
	{
		this();
		deserialize(buff, context);
	}

	@Override
	public void deserialize(ByteBuffer buff, AMFDataContextDeserialize context)
	{
		try
		{
			int len;
			// Registered before its elements are read, so an element that refers back to this
			// array resolves to it.
			context.addObject(this);
			if (!context.isAMF0())
			{
				// Takes the header left by AMF3Utils.deserializeInnerObject when present;
				// otherwise this call is the start of the array and reads its own header.
				int o = context.isIntData() ? context.clearIntData() : AMF3Utils.deserializeInt(buff);
				len = o >> 1;
				// associative part (kept nowhere in a dense array) ends with the empty string
				while (AMF3Utils.deserializeString(buff, context).length() > 0)
					deserializeInnerObject(buff, context);
			}
			else
				len = buff.getInt();
			// Counts come straight from the stream; a failure midway is logged and the items read
			// so far remain.
			for (int i = 0; i < len; i++)
				items.add(deserializeInnerObject(buff, context));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataArray.class).error(buff.position() + e.toString());
		}
	}

	@Override
	public void serialize(DataOutputStream out, AMFDataContextSerialize context)
	{
		try
		{
			if (!context.isAMF0())
			{
				out.write(AMF3Utils.AMF3_ARRAY);
				// The reference check comes after the marker, so a repeated array costs the marker
				// and a short index header.
				int index = context.getObjectReference(this);
				if (index >= 0)
				{
					AMF3Utils.serializeInt(out, index << 1);
					return;
				}
				// Inline header: three items give (3 << 1) | 1 = 7.
				AMF3Utils.serializeInt(out, (items.size() << 1) | 1);
				AMF3Utils.serializeZeroLengthString(out);
			}
			else
			{
				// The AMF0 path writes no references: the same array appearing twice is written in
				// full each time.
				out.write(DATA_TYPE_ARRAY);
				out.writeInt(items.size());
			}
			Iterator it = items.iterator();
			while (it.hasNext())
			{
				// Null elements are written as a null marker so the written count stays right.
				AMFData item = (AMFData)it.next();
				(item == null ? new AMFDataItem() : item).serialize(out, context);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataArray.class).error(e.toString());
		}
	}

	@Override
	public Object getValue()
	{
		return items;
	}

	public int size()
	{
		return items.size();
	}

	public AMFData get(int index)
	{
		// An index at or past the end yields null.
		return index < items.size() ? (AMFData)items.get(index) : null;
	}

	public AMFData remove(int index)
	{
		return index < items.size() ? (AMFData)items.remove(index) : null;
	}

	public void add(AMFData item)
	{
		items.add(item);
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append('[');
		for (int i = 0; i < items.size(); i++)
		{
			if (i > 0)
				sb.append(',').append(' ');
			sb.append(items.get(i));
		}
		sb.append(']');
		return sb.toString();
	}
}
