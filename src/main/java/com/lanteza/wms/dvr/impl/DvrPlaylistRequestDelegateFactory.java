/*
 * Creates a playlist request delegate by reflection from a class name through its public
 * no-argument constructor. Returns null and logs when the class is not a
 * DvrBasePlaylistRequestDelegate or when loading or construction throws.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.DvrBasePlaylistRequestDelegate;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrPlaylistRequestDelegateFactory
{
	
	private static final Class<DvrPlaylistRequestDelegateFactory> factoryClass = DvrPlaylistRequestDelegateFactory.class;

	public static DvrBasePlaylistRequestDelegate createInstance(String className)
	{

		DvrBasePlaylistRequestDelegate dvrPlaylistReqDelegate = null;

		try
		{
			Object newInstance = Class.forName(className).newInstance();
			if (!(newInstance instanceof DvrBasePlaylistRequestDelegate))
			{
				WMSLoggerFactory.getLogger(factoryClass).error(
						Base64.regionMatches("", 44 - -59) + className + Base64.regionMatches("", -51 - -8));
				// Set to null so the cast below gives null instead of throwing ClassCastException.
				newInstance = null;
			}
			dvrPlaylistReqDelegate = (DvrBasePlaylistRequestDelegate) newInstance;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(factoryClass).error(FileChunk.getChars(13 - -35, "") + e.toString());
		}

		return dvrPlaylistReqDelegate;
	}

}
