/*
 * Keeps the whole body of any frame the base class does not map to a specific type as one byte
 * array, without parsing it. The bytes it reads are written back unchanged. getBodySize is just
 * the array length, or zero when there is no array.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

/** The ID3V2FrameRawBytes represents a raw bytearray to any unknown or unhandled frame in the ID3-Tag.
 * 
 */
public class ID3V2FrameRawBytes extends ID3V2FrameBase
{
	private byte[] data = null;

	// constructors
	public ID3V2FrameRawBytes(String id,int flags)
	{
		super(id,flags);
	}

	public ID3V2FrameRawBytes(String id)
	{
		super(id,FLAGS_DEFAULT);
	}

	
	// serializing functions
	public int serializeBody(byte targetArr[],int targetArr_off)
	{
		int numWritten=0;
		try
		{
	        if (data!=null)
	        {
	            // No terminator or length prefix is added; the frame header already carries the
	            // size.
	            System.arraycopy(data,0,targetArr,targetArr_off+numWritten,data.length);
	            numWritten += data.length;
	        }
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.regionMatches("", 41 * 23)+e.toString());
		}
		return numWritten;
	}

	public void deserializeBody(byte[] image, int off, int maxOffset)
	{
		// An empty body, where off equals maxOffset, leaves data as it was. A newly built frame
		// then keeps a null array and reports a body size of zero.
		if (off<maxOffset)
		{
	        int dataLen = maxOffset - off;
	        
    		data = new byte[dataLen];
    		System.arraycopy(image,off,data,0,dataLen);
		}
	}

	public int getBodySize()
	{
		return (data==null ? 0 : data.length);
	}

}
