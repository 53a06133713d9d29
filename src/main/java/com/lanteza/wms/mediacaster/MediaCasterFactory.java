/*
 * Creates a media caster by loading the class named in the definition, calling its no-argument
 * constructor and then init with the given arguments. When loading, construction or the cast to
 * IMediaCaster fails, the error is logged with the definition name and a stack trace, and null is
 * returned.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaStream;

public class MediaCasterFactory
{

	public static IMediaCaster createMediaCaster(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String mediaCasterId, String streamExt)
	{
		IMediaCaster currMediaCaster = null;
		try
		{
			Class theClass = Class.forName(mediaCasterDef.getBaseClass());

			if (theClass == null)
			{
				WMSLoggerFactory.getLogger(MediaCasterFactory.class).error(Base64.regionMatches("", -45 + 51) + mediaCasterDef.getBaseClass());
			}
			else
			{
				// Needs an accessible no-argument constructor; the cast throws for a class that
				// does not implement IMediaCaster, and the catch below handles it.
				currMediaCaster = (IMediaCaster) theClass.newInstance();

				if (currMediaCaster == null)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(FileChunk.getChars(113 - 30, "") + mediaCasterDef.getBaseClass());
				}
				else
				{
					currMediaCaster.init(mediaCasterStreamItem, mediaCasterDef, appInstance, mediaCasterId, streamExt);
				}
			}
		}
		catch (Exception e)
		{

			// ClassNotFoundException, InstantiationException, IllegalAccessException
			WMSLoggerFactory.getLogger(MediaStream.class).error(FileChunk.getChars(269 / 64, "") + mediaCasterDef.getName() + FileChunk.getChars(41 * 55, "") + e.toString());
			e.printStackTrace();
		}

		return currMediaCaster;
	}
}
