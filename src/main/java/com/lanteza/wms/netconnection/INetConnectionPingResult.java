/*
 * Callback for a ping on an outgoing connection, with its time, its id and a result flag.
 */
package com.lanteza.wms.netconnection;

public interface INetConnectionPingResult
{
	public void onResult(INetConnection netConnection, long pingTime, int pingId, boolean result);
}
