/*
 * Receives network session events for one media caster and forwards each incoming buffer to a data
 * receiver. New sessions get a pending-message list, the caster and a false flag as attributes. On
 * open, the remote address is stored, and the session joins the caster's virtual host before the
 * caster and the host listeners are told. Only one messageReceived call delivers at a time, and
 * calls arriving meanwhile queue their message.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHost;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class MediaCasterSessionHandler extends IoHandlerAdapter
{
	protected IMediaCaster mediaCaster = null;

	/**
	 * Takes only the values 0 and 1: a call raises it only after seeing 0, and that same call
	 * lowers it when it stops draining.
	 */
	private int processingDepth = 0;
	private IMediaCasterDataReceiver dataReceiver = null;

	public MediaCasterSessionHandler(IMediaCaster mediaCaster, IMediaCasterDataReceiver dataReceiver)
	{
		this.mediaCaster = mediaCaster;
		this.dataReceiver = dataReceiver;
	}

	public void sessionCreated(IoSession session)
	{
		session.setAttribute(FileChunk.getChars(-37 - -26,""),new ArrayList<Object>());
		session.setAttribute(FileChunk.getChars(541 / 102,""),mediaCaster);
		session.setAttribute(FileChunk.getChars(-29 - 16,""),new Boolean(false));
	}

	public void sessionOpened(IoSession session)
	{
		String remoteIp = FileChunk.getChars(21 + 56,"");
		SocketAddress sa = session.getRemoteAddress();
		if (sa instanceof InetSocketAddress)
			remoteIp = ((InetSocketAddress) sa).getAddress().toString().replace("", "");
		session.setAttribute(FileChunk.getChars(-15 - -61,""),remoteIp);
		VHost vhost = (VHost) mediaCaster.getVHost();
		vhost.addSession(session);
		mediaCaster.sessionOpened(session);
		vhost.notifySessionOpen(session,16, null);
	}

	public void sessionClosed(IoSession session)
	{
		VHost vhost = (VHost) mediaCaster.getVHost();
		// The caster is told first, then the session leaves the virtual host, which is the reverse
		// of the opening order.
		mediaCaster.sessionClosed(session);
		vhost.removeSession(session);
	}

	private final void forwardData(IoSession session,Object data)
	{
		deliverData(session,data);
	}

	private final void closeSession(IoSession session)
	{
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(Base64.regionMatches("",53 - -41));
		session.close();
	}

	@SuppressWarnings("unchecked")
	public void messageReceived(IoSession session,Object message)
	{
		List<Object> msgs = (List<Object>)session.getAttribute(Base64.regionMatches("",-33 - 29));
		boolean isProcessing = false;

		// A message arriving while another call is draining is appended to the list stored in the
		// session, and this call returns. Otherwise this call claims the drain by raising the
		// depth.
		synchronized (this)
		{
			if (processingDepth > 0)
			{
				msgs.add(message);
				isProcessing = true;
			} else
				processingDepth++;
		}

		if (!isProcessing)
		{
			do
			{
				try
				{
					// A null message closes the session instead of being delivered, and the loop
					// still goes on to any queued messages.
					if (message == null)
						closeSession(session);
					else
						forwardData(session,message);
				}
				catch (RuntimeException e)
				{
					// the receiver failed: end this run so later messages are not queued forever
					synchronized (this)
					{
						processingDepth--;
					}
					throw e;
				}

				synchronized (this)
				{
					if (msgs.size() > 0)
						message = msgs.remove(0);
					else
					{
						// decrement while still holding the lock so no queued message is left behind
						processingDepth--;

						return;
					}
				}
			} while (true);
		}

	}

	public void exceptionCaught(IoSession session,Throwable t)
	{
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(Base64.regionMatches("",-31 - 61) + t.toString());
		session.close();
	}

	private final void deliverData(IoSession session,Object data2)
	{
		// With no receiver the data is dropped. A message that is not a ByteBuffer throws
		// ClassCastException, which the loop in messageReceived catches to lower the depth before
		// rethrowing.
		if (dataReceiver != null)
		{
			ByteBuffer data = (ByteBuffer) data2;
			dataReceiver.onData(data);
		}
	}
}
