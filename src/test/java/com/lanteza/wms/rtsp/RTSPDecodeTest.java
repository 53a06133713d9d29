package com.lanteza.wms.rtsp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.server.RtmpLeftover;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.VHost;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.junit.Test;

public class RTSPDecodeTest
{
	static byte[] frame(int channel, byte... payload)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write('$');
		out.write(channel);
		out.write(payload.length >> 8);
		out.write(payload.length);
		out.write(payload, 0, payload.length);
		return out.toByteArray();
	}

	static RtmpRequestMessage read(RtmpSessionInfo info, byte[] bytes)
	{
		RtmpRequestMessage req = new RtmpRequestMessage(info, "_defaultVHost_", 0, false);
		req.setBody(ByteBuffer.wrap(bytes));
		return req;
	}

	// Interleaved RTP/RTCP ('$' channel length payload) goes to the channel's handler; a frame cut by the read
	// is kept as leftover and completed by the next read.
	@Test
	public void interleavedFramesAreRoutedAndSplitFramesCarriedOver()
	{
		RtmpSessionInfo info = new RtmpSessionInfo(false, "rtsp");
		final List<String> got = new ArrayList<String>();
		for (int ch = 0; ch < 2; ch++)
		{
			final int c = ch;
			info.addRTPInterleaveHandler(ch, (addr, b, off, len) -> got.add(c + ":" + new String(b, off, len)));
		}
		byte[] third = frame(0, "cdef".getBytes());
		ByteArrayOutputStream first = new ByteArrayOutputStream();
		first.writeBytes(frame(0, "a".getBytes()));
		first.writeBytes(frame(1, "bb".getBytes()));
		first.write(third, 0, 5);

		RTSPRequestAdapter.decodeMessage(null, read(info, first.toByteArray()), null);
		assertEquals("[0:a, 1:bb]", got.toString());
		assertTrue(info.isLeftover());
		RtmpLeftover ro = info.getLeftovers().get(0);
		assertEquals(5, ro.len);

		byte[] rest = new byte[third.length - 5];
		System.arraycopy(third, 5, rest, 0, rest.length);
		RTSPRequestAdapter.decodeMessage(null, read(info, rest), null);
		assertEquals("[0:a, 1:bb, 0:cdef]", got.toString());
		assertTrue(!info.isLeftover());
	}

	// A request's extent is its header up to the blank line; an unfinished header is not a request yet
	@Test
	public void requestHeaderExtent()
	{
		byte[] req = "OPTIONS rtsp://127.0.0.1/live/a RTSP/1.0\r\nCSeq: 2\r\n\r\n$junk".getBytes();
		int[] parsed = RTSPRequestMessage.quickParseHeader(req, 0, req.length);
		assertArrayEquals(new int[] {req.length - 5, 0}, parsed);
		assertNull(RTSPRequestMessage.quickParseHeader(req, 0, req.length - 8));
	}

	// A read that comes while a deferred request waits is decoded once, after the retried request completes
	@Test
	public void readAfterRetriedRequestIsDecodedOnce()
	{
		RtmpSessionInfo info = new RtmpSessionInfo(false, "rtsp");
		final List<String> got = new ArrayList<String>();
		info.addRTPInterleaveHandler(0, (addr, b, off, len) -> got.add(new String(b, off, len)));
		info.setPendingRequest(read(info, "OPTIONS rtsp://127.0.0.1/live/a RTSP/1.0\r\nCSeq: 2\r\n\r\n".getBytes()));

		RTSPRequestAdapter.service(null, read(info, frame(0, "a".getBytes())), null);
		assertEquals("[a]", got.toString());
		assertTrue(!info.isLeftover());
	}

	// DESCRIBE on a session set to redirect gets one answer: the redirect, with no second answer after it
	@Test
	public void describeOnRedirectSessionAnswersOnce()
	{
		RTPSession session = new RTPSession("1");
		session.setRedirectSession(true);
		session.setRedirectSessionCode(302);
		session.setRedirectSessionURL("rtsp://127.0.0.2/live/a");
		byte[] wire = "DESCRIBE rtsp://127.0.0.1/live/a RTSP/1.0\r\nCSeq: 2\r\n\r\n".getBytes();
		RTSPResponseMessages responses = new RTSPResponseMessages(new RtmpResponseMessage("_defaultVHost_"));

		RTSPCore.describe(session, new RTSPRequestMessage(new RtmpRequestMessage(), wire, 0, wire.length), responses);
		assertEquals(1, responses.getMessageCount());
	}

	// Base64 that a tunnelled POST brings in a piece under four bytes long is kept until the request is whole,
	// and the request is then handed to the RTSP connection (which looks up its session info)
	@Test
	public void shortTunnelledPieceIsKept()
	{
		final RtmpSessionInfo info = new RtmpSessionInfo(false, "rtsp");
		final List<String> asked = new ArrayList<String>();
		IoSession get = (IoSession)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {IoSession.class},
				(p, m, a) -> asked.add(m.getName()) && m.getName().equals("getAttribute") ? info : null);
		if (Server.getInstance() == null)
			new Server();
		RTSPTunnelingSession tunnel = new RTSPTunnelingSession(new VHost("_defaultVHost_").getRTPContext(), "t");
		tunnel.setResponseSession(get);

		String b64 = java.util.Base64.getEncoder().encodeToString("OPTIONS rtsp://127.0.0.1/live/a RTSP/1.0\r\nCSeq: 2\r\n\r\n".getBytes());
		for (String piece : new String[] {b64.substring(0, 2), b64.substring(2)})
		{
			RtmpRequestMessage post = read(info, piece.getBytes());
			post.setContentLength(piece.length());
			tunnel.handleMessage(null, post, new RtmpResponseMessage("_defaultVHost_"), false);
		}
		assertEquals("[getAttribute]", asked.toString());
	}
}
