/*
 * Listener contract, called with the application instance and the session when an HTTP streamer
 * session is created and when it is destroyed.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;

public interface IHTTPSessionNotify
{
	public abstract void notifyHTTPSessionCreate(IApplicationInstance appInstance, IHTTPStreamerSession httpSession);

	public abstract void notifyHTTPSessionDestroy(IApplicationInstance appInstance, IHTTPStreamerSession httpSession);
}
