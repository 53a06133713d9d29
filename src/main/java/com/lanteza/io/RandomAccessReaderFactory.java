/*
 * Builds a reader by class name through reflection and initialises it for one media file. It
 * returns null instead of throwing when any step fails.
 */
package com.lanteza.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class RandomAccessReaderFactory
{
	// a reader of the named class (default DirectRandomAccessReader), set up for the media
	public static IRandomAccessReader createInstance(IApplicationInstance appInstance, String className, String basePath, String mediaName, String mediaExtension, IMediaStream stream)
	{
		IRandomAccessReader reader = null;
		try
		{
			// A null or empty name selects DirectRandomAccessReader. Otherwise the class needs an
			// accessible no-argument constructor and must implement IRandomAccessReader, or the
			// exception lands in the catch below.
			if (className == null || className.length() == 0)
				reader = new DirectRandomAccessReader();
			else
				reader = (IRandomAccessReader)Class.forName(className).getDeclaredConstructor().newInstance();
			// init runs inside the try, so a failure there also yields null.
			reader.init(appInstance, stream, basePath, mediaName, mediaExtension);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RandomAccessReaderFactory.class).error(className + e.toString());
			reader = null;
		}
		return reader;
	}
}
