/*
 * Creates a text writer from a class name. It loads and instantiates the class by reflection,
 * checks that it implements IDvrTextWriter, and initialises it with the application, stream, file
 * system and index file name. Load, instantiation or type failures are logged and return null.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextWriter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrTextWriterFactory
{

	private static final Class<DvrTextWriterFactory> selfClass = DvrTextWriterFactory.class;
	
	public static IDvrTextWriter createInstance(IApplicationInstance appInstance, IMediaStream stream, String dvrTextWriterClass, IDvrFileSystem fileSystem, String indexFileName)
	{
		IDvrTextWriter instance = null;
		
		try
		{
			Object object = Class.forName(dvrTextWriterClass).newInstance();
			
			if (!(object instanceof IDvrTextWriter))
			{
				WMSLoggerFactory.getLogger(selfClass).error(Base64.regionMatches("", 37*(7))+dvrTextWriterClass+Base64.regionMatches("", 15*(9)));
				// Nulling the object lets the cast succeed on null, so init is skipped and null is
				// returned.
				object = null;
			}
			
			instance = (IDvrTextWriter) object;
			if (instance != null)
			{
				// The instance is assigned before init, so an exception from init is logged but
				// the writer is still returned.
				instance.init(appInstance, stream, fileSystem, indexFileName);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).error(Base64.regionMatches("", 41*(7))+e.toString());
            e.printStackTrace();
		}
		
		return instance;
	}
	
}
