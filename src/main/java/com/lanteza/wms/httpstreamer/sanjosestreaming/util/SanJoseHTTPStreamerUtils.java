/*
 * Turns the first metadata buffer of a media reader into a Base64 string.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;

import java.nio.ByteBuffer;
import java.util.List;

public class SanJoseHTTPStreamerUtils
{
	
    public static String extractMetaDataString(IMediaReader mediaReader)
    {
    	String esbBytesStr = null;
    	
    	List<ByteBuffer> metaData = mediaReader.getMetadata();
    	 
        try 
        {
        	
    		// Encodes the whole backing array of the first buffer, ignoring its position and
    		// limit. Returns null when there is no metadata. A null list, or a buffer without an
    		// accessible array, throws inside the try, is logged and also gives null.
    		if (metaData.size() > 0)
    		{
    			byte[] bytes = ((ByteBuffer) metaData.get(0)).array();
    			esbBytesStr = Base64.encodeBytes(bytes,8);
    		}
    		
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(SanJoseHTTPStreamerUtils.class).error(Base64.regionMatches("", 21 + 112) + e.toString());
        }
        
    	return esbBytesStr;
    }

}
