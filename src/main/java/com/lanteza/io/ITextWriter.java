/*
 * Contract for writing a file from bytes, chars or strings. It has open and close, an append flag,
 * and queries on the file's folder, name, size and modification time.
 */
package com.lanteza.io;

import java.io.IOException;

public interface ITextWriter
{
	public void open() throws IOException;
	public void close() throws IOException;
	public boolean isOpen();
	public String getBasePath();
	public String getMediaName();
	public boolean exists();
	public long lastModified();
	public long length();
	public String getPath();
	public void write(byte[] iobuffer, int offset, int length);
	public boolean isAppend();
	public void setAppend(boolean append);
	public void write(char[] cbuf) throws IOException;
	public void write(char[] cbuf, int off, int len) throws IOException;
	public void write(String str) throws IOException;
	public void write(String str, int off, int len) throws IOException;
}
