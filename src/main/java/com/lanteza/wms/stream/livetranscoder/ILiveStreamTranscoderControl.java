/*
 * Lets the application decide, per stream, whether a named transcoder should run on it.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.stream.IMediaStream;

public interface ILiveStreamTranscoderControl
{
	public boolean isLiveStreamTranscode(String transcoder, IMediaStream stream);
}
