/*
 * Collects RTSP responses and writes them, in the order they were added, into one shared response
 * body. The close flag is passed straight through to that response.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.wms.server.RtmpResponseMessage;

import java.util.ArrayList;
import java.util.List;

// The RTSP responses to one request, written in order to the connection's response
public class RTSPResponseMessages
{
	private RtmpResponseMessage response = null;
	private List<RTSPResponseMessage> messages = new ArrayList<RTSPResponseMessage>();

	public RTSPResponseMessages(RtmpResponseMessage response)
	{
		this.response = response;
	}

	public void addMessage(RTSPResponseMessage message)
	{
		messages.add(message);
	}

	public int getMessageCount()
	{
		return messages.size();
	}

	public void setIsDidClose(boolean didClose)
	{
		response.setDidClose(didClose);
	}

	/**
	 * Each message serializes into the same output stream, so their bytes come out back to back,
	 * and with no messages nothing is written.
	 */
	public void serialize()
	{
		for (RTSPResponseMessage message : messages)
			message.serialize(response.getOutputStream());
	}

	public String toString()
	{
		StringBuffer b = new StringBuffer();
		for (RTSPResponseMessage message : messages)
			b.append(message.toString());
		return b.toString();
	}
}
