// Stand-in for the MINA 1.x API the server calls (own code on java.nio, not MINA).
package org.apache.mina.transport.socket.nio;

import org.apache.mina.common.ExpiringSessionRecycler;
import org.apache.mina.common.IoServiceConfig;

public class DatagramAcceptorConfig extends IoServiceConfig
{
	private ExpiringSessionRecycler sessionRecycler = null;
	private boolean disconnectOnUnbind = true;

	public DatagramAcceptorConfig()
	{
		sessionConfig = new DatagramSessionConfigImpl();
	}

	public ExpiringSessionRecycler getSessionRecycler() { return sessionRecycler; }
	public void setSessionRecycler(ExpiringSessionRecycler sessionRecycler) { this.sessionRecycler = sessionRecycler; }
	public boolean isDisconnectOnUnbind() { return disconnectOnUnbind; }
	public void setDisconnectOnUnbind(boolean disconnectOnUnbind) { this.disconnectOnUnbind = disconnectOnUnbind; }
}
