/*
 * Contract for a media caster bound by init to its definition, stream item, application instance,
 * id and stream extension. Players register and unregister against its stream. doWatchdog,
 * forceReset and shutdown govern its life, and I/O session open and close events are passed to it.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.IoSession;

public interface IMediaCaster
{
	public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String mediaCasterId, String streamExt);
	public IVHost getVHost();
	public String getMediaCasterId();
	public int getMediaCasterType();
	public MediaCasterItem getMediaCasterDef();
	public MediaCasterStreamItem getMediaCasterStreamItem();
	public IMediaStream getStream();
	public int getIdleTimeout();
	public void registerPlayer(IMediaStreamPlay player);
	public void unregisterPlayer(IMediaStreamPlay player);
	public boolean doWatchdog();
	public void forceReset();
	public void shutdown(boolean force);
	public void sessionOpened(IoSession session);
	public void sessionClosed(IoSession session);
}
