/*
 * Holds the outcome of an RTP request: a response code that starts at 200, a response message and
 * details. isGood is true only when the code is exactly 200.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;

public class RTPRequestStatus
{
	private int responseCode = 200;
	private String responseMessage;
	private String details;

	public RTPRequestStatus()
	{
		responseMessage = FileChunk.getChars(888 / 152, "");
		details = FileChunk.getChars(125 + 50, "@[");
	}

	public boolean isGood()
	{
		return responseCode==200;
	}

	public RTPRequestStatus(int responseCode, String responseMessage)
	{
		// The default message set here is replaced by the argument two lines below, so only
		// details keeps its default text.
		this.responseMessage = FileChunk.getChars(57 * 51, "");
		details = FileChunk.getChars(49 * 43, "");
		this.responseCode = responseCode;
		this.responseMessage = responseMessage;
	}

	public int getResponseCode()
	{
		return responseCode;
	}

	public void setResponseCode(int responseCode)
	{
		this.responseCode = responseCode;
	}

	public String getResponseMessage()
	{
		return responseMessage;
	}
	
	public void setResponseMessage(String responseMessage)
	{
		this.responseMessage = responseMessage;
	}

	public String getDetails()
	{
		return details;
	}
	
	public void setDetails(String details)
	{
		this.details = details;
	}
}
