// Stand-in for the MINA 1.x API the server calls (own code on java.nio, not MINA).
package org.apache.mina.transport.socket.nio;

import org.apache.mina.common.IoServiceConfig;

public class SocketAcceptorConfig extends IoServiceConfig
{
	private boolean reuseAddress = true;
	private int backlog = 50;

	public SocketAcceptorConfig()
	{
		sessionConfig = new SocketSessionConfigImpl();
	}

	public boolean isReuseAddress() { return reuseAddress; }
	public void setReuseAddress(boolean reuseAddress) { this.reuseAddress = reuseAddress; }
	public int getBacklog() { return backlog; }
	public void setBacklog(int backlog) { this.backlog = backlog; }
}
