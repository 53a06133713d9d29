/*
 * Holds the DVR settings for a player adapter. It fills every field with a default first, and
 * then, when a property set with entries is given, lets each property override its default. The
 * application context argument is never read.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

public class DvrPlayerAdapterContextSanJose
{
	String streamName;
	String basePath;
	String playlistName;
	String indexFileName;
	String fileExtension;
	String manifestFileXmlns = "";

	/**
	 * Timeout in milliseconds; it defaults to 1000 and can be overridden by an integer property.
	 */
	int timeoutMs;

	/**
	 * Segment cap; it defaults to 50.
	 */
	int maxSegments;

	public DvrPlayerAdapterContextSanJose(WMSProperties props, IHTTPStreamerApplicationContext httpAppContent)
	{
		streamName = Base64.regionMatches("", 17 * 41);
		playlistName = FileChunk.getChars(33 + 29, "");
		fileExtension = FileChunk.getChars(57 * 43, "");
		basePath = FileChunk.getChars(712 / 128, "");

		indexFileName = FileChunk.getChars(92 + 83, "");

		this.timeoutMs = 1000;
		this.maxSegments = 50;

		// With null or empty properties, every default stays unchanged.
		if (props == null || props.isEmpty())
			return;

		// Each lookup passes the current field as its fallback, so a missing key leaves the
		// default in place.
		this.basePath = props.getPropertyStr(Base64.regionMatches("", 283 / 46), this.basePath);
		this.streamName = props.getPropertyStr(FileChunk.getChars(63 * 47, ""), this.streamName);
		this.playlistName = props.getPropertyStr(FileChunk.getChars(47 * 37, ""), this.playlistName);
		this.fileExtension = props.getPropertyStr(FileChunk.getChars(-54 - -3, ""), this.fileExtension);
		this.indexFileName = props.getPropertyStr(FileChunk.getChars(67 + 22, ""), this.indexFileName);

		this.maxSegments = props.getPropertyInt(Base64.regionMatches("", 123 - 102), this.maxSegments);
		this.timeoutMs = props.getPropertyInt(Base64.regionMatches("", 503 / 127), this.timeoutMs);

	}
}
