/*
 * Creates a chunk interceptor delegate from a class name by reflection and binds it to its store.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrChunkInterceptorFactory
{
	public static IDvrChunkInterceptorDelegate createInstance(IDvrStreamStore store, String className)
	{
		try
		{
			// The class needs an accessible no-argument constructor. A load or construction
			// failure, or a class of the wrong type, is logged and gives null, so callers must
			// handle null.
			Object object = Class.forName(className).newInstance();
			if (object instanceof IDvrChunkInterceptorDelegate)
			{
				IDvrChunkInterceptorDelegate delegate = (IDvrChunkInterceptorDelegate)object;
				// init runs only for an object of the right type, before it is returned.
				delegate.init(store);
				return delegate;
			}
			WMSLoggerFactory.getLogger(DvrChunkInterceptorFactory.class).error("DvrChunkInterceptorFactory: not an IDvrChunkInterceptorDelegate: " + className);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DvrChunkInterceptorFactory.class).error("DvrChunkInterceptorFactory: " + e.toString());
		}
		return null;
	}
}
