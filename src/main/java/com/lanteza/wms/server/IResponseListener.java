/*
 * RtmpResponseMessage calls these around writing a response, passing itself.
 */
package com.lanteza.wms.server;

public interface IResponseListener
{
	void onResponseWriteStart(RtmpResponseMessage writeMessage);
	void onResponseWriteStop(RtmpResponseMessage writeMessage);
}
