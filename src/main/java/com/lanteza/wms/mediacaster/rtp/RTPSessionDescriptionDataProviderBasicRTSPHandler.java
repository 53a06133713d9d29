/*
 * Forwards MINA I/O events for a session to a RTPSessionDescriptionDataProviderBasicRTSPWorker.
 * Open, close, received-data and idle events each go to the matching worker method with the same
 * session. Exceptions are logged at debug level and end the session.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class RTPSessionDescriptionDataProviderBasicRTSPHandler extends IoHandlerAdapter {
	
	RTPSessionDescriptionDataProviderBasicRTSPWorker worker = null;
	
	public RTPSessionDescriptionDataProviderBasicRTSPHandler(RTPSessionDescriptionDataProviderBasicRTSPWorker worker)
	{
		this.worker = worker;
	}
	
	public void sessionCreated(IoSession session)
    {
    }
    
    public void sessionOpened(IoSession session) 
    {
    	worker.onOpen(session);
    }
	
    public void sessionClosed(IoSession session) 
    {
    	worker.onClose(session);
    }

    public void messageReceived(IoSession session, Object message) 
    {
    	// The cast expects the filter chain to deliver raw MINA ByteBuffer messages; any other
    	// message type throws ClassCastException here.
    	worker.onMessage(session, (ByteBuffer)message);
    }
    
    public void sessionIdle(IoSession session, IdleStatus status) 
    {
    	worker.onIdle(session);
    }

    public void exceptionCaught(IoSession session, Throwable cause)
    {
		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPHandler.class).debug(Base64.regionMatches("", 424/116)+cause.toString());
		// Closing the session makes MINA call sessionClosed, so the worker learns of the failure
		// through onClose rather than through a separate error callback.
		session.close();
    }
}
