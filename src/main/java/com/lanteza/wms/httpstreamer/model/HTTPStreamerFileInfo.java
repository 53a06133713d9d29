/*
 * Value holder for a played file's details. It works out the extension once, in the constructor.
 */
package com.lanteza.wms.httpstreamer.model;

/**
 * Name, extension, size in bytes and duration in seconds of a file an HTTP streamer session plays (for logging).
 */
public class HTTPStreamerFileInfo
{
	private String fileName = null;
	private String fileExt = null;
	private long fileSize = 0;
	private double fileLength = 0;

	public HTTPStreamerFileInfo(String fileName, long fileSize, double fileLength)
	{
		this.fileName = fileName;
		this.fileSize = fileSize;
		this.fileLength = fileLength;
		if (fileName != null)
		{
			// The extension is the text after the last dot when that dot comes after any colon and
			// is not the last character; otherwise it is the prefix before a colon. Examples:
			// "mp4:sample.mp4" and "mp4:sample" give "mp4", and "sample" gives null.
			int colon = fileName.indexOf(':');
			int dot = fileName.lastIndexOf('.');
			if (dot > colon && dot < fileName.length() - 1)
				fileExt = fileName.substring(dot + 1);
			else if (colon > 0)
				fileExt = fileName.substring(0, colon);
		}
	}

	public String getFileName()
	{
		return fileName;
	}

	public String getFileExt()
	{
		return fileExt;
	}

	public long getFileSize()
	{
		return fileSize;
	}

	public double getFileLength()
	{
		return fileLength;
	}
}
