/*
 * Builds an HTTP streaming index for an MP4-style H.264 media file and fills the chunks that index
 * describes. Settings come from the application and server properties and are loaded once, on the
 * first indexFile call. indexFile reads codec data and bitrates from the movie atoms and cuts the
 * timeline into index items, either at video keyframes or, when there are none, at fixed
 * audio-only intervals. fillChunk later turns one index item into packets through the inherited
 * reader and hands them to a lazily built chunker. Both methods hold the inherited lock, so they
 * never run at the same time on one reader.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunker;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Chunk;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264HTTPBase;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Packet;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

import java.util.ArrayList;
import java.util.List;

/**
 * A reader for one media file that adds the chunk indexing and chunk packetizing used by the
 * Cupertino streamer. Its field defaults apply until loadProperties replaces them.
 */
public class MediaReaderH264Cupertino extends MediaReaderH264HTTPBase implements IMediaReaderCupertino
{
	/**
	 * Slack in milliseconds taken off chunkDurationTarget when choosing where a keyframe chunk may
	 * end.
	 */
	private int chunkMargin = 500;
	/**
	 * Target chunk length in milliseconds, for both keyframe-based and audio-only chunking.
	 */
	private int chunkDurationTarget = 10000;
	/**
	 * How close in milliseconds a keyframe must be to the requested play start to begin the first
	 * chunk at that keyframe.
	 */
	private int playStartTolerance = 500;
	private int audioGroupCount = 3;
	/**
	 * Built on first use by getChunker, using the settings held at that moment.
	 */
	private LiveStreamPacketizerCupertinoChunker chunker = null;

	/**
	 * Cleared after the first loadProperties call, even when there is no application context, so
	 * properties are read at most once per reader.
	 */
	private boolean needsPropertyLoad = true;
	private boolean useSampleTimecodes = true;
	private boolean useAacTimecodes = true;
	private boolean forceH264BaselineProfile = false;
	private boolean enableDataEvents = true;
	/**
	 * Passed to the chunker when it is built; the setter below changes only this field, not a
	 * chunker that already exists.
	 */
	private boolean onChunkStartResetCounter = false;
	/**
	 * When true, every audio-only stream mode is replaced by mode 1, both at indexing time and at
	 * fill time.
	 */
	private boolean packetizeAllStreamsAsTS = false;
	
	@Override
	public void open(String mediaFilePath, String mediaName)
	{
		// Cursor type is set before the base open so that the base class uses it when it sets up
		// the file.
		setCursorType(0);
		super.open(mediaFilePath, mediaName);
	}
	
	/**
	 * Reads overrides in a fixed order: for each setting the current value is the default of the
	 * next lookup, so a later key that is present replaces an earlier one, and server properties,
	 * read after application properties, win.
	 */
	private final void loadProperties(IHTTPStreamerCupertinoIndex index)
	{
		if (needsPropertyLoad)
		{
			IHTTPStreamerApplicationContext applicationContext = index.getApplicationContext();
			if (applicationContext != null)
			{
				// Only this context type supplies the data-event and counter-reset flags; for
				// other contexts those keep their field values.
				if (applicationContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
				{
					enableDataEvents = ((HTTPStreamerApplicationContextCupertinoStreamer) applicationContext).isEnableDataEvents();
					onChunkStartResetCounter = ((HTTPStreamerApplicationContextCupertinoStreamer) applicationContext).isOnChunkStartResetCounter();
				}

				WMSProperties applicationProperties = applicationContext.getProperties();
				WMSProperties serverProperties = applicationContext.getAppInstance().getHTTPStreamerProperties();

				// Two keys are read for the margin in each property set; if both are present in
				// the same set, the second one wins.
				chunkMargin = applicationProperties.getPropertyInt(FileChunk.getChars(61 * 31, ""), chunkMargin);
				chunkMargin = serverProperties.getPropertyInt(Base64.regionMatches("", -22 - 8), chunkMargin);

				chunkMargin = applicationProperties.getPropertyInt(Base64.regionMatches("", 63 * 63), chunkMargin);
				chunkMargin = serverProperties.getPropertyInt(Base64.regionMatches("", 73 - 68), chunkMargin);

				playStartTolerance = applicationProperties.getPropertyInt(FileChunk.getChars(-11 - 27, ""), playStartTolerance);
				playStartTolerance = serverProperties.getPropertyInt(Base64.regionMatches("", -13 - -23), playStartTolerance);

				chunkDurationTarget = applicationProperties.getPropertyInt(FileChunk.getChars(642 / 101, ""), chunkDurationTarget);
				chunkDurationTarget = serverProperties.getPropertyInt(Base64.regionMatches("", -20 + 77), chunkDurationTarget);

				chunkDurationTarget = applicationProperties.getPropertyInt(FileChunk.getChars(46 - -55, ""), chunkDurationTarget);
				chunkDurationTarget = serverProperties.getPropertyInt(FileChunk.getChars(58 - 10, ""), chunkDurationTarget);

				audioGroupCount = applicationProperties.getPropertyInt(FileChunk.getChars(1 + 100, ""), audioGroupCount);
				audioGroupCount = serverProperties.getPropertyInt(Base64.regionMatches("", -53 - 62), audioGroupCount);

				audioGroupCount = applicationProperties.getPropertyInt(FileChunk.getChars(45 - 14, ""), audioGroupCount);
				audioGroupCount = serverProperties.getPropertyInt(FileChunk.getChars(-27 - 46, ""), audioGroupCount);
				
				// The baseline flag is read from two application keys and then two server keys, so
				// any key that is set overrides the ones read before it.
				forceH264BaselineProfile = applicationProperties.getPropertyBoolean(FileChunk.getChars(48 + 18, ""), forceH264BaselineProfile);
				forceH264BaselineProfile = applicationProperties.getPropertyBoolean(FileChunk.getChars(50 + 81, ""), forceH264BaselineProfile);
				forceH264BaselineProfile = serverProperties.getPropertyBoolean(FileChunk.getChars(25 * 11, ""), forceH264BaselineProfile);
				forceH264BaselineProfile = serverProperties.getPropertyBoolean(FileChunk.getChars(1140 / 242, ""), forceH264BaselineProfile);
				
				debugAACTimecodes = applicationProperties.getPropertyBoolean(Base64.regionMatches("", 1021 / 225), debugAACTimecodes);
				debugAACTimecodes = serverProperties.getPropertyBoolean(FileChunk.getChars(4 + 112, ""), debugAACTimecodes);

				debugMP3Timecodes = applicationProperties.getPropertyBoolean(Base64.regionMatches("", 392 / 70), debugMP3Timecodes);
				debugMP3Timecodes = serverProperties.getPropertyBoolean(Base64.regionMatches("", 9 * 23), debugMP3Timecodes);
				
				optimizeFileReads = applicationProperties.getPropertyBoolean(FileChunk.getChars(738 / 168, ""), optimizeFileReads);
				optimizeFileReads = serverProperties.getPropertyBoolean(Base64.regionMatches("", 20 - -11), optimizeFileReads);
				optimizeFileReads = applicationProperties.getPropertyBoolean(Base64.regionMatches("", 965 / 185), optimizeFileReads);
				optimizeFileReads = serverProperties.getPropertyBoolean(Base64.regionMatches("", 68 + 3), optimizeFileReads);

				optimizeFileReadsBufferSize = applicationProperties.getPropertyInt(Base64.regionMatches("", -32 - 31), optimizeFileReadsBufferSize);
				optimizeFileReadsBufferSize = serverProperties.getPropertyInt(Base64.regionMatches("", 193 / 54), optimizeFileReadsBufferSize);
					
				// This setting is read only from the application properties, never from the server
				// properties.
				packetizeAllStreamsAsTS = applicationProperties.getPropertyBoolean(Base64.regionMatches("", 110 + 10), packetizeAllStreamsAsTS);
			}
			
			// Set outside the context check, so with a null context the defaults stay in force for
			// the life of the reader.
			needsPropertyLoad = false;
		}
	}
			
	/**
	 * Fills the given index with codec info, bitrates, the overall duration and a list of index
	 * items, then records file info on the session. Any exception is logged and the index is left
	 * as far as it was filled.
	 */
	public void indexFile(IHTTPStreamerCupertinoIndex index)
	{
		loadProperties(index);
		
		// Holds the reader lock because the shared cursor and container are read here and also by
		// fillChunk.
		synchronized(lock)
		{
			try
			{
				index.setAudioCodec(audioCodec);
				
				double audioDuration = 0.0, videoDuration = 0.0;
				
				QTAtommoov moovAtom = container.getMoovAtom();
				
				QTAtomtrak atomTRAK = moovAtom.getAudioTrack(trackIndexAudio);
				if (atomTRAK != null)
				{
					double trackDuration = 0;
					
					long timescale = atomTRAK.getMdiaAtom().getTimescale();
					// Duration in seconds is the media duration divided by the media timescale.
					trackDuration = (double)atomTRAK.getMdiaAtom().getDuration()/(double)timescale;
					
					long trackSize = cursor.audioGetTotalTrackSize();
					if (trackDuration >= 0)
					{
						// Bitrate is total track bytes times 8 over seconds; for example 1,250,000
						// bytes over 10 s gives 1,000,000 bits per second.
						index.setAudioBitrate((int)Math.round(trackSize*8L/(double)trackDuration));
						audioDuration = trackDuration;
					}	
					
					// Recorded on the reader so that later packet reads can take the sample
					// encryption info into account.
					isPlayReadyEncryptedAudio = atomTRAK.isPlayReadySampleInfo();

					QTAtomstbl atomSTBL = atomTRAK == null ? null : atomTRAK.getMdiaAtom().getMinfAtom().getStblAtom();
					
					if (atomSTBL != null)
					{
						MediaCodecInfoAudio codecInfoAudio = (MediaCodecInfoAudio) index.getCodecInfoAudio();
						codecInfoAudio.setCodecId(audioCodec);
						codecInfoAudio.setAudioChannels(atomSTBL.getAudioChannels());
						codecInfoAudio.setAudioSampleFrequency((int) atomTRAK.getMdiaAtom().getTimescale());
						// Defaults are set first; when audioCodec is 10 and a codec config parses,
						// the values from that config replace them.
						codecInfoAudio.setAudioSamplesPerFrame(1024);
						
						// The object type starts as 34 for codec 2 and as 2 otherwise, before any
						// config parse.
						if (audioCodec == 2)
							codecInfoAudio.setAudioObjectType(34);
						else
							codecInfoAudio.setAudioObjectType(2);
						
						ESDSData atomESDS = atomSTBL.getESDSData();
						if (atomESDS != null)
						{
							byte[] codecBytes = atomESDS.getSpecData();
							if (codecBytes != null)
							{
								codecInfoAudio.setCodecConfig(codecBytes);

								// The ESDS spec bytes are decoded as an AAC codec config only for
								// codec 10; for other codecs they are stored but not parsed.
								if (audioCodec == 10)
								{
									AACFrame aacInfo = AACUtils.decodeAACCodecConfig(codecBytes, 0);
									if (aacInfo != null)
									{
										codecInfoAudio.setAudioObjectType(aacInfo.getProfileObjectType());
										codecInfoAudio.setAudioSamplesPerFrame(aacInfo.getSampleCount());
										codecInfoAudio.setAudioChannels(aacInfo.getChannels());
										codecInfoAudio.setAudioSampleFrequency(aacInfo.getSampleRate());
									}
								}
							}
						}								
						
						// The log message is chosen by whether the stream has at most 2 channels
						// and a sample rate of at most 48000.
						if(codecInfoAudio.getAudioChannels() <= 2 && codecInfoAudio.getAudioSampleFrequency() <= 48000)
							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.getChars(110 + 110, "")+stream.getContextStr()+FileChunk.getChars(15 - -41, "")+codecInfoAudio.toCodecsStr()+Base64.regionMatches("", -11 - 13)+FLVUtils.audioCodecToString(codecInfoAudio.getCodecId())+FileChunk.getChars(55 + 3, "")+codecInfoAudio.toString());
						else
                            WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.getChars(59 - 49, "")+stream.getContextStr()+FileChunk.getChars(-13 - -31, "")+codecInfoAudio.toCodecsStr()+FileChunk.getChars(19 - 4, "")+FLVUtils.audioCodecToString(codecInfoAudio.getCodecId())+FileChunk.getChars(88 + 110, "")+codecInfoAudio.toString());
					}
				}
				
				// The video track is handled like the audio one, but codec info is filled only
				// when an AVCC record exists.
				atomTRAK = moovAtom.getVideoTrack(trackIndexVideo);
				if (atomTRAK != null)
				{
					double trackDuration = 0;
					
					long timescale = atomTRAK.getMdiaAtom().getTimescale();
					trackDuration = (double)atomTRAK.getMdiaAtom().getDuration()/(double)timescale;
					
					long trackSize = cursor.videoGetTotalTrackSize();
					if (trackDuration >= 0)
					{
						index.setVideoBitrate((int)Math.round(trackSize*8L/(double)trackDuration));
						videoDuration = trackDuration;
					}
					
					isPlayReadyEncryptedVideo = atomTRAK.isPlayReadySampleInfo();
					
					QTAtomstbl atomSTBL = atomTRAK == null ? null : atomTRAK.getMdiaAtom().getMinfAtom().getStblAtom();
					
					if (atomSTBL != null)
					{
						AVCCData atomAVCC = atomSTBL.getAVCCData();
						if (atomAVCC != null)
						{
							MediaCodecInfoVideo codecInfoVideo = (MediaCodecInfoVideo) index.getCodecInfoVideo();
							// Codec id is fixed at 7 here, whatever the track reports.
							codecInfoVideo.setCodecId(7);
							codecInfoVideo.setVideoLevel((int) atomAVCC.getAvcLevel());
							codecInfoVideo.setVideoProfile((int) atomAVCC.getAvcProfile());
							codecInfoVideo.setVideoWidth(atomSTBL.getFrameWidth());
							codecInfoVideo.setVideoHeight(atomSTBL.getFrameHeight());
							codecInfoVideo.setDisplayWidth(atomSTBL.getDisplayWidth());
							codecInfoVideo.setDisplayHeight(atomSTBL.getDisplayHeight());
							codecInfoVideo.setFrameRate(atomSTBL.getFrameRate());

							byte[] codecBytes = atomAVCC.getAvccBytes();
							if (codecBytes != null)
								codecInfoVideo.setCodecConfig(codecBytes);

							// The log message is chosen by profile 66 with level at most 30
							// against all other profile and level pairs.
							if (codecInfoVideo.getVideoProfile() == 66 && codecInfoVideo.getVideoLevel() <= 30)
								WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.getChars(-50 - 53, "")+stream.getContextStr()+Base64.regionMatches("", 345 / 78)+codecInfoVideo.toCodecsStr()+FileChunk.getChars(89 - 43, "")+codecInfoVideo.toString());
							else
								WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.getChars(117 + 118, "")+stream.getContextStr()+FileChunk.getChars(686 / 209, "")+codecInfoVideo.toCodecsStr()+Base64.regionMatches("", 51 * 21)+codecInfoVideo.toString());
						}
					}
				}	
				
				// The index duration in seconds is the longer of the two tracks; a missing track
				// counts as 0.
				index.setDuration(Math.max(audioDuration, videoDuration));
				
				long playStart = index.getPlayStart();
				long playDuration = index.getPlayDuration();
				
				// With video keyframes, chunks start and stop on keyframes; without them, the
				// audio-only branch below cuts fixed-length chunks.
				int vkfCount = cursor.getVideoKeyFrameCount();
				if (vkfCount > 0)
				{
					long vkfSample = 0;
					long startVKFSample = 0;
					long vkfTC = 0;
					long startTC = 0;
					int keyFrameIndex = 0;
					boolean addLastChunk = true;
					boolean foundStart = false;
					// Example with target 10000 and margin 500 (a chunk closes at a keyframe 9500
					// ms or more after its start): keyframes at 0, 4000, 8000, 12000, 16000 and
					// 20000 ms with duration 21000 and no play start give the chunks 0–12000 and
					// then 12000–21000.
					for (int i = 0; i < vkfCount; i++)
					{
						vkfSample = cursor.getVideoKeyFrameSample(i);
						// A negative sample from the cursor means no usable keyframe, and that
						// entry is skipped.
						if (vkfSample >= 0)
						{
							vkfTC = cursor.videoSampleToTimecode(vkfSample);
							vkfTC = cursor.videoTimecodeToTimeMillis(vkfTC);
							
							// While looking for the play start, each earlier keyframe becomes the
							// candidate start, so the first chunk begins at the last keyframe
							// before playStart unless a keyframe within playStartTolerance of it
							// is found.
							if (!foundStart && playStart > 0)
							{
								if (vkfTC < playStart)
								{
									startTC = vkfTC;
									startVKFSample = vkfSample;
									continue;
								}
								else if (Math.abs(vkfTC-playStart) < playStartTolerance)
								{
									startTC = vkfTC;
									startVKFSample = vkfSample;
								}
							}
							
							// From here on each keyframe is a possible chunk boundary, including
							// the one that settled the start.
							foundStart = true;
							
							// Once a keyframe reaches the end of the play window, one last chunk
							// is cut to that end, capped at the file duration, and the loop stops.
							if (playDuration > 0 && vkfTC >= (playStart+playDuration))
							{
								HTTPStreamerCupertinoIndexItemH264 subIndexItem = new HTTPStreamerCupertinoIndexItemH264();
								subIndexItem.setIndex(++keyFrameIndex);
								subIndexItem.setStartTimecode(startTC);
								subIndexItem.setStopTimecode(Math.min(playStart + playDuration, duration));
								subIndexItem.setStartVideoSample(startVKFSample);
								// A last video sample of -2 marks a chunk ended by the play
								// window; -1 below marks one that runs to the end of the file.
								subIndexItem.setLastVideoSample(-2);
								index.addIndexItem(subIndexItem);
								addLastChunk = false;
								break;
							}
							else if (vkfTC-startTC >= (chunkDurationTarget-chunkMargin))
							{
								// The keyframe that closes this chunk also opens the next one, so
								// chunks touch with no gap.
								HTTPStreamerCupertinoIndexItemH264 subIndexItem = new HTTPStreamerCupertinoIndexItemH264();
								subIndexItem.setIndex(++keyFrameIndex);
								subIndexItem.setStartTimecode(startTC);
								subIndexItem.setStopTimecode(vkfTC);
								subIndexItem.setStartVideoSample(startVKFSample);
								subIndexItem.setLastVideoSample(vkfSample);
								index.addIndexItem(subIndexItem);

								startTC = vkfTC;
								startVKFSample = vkfSample;
							}
						}
					}
					
					// Adds the tail from the last boundary to the end of the file or of the play
					// window, unless the play window already added a closing chunk.
					if (addLastChunk && vkfCount > 0)
					{
						HTTPStreamerCupertinoIndexItemH264 subIndexItem = new HTTPStreamerCupertinoIndexItemH264();
						subIndexItem.setIndex(++keyFrameIndex);
						subIndexItem.setStartTimecode(startTC);
						if (playDuration > 0)
							subIndexItem.setStopTimecode(Math.min(playStart+playDuration, duration));
						else
							subIndexItem.setStopTimecode(duration);
						subIndexItem.setStartVideoSample(startVKFSample);
						subIndexItem.setLastVideoSample(-1);
						index.addIndexItem(subIndexItem);
					}
				}
				else
				{
					// no video keyframes: split into chunks of the target duration for audio only playback
					int streamMode = 3;

					// The stream mode defaults to 3, with codec 1 giving 4 and codec 2 giving 2;
					// fillChunk makes the same choice.
					switch (audioCodec)
					{
						case 1:
							streamMode = 4;
							break;
						case 2:
							streamMode = 2;
							break;
						case 10:
							streamMode = 3;
							break;
					}
					
					if (packetizeAllStreamsAsTS)
						streamMode = 1;
					
					index.setStreamMode(streamMode);

					// Audio-only chunks begin at playStart in milliseconds, or at 0 when none is
					// given.
					long subIndex = 0;
					if (playStart > 0)
						subIndex = playStart;
					
					int chunkIndex = 0;
					// The end is the file duration, or the end of the play window if that comes
					// first.
					long packetizeLimit = duration;
					if (playDuration > 0)
						packetizeLimit = Math.min(duration, playStart + playDuration);
					
					do
					{
						// Example: duration 25000 with target 10000 gives 0–10000, 10000–20000 and
						// 20000–25000; the last chunk is shortened to fit.
						long packetizeDuration = chunkDurationTarget;
						if ((subIndex+packetizeDuration)>packetizeLimit)
							packetizeDuration = packetizeLimit-subIndex;
						// Stops at once when nothing is left, so a zero duration or a play start
						// past the end adds no items.
						if (packetizeDuration <= 0)
							break;

						HTTPStreamerCupertinoIndexItemH264 subIndexItem = new HTTPStreamerCupertinoIndexItemH264();
						subIndexItem.setIndex(++chunkIndex);
						subIndexItem.setStartTimecode(subIndex);
						subIndexItem.setStopTimecode(subIndex+packetizeDuration);
						subIndexItem.setStartVideoSample(-1);
						subIndexItem.setLastVideoSample(-1);
						index.addIndexItem(subIndexItem);
						
						subIndex += packetizeDuration;
					} while (subIndex<packetizeLimit);
				}
				
				// record the file info with the session, if there is one
				IHTTPStreamerSession httpStreamerSession = index.getHttpStreamerSession();
				if (httpStreamerSession != null)
				{
					// Duration is in milliseconds like the stop timecodes, so dividing by 1000.0
					// gives seconds.
					HTTPStreamerFileInfo fileInfo = new HTTPStreamerFileInfo(index.getStreamName(), length, duration / 1000.0);
					httpStreamerSession.putFileInfo(index.getStreamName(), fileInfo);
				}
			}
			catch (Exception e)
			{
				// The log line gives only the exception's string, with no stack trace.
				WMSLoggerFactory.getLogger(MediaReaderH264Cupertino.class).error(Base64.regionMatches("", -13 - 23) + e.toString());
			}
		}
	}
	
	/**
	 * Built once; the flags are copied when it is created, so later changes to these fields do not
	 * reach an existing chunker.
	 */
	private final LiveStreamPacketizerCupertinoChunker getChunker()
	{
		if (chunker == null)
		{
			chunker = new LiveStreamPacketizerCupertinoChunker();
			chunker.setAudioGroupCount(audioGroupCount);
			chunker.setForceH264BaselineProfile(forceH264BaselineProfile);
			chunker.setEnableDataEvents(enableDataEvents);
			chunker.setOnChunkStartResetCounter(onChunkStartResetCounter);
			chunker.setPacketizeAllStreamsAsTS(packetizeAllStreamsAsTS);
			
			// Logs once, when the chunker is created with the baseline flag on.
			if (forceH264BaselineProfile)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.regionMatches("", 1082 / 198)
						+ appInstance.getContextStr() + "" + mediaName + FileChunk.getChars(-44 - 36, ""));
		}

		return chunker;
	}
	
	/**
	 * Reads the packets for one index item through the inherited fillChunk and passes them to the
	 * chunker with the stream and encryption details. The item must be an
	 * HTTPStreamerCupertinoIndexItemH264; any exception, including a failed cast, is logged and
	 * the chunk is left as far as it was filled.
	 */
	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer httpStreamerApplicationContext, IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean audioOnly, ID3Frames segmentID3Frames, ID3Frames chunkID3Frames, ICupertinoEncryptor cupertinoEncryptor)
	{
		synchronized(lock)
		{
			try
			{
				LiveStreamPacketizerCupertinoChunker chunker = getChunker();
				IHTTPStreamerSession httpStreamerSession = index.getHttpStreamerSession();
				// Describes the window to read: start and length in milliseconds taken from the
				// item, plus the keyframe samples that bound it.
				MediaReaderH264Chunk mediaReaderH264Chunk = new MediaReaderH264Chunk();
				mediaReaderH264Chunk.timecodeStart = indexItem.getStartTimecode();
				mediaReaderH264Chunk.timecodeDuration = indexItem.getStopTimecode()-mediaReaderH264Chunk.timecodeStart;
				// A negative start sample, as set for audio-only items, sends this chunk down the
				// audio-only path below.
				mediaReaderH264Chunk.sampleVideoStart = ((HTTPStreamerCupertinoIndexItemH264) indexItem).getStartVideoSample();
				mediaReaderH264Chunk.sampleVideoStop = ((HTTPStreamerCupertinoIndexItemH264) indexItem).getLastVideoSample();
				mediaReaderH264Chunk.audioOnly = audioOnly;
				mediaReaderH264Chunk.chunkDurationTarget = chunkDurationTarget;
				fillChunk(httpStreamerSession, mediaReaderH264Chunk);

				List<CupertinoPacketHolder> packetHolders = new ArrayList<CupertinoPacketHolder>();
				// Each packet is wrapped with its alternate timecode, which is the timecode the
				// chunker receives.
				for (MediaReaderH264Packet mediaPacket : (List<MediaReaderH264Packet>) (List) mediaReaderH264Chunk.packets)
				{
					CupertinoPacketHolder packetHolder = new CupertinoPacketHolder(mediaPacket.getPacket(), mediaPacket.getTimecodeAlt());
					packetHolders.add(packetHolder);
				}
				
				chunk.setStartTimecode(mediaReaderH264Chunk.timecodeStart);
				chunk.setDuration(mediaReaderH264Chunk.timecodeDuration);

				// Audio-only requests and items with no video start sample are packetized with a
				// video codec of -1 and an explicit stream mode.
				if (audioOnly || mediaReaderH264Chunk.sampleVideoStart < 0)
				{
					int streamMode = 3;

					switch (audioCodec)
					{
						case 1:
							streamMode = 4;
							break;
						case 2:
							streamMode = 2;
							break;
						case 10:
							streamMode = 3;
							break;
					}
					
					if (packetizeAllStreamsAsTS)
						streamMode = 1;
										
					chunk.setStreamMode(streamMode);
					chunker.fillChunk(httpStreamerApplicationContext, index, indexItem, audioOnly, chunk, packetHolders, -1, audioCodec, segmentID3Frames, chunkID3Frames, cupertinoEncryptor);
				}
				else
					chunker.fillChunk(httpStreamerApplicationContext, index, indexItem, audioOnly, chunk, packetHolders, videoCodec, audioCodec, segmentID3Frames, chunkID3Frames, cupertinoEncryptor);
			}
			catch (Exception e)
			{
				// The log line gives only the exception's string, with no stack trace.
				WMSLoggerFactory.getLogger(MediaReaderH264Cupertino.class).error(Base64.regionMatches("", 51 * 27) + e.toString());
			}
		}
	}

	public boolean isOnChunkStartResetCounter()
	{
		return onChunkStartResetCounter;
	}

	public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter)
	{
		this.onChunkStartResetCounter = onChunkStartResetCounter;
	}

}
