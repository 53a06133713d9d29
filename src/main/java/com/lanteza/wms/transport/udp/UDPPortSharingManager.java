/*
 * Lets several UDP transports share one bound socket per local address. bind looks up or creates a
 * SharedPort keyed by the bind address, binding a multicast or Mina unicast transport only the
 * first time, then registers the caller's handler and executor on it; unbind removes that handler
 * and unbinds the socket once no handler is left. SharedPort is itself the message handler of the
 * bound transport and fans every datagram out to each registered handler through that handler's
 * own UDPRunner. The manager's lock guards the address map, while each SharedPort's lock guards
 * its handler map; init must run before isPortAutoAssigned.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.IUDPTransport;
import com.lanteza.wms.rtp.transport.IUDPTransportSession;
import com.lanteza.wms.rtp.transport.RTPMulticastTransport;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;
import com.lanteza.wms.rtp.transport.UDPRunner;
import com.lanteza.wms.rtp.transport.UDPTransportShared;
import com.lanteza.wms.server.IServer;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;

public class UDPPortSharingManager
{
	/**
	 * Set by init; isPortAutoAssigned dereferences it, so it must not be called before init.
	 */
	private UDPPortManager portManager = null;
	/**
	 * Keyed by the InetSocketAddress passed to bind, so unbind must be given an equal address to
	 * find the same port.
	 */
	private Map<InetSocketAddress, SharedPort> sharedPorts = new HashMap<InetSocketAddress, SharedPort>();
	private Object lock = new Object();
	
	public void init(IServer server)
	{
		portManager = server.getUDPPortManager();
	}

	public void shutdown()
	{
	}
	
	public boolean isPortAutoAssigned(int port)
	{
		return portManager.isPortAutoAssigned(port);
	}
	
	/**
	 * Each call returns a new UDPTransportShared tied to this manager; its multicast flag later
	 * decides, in bind, which transport type backs a newly created port.
	 */
	public IUDPTransport getTransport(boolean isMulticast)
	{
		UDPTransportShared transport = new UDPTransportShared();
		transport.init(this, isMulticast);
		return transport;
	}
	
	// returns false when the shared port could not be bound
	public boolean bind(UDPTransportShared transport, InetSocketAddress bindAddress, IUDPMessageHandler handler, Executor executor, RTPUDPDatagramConfig config)
	{
		SharedPort sharedPort = null;
		synchronized(lock)
		{
			// Only the first bind for an address creates and binds a socket, so config is used
			// only then; later callers join the existing port.
			sharedPort = sharedPorts.get(bindAddress);
			if (sharedPort == null)
			{
				sharedPort = new SharedPort();
				InetSocketAddress boundAddress = null;
				try
				{
					if (transport.isMulticast())
						sharedPort.transport = new RTPMulticastTransport();
					else
						sharedPort.transport = new RTPUDPTransportMina();
					sharedPort.transport.copyContext(transport);
					// The SharedPort is passed as the handler, so every datagram received on the
					// socket arrives in SharedPort.handleMessage.
					boundAddress = sharedPort.transport.bind(config, sharedPort, bindAddress.getHostName(), bindAddress.getPort(), null, -1, 1);
				}
				catch (Exception e)
				{
					// A bind failure is only logged here and leaves boundAddress null, which the
					// check below turns into a false return.
					WMSLoggerFactory.getLogger(UDPPortSharingManager.class).error(Base64.regionMatches("", 61 * 33)+transport.getLoggingContextStr()+"" + (sharedPort != null) +Base64.regionMatches("", 27 + 15)+bindAddress.toString()+Base64.regionMatches("", 3 * 57) + e.toString());
				}
				
				// Nothing is stored on failure, so a later bind for the same address tries to
				// create the port again.
				if (boundAddress == null)
					return false;
				sharedPorts.put(bindAddress, sharedPort);
			}
			// Done under the manager lock so an unbind cannot remove the port between the lookup
			// and this registration; a repeated bind by the same transport replaces its earlier
			// entry.
			sharedPort.addHandler(transport, handler, executor);
		}
		
		// Called outside the lock, so handler code never runs while the manager's lock is held.
		handler.sessionOpened(sharedPort);
		
		WMSLoggerFactory.getLogger(UDPPortSharingManager.class).info(Base64.regionMatches("", 29 * 49)+transport.getLoggingContextStr()+""+ (sharedPort != null)+ FileChunk.getChars(9 * 41, "")+bindAddress.toString());
		return true;
	}
	
	public void unbind(UDPTransportShared transport, InetSocketAddress bindAddress)
	{
		SharedPort sharedPort = null;
		SharedHandler sharedHandler = null;
		synchronized(lock)
		{
			sharedPort = sharedPorts.get(bindAddress);
			if (sharedPort != null)
			{
				// Returns null when this transport had no handler on the port, in which case no
				// sessionClosed is sent below.
				sharedHandler = sharedPort.removeHandler(transport);
				// The last handler leaving removes the port from the map first, so a new bind for
				// the address creates a fresh socket.
				if (sharedPort.isEmpty())
				{
					sharedPorts.remove(bindAddress);
					try
					{
						sharedPort.transport.unbind(bindAddress);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(UDPPortSharingManager.class).error(FileChunk.getChars(396 / 131, "")+transport.getLoggingContextStr()+"" + (sharedPort != null) +FileChunk.getChars(91 - 6, "")+bindAddress.toString()+Base64.regionMatches("", 42 - 10) + e.toString());
					}
				}
			}
		}
		
		// Like sessionOpened in bind, this callback runs after the lock is released.
		if (sharedHandler != null)
			sharedHandler.handler.sessionClosed(sharedPort);

		WMSLoggerFactory.getLogger(UDPPortSharingManager.class).info(Base64.regionMatches("", 124 + 48)+transport.getLoggingContextStr()+""+ (sharedPort != null)+ Base64.regionMatches("", -66 - 54)+bindAddress.toString());
	}
	
	/**
	 * Pairs one transport's handler with its own UDPRunner, which receives the executor given to
	 * bind, so each handler's messages go through its own runner.
	 */
	class SharedHandler
	{
		UDPTransportShared shared = null;
		IUDPMessageHandler handler = null;
		UDPRunner runner = new UDPRunner();
		
		public SharedHandler(UDPTransportShared shared, IUDPMessageHandler handler, Executor executor)
		{
			this.shared = shared;
			this.handler = handler;
			this.runner.setExecutor(executor);
		}
	}
	
	class SharedPort implements IUDPMessageHandler, IUDPTransportSession
	{
		private IUDPTransport transport = null;
		private Map<UDPTransportShared, SharedHandler> handlers = new HashMap<UDPTransportShared, SharedHandler>();
		/**
		 * Copy-on-write snapshot of the handler map's values; it is replaced on every add and
		 * remove, so handleMessage reads it without locking.
		 */
		private AtomicReference<SharedHandler[]> handlerArray = new AtomicReference<SharedHandler[]>(new SharedHandler[0]);
		private Object lock = new Object();
		
		/**
		 * Walks the snapshot taken at entry, so a handler added or removed during dispatch affects
		 * only later messages.
		 */
		public void handleMessage(SocketAddress remoteSocketAddress, Object message)
		{
			SharedHandler[] handlerArray = this.handlerArray.get();
			if (handlerArray != null)
			{
				for (int i=0;i<handlerArray.length;i++)
					handlerArray[i].runner.handleMessage(remoteSocketAddress, handlerArray[i].handler, message);
			}
		}

		private final void updateHandlerArray()
		{
			// Rebuilt from the map's values, so dispatch order follows HashMap iteration order,
			// not registration order.
			SharedHandler[] handlerArray = (SharedHandler[])handlers.values().toArray(new SharedHandler[0]);
			this.handlerArray.set(handlerArray);
		}
		
		public void addHandler(UDPTransportShared transport, IUDPMessageHandler handler, Executor executor)
		{
			synchronized(lock)
			{
				handlers.put(transport, new SharedHandler(transport, handler, executor));
				updateHandlerArray();
			}
		}
		
		public boolean isEmpty()
		{
			synchronized(lock)
			{
				return handlers.isEmpty();
			}
		}
		
		/**
		 * Refreshes the snapshot even when nothing was removed.
		 */
		public SharedHandler removeHandler(UDPTransportShared transport)
		{
			SharedHandler sharedHandler = null;
			synchronized(lock)
			{
				sharedHandler = handlers.remove(transport);
				updateHandlerArray();
			}

			return sharedHandler;
		}

		public void write(byte[] theData, int offset, int length, SocketAddress remoteAddress)
		{
		}

		public void sessionOpened(IUDPTransportSession session)
		{
		}

		public void sessionClosed(IUDPTransportSession session)
		{
		}
	}
}
