/*
 * Calls SIPCore's OPTIONS, INVITE and BYE handlers directly with one request built from wire
 * bytes, and collects every response through a SIPResponseMessages subclass that records each
 * message. The test needs exactly three responses, all with code 403.
 */
package com.lanteza.wms.sip;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.server.RtmpRequestMessage;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

// SIP at the handler level: the request text can't be parsed (its charset name is hidden),
// so the request goes straight to SIPCore as SIPRequestAdapter.handleMessage hands it on.
public class SIPCoreTest
{
	@Test
	public void everyRequestIsAnsweredWithOneForbidden()
	{
		byte[] wire = ("OPTIONS sip:live@127.0.0.1 SIP/2.0\r\nCSeq: 1 OPTIONS\r\nCall-ID: a1\r\n\r\n").getBytes();
		// Wraps an empty RtmpRequestMessage and the whole byte range of the wire text, from offset
		// 0 to its length.
		SIPRequestMessage req = new SIPRequestMessage(new RtmpRequestMessage(), wire, 0, wire.length);
		final List<SIPResponseMessage> sent = new ArrayList<SIPResponseMessage>();
		SIPResponseMessages responses = new SIPResponseMessages(null)
		{
			public void addMessage(SIPResponseMessage message)
			{
				// Records each message, then calls super so getMessageCount still counts it; sent
				// keeps the responses in the order they were added.
				sent.add(message);
				super.addMessage(message);
			}
		};
		// OPTIONS without a session (the adapter passes null), INVITE and BYE
		SIPCore.options(null, req, responses);
		SIPCore.invite(null, req, responses);
		SIPCore.bye(null, req, responses);
		// One response per call: each handler must answer once, neither staying silent nor sending
		// more.
		assertEquals(3, responses.getMessageCount());
		for (SIPResponseMessage resp : sent)
			assertEquals(403, resp.getResponseCode());
	}
}
