/*
 * Contract for a media-file reader that has its own position. The factory calls init with the
 * folder, name and extension, and open and close bracket the reads. seek sets where read(buf,
 * offset, length) takes bytes from, and getFilePointer reports that position.
 */
package com.lanteza.io;

import java.io.IOException;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

public interface IRandomAccessReader
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension);
	public void open() throws IOException;
	public void close() throws IOException;
	public boolean isOpen();
	public long getFilePointer();
	public void seek(long pos);
	public int read(byte[] buf, int offset, int length);
	public void setDirecton(int direction);
	public boolean exists();
	public long lastModified();
	public long length();
	public String getPath();
}
