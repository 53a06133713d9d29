/*
 * Reads a text file from DVR storage as characters. init supplies the file system and path, then
 * open, read and close follow, with exists and length available for checks.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

public interface IDvrTextReader
{
	public abstract void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String path);
	public abstract boolean exists();
	public abstract void open() throws IOException;
	public abstract long length();
	public abstract int read(char[] buf, int off, int len) throws IOException;
	public abstract void close() throws IOException;
}
