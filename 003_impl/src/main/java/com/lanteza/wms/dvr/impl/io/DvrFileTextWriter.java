package com.lanteza.wms.dvr.impl.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextWriter;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.stream.IMediaStream;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Writes (or appends) UTF-8 text to a file of a DVR file system.
 */
public class DvrFileTextWriter implements IDvrTextWriter
{
	private IDvrFileSystem fileSystem = null;
	private String path = null;
	private boolean append = false;
	private Writer writer = null;

	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String path)
	{
		this.fileSystem = fileSystem;
		this.path = path;
	}

	public void setAppend(boolean append)
	{
		this.append = append;
	}

	public void open() throws IOException
	{
		writer = new OutputStreamWriter(new FileOutputStream(fileSystem.getAbsolutePath(path), append), "UTF-8");
	}

	public void write(String text) throws IOException
	{
		writer.write(text);
	}

	public void close() throws IOException
	{
		if (writer != null)
			writer.close();
		writer = null;
	}
}
