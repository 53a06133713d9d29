/*
 * Carries the outcome of one BuyDRMKeyCache.lookupKey call: a status code, a status text, and on
 * success the PlayReady key info with the content and media ids.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;

public class BuyDRMKeyCacheResponse
{
	/**
	 * STATUS_UNKNOWN remains when lookupKey returns before it sets any status.
	 */
	public static final int STATUS_UNKNOWN 				= 0;
	public static final int STATUS_SUCCESS 				= 1;
	public static final int STATUS_NOMAPENTRY 			= 2;
	public static final int STATUS_KEYREQUESTFAILURE 	= 3;
	public static final int STATUS_ERROR 				= 5;
	
	private int status = STATUS_UNKNOWN;
	/**
	 * Default text, replaced only by lookupKey's error and failure branches.
	 */
	private String statusStr = FileChunk.getChars(29 + 19, "");
	private PlayReadyKeyInfo keyInfo = null;
	protected String contentId = null;
	protected String mediaId = null;
	
	public int getStatus()
	{
		return status;
	}
	
	public void setStatus(int status)
	{
		this.status = status;
	}

	public PlayReadyKeyInfo getKeyInfo()
	{
		return keyInfo;
	}
	
	public void setKeyInfo(PlayReadyKeyInfo keyInfo)
	{
		this.keyInfo = keyInfo;
	}
	
	public String getStatusStr()
	{
		return statusStr;
	}
	
	public void setStatusStr(String statusStr)
	{
		this.statusStr = statusStr;
	}
	
	public String getContentId()
	{
		return this.contentId;
	}
	public void setContentId(String contentId)
	{
		this.contentId = contentId;
	}
	public String getMediaId()
	{
		return this.mediaId;
	}
	public void setMediaId(String mediaId)
	{
		this.mediaId = mediaId;
	}
}
