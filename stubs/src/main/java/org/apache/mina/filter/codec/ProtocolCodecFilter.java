// Stand-in for the MINA 1.x API the server calls (own code on java.nio, not MINA).
package org.apache.mina.filter.codec;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoFilter;
import org.apache.mina.common.IoSession;

// Decodes received ByteBuffers into messages and encodes written messages into ByteBuffers,
// with the per-session encoder/decoder of the factory. ByteBuffers written pass through as they are.
public class ProtocolCodecFilter implements IoFilter
{
	private final ProtocolCodecFactory factory;
	private final String encoderKey = getClass().getName() + ".encoder." + System.identityHashCode(this);
	private final String decoderKey = getClass().getName() + ".decoder." + System.identityHashCode(this);

	public ProtocolCodecFilter(ProtocolCodecFactory factory)
	{
		this.factory = factory;
	}

	private ProtocolDecoder decoder(IoSession session) throws Exception
	{
		synchronized (this)
		{
			ProtocolDecoder d = (ProtocolDecoder)session.getAttribute(decoderKey);
			if (d == null)
				session.setAttribute(decoderKey, d = factory.getDecoder());
			return d;
		}
	}

	private ProtocolEncoder encoder(IoSession session) throws Exception
	{
		synchronized (this)
		{
			ProtocolEncoder e = (ProtocolEncoder)session.getAttribute(encoderKey);
			if (e == null)
				session.setAttribute(encoderKey, e = factory.getEncoder());
			return e;
		}
	}

	public void event(NextFilter next, IoSession session, int type, Object arg) throws Exception
	{
		if (type == MESSAGE_RECEIVED && arg instanceof ByteBuffer)
		{
			final List<Object> out = new ArrayList<Object>();
			ProtocolDecoder d = decoder(session);
			try
			{
				synchronized (d)
				{
					// Decoder exceptions propagate as thrown, unlike MINA, which wraps them in a
					// ProtocolDecoderException.
					d.decode(session, (ByteBuffer)arg, out::add);
				}
			}
			finally
			{
				for (Object m : out)
					next.event(session, type, m);
			}
			return;
		}
		if (type == SESSION_CLOSED)
		{
			List<Object> out = new ArrayList<Object>();
			ProtocolDecoder d = (ProtocolDecoder)session.removeAttribute(decoderKey);
			ProtocolEncoder e = (ProtocolEncoder)session.removeAttribute(encoderKey);
			try
			{
				if (d != null)
				{
					d.finishDecode(session, out::add);
					d.dispose(session);
				}
				if (e != null)
					e.dispose(session);
			}
			finally
			{
				for (Object m : out)
					next.event(session, MESSAGE_RECEIVED, m);
			}
		}
		next.event(session, type, arg);
	}

	public void filterWrite(NextFilter next, IoSession session, WriteRequest request) throws Exception
	{
		Object message = request.getMessage();
		ProtocolEncoder e = encoder(session);
		// A ByteBuffer goes to the encoder when a Passing encoder claims it, unlike MINA, which
		// always passes written ByteBuffers on unencoded.
		if (!(message instanceof ByteBuffer) || (e instanceof Passing && ((Passing)e).encodes(message)))
		{
			List<ByteBuffer> out = new ArrayList<ByteBuffer>();
			e.encode(session, message, out::add);
			request.setBuffers(out);
		}
		next.filterWrite(session, request);
	}

	// an encoder that tells which messages it encodes (others that are ByteBuffers pass through)
	public interface Passing
	{
		boolean encodes(Object message);
	}
}
