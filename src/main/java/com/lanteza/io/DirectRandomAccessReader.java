/*
 * Gives locked, random-access byte reads of one media file for a stream. init resolves the file
 * through the stream and caches its absolute path. open then creates the underlying random-access
 * file, and getFilePointer, seek and read each work on it while holding randomFileLock, so a close
 * from another thread cannot interleave with a single locked step. Each read adds the bytes it
 * returns to the optional stream and client counters. Failures in reads, seeks and file queries
 * are logged and turned into 0 instead of being thrown.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class DirectRandomAccessReader implements IRandomAccessReader, ITrackRandomAccessReaderPerformance
{
	protected String basePath = "";
	protected String mediaName = "";
	protected String mediaExtension = "";
	protected String fullPath = "";
	
	protected File file = null;
	protected RandomAccessFile randomFile = null;
	/**
	 * Guards every access to randomFile, and open, close and isOpen hold it too, so the null check
	 * inside each locked block sees a consistent field.
	 */
	protected Object randomFileLock = new Object();

	protected int direction = 1;
	/**
	 * Set after the first failed seek, so later seek failures on this instance are not logged
	 * again.
	 */
	protected boolean sentSeekError=false;
	
	protected IOPerformanceCounter streamIOPerformanceCounter = null;
	protected IOPerformanceCounter clientIOPerformanceCounter = null;


	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension)
	{
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = mediaExtension;
		// init must run before open, exists, lastModified or length, because those use file or
		// fullPath.
		this.file = stream.getStreamFileForRead(mediaName, mediaExtension,stream.getQueryStr());
		this.fullPath = file.getAbsolutePath();
	}
	
	public long getFilePointer()
	{
		try
		{
			synchronized(randomFileLock)
			{
				if(randomFile != null)
					return randomFile.getFilePointer();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(Base64.regionMatches("", 199) + e.toString());
		}
		// Returned both when no file is open and after a logged failure, so callers cannot tell
		// either case from a real position of zero.
		return 0;
	}

	public void seek(long pos)
	{
		try
		{
			// Negative positions are clamped to the start of the file instead of being rejected.
			if (pos<0)
				pos=0;
			synchronized(randomFileLock)
			{
				if(randomFile != null)
					randomFile.seek(pos);
			}
		}
		catch (Exception e)
		{
			if (!sentSeekError)
			{
		    	String tempStr=Base64.regionMatches("", 441);
		    	if (e!=null)
		    	{
		    		StackTraceElement [] ar=e.getStackTrace();
		    		if (ar!=null)
		    		{
		    			// When a stack frame is available, its class, method, file and line
		    			// replace the default detail text in the log message.
		    			if (ar.length>0)
		    				tempStr=ar[0].getClassName()+""+ar[0].getMethodName()+""+ar[0].getFileName()+""+ar[0].getLineNumber()+"";
		    		}
		    		tempStr=e.toString()+Base64.regionMatches("", -99)+tempStr+"";
		    	}
		    	WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(FileChunk.getChars(35, "") + mediaName+""+tempStr+Base64.regionMatches("", -26)+e.toString());
				e.printStackTrace();
				sentSeekError=true;
			}
		}
	}
 public int read(byte[] iobuffer, int offset, int length)
	{
		long filePointer = -1;
		long fileLength = -1;
		
		try
		{
			// Pointer and length are sampled once under the lock, and the loop below is bounded by
			// these snapshots, not by fresh values.
			synchronized(randomFileLock)
			{
				if(randomFile == null)
					return 0;
				
				filePointer = randomFile.getFilePointer();
				fileLength = randomFile.length();
			}
					
			// A closed reader or an empty file yields 0 bytes without touching the buffer.
			if(fileLength <= 0)
				return 0;
		
			int totalBytesRead = 0;
	        int numBytes = length;
	        do {
		        int bytesRead = 0;
				// The lock is taken once per chunk, so a seek or close from another thread may run
				// between chunks, and the null check stops reading if the file was closed
				// meanwhile.
				synchronized(randomFileLock)
				{
					if(randomFile != null)
						bytesRead = randomFile.read(iobuffer, offset+totalBytesRead, numBytes);
				}
				
				if (bytesRead <= 0)
					break;
				// The loop ends when the request is filled, when the snapshot end is reached, or
				// when a read returns nothing. For example, with pointer 900, length 1000 and a
				// request of 500, one read returns 100, total plus pointer is then 1000, so 100 is
				// returned.
				totalBytesRead+=bytesRead;
				numBytes-=bytesRead;
	                     	
            } while (numBytes>0 && ((totalBytesRead+filePointer)<fileLength));
            
            // Both counters receive the same count, which can be less than the requested length
            // near the end of the file.
            if (streamIOPerformanceCounter != null)
            	streamIOPerformanceCounter.incrementFileIn(totalBytesRead);
            
            if (clientIOPerformanceCounter != null)
            	clientIOPerformanceCounter.incrementFileIn(totalBytesRead);
            
			return totalBytesRead;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(Base64.regionMatches("", 5) + e.toString());
		}
		
		return 0;
	}

	public void open() throws IOException
	{
		synchronized(randomFileLock)
		{
			// Reopening closes the previous handle first, so the new handle starts at position 0.
			if(randomFile != null)
				close();
		
			randomFile = new WowzaRandomAccessFile(new File(this.fullPath), "");
		}
	}
	
	public void close() throws IOException
	{
		synchronized(randomFileLock)
		{
			if(randomFile != null)
				randomFile.close();

			// Cleared after closing, so isOpen reports false and read returns 0.
			randomFile = null;
		}
	}
	
	public boolean isOpen()
	{
		synchronized(randomFileLock)
		{
			return (randomFile != null);
		}		
	}

	public int getDirecton()
	{
		return this.direction;
	}

	public void setDirecton(int direction)
	{
		this.direction=direction;
	}

	public String getBasePath()
	{
		return this.basePath;
	}

	public String getMediaName()
	{
		return this.mediaName;
	}

	public String getMediaExtension()
	{
		return this.mediaExtension;
	}

	
	public boolean exists()
	{
		// Checks the resolved file directly, so the answer does not depend on whether the reader
		// is open.
		return file.exists();
	}
	
	public long lastModified()
	{
		try
		{
			return file.lastModified();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(FileChunk.getChars(-39, "") + e.toString());
		}
		
		return 0;
	}

	public long length()
	{
		try
		{
			return file.length();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(Base64.regionMatches("", 5) + e.toString());
		}
		
		return 0;
	}

	public String getPath()
	{
		return fullPath;
	}

	@Override
	public void setClientIOTracker(IOPerformanceCounter ioperf)
	{
		this.clientIOPerformanceCounter = ioperf;
	}

	@Override
	public void setStreamIOTracker(IOPerformanceCounter ioperf)
	{
		this.streamIOPerformanceCounter = ioperf;
	}
}
