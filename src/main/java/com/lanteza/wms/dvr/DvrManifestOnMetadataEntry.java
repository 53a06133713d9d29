package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;

/**
 * The ONMETADATA Manifest Entry
 */
public class DvrManifestOnMetadataEntry extends DvrManifestEntry 
{
	private static final Class<DvrManifestOnMetadataEntry> loggerClass = DvrManifestOnMetadataEntry.class;

	protected DvrChunkArtifact artifact = null;
	protected byte[] data = null;
	
	public DvrChunkArtifact getDvrArtifact() 
	{
		return artifact;
	}

	public DvrManifestOnMetadataEntry(int index, long start, long packetTime, long utcTime, DvrChunkArtifact artifact, byte[] data)
	{
		super(0, index, start, start, packetTime, utcTime);
		this.artifact = artifact;
		this.data = data;
	}
	
	/**
	 * Get the onMetaData content
	 * @return the onMetaData content as a byte array
	 */
	public byte[] getData()
	{
		return data;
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
    	    
    	    // Write the stuff, the reader and writer must match on order and data types
    	    dataOutput.writeInt(this.type);
    	    dataOutput.writeInt(this.index);
    	    dataOutput.writeLong(this.dvrStart);
    	    dataOutput.writeLong(this.packetTime);    	    
    	    dataOutput.writeLong(this.utcTime);    	    
    	    
    	    if(artifact != null)
    	    {
        	    dataOutput.writeInt(artifact.container.length());
        	    dataOutput.writeBytes(artifact.container);
    	  
        	    dataOutput.writeInt(artifact.artifact.length());
        	    dataOutput.writeBytes(artifact.artifact);
        	    
        	    dataOutput.writeInt(artifact.size);
    	    }
    	    else
    	    {
    	    	dataOutput.writeInt(0);
    	    	dataOutput.writeInt(0);
    	    	dataOutput.writeInt(0);
    	    }
    	    
    	    if(data != null && data.length > 0)
    	    {
        	    dataOutput.writeInt(data.length);
        	    dataOutput.write(data);
    	    }
    	    else
    	    {
    	    	dataOutput.writeInt(0);
    	    }
    	}
	    catch (Exception e) 
	    {
	    	WMSLoggerFactory.getLogger(loggerClass).error(Base64.regionMatches("", 57 * 15)+e.toString());
	    	e.printStackTrace();
		}
	}

	/**
	 * Generates a representation of the entry to be stored in the Manifest file. 
	 * @return formatted value as a string to be added to the manifest
	 */
	@Override
	public String getManifestRepresentation()
	{
		String ss = String.format(Base64.regionMatches("", 36 + 64), Base64.regionMatches("", 11 * 21), this.dvrStop);
		String sa = getArtifactsTextRepresentation();
		String sd = String.format(Base64.regionMatches("", 24 - 44), FileChunk.getChars(11 * 63, ""), encodeBytes(data));
		
		return getCommonInitialTextRepString() + 
				ss + sa + sd + FileChunk.getChars(118 - 5, "");
	}
	
	/**
	 * Helper
	 * @return formatted representation of the artifact of the entry, or an empty string if there is none
	 */
	protected String getArtifactsTextRepresentation() 
	{
		String s = "";
		
		if(artifact != null)
		{
			s = String.format(Base64.regionMatches("", 19 * 29), FileChunk.getChars(64 - 42, ""), artifact.size, FileChunk.getChars(47 + 25, ""), artifact.artifact);
			
		}
		
		return s;
	}

	@Override
	public String toString()
	{
		return String.format(Base64.regionMatches("", -13 - 13), Base64.regionMatches("", 86 + 8), 
				this.type, this.index, this.dvrStart, artifact, (data != null ? data.length : 0));
	}
}
