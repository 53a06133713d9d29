/*
 * Creates a text reader from a class name. It loads and instantiates the class by reflection,
 * checks that it implements IDvrTextReader, and initialises it with the application, stream, file
 * system and text path. Load, instantiation or type failures are logged and yield null.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextReader;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrTextReaderFactory
{
	private static final Class<DvrTextReaderFactory> selfClass = DvrTextReaderFactory.class;

	public static IDvrTextReader createInstance(IApplicationInstance appInstance, String dvrTextReaderClass, IDvrFileSystem fileSystem, String textPath, IMediaStream stream)
	{
		IDvrTextReader instance = null;
		
		try
		{
			Object object = Class.forName(dvrTextReaderClass).newInstance();
			
			if (!(object instanceof IDvrTextReader))
			{
				WMSLoggerFactory.getLogger(selfClass).error(FileChunk.getChars(734/229, "")+dvrTextReaderClass+Base64.regionMatches("", 19*(5)));
				// A null object passes the cast below, so init is skipped and null is returned.
				object = null;
			}
			
			instance = (IDvrTextReader) object;
			if (instance != null)
			{
				// The init call takes the stream before the file system, unlike the order of this
				// method's own parameters.
				instance.init(appInstance, stream, fileSystem, textPath);
			}
		}
		catch (Exception e)
		{
			// Because the instance is assigned before init, an exception from init is logged and
			// the reader is still returned.
			WMSLoggerFactory.getLogger(selfClass).error(FileChunk.getChars(547/153, "")+e.toString());
            e.printStackTrace();
		}
		
		return instance;
	}
	
}
