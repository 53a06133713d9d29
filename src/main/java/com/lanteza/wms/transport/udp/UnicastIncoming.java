/*
 * Binds incoming unicast UDP ports, spreading them over a fixed-size pool of Mina
 * DatagramAcceptors. init sizes the pool and takes the executor from the vhost's transport thread
 * pool; bind picks an acceptor with selectConnector, binds the address with an ExecutorFilter on
 * that executor and wraps the caller's handler in an RTPUDPHandler; unbind undoes the bookkeeping
 * and unbinds the address. The acceptor slots, connection list, per-acceptor counts and total
 * count are all changed only under lock.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPHandler;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.apache.mina.common.IoSessionConfig;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.executor.ExecutorExecutor;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.DatagramAcceptor;
import org.apache.mina.transport.socket.nio.DatagramAcceptorConfig;
import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

public class UnicastIncoming implements IUDPTransportIncoming
{
	/**
	 * Mutable and shared by all instances: an acceptor holding fewer ports than this is filled
	 * before any load spreading happens.
	 */
	public static int MINCONNECTIONS = 20;
	
	private IVHost vhost = null;
	private int connectorLimit = -1;
	private ConnectorHolder[] connectors = null;
	private List<UnicastIncomingConnection> connections = new ArrayList<UnicastIncomingConnection>();
	private Object lock = new Object();
	private Executor executor = null;
	
	private long connectionCount = 0;
	
	public UnicastIncoming()
	{
	}
	
	public void init(int connectorLimit, IVHost vhost)
	{
		this.connectorLimit = connectorLimit;
		// init must precede bind; a limit of 0 gives an empty pool, so connectors[0] in bind
		// throws, which bind's outer catch logs before returning null.
		connectors = new ConnectorHolder[this.connectorLimit];
		this.vhost = vhost;
		this.executor = this.vhost.getTransportThreadPool().getExecutor();
	}

	/**
	 * Scans slots in order, lazily creating an acceptor in the first empty slot, taking the first
	 * one below MINCONNECTIONS, or else the least loaded with ties to the lowest index. With
	 * MINCONNECTIONS 20, slot 0 fills to 20 before slot 1 is created; with a full pool at counts
	 * 20, 25, 22, slot 0 is chosen.
	 */
	private final int selectConnector()
	{
		int minIndex = 0;
		int minCount = Integer.MAX_VALUE;
		for(int i=0;i<connectors.length;i++)
		{
			if (connectors[i] == null)
			{
				connectors[i] = new ConnectorHolder(new DatagramAcceptor(executor));
				minIndex = i;
				break;				
			}
			else
			{
				if (connectors[i].count < MINCONNECTIONS)
				{
					minIndex = i;
					break;
				}
				else if (connectors[i].count < minCount)
				{
					minCount = connectors[i].count;
					minIndex = i;
				}
			}
		}
		
		return minIndex;
	}
	
	public IUDPTransportIncomingConnection bind(RTPUDPDatagramConfig configurator, IUDPMessageHandler handler, String localAddress, int localPort)
	{
		UnicastIncomingConnection conn = null;
		
		try
		{
			synchronized(lock)
			{
				int selectedConnectorIndex = selectConnector();
				ConnectorHolder connHolder = connectors[selectedConnectorIndex];
				
				InetSocketAddress bindAddress = null;
				// A null local address binds the wildcard address on the given port.
				if (localAddress == null)
					bindAddress = new InetSocketAddress(localPort);
				else
					bindAddress = new InetSocketAddress(localAddress, localPort);

				DatagramAcceptorConfig dac = new DatagramAcceptorConfig();
				// MANUAL thread model plus the ExecutorFilter makes Mina events run on the vhost's
				// transport executor.
				dac.setThreadModel(ThreadModel.MANUAL); 
				dac.getFilterChain().addLast(Base64.regionMatches("", 45 * 45), new ExecutorFilter(new ExecutorExecutor(this.executor)));

				IoSessionConfig config = dac.getSessionConfig();
				if (configurator != null && config instanceof DatagramSessionConfig)
					configurator.configureSessionConfig((DatagramSessionConfig)config);			

				RTPUDPHandler handlerAdapter = new RTPUDPHandler(handler, bindAddress, null);				
				
				boolean binded = false;
				String error = Base64.regionMatches("", -5 - 36);
				
				try
				{
					connHolder.acceptor.bind(bindAddress, handlerAdapter, dac);
					binded = true;
				}
				catch(Exception e)
				{
					error = e.toString();
				}
				
				// getAddress is null only for an unresolved host name, so a failed bind on a
				// resolved address is retried once on the wildcard address at the same port.
				if (!binded && bindAddress.getAddress() != null)
				{
					bindAddress = new InetSocketAddress(bindAddress.getPort());
					
					// A new adapter is built so it carries the address actually bound.
					handlerAdapter = new RTPUDPHandler(handler, bindAddress, null);				
					try
					{
						connHolder.acceptor.bind(bindAddress, handlerAdapter, dac);
						binded = true;
					}
					catch(Exception e)
					{
						error = e.toString();
					}
				}
				
				if (binded)
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.regionMatches("", 364 / 105) + bindAddress.toString());
				else
				{
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(Base64.regionMatches("", 877 / 229) + bindAddress.toString() + FileChunk.getChars(59 * 45, "") +error);
					// Returns before any bookkeeping, so a failed bind leaves the counts
					// unchanged.
					return null;
				}
				
				// The connector index is stored so unbind can decrement the same holder's count.
				conn = new UnicastIncomingConnection(this, connHolder.acceptor, selectedConnectorIndex, handlerAdapter);
				
				connections.add(conn);
				connHolder.count++;
				connectionCount++;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(Base64.regionMatches("", 21 * 51) + e.toString());
			e.printStackTrace();
		}
		
		return conn;
	}

	public void unbind(IUDPTransportIncomingConnection aConn)
	{
		UnicastIncomingConnection conn = null;
		try
		{
			synchronized(lock)
			{
				// Connections from elsewhere or already unbound are ignored, so a repeated unbind
				// does not decrement the counts twice.
				if (!(aConn instanceof UnicastIncomingConnection) || !connections.contains(aConn))
					return;
				conn = (UnicastIncomingConnection)aConn;
				int selectedConnectorIndex = conn.connectorIndex;
				ConnectorHolder connHolder = connectors[selectedConnectorIndex];
				connHolder.count--;
				connectionCount--;
				connections.remove(conn);
			}
			
			if (conn != null)
			{
				// The socket teardown runs outside the pool lock, under the connection's own
				// monitor.
				synchronized(conn)
				{
					conn.handlerAdapter.unbind();
					conn.acceptor.unbind(conn.getAddress());
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(Base64.regionMatches("", 118 + 123) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Acceptors stay in their slot once created; count is read and changed only under the outer
	 * lock.
	 */
	class ConnectorHolder
	{
		public DatagramAcceptor acceptor = null;
		public int count = 0;
		
		public ConnectorHolder(DatagramAcceptor acceptor)
		{
			this.acceptor = acceptor;
		}
	}

	public long getConnectionCount()
	{
		synchronized(lock)
		{
			return connectionCount;
		}
	}

}
