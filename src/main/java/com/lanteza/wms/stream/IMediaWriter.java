/*
 * Writes a stream's packets out. A writer receives its definition item and its parent stream, then
 * batches of audio, video and data packets with their times, plus metadata entries and a key-frame
 * wait flag.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFData;

import java.util.List;

public interface IMediaWriter
{
	public void setMediaWriterItem(MediaWriterItem mediaWriterItem);
	public void setParent(IMediaStream stream);
	public void writePackets(List audioData, List videoData, List dataPackets, List audioTimes, List videoTimes, List dataTimes, List otherPackets, boolean fromStart, boolean endOfWrite);
	public void setVersionFile(boolean versionFile);
	public void putMetaData(String key, AMFData value);
	public void setWaitForVideoKeyFrame(boolean value);
	public long getDuration();
}
