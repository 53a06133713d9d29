/*
 * The state one HTTP streamer keeps for an application instance, initialized from the instance and
 * the streamer item. It exposes properties, the stream type, the HTTP origin and domain protection
 * switches and the repeater media caster definition.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.MediaCasterItem;

public interface IHTTPStreamerApplicationContext
{
	public abstract void init(IApplicationInstance appInstance, HTTPStreamerItem httpStreamerItem);
	public abstract IApplicationInstance getAppInstance();
	public abstract WMSProperties getProperties();
	public abstract String getStreamTypeStr();
	public abstract boolean isHTTPOriginOn();
	public abstract boolean isStreamDomainProtectionActive();
	public abstract MediaCasterItem getRepeaterMediaCasterDef();
}
