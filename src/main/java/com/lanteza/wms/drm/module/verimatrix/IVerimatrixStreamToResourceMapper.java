package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

/**
 * Set up with an application instance; it then maps a stream name to its Verimatrix resource,
 * either for a Cupertino HTTP session or for a live stream packetizer.
 */
public interface IVerimatrixStreamToResourceMapper
{
	public abstract void init(IApplicationInstance appInstance);
	public abstract VerimatrixResourceToStream streamToResource(String streamName, HTTPStreamerSessionCupertino httpSession);
	public abstract VerimatrixResourceToStream streamToResource(String streamName, ILiveStreamPacketizer liveStreamPacketizer);
}
