/*
 * Contract for a media-file writer: open and close bracket the writes, and it reports its folder,
 * name and extension. It also accepts client and stream IOPerformanceCounter trackers.
 */
package com.lanteza.io;

import java.io.IOException;

import com.lanteza.util.IOPerformanceCounter;

public interface IRandomAccessWriter2
{
	public void open() throws IOException;
	public void close() throws IOException;
	public boolean isOpen();
	public void write(byte[] buf, int offset, int length);
	public int getDirecton();
	public void setDirecton(int direction);
	public String getBasePath();
	public String getMediaName();
	public String getMediaExtension();
	public boolean exists();
	public long lastModified();
	public long length();
	public String getPath();
	public void setClientIOTracker(IOPerformanceCounter ioperf);
	public void setStreamIOTracker(IOPerformanceCounter ioperf);
}
