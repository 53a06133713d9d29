/*
 * Describes a media file reader: it takes properties, a MediaReaderItem and its stream context,
 * then opens, reports duration, length, metadata and path, and is positioned by rewind, seek or a
 * saved stream position. Its write methods share a cursor, write control, write-results object and
 * long[] stats array, and most take fast-play settings and a zero-based flag. Each returns an int.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;

import java.io.OutputStream;
import java.util.List;

public interface IMediaReader
{
	public void setProperties(WMSProperties properties);
	public void setMediaReaderItem(MediaReaderItem mediaReaderItem);
	public void init(IApplicationInstance appInstance, IMediaStream stream, String streamName, String mediaPath, String mediaName);
	public void open(String streamName, String options);
	public boolean isOpen();
	public void close();
	public long getDuration();
	public IMediaReaderStreamPosition getStreamPosition();
	/**
	 * Takes a position of the type getStreamPosition returns, so a reader's position can be saved
	 * and put back.
	 */
	public void setStreamPosition(IMediaReaderStreamPosition pos);
	public long getLength();
	public String getMediaExtension();
	public List getMetadata();
	public String getPath();
	public void rewind();
	public PlaylistSeekResult seek(long timecode, int seekType);
	public void startPlayback();
	public int writeGeneratedKeyFrame(IMediaStream stream, OutputStream out, AMFObj amfAudio, AMFObj amfVideo, AMFObj amfData, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResult, long[] stats, FastPlaySettings fastPlaySettings, boolean zeroBased);
	/**
	 * Unlike the other write methods, it takes an int timecode with an isVideoTC flag and no
	 * fast-play settings.
	 */
	public int sendZeroLengthPacket(int type, int timecode, boolean isVideoTC, IMediaStream stream, OutputStream out, AMFObj amfVideo, PlaylistCursor playbackCursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResult, long[] stats, boolean zeroBased);
	public int writePackets(IMediaStream stream, OutputStream out, AMFObj amfAudio, AMFObj amfVideo, AMFObj amfData, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResult, long[] stats, FastPlaySettings fastPlaySettings, boolean zeroBased);
	/**
	 * This overload has no stream or OutputStream and no zero-based flag; its packets go into
	 * packetList.
	 */
	public int writePackets(List<AMFPacket> packetList, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResult, long[] stats, FastPlaySettings fastPlaySettings);
}
