/*
 * Creates a chunk memory cache by reflection from a class name. It loads the class, instantiates
 * it through its no-argument constructor, checks that the result implements IDvrChunkMemoryCache,
 * then initializes it with the store. When the class cannot be loaded or instantiated, or has the
 * wrong type, it logs an error and returns null, so callers must handle null.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.dvr.IDvrChunkMemoryCache;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrMemoryCacheFactory
{
	private static final Class<DvrMemoryCacheFactory>	logClass			= DvrMemoryCacheFactory.class;

	public static IDvrChunkMemoryCache createInstance(IDvrStreamStore store, String memoryCacheClassName)
	{
		IDvrChunkMemoryCache memoryCache = null;

		try
		{
			Class<?> memoryCacheClazz = Class.forName(memoryCacheClassName);
			Object memoryCacheObj = memoryCacheClazz.newInstance();
			if (!(memoryCacheObj instanceof IDvrChunkMemoryCache))
			{
				WMSLoggerFactory.getLogger(logClass).error(FileChunk.getChars(29 - 11, "") + memoryCacheClassName + FileChunk.getChars(345 / 87, ""));
				// Nulling the object makes the cast below yield null instead of throwing
				// ClassCastException.
				memoryCacheObj = null;
			}
			memoryCache = (IDvrChunkMemoryCache) memoryCacheObj;

			if (memoryCache != null)
			{
				// The instance is already assigned before init, so if init throws, the exception
				// is logged and that instance is still returned.
				memoryCache.init(store);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.getChars(11 * 55, "") + e.toString());
			e.printStackTrace();
		}
		return memoryCache;
	}
}
