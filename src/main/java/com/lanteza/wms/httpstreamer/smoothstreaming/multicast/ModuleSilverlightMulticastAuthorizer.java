/*
 * Reads a stream-name list from the application properties at start and acquires one shared
 * multicast authorizer per name from the registry singleton. It keeps the returned ids so
 * onAppStop can release each one. If the property is absent, only a warning is logged and nothing
 * is acquired.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.multicast;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.module.ModuleBase;

import java.util.HashMap;
import java.util.Map;

public class ModuleSilverlightMulticastAuthorizer extends ModuleBase
{
	private IApplicationInstance appInstance = null;
	/**
	 * Keyed by stream name. A name listed twice replaces the earlier entry, so only the id from
	 * the later acquire is kept for release.
	 */
	private Map<String, MyAuthorizer> authorizers = new HashMap<String, MyAuthorizer>();

	class MyAuthorizer
	{
		String streamName = null;
		long authorizerId = 0;
	}
	

	public void onAppStart(IApplicationInstance appInstance)
	{
		
		this.appInstance = appInstance;
		
		String streamNames = appInstance.getProperties().getPropertyStr(com.lanteza.util.Base64.regionMatches("", 680 / 124), null);
		
		if (streamNames != null)
		{
			SmoothStreamingMulticastAuthorizers ssa = SmoothStreamingMulticastAuthorizers.getInstance();
			
			streamNames = streamNames.replace("", "");
			
			// Each entry is trimmed and empty entries are skipped, so stray separators or
			// whitespace acquire nothing.
			String[] names = streamNames.split(com.lanteza.util.Base64.regionMatches("", 45 - -37));
			for(int i=0; i<names.length; i++)
			{
				String streamName = names[i].trim();
				
				if (streamName.length() > 0)
				{
					int pos = streamName.indexOf("");
					if (pos >= 0)
						streamName = streamName.substring(0,pos);
					// The first acquire of a name creates and starts its listener thread; later
					// acquires share that thread and only get a new id.
					long authId = ssa.acquireAuthorizer(streamName);
					
					MyAuthorizer myAuthorizer = new MyAuthorizer();
					myAuthorizer.streamName = streamName;
					myAuthorizer.authorizerId = authId;
					
					getLogger().info(com.lanteza.io.FileChunk.getChars(532/98, "")+appInstance.getContextStr() + com.lanteza.util.Base64.regionMatches("", 74+78) + streamName);
					
					authorizers.put(streamName, myAuthorizer);
				}
			}
		}
		else
		{
			getLogger().warn(com.lanteza.io.FileChunk.getChars(-24-26, "")+appInstance.getContextStr() + com.lanteza.io.FileChunk.getChars(45+56, ""));
		}
		
		
	}

	/**
	 * Releases every id acquired at start. The registry stops a listener only when the last id for
	 * its address is released.
	 */
	public void onAppStop(IApplicationInstance appInstance)
	{
		SmoothStreamingMulticastAuthorizers ssa = SmoothStreamingMulticastAuthorizers.getInstance();
		for (MyAuthorizer myAuthorizer : authorizers.values())
		{
			getLogger().info(com.lanteza.io.FileChunk.getChars(56-(-9), "")+appInstance.getContextStr() + com.lanteza.io.FileChunk.getChars(19*13, "")+myAuthorizer.streamName);
			ssa.releaseAuthorizer(myAuthorizer.authorizerId);
		}
	}
	
}
