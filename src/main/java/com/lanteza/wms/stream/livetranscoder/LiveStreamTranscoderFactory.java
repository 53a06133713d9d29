/*
 * Builds a transcoder from a definition. It loads baseClass by name and calls its no-argument
 * constructor, then brackets init between the application's create and init notifications. If
 * anything throws, it logs the error and returns null.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class LiveStreamTranscoderFactory
{
	public static ILiveStreamTranscoder createInstance(IMediaStream stream, LiveStreamTranscoderItem transcoderItem)
	{
		ILiveStreamTranscoder ret = null;
		try
		{
			String streamName = stream.getName();
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			// Any failure here lands in the catch below, such as an unknown class, a missing or
			// inaccessible constructor, or a class that does not implement ILiveStreamTranscoder.
			ret = (ILiveStreamTranscoder)Class.forName(transcoderItem.getBaseClass()).getDeclaredConstructor().newInstance();
			appInstance.notifyLiveStreamTranscoderCreate(ret, stream);
			ret.init(streamName, stream, transcoderItem.getName(), appInstance, transcoderItem);
			appInstance.notifyLiveStreamTranscoderInit(ret, stream);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamTranscoderFactory.class).error("LiveStreamTranscoderFactory.createInstance: " + e.toString());
			// A transcoder built before the failure is dropped, so callers get either a fully
			// initialized instance or null.
			ret = null;
		}
		return ret;
	}
}
