/*
 * Plain slice holding len bytes of buffer, starting at offset.
 */
package com.lanteza.wms.server;

// bytes of a request that were read but not yet handled
public class RtmpLeftover
{
	public byte[] buffer = null;
	public int offset = 0;
	public int len = 0;
}
