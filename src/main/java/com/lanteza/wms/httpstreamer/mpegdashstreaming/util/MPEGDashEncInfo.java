/*
 * Key information that isValid accepts only when both the key id and the key are exactly 16 bytes;
 * null or any other length is invalid.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.util;

/**
 * MPEG-DASH (common encryption) key information: key id and content key.
 */
public class MPEGDashEncInfo
{
	private byte[] keyId = null;
	private byte[] key = null;

	public boolean isValid()
	{
		return keyId != null && keyId.length == 16 && key != null && key.length == 16;
	}
}
