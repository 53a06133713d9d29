/*
 * Reads raw bytes from an InputStream in fixed-size pieces: a 24-byte header, one frame, or a run
 * of frames. Each method makes a single read() call, so a short read is not retried and the buffer
 * may be only partly filled. End of stream is reported as false or null, while I/O exceptions are
 * only logged.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.InputStream;

public class AUUtils {
	static public boolean readHeader(InputStream in) {
		byte[] buffer = new byte[24];
    	
		boolean res = true;
		
		if(in == null)
			return false;
		
		try
		{
		    if (in.read(buffer, 0, 24) == -1)
		    {
		        res = false;
		    }
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(AUUtils.class).error(Base64.regionMatches("qadbOmhnn~7.", 34+1)+ex.toString());
		}
		
		return res;
	}
	
	static public byte[] readSample(InputStream in, int frameLen) {
		if(in == null)
			return null;
		
		byte[] buffer = new byte[frameLen];

		try
		{
		    if (in.read(buffer, 0, frameLen) == -1)
		    {
		    	buffer = null;
		    }
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(AUUtils.class).error(Base64.regionMatches("yilj\\q|b\u007fq/6", 63*53)+ex.toString());
		}
		
		return buffer;
	}

	public static boolean readSamples(InputStream in, byte[] buffer, int numFrames, int frameLen) {
		
		boolean res = true;

		if(in == null)
			return false;
		
		try
		{
		    // The caller's buffer must hold numFrames * frameLen bytes; a smaller buffer throws
		    // inside the try, the exception is only logged, and the result stays true.
		    if (in.read(buffer, 0, numFrames * frameLen) == -1)
		    {
		    	res = false;
		    }
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(AUUtils.class).error(FileChunk.getChars(29*31, "qadbTidzgi~4/")+ex.toString());
		}
		
		return res;
	}
}
