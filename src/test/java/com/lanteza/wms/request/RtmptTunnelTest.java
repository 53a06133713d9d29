/*
 * Reuses RtmpAdapterTest's vhost setup, session and worker thread, but sends protocol-3 messages
 * that carry a sequence number. A type 1 open returns the new client id as text. The C0+C1
 * handshake is then sent as two type 2 bodies, split at byte 900, with sequence 1 going before
 * sequence 0. The test checks that the whole S0, S1, S2 reply comes back once the earlier part
 * arrives.
 */
package com.lanteza.wms.request;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Random;

import org.apache.mina.common.ByteBuffer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;

// RTMPT (protocol 3): the POST bodies of /open, /send/<id>/<seq> go to RTMPRequestAdapter as RtmpRequestMessage's
// decodeHeader would set them. Its path parsing can't run (the separator and path names are hidden), so the
// test sets type, client id and sequence itself. Sends that come ahead of their sequence wait in
// RequestRTMPTHolders and are joined in order when the missing one arrives.
public class RtmptTunnelTest
{
	/**
	 * A plain instance rather than a subclass; setUp and tearDown are forwarded to it.
	 */
	RtmpAdapterTest rtmp = new RtmpAdapterTest();

	@Before
	public void setUp() throws Exception
	{
		rtmp.setUp();
	}

	@After
	public void tearDown()
	{
		rtmp.tearDown();
	}

	/**
	 * Unlike RtmpAdapterTest.request, this always sends rtmp.clientId and trims the reply to the
	 * buffer's limit.
	 */
	byte[] tunnel(int type, long seq, byte[] data) throws Exception
	{
		RtmpRequestMessage req = new RtmpRequestMessage(rtmp.sessionInfo, RtmpAdapterTest.VH, 3, false);
		req.setType(type);
		req.setClientId(rtmp.clientId);
		req.setSequence(seq);
		if (data != null)
		{
			req.setBody(ByteBuffer.wrap(data));
			req.setContentLength(data.length);
		}
		RtmpResponseMessage resp = new RtmpResponseMessage(RtmpAdapterTest.VH);
		rtmp.onWorker(() -> RTMPRequestAdapter.service(req, resp));
		return Arrays.copyOf(resp.getBody().array(), resp.getBody().limit());
	}

	@Test
	public void handshakeSentOutOfOrderComesBackAsS0S1S2() throws Exception
	{
		// A type 1 open is sent with client id -1.
		rtmp.clientId = -1;
		byte[] open = tunnel(1, -1, null);
		// The open reply is the client id followed by a newline; trim drops the newline before
		// parsing.
		rtmp.clientId = Integer.parseInt(new String(open).trim());
		assertEquals(rtmp.clientId + "\n", new String(open));
		byte[] c0c1 = new byte[1537];
		new Random(3).nextBytes(c0c1);
		c0c1[0] = 3;
		Arrays.fill(c0c1, 1, 9, (byte)0);
		// the second half arrives first: held, answered as an idle poll
		assertEquals(1, tunnel(2, 1, Arrays.copyOfRange(c0c1, 900, 1537)).length);
		// Sequence 0 fills the gap, so both parts are joined in order and the whole handshake is
		// answered at once.
		byte[] s = tunnel(2, 0, Arrays.copyOf(c0c1, 900));
		// interval byte, S0, S1, S2 (echo of C1)
		assertEquals(2 + 1536 + 1536, s.length);
		assertEquals(1, s[0]);
		assertEquals(3, s[1]);
		// The interval byte shifts everything by one, so S2 sits at 1538..3073.
		assertArrayEquals(Arrays.copyOfRange(c0c1, 1, 1537), Arrays.copyOfRange(s, 1538, 3074));
	}
}
