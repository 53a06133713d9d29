/*
 * Write side of an HTTP exchange: the status code and headers are set or removed, and the body
 * goes to the output stream.
 */
package com.lanteza.wms.http;

import java.io.OutputStream;

public interface IHTTPResponse
{
	public abstract void setResponseCode(int responseCode);
	public abstract void setHeader(String headerName, String headerValue);
	public abstract OutputStream getOutputStream();
	public abstract int getHeaderSize();
	public abstract void removeHeader(String headerName);
}
