/*
 * Contract for reading a file as characters, with open and close, a ready check and queries on the
 * file's folder and name.
 */
package com.lanteza.io;

import java.io.IOException;

public interface ITextReader
{
	public void open() throws IOException;
	public int read(char[] cbuf, int off, int len) throws IOException;
	public boolean ready() throws IOException;
	public void close() throws IOException;
	public boolean isOpen();
	public String getBasePath();
	public String getMediaName();
	public boolean exists();
	public long lastModified();
	public long length();
	public String getPath();
}
