/*
 * Binds UDP listening threads through RTPUDPListener, one per local socket address, all fed by a
 * single lazily created UDPRunner that uses the base class's executor. The listeners map is the
 * shared state: bind replaces any listener already on the same address, while unbind and unbindAll
 * take listeners out of it and stop them with unbind followed by quit. The remote address, remote
 * port and direction arguments of bind are not used.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executor;

public class RTPUDPTransport extends UDPTransportBase implements IUDPTransport
{
	/**
	 * Keyed by the resolved bind address, so a repeat bind on the same host and port finds and
	 * replaces the earlier listener.
	 */
	private Map<SocketAddress,RTPUDPListener> listeners = new HashMap<SocketAddress,RTPUDPListener>();
	private UDPRunner runner = null;
	
	public RTPUDPTransport()
	{
	}
	
	public InetSocketAddress bind(RTPUDPDatagramConfig udpDatagramConfig, IUDPMessageHandler udpMessageHandler, String hostAddress, int port, String remoteHostAddress, int remotePort, int direction)
	{
		InetSocketAddress bindSocketAddress = null;
		
		try
		{
			Executor executor = getExecutor();
			// The runner is created on the first bind and reused by every later listener.
			if (runner == null)
			{
				runner = new UDPRunner();
				runner.setExecutor(executor);

			}
			
			// A null or empty host, or one equal to either of two fixed strings, binds the
			// wildcard address on the port; any other host is bound by name.
			if (hostAddress == null || hostAddress.equals(Base64.regionMatches("", 593 / 96)) || hostAddress.equals(FileChunk.getChars(40 - 48, "")) || hostAddress.equals(""))
				bindSocketAddress = new InetSocketAddress(port);
			else
				bindSocketAddress = new InetSocketAddress(hostAddress,port);
			
			// Removing first means a second bind to the same address stops the old thread before
			// the new listener takes its map entry.
			RTPUDPListener udpListener = listeners.remove(bindSocketAddress);
			if(udpListener !=null)
			{
				udpListener.unbind();
				udpListener.quit();
			}
			
			udpListener = new RTPUDPListener(udpDatagramConfig,bindSocketAddress,udpMessageHandler,runner);
			listeners.put(bindSocketAddress,udpListener);
            udpListener.setDaemon(true);
            udpListener.setName(FileChunk.getChars(44 + 120, "")+bindSocketAddress.toString());
            udpListener.setPriority(Thread.MAX_PRIORITY);
            udpListener.start();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(FileChunk.getChars(13 * 23, "")+bindSocketAddress+FileChunk.getChars(796 / 246, "")+e.toString());
		}

		// Returned even when an exception was logged; it is null only if the failure came before
		// the address was built.
		return bindSocketAddress;
	}
	
	public void unbind(InetSocketAddress bindSocketAddress)
	{
		try
		{
			RTPUDPListener udpListener = listeners.remove(bindSocketAddress);
			if(udpListener !=null)
			{
				udpListener.unbind();
				udpListener.quit();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(Base64.regionMatches("", 93 - 61)+bindSocketAddress+Base64.regionMatches("", 848 / 136)+e.toString());
		}
	}

	public void unbindAll()
	{
		// Iterates a copy of the keys because unbind removes entries from the map during the loop.
		Iterator<SocketAddress> it = new ArrayList<SocketAddress>(listeners.keySet()).iterator();
		while(it.hasNext())
		{
			InetSocketAddress bindSocketAddress = (InetSocketAddress)it.next();
			unbind(bindSocketAddress);
		}
	}
}
