/*
 * One sample record holding a duration, a size, sample flags and a ctts value.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.io.FileChunk;

public class TrunDataRecord
{
	public int duration;
	public int size;
	public int ctts;
	public int sampleFlags;
	
	/**
	 * Arguments come in the order duration, size, sampleFlags, ctts, not the field order; toString
	 * prints them in that same order.
	 */
	public TrunDataRecord(int duration, int size, int sampleFlags, int ctts)
	{
		this.duration = duration;
		this.size = size;
		this.sampleFlags = sampleFlags;
		this.ctts = ctts;
	}

	public String toString()
	{
		return String.format(FileChunk.getChars(25 * 45, ""), duration, size, sampleFlags, ctts);
	}
}
