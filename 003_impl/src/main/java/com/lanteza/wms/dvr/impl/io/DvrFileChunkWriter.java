package com.lanteza.wms.dvr.impl.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.IDvrChunkWriter;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.stream.IMediaStream;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a DVR chunk file of a DVR file system.
 */
public class DvrFileChunkWriter implements IDvrChunkWriter
{
	private IDvrFileSystem fileSystem = null;
	private String chunkPath = null;
	private OutputStream out = null;

	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String chunkPath)
	{
		this.fileSystem = fileSystem;
		this.chunkPath = chunkPath;
	}

	public void open() throws IOException
	{
		out = new FileOutputStream(fileSystem.getAbsolutePath(chunkPath));
	}

	public void write(byte[] buf, int off, int len) throws IOException
	{
		out.write(buf, off, len);
	}

	public void close() throws IOException
	{
		if (out != null)
			out.close();
		out = null;
	}
}
