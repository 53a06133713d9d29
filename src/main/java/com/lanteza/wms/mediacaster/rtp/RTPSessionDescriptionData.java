/*
 * Value holder filled by setters. Validity depends only on the description text, not on the ports
 * flag.
 */
package com.lanteza.wms.mediacaster.rtp;

// The SDP of an RTP source and how its ports were set up; valid once SDP data is present
public class RTPSessionDescriptionData
{
	private String sessionDescriptionData = null;
	private boolean portsNegotiated = false;

	/**
	 * Both null and a zero-length description count as invalid, so callers need to test only this
	 * method.
	 */
	public boolean isValid()
	{
		return sessionDescriptionData != null && sessionDescriptionData.length() > 0;
	}

	public String getSessionDescriptionData()
	{
		return sessionDescriptionData;
	}

	public void setSessionDescriptionData(String sessionDescriptionData)
	{
		this.sessionDescriptionData = sessionDescriptionData;
	}

	/**
	 * Defaults to false until a setter changes it.
	 */
	public boolean isPortsNegotiated()
	{
		return portsNegotiated;
	}

	public void setPortsNegotiated(boolean portsNegotiated)
	{
		this.portsNegotiated = portsNegotiated;
	}

	public void setSinglePort(boolean singlePort)
	{
	}
}
