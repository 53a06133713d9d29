/*
 * Adds a long-valued get(index) and a generateIndex step to the table contract.
 */
package com.lanteza.util;

// a table of single-value entries (sync samples, chunk offsets), filled like an IFastIntBuffer
public interface IFastLongBuffer extends IFastIntBuffer
{
	public void generateIndex();
	public long get(int index);
}
