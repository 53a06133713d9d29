/*
 * Builds a recorder for a stream from a DvrRecorderItem. The item's class is loaded and
 * instantiated through its no-argument constructor. The app instance is then notified of creation,
 * the recorder is initialised with the stream and recorder names, and the app instance is notified
 * again.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class LiveStreamDvrRecorderFactory
{
	public static ILiveStreamDvrRecorder createInstance(IMediaStream stream, DvrRecorderItem dvrRecorderItem)
	{ 
		ILiveStreamDvrRecorder ret = null;
		// Any failure is logged and null is returned. This includes an unknown class, a class that
		// is not an ILiveStreamDvrRecorder, and a constructor that throws, such as
		// LiveStreamDvrRecorderBase's LicensingException.
		try
		{
			String streamName = stream.getName();
			String recorderName = dvrRecorderItem.getName();
			String baseClass = dvrRecorderItem.getBaseClass();
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			
			Class<?> mfClass = Class.forName(baseClass);
			if (mfClass == null)
			{
				WMSLoggerFactory.getLogger(null).warn(FileChunk.getChars(11*23, "") + baseClass);
			}
			else
			{
				ret = (ILiveStreamDvrRecorder)mfClass.newInstance();
				if (ret == null)
				{
					WMSLoggerFactory.getLogger(null).warn(FileChunk.getChars(176/33, "") + baseClass);
				}
				else
				{
					// The create notification comes before init, so listeners see the recorder
					// before its fields are set; the init notification follows init.
					appInstance.notifyLiveStreamDvrRecorderCreate(ret, streamName);
					ret.init(streamName, recorderName, appInstance, dvrRecorderItem);
					appInstance.notifyLiveStreamDvrRecorderInit(ret, streamName);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.regionMatches("", 3-7) + e.toString());
		}
		return ret;
	}
	
}
