package com.lanteza.wms.dvr.impl.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextReader;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Reads the UTF-8 text of a file of a DVR file system; length is in characters.
 */
public class DvrFileTextReader implements IDvrTextReader
{
	private IDvrFileSystem fileSystem = null;
	private String path = null;
	private String text = null;
	private int pos = 0;

	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String path)
	{
		this.fileSystem = fileSystem;
		this.path = path;
	}

	public boolean exists()
	{
		return fileSystem.exists(path);
	}

	public void open() throws IOException
	{
		text = new String(Files.readAllBytes(Paths.get(fileSystem.getAbsolutePath(path))), StandardCharsets.UTF_8);
		pos = 0;
	}

	public long length()
	{
		return (text == null) ? 0 : text.length();
	}

	public int read(char[] buf, int off, int len) throws IOException
	{
		int count = Math.min(len, text.length() - pos);
		text.getChars(pos, pos + count, buf, off);
		pos += count;
		return count;
	}

	public void close() throws IOException
	{
		text = null;
	}
}
