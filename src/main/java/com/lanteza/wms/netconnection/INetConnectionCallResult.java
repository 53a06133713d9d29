/*
 * Callback handed the reply to a call on an outgoing connection; NetConnectionAdapter also calls
 * it at the end of the handshake with a null function and null parameters.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.request.RequestFunction;

public interface INetConnectionCallResult
{
	public void onResult(INetConnection netConnection, RequestFunction function, AMFDataList params);
}
