/*
 * Holds one properties object, created empty with the instance and returned by reference.
 */
package com.lanteza.wms.debugger;

import com.lanteza.wms.application.WMSProperties;

// the debug settings loaded from the debugger config file
public class DebugServer
{
	private WMSProperties properties = new WMSProperties();

	public WMSProperties getProperties()
	{
		return properties;
	}
}
