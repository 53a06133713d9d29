/*
 * Turns a configured class name into an encryption info delegate by reflection, loading the class
 * and calling its no-argument constructor, and logs every failure under the factory's logger.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrEncryptionInfoDelegateFactory
{
	// a delegate of the named class, or the base delegate when it can't be made
	public static DvrBaseEncryptionInfoDelegate createInstance(String className)
	{
		try
		{
			// A null or unknown name or a throwing constructor ends in the catch, and a class of
			// the wrong type falls through; both paths return a new base delegate, never null.
			Object object = Class.forName(className).newInstance();
			if (object instanceof DvrBaseEncryptionInfoDelegate)
				return (DvrBaseEncryptionInfoDelegate)object;
			WMSLoggerFactory.getLogger(DvrEncryptionInfoDelegateFactory.class).error("DvrEncryptionInfoDelegateFactory: not a DvrBaseEncryptionInfoDelegate: " + className);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DvrEncryptionInfoDelegateFactory.class).error("DvrEncryptionInfoDelegateFactory: " + e.toString());
		}
		return new DvrBaseEncryptionInfoDelegate();
	}
}
