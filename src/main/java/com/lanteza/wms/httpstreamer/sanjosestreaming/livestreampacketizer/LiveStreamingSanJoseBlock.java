/*
 * Adds no fields or behaviour: the constructor passes buffer, offset and length straight to the
 * Cupertino block's constructor.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamingCupertinoBlock;

public class LiveStreamingSanJoseBlock extends LiveStreamingCupertinoBlock
{
	public LiveStreamingSanJoseBlock(byte[] buffer, int offset, int len)
	{
		super(buffer, offset, len);
	}
}
