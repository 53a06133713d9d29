package com.lanteza.wms.dvr.impl.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.IDvrChunkReader;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Reads a DVR chunk file of a DVR file system.
 */
public class DvrFileChunkReader implements IDvrChunkReader
{
	private IDvrFileSystem fileSystem = null;
	private String chunkPath = null;
	private RandomAccessFile file = null;

	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String chunkPath)
	{
		this.fileSystem = fileSystem;
		this.chunkPath = chunkPath;
	}

	public String getMediaName()
	{
		return chunkPath;
	}

	public void open() throws IOException
	{
		file = new RandomAccessFile(fileSystem.getAbsolutePath(chunkPath), "r");
	}

	public long length()
	{
		try
		{
			return (file == null) ? fileSystem.getSize(chunkPath) : file.length();
		}
		catch (IOException e)
		{
			return 0;
		}
	}

	public int read(byte[] buf, int off, int len) throws IOException
	{
		int total = 0;
		while (total < len)
		{
			int count = file.read(buf, off + total, len - total);
			if (count < 0)
				break;
			total += count;
		}
		return total;
	}

	public void close() throws IOException
	{
		if (file != null)
			file.close();
		file = null;
	}
}
