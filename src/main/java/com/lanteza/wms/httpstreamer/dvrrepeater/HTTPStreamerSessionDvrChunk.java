/*
 * Configures a streaming session for DVR chunk delivery: the constructor fixes its connection
 * type, session protocol and session timeout codes, and updateLoggingValues adds one global log
 * value after the base values.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class HTTPStreamerSessionDvrChunk extends HTTPStreamerSessionBase
{
	private static final Class<HTTPStreamerSessionDvrChunk> logClass = HTTPStreamerSessionDvrChunk.class;
	
	public HTTPStreamerSessionDvrChunk()
	{
		super();
		this.connectionHolder.setConnectionType(7);
		this.setSessionProtocol(5);
		this.setSessionTimeout(20000);
	}

	@Override
	public void shutdown()
	{
		super.shutdown();
	}

	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		// Runs after super.updateLoggingValues, so this value is set on top of whatever the base
		// session put.
		WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches("", 2205), "");
	}
	
	@Override
	public void clearLoggingValues()
	{
		super.clearLoggingValues();
	}
	
}
