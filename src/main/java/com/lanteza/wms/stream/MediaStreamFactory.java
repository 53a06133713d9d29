/*
 * Builds a stream from the stream type definitions of the parent map's virtual host. The
 * definition's class is created through its public no-argument constructor, initialised with the
 * stream id and the definition's properties, then tagged with its type.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.StreamItem;

/** Makes the stream of a stream type (vhost stream types: stream class and player class). */
public class MediaStreamFactory
{
	public static IMediaStream createStream(String streamType, MediaStreamMap parent, int streamId)
	{
		IMediaStream stream = null;
		try
		{
			StreamItem streamItem = parent.getVHost().getStreamTypes().getStreamDef(streamType);
			// The type is looked up exactly as given, without lowercasing; an unknown type logs
			// and returns null.
			if (streamItem == null)
			{
				WMSLoggerFactory.getLogger(MediaStreamFactory.class).error("MediaStreamFactory.createStream: " + streamType);
				return null;
			}
			stream = (IMediaStream)Class.forName(streamItem.getBaseClass()).getDeclaredConstructor().newInstance();
			stream.init(parent, streamId, streamItem.getProperties());
			stream.setStreamType(streamType);
			String playClass = streamItem.getPlayClass();
			// A null or empty player class leaves the stream without a player. Otherwise the
			// player is built after stream init, so its init receives an initialised parent.
			if (playClass != null && playClass.length() > 0)
			{
				IMediaStreamPlay player = (IMediaStreamPlay)Class.forName(playClass).getDeclaredConstructor().newInstance();
				player.init(stream, parent);
				stream.setPlayer(player);
			}
		}
		catch (Exception e)
		{
			// Any failure, including a class that is not of the expected interface, is logged. A
			// stream already built by that point is still returned.
			WMSLoggerFactory.getLogger(MediaStreamFactory.class).error("MediaStreamFactory.createStream: " + streamType + " " + e.toString());
		}
		return stream;
	}
}
