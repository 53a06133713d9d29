/*
 * Write contract that lets a caller hand over an array without a copy.
 */
package com.lanteza.util;

public interface IFasterByteArrayWriteReference
{
	// isReference: the caller hands over the array and will not change it, so it need not be copied
	public void write(byte[] buf, int offset, int len, boolean isReference);
}
