/*
 * Represents a mixed array, string keys plus a dense run of numeric keys, kept in the inherited
 * members map with insertion order tracked in the inherited order list. Deserializing and
 * serializing both branch on whether the context is AMF0. The AMF3 path encodes the count of
 * leading index keys "0".."n-1" in a header integer, writes the other keys as name/value pairs
 * ending with an empty name, and then writes the dense values. The AMF0 path writes an integer
 * count, then every key in order, then an end marker. Each path registers or looks up this object
 * in the context so repeated references can be encoded.
 */
package com.lanteza.wms.amf;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AMFDataMixedArray extends AMFDataObj
{
	public AMFDataMixedArray()
	{
		super();
		type = 8;
	}

	public AMFDataMixedArray(byte[] data)
	{
		super();
		type = 8;
		deserialize(ByteBuffer.wrap(data));
	}
	
	public AMFDataMixedArray(byte[] data, int offset, int size)
	{
		super();
		type = 8;
		deserialize(ByteBuffer.wrap(data, offset, size));
	}
	
	public AMFDataMixedArray(ByteBuffer buff)
	{
		super();
		type = 8;
		deserialize(buff);
	}
	
	public AMFDataMixedArray(ByteBuffer buff, AMFDataContextDeserialize context)
	{
		super();
		type = 8;
		deserialize(buff, context);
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
			if (!context.isAMF0())
			{
				// The header may already have been read by the caller and parked in the context;
				// otherwise it is read here. Example: header 5 has low bit 1 (inline) and dense
				// length 5 >> 1 = 2.
				int o = context.isIntData() ? context.clearIntData() : AMF3Utils.deserializeInt(buff);
				if ((o & 0x01) == 0)
				{
					// A header with low bit 0 is logged, but reading still goes on as if it were
					// inline.
					WMSLoggerFactory.getLogger(AMFDataObj.class).error(FileChunk.getChars(5 * 55, ""));
				}

				int denseLength = o >> 1;

				// Registered before children are read so that a nested reference back to this
				// array can resolve.
				context.addObject(this);

				// associative part ends with an empty key, followed by the dense part
				while (true)
				{
					String key = AMF3Utils.deserializeString(buff, context);

					if (key.length() == 0)
						break;

					AMFData item = deserializeInnerObject(buff, context);
					if (item != null)
					{
						members.put(key, item);
						// Removing and re-adding moves a repeated key to the end of the order list
						// instead of listing it twice.
						order.remove(key);
						order.add(key);
					}
				}

				for (int i = 0; i < denseLength; i++)
				{
					AMFData item = deserializeInnerObject(buff, context);
					if (item != null)
					{
						String key = new String(i + "");

						members.put(key, item);
						order.remove(key);
						// Dense keys are inserted at position i, so they come before the
						// associative keys. Example: associative "a" then two dense values gives
						// order ["0", "1", "a"].
						order.add(i, key);
					}
				}
			}
			else
			{
				context.addObject(this);

				// The AMF0 count field is read past and ignored; the loop relies on the end marker
				// instead.
				buff.getInt();

				// Three bytes are the minimum for a key length plus one more byte; fewer bytes end
				// the loop without an end marker.
				while (buff.remaining() >= 3)
				{
					String key = null;

					int keylen = BufferUtils.getUnsignedShort(buff);
					if (keylen == 0)
					{
						// A zero-length key is either the end marker or a real empty-string key,
						// depending on isObjEnd.
						if (isObjEnd(buff, context))
							break;
					}

					if (keylen > 0)
					{
						byte[] keydata = new byte[keylen];
						buff.get(keydata);
						key = new String(keydata, FileChunk.getChars(1665 / 238, ""));
					}
					else
						key = new String();

					AMFData item = deserializeInnerObject(buff, context);
					if (item != null)
					{
						members.put(key, item);
						order.add(key);
					}
					else
						WMSLoggerFactory.getLogger(AMFDataMixedArray.class).error(FileChunk.getChars(59 * 17, ""));
				}

			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataMixedArray.class).error(Base64.regionMatches("", 679 / 161) + buff.capacity() + "" + buff.position() + Base64.regionMatches("", 13 * 19) + e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public void serialize(DataOutputStream out) 
	{
		serialize(out, AMFData.createContextSerialize(0));
	}
	
	@Override
	public void serialize(DataOutputStream out, int objectEncoding) 
	{
		serialize(out, AMFData.createContextSerialize(objectEncoding));
	}
	
	@Override
	public void serialize(DataOutputStream out, AMFDataContextSerialize context) 
	{
		try
		{
			if (!context.isAMF0())
			{
				out.write(9);
				int index = context.getObjectReference(this);
				if (index >= 0)
				{
					// Low bit 0 marks a reference to an array already written in this context.
					AMF3Utils.serializeInt(out, (index << 1));
				}
				else
				{
					List keys = new ArrayList(order);
					int i = 0;
					int l = keys.size();
					int linearKeys = 0;
					// count the leading "0", "1", ... keys that form the dense part
					for (; i < l; i++)
					{
						String key = i + "";
						// contains checks the whole order list, so "0" and "1" count as dense
						// wherever they appear. Example: order ["a", "0", "1", "3"] gives
						// linearKeys 2, leftover keys ["a", "3"] and header (2 << 1) | 1 = 5.
						if (keys.contains(key))
							keys.remove(key);
						else
							break;
						linearKeys++;
					}
					int o = (linearKeys << 1) | 1;
					AMF3Utils.serializeInt(out, o);

					Iterator it = keys.iterator();
					while (it.hasNext())
					{
						String key = (String) it.next();
						context.writeString(out, key);
						AMFData item = (AMFData) members.get(key);
						item.serialize(out, context);
					}
					// The empty string ends the associative part; the dense values follow in index
					// order.
					AMF3Utils.serializeZeroLengthString(out);

					for (i = 0; i < linearKeys; i++)
					{
						String key = i + "";
						AMFData item = (AMFData) members.get(key);
						item.serialize(out, context);
					}

				}

			}
			else
			{
				out.write(8);
				int arraySize = 0;
				boolean hasIndexKeys = false;
				Iterator it = order.iterator();
				while (it.hasNext())
				{
					String key = (String) it.next();
					try
					{
						// Only keys that parse as integers affect the count. Example: keys "0",
						// "2", "x" give a maximum of 2, then 3 after the increment below.
						int length = Integer.parseInt(key);
						if (length > arraySize)
							arraySize = length;
						hasIndexKeys = true;
					}
					catch (Exception e)
					{
					}
				}
				if (hasIndexKeys)
					arraySize++;

				out.writeInt(arraySize);

				it = order.iterator();
				while (it.hasNext())
				{
					String key = (String) it.next();
					// writeUTF gives each key a two-byte length prefix, the same layout the AMF0
					// reader parses.
					out.writeUTF(key);
					AMFData item = (AMFData) members.get(key);
					item.serialize(out, context);
				}

				// A zero-length name followed by byte 9 closes the array.
				out.writeShort(0);
				out.write(9);

			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataMixedArray.class).error(FileChunk.getChars(-13 - -61, "") + e.toString());
			e.printStackTrace();
		}
	}

	
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(FileChunk.getChars(261 / 39, ""));
		int i = 0;
		Iterator it = order.iterator();
		while (it.hasNext())
		{
			String key = (String) it.next();
			AMFData member = (AMFData) members.get(key);
			if (i > 0)
				sb.append(Base64.regionMatches("", 20 - 49));
			// Members of types 2, 11, 15 and 34 are joined to their key with a different separator
			// than the other types.
			switch (member.getType())
			{
				case 2:
				case 11:
				case 15:
				case 34:
					sb.append(key + FileChunk.getChars(927 / 161, "") + member.toString() + "");
					break;
				default:
					sb.append(key + Base64.regionMatches("", 107 + 72) + member.toString());
					break;
			}
			i++;
		}
		sb.append("");
		return sb.toString();
	}
}
