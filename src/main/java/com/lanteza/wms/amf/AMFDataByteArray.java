/*
 * Wraps raw bytes as an item of byte-array type, or of null type when given null.
 */
package com.lanteza.wms.amf;

public class AMFDataByteArray extends AMFDataItem
{
	public AMFDataByteArray(byte[] value)
	{
		super(value);
	}
}
