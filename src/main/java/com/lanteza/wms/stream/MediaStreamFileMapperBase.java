/*
 * Resolves a stream name to a file under the application instance's stream storage path. Reading
 * and writing map to the same file, and the path depends only on the name and extension.
 */
package com.lanteza.wms.stream;

import java.io.File;

public class MediaStreamFileMapperBase implements IMediaStreamFileMapper
{
	public File streamToFileForRead(IMediaStream stream)
	{
		return streamToFileForRead(stream, stream.getName(), stream.getExt(), stream.getQueryStr());
	}

	public File streamToFileForRead(IMediaStream stream, String name, String ext, String query)
	{
		return streamToFile(stream, name, ext);
	}

	public File streamToFileForWrite(IMediaStream stream)
	{
		return streamToFileForWrite(stream, stream.getName(), stream.getExt(), stream.getQueryStr());
	}

	public File streamToFileForWrite(IMediaStream stream, String name, String ext, String query)
	{
		return streamToFile(stream, name, ext);
	}

	protected File streamToFile(IMediaStream stream, String name, String ext)
	{
		String fileName = name;
		// Appends the extension unless the name already ends in it, ignoring case. For example,
		// "clip" with "mp4" gives clip.mp4, "clip.MP4" with "mp4" stays as it is, and a null or
		// empty extension leaves the name unchanged.
		if (ext != null && ext.length() > 0 && !fileName.toLowerCase().endsWith("." + ext.toLowerCase()))
			fileName += "." + ext;
		return new File(stream.getStreams().getAppInstance().getStreamStoragePath(), fileName);
	}
}
