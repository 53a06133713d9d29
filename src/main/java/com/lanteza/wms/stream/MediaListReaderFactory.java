/*
 * Builds a media list reader from a definition in the list. The definition is found by the
 * lowercased name, and a reader is built only when that definition's content type is
 * CONTENTTYPE_MEDIALIST.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class MediaListReaderFactory
{
	public static IMediaListReader getInstance(IApplicationInstance appInstance, MediaReaderList mediaReaderList, String mediaReaderName)
	{
		IMediaListReader mediaListReader = null;
		try
		{
			MediaReaderItem mediaReaderDef = mediaReaderList.getMediaReaderDef(mediaReaderName.toLowerCase());
			// A missing definition, or a definition for plain media, logs the name and returns
			// null.
			if (mediaReaderDef != null && mediaReaderDef.getContentType() == MediaReaderItem.CONTENTTYPE_MEDIALIST)
				mediaListReader = (IMediaListReader)Class.forName(mediaReaderDef.getBaseClass()).getDeclaredConstructor().newInstance();
			else
				WMSLoggerFactory.getLogger(MediaListReaderFactory.class).error("MediaListReaderFactory.getInstance: " + mediaReaderName);
		}
		catch (Exception e)
		{
			// Reflection failures and a class that is not an IMediaListReader end up here and
			// return null. A null name fails at toLowerCase and also lands here.
			WMSLoggerFactory.getLogger(MediaListReaderFactory.class).error("MediaListReaderFactory.getInstance: " + e.toString());
		}
		return mediaListReader;
	}
}
