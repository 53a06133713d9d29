/*
 * Holds one scalar AMF value (number, boolean, string, date, XML, byte array, null or undefined)
 * as a type code plus a Java object, and converts it to and from AMF0 and AMF3. The type code, not
 * the Java class of the value, decides the wire form. The typed accessors coerce whatever value is
 * held. Byte arrays have no AMF0 form, so in AMF0 they are written as an AMF3 value behind marker
 * 17.
 */
package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class AMFDataItem extends AMFData
{
	protected Object value = null;

	public AMFDataItem()
	{
		type = DATA_TYPE_NULL;
	}

	public AMFDataItem(int type, Object value)
	{
		this.type = type;
		this.value = value;
	}

	public AMFDataItem(String value)
	{
		// A null string becomes a null item rather than a string item.
		type = value == null ? DATA_TYPE_NULL : DATA_TYPE_STRING;
		this.value = value;
	}

	public AMFDataItem(double value)
	{
		type = DATA_TYPE_NUMBER;
		this.value = Double.valueOf(value);
	}

	public AMFDataItem(int value)
	{
		// All integral inputs are stored as Double, so getValue returns a Double and longs beyond
		// 2^53 lose precision.
		this((double)value);
	}

	public AMFDataItem(long value)
	{
		this((double)value);
	}

	public AMFDataItem(boolean value)
	{
		type = DATA_TYPE_BOOLEAN;
		this.value = Boolean.valueOf(value);
	}

	public AMFDataItem(Date value)
	{
		type = value == null ? DATA_TYPE_NULL : DATA_TYPE_DATE;
		this.value = value;
	}

	public AMFDataItem(byte[] value)
	{
		type = value == null ? DATA_TYPE_NULL : DATA_TYPE_BYTEARRAY;
		this.value = value;
	}

	public static AMFDataItem deserializeAMF0(int marker, ByteBuffer buff)
	{
		switch (marker)
		{
			case DATA_TYPE_NUMBER:
				return new AMFDataItem(buff.getDouble());
			case DATA_TYPE_BOOLEAN:
				return new AMFDataItem(buff.get() != 0);
			case DATA_TYPE_STRING:
				// Short strings have an unsigned 16-bit byte length; long strings and XML have a
				// 4-byte one.
				return new AMFDataItem(DATA_TYPE_STRING, AMF3Utils.readUTF(buff, BufferUtils.getUnsignedShort(buff)));
			case DATA_TYPE_LONG_STRING:
			case DATA_TYPE_XML:
				return new AMFDataItem(marker, AMF3Utils.readUTF(buff, buff.getInt()));
			case DATA_TYPE_DATE:
			{
				double time = buff.getDouble();
				// The two bytes after the milliseconds are read and dropped, so no time zone is
				// kept.
				buff.getShort();
				return new AMFDataItem(new Date((long)time));
			}
			case DATA_TYPE_NULL:
			case DATA_TYPE_UNDEFINED:
			case DATA_TYPE_UNSUPPORTED:
				return new AMFDataItem(marker, null);
		}
		// Unknown markers are logged and give null; the marker's payload is not consumed.
		WMSLoggerFactory.getLogger(AMFDataItem.class).error(AMFDataItem.class.getName() + marker);
		return null;
	}

	@Override
	public void deserialize(ByteBuffer buff, AMFDataContextDeserialize context)
	{
		// Reads a complete marked value; only a scalar result is copied in, while an object or
		// array leaves this item unchanged.
		AMFData data = deserializeInnerObject(buff, context);
		if (data instanceof AMFDataItem)
		{
			type = data.getType();
			value = ((AMFDataItem)data).value;
		}
	}

	@Override
	public void serialize(DataOutputStream out, AMFDataContextSerialize context)
	{
		try
		{
			// An AMF3 context, or a byte array in any context, goes to the AMF3 writer.
			if (!context.isAMF0() || type == DATA_TYPE_BYTEARRAY)
			{
				if (context.isAMF0())
					out.write(DATA_TYPE_AMF3);
				serializeAMF3(out, context);
				return;
			}
			switch (type)
			{
				case DATA_TYPE_NUMBER:
					out.write(type);
					out.writeDouble(doubleValue());
					break;
				case DATA_TYPE_BOOLEAN:
					out.write(type);
					out.write(booleanValue() ? 1 : 0);
					break;
				case DATA_TYPE_STRING:
				case DATA_TYPE_LONG_STRING:
				case DATA_TYPE_XML:
				{
					byte[] data = ((String)value).getBytes(StandardCharsets.UTF_8);
					// A string over 65535 UTF-8 bytes, e.g. 70000, is written as a long string
					// (marker 12) with a 4-byte length; XML always uses the 4-byte length.
					if (type == DATA_TYPE_STRING && data.length <= 0xffff)
					{
						out.write(DATA_TYPE_STRING);
						out.writeShort(data.length);
					}
					else
					{
						out.write(type == DATA_TYPE_XML ? DATA_TYPE_XML : DATA_TYPE_LONG_STRING);
						out.writeInt(data.length);
					}
					out.write(data);
					break;
				}
				case DATA_TYPE_DATE:
					out.write(type);
					out.writeDouble(((Date)value).getTime());
					// The time zone field is written as zero.
					out.writeShort(0);
					break;
				case DATA_TYPE_UNDEFINED:
					out.write(DATA_TYPE_UNDEFINED);
					break;
				default:
					// Null, unsupported and any other type all go out as the null marker.
					out.write(DATA_TYPE_NULL);
					break;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataItem.class).error(e.toString());
		}
	}

	private void serializeAMF3(DataOutputStream out, AMFDataContextSerialize context) throws java.io.IOException
	{
		switch (type)
		{
			case DATA_TYPE_NUMBER:
			{
				double d = doubleValue();
				// Integral values in the signed 29-bit range go out as AMF3 integers: 5.0 becomes
				// marker 4 and byte 5, while 0.5 or 268435456 (2^28) fall back to an 8-byte
				// double.
				if (d == Math.rint(d) && d >= -0x10000000 && d < 0x10000000)
				{
					out.write(AMF3Utils.AMF3_INTEGER);
					AMF3Utils.serializeInt(out, (int)d);
				}
				else
				{
					out.write(AMF3Utils.AMF3_DOUBLE);
					out.writeDouble(d);
				}
				break;
			}
			case DATA_TYPE_BOOLEAN:
				out.write(booleanValue() ? AMF3Utils.AMF3_TRUE : AMF3Utils.AMF3_FALSE);
				break;
			case DATA_TYPE_STRING:
			case DATA_TYPE_LONG_STRING:
				out.write(AMF3Utils.AMF3_STRING);
				context.writeString(out, (String)value);
				break;
			case DATA_TYPE_XML:
			case DATA_TYPE_DATE:
			case DATA_TYPE_BYTEARRAY:
			{
				out.write(type == DATA_TYPE_XML ? AMF3Utils.AMF3_XML : (type == DATA_TYPE_DATE ? AMF3Utils.AMF3_DATE : AMF3Utils.AMF3_BYTEARRAY));
				// XML, dates and byte arrays share the object table with arrays and objects, so a
				// repeated instance is written as index << 1.
				int index = context.getObjectReference(this);
				if (index >= 0)
				{
					AMF3Utils.serializeInt(out, index << 1);
					break;
				}
				if (type == DATA_TYPE_DATE)
				{
					// A date header is just 1 (inline, no length), followed by the milliseconds as
					// a double.
					AMF3Utils.serializeInt(out, 1);
					out.writeDouble(((Date)value).getTime());
					break;
				}
				byte[] data = type == DATA_TYPE_XML ? ((String)value).getBytes(StandardCharsets.UTF_8) : (byte[])value;
				// The length is in bytes, UTF-8 for XML: a 10-byte array gets header (10 << 1) | 1
				// = 21.
				AMF3Utils.serializeInt(out, (data.length << 1) | 1);
				out.write(data);
				break;
			}
			case DATA_TYPE_UNDEFINED:
				out.write(AMF3Utils.AMF3_UNDEFINED);
				break;
			default:
				out.write(AMF3Utils.AMF3_NULL);
				break;
		}
	}

	@Override
	public Object getValue()
	{
		return value;
	}

	public boolean isNull()
	{
		// True for null and undefined items alike, since neither holds a value.
		return value == null;
	}

	public double doubleValue()
	{
		// Coerces by the held object: booleans as 1 or 0, dates as epoch milliseconds, and strings
		// parsed after trimming (" 12.5 " gives 12.5). Anything unparsable or of another class
		// gives 0.
		if (value instanceof Number)
			return ((Number)value).doubleValue();
		if (value instanceof Boolean)
			return ((Boolean)value).booleanValue() ? 1 : 0;
		if (value instanceof Date)
			return ((Date)value).getTime();
		if (value instanceof String)
		{
			try
			{
				return Double.parseDouble(((String)value).trim());
			}
			catch (Exception e)
			{
			}
		}
		return 0;
	}

	public int intValue()
	{
		// Goes through long, so fractions truncate toward zero (-3.9 gives -3) and the int keeps
		// only the low 32 bits.
		return (int)longValue();
	}

	public long longValue()
	{
		return (long)doubleValue();
	}

	public float floatValue()
	{
		return (float)doubleValue();
	}

	public short shortValue()
	{
		return (short)longValue();
	}

	public byte byteValue()
	{
		return (byte)longValue();
	}

	public boolean booleanValue()
	{
		// Strings follow Boolean.parseBoolean, so only a case-insensitive "true" is true. Numbers
		// are true when non-zero, and any other non-null value, such as a date, is true.
		if (value instanceof Boolean)
			return ((Boolean)value).booleanValue();
		if (value instanceof String)
			return Boolean.parseBoolean(((String)value).trim());
		if (value instanceof Number)
			return ((Number)value).doubleValue() != 0;
		return value != null;
	}

	@Override
	public String toString()
	{
		if (type == DATA_TYPE_NUMBER)
		{
			double d = doubleValue();
			// Integral numbers print without a fraction (3.0 prints as 3); fractional values or
			// those at or beyond 1e15 use Double's own text.
			if (d == Math.rint(d) && Math.abs(d) < 1e15)
				return Long.toString((long)d);
		}
		// Byte arrays print through BufferUtils.encodeHexString.
		if (type == DATA_TYPE_BYTEARRAY)
			return BufferUtils.encodeHexString((byte[])value);
		return String.valueOf(value);
	}
}
