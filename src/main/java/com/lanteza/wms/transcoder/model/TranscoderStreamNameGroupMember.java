/*
 * Describes one output rendition of a name group: the destination name it looks up, whether audio
 * and video are included, and the MediaListRendition it fills in. getAudioCodec and geVideoCodec
 * take the codec from the stream destination config and fall back to the session's source codec
 * when the destination passes the source through. checkRediness copies the destination's name,
 * bitrates, codec ids and frame size into the rendition and flags whatever is not yet known on a
 * shared readiness object. Once nothing is missing it marks the member ready, and later calls
 * return at once. The owning group replaces the lock with its own when the member is added.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.medialist.MediaListRendition;

public class TranscoderStreamNameGroupMember
{
	protected Object lock = new Object();
	protected String name = "";
	protected MediaListRendition mediaListRendition = new MediaListRendition();
	/**
	 * Both start true and are cleared by the group's validateMembers when the destination disables
	 * that track; the group reads and writes them directly.
	 */
	protected boolean isVideo = true;
	protected boolean isAudio = true;
	/**
	 * Set once a readiness check finds nothing missing; nothing in this class resets it.
	 */
	protected boolean isAllReady = false;
	
	public Object getLock()
	{
		return this.lock;
	}
	
	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	/**
	 * Returns -1 when audio is excluded, when either destination lookup fails, or when the
	 * destination has no audio config. For example, a destination codec of -1 with a source audio
	 * codec of 10 returns 10.
	 */
	public int getAudioCodec(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		int audioCodec = -1;
		if (this.isAudio)
		{
			TranscoderStreamDestination dst = transcoderStream.getDestination(name);
			TranscoderSession session = liveStreamTranscoder.getTranscodingSession();
			TranscoderSessionDestination sdst = session.getSessionDestination(name);
			if (dst == null || sdst == null)
				return audioCodec;

			TranscoderStreamDestinationAudio dstAudio = dst.getAudio();
			if (dstAudio != null)
			{
				audioCodec = dstAudio.getCodec();
				// -1 means the source codec is passed through
				if (audioCodec == -1)
				{
					audioCodec=session.getSourceAudioCodec();
				}
			}
		}
		
		return audioCodec;
	}
	
	/**
	 * Works like getAudioCodec but uses the video config, falling back to the session's source
	 * video codec when the configured codec is -1.
	 */
	public int geVideoCodec(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		int videoCodec = -1;
		if (this.isVideo)
		{
			TranscoderStreamDestination dst = transcoderStream.getDestination(name);
			TranscoderSession session = liveStreamTranscoder.getTranscodingSession();
			TranscoderSessionDestination sdst = session.getSessionDestination(name);
			if (dst == null || sdst == null)
				return videoCodec;
			
			TranscoderStreamDestinationVideo dstVideo = dst.getVideo();
			if (dstVideo != null)
			{
				videoCodec = dstVideo.getCodec();
				if (videoCodec == -1)
				{
					videoCodec = session.getSourceVideoCodec();
				}
			}
		}
		return videoCodec;
	}

	/**
	 * Each call overwrites the rendition fields it can fill and reports the rest. If either
	 * destination lookup fails, it returns without setting flags and isAllReady stays false, so
	 * the member is checked again next time.
	 */
	public void checkRediness(TranscoderStreamNameGroupRediness streamNameGroupRediness, LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		synchronized(this.lock)
		{
			if (this.isAllReady)
				return;
		}
		
		TranscoderStreamDestination dst = transcoderStream.getDestination(name);
		TranscoderSession session = liveStreamTranscoder.getTranscodingSession();
		TranscoderSessionDestination sdst = session.getSessionDestination(name);
		if (dst == null || sdst == null)
			return;
		
		// The rendition name is the session destination's stream extension followed by its stream
		// name.
		String dstName = sdst.getDstStreamExt()+""+sdst.getDstStreamName();
		this.mediaListRendition.setName(dstName);
		
		boolean isMissingBitrate = false;
		boolean isMissingAudioCodecId = false;
		boolean isMissingVideoCodecId = false;
		boolean isMissingSize = false;
		
		// A disabled destination adds no data and no missing flags, so on such a member the check
		// ends with isAllReady set to true.
		if (dst.isEnable() && this.isAudio)
		{
			TranscoderStreamDestinationAudio dstAudio = dst.getAudio();
			// A destination with no audio config reports no missing audio data.
			if (dstAudio == null)
			{
				isMissingAudioCodecId = false;
				isMissingBitrate = false;
			}
			else
			{
				int codec = dstAudio.getCodec();
				// Pass-through: the bitrate and codec id come from the source stream as the
				// session sees it, and the bitrate is missing until the session has measured it.
				if (codec==-1)
				{
					if (session.isSourceAudioBitrateAvailable())
						this.mediaListRendition.setBitrateAudio((int) session.getSourceAudioBitrate());
					else
						isMissingBitrate = true;
					
					int sourceAudioCodec = session.getSourceAudioCodec();
					if (sourceAudioCodec != -1)
					{
						// For source codecs 10 and 2 the codec string comes from the session's
						// audio codec info and stays missing until that info exists. Any other
						// source codec gets a string built from its codec number alone.
						if (sourceAudioCodec == 10)
						{
							MediaCodecInfoAudio mediaCodecInfoAudio = session.getSessionAudio().getCodecInfo();
							if (mediaCodecInfoAudio != null)
							{
								this.mediaListRendition.setAudioCodecId(mediaCodecInfoAudio.toCodecsStr());
							}
							else
							{
								isMissingAudioCodecId = true;
							}
						}
						else if (sourceAudioCodec == 2)
						{
							MediaCodecInfoAudio mediaCodecInfoAudio = session.getSessionAudio().getCodecInfo();
							if (mediaCodecInfoAudio != null)
							{
								this.mediaListRendition.setAudioCodecId(mediaCodecInfoAudio.toCodecsStr());
							}
							else
							{
								isMissingAudioCodecId = true;
							}
						}
						else
						{
							MediaCodecInfoAudio mediaCodecInfoAudio = new MediaCodecInfoAudio();
							mediaCodecInfoAudio.setCodecId(sourceAudioCodec);
							this.mediaListRendition.setAudioCodecId(mediaCodecInfoAudio.toCodecsStr());
						}
					}
					else
					{
						isMissingAudioCodecId = true;
					}
				}
				else if (codec==10 || codec==9)
				{
					int dstAudioBitrate = dstAudio.getBitrate();
					if (dstAudioBitrate > 0)
						this.mediaListRendition.setBitrateAudio(dstAudioBitrate);
					else
						isMissingBitrate = true;
					
					MediaCodecInfoAudio mediaCodecInfoAudio = null;
					
					TranscoderSessionAudioEncode sessionAudioEncode = session.getSessionAudio().getEncode(name);
					if (sessionAudioEncode != null)
					{
						mediaCodecInfoAudio = sessionAudioEncode.getCodecInfo();
					}
					
					if (mediaCodecInfoAudio != null)
						this.mediaListRendition.setAudioCodecId(mediaCodecInfoAudio.toCodecsStr());
					else
						isMissingAudioCodecId = true;
				}
				else
				{
					int dstAudioBitrate = dstAudio.getBitrate();
					if (dstAudioBitrate > 0)
						this.mediaListRendition.setBitrateAudio(dstAudioBitrate);
					else
						isMissingBitrate = true;

					MediaCodecInfoAudio mediaCodecInfoAudio = new MediaCodecInfoAudio();
					mediaCodecInfoAudio.setCodecId(codec);
					this.mediaListRendition.setAudioCodecId(mediaCodecInfoAudio.toCodecsStr());
				}
			}
		}

		if (dst.isEnable() && this.isVideo)
		{
			TranscoderStreamDestinationVideo dstVideo = dst.getVideo();
			// A destination with no video config reports no missing video data.
			if (dstVideo == null)
			{
				isMissingVideoCodecId = false;
				isMissingBitrate = false;
				isMissingSize = false;
			}
			else
			{
				int codec = dstVideo.getCodec();
				if (codec==-1)
				{
					if (session.isSourceVideoBitrateAvailable())
						this.mediaListRendition.setBitrateVideo((int) session.getSourceVideoBitrate());
					else
						isMissingBitrate = true;
					
					int sourceVideoCodec = session.getSourceVideoCodec();
					if (sourceVideoCodec != -1)
					{
						// For an H.264 source both the codec string and display size come from the
						// session's video codec info; other source codecs set only a codec string
						// built from the number, and size is neither set nor flagged.
						if (sourceVideoCodec == 7)
						{
							MediaCodecInfoVideo mediaCodecInfoVideo = session.getSessionVideo().getCodecInfo();
							if (mediaCodecInfoVideo != null)
							{
								this.mediaListRendition.setVideoCodecId(mediaCodecInfoVideo.toCodecsStr());
								this.mediaListRendition.setSize(mediaCodecInfoVideo.getDisplayWidth(), mediaCodecInfoVideo.getDisplayHeight());
							}
							else
							{
								isMissingVideoCodecId = true;
								isMissingSize = true;
							}
						}
						else
						{
							MediaCodecInfoVideo mediaCodecInfoVideo = new MediaCodecInfoVideo();
							mediaCodecInfoVideo.setCodecId(sourceVideoCodec);
							this.mediaListRendition.setVideoCodecId(mediaCodecInfoVideo.toCodecsStr());
							
						}
					}
					else
					{
						isMissingVideoCodecId = true;
						isMissingSize = true;
					}
				}
				else if (codec==7 || codec==8)
				{
					int dstVideoBitrate = dstVideo.getBitrate();
					if (dstVideoBitrate > 0)
						this.mediaListRendition.setBitrateVideo(dstVideoBitrate);
					else
						isMissingBitrate = true;
					
					MediaCodecInfoVideo mediaCodecInfoVideo = null;
					
					TranscoderSessionVideoEncode sessionVideoEncode = session.getSessionVideo().getEncode(name);
					if (sessionVideoEncode != null)
					{
						mediaCodecInfoVideo = sessionVideoEncode.getCodecInfo();
					}
					
					if (mediaCodecInfoVideo != null)
					{
						this.mediaListRendition.setVideoCodecId(mediaCodecInfoVideo.toCodecsStr());
						this.mediaListRendition.setSize(mediaCodecInfoVideo.getDisplayWidth(), mediaCodecInfoVideo.getDisplayHeight());
					}
					else
					{
						isMissingVideoCodecId = true;
						isMissingSize = true;
					}
				}
				else
				{
					int dstVideoBitrate = dstVideo.getBitrate();
					if (dstVideoBitrate > 0)
						this.mediaListRendition.setBitrateVideo(dstVideoBitrate);
					else
						isMissingBitrate = true;

					MediaCodecInfoVideo mediaCodecInfoVideo = new MediaCodecInfoVideo();
					mediaCodecInfoVideo.setCodecId(codec);
					this.mediaListRendition.setVideoCodecId(mediaCodecInfoVideo.toCodecsStr());
				}
			}
		}
		
		// Flags on the shared object are only ever set to true, so one member's gap stays recorded
		// for the whole group check.
		if (isMissingBitrate)
			streamNameGroupRediness.bitrateMissing = true;
		if (isMissingAudioCodecId)
			streamNameGroupRediness.audioCodecIdMissing = true;
		if (isMissingVideoCodecId)
			streamNameGroupRediness.videoCodecIdMissing = true;
		if (isMissingSize)
			streamNameGroupRediness.sizeMissing = true;
		
		// The member is ready only when all four local flags are false.
		synchronized(this.lock)
		{
			if (!isMissingBitrate && !isMissingAudioCodecId && !isMissingVideoCodecId && !isMissingSize)
			{
				this.isAllReady = true;
			}
		}
	}

	/**
	 * Returns the member name with each occurrence of a fixed token replaced by frames.
	 */
	public String getName(String frames)
	{
		String name = getName();
		if (name == null)
			name=Base64.regionMatches("", 52)+this.name;
		return( name.replace(FileChunk.getChars(14, ""), frames));
	}

	public String getName()
	{
		String name;
		synchronized(this.lock)
		{
			name = this.name;
		}

		return name;
	}

	public void setName(String name)
	{
		synchronized(this.lock)
		{
			this.name = name;
		}
	}
	
	/**
	 * This is the same object the group put into its media list segment, so values set by
	 * checkRediness appear in the published list.
	 */
	public MediaListRendition getMediaListRendition()
	{
		MediaListRendition mediaListRendition;
		
		synchronized(this.lock)
		{
			mediaListRendition = this.mediaListRendition;
		}
		return mediaListRendition;
	}
}
