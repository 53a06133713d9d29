/*
 * Creates a chunk reader from a class name given at runtime. The class is loaded and instantiated
 * by reflection, checked against IDvrChunkReader, and then initialised with the application,
 * stream, file system and chunk path. When the reader also implements
 * ITrackRandomAccessReaderPerformance and a stream is given, the stream's I/O counter is attached,
 * and so is the client's total counter when a client is present. A failure to load, instantiate or
 * match the type is logged and yields null.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.FileChunk;
import com.lanteza.io.ITrackRandomAccessReaderPerformance;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrChunkReaderFactory
{
	private static final Class<DvrChunkReaderFactory> selfClass = DvrChunkReaderFactory.class;

	public static IDvrChunkReader createInstance(IApplicationInstance appInstance, IMediaStream stream, String mediaReaderClass, IDvrFileSystem fileSystem, String chunkPath)
	{
		IDvrChunkReader instance = null;
		
		try
		{
			// Class.forName throws for a null or unknown name, and newInstance throws without an
			// accessible no-argument constructor; the catch below handles both, so the method
			// returns null.
			Object object = Class.forName(mediaReaderClass).newInstance();
			
			if (!(object instanceof IDvrChunkReader))
			{
				WMSLoggerFactory.getLogger(selfClass).error(Base64.regionMatches("", 11+44)+mediaReaderClass+FileChunk.getChars(705/224, ""));
				// Setting the object to null makes the cast below succeed on null, so init is
				// skipped and null is returned instead of a ClassCastException being thrown.
				object = null;
			}
			
			instance = (IDvrChunkReader) object;
			if (instance != null)
			{
				// The instance is already assigned at this point, so if init or a tracker setter
				// throws, the exception is logged but this reader is still returned.
				instance.init(appInstance, stream, fileSystem, chunkPath);
								
				// Tracking is optional: callers that pass a null stream, such as
				// DvrChunkReaderUtils, get a reader with no counters attached.
				if (instance instanceof ITrackRandomAccessReaderPerformance)
				{
					if (stream != null)
					{
						((ITrackRandomAccessReaderPerformance)instance).setStreamIOTracker(stream.getMediaIOPerformance());
						
						IClient currentClient = stream.getClient();
						if (currentClient != null)
							((ITrackRandomAccessReaderPerformance)instance).setClientIOTracker(currentClient.getTotalIOPerformanceCounter());						
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).error(FileChunk.getChars(170/47, "")+e.toString());
            e.printStackTrace();
		}
		
		return instance;
	}

}
