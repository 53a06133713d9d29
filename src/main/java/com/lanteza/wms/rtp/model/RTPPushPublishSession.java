/*
 * Holds the RTP session that one push publish uses, through plain accessors.
 */
package com.lanteza.wms.rtp.model;

public class RTPPushPublishSession
{
	private RTPSession rtpSession = null;

	public RTPSession getRTPSession()
	{
		return rtpSession;
	}

	public void setRTPSession(RTPSession rtpSession)
	{
		this.rtpSession = rtpSession;
	}

	public void setSDPData(String sdpData)
	{
	}
}
