/*
 * Opens outgoing unicast UDP connections, spreading them over a fixed-size pool of Mina
 * DatagramConnectors with the same fill-then-least-loaded rule as UnicastIncoming. init sizes the
 * pool and takes the executor from the vhost's transport thread pool; connect starts an
 * asynchronous connect and returns a UnicastOutgoingConnection holding the ConnectFuture, and
 * disconnect undoes the bookkeeping and closes the session. The slots, connection list and counts
 * are changed only under lock.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPHandler;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.ExpiringSessionRecycler;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.IoSessionConfig;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.executor.ExecutorExecutor;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.DatagramConnector;
import org.apache.mina.transport.socket.nio.DatagramConnectorConfig;
import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

public class UnicastOutgoing implements IUDPTransportOutgoing
{
	/**
	 * Mutable and shared by all instances: a connector holding fewer connections than this is
	 * filled before load spreading.
	 */
	public static int MINCONNECTIONS = 20;
	
	private IVHost vhost = null;
	private int connectorLimit = -1;
	private ConnectorHolder[] connectors = null;
	private List<UnicastOutgoingConnection> connections = new ArrayList<UnicastOutgoingConnection>();
	private Object lock = new Object();
	private Executor executor = null;

	private long connectionCount = 0;
	
	public UnicastOutgoing()
	{
	}
	
	public void init(int connectorLimit, IVHost vhost)
	{
		this.connectorLimit = connectorLimit;
		// init must precede connect; a limit of 0 makes connectors[0] in connect throw, which its
		// catch logs before returning null.
		connectors = new ConnectorHolder[this.connectorLimit];
		this.vhost = vhost;
		this.executor = this.vhost.getTransportThreadPool().getExecutor();
	}

	/**
	 * Takes the first empty slot (creating its connector), else the first connector below
	 * MINCONNECTIONS, else the least loaded with ties to the lowest index; with counts 20, 25, 22
	 * and MINCONNECTIONS 20, slot 0 wins.
	 */
	private final int selectConnector()
	{
		int minIndex = 0;
		int minCount = Integer.MAX_VALUE;

		for(int i=0;i<connectors.length;i++)
		{
			if (connectors[i] == null)
			{
				connectors[i] = new ConnectorHolder(new DatagramConnector(executor));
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
	
	public IUDPTransportOutgoingConnection connect(RTPUDPDatagramConfig configurator, String remoteAddress, int remotePort)
	{
		UnicastOutgoingConnection conn = null;
		
		try
		{
			synchronized(lock)
			{
				int selectedConnectorIndex = selectConnector();
				ConnectorHolder connHolder = connectors[selectedConnectorIndex];
				
				InetSocketAddress connectAddress = null;
				// A null remote address yields the wildcard address on the given port.
				if (remoteAddress == null)
					connectAddress = new InetSocketAddress(remotePort);
				else
					connectAddress = new InetSocketAddress(remoteAddress, remotePort);

				DatagramConnectorConfig dcc = new DatagramConnectorConfig();
				// MANUAL thread model plus the ExecutorFilter makes Mina events run on the vhost's
				// transport executor.
				dcc.setThreadModel(ThreadModel.MANUAL); 
				dcc.getFilterChain().addLast(FileChunk.getChars(82 + 52, ""), new ExecutorFilter(new ExecutorExecutor(this.executor)));
				dcc.setSessionRecycler(new ExpiringSessionRecycler(0));

				IoSessionConfig config = dcc.getSessionConfig();
				if (configurator != null && config instanceof DatagramSessionConfig)
					configurator.configureSessionConfig((DatagramSessionConfig)config);			
				
				RTPUDPHandler handlerAdapter = new RTPUDPHandler(null, connectAddress, null);				
				// The connect is not waited on; the connection is counted as open at once, and
				// sendMessage later checks whether its session exists and is connected.
				ConnectFuture connectFuture = connHolder.connector.connect(connectAddress, handlerAdapter, dcc);
				
				conn = new UnicastOutgoingConnection(this, connHolder.connector, selectedConnectorIndex, handlerAdapter, connectFuture);
					
				connections.add(conn);
				connHolder.count++;
				connectionCount++;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(FileChunk.getChars(50 + 61, "") + e.toString());
			e.printStackTrace();
		}
		
		return conn;
	}

	public void disconnect(IUDPTransportOutgoingConnection aConn)
	{
		UnicastOutgoingConnection conn = null;
		IoSession session = null;
		try
		{
			synchronized(lock)
			{
				// Foreign or already disconnected connections are ignored, so counts are never
				// decremented twice.
				if (!(aConn instanceof UnicastOutgoingConnection) || !connections.contains(aConn))
					return;
				conn = (UnicastOutgoingConnection)aConn;
				int selectedConnectorIndex = conn.connectorIndex;
				ConnectorHolder connHolder = connectors[selectedConnectorIndex];
				connHolder.count--;
				connectionCount--;
				// The session is taken from the future under the lock and may be null; the close
				// below checks for that.
				session = conn.connectFuture.getSession();
				connections.remove(conn);
			}
			if (conn != null)
			{
				synchronized(conn)
				{
					// Clearing isOpen under the connection's monitor, which sendMessage also
					// holds, means no send runs alongside the close and none writes afterwards.
					conn.isOpen = false;
					if (session != null)
						session.close();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(Base64.regionMatches("", 697 / 132) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Connectors stay in their slot once created; count is read and changed only under the outer
	 * lock.
	 */
	class ConnectorHolder
	{
		public DatagramConnector connector = null;
		public int count = 0;
		
		public ConnectorHolder(DatagramConnector connector)
		{
			this.connector = connector;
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
