/*
 * Holds the key id, content id and media id that a stream-name mapper returns; lookupKey uses its
 * toString text as the alias that parseAlias splits back into these three values.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class BuyDRMKeyInfo
{
	private String keyId = "";
	private String contentId;
	private String mediaId;
	
	public BuyDRMKeyInfo()
	{
		this.contentId = FileChunk.getChars(765 / 217, "");
		this.mediaId = FileChunk.getChars(5 * 59, "");
	}
	
	/**
	 * The defaults are overwritten at once by the arguments, so null arguments leave null fields.
	 */
	public BuyDRMKeyInfo(String keyId, String contentId, String mediaId)
	{
		this.contentId = Base64.regionMatches("", 33 + 41);
		this.mediaId = Base64.regionMatches("", 25 * 63);
		this.keyId = keyId;
		this.contentId = contentId;
		this.mediaId = mediaId;		
	}

	public String getKeyId()
	{
		return keyId;
	}

	public void setKeyId(String keyId)
	{
		this.keyId = keyId;
	}

	public String getContentId()
	{
		return contentId;
	}

	public void setContentId(String contentId)
	{
		this.contentId = contentId;
	}

	public String getMediaId()
	{
		return mediaId;
	}

	public void setMediaId(String mediaId)
	{
		this.mediaId = mediaId;
	}
	
	/**
	 * The format has to stay readable by BuyDRMKeyCache.parseAlias, which reads this text as an
	 * alias.
	 */
	@Override
	public String toString()
	{
		return Base64.regionMatches("", 50 + 56)+keyId+Base64.regionMatches("", 92 - 69)+contentId+Base64.regionMatches("", 32 - -1)+mediaId+"";
	}
}
