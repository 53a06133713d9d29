/*
 * Reads characters from a text file located by joining basePath and mediaName, without asking the
 * stream. init fixes the file, and open creates a FileReader on it, closing any earlier one. read,
 * ready and close share fileLock with open, so the reader field is checked and used atomically.
 * read and ready pass I/O exceptions to the caller, while lastModified and length log them and
 * return 0.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class DirectTextFileReader implements ITextReader
{
	private static final Class<DirectTextFileReader> CLASS = DirectTextFileReader.class;
	
	protected IApplicationInstance appInstance = null;
	protected IMediaStream stream = null;
	protected String basePath = null;
	protected String mediaName = null;
	protected File file = null;
	protected String fullPath = null;
	
	/**
	 * Held by open, read, ready, close and isOpen around every use of fileReader.
	 */
	protected Object fileLock = new Object();
	protected FileReader fileReader = null;


	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName)
	{
		this.appInstance = appInstance;
		this.stream = stream;
		this.basePath = basePath;
		this.mediaName = mediaName;
		// The file comes from basePath and mediaName alone, and appInstance and stream are only
		// stored.
		this.file = new File(basePath, mediaName);
		this.fullPath = file.getAbsolutePath();
	}
	
	@Override
	public void open() throws IOException
	{
		synchronized(fileLock)
		{
			// Reopening closes the current reader first, so reading restarts from the beginning of
			// the file.
			if(fileReader != null)
				close();
		
			fileReader = new FileReader(file);
		}
	}
	
	@Override
	public int read(char[] cbuf, int off, int len) throws IOException
	{
		synchronized(fileLock)
		{
			// A closed reader returns 0 chars, while an open one returns -1 at end of stream, as
			// FileReader does.
			if(fileReader == null)
				return 0;
			
			return fileReader.read(cbuf, off, len);
		}
	}
	
	@Override
	public boolean ready() throws IOException
	{
		synchronized(fileLock)
		{
			// A closed reader is never ready.
			if(fileReader == null)
				return false;
			
			return fileReader.ready();
		}
	}
	
	@Override
	public void close() throws IOException
	{
		synchronized(fileLock)
		{
			if(fileReader != null)
				fileReader.close();

			fileReader = null;
		}
	}
	
	@Override
	public boolean isOpen()
	{
		synchronized(fileLock)
		{
			return (fileReader != null);
		}		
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
	public boolean exists()
	{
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
			WMSLoggerFactory.getLogger(CLASS).error(Base64.regionMatches("", 223) + e.toString());
		}
		
		return 0;
	}

	@Override
	public long length()
	{
		try
		{
			// The size on disk in bytes, not a count of characters.
			return file.length();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(FileChunk.getChars(513, "") + e.toString());
		}
		
		return 0;
	}
	
	@Override
	public String getPath()
	{
		return fullPath;
	}
}
