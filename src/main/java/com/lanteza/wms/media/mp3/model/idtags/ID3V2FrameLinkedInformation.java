/*
 * Reads and writes a body made of a four-byte frame identifier, a URL ending in a zero byte, and
 * raw data filling the rest of the body. The description accessors and the URL accessors read and
 * write the same url field. getBodySize adds up the same three parts that serializeBody writes,
 * which keeps the header length written by serialize consistent.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameLinkedInformation extends ID3V2FrameBase
{
	private long frameIdentifier = 0;
	private String url = null; // URL field
	private byte[] data = null; // ID Specific data

	public ID3V2FrameLinkedInformation(String id,int flags)
	{
		super(id,flags);
	}

	public ID3V2FrameLinkedInformation()
	{
		super(FileChunk.getChars(5 + 40, ""),0);
	}

	public int serializeBody(byte targetArr[],int targetArr_off)
	{
		int numWritten=0;
		try
		{
			// Get the frame-id. 
			BufferUtils.longToByteArray(frameIdentifier,targetArr,targetArr_off+numWritten,4);
			// The identifier always takes four bytes here, matching the fixed 4 in getBodySize.
			numWritten += 4;
			numWritten += serializeString(url, targetArr,targetArr_off+numWritten);
	
			// The data is copied as it is, with no terminator, so a null array adds no bytes.
			if(data != null)
			{
				System.arraycopy(data,0,targetArr,targetArr_off+numWritten,data.length);
				numWritten += data.length;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.getChars(61 - -59, "")+e.toString());
		}
		return numWritten;
	}


	public void deserializeBody(byte[] image, int off, int maxOffset)
	{
		try
		{
			// The body must hold more than the four identifier bytes. Otherwise nothing is read
			// and the fields keep their earlier values.
			if ((off+4) < maxOffset)
			{
				frameIdentifier = BufferUtils.byteArrayToLong(image,off,4);
	        	off+=4;
	        	String desc = deserializeString(image,off,maxOffset);
		        if (desc != null)
		        {
		            this.url = desc;
		        	// The read moves past the URL and its zero byte. If the URL has no terminator
		        	// before maxOffset, the url and data fields stay unchanged.
		        	off += desc.length()+1;
		        	int dataLen = maxOffset - off;
		    		if (dataLen > 0)
		    		{
		    			data = new byte[dataLen];
		    			System.arraycopy(image, off, data, 0, dataLen);
		    			off += dataLen;
		    		}
		        }
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.regionMatches("", 109 + 44)+e.toString());
		}
	}

	public int getBodySize()
	{
		// For example, a null url and 3 data bytes give 4 + 1 + 3 = 8 bytes.
		return 4
               + serializeStringLen(url)     // url
               + (data==null ? 0 : data.length); // length of data
	}

	public String getDescription()
	{
		return url;
	}

	public void setDescription(String desc)
	{
		this.url = desc;
	}

	public long getFrameIdentifier()
	{
		return frameIdentifier;
	}

	public void setFrameIdentifier(long frameIdentifier)
	{
		this.frameIdentifier = frameIdentifier;
	}

	public String getURL()
	{
		return url;
	}

	public void setURL(String url)
	{
		this.url = url;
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
