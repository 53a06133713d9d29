/*
 * Gives locked, random-access byte writes to one media file for a stream. init resolves the file
 * through the stream's read lookup and caches its absolute path. open creates the underlying
 * random-access file with a fixed mode, and seek, getFilePointer and write act on it while holding
 * randomFileLock. Writes to a closed writer are dropped without error, and failures in writes,
 * seeks and file queries are logged instead of thrown.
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

public class DirectRandomAccessWriter implements IRandomAccessWriter2
{
	private static final Class<DirectRandomAccessWriter> CLASS = DirectRandomAccessWriter.class;
	
	protected String basePath = "";
	protected String mediaName = "";
	protected String mediaExtension = "";
	protected String fullPath = "";
	
	protected File file = null;
	protected RandomAccessFile randomFile = null;
	protected Object randomFileLock = new Object();
	
	protected int direction = 1;
	protected boolean sentSeekError=false;
	
	protected IOPerformanceCounter streamIOPerformanceCounter = null;
	protected IOPerformanceCounter clientIOPerformanceCounter = null;
	
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension)
	{
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = mediaExtension;
		// The target file is found by the same stream lookup used for reading, and init must run
		// before open or any file query.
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
			WMSLoggerFactory.getLogger(CLASS).error(Base64.regionMatches("", -98) + e.toString());
		}
		return 0;
	}

	public void seek(long pos)
	{
		try
		{
			// Negative positions become 0.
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
			// Only the first seek failure on each instance is logged, with the top stack frame
			// added when one is present.
			if (!sentSeekError)
			{
		    	String tempStr=FileChunk.getChars(39, "");
		    	if (e!=null)
		    	{
		    		StackTraceElement [] ar=e.getStackTrace();
		    		if (ar!=null)
		    		{
		    			if (ar.length>0)
		    				tempStr=ar[0].getClassName()+""+ar[0].getMethodName()+""+ar[0].getFileName()+""+ar[0].getLineNumber()+"";
		    		}
		    		tempStr=e.toString()+Base64.regionMatches("", 5)+tempStr+"";
		    	}
		    	WMSLoggerFactory.getLogger(CLASS).error(Base64.regionMatches("", -14) + mediaName+""+tempStr+FileChunk.getChars(4, "")+e.toString());
				e.printStackTrace();
				sentSeekError=true;
			}
		}
	}

	@Override
	public void write(byte[] iobuffer, int offset, int length)
	{
		try
		{
			synchronized(randomFileLock)
			{
				// When no file is open the bytes are dropped silently, and a failed write is
				// logged, so the caller sees no exception in either case.
				if(randomFile != null)
					randomFile.write(iobuffer, offset, length);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.regionMatches("", 84) + e.toString());
		}
	}

	@Override
	public void open() throws IOException
	{
		synchronized(randomFileLock)
		{
			if(randomFile != null)
				close();
		
			// Any open handle is closed first, so the new one starts at position 0.
			randomFile = new WowzaRandomAccessFile(new File(this.fullPath), FileChunk.getChars(143, ""));
		}
	}
	
	@Override
	public void close() throws IOException
	{
		synchronized(randomFileLock)
		{
			if(randomFile != null)
				randomFile.close();

			// Cleared after closing, so isOpen returns false and later writes are ignored.
			randomFile = null;
		}
	}
	
	@Override
	public boolean isOpen()
	{
		synchronized(randomFileLock)
		{
			return (randomFile != null);
		}		
	}
	
	@Override
	public int getDirecton()
	{
		return this.direction;
	}
	
	@Override
	public void setDirecton(int direction)
	{
		this.direction=direction;
	}
	
	@Override
	public String getBasePath()
	{
		return this.basePath;
	}
	
	@Override
	public String getMediaName()
	{
		return this.mediaName;
	}
	
	@Override
	public String getMediaExtension()
	{
		return this.mediaExtension;
	}
	
	@Override
	public boolean exists()
	{
		// Reflects the file on disk, whether or not this writer has it open.
		return file.exists();
	}
	
	@Override
	public long lastModified()
	{
		try
		{
			return file.lastModified();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(FileChunk.getChars(4, "") + e.toString());
		}
		
		return 0;
	}

	@Override
	public long length()
	{
		try
		{
			// Reports the size on disk, which is read fresh on each call.
			return file.length();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.regionMatches("", 517) + e.toString());
		}
		
		return 0;
	}
	
	@Override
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
