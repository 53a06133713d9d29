/*
 * Holds a version, flags, a data offset and first-sample flags, where -1 means absent, plus a list
 * of TrunDataRecord entries.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.util.ArrayList;
import java.util.List;

public class TrunData
{
	public int version = -1;
	public int flags = 0;
	public int dataOffset = -1;
	public int firstSampleFlags = -1;
	public List<TrunDataRecord> records = new ArrayList<TrunDataRecord>();
	
	public TrunData(int version, int flags, int dataOffset, int firstSampleFlags, List<TrunDataRecord> records)
	{
		this.version = version;
		this.flags = flags;
		this.dataOffset = dataOffset;
		this.firstSampleFlags = firstSampleFlags;
		// Records are copied into this object's own list, so later changes to the caller's list
		// don't show here.
		this.records.addAll(records);
	}
	
	/**
	 * Prints the header with the record count and any present optional values, then each record
	 * followed by a separator string.
	 */
	public String toString()
	{
		int numRecords = records.size();
		
		String list = String.format(FileChunk.getChars(1 - 50, ""), version, flags, numRecords,
				(dataOffset == -1) ? "" : Base64.regionMatches("", 22 + 97)+dataOffset+" ",
				(firstSampleFlags == -1) ? "" : String.format(FileChunk.getChars(123 + 98, ""),firstSampleFlags));
				
		for(int i = 0; i < numRecords; i++)
			list += records.get(i).toString() + Base64.regionMatches("", 11 - 48);

		return list;
	}
}
