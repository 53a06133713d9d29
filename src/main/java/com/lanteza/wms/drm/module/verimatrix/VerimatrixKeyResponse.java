/*
 * isGoodKey accepts only a 2xx status with exactly 16 key bytes; for example, status 200 with a
 * 32-byte key fails.
 */
package com.lanteza.wms.drm.module.verimatrix;

// the answer of the Verimatrix key server: HTTP status, key bytes and where players fetch the key
public class VerimatrixKeyResponse
{
	public static final int KEY_LENGTH = 16;

	public int code = 0;
	public byte[] key = null;
	public String location = null;
	public String locationBase = null;

	public boolean isGoodKey()
	{
		return code >= 200 && code < 300 && key != null && key.length == KEY_LENGTH;
	}
}
