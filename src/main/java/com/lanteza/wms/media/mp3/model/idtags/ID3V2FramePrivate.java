/*
 * Carries an owner string that ends in a zero byte, followed by opaque data that fills the rest of
 * the frame body. deserializeBody splits the body at the first zero byte. serializeBody writes the
 * two parts back in the same order, and getBodySize counts them for the frame header.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FramePrivate extends ID3V2FrameBase
{
	private String ownerIdentifier = null;
	private byte[] data = null;

	public ID3V2FramePrivate(String id,int flags)
	{
		super(id,flags);
	}

	public ID3V2FramePrivate()
	{
		super(FileChunk.getChars(50 - 25, ""),0);
	}
	
	public int serializeBody(byte targetArr[],int targetArr_off)
	{
		int numWritten=0;
		try
		{
			// A null owner still writes a single zero byte, so the field stays terminated when it
			// is read back.
			numWritten += serializeString(ownerIdentifier, targetArr,targetArr_off+numWritten);
			if(data != null)
			{
				System.arraycopy(data,0,targetArr,targetArr_off+numWritten,data.length);
				numWritten += data.length;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.getChars(-21 - 10, "")+e.toString());
		}
	
		return numWritten;
	}


	public void deserializeBody(byte[] image, int off, int maxOffset)
	{
		try
		{
	    	// If no zero byte appears before maxOffset, str is null and neither field changes.
	    	String str = deserializeString(image,off,maxOffset);
	    	if (str != null)
	    	{
	    	    ownerIdentifier = str;
	        	off += str.length()+1;
	    		// For example, with off = 10, maxOffset = 16 and a two-byte owner followed by a
	    		// zero at 12, off becomes 13 and dataLen is 3.
	    		int dataLen = maxOffset - off;
	    		if(dataLen > 0)
	    		{
	    			data = new byte[dataLen];
	    			System.arraycopy(image,off,data,0,dataLen);
	    		}
	    	}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.getChars(21 * 31, "")+e.toString());
		}
	}

	public int getBodySize()
	{
		return serializeStringLen(ownerIdentifier)     // ownerIdentifier
               + (data==null ? 0 : data.length); // length of data
	}

	public String getOwnerIdentifier()
	{
		return ownerIdentifier;
	}

	public void setOwnerIdentifier(String ownerIdentifier)
	{
		this.ownerIdentifier = ownerIdentifier;
	}

	public byte[] getData()
	{
		return data;
	}

	public void setData(byte[] data)
	{
		this.data = data;
	}
}
