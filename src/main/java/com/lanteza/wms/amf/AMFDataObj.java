/*
 * Holds a string-keyed AMF object with an optional class name, and reads and writes it as an AMF0
 * object or typed object or as an AMF3 object. Members sit in a map for lookup, while a parallel
 * key list keeps insertion order. That order fixes both the serialization order and index-based
 * access, and put and remove keep the two in step. AMF3 writing always uses inline dynamic traits,
 * so sealed members read in are written back as dynamic ones.
 */
package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class AMFDataObj extends AMFData implements IAMFDataObj
{
	protected Map members = new HashMap();
	protected List order = new ArrayList();
	/**
	 * Null means an anonymous object; it is set from an AMF0 typed-object name or a non-empty AMF3
	 * traits class name.
	 */
	protected String className = null;

	public AMFDataObj()
	{
		type = DATA_TYPE_OBJECT;
	}

	public AMFDataObj(ByteBuffer buff, AMFDataContextDeserialize context)
	{
		this();
		deserialize(buff, context);
	}

	// AMF0 body after its marker (object or typed object)
	AMFDataObj(ByteBuffer buff, AMFDataContextDeserialize context, int marker)
	{
		this();
		if (marker == DATA_TYPE_CUSTOM_CLASS)
			className = AMF3Utils.readUTF(buff, BufferUtils.getUnsignedShort(buff));
		deserialize(buff, context);
	}

	@Override
	public void deserialize(ByteBuffer buff, AMFDataContextDeserialize context)
	{
		try
		{
			if (!context.isAMF0())
			{
				// Uses the header already read by AMF3Utils.deserializeInnerObject when one is
				// waiting.
				int o = context.isIntData() ? context.clearIntData() : AMF3Utils.deserializeInt(buff);
				AMF3Utils.Traits traits;
				// A clear bit 1 means the traits are a reference, index o >> 2, into the traits
				// table; a set bit means they follow inline.
				if ((o & 0x02) == 0)
					traits = (AMF3Utils.Traits)context.getTraits(o >> 2);
				else
				{
					traits = new AMF3Utils.Traits();
					// Inline traits: bit 3 marks dynamic and o >> 4 is the count of sealed member
					// names that follow the class name; e.g. 0x0b gives dynamic with 0 names.
					traits.dynamic = (o & 0x08) != 0;
					traits.className = AMF3Utils.deserializeString(buff, context);
					traits.names = new String[o >> 4];
					for (int i = 0; i < traits.names.length; i++)
						traits.names[i] = AMF3Utils.deserializeString(buff, context);
					// Stored so later objects of the same shape can refer to these traits by
					// index.
					context.addTraits(traits);
				}
				// An empty class name leaves className null, so the object is written back as
				// anonymous.
				if (traits.className != null && traits.className.length() > 0)
					className = traits.className;
				// Registered after the traits but before any member, so a member referring back to
				// this object finds it.
				context.addObject(this);
				// Sealed values come in the order of the traits names, with no keys in the stream.
				for (int i = 0; i < traits.names.length; i++)
					put(traits.names[i], deserializeInnerObject(buff, context));
				// Dynamic members are key/value pairs ended by the empty string.
				while (traits.dynamic)
				{
					String key = AMF3Utils.deserializeString(buff, context);
					if (key.length() == 0)
						break;
					put(key, deserializeInnerObject(buff, context));
				}
			}
			else
			{
				context.addObject(this);
				// Each member needs at least a 2-byte key length and a 1-byte marker; with fewer
				// bytes left the loop ends as if the object were closed.
				while (buff.remaining() >= 3)
				{
					int keylen = BufferUtils.getUnsignedShort(buff);
					// A zero-length key followed by marker 9 closes the object; a zero-length key
					// before any other marker is read as an empty key.
					if (keylen == 0 && isObjEnd(buff, context))
						break;
					String key = AMF3Utils.readUTF(buff, keylen);
					AMFData item = deserializeInnerObject(buff, context);
					// Members whose value can't be decoded are left out rather than stored.
					if (item != null)
						put(key, item);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataObj.class).error(buff.position() + e.toString());
		}
	}

	@Override
	public void serialize(DataOutputStream out, AMFDataContextSerialize context)
	{
		try
		{
			if (!context.isAMF0())
			{
				out.write(AMF3Utils.AMF3_OBJECT);
				// The reference check precedes the traits, matching the order in which the reader
				// registers objects.
				int index = context.getObjectReference(this);
				if (index >= 0)
				{
					AMF3Utils.serializeInt(out, index << 1);
					return;
				}
				// inline, dynamic traits without sealed members
				AMF3Utils.serializeInt(out, 0x0b);
				// Read back, 0x0b has bit 1 set (inline traits), 0x08 set (dynamic) and 0x0b >> 4
				// = 0 sealed names, so key/value pairs follow the class name straight away.
				context.writeString(out, className == null ? "" : className);
				Iterator it = order.iterator();
				while (it.hasNext())
				{
					String key = (String)it.next();
					context.writeString(out, key);
					((AMFData)members.get(key)).serialize(out, context);
				}
				// The empty string ends the dynamic members.
				AMF3Utils.serializeZeroLengthString(out);
			}
			else
			{
				if (className != null)
				{
					out.write(DATA_TYPE_CUSTOM_CLASS);
					// writeUTF prefixes the name with its 2-byte length.
					out.writeUTF(className);
				}
				else
					out.write(DATA_TYPE_OBJECT);
				// The AMF0 path writes no references: an object reached twice is written in full
				// each time.
				Iterator it = order.iterator();
				while (it.hasNext())
				{
					String key = (String)it.next();
					byte[] keydata = key.getBytes(StandardCharsets.UTF_8);
					out.writeShort(keydata.length);
					out.write(keydata);
					((AMFData)members.get(key)).serialize(out, context);
				}
				// End of object: an empty key, then marker 9.
				out.writeShort(0);
				out.write(DATA_TYPE_OBJECT_END);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataObj.class).error(e.toString());
		}
	}

	@Override
	public Object getValue()
	{
		return members;
	}

	public int size()
	{
		return order.size();
	}

	public List getKeys()
	{
		// Returns a copy, so changing it leaves the object's order alone.
		return new ArrayList(order);
	}

	public boolean containsKey(String key)
	{
		return members.containsKey(key);
	}

	public AMFData get(String key)
	{
		return (AMFData)members.get(key);
	}

	public AMFData get(int index)
	{
		// The index follows insertion order; past the end gives null.
		return index < order.size() ? get((String)order.get(index)) : null;
	}

	public String getKey(int index)
	{
		return index < order.size() ? (String)order.get(index) : null;
	}

	public void put(String key, AMFData value)
	{
		// A null value is stored as a null item, so the map never holds null and the put result
		// below reliably tells a new key from a replaced one.
		if (value == null)
			value = new AMFDataItem();
		// Replacing an existing key keeps its original position in the order.
		if (members.put(key, value) == null)
			order.add(key);
	}

	public void put(String key, String value)
	{
		put(key, new AMFDataItem(value));
	}

	public void put(String key, double value)
	{
		put(key, new AMFDataItem(value));
	}

	public void put(String key, int value)
	{
		put(key, new AMFDataItem(value));
	}

	public void put(String key, boolean value)
	{
		put(key, new AMFDataItem(value));
	}

	public AMFData remove(String key)
	{
		// Takes the key out of both structures so they stay in step.
		order.remove(key);
		return (AMFData)members.remove(key);
	}

	private AMFDataItem getItem(String key)
	{
		AMFData item = get(key);
		return item instanceof AMFDataItem ? (AMFDataItem)item : null;
	}

	public String getString(String key)
	{
		AMFDataItem item = getItem(key);
		// Missing keys, non-scalar members and null-valued items give null; numbers come back
		// through AMFDataItem.toString, so 3.0 reads as "3".
		return item == null || item.isNull() ? null : item.toString();
	}

	public int getInt(String key)
	{
		AMFDataItem item = getItem(key);
		// Missing keys and non-scalar members give 0; other values are coerced by AMFDataItem.
		return item == null ? 0 : item.intValue();
	}

	public double getDouble(String key)
	{
		AMFDataItem item = getItem(key);
		return item == null ? 0 : item.doubleValue();
	}

	public boolean getBoolean(String key)
	{
		AMFDataItem item = getItem(key);
		return item == null ? false : item.booleanValue();
	}

	public AMFDataObj getObject(String key)
	{
		AMFData item = get(key);
		return item instanceof AMFDataObj ? (AMFDataObj)item : null;
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append('{');
		Iterator it = order.iterator();
		while (it.hasNext())
		{
			String key = (String)it.next();
			// Members print with their own toString, in insertion order.
			sb.append(key).append(':').append(' ').append(members.get(key));
			if (it.hasNext())
				sb.append(',').append(' ');
		}
		sb.append('}');
		return sb.toString();
	}
}
