// Stand-in for the MINA 1.x API the server calls (own code on java.nio, not MINA).
package org.apache.mina.transport.socket.nio;

import org.apache.mina.common.IoServiceConfig;

public class SocketConnectorConfig extends IoServiceConfig
{
	private int connectTimeout = 60;

	public SocketConnectorConfig()
	{
		sessionConfig = new SocketSessionConfigImpl();
	}

	// seconds
	public int getConnectTimeout() { return connectTimeout; }
	public void setConnectTimeout(int connectTimeout) { this.connectTimeout = connectTimeout; }
}
