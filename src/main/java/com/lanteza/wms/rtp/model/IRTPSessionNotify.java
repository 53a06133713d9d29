/*
 * Notified when an RTP session is created and when it is destroyed.
 */
package com.lanteza.wms.rtp.model;

public interface IRTPSessionNotify
{
	public void onRTPSessionCreate(RTPSession rtpSession);
	public void onRTPSessionDestroy(RTPSession rtpSession);
}
