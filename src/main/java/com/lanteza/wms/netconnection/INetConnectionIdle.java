/*
 * Callbacks for an outgoing connection's MINA session: when it opens, when it closes and when it
 * goes idle.
 */
package com.lanteza.wms.netconnection;

import org.apache.mina.common.IoSession;

public interface INetConnectionIdle
{
	public void onSessionOpened(INetConnection netConnection, IoSession session);
	public void onSessionClosed(INetConnection netConnection, IoSession session);
	public void onIdle(INetConnection netConnection, IoSession session);
}
