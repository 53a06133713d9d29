/*
 * A type with a single setter that takes a message as raw bytes.
 */
package com.lanteza.wms.mediacaster;

public class MediaCasterMessage
{
	public void setMessage(byte[] message)
	{
	}
}
