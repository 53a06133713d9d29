/*
 * Wraps a MINA IoSession so RTP code can send a byte range as one datagram and have the owning
 * RTPUDPHandler count it. init must be called before write; until then write does nothing.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.SocketAddress;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.transport.socket.nio.support.DatagramSessionImpl;

public class RTPUDPTransportMinaSession implements IUDPTransportSession
{
	public IoSession session = null;
	public RTPUDPHandler udpHandler = null;
	
	public RTPUDPTransportMinaSession()
	{
	}
	
	public void init(IoSession session, RTPUDPHandler udpHandler)
    {
        this.session = session;
        this.udpHandler = udpHandler;
	}
	
	public void write(byte[] iobuf, int offset, int length, SocketAddress remoteSocketAddress)
    {
        try
        {
	        if (session != null)
	        {
	        	// With an explicit destination and a DatagramSessionImpl, the datagram goes to
	        	// that address; otherwise it goes to the session's own remote peer.
	        	if (remoteSocketAddress != null && session instanceof DatagramSessionImpl)
	        	{
	        		((DatagramSessionImpl)session).write(ByteBuffer.wrap(iobuf, offset, length), remoteSocketAddress);
	        	}
	        	else
	        	{
		            session.write(ByteBuffer.wrap(iobuf, offset, length));
	        	}
	            // Counts the packet once write was called, not once it was delivered; when write
	            // throws, the error is logged and nothing is counted.
	            if (this.udpHandler != null)
	            	this.udpHandler.incSentPacketCount();
	        }
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(RTPUDPTransportMinaSession.class).error(Base64.regionMatches("", -29 - 41)+e.toString());
        }
	}
}
