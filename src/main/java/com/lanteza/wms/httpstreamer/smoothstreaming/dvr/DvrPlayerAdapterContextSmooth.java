/*
 * Holds the settings a Smooth Streaming DVR player adapter runs with, each starting from a field
 * default. The constructor first takes the H.264 codec id from the application context when that
 * context is a Smooth Streamer context. It then lets each property in props override its field,
 * passing the current value as the fallback so that absent keys change nothing.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;

public class DvrPlayerAdapterContextSmooth
{
	int maxChunkCount = 2;
	int chunkCount = 1;
	
	boolean allowSeek = true;
	boolean allowLive = true;
	boolean allowAudio = true;
	boolean allowVideo = true;
	boolean allowRewind = true;
	boolean skipEncryption = false;
	String h264CodecId = Base64.regionMatches("", 106 + 24);
	int majorVersion = 2;
	int minorVersion = 2;
	boolean liveLookahead = true;
	boolean liveDvrWindow = true;
	boolean vodLookahead = false;
	boolean vodDvrWindow = false;
	boolean vodDuration = true;
	boolean chunkDurations = false;

	public DvrPlayerAdapterContextSmooth(WMSProperties props, IHTTPStreamerApplicationContext appCtx)
	{
        if(appCtx instanceof HTTPStreamerApplicationContextSmoothStreamer)
        	this.h264CodecId = ((HTTPStreamerApplicationContextSmoothStreamer)appCtx).getH264CodecId();

		// With no properties, the defaults and the codec id from the context stand. This
		// constructor never reads majorVersion, minorVersion or the lookahead, window and duration
		// flags from props.
		if(props == null || props.isEmpty())
			return;
		
		allowSeek = props.getPropertyBoolean(FileChunk.getChars(33 + 85, ""), allowSeek);
		allowLive = props.getPropertyBoolean(Base64.regionMatches("", 20 - -22), allowLive);
		allowAudio = props.getPropertyBoolean(Base64.regionMatches("", 39 * 9), allowAudio);
		allowVideo = props.getPropertyBoolean(Base64.regionMatches("", 105 + 125), allowVideo);
		allowRewind = props.getPropertyBoolean(Base64.regionMatches("", 36 - 8), allowRewind);
			
		maxChunkCount = props.getPropertyInt(Base64.regionMatches("", 883 / 166), maxChunkCount);
		chunkCount = props.getPropertyInt(Base64.regionMatches("", 667 / 215), chunkCount);
		
		skipEncryption = props.getPropertyBoolean(Base64.regionMatches("", -6 - -47), skipEncryption);
		
		// A codec id property wins over the context's value, which serves only as its fallback.
		h264CodecId  = props.getPropertyStr(FileChunk.getChars(-11 + 60, ""), h264CodecId);
	}
}
