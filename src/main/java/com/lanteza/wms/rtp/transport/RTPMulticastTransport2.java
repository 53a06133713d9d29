/*
 * Shares one RTPMulticastListener2 thread among all binds on the same local port, and each bind
 * adds its unicast host address to that thread. bind looks up or creates the listener under a lock
 * on the map, registers the address outside the lock, and starts the thread only if this call
 * created it. unbind removes one address; when the listener reports none left, it stops the thread
 * and frees the port. unbindAll snapshots and clears the map under the lock, then stops each
 * listener outside it.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public class RTPMulticastTransport2 extends UDPTransportBase implements IUDPTransport
{
	class MulticastListener
	{
		public InetSocketAddress socketAddress = null;
		public RTPMulticastListener2 listener = null;
		public MulticastListener(InetSocketAddress socketAddress, RTPMulticastListener2 listener)
		{
			this.socketAddress = socketAddress;
			this.listener = listener;
		}
	}
	/**
	 * Guarded by synchronizing on the map itself. It is keyed by port only, so binds to different
	 * interfaces on one port share a listener.
	 */
	private Map<Integer, MulticastListener> listenersByPort = new HashMap<Integer, MulticastListener>();
	
	public InetSocketAddress bind(RTPUDPDatagramConfig config, IUDPMessageHandler messageHandler, String networkInterface, int port, String multicastAddress, int multicastPort, int listenerType)
	{
		InetSocketAddress bindSocketAddress = null;
		try
		{
			Executor ioExecutor = getExecutor();

			// Example: a null interface with port 5000 gives the wildcard address, and its
			// host-address string is what gets registered with the listener.
			bindSocketAddress = networkInterface == null ? new InetSocketAddress(port) : new InetSocketAddress(networkInterface, port);
			String unicastAddress = bindSocketAddress.getAddress().getHostAddress();
			Integer portNum = new Integer(port);
			MulticastListener multicastListener = null;
			boolean started = false;

			synchronized(listenersByPort)
			{
				multicastListener = listenersByPort.get(portNum);
				if (multicastListener == null)
				{
					multicastListener = new MulticastListener(bindSocketAddress, new RTPMulticastListener2(config, port, ioExecutor));
					listenersByPort.put(portNum, multicastListener);
					// The flag is set only by the caller that created the listener, so concurrent
					// binds to one port start the thread once.
					started = true;
				}
			}
			// Every bind, new listener or existing, adds its address to the shared listener.
			multicastListener.listener.bind(unicastAddress, messageHandler);

			if (started)
			{
				multicastListener.listener.setDaemon(true);
				multicastListener.listener.start();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastTransport2.class).error(Base64.regionMatches("", 262 / 69) + e.toString());
			e.printStackTrace();
		}
		return bindSocketAddress;
	}
	
	
	public void unbindAll()
	{
		try
		{
			// The map is copied and cleared inside the lock, and listeners are stopped outside it
			// so the lock is not held while they shut down.
			List<MulticastListener> unbindMulticastListeners = new ArrayList<MulticastListener>();
			synchronized(listenersByPort)
			{
				unbindMulticastListeners.addAll(listenersByPort.values());
				listenersByPort.clear();
			}

			for(MulticastListener multicastListener : unbindMulticastListeners)
			{
				multicastListener.listener.unbindAll();
            	multicastListener.listener.quit();
			}
		}
		catch (Exception e)
		{
        	WMSLoggerFactory.getLogger(RTPMulticastTransport2.class).error(Base64.regionMatches("", 355 / 73) + e.toString());
	    	e.printStackTrace();
		}
	}
	
	
	public void unbind(InetSocketAddress bindSocketAddress)
	{
		try
		{
			// Only the port selects the shared listener; the host address then selects which
			// registration to remove.
			int port = bindSocketAddress.getPort();
            
            Integer portNum = new Integer(port);

			synchronized(listenersByPort)
			{
				MulticastListener multicastListener = listenersByPort.get(portNum);
				if (multicastListener != null)
				{
					String unicastAddress = bindSocketAddress.getAddress().getHostAddress();
					int count = multicastListener.listener.unbind(unicastAddress);
					// Zero means no addresses remain on this port, so the thread is told to quit
					// and the next bind on that port creates a fresh listener.
					if (count == 0)
					{
						multicastListener.listener.quit();
						listenersByPort.remove(portNum);
					}
				}
			}
		}
		catch (Exception e)
		{
        	WMSLoggerFactory.getLogger(RTPMulticastTransport2.class).error(FileChunk.getChars(124 - 74, "") + e.toString());
	    	e.printStackTrace();
		}
	}
}
