/*
 * Turns a live stream's FLV-style packets (AAC or MP3 audio, H.264 video, and data messages) into
 * Smooth Streaming fragments. handlePacket can reorder packets through a sorter before
 * handlePacketSorted scales each millisecond timecode by 10000 into 100-nanosecond units. It
 * records codec details from config packets and groups frames into pending audio and video
 * fragments, streaming each frame to the packetizer as it arrives. When a fragment closes it is
 * queued, and once more than readAheadSize fragments wait, the oldest gets an MP4 moof/mdat header
 * carrying the timing of the fragments that follow. init must run before any other call, because
 * every other method dereferences the packetizer.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.drm.playready.PlayReadyEncryptionResult;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.dvr.impl.DvrPacketHandler;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;
import com.lanteza.wms.media.mp4.fragment.MP4TextTrackFragmentWriter;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * One instance holds the per-stream packaging state; every packet call reads and writes these
 * fields with no locking.
 */
public class SmoothStreamingPacketHandler
{
	/**
	 * Set from an AVC sequence header or fetched from the stream; video frames are not packaged
	 * while this is null.
	 */
	protected H264CodecConfigParts h264CodecConfigPart = null;
	/**
	 * Set only from a sequence header seen by this handler; it supplies the frame dimensions and
	 * the NAL length-prefix size, and when it is null a 4-byte prefix is assumed.
	 */
	protected H264CodecConfigInfo h264CodecConfigInfo = null;

	protected SmoothStreamingMediaInfoAudio mediaInfoAudio = new SmoothStreamingMediaInfoAudio();
	/**
	 * Used only for the fallback audio frame duration, frequency / audioSamplesPerFrame, which is
	 * 44100 / 1024 = 43 with integer division.
	 */
	protected int audioSamplesPerFrame = 1024;
	protected SmoothStreamingMediaInfoVideo mediaInfoVideo = new SmoothStreamingMediaInfoVideo();

	/**
	 * The fragment currently being filled; null means the next accepted packet opens a new
	 * fragment.
	 */
	protected SmoothStreamingPendingFragment pendingVideoFragment = null;
	protected SmoothStreamingPendingFragment pendingAudioFragment = null;
    /**
     * Closed fragments wait here until readAheadSize later fragments exist, because each header
     * needs their start times and durations.
     */
    protected List<SmoothStreamingPendingFragment> pendingVideoFragments = new ArrayList<SmoothStreamingPendingFragment>();
    protected List<SmoothStreamingPendingFragment> pendingAudioFragments = new ArrayList<SmoothStreamingPendingFragment>();
	/**
	 * Cleared by the first video keyframe and set again only by startStream; resetStream leaves it
	 * false.
	 */
	protected boolean waitingForKeyFrame = true;

	/**
	 * Last accepted timecode in 100-nanosecond units, or -1 when there is none; a packet earlier
	 * than this is dropped and counted as backwards.
	 */
	protected long lastAdjAudioTimecode = -1;
	protected long lastAdjVideoTimecode = -1;

	/**
	 * Warn-once flags: after one warning is logged the flag stays false until a reset.
	 */
	protected boolean lastAdjAudioTimecodeWarning = true;
	protected boolean lastAdjVideoTimecodeWarning = true;
	protected boolean lastAudioCodecWarning = true;
	
	/**
	 * Count of consecutive backwards packets; a forward packet sets it back to 0, and a count
	 * above 10 triggers resetStream at the end of handlePacketSorted.
	 */
	protected int lastAdjAudioTimecodeBackwardsCount = 0;
	protected int lastAdjVideoTimecodeBackwardsCount = 0;
	
	protected boolean videoExists = false;
	/**
	 * Set by any video keyframe and cleared when an aligned audio fragment breaks, so in alignment
	 * mode audio cuts follow video keyframes.
	 */
	protected boolean videoHitKeyFrame = false;
	
	/**
	 * Number of keyframe breaks skipped in a row because the fragment was shorter than the
	 * minimum; the fourth one in a row is not skipped.
	 */
	protected int videoMinDurationSkipBreakCount = 0;
	
	protected LiveStreamPacketizerSmoothStreaming smoothStreamingPacketizer = null;
	
	protected PlayReadyEncryptor playReadyEncryptorAudio = null;
	protected PlayReadyEncryptor playReadyEncryptorVideo = null;
	
	/**
	 * Ring of the last three video fragment durations; fragmentDurationIndex keeps growing, so the
	 * summary is logged only when it first reaches 3.
	 */
	protected long[] fragmentDurations = new long[3];
	protected int fragmentDurationIndex = 0;
	protected LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();

    /**
     * Data-track fragments waiting for read-ahead successors, like the audio and video lists.
     */
    protected List<SmoothStreamingPendingDataFragment> pendingDataFragments = new ArrayList<SmoothStreamingPendingDataFragment>();
	/**
	 * Absolute millisecond time of the last data-track callback, or -1 so the first packet fires
	 * one.
	 */
	protected long lastLiveDataRequestTimecode = -1L;
	
	/**
	 * Must be called first; every other method uses the packetizer stored here.
	 */
	public void init(LiveStreamPacketizerSmoothStreaming smoothStreamingPacketizer)
	{
		this.smoothStreamingPacketizer = smoothStreamingPacketizer;
	}
	
	/**
	 * A full restart: it drops all pending fragments, the packetizer's current fragments and the
	 * timing state, and waits for a new keyframe.
	 */
	public void startStream(IMediaStream stream)
	{
		resetPendingState();
    	WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.regionMatches("", -3 - -7)+smoothStreamingPacketizer.getContextStr()+"");		
	}

	/**
	 * A lighter reset than startStream: it keeps the pending fragments, codec info, keyframe flag
	 * and the audio-codec warning flag, and only clears the timing state. The new sorter discards
	 * any packets the old one still held.
	 */
	public void resetStream(IMediaStream stream)
	{
		lastAdjAudioTimecode = -1;
		lastAdjVideoTimecode = -1;
		lastAdjAudioTimecodeWarning = true;
		lastAdjVideoTimecodeWarning = true;
		
		lastAdjAudioTimecodeBackwardsCount = 0;
		lastAdjVideoTimecodeBackwardsCount = 0;
		
		videoMinDurationSkipBreakCount = 0;
		
		lastLiveDataRequestTimecode = -1;
		packetSorter = new LiveReceiverPacketSorter();
	}
	
	private final void resetPendingState()
	{
		waitingForKeyFrame = true;

		lastAdjAudioTimecode = -1;
		lastAdjVideoTimecode = -1;
		
		lastAdjAudioTimecodeWarning = true;
		lastAdjVideoTimecodeWarning = true;
		lastAudioCodecWarning = true;
		
		lastAdjAudioTimecodeBackwardsCount = 0;
		lastAdjVideoTimecodeBackwardsCount = 0;
		
		videoMinDurationSkipBreakCount = 0;
		
		videoExists = false;
		videoHitKeyFrame = false;
		
		// A fresh array restarts the duration ring, so the three-fragment summary is logged again
		// after the next three video breaks.
		fragmentDurations = new long[3];
		fragmentDurationIndex = 0;
		
		lastLiveDataRequestTimecode = -1;
		packetSorter = new LiveReceiverPacketSorter();
		
		pendingAudioFragment = null;
		pendingVideoFragment = null;
		pendingAudioFragments.clear();
		pendingVideoFragments.clear();
		pendingDataFragments.clear();
		// Tells the packetizer to drop its open fragments so they match the pending state cleared
		// above.
		smoothStreamingPacketizer.clearFragmentAudio();
		smoothStreamingPacketizer.clearFragmentVideo();
	}

	/**
	 * Sums the gaps between consecutive frame timecodes, replacing a negative gap with the last
	 * non-negative one. The final frame gets endTimecode minus its timecode, or that last gap if
	 * the result is negative. For example, frames 0, 400000 and 300000 with end 800000 give 400000
	 * + 400000 + 500000 = 1300000. An empty fragment returns 0.
	 */
	public long recalculateDuration(SmoothStreamingPendingFragment fragment, long endTimecode)
	{
		long lastFrameDuration = 0;
		long lastTimecode = -1;
		long totalDuration = 0;
		
		for(IMP4MediaPacket mediaPacket : fragment.frames)
		{
			long timecode = mediaPacket.getTimecode();
			if (lastTimecode >= 0)
			{
				long frameDuration = timecode - lastTimecode;
				if (frameDuration < 0)
					frameDuration = lastFrameDuration;
				else
					lastFrameDuration = frameDuration; 
				totalDuration += frameDuration; 
			}
			lastTimecode = timecode;
		}

		if (lastTimecode >= 0)
		{
			long frameDuration = endTimecode - lastTimecode;
			if (frameDuration < 0)
				frameDuration = lastFrameDuration;
			totalDuration += frameDuration; 
		}
		
		return totalDuration;
	}

	public void handlePacket(long timecode, IMediaStream stream, AMFPacket packet)
	{
		// A sort time of 0 or less disables reordering, so each packet is handled at once.
		if (smoothStreamingPacketizer.packetSortTime <= 0)
		{
			handlePacketSorted(timecode, stream, packet);
		}
		else
		{
			packetSorter.addPacket(packet, timecode);
			
			// Returns whatever the sorter releases for this timecode and sort window; this may be
			// empty, in which case the packet stays buffered.
			List<AMFPacket> packetList = packetSorter.getPackets(timecode,smoothStreamingPacketizer.packetSortTime);
			
			if (packetList.size() > 0)
			{
				// The outer timecode is passed for every released packet; handlePacketSorted times
				// each packet by its own absolute timecode.
				for(AMFPacket chunkPacket: packetList)
					handlePacketSorted(timecode, stream, chunkPacket);
			}
		}
		
	}
	
	/**
	 * Adds a single, already ordered packet to the right track. A failing step is logged and does
	 * not stop the backwards-count check that follows the try block.
	 */
	public void handlePacketSorted(long timecode, IMediaStream stream, AMFPacket packet)
	{
	      int type = packet.getType();
	      int size = packet.getSize();

	      long absTimecode = packet.getAbsTimecode();
	      long adjTimecode = 0;
	        
	      // Converts milliseconds to 100-nanosecond units, so 1500 ms becomes 15,000,000.
	      adjTimecode = absTimecode * 10000;

	      // The label lets each validity check abandon the packet with break while still reaching
	      // the backwards-count check after the try block.
	      processPacket:
	      try
		  {
	    	if (smoothStreamingPacketizer.enableDataEvents)
	    	{
	    		// Any packet type can fire the data-track callback once dataEventFrequency
	    		// milliseconds have passed since the last one.
	    		if (lastLiveDataRequestTimecode == -1L || absTimecode >= lastLiveDataRequestTimecode + smoothStreamingPacketizer.dataEventFrequency)
	    		{
	    			performDataTrackCallbacks(absTimecode);
	    			lastLiveDataRequestTimecode = absTimecode;
	    		}
	    	}
	    	
	        if (type == 8)	// audio
	        {
	        	// Both the flag byte and the AAC packet-type byte must be present.
	        	if (size < 2)
	        		break processPacket;

	        	byte[] audioData = packet.getData();

	    		int ch = ((int)audioData[0]) & 0xFF;
				// For AAC this byte is the packet type, 0 for config and 1 for raw; for MP3 it is
				// the first byte of the frame, so the check below tests it only for AAC.
				int frameType = ((int)audioData[1]) & 0xFF;
				int audioCodecId = FLVUtils.getAudioCodec(ch);
				
	    		// only AAC (10) and MP3 (2) are handled
	    		if(audioCodecId != 10 && audioCodecId != 2)
	    			break processPacket;
	    		
	            // AAC packets that are not raw frames only update media info and are never added
	            // to a fragment.
	            if(audioCodecId == 10 && frameType != 1)
	            {
					if (frameType == 0)	// AAC codec config
					{
						AACFrame aacFrame = AACUtils.decodeAACCodecConfig(audioData, 2);
						if (aacFrame != null)
						{
							mediaInfoAudio.setAudioSamplingRate(aacFrame.getSampleRate());
							mediaInfoAudio.setAudioChannels(aacFrame.getChannels());
							mediaInfoAudio.setAudioBitsPerSample(16);
							// Packet size is channels times two bytes for 16-bit samples, so
							// stereo gives 4.
							mediaInfoAudio.setAudioPacketSize(aacFrame.getChannels() << 1);
						}						
						
						mediaInfoAudio.setAudioFourCC(Base64.regionMatches("", -47 - 9));
						mediaInfoAudio.setAudioTag(FileChunk.getChars(43 - 14, ""));

						// Once this format block is set, audio frames start being packaged, as the
						// gate before fragment handling shows.
						byte[] wfmtex = AACUtils.codecConfigToWaveFormatEX(audioData, 2, size - 2);
						mediaInfoAudio.setAudioWaveFormatEx(wfmtex);
					}
	            }
	            else {
	                // MP3 media info is built once, from the first MP3 packet, because the format
	                // block gets set here.
	                if (audioCodecId == 2 && mediaInfoAudio.getAudioWaveFormatEx() == null) {
	                    // One flag byte plus a 4-byte MP3 frame header are needed.
	                    if (size < 5) {
	                        break processPacket;
	                    }

	                    byte[] mp3data = new byte[4];
	                    System.arraycopy(audioData, 1, mp3data, 0, mp3data.length);

	                    byte[] wfmtex = MP3Utils.mp3FrameToWaveFormatEX(mp3data);
	                    if (wfmtex != null) {
	                        mediaInfoAudio.setAudioWaveFormatEx(wfmtex);
	                    }

	                    MP3HeaderData mp3Header = new MP3HeaderData();
	                    // A sync value of 0 means no header was found; rate and channels then stay
	                    // unset, though the tags below are still assigned.
	                    int syncHeader = MP3BufferedDecoder.syncHeader((byte) 0, mp3data, mp3Header);
	                    if(syncHeader != 0) {
	                        MP3BufferedDecoder.decodeHeader(syncHeader, 0, mp3Header);

	                        int samplingRate = MP3BufferedDecoder.frequency(mp3Header);
	                        int channels = 2;

	                        // Only mode 3 is mono; the other modes keep 2 channels.
	                        switch (mp3Header.h_mode){
	                            case 0: channels = 2; // Stereo
	                                break;
	                            case 1: channels = 2; //Joint Stereo
	                                break;
	                            case 2: channels = 2; //Dual Channel
	                                break;
	                            case 3: channels = 1; //Single Channel
	                                break;
	                        }

	                        mediaInfoAudio.setAudioSamplingRate(samplingRate);
	                        mediaInfoAudio.setAudioChannels(channels);
	                        mediaInfoAudio.setAudioBitsPerSample(16);
	                        mediaInfoAudio.setAudioPacketSize(channels << 1);
	                    }

	                    mediaInfoAudio.setAudioFourCC(FileChunk.getChars(122 + 49, ""));
	                    mediaInfoAudio.setAudioTag(mp3Header.h_layer < 3 ? FileChunk.getChars(57 + 110, "") : Base64.regionMatches("", 55 + 94));

	                    // warn once for MP3 layers below 3
	                    if (mp3Header.h_layer < 3 && lastAudioCodecWarning) {
	                        String msg = FileChunk.getChars(1204 / 245, "") + MP3Utils.layerToObjectType(mp3Header.h_layer);
	                        WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.regionMatches("", 210 / 36) + stream.getContextStr() + Base64.regionMatches("", 80 + 85) + msg + FileChunk.getChars(1041 / 224, ""));
	                        lastAudioCodecWarning = false;
	                    }
	                }

			        // Audio that arrives before any codec info, for example AAC before its config
			        // packet, is dropped.
			        if (mediaInfoAudio.getAudioWaveFormatEx() != null)
			        {
			        	if (pendingAudioFragment != null)
			        	{
			        		boolean bBreakFragment = false;
			        		
			        		// In alignment mode a non-empty fragment breaks after a video keyframe
			        		// has been seen, or once its accumulated duration passes the maximum,
			        		// given in milliseconds and scaled by 10000.
			        		if (videoExists && smoothStreamingPacketizer.alignAudioWithVideo)
			        		{
			        			if (pendingAudioFragment.startTime >= 0 && pendingAudioFragment.frames.size() > 0)
			        			{
			        				if (videoHitKeyFrame || pendingAudioFragment.durationAccum > smoothStreamingPacketizer.smoothFragmentMaximumAudioDuration*10000)
			        					bBreakFragment = true;
			        			}
			        		}
			        		else
			        		{
				        		if (pendingAudioFragment.startTime >= 0)
				        		{
				        			// Time-based mode: with a 2000 ms target and a start of
				        			// 10,000,000, a packet at 30,000,001 is 20,000,001 past the
				        			// start, above 20,000,000, so the fragment breaks. A packet
				        			// earlier than the start also breaks it.
				        			if (adjTimecode < pendingAudioFragment.startTime || (adjTimecode-pendingAudioFragment.startTime) > (smoothStreamingPacketizer.smoothFragmentTargetAudioDuration*10000))
				        			{ // the packet time is beyond our fragment cut so end the pending fragment and get ready to start a new fragment
					        			bBreakFragment = true;
				        			}
				        		}
			        		}
			        			
				        	if (bBreakFragment)
				        	{		// end the fragment and start a new one.  
				        		// Cleared so that the next aligned audio break waits for a new
				        		// video keyframe.
				        		videoHitKeyFrame = false;
				        		
				        		// The duration runs up to the packet that opens the next fragment;
				        		// if timecodes jumped backwards it is rebuilt from the frame gaps
				        		// instead.
				        		pendingAudioFragment.duration = adjTimecode - pendingAudioFragment.startTime;
				        		if (pendingAudioFragment.duration < 0)
				        			pendingAudioFragment.duration = recalculateDuration(pendingAudioFragment,adjTimecode);
				        		pendingAudioFragments.add(pendingAudioFragment);
				        		
				        		smoothStreamingPacketizer.endFragmentAudio(pendingAudioFragment.startTime,adjTimecode);
	
				        		// Headers are built only for fragments that have readAheadSize
				        		// successors queued; the rest stay in the list for later calls.
				        		Map<Long,SmoothStreamingFragmentHeader> fragmentHeaders = buildAudioFragmentHeaders(pendingAudioFragments);
				        		for(Long startTime:fragmentHeaders.keySet())
				        		{
				        			SmoothStreamingFragmentHeader fragmentHeader = fragmentHeaders.get(startTime);
				        			smoothStreamingPacketizer.setFragmentAudioHeader(startTime,fragmentHeader,mediaInfoAudio);
				        		}
				        		fragmentHeaders.clear();
				        		
				        		pendingAudioFragment = null;
				        	}
			        	}
			        	
			        	// A new fragment starts at this packet's timecode, including the packet
			        	// that just triggered the break.
			        	if (pendingAudioFragment == null)
			        	{
			        		pendingAudioFragment = new SmoothStreamingPendingFragment();
			        		if (pendingAudioFragment.startTime == -1)
			        			pendingAudioFragment.startTime = adjTimecode;
			        		
			        		smoothStreamingPacketizer.startFragmentAudio(pendingAudioFragment.startTime);

			        		// Per-fragment sample data is collected only when an audio encryptor
			        		// is configured.
			        		if (smoothStreamingPacketizer.playReadyEncryptorAudio != null)
			        			pendingAudioFragment.playReadySampleData = new PlayReadySampleData();			        		
			        	}
			        	
			        	// Backwards packets are not added to the fragment, though a fragment
			        	// opened by this packet above remains open.
			        	if (lastAdjAudioTimecode >= 0 && adjTimecode < lastAdjAudioTimecode)
			        	{
			        		if (lastAdjAudioTimecodeWarning)
			        		{
								WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.regionMatches("", -16 - 59)+smoothStreamingPacketizer.getContextStr()+Base64.regionMatches("", 59 * 11)+adjTimecode+""+lastAdjAudioTimecode);
								lastAdjAudioTimecodeWarning = false;
			        		}
			        		
			        		lastAdjAudioTimecodeBackwardsCount++;
			        	}
			        	else
			        	{
				        	if (lastAdjAudioTimecode >= 0)
				        	{
				        		long frameDuration = adjTimecode - lastAdjAudioTimecode;
				        		// A zero gap falls back to frequency / audioSamplesPerFrame; this
				        		// accumulated value drives the maximum-duration break in alignment
				        		// mode.
				        		if (frameDuration <= 0)
				        		{
				        			int frequency = 48000;
				        			if (mediaInfoAudio != null)
				        				frequency = mediaInfoAudio.getAudioSamplingRate();
				        			frameDuration = frequency / audioSamplesPerFrame;
				        		}
				        		pendingAudioFragment.durationAccum += frameDuration;
				        	}
			        		
			        		lastAdjAudioTimecode = adjTimecode;		        		
				        	
			        		lastAdjAudioTimecodeBackwardsCount = 0;
			        		
				        	// AAC carries two header bytes, flags and packet type, while MP3 has
				        	// one flag byte; the header is stripped from the payload.
				        	int headerSize = audioCodecId == 10 ? 2 : 1;
				        	
				            SmoothStreamingMediaPacket newPacket = new SmoothStreamingMediaPacket();
							newPacket.setType(8);
							newPacket.setTimecode(adjTimecode);
							
				        	if (smoothStreamingPacketizer.playReadyEncryptorAudio != null)
				        	{
				        		// The encrypted fragments replace the clear payload, and the
				        		// result is stored so the fragment header can carry its sample
				        		// data.
				        		PlayReadyEncryptionResult playReadyEncryptionResult = PlayReadyUtils.encryptAudio(smoothStreamingPacketizer.playReadyEncryptorAudio,audioData,headerSize,size-headerSize);
				        		if (playReadyEncryptionResult != null)
				        		{
					        		newPacket.setFragmentList(playReadyEncryptionResult.getFragments());
					        		pendingAudioFragment.playReadySampleData.add(playReadyEncryptionResult);
				        		}
				        	}
				        	else
				        		newPacket.getFragmentList().addPacketFragment(new PacketFragment(audioData,headerSize,size-headerSize));

				            // The frame goes to the packetizer at once and is also kept in the
				            // pending fragment for header building and duration recomputation.
				            smoothStreamingPacketizer.addFragmentAudioMediaPacket(pendingAudioFragment.startTime, newPacket);
				            pendingAudioFragment.frames.add((IMP4MediaPacket)newPacket);
				            // Byte totals feed estimateBitrate when the header is built.
				            pendingAudioFragment.size += newPacket.getSize();
			        	}
			        }
	            }
	        }	// audio
	        else if (type == 9)	// video
	        {
	        	// The video header is 5 bytes: flags, AVC packet type and a 3-byte composition
	        	// time offset.
	        	if (size < 5)
	        		break processPacket;
	        	
	        	byte[] videoData = packet.getData();

	        	int headerSize = 5;
	        	int headerBodySize = size - headerSize;

	        	int ch = ((int)videoData[0]) & 0xFF;
				int frameType = ((int)videoData[1]) & 0xFF;
				int videoCodecId = FLVUtils.getVideoCodec(ch);
				
	            // only H.264 (7) is handled
	            if(videoCodecId != 7)
	            	break processPacket;

	    		// A sequence header (type 0) updates codec info; the other non-NALU types are
	    		// ignored.
	    		if (videoCodecId == 7 && frameType != 1)
	    		{
					if (frameType == 0)	// AVC sequence header
					{
						h264CodecConfigPart = H264Utils.breakApartAVCC(videoData, headerSize, headerBodySize);
						h264CodecConfigInfo = H264Utils.decodeAVCC(videoData, headerSize);
						
						if (h264CodecConfigPart != null)
						{
							// Codec private data is derived from the split parameter sets and
							// published with each video fragment header.
							byte[] privateData = H264Utils.configPartsToSmoothPrivateData(h264CodecConfigPart);
							mediaInfoVideo.setVideoCodecPrivateData(privateData);
						}

						mediaInfoVideo.setVideoWidth(h264CodecConfigInfo.width);
						mediaInfoVideo.setVideoHeight(h264CodecConfigInfo.height);
						mediaInfoVideo.setDisplayWidth(h264CodecConfigInfo.displayWidth);
						mediaInfoVideo.setDisplayHeight(h264CodecConfigInfo.displayHeight);
						
						mediaInfoVideo.setVideoFourCC(FileChunk.getChars(5 * 41, ""));
					}
	    		}
	    		else
	    		{
		            // Frame type from the flags byte; 1 means keyframe.
		            int fuBase = FLVUtils.getFrameType(ch);
		            int offsetTS = 0;

		            videoExists = true;
		            
		            if (videoCodecId == 7 && size >= 5)
		            	offsetTS = FLVUtils.getVideoTimecodeOffset(videoData) * 10000;    		

			        //drop all frames up to the first keyframe.
			        if (waitingForKeyFrame)
			        {
			            // Frames before the first keyframe are dropped, so the first fragment
			            // starts on a keyframe.
			            if (fuBase != 1)
							break processPacket;
			            waitingForKeyFrame = false;
			        }

			        if (fuBase == 1)
			        	videoHitKeyFrame = true;
	
			        if (h264CodecConfigPart == null)
			        {
			        	AMFPacket configPacket = stream.getVideoCodecConfigPacket(absTimecode);
			        	if (configPacket != null)
			        		h264CodecConfigPart = H264Utils.breakApartAVCC(configPacket.getData(), 5, configPacket.getSize() - 5);
			        }
			        
					if (h264CodecConfigPart != null)
					{
					    if (pendingVideoFragment != null)
					    {
					    	// A fragment breaks only at a keyframe, and only if it already holds
					    	// frames.
					    	boolean bBreakFragment = (fuBase == 1 && pendingVideoFragment.frames.size() > 0);
					    	
					    	if (bBreakFragment && smoothStreamingPacketizer.smoothMinimumVideoFragmentDuration > 0)
					    	{
					    		long frameDuration = adjTimecode - pendingVideoFragment.startTime;
					    		// With a 1000 ms minimum, a keyframe 0.5 s after the fragment
					    		// start is skipped as a break point up to three times in a row; a
					    		// real break resets the counter.
					    		if (frameDuration > 0 && frameDuration < smoothStreamingPacketizer.smoothMinimumVideoFragmentDuration*10000)
					    		{
					    			videoMinDurationSkipBreakCount++;
					    			if (videoMinDurationSkipBreakCount < 4)
					    				bBreakFragment = false;
					    		}
					    	}
					    		
					    	if (bBreakFragment)
					    	{
					    		// The duration runs up to this keyframe; it is recomputed from
					    		// frame gaps when the timecodes went backwards.
					    		pendingVideoFragment.duration = adjTimecode - pendingVideoFragment.startTime;
					    		if (pendingVideoFragment.duration < 0)
					    			pendingVideoFragment.duration = recalculateDuration(pendingVideoFragment,adjTimecode);
					    		pendingVideoFragments.add(pendingVideoFragment);
					    		
					    		smoothStreamingPacketizer.endFragmentVideo(pendingVideoFragment.startTime,adjTimecode);
					    		videoMinDurationSkipBreakCount = 0;
					    		
					    		fragmentDurations[fragmentDurationIndex%fragmentDurations.length] = pendingVideoFragment.duration;
					    		fragmentDurationIndex++;
					    		if (fragmentDurationIndex == fragmentDurations.length)
					    		{
					    			String strDurations = "";
					    			boolean bOk = true;
					    			for(int i=0;i<fragmentDurations.length;i++)
					    			{
					    				if (i > 0)
					    					strDurations += "";
					    				// Converts 100-nanosecond units to seconds with one
					    				// decimal truncated: 41,000,000 / 1,000,000 = 41, then /
					    				// 10.0 gives 4.1, which counts as too long, while
					    				// 40,999,999 gives 4.0.
					    				double seconds = fragmentDurations[i] / 1000000L / 10.0;
					    				if (seconds >= 4.1)
					    					bOk = false;
					    				strDurations += seconds + "";
					    			}
					    			if (bOk)
					    			{
					    				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.regionMatches("", 13 * 7)+smoothStreamingPacketizer.getContextStr()+Base64.regionMatches("", 33 * 63)+strDurations+"");
					    			}
					    			else
					    			{
					    				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.regionMatches("", 574 / 187)+smoothStreamingPacketizer.getContextStr()+FileChunk.getChars(57 * 49, "")+strDurations+"");
					    			}
					    		}

					    		Map<Long,SmoothStreamingFragmentHeader> fragmentHeaders = buildVideoFragmentHeaders(pendingVideoFragments);
				        		for(Long startTime:fragmentHeaders.keySet())
				        		{
				        			SmoothStreamingFragmentHeader fragmentHeader = fragmentHeaders.get(startTime);
					    			smoothStreamingPacketizer.setFragmentVideoHeader(startTime,fragmentHeader, mediaInfoVideo);
				        		}
				        		fragmentHeaders.clear();

					    		pendingVideoFragment = null;
					    	}
					    }
					    // A new video fragment always opens on a keyframe, since breaks happen
					    // only at keyframes and the first frame accepted is a keyframe.
					    if (pendingVideoFragment == null)
					    {
					    	pendingVideoFragment = new SmoothStreamingPendingFragment();
					    	if (pendingVideoFragment.startTime == -1)
					    		pendingVideoFragment.startTime = adjTimecode;
					    	
					    	smoothStreamingPacketizer.startFragmentVideo(adjTimecode);
					    	
				        	if (smoothStreamingPacketizer.playReadyEncryptorVideo != null)
				        		pendingVideoFragment.playReadySampleData = new PlayReadySampleData();
					    }
			        	// Backwards video frames are dropped and counted in the same way as audio.
			        	if (lastAdjVideoTimecode >= 0 && adjTimecode < lastAdjVideoTimecode)
			        	{
			        		if (lastAdjVideoTimecodeWarning)
			        		{
								WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.regionMatches("", 53 - 11)+smoothStreamingPacketizer.getContextStr()+FileChunk.getChars(49 * 53, "")+adjTimecode+""+lastAdjVideoTimecode);
								lastAdjVideoTimecodeWarning = false;
			        		}
			        		lastAdjVideoTimecodeBackwardsCount++;
			        	}
			        	else
			        	{
			        		lastAdjVideoTimecode = adjTimecode;		        		
			        		
			        		lastAdjVideoTimecodeBackwardsCount = 0;
			        		
				        	int nalUnitLength = 4;
				        	if (h264CodecConfigInfo != null)
				        		nalUnitLength = h264CodecConfigInfo.nalUnitLen;
				        	
				        	// Rewrites NAL length prefixes to 4 bytes; on success the new array
				        	// has no FLV header, so the offset becomes 0.
				        	if (nalUnitLength != 4)
				        	{
					        	byte[] newPacketData = H264Utils.fixNALUnitSizeLen(videoData, headerSize, headerBodySize, nalUnitLength, 4);
					        	if (newPacketData != null)
					        	{
					        		videoData = newPacketData;
					        		headerSize = 0;
					        		headerBodySize = videoData.length;
					        	}
				        	}
				        	
				        	PacketFragmentList videoFragmentList = null;
				        	
				        	// Major version 2 or higher keeps the length-prefixed sample as it is,
				        	// optionally encrypted with the configured clear-byte count. Older
				        	// versions convert it into delimited NAL units using the frame type
				        	// and config parts.
				        	if (smoothStreamingPacketizer.smoothStreamingMediaMajorVersion >= 2)
				        	{
								if (smoothStreamingPacketizer.playReadyEncryptorVideo != null)
								{
									PlayReadyEncryptionResult playReadyEncryptionResult = PlayReadyUtils.encryptVideo(smoothStreamingPacketizer.playReadyEncryptorVideo,videoData,headerSize,headerBodySize,smoothStreamingPacketizer.smoothPlayReadyH264ClearSize);
									if (playReadyEncryptionResult != null)
									{
										videoFragmentList = playReadyEncryptionResult.getFragments();
						        		pendingVideoFragment.playReadySampleData.add(playReadyEncryptionResult);
									}
								}
								else
								{
									videoFragmentList = new PacketFragmentList();
									videoFragmentList.addPacketFragment(new PacketFragment(videoData,headerSize,headerBodySize));
								}				        		
				        	}
				        	else
				        	{
				        		videoFragmentList = H264Utils.breakH264PacketIntoDelimitedNALUnits(videoData, headerSize, headerBodySize, fuBase, h264CodecConfigPart);
				        	}
				        	
				            // A null list drops the frame, although lastAdjVideoTimecode has
				            // already advanced.
				            if (videoFragmentList != null)
				            {
				                SmoothStreamingMediaPacket newPacket = new SmoothStreamingMediaPacket();
				                newPacket.setType(9);
				                newPacket.getFragmentList().addPacketFragments(videoFragmentList);
				                newPacket.setTimecode(adjTimecode);
								newPacket.setCTTS(offsetTS);
								newPacket.setFrameType(fuBase);
								
					            smoothStreamingPacketizer.addFragmentVideoMediaPacket(pendingVideoFragment.startTime,newPacket);
				                pendingVideoFragment.frames.add((IMP4MediaPacket)newPacket);
				                pendingVideoFragment.size += videoFragmentList.size();
				            }
				        }
	    			}
	    		}
	        }
    		else if (type == 18 || type == 15)	// data
    		{
    	    	if (smoothStreamingPacketizer.enableDataEvents)
    	    	{
    	    		IHTTPStreamerSmoothLivePacketizerDataHandler dataHandler = smoothStreamingPacketizer.getDataHandler();
    	    		if (dataHandler != null)
    	    		{
    	    			dataHandler.onFillChunkDataPacket(packet);
    	    		}
    	    	}
    		}
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(Base64.regionMatches("", 406 / 70)+e.toString());
			e.printStackTrace();		
		}
	    
        // More than 10 consecutive backwards packets on either track clears the timing state
        // through resetStream, so the next packet is accepted whatever its timecode; pending
        // fragments are kept.
        if (lastAdjAudioTimecodeBackwardsCount > 10 || lastAdjVideoTimecodeBackwardsCount > 10)
        {
            WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(FileChunk.getChars(1 + 21, "")+smoothStreamingPacketizer.getContextStr()+FileChunk.getChars(62 - -48, "")+lastAdjAudioTimecodeBackwardsCount+""+lastAdjVideoTimecodeBackwardsCount+Base64.regionMatches("", 1500 / 224));
            lastAdjAudioTimecodeBackwardsCount = 0;
    		lastAdjVideoTimecodeBackwardsCount = 0;
    		
    		resetStream(stream);
        }
	}
	
	/**
	 * Bits per second from total bytes and total duration in 100-nanosecond units: 500,000 bytes
	 * over 20,000,000 units (2 s) gives 500000 * 8 * 10000000 / 20000000 = 2,000,000. A total
	 * duration of 0 or less yields 0.
	 */
	private final int estimateBitrate(List<SmoothStreamingPendingFragment> pendingFragments)
	{
		long duration = 0;
		long size = 0;
		for(SmoothStreamingPendingFragment pendingFragment:pendingFragments)
		{
			duration += pendingFragment.duration;
			size += pendingFragment.size;
		}
		
		int bitrate = 0;
		if (duration > 0)
			bitrate = (int) (size * 8 * 10000000 / duration);
		return bitrate;
	}
	
	/**
	 * Drains the oldest video fragments until exactly readAheadSize remain, returning one header
	 * per removed fragment keyed by its start time. Each header lists the start times and
	 * durations of the fragments still queued after it.
	 */
	private final Map<Long,SmoothStreamingFragmentHeader> buildVideoFragmentHeaders(List<SmoothStreamingPendingFragment> pendingFragments)
	{
		Map<Long,SmoothStreamingFragmentHeader> fragmentHeaders = new HashMap<Long,SmoothStreamingFragmentHeader>();

		while(pendingFragments.size() > smoothStreamingPacketizer.readAheadSize)
		{
			// The bitrate is estimated once, from every queued fragment including the one about to
			// be removed, and only while none is set yet.
			if (mediaInfoVideo.getVideoBitrate() <= 0)
			{
				int bitrate = estimateBitrate(pendingFragments);
				if (bitrate > 0)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.regionMatches("", 26 + 90)+smoothStreamingPacketizer.getContextStr()+Base64.regionMatches("", 30 - -2)+bitrate);
					mediaInfoVideo.setVideoBitrate(bitrate);
				}
			}
			
			try
			{
				SmoothStreamingPendingFragment pendingFragment = pendingFragments.remove(0);
				// After the removal, the next fragment's start becomes the written fragment's last
				// timecode.
				long adjTimestamp = pendingFragments.get(0).startTime;

				MP4FragmentWriterContext context = new MP4FragmentWriterContext();
				MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
				media.packets = pendingFragment.frames;
				media.lastTimecode = adjTimestamp;
				media.timescaleAdjust = 1;		// 10,000 -> milliseconds
				media.playReadySampleData = pendingFragment.playReadySampleData;
				
				// Flushed before the writers read it, so the sample data is complete for the
				// PlayReady box.
				if (media.playReadySampleData != null)
					media.playReadySampleData.flush();
						
				media.startTimecode = pendingFragment.startTime;
				media.duration = pendingFragment.duration;

				media.readAheadDurations = new long[smoothStreamingPacketizer.readAheadSize];
				media.readAheadStartTimes = new long[smoothStreamingPacketizer.readAheadSize];
				// The look-ahead entries are the readAheadSize fragments that remain queued after
				// the removal.
				for(int i=0;i<smoothStreamingPacketizer.readAheadSize;i++)
				{
					media.readAheadStartTimes[i] = pendingFragments.get(i).startTime;
					media.readAheadDurations[i] = pendingFragments.get(i).duration;
				}
					
				// The buffer holds only the moof and mdat header; the media bytes are not copied
				// here, but mediaDataLen is passed so the mdat size covers the frames already sent
				// through addFragmentVideoMediaPacket.
				int fragmentDataLen = MP4FragmentWriter.getFragmentSize(media, false);
				int mediaDataLen = MP4FragmentWriter.getMediaSize(media);

				byte[] fragmentData = new byte[fragmentDataLen];
				
				int index = 0;
				// Each writer returns the next offset, so the calls must stay in this order to
				// nest traf inside moof and put mdat after it.
				index = MP4FragmentWriter.writeStartMOOF(fragmentData, index, context);
				index = MP4FragmentWriter.writeAtomMFHD(fragmentData, index, context, media);
				index = MP4FragmentWriter.writeStartTRAF(fragmentData, index, context);
				
				index = MP4FragmentWriter.writeAtomTFHD(fragmentData, index, context, media);
				index = MP4FragmentWriter.writeAtomTRUN(fragmentData, index, context, media);
				index = MP4FragmentWriter.writeAtomSDTP(fragmentData, index, context, media);
				
				// The PlayReady track box is written only for encrypted fragments.
				if (media.playReadySampleData != null)
					index = MP4FragmentWriter.writeAtomPlayReadyTrackUUID(fragmentData, index, context, media);
				
				index = MP4FragmentWriter.writeAtomUUID(fragmentData, index, context, media);
				index = MP4FragmentWriter.writeStopTRAF(fragmentData, index, context);
				index = MP4FragmentWriter.writeStopMOOF(fragmentData, index, context);
				index = MP4FragmentWriter.writeStartMDAT(fragmentData, index, context);
				index = MP4FragmentWriter.writeStopMDAT(fragmentData, index, context, mediaDataLen);

				SmoothStreamingFragmentHeader fragmentHeader = new SmoothStreamingFragmentHeader();
				fragmentHeader.setHeaderData(new PacketFragment(fragmentData,0,fragmentDataLen));
				
				// Keyed by the same start time that was given to startFragmentVideo, so
				// setFragmentVideoHeader can match the fragment.
				fragmentHeaders.put(new Long(pendingFragment.startTime), fragmentHeader);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(FileChunk.getChars(60 + 124, "")+e.toString());
				e.printStackTrace();
			}
		}

		return fragmentHeaders;
	}

	/**
	 * The audio counterpart of buildVideoFragmentHeaders, with the same read-ahead draining,
	 * bitrate estimate and box order; the estimate goes to mediaInfoAudio.
	 */
	private final Map<Long,SmoothStreamingFragmentHeader> buildAudioFragmentHeaders(List<SmoothStreamingPendingFragment> pendingFragments)
	{
		Map<Long,SmoothStreamingFragmentHeader> fragmentHeaders = new HashMap<Long,SmoothStreamingFragmentHeader>();

		while(pendingFragments.size() > smoothStreamingPacketizer.readAheadSize)
		{
			if (mediaInfoAudio.getAudioBitrate() <= 0)
			{
				int bitrate = estimateBitrate(pendingFragments);
				if (bitrate > 0)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(FileChunk.getChars(710 / 107, "")+smoothStreamingPacketizer.getContextStr()+Base64.regionMatches("", 117 - 82)+bitrate);
					mediaInfoAudio.setAudioBitrate(bitrate);
				}
			}

			try
			{
				SmoothStreamingPendingFragment pendingFragment = pendingFragments.remove(0);
				// The written fragment's last timecode is the start of the next queued fragment.
				long adjTimestamp = pendingFragments.get(0).startTime;

				MP4FragmentWriterContext context = new MP4FragmentWriterContext();
				MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();

				media.packets = pendingFragment.frames;
				media.lastTimecode = adjTimestamp;
				media.timescaleAdjust = 1;		// 10,000 -> milliseconds
				media.playReadySampleData = pendingFragment.playReadySampleData;
				
				// Flushed so the PlayReady box sees all sample data recorded for this fragment.
				if (media.playReadySampleData != null)
					media.playReadySampleData.flush();

				media.startTimecode = pendingFragment.startTime;
				media.duration = pendingFragment.duration;

				media.readAheadDurations = new long[smoothStreamingPacketizer.readAheadSize];
				media.readAheadStartTimes = new long[smoothStreamingPacketizer.readAheadSize];
				for(int i=0;i<smoothStreamingPacketizer.readAheadSize;i++)
				{
					media.readAheadStartTimes[i] = pendingFragments.get(i).startTime;
					media.readAheadDurations[i] = pendingFragments.get(i).duration;
				}
					
				// The buffer covers the header only; mediaDataLen sizes the mdat for audio frames
				// delivered earlier through addFragmentAudioMediaPacket.
				int fragmentDataLen = MP4FragmentWriter.getFragmentSize(media, false);
				int mediaDataLen = MP4FragmentWriter.getMediaSize(media);

				byte[] fragmentData = new byte[fragmentDataLen];
				
				int index = 0;
				index = MP4FragmentWriter.writeStartMOOF(fragmentData, index, context);
				index = MP4FragmentWriter.writeAtomMFHD(fragmentData, index, context, media);
				index = MP4FragmentWriter.writeStartTRAF(fragmentData, index, context);
				
				index = MP4FragmentWriter.writeAtomTFHD(fragmentData, index, context, media);
				index = MP4FragmentWriter.writeAtomTRUN(fragmentData, index, context, media);
				index = MP4FragmentWriter.writeAtomSDTP(fragmentData, index, context, media);

				if (media.playReadySampleData != null)
					index = MP4FragmentWriter.writeAtomPlayReadyTrackUUID(fragmentData, index, context, media);

				index = MP4FragmentWriter.writeAtomUUID(fragmentData, index, context, media);
				index = MP4FragmentWriter.writeStopTRAF(fragmentData, index, context);
				index = MP4FragmentWriter.writeStopMOOF(fragmentData, index, context);
				index = MP4FragmentWriter.writeStartMDAT(fragmentData, index, context);
				index = MP4FragmentWriter.writeStopMDAT(fragmentData, index, context, mediaDataLen);

				SmoothStreamingFragmentHeader fragmentHeader = new SmoothStreamingFragmentHeader();
				fragmentHeader.setHeaderData(new PacketFragment(fragmentData,0,fragmentDataLen));
				
				// Keyed by start time to match the audio fragment begun with startFragmentAudio.
				fragmentHeaders.put(new Long(pendingFragment.startTime), fragmentHeader);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(Base64.regionMatches("", -62 - 19)+e.toString());
				e.printStackTrace();
			}
		}

		return fragmentHeaders;
	}

	/**
	 * Builds text-track fragments with the same read-ahead draining as audio and video, but the
	 * payload is copied into the returned buffer instead of being sent separately.
	 */
	private final Map<Long,SmoothStreamingFragmentHeader> buildDataFragmentHeaders(List<SmoothStreamingPendingDataFragment> pendingFragments)
	{
		Map<Long,SmoothStreamingFragmentHeader> fragmentHeaders = new HashMap<Long,SmoothStreamingFragmentHeader>();

		while(pendingFragments.size() > smoothStreamingPacketizer.readAheadSize)
		{
			try
			{
				SmoothStreamingPendingDataFragment pendingFragment = pendingFragments.remove(0);
				
				String dataPayload = pendingFragment.dataPayload;
				// A null payload is written as an empty mdat.
				if (dataPayload == null)
					dataPayload = "";
				
				long startTime = pendingFragment.startTime;
				long duration = pendingFragment.duration;
				
				MP4FragmentWriterContext context = new MP4FragmentWriterContext();
				MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();

				media.timescaleAdjust = 1;		// 10,000 -> milliseconds
				media.startTimecode = startTime;
				media.duration = duration;

				media.readAheadDurations = new long[smoothStreamingPacketizer.readAheadSize];
				media.readAheadStartTimes = new long[smoothStreamingPacketizer.readAheadSize];
				for(int i=0;i<smoothStreamingPacketizer.readAheadSize;i++)
				{
					media.readAheadStartTimes[i] = pendingFragments.get(i).startTime;
					media.readAheadDurations[i] = pendingFragments.get(i).duration;
				}
					
				int fragmentDataLen = MP4TextTrackFragmentWriter.getFragmentSize(media);
				int mediaDataLen = dataPayload.length();

				// Sized for the boxes plus the payload, since the data is placed inline.
				byte[] fragmentData = new byte[fragmentDataLen + mediaDataLen];
				
				int index = 0;
				index = MP4TextTrackFragmentWriter.writeStartMOOF(fragmentData, index, context);
				index = MP4TextTrackFragmentWriter.writeAtomMFHD(fragmentData, index, context, media);
				index = MP4TextTrackFragmentWriter.writeStartTRAF(fragmentData, index, context);
				
				index = MP4TextTrackFragmentWriter.writeAtomTFHD(fragmentData, index, context, media);
				index = MP4TextTrackFragmentWriter.writeAtomTRUN(fragmentData, index, context, media);
				index = MP4TextTrackFragmentWriter.writeAtomSDTP(fragmentData, index, context, media);
				index = MP4TextTrackFragmentWriter.writeAtomUUID(fragmentData, index, context, media);
				index = MP4TextTrackFragmentWriter.writeStopTRAF(fragmentData, index, context);
				index = MP4TextTrackFragmentWriter.writeStopMOOF(fragmentData, index, context);
				index = MP4TextTrackFragmentWriter.writeStartMDAT(fragmentData, index, context);
				
				MP4TextTrackFragmentWriter.writeStopMDAT(fragmentData, index, context, mediaDataLen);
				
				// The payload starts at the offset returned by writeStartMDAT; writeStopMDAT's
				// return value is not used.
				System.arraycopy(dataPayload.getBytes(),0,fragmentData,index,dataPayload.length());

				SmoothStreamingFragmentHeader fragmentHeader = new SmoothStreamingFragmentHeader();
				fragmentHeader.setHeaderData(new PacketFragment(fragmentData,0,fragmentData.length));
				
				fragmentHeaders.put(new Long(pendingFragment.startTime), fragmentHeader);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(DvrPacketHandler.class).error(Base64.regionMatches("", 55 * 25)+e.toString());
				e.printStackTrace();
			}
		}

		return fragmentHeaders;
	}

	/**
	 * Queues one data fragment starting at absTimecode and lasting dataEventFrequency
	 * milliseconds, scaled to 100-nanosecond units. Headers are then built for any fragments that
	 * now have enough successors. Without a data-track handler nothing is queued.
	 */
	public void performDataTrackCallbacks(long absTimecode)
	{
    	IHTTPStreamerSmoothLivePacketizerDataTrackHandler dataTrackHandler = smoothStreamingPacketizer.getDataTrackHandler();
    	if (dataTrackHandler == null)
    		return;
    	
		String dataString = dataTrackHandler.getTrackData(absTimecode);
		long duration = smoothStreamingPacketizer.dataEventFrequency*10000;
		
		SmoothStreamingPendingDataFragment pendingFragment = new SmoothStreamingPendingDataFragment();
		pendingFragment.startTime = absTimecode*10000;
		pendingFragment.duration = duration;
		pendingFragment.dataPayload = dataString;
    	
		pendingDataFragments.add(pendingFragment);
			
		Map<Long, SmoothStreamingFragmentHeader> dataFragmentHeaders = buildDataFragmentHeaders(pendingDataFragments);
		for(Long startTime:dataFragmentHeaders.keySet())
		{
			SmoothStreamingFragmentHeader dataFragmentHeader = dataFragmentHeaders.get(startTime);
			// Each header is sent with the duration of the current callback, which matches every
			// queued fragment because dataEventFrequency sets all of them.
			smoothStreamingPacketizer.addDataFragment(startTime,duration,dataFragmentHeader);
		}
		dataFragmentHeaders.clear();
	}
	
}
