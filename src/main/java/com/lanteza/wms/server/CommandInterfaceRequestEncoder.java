/*
 * Serializes a CommandInterfaceResponseMessage into an HTTP-style reply for MINA's demultiplexing
 * codec. The reply is a status line, one line per header, a length line when the body is
 * non-empty, a blank line, and then the raw body bytes, all built in one buffer and written once.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.HTTPUtils;

import java.nio.charset.CharsetEncoder;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.apache.mina.filter.codec.demux.MessageEncoder;
import org.apache.mina.util.CharsetUtil;

public class CommandInterfaceRequestEncoder implements MessageEncoder
{
	/**
	 * Only CommandInterfaceResponseMessage is registered, so the demux filter routes no other type
	 * here.
	 */
	private static final Set messageTypes;
	private static final byte[] crlf;
	
	static {
		Set set = new HashSet();
		set.add(CommandInterfaceResponseMessage.class);
		messageTypes = Collections.unmodifiableSet(set);
		crlf = new byte[] {13, 10};
	}

	
	public Set getMessageTypes()
	{
		return messageTypes;
	}

	public void encode(IoSession session, Object message, ProtocolEncoderOutput out)
	throws Exception
	{
		CharsetEncoder encoder = CharsetUtil.getDefaultCharset().newEncoder();
		ByteBuffer buffer = ByteBuffer.allocate(1024);

		// Auto-expand lets the 1024-byte start size grow for large headers or bodies.
		buffer.setAutoExpand(true);

		CommandInterfaceResponseMessage responseMessage = (CommandInterfaceResponseMessage)message;

		buffer.putString(responseMessage.getProtocolStr() + " ", encoder);
		buffer.putString(String.valueOf(responseMessage.getResponseCode()), encoder);
		buffer.putString(" " + HTTPUtils.statusCodeToStr(responseMessage.getResponseCode()), encoder);
		buffer.put(crlf);
		// Header names come from a HashSet copy, so their order on the wire is hash order, not the
		// order they were set.
		Iterator<String> headerIterator = responseMessage.getHeaderNames().iterator();
		while (headerIterator.hasNext())
		{
			String headerName = headerIterator.next();
			String headerValue = responseMessage.getHeader(headerName);
			buffer.putString(headerName, encoder);
			buffer.putString(FileChunk.getChars(15 + 6, ""), encoder);
			buffer.putString(headerValue, encoder);
			buffer.put(crlf);
		}
		byte[] body = responseMessage.getBody();
		int i = 0;
		if (body != null) {
			i = body.length;
		}
		// A null or empty body skips the length line; a 12-byte body writes the two fixed strings,
		// then "12" and CRLF.
		if (i > 0)
		{
			buffer.putString(FileChunk.getChars(33 + 107, ""), encoder);
			buffer.putString(FileChunk.getChars(64 - 17, ""), encoder);
			buffer.putString(i + "", encoder);
			buffer.put(crlf);
		}
		// This CRLF ends the header block even when there are no headers.
		buffer.put(crlf);
		if (body != null) {
			buffer.put(body);
		}
		// flip sets the limit to the bytes written and rewinds to 0, so exactly the reply is sent.
		buffer.flip();
		out.write(buffer);
	}
}
