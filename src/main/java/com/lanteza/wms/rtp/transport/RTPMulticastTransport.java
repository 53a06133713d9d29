/*
 * Runs one RTPMulticastListener thread for each address bound, keyed by the socket address that
 * bind returns. bind chooses either the unicast interface and port (listenerType 1) or the
 * multicast group and port (any other type). It binds a new listener with this transport's
 * executor and logging context, records it, then configures it and starts it as a daemon thread.
 * Callers must pass the returned address back to unbind and to the packet-count getters. When bind
 * fails it logs the error and still returns whatever address it had built, which may be null.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

public class RTPMulticastTransport extends UDPTransportBase implements IUDPTransport
{
	/**
	 * Pairs a running listener with the address it was registered under.
	 */
	class MulticastListener
	{
		public InetSocketAddress socketAddress = null;
		public RTPMulticastListener listener = null;
		public MulticastListener(InetSocketAddress socketAddress, RTPMulticastListener listener)
		{
			this.socketAddress = socketAddress;
			this.listener = listener;
		}
	}
	/**
	 * Lookups use InetSocketAddress equality (same address and port), so a bind with an address
	 * equal to an earlier one overwrites that map entry.
	 */
	private Map<InetSocketAddress,MulticastListener> listeners = new HashMap<InetSocketAddress,MulticastListener>();
	
	public InetSocketAddress bind(RTPUDPDatagramConfig config, IUDPMessageHandler messageHandler, String networkInterface, int port, String multicastAddress, int multicastPort, int listenerType)
	{
		InetSocketAddress multicastSocketAddress = null;
		try
		{
			String bindHost = null;
			int bindPort = 0;
			
			// Example: type 1 with a null interface and port 5000 binds and keys on the wildcard
			// address at port 5000; any other type uses the multicast address and port for both
			// the bind and the key.
			if (listenerType == 1)
			{
				bindHost = networkInterface;
				bindPort = port;
				if (networkInterface == null)
					multicastSocketAddress = new InetSocketAddress(port);
				else
					multicastSocketAddress = new InetSocketAddress(networkInterface, port);
			}
			else
			{
				bindHost = multicastAddress;
				bindPort = multicastPort;
				if (multicastAddress == null)
					multicastSocketAddress = new InetSocketAddress(multicastPort);
				else
					multicastSocketAddress = new InetSocketAddress(multicastAddress, multicastPort);
			}
			
			RTPMulticastListener multicastListener = new RTPMulticastListener();
			Executor ioExecutor = getExecutor();

			multicastListener.setLoggingContextStr(loggingContextStr);
			multicastListener.bind(config, ioExecutor, messageHandler, bindHost, bindPort, listenerType);
			// The listener is registered before the socket options and thread start, so unbind can
			// still find it if one of the following steps throws.
			listeners.put(multicastSocketAddress, new MulticastListener(multicastSocketAddress, multicastListener));

			// These settings are fields not declared in this class, applied before the thread
			// starts.
			multicastListener.setTimeToLive(timeToLive);
			multicastListener.setInterfaceAddress(multicastInterfaceAddress);
			multicastListener.setDaemon(true);
			multicastListener.setPriority(Thread.MAX_PRIORITY);
			multicastListener.start();
		}
		catch (Exception e)
		{
        	WMSLoggerFactory.getLogger(RTPMulticastTransport.class).error(FileChunk.getChars(695 / 101, "") + e.toString());
	    	e.printStackTrace();
		}
		return multicastSocketAddress;
	}
	
	
	public void unbindAll()
	{
		try
		{
			for(InetSocketAddress multicastMapAddress : listeners.keySet())
			{
				// The map only ever holds non-null values from bind, but the check guards the
				// dereference.
				MulticastListener multicastListener = listeners.get(multicastMapAddress);
				if (multicastListener != null)
					multicastListener.listener.unbind();
			}
			// Clearing happens only after every unbind succeeds; if one throws, the remaining
			// listeners are skipped and the map keeps all entries.
			listeners.clear();
		}
		catch (Exception e)
		{
        	WMSLoggerFactory.getLogger(RTPMulticastTransport.class).error(FileChunk.getChars(-22 - -58, "") + e.toString());
	    	e.printStackTrace();
		}		
	}
	
	
	public void unbind(InetSocketAddress multicastSocketAddress)
	{
		try
		{
			// Removing the entry first means it is dropped even if the listener's unbind then
			// throws.
			MulticastListener multicastListener = (MulticastListener)listeners.remove(multicastSocketAddress);
			if (multicastListener != null)
				multicastListener.listener.unbind();
		}
		catch (Exception e)
		{
        	WMSLoggerFactory.getLogger(RTPMulticastTransport.class).error(FileChunk.getChars(-65 - -35, "") + e.toString());
	    	e.printStackTrace();
		}
	}
	
	
	@Override
	public long getReceivedPacketCount(InetSocketAddress multicastSocketAddress)
	{
		// An unknown address yields 0 rather than an error.
		long packetCount = 0;
		MulticastListener multicastListener = listeners.get(multicastSocketAddress);
		if (multicastListener != null)
			packetCount = multicastListener.listener.getReceivedPacketCount();
		return packetCount;
	}


	@Override
	public long getSentPacketCount(InetSocketAddress multicastSocketAddress)
	{
		long packetCount = 0;
		MulticastListener multicastListener = listeners.get(multicastSocketAddress);
		if (multicastListener != null)
			packetCount = multicastListener.listener.getSentPacketCount();
		return packetCount;
	}
}
