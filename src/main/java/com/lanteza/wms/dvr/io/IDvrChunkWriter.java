/*
 * Writes one DVR chunk: init binds the application, stream, file system and chunk path, and then
 * open, write calls and close are made in that order.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

public interface IDvrChunkWriter
{
	public abstract void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String chunkPath);
	public abstract void open() throws IOException;
	public abstract void write(byte[] buf, int off, int len) throws IOException;
	public abstract void close() throws IOException;
}
