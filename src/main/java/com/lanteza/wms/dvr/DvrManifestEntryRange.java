/*
 * Pairs an int range type with an IndexRange of start and end indexes. It converts the pair to and
 * from a fixed 13-byte form: a version byte, then the type, start and end as ints. serialize
 * writes this through writeTo into a byte array. deserialize reads the same order back through
 * readFrom, replacing both the type and the range. Range checks and emptiness are handed to the
 * held IndexRange.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;

public class DvrManifestEntryRange
{
	private static final Class<DvrManifestEntryRange> ownerClass = DvrManifestEntryRange.class;
	
	/**
	 * Stays -1 when the no-argument constructor is used.
	 */
	private int			rangeType = -1;
    private IndexRange	range = new IndexRange();

    DvrManifestEntryRange()
    {
    }

    DvrManifestEntryRange(int type)
    {
    	// Both indexes default to -1.
    	this(type, -1, -1);
    }

    DvrManifestEntryRange(int type, int start, int end)
    {
    	rangeType = type;
    	// An end before start is raised to start, so (type, 5, 2) gives the range 5..5.
    	if (end < start)
    		end = start;    	
    	range = new IndexRange(start, end);
    }

    public int getType()
    {
    	return rangeType;
    }

    public IndexRange getRange()
    {
		return range;
    }
    
    public void setRange(IndexRange range)
    {
		this.range = range;
    }
    
    public int getStartIndex()
    {
    	return range.getStartIndex();
    }

    public int getEndIndex()
    {
    	return range.getEndIndex();
    }

    public boolean isInRange(int value)
    {
    	return range.isInRange(value);
    }

    private final void writeTo(DataOutputStream daos)
    {
		try
		{
			// Version byte 1; readFrom skips it without checking it.
			daos.writeByte(1);
			daos.writeInt(rangeType);
			daos.writeInt(range.getStartIndex());
			daos.writeInt(range.getEndIndex());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownerClass).error(FileChunk.getChars(246 / 38, "")+e.toString());
			e.printStackTrace();
		}
    }
    	
	public byte[] serialize()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writeTo(new DataOutputStream(out));
		return out.toByteArray();
	}

    public void deserialize(byte[] data)
    {
    	readFrom(ByteBuffer.wrap(data));
    }
    
    private final void readFrom(ByteBuffer buf)
    {
		try
		{
	        buf.get();
	        rangeType = buf.getInt();
	        int start = buf.getInt();
	        int end = buf.getInt();
	        // The values read are stored as given, without the end-before-start adjustment the
	        // constructor applies.
	        range = new IndexRange(start,end);
		}
		catch (Exception e)
		{
			// On a short buffer the type may already have been replaced while the range keeps its
			// previous value. Capacity and position are logged with the error.
			WMSLoggerFactory.getLogger(ownerClass).error(FileChunk.getChars(38 + 54, "")+buf.capacity()+""+buf.position()+FileChunk.getChars(1250 / 199, "")+e.toString());
			e.printStackTrace();
		}
    }

    public boolean isEmpty()
	{
		return range.isEmpty();
	}

    @Override
    public String toString()
    {
        return String.format(FileChunk.getChars(15 * 49, ""), FileChunk.getChars(78 - 55, ""), rangeType, range.getStartIndex(), range.getEndIndex());
    }
}
