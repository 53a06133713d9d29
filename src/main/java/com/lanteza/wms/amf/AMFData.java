/*
 * Base of the AMF value tree: it holds the type code, picks AMF0 or AMF3 decoding per value, and
 * offers serialize overloads that build a fresh context and funnel into the subclass's
 * serialize(out, context). Decoding starts in AMF0. An AMF0 marker 17 switches the shared
 * deserialize context to AMF3 for every value read after it, so later references use the AMF3
 * tables.
 */
package com.lanteza.wms.amf;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;

public abstract class AMFData
{
	/**
	 * AMF0 marker values; the same codes serve as the type of decoded items, including
	 * AMF3-decoded ones.
	 */
	public static final int DATA_TYPE_NUMBER = 0;
	public static final int DATA_TYPE_BOOLEAN = 1;
	public static final int DATA_TYPE_STRING = 2;
	public static final int DATA_TYPE_OBJECT = 3;
	public static final int DATA_TYPE_NULL = 5;
	public static final int DATA_TYPE_UNDEFINED = 6;
	public static final int DATA_TYPE_REFERENCE = 7;
	public static final int DATA_TYPE_MIXED_ARRAY = 8;
	public static final int DATA_TYPE_OBJECT_END = 9;
	public static final int DATA_TYPE_ARRAY = 10;
	public static final int DATA_TYPE_DATE = 11;
	public static final int DATA_TYPE_LONG_STRING = 12;
	public static final int DATA_TYPE_UNSUPPORTED = 13;
	public static final int DATA_TYPE_XML = 15;
	public static final int DATA_TYPE_CUSTOM_CLASS = 16;
	public static final int DATA_TYPE_AMF3 = 17;
	public static final int DATA_TYPE_BYTEARRAY = 34;

	protected int type = DATA_TYPE_UNDEFINED;

	public int getType()
	{
		return type;
	}

	public static AMFDataContextSerialize createContextSerialize(int objectEncoding)
	{
		return new AMFDataContextSerialize(objectEncoding);
	}

	public static AMFDataContextDeserialize createContextDeserialize()
	{
		return new AMFDataContextDeserialize();
	}

	// values that change form under AMF3: objects, arrays and byte arrays
	public static boolean triggerAMF3Switch(AMFData data)
	{
		if (data == null)
			return false;
		switch (data.getType())
		{
			case DATA_TYPE_OBJECT:
			case DATA_TYPE_MIXED_ARRAY:
			case DATA_TYPE_ARRAY:
			case DATA_TYPE_BYTEARRAY:
				return true;
		}
		return false;
	}

	public static AMFData deserializeInnerObject(ByteBuffer buff, AMFDataContextDeserialize context)
	{
		// Once the context is in AMF3 mode, every value, nested ones included, goes to the AMF3
		// reader.
		if (!context.isAMF0())
			return AMF3Utils.deserializeInnerObject(buff, context);

		int marker = buff.get() & 0xff;
		switch (marker)
		{
			case DATA_TYPE_OBJECT:
			case DATA_TYPE_CUSTOM_CLASS:
				return new AMFDataObj(buff, context, marker);
			case DATA_TYPE_MIXED_ARRAY:
				return new AMFDataMixedArray(buff, context);
			case DATA_TYPE_ARRAY:
				return new AMFDataArray(buff, context);
			case DATA_TYPE_REFERENCE:
				// References are an unsigned 16-bit index into the AMF0 object list; an index past
				// its end yields null.
				return context.getObject(buff.getShort() & 0xffff);
			case DATA_TYPE_AMF3:
				// The switch is kept in the context, not undone after this value.
				context.setObjectEncoding(3);
				return AMF3Utils.deserializeInnerObject(buff, context);
			default:
				// Plain values never enter the object table; unknown markers come back null.
				return AMFDataItem.deserializeAMF0(marker, buff);
		}
	}

	// true (and the end marker consumed) when an empty key is followed by the object-end marker
	protected boolean isObjEnd(ByteBuffer buff, AMFDataContextDeserialize context)
	{
		// Peeks without moving the position, so a byte that is not the end marker is left for the
		// caller to read.
		if (buff.hasRemaining() && buff.get(buff.position()) == DATA_TYPE_OBJECT_END)
		{
			buff.get();
			return true;
		}
		return false;
	}

	public void deserialize(ByteBuffer buff)
	{
		deserialize(buff, createContextDeserialize());
	}

	public abstract void deserialize(ByteBuffer buff, AMFDataContextDeserialize context);

	public void serialize(DataOutputStream out)
	{
		// The default encoding 0 writes AMF0.
		serialize(out, createContextSerialize(0));
	}

	public void serialize(DataOutputStream out, int objectEncoding)
	{
		serialize(out, createContextSerialize(objectEncoding));
	}

	public abstract void serialize(DataOutputStream out, AMFDataContextSerialize context);

	public byte[] serialize()
	{
		return serialize(createContextSerialize(0));
	}

	public byte[] serialize(int objectEncoding)
	{
		return serialize(createContextSerialize(objectEncoding));
	}

	public byte[] serialize(AMFDataContextSerialize context)
	{
		// Collects the stream output in memory and returns it as one array.
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		serialize(new DataOutputStream(bo), context);
		return bo.toByteArray();
	}

	public abstract Object getValue();
}
