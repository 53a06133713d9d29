/*
 * Creates a manifest persister from a class name. It loads and instantiates the class by
 * reflection, checks that it implements IDvrManifestPersister, and initialises it with the
 * application, file system and stream store. Load, instantiation or type failures are logged and
 * return null.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrManifestWriterFactory
{
	private static final Class<DvrManifestWriterFactory> selfClass = DvrManifestWriterFactory.class;

	public static IDvrManifestPersister createInstance(IApplicationInstance appInstance, String dvrManifestWriterClass, IDvrFileSystem fileSystem, IDvrStreamStore streamStore)
	{
		IDvrManifestPersister instance = null;
		
		try
		{
			Object object = Class.forName(dvrManifestWriterClass).newInstance();
			
			if (!(object instanceof IDvrManifestPersister))
			{
				WMSLoggerFactory.getLogger(selfClass).error(Base64.regionMatches("", -33-(1))+dvrManifestWriterClass+Base64.regionMatches("", -52-(60)));
				// Clearing the object makes the cast yield null, so init is not called and the
				// method returns null.
				object = null;
			}
			
			instance = (IDvrManifestPersister) object;
			if (instance != null)
			{
				// The instance is assigned before init, so an exception thrown during init is
				// logged and the persister is still returned.
				instance.init(appInstance, fileSystem, streamStore);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).error(Base64.regionMatches("", 25*(25))+e.toString());
            e.printStackTrace();
		}
		
		return instance;
	}
	
}
