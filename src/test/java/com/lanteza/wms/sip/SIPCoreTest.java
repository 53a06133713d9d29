package com.lanteza.wms.sip;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpSessionInfo;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

// SIP at the handler level: the request text can't be parsed (its charset name is hidden),
// so the request goes straight to SIPCore as SIPRequestAdapter.handleMessage hands it on.
public class SIPCoreTest
{
	@Test
	public void everyRequestIsAnsweredWithOneForbidden()
	{
		byte[] wire = ("OPTIONS sip:live@127.0.0.1 SIP/2.0\r\nCSeq: 1 OPTIONS\r\nCall-ID: a1\r\n\r\n").getBytes();
		SIPRequestMessage req = new SIPRequestMessage(new RtmpRequestMessage(), wire, 0, wire.length);
		final List<SIPResponseMessage> sent = new ArrayList<SIPResponseMessage>();
		SIPResponseMessages responses = new SIPResponseMessages(null)
		{
			public void addMessage(SIPResponseMessage message)
			{
				sent.add(message);
				super.addMessage(message);
			}
		};
		// OPTIONS without a session (the adapter passes null), INVITE and BYE
		SIPCore.options(null, req, responses);
		SIPCore.invite(null, req, responses);
		SIPCore.bye(null, req, responses);
		assertEquals(3, responses.getMessageCount());
		for (SIPResponseMessage resp : sent)
			assertEquals(403, resp.getResponseCode());
	}

	// A read that comes while a deferred request waits is decoded once, after the retried request completes
	@Test
	public void readAfterRetriedRequestIsDecodedOnce()
	{
		RtmpSessionInfo info = new RtmpSessionInfo(false, "sip");
		final List<String> got = new ArrayList<String>();
		info.addRTPInterleaveHandler(0, (addr, b, off, len) -> got.add(new String(b, off, len)));
		RtmpRequestMessage pending = new RtmpRequestMessage(info, "_defaultVHost_", 40, false);
		pending.setBody(ByteBuffer.wrap("OPTIONS sip:live@127.0.0.1 SIP/2.0\r\nCSeq: 1 OPTIONS\r\n\r\n".getBytes()));
		info.setPendingRequest(pending);

		RtmpRequestMessage read = new RtmpRequestMessage(info, "_defaultVHost_", 40, false);
		read.setBody(ByteBuffer.wrap(new byte[] {'$', 0, 0, 1, 'a'}));
		SIPRequestAdapter.service(null, read, null);
		assertEquals("[a]", got.toString());
	}
}
