/*
 * Creates a DVR file system from a class name: it loads and instantiates the class by reflection,
 * checks that it implements IDvrFileSystem, and initialises it with the application, store name
 * and file prefix. Load, instantiation or type failures are logged and yield null.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrFileSystemFactory
{
	private static final Class<DvrFileSystemFactory> selfClass = DvrFileSystemFactory.class;

	public static IDvrFileSystem createInstance(IApplicationInstance appInstance, String dvrFileSystemClass, String storeName, String filePrefix)
	{
		IDvrFileSystem instance = null;
		
		try
		{
			Object object = Class.forName(dvrFileSystemClass).newInstance();
			
			if (!(object instanceof IDvrFileSystem))
			{
				WMSLoggerFactory.getLogger(selfClass).error(Base64.regionMatches("", 29*(63))+dvrFileSystemClass+FileChunk.getChars(9*(61), ""));
				// A null object casts without error, so the init call is skipped and null is
				// returned.
				object = null;
			}
			
			instance = (IDvrFileSystem) object;
			if (instance != null)
			{
				// Because the instance is assigned before this call, an exception from init is
				// logged but the file system is still returned.
				instance.init(appInstance, storeName, filePrefix);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).error(Base64.regionMatches("", 39*(11))+e.toString());
            e.printStackTrace();
		}
		
		return instance;
	}
	
}
