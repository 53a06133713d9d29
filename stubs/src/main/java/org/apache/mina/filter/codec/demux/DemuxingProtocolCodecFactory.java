// Stand-in for the MINA 1.x API the server calls (own code on java.nio, not MINA).
package org.apache.mina.filter.codec.demux;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.apache.mina.filter.codec.ProtocolCodecFactory;

// Registered MessageDecoder/MessageEncoder classes; each session gets new instances of them.
// The decoder keeps the bytes received, asks each decoder whether it can decode them and lets the first that can
// decode one message; encoders are chosen by the class of the message written.
public class DemuxingProtocolCodecFactory implements ProtocolCodecFactory
{
	private final List<Class<?>> decoders = new ArrayList<Class<?>>();
	private final List<Class<?>> encoders = new ArrayList<Class<?>>();

	public void register(Class type)
	{
		if (MessageDecoder.class.isAssignableFrom(type))
			decoders.add(type);
		if (MessageEncoder.class.isAssignableFrom(type))
			encoders.add(type);
		if (!MessageDecoder.class.isAssignableFrom(type) && !MessageEncoder.class.isAssignableFrom(type))
			throw new IllegalArgumentException(type.getName());
	}

	private static List<Object> instances(List<Class<?>> list) throws Exception
	{
		List<Object> all = new ArrayList<Object>();
		for (Class<?> type : list)
			all.add(type.getDeclaredConstructor().newInstance());
		return all;
	}

	public ProtocolEncoder getEncoder() throws Exception
	{
		return new Encoder(instances(encoders));
	}

	public ProtocolDecoder getDecoder() throws Exception
	{
		return new Decoder(instances(decoders));
	}

	static class Encoder implements ProtocolEncoder, ProtocolCodecFilter.Passing
	{
		private final List<Object> encoders;

		Encoder(List<Object> encoders)
		{
			this.encoders = encoders;
		}

		private MessageEncoder find(Object message)
		{
			for (Object e : encoders)
				for (Object type : ((MessageEncoder)e).getMessageTypes())
					if (((Class<?>)type).isInstance(message))
						return (MessageEncoder)e;
			return null;
		}

		public boolean encodes(Object message)
		{
			return find(message) != null;
		}

		public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception
		{
			MessageEncoder e = find(message);
			if (e != null)
				e.encode(session, message, out);
			else if (message instanceof ByteBuffer)
				out.write((ByteBuffer)message);
			else
				throw new IllegalStateException("no encoder for " + message.getClass().getName());
		}
	}

	static class Decoder implements ProtocolDecoder
	{
		private final List<Object> decoders;
		private MessageDecoder current = null;
		private ByteBuffer data = null;

		Decoder(List<Object> decoders)
		{
			this.decoders = decoders;
		}

		public void decode(IoSession session, ByteBuffer in, ProtocolDecoderOutput out) throws Exception
		{
			if (data == null)
				data = ByteBuffer.allocate(Math.max(in.remaining(), 1024)).setAutoExpand(true).flip();
			data.position(data.limit()).limit(data.capacity()).put(in).flip();
			try
			{
				while (data.limit() > 0)
				{
					if (current == null)
					{
						boolean waiting = false;
						for (Object d : decoders)
						{
							MessageDecoderResult r = ((MessageDecoder)d).decodable(session, data.position(0));
							if (r == MessageDecoderResult.OK)
							{
								current = (MessageDecoder)d;
								break;
							}
							waiting |= r == MessageDecoderResult.NEED_DATA;
						}
						if (current == null)
						{
							data.position(0);
							if (waiting)
								break;
							data = null;
							// Both decoding failures throw IllegalStateException here, unlike
							// MINA's demuxing decoder, which throws ProtocolDecoderException.
							throw new IllegalStateException("no decoder can decode the data received");
						}
					}
					MessageDecoderResult r = current.decode(session, data.position(0), out);
					if (r == MessageDecoderResult.NEED_DATA)
						break;
					current = null;
					if (r == MessageDecoderResult.NOT_OK)
					{
						data = null;
						throw new IllegalStateException("message decoding failed");
					}
					int used = data.position();
					if (used == 0)
						break;
					// the decoded message may keep the buffer: the rest goes into a new one
					ByteBuffer rest = ByteBuffer.allocate(Math.max(data.limit() - used, 1024)).setAutoExpand(true);
					data = rest.put(data).flip();
				}
			}
			finally
			{
				if (data != null)
					data.position(0);
				if (session instanceof org.apache.mina.common.support.BaseIoSession)
					((org.apache.mina.common.support.BaseIoSession)session).setMessageBytesWaiting(data == null ? 0 : data.limit());
			}
		}

		public void finishDecode(IoSession session, ProtocolDecoderOutput out) throws Exception
		{
			for (Object d : decoders)
				((MessageDecoder)d).finishDecode(session, out);
		}
	}
}
