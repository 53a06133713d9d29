/*
 * Creates a DVR recordings loader by reflection from a class name and initializes it with the
 * given manager. The class is loaded and instantiated through its no-argument constructor. An
 * instance that does not implement the loader interface is logged and dropped, so null is
 * returned, just as when loading or instantiation throws.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.IDvrRecordingsLoader;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrRecordingsLoaderFactory
{
	private static final Class<DvrRecordingsLoaderFactory> logClass = DvrRecordingsLoaderFactory.class;

	public static IDvrRecordingsLoader createInstance(IDvrStreamManager manager, String recordingLoaderClass)
	{
		IDvrRecordingsLoader recordingLoader = null;

		try
		{
			Class<?> recordingLoaderClazz = Class.forName(recordingLoaderClass);
			Object loaderObject = recordingLoaderClazz.newInstance();
			if (!(loaderObject instanceof IDvrRecordingsLoader))
			{
				WMSLoggerFactory.getLogger(logClass).error(Base64.regionMatches("", 674 / 106) + recordingLoaderClass + FileChunk.getChars(53 * 33, ""));
				// Nulling the object lets the cast below succeed on null and skips init.
				loaderObject = null;
			}
			recordingLoader = (IDvrRecordingsLoader)loaderObject;

			if(recordingLoader != null)
				recordingLoader.init(manager);
		}
		catch (Exception e)
		{
			// Any exception from lookup, instantiation or init is logged here; if init itself
			// throws, the loader was already assigned and is still returned.
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.getChars(277 / 44, "") + e.toString());
			e.printStackTrace();
		}

		return recordingLoader;
	}

}
