/*
 * Maps a stream to a file for reading or writing. MediaStreamFileMapperBase fills the short forms
 * from the stream's own name, extension and query.
 */
package com.lanteza.wms.stream;

import java.io.File;

public interface IMediaStreamFileMapper
{
	public File streamToFileForRead(IMediaStream stream);
	public File streamToFileForRead(IMediaStream stream, String name, String ext, String query);
	public File streamToFileForWrite(IMediaStream stream);
	public File streamToFileForWrite(IMediaStream stream, String name, String ext, String query);
}
