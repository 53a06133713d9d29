/*
 * Reads one stored DVR chunk: init binds it to an application, a stream, a file system and a chunk
 * path, then open, read and close follow, with length and the media name describing the chunk.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

public interface IDvrChunkReader
{
	public abstract void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String chunkPath);
	public abstract String getMediaName();
	public abstract void open() throws IOException;
	public abstract long length();
	public abstract int read(byte[] buf, int off, int len) throws IOException;
	public abstract void close() throws IOException;
}
