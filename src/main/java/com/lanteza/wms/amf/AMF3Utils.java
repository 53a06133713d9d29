/*
 * Encodes and decodes AMF3 values: the U29 variable-length integer, strings with string-table
 * references, and a marker-driven reader that builds AMFData items, arrays and objects. The reader
 * and the array and object classes share one AMFDataContextDeserialize. It holds the string,
 * object and traits tables that back-references index into, so values must be read strictly in
 * stream order.
 */
package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class AMF3Utils
{
	/**
	 * Type markers as they appear on the wire before each AMF3 value.
	 */
	public static final int AMF3_UNDEFINED = 0;
	public static final int AMF3_NULL = 1;
	public static final int AMF3_FALSE = 2;
	public static final int AMF3_TRUE = 3;
	public static final int AMF3_INTEGER = 4;
	public static final int AMF3_DOUBLE = 5;
	public static final int AMF3_STRING = 6;
	public static final int AMF3_XMLDOC = 7;
	public static final int AMF3_DATE = 8;
	public static final int AMF3_ARRAY = 9;
	public static final int AMF3_OBJECT = 10;
	public static final int AMF3_XML = 11;
	public static final int AMF3_BYTEARRAY = 12;

	// class name, dynamic flag and sealed member names of an AMF3 object
	public static class Traits
	{
		public String className;
		public boolean dynamic;
		public String[] names;
	}

	// reads an unsigned 29-bit variable-length int (U29)
	public static int deserializeInt(ByteBuffer buff)
	{
		int value = 0;
		for (int i = 0; i < 3; i++)
		{
			// Each of the first three bytes gives 7 bits, and a set high bit means another byte
			// follows; e.g. 0x82 0x2C gives (2 << 7) | 0x2C = 300.
			int b = buff.get() & 0xff;
			value = (value << 7) | (b & 0x7f);
			if ((b & 0x80) == 0)
				return value;
		}
		// A fourth byte contributes all 8 bits, so 7 + 7 + 7 + 8 = 29 bits in total.
		return (value << 8) | (buff.get() & 0xff);
	}

	public static void serializeInt(DataOutputStream out, int value) throws IOException
	{
		// Masking to 29 bits makes negatives encodable: -1 becomes 0x1fffffff and takes the
		// four-byte form, which the reader sign-extends back.
		value &= 0x1fffffff;
		if (value < 0x80)
			out.write(value);
		else if (value < 0x4000)
		{
			// Worked example: 300 is written as 0x82 then 0x2C.
			out.write(((value >> 7) & 0x7f) | 0x80);
			out.write(value & 0x7f);
		}
		else if (value < 0x200000)
		{
			out.write(((value >> 14) & 0x7f) | 0x80);
			out.write(((value >> 7) & 0x7f) | 0x80);
			out.write(value & 0x7f);
		}
		else
		{
			out.write(((value >> 22) & 0x7f) | 0x80);
			out.write(((value >> 15) & 0x7f) | 0x80);
			out.write(((value >> 8) & 0x7f) | 0x80);
			out.write(value & 0xff);
		}
	}

	public static void serializeZeroLengthString(DataOutputStream out) throws IOException
	{
		// A header of 1 is an inline string (low bit set) of length 1 >> 1 = 0.
		out.write(1);
	}

	public static String deserializeString(ByteBuffer buff, AMFDataContextDeserialize context)
	{
		int o = deserializeInt(buff);
		// A clear low bit means a reference: the rest of the header indexes the string table
		// instead of giving a length.
		if ((o & 0x01) == 0)
			return context.getString(o >> 1);
		String str = readUTF(buff, o >> 1);
		// The empty string is never added to the table, matching the writer, so indexes on both
		// sides stay aligned.
		if (str.length() > 0)
			context.addString(str);
		return str;
	}

	public static String readUTF(ByteBuffer buff, int len)
	{
		byte[] data = new byte[len];
		buff.get(data);
		return new String(data, StandardCharsets.UTF_8);
	}

	public static AMFData deserializeInnerObject(ByteBuffer buff, AMFDataContextDeserialize context)
	{
		// Markers 0 to 6 carry their value directly and never enter the object table.
		int marker = buff.get() & 0xff;
		switch (marker)
		{
			case AMF3_UNDEFINED:
				return new AMFDataItem(AMFData.DATA_TYPE_UNDEFINED, null);
			case AMF3_NULL:
				return new AMFDataItem(AMFData.DATA_TYPE_NULL, null);
			case AMF3_FALSE:
				return new AMFDataItem(false);
			case AMF3_TRUE:
				return new AMFDataItem(true);
			case AMF3_INTEGER:
			{
				int value = deserializeInt(buff);
				// Bit 28 is the sign of a 29-bit integer: 0x1fffffff becomes 0x1fffffff -
				// 0x20000000 = -1.
				if ((value & 0x10000000) != 0)
					value -= 0x20000000;
				return new AMFDataItem(value);
			}
			case AMF3_DOUBLE:
				return new AMFDataItem(buff.getDouble());
			case AMF3_STRING:
				return new AMFDataItem(deserializeString(buff, context));
		}

		// Every remaining marker begins with a U29 header; a clear low bit means a reference into
		// the AMF3 object table at index o >> 1.
		int o = deserializeInt(buff);
		if ((o & 0x01) == 0)
			return context.getObject(o >> 1);

		AMFData data = null;
		switch (marker)
		{
			case AMF3_XMLDOC:
			case AMF3_XML:
				// For inline XML and byte arrays the header's upper bits are the byte length.
				data = new AMFDataItem(AMFData.DATA_TYPE_XML, readUTF(buff, o >> 1));
				context.addObject(data);
				break;
			case AMF3_DATE:
				// The date header carries no length; the value is a double of milliseconds,
				// truncated to long.
				data = new AMFDataItem(new java.util.Date((long)buff.getDouble()));
				context.addObject(data);
				break;
			case AMF3_BYTEARRAY:
			{
				byte[] bytes = new byte[o >> 1];
				buff.get(bytes);
				data = new AMFDataByteArray(bytes);
				context.addObject(data);
				break;
			}
			case AMF3_ARRAY:
				// The header is already consumed, so it is parked in the context for the array or
				// object reader to take instead of reading another int; the peek below doesn't
				// move the position.
				context.setIntData(o);
				// a dense-only array starts its associative part with the empty string
				if (buff.get(buff.position()) == 0x01)
					data = new AMFDataArray(buff, context);
				else
					data = new AMFDataMixedArray(buff, context);
				break;
			case AMF3_OBJECT:
				context.setIntData(o);
				data = new AMFDataObj(buff, context);
				break;
		}
		// An unrecognised marker returns null after its header has been read.
		return data;
	}
}
