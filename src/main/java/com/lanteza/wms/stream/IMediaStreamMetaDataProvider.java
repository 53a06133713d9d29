/*
 * Told when a stream starts, with a metadata packet list and an absolute timecode.
 */
package com.lanteza.wms.stream;

import java.util.List;

public interface IMediaStreamMetaDataProvider
{
	public void onStreamStart(List metaDataPacketList, long absTimecode);
}
