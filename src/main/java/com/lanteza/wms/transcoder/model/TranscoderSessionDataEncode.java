/*
 * Per-destination data encode made by TranscoderSessionData.addEncodeSession for one name.
 */
package com.lanteza.wms.transcoder.model;

// the data encode of one destination
public class TranscoderSessionDataEncode
{
	public TranscoderSessionDataEncode(String name)
	{
	}

	public void setLock(Object lock)
	{
	}
}
