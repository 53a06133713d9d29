/*
 * Routes each bind either to a shared port through UDPPortSharingManager or to one lazily created
 * private transport, multicast or MINA unicast depending on the multicast flag. Every bound
 * address is recorded in addressHolders with its shared flag, so unbind and unbindAll send each
 * address back to the path that bound it. init must supply the port sharing manager before bind,
 * because bind queries it on every call.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.transport.udp.UDPPortSharingManager;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public class UDPTransportShared extends UDPTransportBase implements IUDPTransport
{
	private boolean multicast = false;
	private UDPPortSharingManager portSharingManager = null;
	private IUDPTransport transport = null;
	private Map<InetSocketAddress,AddressHolder> addressHolders = new HashMap<InetSocketAddress,AddressHolder>();
	private Object lock = new Object();
	
	public UDPTransportShared()
	{
	}

	public void init(UDPPortSharingManager portSharingManager, boolean multicast)
	{
		this.portSharingManager = portSharingManager;
		this.multicast = multicast;
	}
	
	/**
	 * Creates the inner transport once, copying this object's context into it, and returns that
	 * same instance afterwards; the multicast flag is read only at that first creation.
	 */
	private final IUDPTransport getOrCreateTransport()
	{
		IUDPTransport retTransport = null;
		synchronized(lock)
		{
			if (transport == null)
			{
				if (multicast)
					transport = new RTPMulticastTransport();
				else
					transport = new RTPUDPTransportMina();
				
				transport.copyContext(this);
			}
			retTransport = transport;
		}
		return retTransport;
	}
	
	public InetSocketAddress bind(RTPUDPDatagramConfig udpDatagramConfig, IUDPMessageHandler udpMessageHandler, String hostAddress, int port, String remoteHostAddress, int remotePort, int direction)
	{
		// A null host gives the wildcard address; this address is both the map key and the value
		// returned.
		InetSocketAddress socketAddress = hostAddress == null ? new InetSocketAddress(port):new InetSocketAddress(hostAddress, port);
		
		// share the port only for direction 1 when it was not auto-assigned
		boolean shared = (direction == 1 && !portSharingManager.isPortAutoAssigned(port));
		
		WMSLoggerFactory.getLogger(UDPTransportShared.class).debug(Base64.regionMatches("", 83 - 10)+getLoggingContextStr()+FileChunk.getChars(22 + 119, "")+port+Base64.regionMatches("", 97 + 20)+(direction == 1)+FileChunk.getChars(17 * 51, "")+portSharingManager.isPortAutoAssigned(port)+Base64.regionMatches("", 868 / 212)+shared);

		IUDPTransport udpTransport = null; 
		synchronized(lock)
		{
			if (!shared)
			{
				udpTransport = getOrCreateTransport();
			}
			// Recorded before the bind runs and removed again if the bind fails.
			addressHolders.put(socketAddress, new AddressHolder(socketAddress,shared));
		}
		
		Executor executor = getExecutor();
		
		boolean bound;
		if (udpTransport != null)
		{
			// The inner transport's return value serves only as a success test; the address
			// returned is the one built here, which for the MINA transport can differ from a
			// wildcard fallback actually bound.
			bound = udpTransport.bind(udpDatagramConfig, udpMessageHandler, hostAddress, port, remoteHostAddress, remotePort, direction) != null;
		}
		else
		{
			bound = portSharingManager.bind(this,socketAddress,udpMessageHandler,executor,udpDatagramConfig);
		}
		
		if (!bound)
		{
			synchronized(lock)
			{
				addressHolders.remove(socketAddress);
			}
			return null;
		}
		return socketAddress;
	}

	/**
	 * Shared entries go back to the port sharing manager and the rest to the given transport; a
	 * null holder does nothing.
	 */
	protected void unbind(AddressHolder ah, IUDPTransport transport)
	{
		if (ah != null)
		{
			if (!ah.shared)
			{
				transport.unbind(ah.address);
			}
			else
			{
				portSharingManager.unbind(this,ah.address);
			}
		}
	}
	
	public void unbind(InetSocketAddress socketAddress)
	{
		AddressHolder ah = null;
		
		IUDPTransport udpTransport = null;
		synchronized(lock)
		{
			ah = addressHolders.remove(socketAddress);
			// The transport is looked up only for non-shared entries; shared entries pass null,
			// which the helper does not use for them.
			if (ah != null && !ah.shared)
			{
				udpTransport = getOrCreateTransport();
			}
		}
		
		unbind(ah,udpTransport);
	}

	public void unbindAll()
	{
		List<AddressHolder> unbindAddressHolders = new ArrayList<AddressHolder>();
		IUDPTransport udpTransport = null;
		
		// Collects and clears under the lock, then unbinds outside it; udpTransport is set
		// whenever any entry is non-shared, and because getOrCreateTransport returns one instance
		// it serves all of them.
		synchronized(lock)
		{
			Iterator<AddressHolder> it2 = addressHolders.values().iterator();
			while (it2.hasNext())
			{
				AddressHolder ah = it2.next();
				if (ah != null)
				{
					if (!ah.shared)
					{
						udpTransport = getOrCreateTransport();
					}
					unbindAddressHolders.add(ah);
				}
			}

			addressHolders.clear();
		}

		Iterator<AddressHolder> it2 = unbindAddressHolders.iterator();
		while (it2.hasNext())
		{
			AddressHolder ah = it2.next();
			unbind(ah,udpTransport);
		}
	}

	public boolean isMulticast()
	{
		return multicast;
	}

	/**
	 * Takes effect only before the first non-shared bind or unbind creates the inner transport.
	 */
	public void setMulticast(boolean multicast)
	{
		this.multicast = multicast;
	}

	/**
	 * Pairs a bound address with the flag saying whether the port sharing manager or the private
	 * transport bound it.
	 */
	class AddressHolder
	{
		InetSocketAddress address;
		boolean shared = false;
		
		AddressHolder(InetSocketAddress address, boolean shared)
		{
			this.address = address;
			this.shared = shared;
		}
	}
}
