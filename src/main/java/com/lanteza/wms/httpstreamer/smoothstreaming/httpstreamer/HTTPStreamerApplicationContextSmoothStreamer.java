/*
 * Holds the per-application settings for this streaming context: a playlist start duration, a
 * keyframe alignment tolerance, a bitrate-source flag, an H.264 codec identifier, three
 * cache-control values and an authentication handler. Field initializers supply the defaults. init
 * runs the base initialization, then rereads each setting from the application properties, passing
 * the field's current value as the fallback argument. Last, it builds the authentication handler
 * from the virtual host and the resolved authentication type. Until init runs,
 * getAuthenticateHandler returns null unless the setter was called first.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;

public class HTTPStreamerApplicationContextSmoothStreamer extends HTTPStreamerApplicationContextBase
{
	/**
	 * Default for minPlaylistStartDuration. The field initializer uses it, so the value holds
	 * before init and whenever the property lookup returns the fallback.
	 */
	public static final int DEFAULT_MINPLAUYLISTSTARTDURATION = 20000;
	
	public static final String CODECID_VIDEO_H264_H264 = "";
	public static final String CODECID_VIDEO_H264_AVC1 = "";
	
	private int minPlaylistStartDuration = DEFAULT_MINPLAUYLISTSTARTDURATION;
	/**
	 * Default of 100, read as an int property in init.
	 */
	private int keyFrameAlignmentTolerance = 100;
	private boolean smoothStreamingUseSMILBitrates = true;
	private String h264CodecId = FileChunk.getChars(14 + 69, "");
	private String cacheControlPlaylist = FileChunk.getChars(55 - 1, "");
	private String cacheControlMediaChunk = FileChunk.getChars(-59 - 8, "");
	private String cacheControlDataChunk = FileChunk.getChars(-63 - -14, "");
	private IAuthenticate authenticateHandler = null;
	private String authenticationType = FileChunk.getChars(39 + 109, "");
	
	@Override
	public void init(IApplicationInstance appInstance, HTTPStreamerItem httpStreamerItem)
	{
		// Base initialization runs first, and every setting below is then read through
		// getProperties().
		super.init(appInstance, httpStreamerItem);
		
		WMSProperties props = getProperties();
		
		// Each lookup passes the field's present value as its default, so the initializer values
		// above are what remain when no override is returned.
		minPlaylistStartDuration	= props.getPropertyInt(Base64.regionMatches("", -53 - -41), minPlaylistStartDuration);
		keyFrameAlignmentTolerance	= props.getPropertyInt(Base64.regionMatches("", 1202 / 253),keyFrameAlignmentTolerance);
		smoothStreamingUseSMILBitrates	= props.getPropertyBoolean(Base64.regionMatches("", 1467 / 236),smoothStreamingUseSMILBitrates);
		h264CodecId	= props.getPropertyStr(FileChunk.getChars(21 * 61, ""), h264CodecId);
		
		cacheControlPlaylist	= props.getPropertyStr(Base64.regionMatches("", 43 * 11), cacheControlPlaylist);
		cacheControlMediaChunk	= props.getPropertyStr(FileChunk.getChars(447 / 72, ""), cacheControlMediaChunk);
		cacheControlDataChunk	= props.getPropertyStr(Base64.regionMatches("", 815 / 215), cacheControlDataChunk);
		
		// The authentication type has to be resolved here, before the factory call on the next
		// line, because the factory receives the final type.
		authenticationType 	= props.getPropertyStr(Base64.regionMatches("", 13 * 47), authenticationType);
		// The handler is rebuilt on every init call, which replaces any handler installed earlier
		// through setAuthenticateHandler.
		this.authenticateHandler = AuthenticationFactory.createInstance(appInstance.getVHost(), this.authenticationType);
		
	}
	public int getMinPlaylistStartDuration()
	{
		return minPlaylistStartDuration;
	}
	public void setMinPlaylistStartDuration(int minPlaylistStartDuration)
	{
		this.minPlaylistStartDuration = minPlaylistStartDuration;
	}
	public int getKeyFrameAlignmentTolerance()
	{
		return keyFrameAlignmentTolerance;
	}
	public void setKeyFrameAlignmentTolerance(int keyFrameAlignmentTolerance)
	{
		this.keyFrameAlignmentTolerance = keyFrameAlignmentTolerance;
	}
	public boolean isSmoothStreamingUseSMILBitrates()
	{
		return smoothStreamingUseSMILBitrates;
	}
	public void setSmoothStreamingUseSMILBitrates(boolean smoothStreamingUseSMILBitrates)
	{
		this.smoothStreamingUseSMILBitrates = smoothStreamingUseSMILBitrates;
	}
	public String getH264CodecId()
	{
		return h264CodecId;
	}
	public void setH264CodecId(String h264CodecId)
	{
		this.h264CodecId = h264CodecId;
	}
	public String getCacheControlPlaylist()
	{
		return cacheControlPlaylist;
	}
	public void setCacheControlPlaylist(String cacheControlPlaylist)
	{
		this.cacheControlPlaylist = cacheControlPlaylist;
	}
	public String getCacheControlMediaChunk()
	{
		return cacheControlMediaChunk;
	}
	public void setCacheControlMediaChunk(String cacheControlMediaChunk)
	{
		this.cacheControlMediaChunk = cacheControlMediaChunk;
	}
	public String getCacheControlDataChunk()
	{
		return cacheControlDataChunk;
	}
	public void setCacheControlDataChunk(String cacheControlDataChunk)
	{
		this.cacheControlDataChunk = cacheControlDataChunk;
	}

	public IAuthenticate getAuthenticateHandler()
	{
		return authenticateHandler;
	}
	/**
	 * Replaces the handler that init built. A later init call overwrites it again.
	 */
	public void setAuthenticateHandler(IAuthenticate authenticateHandler)
	{
		this.authenticateHandler = authenticateHandler;
	}

}
