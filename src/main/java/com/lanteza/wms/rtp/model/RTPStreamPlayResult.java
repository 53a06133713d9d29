/*
 * Carries a play's range start and stop and its RTP-Info value as plain fields.
 */
package com.lanteza.wms.rtp.model;

public class RTPStreamPlayResult
{
	/**
	 * Both range values stay -1 and the RTP-Info value stays null until they are set.
	 */
	private double rangeStart = -1;
	private double rangeStop = -1;
	private String rtpInfo = null;

	public double getRangeStart()
	{
		return rangeStart;
	}

	public void setRangeStart(double rangeStart)
	{
		this.rangeStart = rangeStart;
	}

	public double getRangeStop()
	{
		return rangeStop;
	}

	public void setRangeStop(double rangeStop)
	{
		this.rangeStop = rangeStop;
	}

	public String getRTPInfo()
	{
		return rtpInfo;
	}

	public void setRTPInfo(String rtpInfo)
	{
		this.rtpInfo = rtpInfo;
	}
}
