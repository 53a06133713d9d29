/*
 * Listener for a media caster's life: its creation and destruction, players registering and
 * unregistering with it, and the setting of its source stream.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;

public interface IMediaCasterNotify
{
	public void onMediaCasterCreate(IMediaCaster mediaCaster);
	public void onMediaCasterDestroy(IMediaCaster mediaCaster);
	public void onRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay player);
	public void onUnRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay player);
	public void onSetSourceStream(IMediaCaster mediaCaster, IMediaStream stream);
}
