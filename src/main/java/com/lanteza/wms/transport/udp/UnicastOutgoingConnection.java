/*
 * Holds one outgoing unicast UDP connection created by UnicastOutgoing: the Mina connector it came
 * from, its slot index in that pool, the RTPUDPHandler adapter and the pending ConnectFuture.
 * sendMessage writes bytes to the future's session, and UnicastOutgoing.disconnect reads
 * connectorIndex and connectFuture, clears isOpen and closes the session.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.RTPUDPHandler;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoSession;
import org.apache.mina.transport.socket.nio.DatagramConnector;

public class UnicastOutgoingConnection extends UDPTransportOutgoingConnectionBase
{
	public DatagramConnector connector = null;
	public RTPUDPHandler handlerAdapter = null;
	public ConnectFuture connectFuture = null;
	/**
	 * Slot in UnicastOutgoing's connector pool; disconnect uses it to decrement that connector's
	 * count, so changing it through the setter unbalances the counts.
	 */
	public int connectorIndex = -1;
	
	public UnicastOutgoingConnection(IUDPTransportOutgoing parent, DatagramConnector connector, int connectorIndex, RTPUDPHandler handlerAdapter, ConnectFuture connectFuture)
	{
		this.parent = parent;
		this.connector = connector;
		this.connectorIndex = connectorIndex;
		this.handlerAdapter = handlerAdapter;
		this.connectFuture = connectFuture;
		this.isMulticast = false;
	}

	public DatagramConnector getConnector()
	{
		return connector;
	}

	public void setConnector(DatagramConnector connector)
	{
		this.connector = connector;
	}

	public RTPUDPHandler getHandlerAdapter()
	{
		return handlerAdapter;
	}

	public void setHandlerAdapter(RTPUDPHandler handlerAdapter)
	{
		this.handlerAdapter = handlerAdapter;
	}

	public ConnectFuture getConnectFuture()
	{
		return connectFuture;
	}

	public void setConnectFuture(ConnectFuture connectFuture)
	{
		this.connectFuture = connectFuture;
	}

	public int getConnectorIndex()
	{
		return connectorIndex;
	}

	public void setConnectorIndex(int connectorIndex)
	{
		this.connectorIndex = connectorIndex;
	}

	/**
	 * Synchronized on this connection, the same monitor disconnect takes, so a send cannot overlap
	 * the close. Data is dropped without error when the connection is closed, the future is
	 * absent, or the session is not yet available or no longer connected; only the bytes from
	 * offset to offset + length are written.
	 */
	@Override
	public synchronized void sendMessage(byte[] buf, int offset, int length)
	{
		try
		{
			if (isOpen && connectFuture != null)
			{
				IoSession session = connectFuture.getSession();
				if (session != null && session.isConnected())
					session.write(ByteBuffer.wrap(buf, offset, length));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(UnicastOutgoingConnection.class).error(Base64.regionMatches("", 55 + 82)+e.toString());
			e.printStackTrace();
		}
	}

}
