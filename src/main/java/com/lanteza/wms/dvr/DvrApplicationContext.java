/*
 * A mutable holder for an application instance's DVR defaults: storage directory, store name,
 * archive strategy, window duration and repeater chunk origin URL, each with a plain getter and
 * setter. The fields start from fixed defaults, with window duration 0, an empty store name and no
 * origin URL. toString formats them all.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;

/*
 * The application's default DVR settings.
 */
public class DvrApplicationContext
{
	/**
	 * The constructor stores this, but no getter in this class returns it.
	 */
	private IApplicationInstance applicationInstance = null;
	private String storageDir = FileChunk.getChars(9 * 59, "");
	private String archiveStrategy = Base64.regionMatches("", 15 - -42);
	private int windowDuration = 0;
	/**
	 * Stays null until set, and toString then receives null for it.
	 */
	private String repeaterChunkOriginUrl;
	private String storeName = "";
	
	public DvrApplicationContext(IApplicationInstance applicationInstance)
	{
		this.applicationInstance = applicationInstance;
	}
	
	public String getStorageDir()
	{
		return storageDir;
	}


	public void setStorageDir(String storageDir)
	{
		this.storageDir = storageDir;
	}

	public String getStoreName()
	{
		return storeName;
	}

	public void setStoreName(String storeName)
	{
		this.storeName = storeName;
	}

	public String getArchiveStrategy()
	{
		return archiveStrategy;
	}


	public void setArchiveStrategy(String archiveStrategy)
	{
		this.archiveStrategy = archiveStrategy;
	}


	public int getWindowDuration()
	{
		return windowDuration;
	}


	public void setWindowDuration(int windowDuration)
	{
		this.windowDuration = windowDuration;
	}


	public String getRepeaterChunkOriginUrl()
	{
		return repeaterChunkOriginUrl;
	}


	public void setRepeaterChunkOriginUrl(String repeaterChunkOriginUrl)
	{
		this.repeaterChunkOriginUrl = repeaterChunkOriginUrl;
	}
	
	@Override
	public String toString()
	{
		// The arguments go to the fixed format string in this order: store name, storage dir,
		// strategy, window duration and origin URL.
		return String.format(FileChunk.getChars(45 * 55,""),
				storeName,
				storageDir,
				archiveStrategy,
				windowDuration,
				repeaterChunkOriginUrl);
	}
}
