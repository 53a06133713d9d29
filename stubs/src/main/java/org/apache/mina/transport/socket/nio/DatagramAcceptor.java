// Stand-in for the MINA 1.x API the server calls (own code on java.nio, not MINA).
package org.apache.mina.transport.socket.nio;

import java.io.IOException;
import java.net.SocketAddress;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

import org.apache.mina.common.IoAcceptor;
import org.apache.mina.common.IoHandler;
import org.apache.mina.common.IoServiceConfig;
import org.apache.mina.transport.socket.nio.support.DatagramSessionImpl;

// Receives UDP datagrams on bound addresses; each sender address gets a session.
public class DatagramAcceptor implements IoAcceptor
{
	private final DatagramAcceptorConfig defaultConfig = new DatagramAcceptorConfig();
	private final Map<SocketAddress,DatagramPort> ports = new HashMap<SocketAddress,DatagramPort>();
	private final Map<SocketAddress,Boolean> disconnect = new HashMap<SocketAddress,Boolean>();

	// each bound address has its own receiver thread: the executor is not needed
	public DatagramAcceptor(Executor executor)
	{
	}

	public void bind(SocketAddress address, IoHandler handler, IoServiceConfig config) throws IOException
	{
		IoServiceConfig cfg = config == null ? defaultConfig : config;
		DatagramAcceptorConfig dac = cfg instanceof DatagramAcceptorConfig ? (DatagramAcceptorConfig)cfg : null;
		synchronized (this)
		{
			if (ports.containsKey(address))
				throw new IOException("already bound: " + address);
			DatagramPort port = new DatagramPort(address, handler, cfg, dac == null ? null : dac.getSessionRecycler());
			ports.put(address, port);
			disconnect.put(address, dac == null || dac.isDisconnectOnUnbind());
			port.start();
		}
	}

	public void unbind(SocketAddress address)
	{
		DatagramPort port;
		boolean closeSessions;
		synchronized (this)
		{
			port = ports.remove(address);
			closeSessions = Boolean.TRUE.equals(disconnect.remove(address));
		}
		if (port == null)
			return;
		port.close();
		if (closeSessions)
			for (DatagramSessionImpl s : port.sessions.values().toArray(new DatagramSessionImpl[0]))
				s.close();
	}

	public synchronized Set<SocketAddress> getManagedServiceAddresses()
	{
		return new HashSet<SocketAddress>(ports.keySet());
	}
}
