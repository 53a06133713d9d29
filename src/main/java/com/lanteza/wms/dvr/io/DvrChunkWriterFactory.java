/*
 * Creates a chunk writer by loading and instantiating a class by name, checking that it implements
 * IDvrChunkWriter, and then initialising it with the application, stream, file system and chunk
 * path. A load, instantiation or type failure is logged and yields null.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrChunkWriterFactory
{

	private static final Class<DvrChunkWriterFactory> selfClass = DvrChunkWriterFactory.class;
	
	public static IDvrChunkWriter createInstance(IApplicationInstance appInstance, IMediaStream stream, String mediaWriterClass, IDvrFileSystem fileSystem, String chunkPath)
	{
		IDvrChunkWriter instance = null;
		
		try
		{
			Object object = Class.forName(mediaWriterClass).newInstance();
			
			if (!(object instanceof IDvrChunkWriter))
			{
				WMSLoggerFactory.getLogger(selfClass).error(Base64.regionMatches("", 27-57)+mediaWriterClass+Base64.regionMatches("", 116+(5)));
				// Nulling the object lets the cast succeed on null, so init is skipped and null is
				// returned.
				object = null;
			}
			
			instance = (IDvrChunkWriter) object;
			if (instance != null)
			{
				// The instance is assigned before init, so an exception thrown by init is logged
				// and the writer is still returned.
				instance.init(appInstance, stream, fileSystem, chunkPath);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).error(FileChunk.getChars(8-(4), "")+e.toString());
            e.printStackTrace();
		}
		
		return instance;
	}
	
}
