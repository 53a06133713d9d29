package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

/**
 * Set up with an application instance through init; it then maps a stream name, its extension and
 * an HTTP session to BuyDRM key info.
 */
public interface IBuyDRMStreamNameToKeyInfo
{
	public abstract void init(IApplicationInstance appInstance);
	public abstract BuyDRMKeyInfo streamNameToKeyInfo(String streamName, IApplicationInstance appInstance, String streamExt, IHTTPStreamerSession httpSession);
}
