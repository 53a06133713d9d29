/*
 * Collects SIP response messages for one request and serialises them, in the order they were
 * added, into the output stream of the RtmpResponseMessage passed in.
 */
package com.lanteza.wms.sip;

import com.lanteza.wms.server.RtmpResponseMessage;

import java.util.ArrayList;
import java.util.List;

// The SIP responses to one request, written in order to the connection's response
public class SIPResponseMessages
{
	private RtmpResponseMessage response = null;
	private List<SIPResponseMessage> messages = new ArrayList<SIPResponseMessage>();

	public SIPResponseMessages(RtmpResponseMessage response)
	{
		this.response = response;
	}

	public void addMessage(SIPResponseMessage message)
	{
		messages.add(message);
	}

	public int getMessageCount()
	{
		return messages.size();
	}

	public void serialize()
	{
		for (SIPResponseMessage message : messages)
			message.serialize(response.getOutputStream());
	}

	public String toString()
	{
		// Concatenates each message's text with no separator; an empty list gives an empty string.
		StringBuffer b = new StringBuffer();
		for (SIPResponseMessage message : messages)
			b.append(message.toString());
		return b.toString();
	}
}
