/*
 * Builds a media reader by its definition name, which is lowercased for the lookup. The reader is
 * given its definition and a new properties object, filled first from the definition and then from
 * the application instance. The reader therefore never holds the definition's own properties
 * object.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class MediaReaderFactory
{
	public static IMediaReader getInstance(IApplicationInstance appInstance, MediaReaderList mediaReaderList, String mediaReaderName)
	{
		IMediaReader mediaReader = null;
		try
		{
			MediaReaderItem mediaReaderDef = mediaReaderList.getMediaReaderDef(mediaReaderName.toLowerCase());
			if (mediaReaderDef == null)
			{
				WMSLoggerFactory.getLogger(MediaReaderFactory.class).error("MediaReaderFactory.getInstance: " + mediaReaderName);
				return null;
			}
			mediaReader = (IMediaReader)Class.forName(mediaReaderDef.getBaseClass()).getDeclaredConstructor().newInstance();
			mediaReader.setMediaReaderItem(mediaReaderDef);
			WMSProperties props = new WMSProperties();
			WMSProperties.cloneProperties(mediaReaderDef.getProperties(), props);
			// Without an application instance, only the definition's properties are copied.
			if (appInstance != null)
				WMSProperties.cloneProperties(appInstance.getMediaReaderProperties(), props);
			mediaReader.setProperties(props);
		}
		catch (Exception e)
		{
			// Errors are logged. If the reader had already been built when the error occurred, it
			// is still returned without its properties.
			WMSLoggerFactory.getLogger(MediaReaderFactory.class).error("MediaReaderFactory.getInstance: " + e.toString());
		}
		return mediaReader;
	}
}
