// Stand-in for the MINA 1.x API the server calls (own code on java.nio, not MINA).
package org.apache.mina.common;

import java.io.IOException;
import java.net.SocketAddress;
import java.util.Set;

public interface IoAcceptor
{
	void bind(SocketAddress address, IoHandler handler, IoServiceConfig config) throws IOException;
	void unbind(SocketAddress address);
	void unbindAll();
	Set<SocketAddress> getManagedServiceAddresses();
	Set<IoSession> getManagedSessions(SocketAddress address);
}
