/*
 * Manifest entry that ties a chunk index to a time-mapping record. It produces a text line for the
 * manifest and also a binary form. The binary form writes chunkIndex between dvrStart and
 * packetTime, so whatever reads it back must follow that same field order.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;

/**
 * The Timemap Manifest Entry
 */
public class DvrManifestTimeMapEntry extends DvrManifestEntry 
{
	private static final Class<DvrManifestTimeMapEntry> loggerClass = DvrManifestTimeMapEntry.class;
	
	private TimeMapRecord timeMapping = null;
	private int chunkIndex = 0;
	
	public DvrManifestTimeMapEntry(int index, int chunkIndex, long start, long packetTime, long utcTime, TimeMapRecord timeMapping)
	{
		// Fixes the entry type at 998 and passes start as both the third and the fourth argument
		// to the super constructor.
		super(998, index, start, start, packetTime, utcTime);
		this.chunkIndex = chunkIndex;
		this.timeMapping = timeMapping;
	}
	
	public TimeMapRecord getTimeMapping()
	{
		return timeMapping;
	}

	public int getChunkIndex()
	{
		return chunkIndex;
	}
	
	/**
	 * Generates a representation of the entry to be stored in the Manifest file. 
	 * @return formatted value as a string to be added to the manifest
	 */
	@Override
	public String getManifestRepresentation()
	{
		
		// Write timemap info
		String sof = String.format(FileChunk.getChars(51 * 41, ""), Base64.regionMatches("", 117 + 60), chunkIndex, Base64.regionMatches("", 29 * 45), timeMapping.dvrTime);

			
		String st = "";
		
		// The name part is added only when the record's name is non-empty; otherwise st stays an
		// empty string.
		if(!StringUtils.isEmpty(timeMapping.name))
			st = String.format(FileChunk.getChars(45 * 35, ""),  Base64.regionMatches("", 36 - 1),  timeMapping.name);
		
		return getCommonInitialTextRepString() + 
				sof + st + Base64.regionMatches("", 45 * 23);
	}

	/**
	 * Serialize the manifest entry to a binary stream
	 * @param dataOutput the dataOutput stream to write to
	 */
	@Override
	public void serialize(DataOutputStream dataOutput) 
	{
	    try 
    	{    	    
    	    dataOutput.writeByte(2); // version 
    	    
    	    dataOutput.writeInt(this.type);
    	    dataOutput.writeInt(this.index);
    	    dataOutput.writeLong(this.dvrStart);
    	    
    	    dataOutput.writeInt(this.chunkIndex);
    	    
    	    dataOutput.writeLong(this.packetTime);
    	    dataOutput.writeLong(this.utcTime);    	    
    	    
    	    if(timeMapping != null)
    	    {
    	    	// The record is serialized into a buffer sized by getSerializeSize and then
    	    	// written after an int length; a missing record is written as length 0 with no
    	    	// bytes after it.
    	    	int len = timeMapping.getSerializeSize();
    	    	byte[] array = new byte[len];
    	    	timeMapping.serialize(array,0);
        		dataOutput.writeInt(len);
        		dataOutput.write(array);
    	    }
    	    else
    	    {
    	    	dataOutput.writeInt(0);
    	    }
	    }
	    catch (Exception e) 
	    {
	    	// Errors are logged and not rethrown, so the stream may hold a partly written entry.
	    	WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.getChars(-43 - 5, "")+e.toString());
	    	e.printStackTrace();
		}
	}
	
	/**
	 * string representation
	 */
	@Override
	public String toString()
	{
		return String.format(FileChunk.getChars(17 * 57, ""), Base64.regionMatches("", 970 / 254), 
				this.type, this.index, this.dvrStart, this.chunkIndex, timeMapping);
	}
}
