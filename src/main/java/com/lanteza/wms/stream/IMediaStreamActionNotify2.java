/*
 * Adds metadata packets and raw pause events, so an implementer must also handle every base stream
 * event.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFPacket;

public interface IMediaStreamActionNotify2 extends IMediaStreamActionNotify
{
	public void onMetaData(IMediaStream stream, AMFPacket metaDataPacket);
	public void onPauseRaw(IMediaStream stream, boolean isPause, double location);
}
