/*
 * Extends the caster listener with connection start, success and failure, plus stream start and
 * stop, so one listener can follow all of them.
 */
package com.lanteza.wms.mediacaster;

public interface IMediaCasterNotify2 extends IMediaCasterNotify
{
	public void onConnectStart(IMediaCaster mediaCaster);
	public void onConnectSuccess(IMediaCaster mediaCaster);
	public void onConnectFailure(IMediaCaster mediaCaster);
	public void onStreamStart(IMediaCaster mediaCaster);
	public void onStreamStop(IMediaCaster mediaCaster);
}
