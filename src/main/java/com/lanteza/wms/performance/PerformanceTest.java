/*
 * Carries a WMSProperties set created with each instance; the constructor keeps neither of its
 * arguments.
 */
package com.lanteza.wms.performance;

import com.lanteza.wms.application.WMSProperties;

public class PerformanceTest
{
	private WMSProperties properties = new WMSProperties();

	public PerformanceTest(String name, String className)
	{
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
}
