/*
 * Pairs a PlayReady key with the content and media ids it belongs to. The public timecode starts
 * at -1 until it is set, and can be read directly or set through setTimecode.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;

// a key the BuyDRM key server handed out, with the time it was last used
public class BuyDRMKeyCacheEntry
{
	public long timecode = -1;
	private String contentId = null;
	private String mediaId = null;
	private PlayReadyKeyInfo keyInfo = null;

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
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

	public PlayReadyKeyInfo getKeyInfo()
	{
		return keyInfo;
	}

	public void setKeyInfo(PlayReadyKeyInfo keyInfo)
	{
		this.keyInfo = keyInfo;
	}
}
