/*
 * Contract for the VOD index behind one HLS stream request. The session calls init with the
 * request path, extension, name and play range, then open, then indexFile, and close when the
 * index is dropped. In between, the index answers with playlist text, chunks by file name, stream
 * names and bitrates, codec and resolution strings, ID3 frames, encryption info and duration.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

import java.util.List;

public interface IHTTPStreamerCupertinoIndex
{
	/**
	 * streamFilePath receives the request URI from the session; the extension, name, playStart and
	 * playDuration together also form the session's cache key for this index.
	 */
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String streamFilePath, String streamExt, String streamName, long playStart, long playDuration);
	public void open();
	public void indexFile(IHTTPStreamerSession httpSession);
	public void close();
	public IHTTPStreamerApplicationContext getApplicationContext();
	public IHTTPStreamerSession getHttpStreamerSession();
	public WMSProperties getProperties();
	public String getStreamName();
	public String getStreamNameByBitrate(long bitrate);
	public List<String> getStreamNames();
	public List<String> getStreamNamesRaw();
	public List<Long> getStreamBitrates();
	public String getPlaylistStr(boolean useAudioCodecMode);
	public LiveStreamPacketizerCupertinoChunk getChunk(String chunkFileName, boolean isAltAudio);
	public int addIndexItem(IHTTPStreamerCupertinoIndexItem item);
	public CupertinoEncInfo getEncInfo();
	public int getStreamMode();
	public void setStreamMode(int streamMode);
	public int getAudioBitrate();
	public void setAudioBitrate(int audioBitrate);
	public int getVideoBitrate();
	public void setVideoBitrate(int videoBitrate);
	public int getAudioCodec();
	public void setAudioCodec(int audioCodec);
	public int getID3Bitrate(boolean audioOnly);
	public ID3Frames getID3FramesHeader();
	public ID3Frames getID3FramesFooter();
	public ID3Frames getID3FramesHeaderAudio();
	public ID3Frames getID3FramesFooterAudio();
	public MediaCodecInfoVideo getCodecInfoVideo();
	public MediaCodecInfoAudio getCodecInfoAudio();
	public String getCodecsStr();
	public String getCodecsAudioStr();
	public String getResolutionStr();
	public double getDuration();
	public void setDuration(double duration);
	public long getPlayStart();
	public void setPlayStart(long playStart);
	public long getPlayDuration();
	public void setPlayDuration(long playDuration);
}
