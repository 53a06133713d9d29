/*
 * Contract for a pluggable HTTP streamer. Setters give it an ID, vhost, item and properties, and
 * init prepares it. canHandle says whether a URI is its own, service answers a request over a MINA
 * IoSession, and shutdownSession ends one session of an application instance.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.vhost.IVHost;
import org.apache.mina.common.IoSession;

public interface IHTTPStreamerAdapter
{
	public abstract boolean canHandle(String uri);
	public abstract String getID();
	public abstract int getIdleFrequency();
	public abstract void init();
	public abstract void service(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response);
	public abstract void setHTTPStreamerItem(HTTPStreamerItem httpStreamerItem);
	public abstract void setID(String ID);
	public abstract void setProperties(WMSProperties properties);
	public abstract void setVHost(IVHost vhost);
	public abstract void shutdownSession(IApplicationInstance appInstance, IHTTPStreamerSession session);
}
