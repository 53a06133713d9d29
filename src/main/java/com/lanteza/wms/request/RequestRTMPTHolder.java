/*
 * Plain public fields: the request's sequence number, its request type and its raw bytes.
 */
package com.lanteza.wms.request;

// an RTMPT request that arrived ahead of its sequence number
public class RequestRTMPTHolder
{
	public long sequence = 0;
	public int reqType = 0;
	public byte[] buffer = null;
}
