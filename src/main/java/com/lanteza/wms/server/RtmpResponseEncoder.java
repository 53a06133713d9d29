/*
 * Serializes a response into one buffer as a status line, a header block and the body.
 * outputHeader is shared with RtmpResponseMessage.getHeaderSize, which calls it without an encoder
 * only to learn the header size.
 */
package com.lanteza.wms.server;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.apache.mina.filter.codec.demux.MessageEncoder;

// writes an RtmpResponseMessage that goes out over HTTP (RTMPT, HTTP providers, HTTP streamers)
public class RtmpResponseEncoder implements MessageEncoder
{
	/**
	 * Tells the demuxing codec factory that this encoder takes RtmpResponseMessage objects.
	 */
	private static final Set TYPES;

	static
	{
		Set types = new HashSet();
		types.add(RtmpResponseMessage.class);
		TYPES = Collections.unmodifiableSet(types);
	}

	public Set getMessageTypes()
	{
		return TYPES;
	}

	// the status line and header block; returns its size and writes it to encoder's buffer when asked
	public static int outputHeader(RtmpResponseMessage message, RtmpResponseEncoder encoder)
	{
		// The header is rebuilt on every call, so its size always matches the current headers and
		// body length.
		byte[] header = buildHeader(message);
		if (encoder != null)
			encoder.header = header;
		return header.length;
	}

	/**
	 * Set by outputHeader inside encode and read right after, so it only holds meaning within one
	 * encode call.
	 */
	private byte[] header = null;

	private static byte[] buildHeader(RtmpResponseMessage message)
	{
		String protocolStr = message.getProtocolStr();
		if (protocolStr == null || protocolStr.length() == 0)
			protocolStr = "HTTP/1.1";
		int code = message.getResponseCode();
		StringBuilder sb = new StringBuilder();
		sb.append(protocolStr).append(' ').append(code).append(' ').append(reason(code)).append("\r\n");
		Map<String, String> headers = message.getHeaders();
		boolean hasType = false;
		for (Map.Entry<String, String> e : headers.entrySet())
		{
			// Any Content-Length header set by hand is dropped, and the real body length is
			// written at the end instead.
			if (e.getKey().equalsIgnoreCase("Content-Length"))
				continue;
			hasType |= e.getKey().equalsIgnoreCase("Content-Type");
			sb.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
		}
		// These defaults apply only when no Content-Type was given and HTTP header mode is off.
		if (!hasType && !message.isHeadersHTTP())
			sb.append("Content-Type: application/x-fcs\r\nCache-Control: no-cache\r\n");
		sb.append("Content-Length: ").append(message.getBodyLength()).append("\r\n\r\n");
		return sb.toString().getBytes();
	}

	private static String reason(int code)
	{
		switch (code)
		{
			case 200: return "OK";
			case 206: return "Partial Content";
			case 301: return "Moved Permanently";
			case 302: return "Found";
			case 304: return "Not Modified";
			case 400: return "Bad Request";
			case 401: return "Unauthorized";
			case 403: return "Forbidden";
			case 404: return "Not Found";
			case 503: return "Service Unavailable";
			// Unlisted codes get a generic phrase: for example, 204 gives OK and 500 gives Error.
			default: return code < 400 ? "OK" : "Error";
		}
	}

	public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception
	{
		RtmpResponseMessage response = (RtmpResponseMessage)message;
		int headerSize = outputHeader(response, this);
		// The buffer is sized exactly: for example, a 120 byte header and an empty body give a 120
		// byte buffer with no body parts.
		ByteBuffer buf = ByteBuffer.allocate(headerSize + response.getBodyLength());
		buf.put(header);
		for (ByteBuffer body : response.getBodyList())
			buf.put(body);
		// Flipping makes the buffer readable from its start up to the last byte put.
		buf.flip();
		out.write(buf);
	}
}
