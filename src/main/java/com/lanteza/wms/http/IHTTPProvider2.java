/*
 * Extends the provider with an init call, a path test, and request filter and authentication
 * method strings, each with a setter and a getter.
 */
package com.lanteza.wms.http;

public interface IHTTPProvider2 extends IHTTPProvider
{
	public abstract void init();

	public abstract boolean canHandle(String path);

	public abstract void setRequestFilters(String filtersStr);

	public abstract String getRequestFilters();

	public abstract void setAuthenticationMethod(String authMet);

	public abstract String getAuthenticationMethod();
}
