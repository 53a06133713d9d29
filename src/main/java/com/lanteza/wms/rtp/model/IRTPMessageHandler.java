/*
 * Takes one received message as an array slice, together with its source address.
 */
package com.lanteza.wms.rtp.model;

import java.net.SocketAddress;

public interface IRTPMessageHandler
{
	public void handleMessage(SocketAddress sourceAddress, byte[] messageBytes, int offset, int length);
}
