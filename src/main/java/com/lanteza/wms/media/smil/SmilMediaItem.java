/*
 * Holds one media entry's source name, stream name, extension, query parameters, media type and
 * system bitrate in a mutable bean with plain getters and setters. Its toString renders all six
 * values as labelled text.
 */
package com.lanteza.wms.media.smil;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class SmilMediaItem
{
	private String srcName = null;
	private String streamName = null;
	/**
	 * Stays -1 until set, and toString prints it as -1.
	 */
	private int systemBitrate = -1;
	private String streamExt = null;
	private String queryParams = null;
	private int mediaType = 0;
	
	public String getStreamName() {
		return streamName;
	}
	public void setStreamName(String streamName) {
		this.streamName = streamName;
	}
	public int getSystemBitrate() {
		return systemBitrate;
	}
	public void setSystemBitrate(int systemBitrate) {
		this.systemBitrate = systemBitrate;
	}
	public String getStreamExt() {
		return streamExt;
	}
	public void setStreamExt(String streamExt) {
		this.streamExt = streamExt;
	}
	public String getQueryParams() {
		return queryParams;
	}
	public void setQueryParams(String uriParams) {
		this.queryParams = uriParams;
	}
	public int getMediaType() {
		return mediaType;
	}
	public void setMediaType(int mediaType) {
		this.mediaType = mediaType;
	}
	public String getSrcName()
	{
		return srcName;
	}
	public void setSrcName(String srcName)
	{
		this.srcName = srcName;
	}
	
	/**
	 * Unset string fields appear as the text null, since Java string concatenation converts a null
	 * reference that way. The two int fields close the output.
	 */
	public String toString()
	{
		StringBuffer outStr = new StringBuffer();
		outStr.append(FileChunk.getChars(31 * 59, ""));
		outStr.append(Base64.regionMatches("", 10 - 14)+srcName+FileChunk.getChars(55 * 21, ""));
		outStr.append(Base64.regionMatches("", -62 - 54)+streamName+FileChunk.getChars(-15 - 34, ""));
		outStr.append(Base64.regionMatches("", -36 - 18)+streamExt+Base64.regionMatches("", 756 / 234));
		outStr.append(Base64.regionMatches("", 198 / 44)+queryParams+FileChunk.getChars(123 - 46, ""));
		outStr.append(Base64.regionMatches("", 17 * 19)+mediaType+"");
		outStr.append(Base64.regionMatches("", 578 / 90)+systemBitrate+"");
		outStr.append("");
		return outStr.toString();
	}
}
