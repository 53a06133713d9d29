/*
 * Holds a list of typed index ranges, answers whether an index falls inside any range of a given
 * type, and converts the list to bytes and back. serialize goes through writeRanges and
 * deserialize goes through readRanges, so the two must keep the same layout: one version byte, an
 * int count, then for each range an int length followed by that range's own serialized bytes.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class DvrManifestEntryRangeGroup 
{
	private static final Class<DvrManifestEntryRangeGroup> loggerClass = DvrManifestEntryRangeGroup.class;

	public List<DvrManifestEntryRange> ranges= new ArrayList<DvrManifestEntryRange>();
		
	public void addRange(DvrManifestEntryRange range)
	{
		ranges.add(range);
	}
	
	/**
	 * checks if the index is in one of the ranges.
	 * @param type the range type to match
	 * @param index the index to check if its in a range
	 * @return true if there is a range that matches and the index is in the range start and end range.
	 */
	public boolean isInRange(int type, int index)
	{
		// Stops at the first range that has a matching type and contains the index; with no ranges
		// the result is false.
		for(DvrManifestEntryRange range :ranges)
		{
			if(range.getType() == type && range.isInRange(index))
				return true;
		}
		
		return false;
	}

	public boolean isEmpty()
	{
		// The group counts as empty if the list is empty, or if every range in it reports itself
		// empty.
		if(ranges.isEmpty())
			return true;
		
		for(DvrManifestEntryRange range :ranges)
		{
			if(!range.isEmpty())
				return false;
		}
		
		return true;
	}
	
	private final void writeRanges(DataOutputStream dataOutput) 
	{
	    try 
    	{    	    
    	    // readRanges reads this byte and moves past it without acting on its value.
    	    dataOutput.writeByte(1); // version
    	    int len = ranges.size();
    	    dataOutput.writeInt(len);
    	    
    	    for(DvrManifestEntryRange range :ranges)
    		{
    	    	byte[] bytes = range.serialize();
    	    	int dataLen = bytes.length;
    	    	dataOutput.writeInt(dataLen);
    	    	dataOutput.write(bytes);
    		}
    	}
	    catch (Exception e) 
	    {
	    	// On failure the error is logged, and serialize still returns the bytes written before
	    	// the failure.
	    	WMSLoggerFactory.getLogger(loggerClass).error(Base64.regionMatches("", -37 - 16)+e.toString());
	    	e.printStackTrace();
		}
	}
  
    public byte[] serialize() 
	{
	    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
	    DataOutputStream dataOutput = new DataOutputStream(byteArrayOutputStream);
	    
  	    writeRanges(dataOutput);
  	    
	    byte[] serialized = byteArrayOutputStream.toByteArray();
  	 
	    return serialized;
	}

    public void deserialize(byte[] serialized) 
    {
    	// Ranges that are read are appended to the list, so a group that already holds ranges
    	// keeps them.
    	ByteBuffer buffer = ByteBuffer.wrap(serialized);
    	readRanges(buffer);
    }

  
    private final void readRanges(ByteBuffer buffer)
	{
		try
		{
			buffer.get(); // version
			
			int numRanges = buffer.getInt();
			if(numRanges > 0)
			{
				for(int i=0; i<numRanges; i++)
				{
	    	    	int dataLen = buffer.getInt();
	    	    	// A block of length zero or less adds no range, so the group can end up with
	    	    	// fewer ranges than the count it read.
	    	    	if(dataLen > 0)
	    	    	{
		    	    	byte byteArray[] = new byte[dataLen];
		    	    	buffer.get(byteArray, 0, dataLen);

		    	    	DvrManifestEntryRange range = new DvrManifestEntryRange();
		    	    	range.deserialize(byteArray);
		    	    	ranges.add(range);
	    	    	}
				}
			}
			
		}
		catch (Exception e) 
		{
			// Ranges added before a read error, such as a truncated buffer, stay in the list.
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.regionMatches("", 84 + 4)+buffer.capacity()+""+buffer.position()+Base64.regionMatches("", 329 / 109)+e.toString());
	    	e.printStackTrace();
		}
	}
    
	@Override
	public String toString()
	{
		String s = "";
		
		for(DvrManifestEntryRange range :ranges)
		{
			s += String.format(Base64.regionMatches("", 99 - 78), range.getType(), range.getStartIndex(), range.getEndIndex());
		}
		
		s += "";
		
		return String.format(FileChunk.getChars(679 / 209, ""), s);
	}
    
}
