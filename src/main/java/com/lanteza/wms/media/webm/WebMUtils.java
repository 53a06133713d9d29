/*
 * Converts between WebM track descriptions and the media codec info models. One direction builds
 * the bytes of a WebM stream header or of a single track entry with WebMWriterUtils, opening
 * nested groups with pushGroupStart and closing them with popGroupStart in reverse order. The
 * other parses track bytes carried in AMF packets with WebMReaderParser, and local listener
 * callbacks copy sizes, frame rate, sample rate, channels and codec private data into new
 * MediaCodecInfoVideo or MediaCodecInfoAudio objects. The parsed video config gets codec id 8 and
 * audio 9, the same ids getWebMHeader requires of the stream before writing a track. Errors are
 * logged, not thrown.
 */
package com.lanteza.wms.media.webm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.webmstreaming.livestreampacketizer.WebMStreamingPacketHandler;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.mediareader.webm.WebMReaderContext;
import com.lanteza.wms.mediareader.webm.WebMReaderParser;
import com.lanteza.wms.mediareader.webm.WebMReaderParserNotifyBase;
import com.lanteza.wms.mediareader.webm.util.WebMRandomAccessReaderBuffer;
import com.lanteza.wms.mediawriter.webm.WebMWriterGroupItem;
import com.lanteza.wms.mediawriter.webm.WebMWriterOutputStream;
import com.lanteza.wms.mediawriter.webm.util.WebMWriterUtils;
import com.lanteza.wms.stream.IMediaStream;

import java.util.Date;

public class WebMUtils
{

	/**
	 * Parses only the header packets that are present; a null packet leaves that codec info null,
	 * so the other overload writes no track for it.
	 */
	public static byte[] getWebMHeader(IMediaStream stream, AMFPacket audioHeaderPacket, int audioSamplesPerPacket, AMFPacket videoHeaderPacket, int videoFramesPerSecond)
	{
		MediaCodecInfoAudio audioCodecInfo = null;
		MediaCodecInfoVideo videoCodecInfo = null;

		if (audioHeaderPacket != null)
			audioCodecInfo = webmTrackToAudioCodecConfig(audioHeaderPacket);
		if (videoHeaderPacket != null)
			videoCodecInfo = webmTrackToVideoCodecConfig(videoHeaderPacket);

		return getWebMHeader(stream, audioCodecInfo, audioSamplesPerPacket, videoCodecInfo, videoFramesPerSecond);
	}

	/**
	 * Returns the header bytes, or null if any write throws. A track is written only when the
	 * stream's published codec id matches (9 for audio, 8 for video) and the codec info gives
	 * nonzero channels and sample rate, or width and height; otherwise the tracks group is closed
	 * without that track.
	 */
	public static byte[] getWebMHeader(IMediaStream stream, MediaCodecInfoAudio audioCodecInfo, int audioSamplesPerPacket, MediaCodecInfoVideo videoCodecInfo, int videoFramesPerSecond)
	{
		byte[] result = null;

		int audioCodecId = stream.getPublishAudioCodecId();
		int videoCodecId = stream.getPublishVideoCodecId();

		int videoWidth = 0;
		int videoHeight = 0;
		double videoFrameRate = 0.0;
		int audioChannels = 0;
		int audioSampleRate = 0;
		// Fixed at 16, so the audioSampleSize test below always passes.
		int audioSampleSize = 16;
		byte[] audioCodecHeader = null;

		if (audioCodecInfo != null)
		{
			audioChannels = audioCodecInfo.getAudioChannels();
			audioSampleRate = audioCodecInfo.getAudioSampleFrequency();
			audioCodecHeader = audioCodecInfo.getCodecConfig();
		}

		if (videoCodecInfo != null)
		{
			videoWidth = videoCodecInfo.getDisplayWidth();
			videoHeight = videoCodecInfo.getDisplayHeight();
			videoFrameRate = videoCodecInfo.getFrameRate();
		}

		try
		{
			WebMWriterOutputStream outStream = new WebMWriterOutputStream(8192);

			// Each pushGroupStart returns an item the matching popGroupStart needs, so groups must
			// be closed in the reverse order of opening.
			WebMWriterGroupItem tagSegmentHeader = WebMWriterUtils.pushGroupStart(outStream, 440786851L);
			WebMWriterUtils.writeString(outStream, 17026L, FileChunk.getChars(775 / 228, ""));
			WebMWriterUtils.writeUnsignedInt(outStream, 17031L, 2);
			WebMWriterUtils.writeUnsignedInt(outStream, 17029L, 2);
			WebMWriterUtils.popGroupStart(outStream, tagSegmentHeader);

			// This group is started with a fixed size through writeGroupStart instead of push and
			// pop and is not closed here, so the info and tracks groups written next sit inside it
			// and the header ends with it still open.
			long size = 72057594037927935L; // 0x00FFFFFFFFFFFFFF
			WebMWriterUtils.writeGroupStart(outStream, 408125543L, size);

			WebMWriterGroupItem tagInfoHeader = WebMWriterUtils.pushGroupStart(outStream, 357149030L);
			// A generated UUID and the current time in milliseconds make every call produce
			// different bytes, so headers from two calls never compare equal.
			WebMWriterUtils.writeBytes(outStream, 29604L, WebMWriterUtils.generateUUID(16));
			WebMWriterUtils.writeUnsignedInt(outStream, 2807729L, 1000000);
			WebMWriterUtils.writeString(outStream, 19840L, Base64.regionMatches("", 108 + 108));
			WebMWriterUtils.writeString(outStream, 22337L, FileChunk.getChars(159 / 47, ""));
			WebMWriterUtils.writeUnsignedLong(outStream, 17505L, new Date().getTime());
			WebMWriterUtils.writeDouble(outStream, 17545L, 1E11);
			WebMWriterUtils.popGroupStart(outStream, tagInfoHeader);

			WebMWriterGroupItem tagTracksHeader = WebMWriterUtils.pushGroupStart(outStream, 374648427L);

			// audio
			if (audioCodecId == 9 && audioChannels > 0 && audioSampleRate > 0 && audioSampleSize > 0)
			{
				WebMWriterGroupItem tagTrackBegin = WebMWriterUtils.pushGroupStart(outStream, 174L);
				// This overload writes audioSamplesPerPacket here, and videoFramesPerSecond for
				// video, in the element the track builders below fill with the track number.
				WebMWriterUtils.writeUnsignedInt(outStream, 215L, audioSamplesPerPacket);
				// The value under element 131 is 2 for audio tracks and 1 for video tracks, here
				// and in the track builders.
				WebMWriterUtils.writeUnsignedInt(outStream, 131L, 2);
				WebMWriterUtils.writeBytes(outStream, 29637L, WebMWriterUtils.generateUUID());
				WebMWriterGroupItem tagTrackAudio = WebMWriterUtils.pushGroupStart(outStream, 225L);
				WebMWriterUtils.writeUnsignedInt(outStream, 159L, audioChannels);
				WebMWriterUtils.writeDouble(outStream, 181L, audioSampleRate);
				WebMWriterUtils.popGroupStart(outStream, tagTrackAudio);
				WebMWriterUtils.writeString(outStream, 134L, Base64.regionMatches("", 43 - -23));
				// Codec private data is written only when the codec info had any.
				if (audioCodecHeader != null)
				{
					WebMWriterUtils.writeBytes(outStream, 25506L, audioCodecHeader);
				}
				WebMWriterUtils.writeString(outStream, 21358L, Base64.regionMatches("", 39 * 19));
				WebMWriterUtils.popGroupStart(outStream, tagTrackBegin);
			}

			// video
			if (videoCodecId == 8 && videoWidth > 0 && videoHeight > 0)
			{
				WebMWriterGroupItem tagTrackBegin = WebMWriterUtils.pushGroupStart(outStream, 174L);
				WebMWriterUtils.writeUnsignedInt(outStream, 215L, videoFramesPerSecond);
				WebMWriterUtils.writeUnsignedInt(outStream, 131L, 1);
				WebMWriterUtils.writeBytes(outStream, 29637L, WebMWriterUtils.generateUUID());
				// The rate becomes a per-frame duration: 1e12 divided by the rate in thousandths,
				// so 25.0 fps gives 1000000000000 / 25000 = 40000000 and 29.97 gives 1000000000000
				// / 29970 = 33366700; multiplying by 1000 first keeps three decimals of the rate.
				if (videoFrameRate > 0.0)
					WebMWriterUtils.writeUnsignedLong(outStream, 2352003L, 1000000000000L / (long) (videoFrameRate * 1000));

				WebMWriterGroupItem tagTrackVideo = WebMWriterUtils.pushGroupStart(outStream, 224L);
				WebMWriterUtils.writeUnsignedInt(outStream, 176L, videoWidth);
				WebMWriterUtils.writeUnsignedInt(outStream, 186L, videoHeight);
				// Width and height are written again under a second pair of element ids with the
				// same display values.
				WebMWriterUtils.writeUnsignedInt(outStream, 21680L, videoWidth);
				WebMWriterUtils.writeUnsignedInt(outStream, 21690L, videoHeight);
				WebMWriterUtils.popGroupStart(outStream, tagTrackVideo);
				WebMWriterUtils.writeString(outStream, 134L, Base64.regionMatches("", 37 * 5));
				WebMWriterUtils.writeString(outStream, 21358L, Base64.regionMatches("", 804 / 188));
				WebMWriterUtils.popGroupStart(outStream, tagTrackBegin);
			}
			
			WebMWriterUtils.popGroupStart(outStream, tagTracksHeader);

			result = outStream.getBuffer(true);
		}
		catch (Exception e)
		{
			// The exception itself is not logged, and result stays null.
			WMSLoggerFactory.getLogger(WebMStreamingPacketHandler.class).info(Base64.regionMatches("", 357 / 61) + stream.getContextStr() + "");
		}
		return result;
	}

	public static MediaCodecInfoVideo webmTrackToVideoCodecConfig(AMFPacket bodyPacket)
	{
		MediaCodecInfoVideo videoCodecConfig = null;
		// The first 5 bytes of the packet data are skipped; a packet no longer than that yields
		// null rather than a config.
		int offset = 5;
		byte[] packetData = bodyPacket.getData();
		if (packetData.length > offset)
			videoCodecConfig = webmTrackToVideoCodecConfig(packetData, offset, packetData.length - offset);

		return videoCodecConfig;
	}

	public static MediaCodecInfoAudio webmTrackToAudioCodecConfig(AMFPacket bodyPacket)
	{
		MediaCodecInfoAudio audioCodecConfig = null;

		// Same as the video form, but only the first 2 bytes are skipped.
		int offset = 2;
		byte[] packetData = bodyPacket.getData();
		if (packetData.length > offset)
			audioCodecConfig = webmTrackToAudioCodecConfig(packetData, offset, packetData.length - offset);

		return audioCodecConfig;
	}

	public static MediaCodecInfoVideo webmTrackToVideoCodecConfig(byte[] data, int offset, int length)
	{
		MediaCodecInfoVideo videoCodecConfig = new MediaCodecInfoVideo();
		videoCodecConfig.setCodecId(8);
		try
		{
			// The reader buffer is bounded by offset and offset + length, so only that slice of
			// data is parsed.
			WebMRandomAccessReaderBuffer byteBuffer = new WebMRandomAccessReaderBuffer(data, offset, offset + length);
			WebMReaderContext ctx = new WebMReaderContext();
			// The parser calls back into this local listener, which writes into the config created
			// above, the object this method returns.
			class VideoTrackListener extends WebMReaderParserNotifyBase
			{
				MediaCodecInfoVideo videoCodecConfig = null;

				public VideoTrackListener(MediaCodecInfoVideo videoCodecConfig)
				{
					this.videoCodecConfig = videoCodecConfig;
				}

				/**
				 * Only display width and height and a positive frame rate are kept; pixel size,
				 * color space and the interlace flag are ignored.
				 */
				public void onTrackVideo(long pixelWidth, long pixelHeight, long displayWidth, long displayHeight, long[] colorSpace, double frameRate, boolean isFieldOrderInterlaced)
				{
					videoCodecConfig.setDisplayWidth((int) displayWidth);
					videoCodecConfig.setVideoHeight((int) displayHeight);
					videoCodecConfig.setDisplayWidth((int) displayWidth);
					videoCodecConfig.setDisplayHeight((int) displayHeight);
					if (frameRate > 0.0)
						videoCodecConfig.setFrameRate(frameRate);
				}

				public void onTrack(long trackNumber, long trackUID, byte[] trackUUID, long defaultDuration, String codecID, String codecName, byte[] codecPrivate)
				{
					// if no frame rate is known yet, derive it from the default duration
					if (videoCodecConfig.getFrameRate() <= 0.0 && defaultDuration > 0)
					{
						// Inverse of the header's duration formula: 40000000 gives 1000000000000 /
						// 40000000 = 25000 by long division, then 25.0; 33366700 gives 29970, then
						// 29.97.
						double frameRate = 1000000000000L / defaultDuration / 1000.0;
						videoCodecConfig.setFrameRate(frameRate);
					}
				}
			}

			ctx.setParserListener(new VideoTrackListener(videoCodecConfig));

			WebMReaderParser.parseTracks(byteBuffer, ctx, length - offset);
		}
		catch (Exception e)
		{
			// On a parse error the config is still returned, with codec id 8 and whatever the
			// listener set before the failure.
			WMSLoggerFactory.getLogger(WebMUtils.class).info(Base64.regionMatches("", -50 - 53) + e.toString());
		}

		return videoCodecConfig;
	}

	public static MediaCodecInfoAudio webmTrackToAudioCodecConfig(byte[] data, int offset, int length)
	{
		// Returned even when parsing fails, so callers get codec id 9 and default values rather
		// than null.
		MediaCodecInfoAudio audioCodecConfig = new MediaCodecInfoAudio();
		audioCodecConfig.setCodecId(9);
		try
		{
			WebMRandomAccessReaderBuffer byteBuffer = new WebMRandomAccessReaderBuffer(data, offset, offset + length);
			WebMReaderContext ctx = new WebMReaderContext();
			class AudioTrackListener extends WebMReaderParserNotifyBase
			{
				MediaCodecInfoAudio audioCodecConfig = null;

				public AudioTrackListener(MediaCodecInfoAudio audioCodecConfig)
				{
					this.audioCodecConfig = audioCodecConfig;
				}

				/**
				 * Only the codec private data is taken from the generic track callback; it becomes
				 * the codec config that the writers emit under element 25506.
				 */
				public void onTrack(long trackNumber, long trackUID, byte[] trackUUID, long defaultDuration, String codecID, String codecName, byte[] codecPrivate)
				{
					if (codecPrivate != null)
						audioCodecConfig.setCodecConfig(codecPrivate);
				}

				public void onTrackAudio(double samplingFrequency, double outputSamplingFrequency, long channels, long bitDepth)
				{
					// Zero or negative values leave the defaults in place; a positive frequency is
					// truncated to int, e.g. 44100.0 gives 44100.
					if (samplingFrequency > 0)
						audioCodecConfig.setAudioSampleFrequency((int) samplingFrequency);
					if (channels > 0)
						audioCodecConfig.setAudioChannels((int) channels);
				}
			}

			ctx.setParserListener(new AudioTrackListener(audioCodecConfig));

			WebMReaderParser.parseTracks(byteBuffer, ctx, length - offset);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(WebMUtils.class).info(Base64.regionMatches("", -60 - 13) + e.toString());
		}

		return audioCodecConfig;
	}

	/**
	 * Builds one video track entry as standalone bytes for the given track number; it writes the
	 * entry whatever the width and height, and records the frame rate as a double beside the
	 * per-frame duration.
	 */
	public static byte[] videoCodecConfigToWebMTrack(MediaCodecInfoVideo videoCodecConfig, int trackNumber, int defaultDuration)
	{
		int videoWidth = videoCodecConfig.getDisplayWidth();
		int videoHeight = videoCodecConfig.getDisplayHeight();
		double videoFrameRate = videoCodecConfig.getFrameRate();
	
		WebMWriterOutputStream outStream = new WebMWriterOutputStream(200);
		if (defaultDuration > 0)
			outStream.setPosition(defaultDuration);
		
		try
		{
			WebMWriterGroupItem tagTrackBegin = WebMWriterUtils.pushGroupStart(outStream, 174L);
			WebMWriterUtils.writeUnsignedInt(outStream, 215L, trackNumber);
			WebMWriterUtils.writeUnsignedInt(outStream, 131L, 1);
			WebMWriterUtils.writeBytes(outStream, 29637L, WebMWriterUtils.generateUUID());
			
			if (videoFrameRate > 0.0)
				WebMWriterUtils.writeUnsignedLong(outStream, 2352003L, (int)(1000000000000L / (long) (videoFrameRate * 1000)));
				
			WebMWriterGroupItem tagTrackVideo = WebMWriterUtils.pushGroupStart(outStream, 224L);
			WebMWriterUtils.writeUnsignedInt(outStream, 176L, videoWidth);
			WebMWriterUtils.writeUnsignedInt(outStream, 186L, videoHeight);
			WebMWriterUtils.writeUnsignedInt(outStream, 21680L, videoWidth);
			WebMWriterUtils.writeUnsignedInt(outStream, 21690L, videoHeight);
			if (videoFrameRate > 0.0)
				WebMWriterUtils.writeDouble(outStream, 2327523L, videoFrameRate);
			WebMWriterUtils.popGroupStart(outStream, tagTrackVideo);
			WebMWriterUtils.writeString(outStream, 134L, FileChunk.getChars(173 / 38, ""));
			WebMWriterUtils.writeString(outStream, 21358L, Base64.regionMatches("", 78 + 116));
			WebMWriterUtils.popGroupStart(outStream, tagTrackBegin);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(WebMUtils.class).info(Base64.regionMatches("", 25 * 13) + e.toString());
		}

		// The bytes written before any exception are still returned.
		return outStream.getBuffer(true);
	}

	/**
	 * Builds one audio track entry like the video one, adding a fixed sample size of 16 and the
	 * codec private data when present.
	 */
	public static byte[] audioCodecConfigToWebMTrack(MediaCodecInfoAudio audioCodecConfig, int trackNumber, int defaultDuration)
	{
		  int audioChannels = audioCodecConfig.getAudioChannels();
		  int audioSampleRate = audioCodecConfig.getAudioSampleFrequency();
		  int audioSampleSize = 16;
		  byte[] audioCodecHeader = audioCodecConfig.getCodecConfig();
		  
		  int initialBufferSize = 200;
			
			if(audioCodecHeader != null) 
				initialBufferSize += audioCodecHeader.length;
		  
			WebMWriterOutputStream outStream = new WebMWriterOutputStream(initialBufferSize);		 
			if (defaultDuration > 0)
				outStream.setPosition(defaultDuration);
			
		    try {
		    	WebMWriterGroupItem tagTrackBegin = WebMWriterUtils.pushGroupStart(outStream, 174L);
		    	WebMWriterUtils.writeUnsignedInt(outStream, 215L, trackNumber);
		    	WebMWriterUtils.writeUnsignedInt(outStream, 131L, 2);
		    	WebMWriterUtils.writeBytes(outStream, 29637L, WebMWriterUtils.generateUUID());
		    	WebMWriterGroupItem tagTrackAudio = WebMWriterUtils.pushGroupStart(outStream, 225L);
		    	WebMWriterUtils.writeUnsignedInt(outStream, 159L, audioChannels);
		    	WebMWriterUtils.writeDouble(outStream, 181L, audioSampleRate);
		    	WebMWriterUtils.writeUnsignedInt(outStream, 25188L, audioSampleSize);
		    	WebMWriterUtils.popGroupStart(outStream, tagTrackAudio);
		    	WebMWriterUtils.writeString(outStream, 134L, Base64.regionMatches("", 80 + 5));
		    	if (audioCodecHeader != null) {
		    		WebMWriterUtils.writeBytes(outStream, 25506L, audioCodecHeader);
		    	}
		    	WebMWriterUtils.writeString(outStream, 21358L, FileChunk.getChars(-27 - 47, ""));
		    	WebMWriterUtils.popGroupStart(outStream, tagTrackBegin);
		    } catch (Exception e) {
		    	WMSLoggerFactory.getLogger(WebMUtils.class).info(Base64.regionMatches("", 186 / 36) + e.toString());
		    }
		    // Returns the bytes written so far, even after a failure.
		    return outStream.getBuffer(true);
	}
}
