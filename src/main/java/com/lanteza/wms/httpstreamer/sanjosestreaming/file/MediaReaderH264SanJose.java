/*
 * Serves an H.264 file as San Jose HTTP fragments in two steps. indexFile reads the movie atoms
 * once, records bitrate, frame size, AVC level and profile, MIME type and metadata on the index
 * item, and then cuts the play range into fragment items, at video keyframes when there are any or
 * into fixed time slices when there are none. fillChunk later takes one of those fragment items,
 * has the base reader gather its packets, and writes each packet into the output chunk. Both
 * methods hold the shared lock, and both rely on the tuning fields that loadProperties sets on
 * first use.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.MediaReaderH264Cupertino;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Chunk;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264HTTPBase;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Packet;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseHTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

import java.util.List;

/**
 * H.264 media reader for San Jose HTTP streaming.
 * <p>
 * Builds the fragment index of a file in indexFile() and fills
 * fragment chunks with the file's packets in fillChunk().
 * </p>
 */
public class MediaReaderH264SanJose extends MediaReaderH264HTTPBase implements IMediaReaderSanJose
{
	/**
	 * Subtracted from chunkDurationTarget, so a keyframe that ends a fragment slightly early still
	 * closes it; with the defaults a fragment closes once 1850 ms have passed.
	 */
	private int chunkSlackMillis = 150;
	/**
	 * Target fragment length in milliseconds; also used as the fixed slice length when the file
	 * has no video keyframes.
	 */
	private int chunkDurationTarget = 2000;
	/**
	 * Largest gap, in milliseconds, between the requested play start and the first keyframe at or
	 * after it that still lets that keyframe begin the first fragment.
	 */
	private int seekToleranceMillis = 500;
	/**
	 * Cleared after the first load so the property lookups run once per reader.
	 */
	private boolean needsPropertyLoad = true;
	
	/**
	 * Opens the file for reading after selecting cursor type 0.
	 *
	 * @param path the filename or URI of the media file
	 * @param filePath the second path argument passed on to the base reader
	 */
	@Override
	public void open(String path, String filePath)
	{
		// The cursor type is set before the base open runs, so it is in place when the file is
		// opened.
		setCursorType(0);
		super.open(path, filePath);
	}
	
	/**
	 * Each setting is read first from the application properties and then from the HTTP streamer
	 * properties, with the current value as the default, so a value in the streamer properties
	 * wins. The flag is cleared even when there is no application context, and in that case the
	 * field defaults stay for the life of this reader.
	 */
	private final void loadProperties(HTTPStreamerSanJoseIndexItem indexItem)
	{
		if (needsPropertyLoad)
		{
			IHTTPStreamerApplicationContext httpAppContext = indexItem.getIndex().getApplicationContext();
			if (httpAppContext != null)
			{
				WMSProperties properties = httpAppContext.getProperties();
				WMSProperties httpstreamerProperties = httpAppContext.getAppInstance().getHTTPStreamerProperties();

				chunkSlackMillis = properties.getPropertyInt(FileChunk.getChars(5 * 29, ""), chunkSlackMillis);
				chunkSlackMillis = httpstreamerProperties.getPropertyInt(FileChunk.getChars(108 + 55, ""), chunkSlackMillis);
				seekToleranceMillis = httpstreamerProperties.getPropertyInt(Base64.regionMatches("", -1 - -38), seekToleranceMillis);

				chunkDurationTarget = properties.getPropertyInt(FileChunk.getChars(1256 / 182, ""), chunkDurationTarget);
				chunkDurationTarget = httpstreamerProperties.getPropertyInt(FileChunk.getChars(48 - 27, ""), chunkDurationTarget);

				optimizeFileReads = properties.getPropertyBoolean(Base64.regionMatches("", 3 - 16), optimizeFileReads);
				optimizeFileReads = httpstreamerProperties.getPropertyBoolean(Base64.regionMatches("", 354 / 102), optimizeFileReads);
				optimizeFileReads = properties.getPropertyBoolean(Base64.regionMatches("", 719 / 227), optimizeFileReads);
				optimizeFileReads = httpstreamerProperties.getPropertyBoolean(FileChunk.getChars(127 - 4, ""), optimizeFileReads);

				optimizeFileReadsBufferSize = properties.getPropertyInt(FileChunk.getChars(729 / 179, ""), optimizeFileReadsBufferSize);
				optimizeFileReadsBufferSize = httpstreamerProperties.getPropertyInt(FileChunk.getChars(421 / 68, ""), optimizeFileReadsBufferSize);
			}
			needsPropertyLoad = false;
		}
	}

	@Override
	public void indexFile(HTTPStreamerSanJoseIndexItem indexItem)
	{
		// Properties are loaded before the lock is taken, so the chunk sizes below already reflect
		// configuration.
		loadProperties(indexItem);
		
		synchronized(lock)
		{
			try
			{
				int width = -1;
				int height = -1;
				int displayWidth = -1;
				int displayHeight = -1;
				int avcLevel = -1;
				int avcProfile = -1;
				
				String mimeType = FileChunk.getChars(1099 / 203, "");
				
				QTAtommoov moov = container.getMoovAtom();
				QTAtomtrak audioTrack = moov.getAudioTrack(trackIndexAudio);
				QTAtomtrak videoTrack = moov.getVideoTrack(trackIndexVideo);

				// audio and video bitrates
				int audioBitrate = 0;
				int videoBitrate = 0;

				long startTimecode = 0;

				if (audioTrack != null)
				{
					double duration_s = 0;
					long timeScale = audioTrack.getMdiaAtom().getTimescale();
					// Bitrate is track bytes times 8 divided by track seconds. For example,
					// 1,000,000 bytes over 8 s gives 1,000,000 bps.
					duration_s = (double) audioTrack.getMdiaAtom().getDuration() / (double) timeScale;
					long totalTrackSize = cursor.audioGetTotalTrackSize();
					if (duration_s >= 0)
						audioBitrate = (int) Math.round((totalTrackSize * 8 / duration_s));
					
					isPlayReadyEncryptedAudio = audioTrack.isPlayReadySampleInfo();
				}

				QTAtomstbl stblAtom = null;
				if (videoTrack != null)
				{
					long timeScale = videoTrack.getMdiaAtom().getTimescale();
					double duration_s = (double) videoTrack.getMdiaAtom().getDuration() / (double) timeScale;
					long totalTrackSize = cursor.videoGetTotalTrackSize();
					if (duration_s >= 0)
						videoBitrate = (int) Math.round((totalTrackSize * 8 / duration_s));
					isPlayReadyEncryptedVideo = videoTrack.isPlayReadySampleInfo();
					
					if (videoTrack != null)
						stblAtom = videoTrack.getMdiaAtom().getMinfAtom().getStblAtom();
					if (stblAtom != null)
					{
						width = stblAtom.getFrameWidth();
						height = stblAtom.getFrameHeight();
						displayWidth = stblAtom.getDisplayWidth();
						displayHeight = stblAtom.getDisplayHeight();
						
						AVCCData avccData = stblAtom.getAVCCData();
						if (avccData != null)
						{
							avcLevel = avccData.getAvcLevel();
							avcProfile = avccData.getAvcProfile();
						}
					}
				}
				else
				{
					// audio-only file: mime type depends on the audio codec
					if (audioCodec == 2)
						mimeType = Base64.regionMatches("", 29 * 33);
					else
						mimeType = FileChunk.getChars(-45 - 49, "");
				}
				
				// Metadata is set only when the helper returns a string, so an earlier value is
				// not cleared by a null result.
				String metaStr = SanJoseHTTPStreamerUtils.extractMetaDataString(this);
				if (metaStr != null)
					indexItem.setMetaData(metaStr);
				
				indexItem.setDuration(duration);
				// The reported bitrate is the sum of both tracks; a missing track adds 0.
				indexItem.setCalculatedBitrate(audioBitrate + videoBitrate);
				// Dimension and AVC fields are left untouched unless a positive value was found,
				// so the -1 placeholders never reach the index item.
				if (width > 0)
					indexItem.setWidth(width);
				if (height > 0)
					indexItem.setHeight(height);
				if (displayWidth > 0)
					indexItem.setDisplayWidth(displayWidth);
				if (displayHeight > 0)
					indexItem.setDisplayHeight(displayHeight);
				if (avcLevel > 0)
					indexItem.setAvcLevel(avcLevel);
				if (avcProfile > 0)
					indexItem.setAvcProfile(avcProfile);
				indexItem.setMimeType(mimeType);

				long indexStartTimecode = indexItem.getPlayStart();
				long indexDuration = indexItem.getPlayDuration();
				
				int videoKeyFrames = cursor.getVideoKeyFrameCount();
				if (videoKeyFrames > 0)
				{
					int idx = 0;
					boolean addFinalIndexItem = true;
					boolean found = false;
					long videoChunkStartTime = 0;
					long videoChunkStartSample = 0;
					long vTC = 0;
					long priorVTC = 0;
					long priorVSampleIndex = 0;
					// Walks the keyframes in order and closes a fragment at each keyframe that is
					// far enough past the current fragment start. Each fragment runs from its
					// start keyframe up to the keyframe that closes it. With keyframes at 0, 1000,
					// 2000 and 3000 ms, the first fragment is 0 to 2000; 2000 to the end becomes
					// the final fragment.
					for (int kfIndex = 0; kfIndex < videoKeyFrames; kfIndex++)
					{
						long vSampleIndex = cursor.getVideoKeyFrameSample(kfIndex);

						// Negative sample indexes are skipped and never start or end a fragment.
						if (vSampleIndex < 0)
							continue;
						
						vTC = cursor.videoSampleToTimecode(vSampleIndex);
						long vTS = cursor.videoTimecodeToTimeMillis(vTC);
						
						// Until the play start is reached, keyframes before it are remembered and
						// skipped. If the first keyframe at or after the start lies within the
						// tolerance, it begins the first fragment; otherwise the previous keyframe
						// does. For example, with a start of 5000 and keyframes at 4000 and 6000,
						// the gap of 1000 is at least 500, so the first fragment begins at 4000.
						if (!found && indexStartTimecode > 0)
						{
							if (vTS < indexStartTimecode)
							{
								priorVTC = vTS;
								priorVSampleIndex = vSampleIndex;
								continue;
							}
							else if (Math.abs(vTS-indexStartTimecode) < seekToleranceMillis)
							{
								startTimecode = videoChunkStartTime = vTS;
								videoChunkStartSample = vSampleIndex;
							}
							else
							{
								startTimecode = videoChunkStartTime = priorVTC;
								videoChunkStartSample = priorVSampleIndex;
							}
						}
						
						found = true;

						// See if we reached the playback duration time limit
						if (indexDuration > 0 && vTS >= (indexStartTimecode + indexDuration))
						{
							idx++;
							HTTPStreamerSanJoseIndexItemH264 i = new HTTPStreamerSanJoseIndexItemH264();
							i.setIndex(idx);
							i.setStartTimecode(startTimecode);
							i.setStopTimecode(Math.min((indexStartTimecode + indexDuration), duration));
							i.setStartVideoSample(videoChunkStartSample);
							i.setLastVideoSample(-2);
							indexItem.addIndexItem(i);
							addFinalIndexItem = false;
							break;
						}
						
						// The current keyframe becomes both the end sample of this fragment and
						// the start of the next one, so consecutive fragments share their boundary
						// keyframe.
						if (vTS - videoChunkStartTime >= (chunkDurationTarget - chunkSlackMillis))
						{
							idx++;
							HTTPStreamerSanJoseIndexItemH264 i = new HTTPStreamerSanJoseIndexItemH264();
							i.setIndex(idx);
							i.setStartTimecode(startTimecode);
							i.setStopTimecode(vTS);
							i.setStartVideoSample(videoChunkStartSample);
							i.setLastVideoSample(vSampleIndex);
							indexItem.addIndexItem(i);
							videoChunkStartSample = vSampleIndex;
							videoChunkStartTime = vTS;
							startTimecode = vTS;
						}
					}

					// This covers the tail from the last fragment boundary to the end of the play
					// range. It is marked with last sample -1 because no closing keyframe exists.
					if (addFinalIndexItem && videoKeyFrames > 0)
					{
						idx++;
						HTTPStreamerSanJoseIndexItemH264 i = new HTTPStreamerSanJoseIndexItemH264();
						i.setIndex(idx);
						i.setStartTimecode(startTimecode);
						if (indexDuration > 0)
							i.setStopTimecode(Math.min(duration, (indexStartTimecode + indexDuration)));
						else
							i.setStopTimecode(duration);
						i.setStartVideoSample(videoChunkStartSample);
						i.setLastVideoSample(-1);
						indexItem.addIndexItem(i);
					}
				}
				else
				{
					// Without keyframes, the range is cut into fixed slices of chunkDurationTarget
					// milliseconds, and the last slice is shortened to fit. For example, a
					// duration of 4500 with a target of 2000 gives 0 to 2000, 2000 to 4000 and
					// 4000 to 4500.
					if (indexStartTimecode > 0)
						startTimecode = indexStartTimecode;

					long playStopTimecode = duration;
					if (indexDuration > 0)
						playStopTimecode = Math.min(duration,(indexStartTimecode + indexDuration));

					int idx = 0;
					do
					{
						long seekToTimecode = chunkDurationTarget;
						if (startTimecode + seekToTimecode > playStopTimecode)
							seekToTimecode = playStopTimecode - startTimecode;
						// This guards against a start at or past the stop, which would otherwise
						// add an item of zero or negative length.
						if (seekToTimecode <= 0)
							break;

						HTTPStreamerSanJoseIndexItemH264 i = new HTTPStreamerSanJoseIndexItemH264();
						idx++;
						i.setIndex(idx);
						i.setStartTimecode(startTimecode);
						i.setStopTimecode(startTimecode + seekToTimecode);
						i.setStartVideoSample(-1);
						i.setLastVideoSample(-1);
						indexItem.addIndexItem(i);

						startTimecode += seekToTimecode;
					}
					while (startTimecode < playStopTimecode);
				}
				
				IHTTPStreamerSession httpSession = indexItem.getIndex().getHttpStreamerSession();
				if (httpSession != null)
				{
					// Duration is divided by 1000 here, so it is passed to the file info in
					// seconds.
					HTTPStreamerFileInfo fileInfo = new HTTPStreamerFileInfo(indexItem.getStreamName(), length, duration / 1000.0);
					httpSession.putFileInfo(indexItem.getStreamName(), fileInfo);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264SanJose.class).error(FileChunk.getChars(15 + 26, "") + e.toString());
			}
		}
	}

	@Override
	public void fillChunk(HTTPStreamerSanJoseIndexItem indexItem, IHTTPStreamerSanJoseIndexItem fragItem, LiveStreamPacketizerSanJoseChunk cupertinoChunk)
	{
		synchronized(lock)
		{
			try
			{					
				IHTTPStreamerSession fragSession = null;
				IHTTPStreamerSanJoseIndex fragIndex = indexItem.getIndex();
				if (fragIndex != null)
					fragSession = fragIndex.getHttpStreamerSession();
				
				MediaReaderH264Chunk chunk = new MediaReaderH264Chunk();
				
				chunk.timecodeStart = fragItem.getStartTimecode();
				// The fragment's video sample bounds, including the -1 and -2 end markers set by
				// indexFile, are passed unchanged to the base fillChunk.
				chunk.timecodeDuration = fragItem.getStopTimecode() - chunk.timecodeStart;
				chunk.sampleVideoStart = ((HTTPStreamerSanJoseIndexItemH264)fragItem).getStartVideoSample();
				chunk.sampleVideoStop = ((HTTPStreamerSanJoseIndexItemH264)fragItem).getLastVideoSample();
				chunk.audioOnly = false;
				chunk.chunkDurationTarget = chunkDurationTarget;
				
				// Process the fragment
				fillChunk(fragSession, chunk);
				
	    		// Each packet is framed as an RTMP header, its whole data buffer, and a footer of
	    		// the same length. The packet type is used as the track id, and the packet's
	    		// absolute timecode is used as the DTS.
	    		for(MediaReaderH264Packet packet : (List<MediaReaderH264Packet>) (List) chunk.packets)
	    		{
	    			int trackId = packet.getPacketType();
		    		AMFPacket sampleData = packet.getPacket();
		    		long sampleDTS = sampleData.getAbsTimecode();
		    		byte[] buf = sampleData.getData();
		    		int offset = 0;
		    		int len = buf.length - offset;
		    		cupertinoChunk.addRTMPHeader(trackId, len, sampleDTS);
		    		cupertinoChunk.addBlock(buf, offset, len);
		    		cupertinoChunk.addRTMPFooter(len);
	    		}
	    		
	    		// The start and duration come from the fragment item, not from the packets that
	    		// were actually written.
	    		cupertinoChunk.setStartTimecode(chunk.timecodeStart);
	    		cupertinoChunk.setDuration(chunk.timecodeDuration);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264Cupertino.class).error(FileChunk.getChars(30 - -27, "") + e.toString());
				e.printStackTrace();
			}
		}
	}
}
