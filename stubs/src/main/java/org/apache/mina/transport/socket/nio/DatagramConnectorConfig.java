// Stand-in for the MINA 1.x API the server calls (own code on java.nio, not MINA).
package org.apache.mina.transport.socket.nio;

import org.apache.mina.common.ExpiringSessionRecycler;
import org.apache.mina.common.IoServiceConfig;

public class DatagramConnectorConfig extends IoServiceConfig
{
	private ExpiringSessionRecycler sessionRecycler = null;

	public DatagramConnectorConfig()
	{
		sessionConfig = new DatagramSessionConfigImpl();
	}

	public ExpiringSessionRecycler getSessionRecycler() { return sessionRecycler; }
	public void setSessionRecycler(ExpiringSessionRecycler sessionRecycler) { this.sessionRecycler = sessionRecycler; }
}
