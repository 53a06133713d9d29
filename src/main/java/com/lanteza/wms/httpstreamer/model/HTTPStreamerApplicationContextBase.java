/*
 * Builds one property set for a streamer in an application instance by copying the streamer item's
 * properties and then the instance's, so instance values win on clashes. init must run before the
 * getters return meaningful values; it reads two flags from the merged set once, and later changes
 * to the properties do not update them. getRepeaterMediaCasterDef resolves the stream type's
 * definition on the virtual host and then the media caster named in its properties.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

/**
 * Per application instance state of one HTTP streamer: the streamer's settings overlaid by the
 * application instance's settings.
 */
public abstract class HTTPStreamerApplicationContextBase implements IHTTPStreamerApplicationContext
{
	public static final String PROPERTY_HTTP_ORIGIN_MODE = Base64.regionMatches("", 54 * 13);
	public static final String PROPERTY_STREAM_DOMAIN_PROTECTION = FileChunk.getChars(933 / 41, "");

	protected IApplicationInstance appInstance = null;
	protected WMSProperties properties = new WMSProperties();
	protected boolean httpOriginOn = false;
	protected boolean streamDomainProtectionActive = false;

	public HTTPStreamerApplicationContextBase()
	{
	}

	public void init(IApplicationInstance appInstance, HTTPStreamerItem httpStreamerItem)
	{
		// Stored before the copies, so getAppInstance works even when either source has no
		// properties.
		this.appInstance = appInstance;
		if (httpStreamerItem != null)
			properties.putAll(httpStreamerItem.getProperties());
		if (appInstance != null && appInstance.getProperties() != null)
			properties.putAll(appInstance.getProperties());
		// Compared without regard to case; when the property is absent the second argument of
		// getPropertyStr is compared instead.
		httpOriginOn = FileChunk.getChars(-29 - 48, "").equalsIgnoreCase(properties.getPropertyStr(PROPERTY_HTTP_ORIGIN_MODE, Base64.regionMatches("", 97 - 12)));
		// The field's current value, false unless set earlier, is the default when the property is
		// absent.
		streamDomainProtectionActive = properties.getPropertyBoolean(PROPERTY_STREAM_DOMAIN_PROTECTION, streamDomainProtectionActive);
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getStreamTypeStr()
	{
		return (appInstance == null) ? null : appInstance.getStreamType();
	}

	public boolean isHTTPOriginOn()
	{
		return httpOriginOn;
	}

	public boolean isStreamDomainProtectionActive()
	{
		return streamDomainProtectionActive;
	}

	// the media caster named by the application's stream type, read as MediaCasterStreamMap reads it
	public MediaCasterItem getRepeaterMediaCasterDef()
	{
		// Each missing link, whether no instance, no host, no stream definition or properties, or
		// no caster type, yields null rather than an exception.
		IVHost vhost = (appInstance == null) ? null : appInstance.getVHost();
		if (vhost == null)
			return null;
		StreamItem streamItem = vhost.getStreamTypes().getStreamDef(getStreamTypeStr());
		if (streamItem == null || streamItem.getProperties() == null)
			return null;
		String mediaCasterType = streamItem.getProperties().getPropertyStr(FileChunk.getChars(415/109, ""), null);
		return (mediaCasterType == null) ? null : vhost.getMediaCasterList().getMediaCasterDef(mediaCasterType);
	}
}
