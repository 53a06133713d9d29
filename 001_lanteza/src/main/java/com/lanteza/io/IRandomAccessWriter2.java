package com.lanteza.io;

import java.io.IOException;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

public interface IRandomAccessWriter2
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension);
	public void open() throws IOException;
	public void close() throws IOException;
	public boolean isOpen();
	public long getFilePointer();
	public void seek(long pos);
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
