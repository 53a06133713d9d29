/*
 * Callback for a client ping: its time, its id and a result flag.
 */
package com.lanteza.wms.module;

import com.lanteza.wms.client.IClient;

public interface IModulePingResult
{
	public void onResult(IClient client, long pingTime, int pingId, boolean result);
}
