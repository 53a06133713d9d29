/*
 * Read access to an HTTP request: headers by name, as a map or as raw bytes, parameters by name or
 * as multiple values, the query string, method, remote address, server port, content length and
 * message bytes. parseBodyForParams asks for the body to be parsed into parameters, with a decode
 * flag.
 */
package com.lanteza.wms.http;

import java.util.Map;
import java.util.Set;

public interface IHTTPRequest
{
	public abstract String getHeader(String headerName);
	public abstract String getRemoteAddr();
	public abstract String getParameter(String paramName);
	public abstract void parseBodyForParams(boolean decode);
	public abstract Map<String, String> getHeaderMap();
	public abstract String getQueryString();
	public abstract Set<String> getHeaderNames();
	public abstract int getServerPort();
	public abstract String getMethod();
	public abstract Set<String> getParameterNames();
	public abstract String[] getParameterValues(String paramName);
	public abstract byte[] getHeaderBytes();
	public abstract byte[] getMsgBytes();
	public abstract int getContentLength();
}
