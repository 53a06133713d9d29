/*
 * Each group owns its own UDPRunner, so its datagrams reach its handler one at a time and in
 * order, and packetCount is an atomic counter.
 */
package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.ByteBuffer;

// One joined multicast group of a shared multicast port and the handler of its datagrams
public class RTPMulticastGroup
{
	private IUDPMessageHandler messageHandler = null;
	private UDPRunner runner = new UDPRunner();
	private AtomicLong packetCount = new AtomicLong();

	public RTPMulticastGroup(String address, int port, IUDPMessageHandler messageHandler)
	{
		this.messageHandler = messageHandler;
	}

	public void handleMessage(Executor executor, SocketAddress remoteAddress, ByteBuffer buffer)
	{
		// The executor is set again on every message, and a null executor makes the runner call
		// the handler on this thread.
		runner.setExecutor(executor);
		runner.handleMessage(remoteAddress, messageHandler, buffer);
	}

	public long incPacketCount()
	{
		return packetCount.incrementAndGet();
	}
}
