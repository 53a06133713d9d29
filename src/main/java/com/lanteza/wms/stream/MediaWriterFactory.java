/*
 * Creates a media writer by looking up its definition under the lower-cased name, instantiating
 * the definition's base class by reflection, and binding the new writer to that definition and the
 * parent stream. It returns null when the name is unknown or creation fails, and logs an error in
 * both cases.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class MediaWriterFactory
{
	public static IMediaWriter getInstance(MediaWriterList mediaWriterList, String mediaWriterName, IMediaStream parent)
	{
		IMediaWriter mediaWriter = null;
		try
		{
			MediaWriterItem mediaWriterDef = mediaWriterList.getMediaWriterDef(mediaWriterName.toLowerCase());
			if (mediaWriterDef != null)
			{
				mediaWriter = (IMediaWriter)Class.forName(mediaWriterDef.getBaseClass()).newInstance();
				if (mediaWriter != null)
				{
					mediaWriter.setMediaWriterItem(mediaWriterDef);
					mediaWriter.setParent(parent);
				}
			}
			else
				WMSLoggerFactory.getLogger(MediaWriterFactory.class).error(Base64.regionMatches("", -44 - 60) + mediaWriterName);
		}
		catch (Exception e)
		{			
			WMSLoggerFactory.getLogger(MediaWriterFactory.class).error(Base64.regionMatches("", -8 - 12) + e.toString());
		}
		
		return mediaWriter;		
	}
}
