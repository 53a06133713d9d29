/*
 * Binds UDP endpoints through Apache MINA datagram acceptors or connectors and tracks each
 * successful bind in acceptorHolders, keyed by the requested address. bind first reserves the
 * address with acquireSocketAddress under the base class's socket lock, falls back to the wildcard
 * address when a named host cannot be bound locally, then either connects (direction 2) or binds
 * an acceptor, adding an ExecutorFilter over the shared executor to the filter chain. A failure
 * after reservation releases the address again and returns null. unbind and unbindAll reverse
 * this: release the address, unbind any acceptor, stop the handler and close its active sessions.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executor;

import org.apache.mina.common.IoSession;
import org.apache.mina.common.IoSessionConfig;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.executor.ExecutorExecutor;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.DatagramAcceptor;
import org.apache.mina.transport.socket.nio.DatagramAcceptorConfig;
import org.apache.mina.transport.socket.nio.DatagramConnector;
import org.apache.mina.transport.socket.nio.DatagramConnectorConfig;
import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

public class RTPUDPTransportMina extends UDPTransportBase implements IUDPTransport
{
	/**
	 * Keys are the address requested in bind, while each holder keeps the address actually bound;
	 * the two differ when the wildcard fallback was used.
	 */
	Map<InetSocketAddress,AcceptorHolder> acceptorHolders = new HashMap<InetSocketAddress,AcceptorHolder>();

	/**
	 * Probes whether the address can be bound locally by opening and at once closing a
	 * DatagramSocket on it; any exception, such as the address being in use or not local, yields
	 * false.
	 */
	private final boolean isAddressAvailable(InetSocketAddress bindSocketAddress)
	{
		boolean avail = false;
		DatagramSocket testSocket = null;

		try
		{
			testSocket = new DatagramSocket(bindSocketAddress);
			avail = true;
		}
		catch (Exception e)
		{
		}

		try
		{
			if (testSocket != null)
				testSocket.close();
			testSocket = null;
		}
		catch (Exception e2)
		{
		}

		return avail;

	}
	
	public InetSocketAddress bind(RTPUDPDatagramConfig udpDatagramConfig, IUDPMessageHandler udpMessageHandler, String hostAddress, int port, String remoteHostAddress, int remotePort, int direction)
	{
		InetSocketAddress bindAddress = null;
		// Only a null host selects the wildcard address here; an empty string is passed to
		// InetSocketAddress as a host name.
		if (hostAddress == null)
			bindAddress = new InetSocketAddress(port);
		else
			bindAddress = new InetSocketAddress(hostAddress,port);

		boolean isContextRegistered = false;
		InetSocketAddress actualBindSocketAddress = bindAddress;
		
		synchronized(getSocketLock())
		{
			// Reservation and the availability probe run together under the socket lock, against
			// other binds that take the same lock; when the reservation is refused, only a warning
			// is logged and bind returns null.
			isContextRegistered = acquireSocketAddress(bindAddress);
			if (!isContextRegistered)
			{
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(Base64.regionMatches("", 465 / 137)+loggingContextStr+FileChunk.getChars(17 * 57, "")+bindAddress.toString());
			}
			else
			{
				// Example: a host address not assigned to this machine at port 5000 fails the
				// probe, so the socket is bound to the wildcard address on port 5000 while the map
				// and the return value keep the requested address.
				if (hostAddress != null && !isAddressAvailable(bindAddress))
				{
					// The IP address cannot be bound to on this system
					actualBindSocketAddress = new InetSocketAddress(port);
				}
			}
		}
		
		if (isContextRegistered)
		{
			Executor executor = getExecutor();
			
			boolean bBound = false;
			try
			{
				// Direction 2 connects outward through a round-robin connector; every other
				// direction value binds a listening acceptor.
				if(direction == 2)
				{
					InetSocketAddress connectSocketAddress = null;
					// With a remote port of zero or less the connect address stays null; a null
					// remote host with a positive port gives a wildcard remote address.
					if (remotePort > 0)
					{
						if (remoteHostAddress == null)
							connectSocketAddress = new InetSocketAddress(remotePort);
						else
							connectSocketAddress = new InetSocketAddress(remoteHostAddress,remotePort);
					}
					
					DatagramConnectorConfig udpConnectConfig = new DatagramConnectorConfig();
					UDPTransportUnicastConnector udpConnector = rtpContext.getUDPTransportManager().getNextConnector();
					// The MANUAL thread model leaves threading to the ExecutorFilter added next,
					// which hands events to the base class's executor.
					udpConnectConfig.setThreadModel(ThreadModel.MANUAL);
					udpConnectConfig.getFilterChain().addLast(FileChunk.getChars(-25 - -7, ""),new ExecutorFilter(new ExecutorExecutor(executor)));
					// Sessions are recycled through the recycler owned by the chosen connector,
					// which other binds drawing the same connector also use.
					udpConnectConfig.setSessionRecycler(udpConnector.getRecycler());
					IoSessionConfig sessionConfig = udpConnectConfig.getSessionConfig();
					if (udpDatagramConfig != null && sessionConfig instanceof DatagramSessionConfig)
						udpDatagramConfig.configureSessionConfig((DatagramSessionConfig)sessionConfig);

					RTPUDPHandler udpHandlerAdapter = new RTPUDPHandler(udpMessageHandler, actualBindSocketAddress, rtpContext);
					DatagramConnector udpConnect = udpConnector.getConnector();
					
					boolean isConnected = false;
					String conexp = Base64.regionMatches("", -29 - 12);
					try
					{
						// getSession waits for the connect to finish and throws if it failed,
						// which is what decides isConnected.
						udpConnect.connect(connectSocketAddress, actualBindSocketAddress, udpHandlerAdapter, udpConnectConfig).getSession();
						isConnected = true;
					}
					catch (Exception e)
					{
						conexp = e.toString();
						isConnected = false;
					}
					
					if (isConnected)
					{
						WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.regionMatches("", 359 / 87)+loggingContextStr+FileChunk.getChars(333 / 58, "")+actualBindSocketAddress.toString()+FileChunk.getChars(699 / 126, "")+(connectSocketAddress == null ? Base64.regionMatches("", 84 - 71) : connectSocketAddress.toString()));
					}
					else
					{
						WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(FileChunk.getChars(11 * 5, "")+loggingContextStr+Base64.regionMatches("", -56 - -20)+actualBindSocketAddress.toString()+Base64.regionMatches("", 7 * 49)+conexp);
					}
					bBound = isConnected;
					if (bBound)
						synchronized(acceptorHolders)
						{
							// A connector holder has no acceptor, so unbind skips the acceptor
							// step for it.
							acceptorHolders.put(bindAddress, new AcceptorHolder(udpHandlerAdapter,null,direction,actualBindSocketAddress));
						}
				}
				else
				{
					DatagramAcceptorConfig udpBindConfig = new DatagramAcceptorConfig();
					UDPTransportUnicastAcceptor udpAcceptor = rtpContext.getUDPTransportManager().getNextAcceptor();
					udpBindConfig.setThreadModel(ThreadModel.MANUAL);
					udpBindConfig.getFilterChain().addLast(FileChunk.getChars(860 / 183, ""),new ExecutorFilter(new ExecutorExecutor(executor)));
					// Keeps sessions open when the acceptor unbinds; unbind closes the handler's
					// active sessions itself afterwards.
					udpBindConfig.setDisconnectOnUnbind(false);
					udpBindConfig.setSessionRecycler(udpAcceptor.getRecycler());
			        IoSessionConfig sessionConfig = udpBindConfig.getSessionConfig();
					if (udpDatagramConfig != null && sessionConfig instanceof DatagramSessionConfig)
						udpDatagramConfig.configureSessionConfig((DatagramSessionConfig)sessionConfig);
					
					RTPUDPHandler udpHandlerAdapter = new RTPUDPHandler(udpMessageHandler, actualBindSocketAddress, rtpContext);
			        DatagramAcceptor udpBind = udpAcceptor.getAcceptor();
			        // bind address
					boolean isBound = false;
					String bindexp = FileChunk.getChars(449 / 139, "");
			        try
			        {
				        udpBind.bind(actualBindSocketAddress,udpHandlerAdapter,udpBindConfig);
				        isBound = true;
			        }
			        catch(Exception e)
			        {
			        	bindexp = e.toString();
			        	isBound = false;
			        }
			        
					if (isBound)
					{
						WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.getChars(386 / 66, "")+loggingContextStr+FileChunk.getChars(501 / 112, "")+actualBindSocketAddress.toString());
					}
					else
					{
						WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(FileChunk.getChars(838 / 144, "")+loggingContextStr+Base64.regionMatches("", 28 + 57)+actualBindSocketAddress.toString()+Base64.regionMatches("", 445 / 124)+bindexp);
					}
					bBound = isBound;
					if (bBound)
						synchronized(acceptorHolders)
						{
							acceptorHolders.put(bindAddress, new AcceptorHolder(udpHandlerAdapter,udpBind,direction,actualBindSocketAddress));
						}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(Base64.regionMatches("", 37 * 13)+loggingContextStr+FileChunk.getChars(29 * 31, "")+e.toString());
				e.printStackTrace();
			}

			// Reached on any failure after the address was reserved, so the reservation is
			// released and the caller gets null.
			if (!bBound && bindAddress != null)
			{
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.regionMatches("", 313 / 53)+loggingContextStr+FileChunk.getChars(29 * 45, "")+bindAddress.toString());
				releaseSocketAddress(bindAddress);
				bindAddress = null;
			}
		}
		else
		{
			bindAddress = null;
		}
		
		return bindAddress;
	}

	/**
	 * Moves every holder out of the map under its lock, then tears each one down outside the lock;
	 * exceptions from one holder's teardown are swallowed so the remaining holders still run.
	 */
	public void unbindAll()
	{
		try
		{
			Map<InetSocketAddress,AcceptorHolder> unbindHolders = new HashMap<InetSocketAddress,AcceptorHolder>();
			
			synchronized(acceptorHolders)
			{
				unbindHolders.putAll(acceptorHolders);
				acceptorHolders.clear();
			}

			Iterator<InetSocketAddress> it = unbindHolders.keySet().iterator();
			while(it.hasNext())
			{			
				InetSocketAddress bindAddress = (InetSocketAddress)it.next();
				AcceptorHolder ah = unbindHolders.get(bindAddress);
				if(ah != null)
				{		
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.regionMatches("", 27 - -17)+loggingContextStr+Base64.regionMatches("", 821 / 184)+bindAddress.toString());
					// Released before the acceptor unbinds, so the address can be reserved again
					// even if the teardown below throws.
					releaseSocketAddress(bindAddress);
					try
					{
						if (ah.acceptor != null)
							ah.acceptor.unbind(ah.bindAddress);
						ah.handlerAdapter.unbind();
						Iterator<IoSession> sessions = ah.handlerAdapter.getActiveSessions().iterator();
						while(sessions.hasNext())
						{
							sessions.next().close();
						}
					}
					catch (Exception e1)
					{
					}
				}
			}
		}
		catch (Exception e2)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(Base64.regionMatches("", 1496 / 215)+loggingContextStr+Base64.regionMatches("", 383 / 77)+e2.toString());
			e2.printStackTrace();
		}
	}
	
	/**
	 * Returns 0 when nothing is bound at the address; the key must be the address requested in
	 * bind, not the fallback actually bound.
	 */
	@Override
	public long getReceivedPacketCount(InetSocketAddress bindSocketAddress)
	{
		long packetCount = 0;
		
		AcceptorHolder ah = acceptorHolders.get(bindSocketAddress);
		if(ah != null)
		{		
			packetCount = ah.handlerAdapter.getReceivedPacketCount();
		}
		
		return packetCount;
	}

	@Override
	public long getSentPacketCount(InetSocketAddress bindSocketAddress)
	{
		long packetCount = 0;
		
		AcceptorHolder ah = acceptorHolders.get(bindSocketAddress);
		if(ah != null)
		{		
			packetCount = ah.handlerAdapter.getSentPacketCount();
		}
		
		return packetCount;
	}

	/**
	 * Removes the holder under the map lock, logs its sent and received packet counts, then
	 * releases the address, unbinds any acceptor at the actually bound address, stops the handler
	 * and closes its sessions; an address not in the map does nothing.
	 */
	public void unbind(InetSocketAddress bindSocketAddress)
	{
		try
		{
			AcceptorHolder ah = null;
			
			synchronized(acceptorHolders)
			{
				ah = acceptorHolders.remove(bindSocketAddress);
			}

			if(ah != null)
			{		
				long receivedPacketCount = ah.handlerAdapter.getReceivedPacketCount();
				long sentPacketCount = ah.handlerAdapter.getSentPacketCount();
				
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.regionMatches("", 110 - 97)+loggingContextStr+Base64.regionMatches("", 598 / 189)+bindSocketAddress.toString()+Base64.regionMatches("", 363 / 52)+sentPacketCount+FileChunk.getChars(51 - -61, "")+receivedPacketCount);
				releaseSocketAddress(bindSocketAddress);
				try
				{
					if (ah.acceptor != null)
						ah.acceptor.unbind(ah.bindAddress);
					ah.handlerAdapter.unbind();
					Iterator<IoSession> sessions = ah.handlerAdapter.getActiveSessions().iterator();
					while(sessions.hasNext())
					{
						sessions.next().close();
					}
				}
				catch (Exception e1)
				{
				}
			}
		}
		catch (Exception e2)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(Base64.regionMatches("", 3 - -43)+loggingContextStr+Base64.regionMatches("", 23 * 25)+e2.toString());
			e2.printStackTrace();
		}
	}
	
	/**
	 * Per-bind record: the handler that counts packets and tracks sessions, the acceptor (null for
	 * a connector), the direction, and the address the socket actually used.
	 */
	class AcceptorHolder
	{
		public RTPUDPHandler handlerAdapter = null;
		public DatagramAcceptor acceptor = null;
		public int direction = 0;
		public InetSocketAddress bindAddress = null;

		public AcceptorHolder(RTPUDPHandler handlerAdapter, DatagramAcceptor acceptor, int direction, InetSocketAddress bindAddress)
		{
			this.acceptor = acceptor;
			this.handlerAdapter = handlerAdapter;
			this.direction = direction;
			this.bindAddress = bindAddress;
		}
	}
	
}
