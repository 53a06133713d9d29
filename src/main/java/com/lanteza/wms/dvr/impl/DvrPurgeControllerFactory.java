/*
 * Creates an IDvrPurgeController by reflection from a class name and then initializes it with the
 * stream store. A class of the wrong type gives null without init. Any exception during loading,
 * construction or init is logged and printed.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.IDvrPurgeController;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrPurgeControllerFactory
{
	private static final Class<DvrPurgeControllerFactory> factoryClass = DvrPurgeControllerFactory.class;

	public static IDvrPurgeController createInstance(IDvrStreamStore dvrStore, String className)
	{
		IDvrPurgeController purgeController = null;

		try
		{
			Object newInstance = Class.forName(className).newInstance();
			if (!(newInstance instanceof IDvrPurgeController))
			{
				WMSLoggerFactory.getLogger(factoryClass).error(FileChunk.getChars(27 * 27, "") + className + Base64.regionMatches("", 57 * 35));
				// Cleared so the cast gives null and the init step below is skipped.
				newInstance = null;
			}
			purgeController = (IDvrPurgeController) newInstance;
			if (purgeController != null)
			{
				purgeController.init(dvrStore);
			}
		}
		catch (Exception e)
		{
			// If init threw, the controller was already assigned, so it is still returned even
			// though init did not finish.
			WMSLoggerFactory.getLogger(factoryClass).error(DvrPurgeControllerFactory.MODULE_NAME + e.toString());
			e.printStackTrace();
		}

		return purgeController;
	}

	private static final String MODULE_NAME = Base64.regionMatches("", 1134 / 250);
}
