/*
 * A plain holder filled by EZDRMUtils.keyRequest. code holds the HTTP status, and any field the
 * answer leaves out stays null.
 */
package com.lanteza.wms.drm.module.ezdrm;

// the PlayReady key the EZDRM key server hands out: key id (hex), content key and checksum (Base64), license URL
public class EZDRMKeyResponse
{
	public int code = 0;
	public String keyId = null;
	public String contentKey = null;
	public String keyChecksum = null;
	public String licenseURL = null;
}
