/*
 * Writes text to a DVR storage file. init names the file system and path, setAppend chooses
 * appending, and then open, write and close follow in that order.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

public interface IDvrTextWriter
{
	public abstract void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String path);
	public abstract void setAppend(boolean append);
	public abstract void open() throws IOException;
	public abstract void write(String text) throws IOException;
	public abstract void close() throws IOException;
}
