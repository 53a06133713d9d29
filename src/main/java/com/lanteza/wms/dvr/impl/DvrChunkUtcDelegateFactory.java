/*
 * Creates a chunk UTC delegate from a class name by reflection, logging and returning null on any
 * failure.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.IDvrChunkUtcDelegate;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrChunkUtcDelegateFactory
{
	public static IDvrChunkUtcDelegate createInstance(DvrStreamStoreBase store, String className)
	{
		try
		{
			// Needs an accessible no-argument constructor. A class that loads but is not an
			// IDvrChunkUtcDelegate is logged and gives null as well, and no init is called.
			Object object = Class.forName(className).newInstance();
			if (object instanceof IDvrChunkUtcDelegate)
				return (IDvrChunkUtcDelegate)object;
			WMSLoggerFactory.getLogger(DvrChunkUtcDelegateFactory.class).error("DvrChunkUtcDelegateFactory: not an IDvrChunkUtcDelegate: " + className);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DvrChunkUtcDelegateFactory.class).error("DvrChunkUtcDelegateFactory: " + e.toString());
		}
		return null;
	}
}
