package com.lanteza.wms.mediacaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.junit.Test;

public class MediaCasterSessionHandlerTest
{
	// A receiver that fails on one message must not stop the handler: the messages after it still reach the receiver.
	@Test
	public void messagesAfterReceiverFailureAreDelivered()
	{
		final List<Integer> received = new ArrayList<Integer>();
		MediaCasterSessionHandler handler = new MediaCasterSessionHandler(null, buffer -> {
			int b = buffer.get(0);
			if (b == 1)
				throw new IllegalStateException("bad data");
			received.add(b);
		});
		// the session: the handler asks it only for its queue of pending messages
		final List<Object> pending = new ArrayList<Object>();
		IoSession session = (IoSession)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {IoSession.class},
				(p, m, a) -> m.getName().equals("getAttribute") ? pending : null);

		try
		{
			handler.messageReceived(session, ByteBuffer.wrap(new byte[] {1}));
			fail("the receiver's exception goes on to the session");
		}
		catch (IllegalStateException e)
		{
		}
		handler.messageReceived(session, ByteBuffer.wrap(new byte[] {2}));
		assertEquals("[2]", received.toString());
	}
}
