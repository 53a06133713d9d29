/*
 * Wraps an ordered list of AMFData values that can be read from and written to a byte stream.
 * Deserializing reads one inner value after another until the buffer runs out. Serializing writes
 * each value in turn and resets the context's object encoding to 0 after every item, so an
 * encoding switch never carries over to the next value. Typed add, set and get overloads wrap
 * primitives, strings and dates in AMFDataItem on the way in and unwrap them on the way out.
 */
package com.lanteza.wms.amf;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class AMFDataList extends AMFData
{
	/**
	 * Backing store for all overloads. It is raw-typed, so every element is cast to AMFData, or to
	 * a subclass, when read.
	 */
	private List items = new ArrayList();

	public AMFDataList()
	{
		super();
		// Every constructor sets the type code before deserializing.
		type = 10;
	}

	public AMFDataList(byte[] data)
	{
		super();
		type = 10;
		deserialize(ByteBuffer.wrap(data));
	}
	
	public AMFDataList(byte[] data, int offset, int size)
	{
		super();
		type = 10;
		deserialize(ByteBuffer.wrap(data, offset, size));
	}
	
	public AMFDataList(ByteBuffer buff)
	{
		super();
		type = 10;
		deserialize(buff);
	}

	public AMFDataList(ByteBuffer buff, AMFDataContextDeserialize context)
	{
		super();
		type = 10;
		deserialize(buff, context);
	}
	
	public AMFData remove(int index)
	{
		// Only the upper bound is checked: a negative index still makes ArrayList throw, while an
		// index at or past the end returns null.
		if (index < items.size())
			return (AMFData) items.remove(index);
		return null;
	}

	public int size()
	{
		return items.size();
	}

	public void add(AMFData item)
	{
		items.add(item);
	}

	public void add(String item)
	{
		items.add(new AMFDataItem(item));
	}

	public void add(double item)
	{
		items.add(new AMFDataItem(item));
	}

	public void add(int item)
	{
		items.add(new AMFDataItem(item));
	}

	public void add(long item)
	{
		items.add(new AMFDataItem(item));
	}

	public void add(Date item)
	{
		items.add(new AMFDataItem(item));
	}

	public void add(boolean item)
	{
		items.add(new AMFDataItem(item));
	}

	public void add(int index, AMFData item)
	{
		items.add(index, item);
	}

	public void add(int index, String item)
	{
		items.add(index, new AMFDataItem(item));
	}

	public void add(int index, double item)
	{
		items.add(index, new AMFDataItem(item));
	}

	public void add(int index, int item)
	{
		items.add(index, new AMFDataItem(item));
	}

	public void add(int index, long item)
	{
		items.add(index, new AMFDataItem(item));
	}

	public void add(int index, Date item)
	{
		items.add(index, new AMFDataItem(item));
	}

	public void add(int index, boolean item)
	{
		items.add(index, new AMFDataItem(item));
	}

	public void set(int index, AMFData item)
	{
		items.set(index, item);
	}

	public void set(int index, String item)
	{
		items.set(index, new AMFDataItem(item));
	}

	public void set(int index, double item)
	{
		items.set(index, new AMFDataItem(item));
	}

	public void set(int index, int item)
	{
		items.set(index, new AMFDataItem(item));
	}

	public void set(int index, long item)
	{
		items.set(index, new AMFDataItem(item));
	}

	public void set(int index, Date item)
	{
		items.set(index, new AMFDataItem(item));
	}

	public void set(int index, boolean item)
	{
		items.set(index, new AMFDataItem(item));
	}

	public int getType(int i)
	{
		try
		{
			// The value -1 stands for "no value": an index past the end, a null slot, or any
			// exception, such as a negative index, caught below.
			if (i >= items.size())
				return -1;

			AMFData item = (AMFData) items.get(i);
			if (item == null)
				return -1;
			return item.getType();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataList.class).error(Base64.regionMatches("", 60 - 14) + e.toString());
			e.printStackTrace();
			return -1;
		}
	}

	public AMFData get(int i)
	{
		try
		{
			// A negative index throws inside the try and also yields null after logging.
			if (i >= items.size())
				return null;

			return (AMFData) items.get(i);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataList.class).error(FileChunk.getChars(13 * 55, "") + e.toString());
			e.printStackTrace();
			return null;
		}
	}

	public String getString(int index)
	{
		// The element must be an AMFDataItem or absent; any other AMFData subclass throws
		// ClassCastException here, which is not caught. Each numeric getter below shares this rule
		// and returns 0 (or false) when the index is out of range.
		AMFDataItem item = (AMFDataItem) get(index);
		return item != null ? item.toString() : null;
	}

	public int getInt(int index)
	{
		AMFDataItem item = (AMFDataItem) get(index);
		return item != null ? item.intValue() : 0;
	}

	public long getLong(int index)
	{
		AMFDataItem item = (AMFDataItem) get(index);
		return item != null ? item.longValue() : 0;
	}

	public double getDouble(int index)
	{
		AMFDataItem item = (AMFDataItem) get(index);
		return item != null ? item.doubleValue() : 0;
	}

	public float getFloat(int index)
	{
		AMFDataItem item = (AMFDataItem) get(index);
		return item != null ? item.floatValue() : 0;
	}

	public short getShort(int index)
	{
		AMFDataItem item = (AMFDataItem) get(index);
		return item != null ? item.shortValue() : 0;
	}

	public byte getByte(int index)
	{
		AMFDataItem item = (AMFDataItem) get(index);
		return item != null ? item.byteValue() : 0;
	}

	public boolean getBoolean(int index)
	{
		AMFDataItem item = (AMFDataItem) get(index);
		return item != null ? item.booleanValue() : false;
	}

	public Date getDate(int index)
	{
		AMFDataItem item = (AMFDataItem) get(index);
		// A date comes back only when the stored item's type is 11. Any other item type gives null
		// rather than a conversion.
		return item != null 
				? (
					item.getType() == 11 
						? (Date) item.getValue() 
						: null
				)
				: null;
	}
	
	public AMFDataObj getObject(int index)
	{
		// The cast is unchecked here, so a non-object element throws ClassCastException.
		return (AMFDataObj)get(index);
	}

	@Override
	public void deserialize(ByteBuffer buff)
	{
		deserialize(buff, AMFData.createContextDeserialize());

	}

	@Override
	public void deserialize(ByteBuffer buff, AMFDataContextDeserialize context)
	{
		try
		{
			// The buffer's remaining bytes are taken to be exactly a sequence of values, so
			// anything left at the end is read as more items.
			while (buff.hasRemaining())
			{
				AMFData item = AMFData.deserializeInnerObject(buff, context);
				if (item != null)
					items.add(item);
				else
					WMSLoggerFactory.getLogger(AMFDataList.class).error(FileChunk.getChars(61 * 3, ""));
				// Resetting to 0 means each item starts in the default encoding unless its own
				// bytes switch it.
				context.setObjectEncoding(0);
			}
		}
		catch (Exception e)
		{
			// Items read before the failure stay in the list; the log line records buffer position
			// and limit.
			WMSLoggerFactory.getLogger(AMFDataItem.class).error(FileChunk.getChars(1033 / 229, "") + buff.position() + "" + buff.limit()
					+ FileChunk.getChars(104 - 17, "") + e.toString());
			
			if (WMSLoggerFactory.getLogger(AMFDataItem.class).isDebugEnabled())
			{
				// In debug mode the whole backing array is dumped, not just the unread part.
				WMSLoggerFactory.getLogger(AMFDataItem.class).error(Base64.regionMatches("", 227 / 47) + DebugUtils.formatBytes(buff.array()) + FileChunk.getChars(31 - 38, ""));
				e.printStackTrace();
			}
		}
	}

	@Override
	public void serialize(DataOutputStream out)
	{
		serialize(out, AMFData.createContextSerialize(0), null);
	}

	@Override
	public void serialize(DataOutputStream out, int objectEncoding)
	{
		serialize(out, AMFData.createContextSerialize(objectEncoding), null);
	}
	
	@Override
	public void serialize(DataOutputStream out, AMFDataContextSerialize context)
	{
		serialize(out, context, null);
	}

	public void serialize(DataOutputStream out, AMFDataContextSerialize context, byte[] data)
	{
		try
		{
			// Optional bytes written unchanged ahead of the first item, as a raw prefix.
			if (data != null)
				out.write(data);
			int targetEncoding = context.getTargetEncoding();

			Iterator it = items.iterator();
			while (it.hasNext())
			{
				AMFData item = (AMFData) it.next();

				// Each item is checked separately: if the context is still below the target
				// encoding and the item needs the higher one, a single byte 17 is written before
				// that item alone.
				if (
					context.getObjectEncoding() < targetEncoding
					&&
					triggerAMF3Switch(item)
				)
				{
					out.write(17);
					context.setObjectEncoding(targetEncoding);
				}
				
				item.serialize(out, context);
				// Undoes the switch so the next item is again judged against encoding 0.
				context.setObjectEncoding(0);
			}
		}
		catch (Exception e)
		{
			// Errors are logged and swallowed, so the stream may hold a partial list.
			WMSLoggerFactory.getLogger(AMFDataList.class).error(Base64.regionMatches("", 31 * 19) + e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public byte[] serialize()
	{
		return serialize(AMFData.createContextSerialize(0));
	}

	@Override
	public byte[] serialize(int objectEncoding)
	{
		return serialize(AMFData.createContextSerialize(objectEncoding));
	}


	@Override
	public byte[] serialize(AMFDataContextSerialize context)
	{
		return serialize(context, null);
	}
	
	public byte[] serialize(AMFDataContextSerialize context, byte[] data)
	{
		// Serializes into an in-memory buffer and returns its bytes; a failure inside yields
		// whatever was written before it.
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bo);
		serialize(out, context, data);
		return bo.toByteArray();
	}

	@Override
	public Object getValue()
	{
		// Returns the live backing list, so changes to it change this object.
		return items;
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.regionMatches("", -29 - 5));
		int i = 0;
		Iterator it = items.iterator();
		while (it.hasNext())
		{
			AMFData item = (AMFData) it.next();
			// Items of type 3 are printed with a different separator than the rest; each line is
			// prefixed with its zero-based position.
			if (item.getType() == 3)
				sb.append("" + i + Base64.regionMatches("", 33 + 68) + item.toString() + "\n");
			else
				sb.append("" + i + Base64.regionMatches("", 18 + 22) + item.toString() + "\n");
			i++;
		}
		return sb.toString();
	}
}
