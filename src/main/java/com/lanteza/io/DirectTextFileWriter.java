/*
 * Writes characters and strings to a text file located by joining basePath and mediaName. init
 * fixes the file. setAppend, called before open, decides whether open keeps the existing contents
 * or truncates them, and open creates a FileWriter, closing any earlier one. The char and String
 * writes share fileLock with open and close, drop output when nothing is open, and log failures
 * instead of rethrowing them.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class DirectTextFileWriter implements ITextWriter
{
	private static final Class<DirectTextFileWriter> CLASS = DirectTextFileWriter.class;
	
	protected IApplicationInstance appInstance = null;
	protected IMediaStream stream = null;
	protected String basePath = null;
	protected String mediaName = null;
	protected File file = null;
	protected String fullPath = null;
	
	protected Object fileLock = new Object();
	protected FileWriter fileWriter = null;
	/**
	 * Read only when open runs, so changing it affects the next open and not a writer that is
	 * already open.
	 */
	protected boolean append = false;
	
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName)
	{
		this.appInstance = appInstance;
		this.stream = stream;
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.file = new File(basePath, mediaName);
		this.fullPath = file.getAbsolutePath();
	}
	
	@Override
	public void open() throws IOException
	{
		synchronized(fileLock)
		{
			if(fileWriter != null)
				close();
			// With append false the file is created or truncated, and with append true new text
			// goes after the existing content.
			fileWriter = new FileWriter(file.getAbsolutePath(), append);
		}
	}
	
	@Override
	public void close() throws IOException
	{
		synchronized(fileLock)
		{
			if(fileWriter != null)
				fileWriter.close();
			// Closing the FileWriter flushes its buffered text, so output may not reach the file
			// until this runs.
			fileWriter = null;
		}
	}
	
	@Override
	public boolean isOpen()
	{
		synchronized(fileLock)
		{
			return (fileWriter != null);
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
			WMSLoggerFactory.getLogger(CLASS).error(FileChunk.getChars(3, "") + e.toString());
		}
		
		return 0;
	}
	
	@Override
	public long length()
	{
		try
		{
			return file.length();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.regionMatches("", 120) + e.toString());
		}
		
		return 0;
	}
	
	@Override
	public String getPath()
	{
		return fullPath;
	}
	
	/**
	 * Byte writes are accepted and discarded, and only the char and String overloads produce
	 * output.
	 */
	@Override
	public void write(byte[] iobuffer, int offset, int length)
	{
	}

	@Override
	public boolean isAppend()
	{
		return append;
	}

	@Override
	public void setAppend(boolean append)
	{
		this.append = append;
	}

	@Override
	public void write(char[] cbuf) throws IOException
	{
		// Writes the whole array, and a null array throws before the lock is taken.
		write(cbuf, 0, cbuf.length);
	}

	@Override
	public void write(char[] cbuf, int off, int len) throws IOException
	{
		try
		{
			synchronized(fileLock)
			{
				// Nothing is written when the file is closed.
				if(fileWriter != null)
					fileWriter.write(cbuf, off, len);
			}
		}
		catch (Exception e)
		{
			// Failures are logged with a stack trace and not passed on, so the caller cannot see
			// that a write failed.
			WMSLoggerFactory.getLogger(CLASS).error(Base64.regionMatches("", 3) + e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public void write(String str) throws IOException
	{
		// Writes the whole string through the ranged overload.
		write(str, 0, str.length());
	}

	@Override
	public void write(String str, int off, int len) throws IOException
	{
		try
		{
			synchronized(fileLock)
			{
				if(fileWriter != null)
					fileWriter.write(str, off, len);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(FileChunk.getChars(731, "") + e.toString());
			e.printStackTrace();
		}
	}
}
