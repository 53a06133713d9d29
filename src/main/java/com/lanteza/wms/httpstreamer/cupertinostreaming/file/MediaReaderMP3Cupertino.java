/*
 * Serves an MP3 file to the segmented HTTP streamer. indexFile fills the index with stream mode,
 * codec details, an optional attached picture, bitrate, duration and a list of fixed-length time
 * slices. fillChunk later reads the MP3 frames for one slice into audio packets and passes them to
 * a chunker that is reused across calls. Settings are read once in loadSettings, which indexFile
 * runs first, and getChunker copies them into the chunker when it creates it. Both public entry
 * points hold the inherited lock because they move the same inherited read position
 * (currentSample, bitstream).
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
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
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameAttachedPicture;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;
import com.lanteza.wms.stream.PlaylistSeekResult;

import java.util.ArrayList;
import java.util.Iterator;

public class MediaReaderMP3Cupertino extends MediaReaderMP3 implements IMediaReaderCupertino 
{
	/**
	 * Defaults used until loadSettings finds overriding properties; chunkDuration is in
	 * milliseconds, like the timecodes it is compared with.
	 */
	private int packetizeIntervalMs = 500;
	private int chunkDuration = 10000;
	private int audioGroupCount = 3;

    /**
     * Built on first use by getChunker and kept for every later chunk of this reader.
     */
    private LiveStreamPacketizerCupertinoChunker chunker = null;
    
	/**
	 * Cleared after the first loadSettings call, so settings are read once per reader instance.
	 */
	private boolean settingsPending = true;
	private boolean firstFrameLogPending = true;
	private boolean enableDataEvents = true;
	private boolean onChunkStartResetCounter = false;
	private boolean packetizeAllStreamsAsTS = false;

	private final void loadSettings(IHTTPStreamerCupertinoIndex index)
	{
		if (settingsPending)
		{
			IHTTPStreamerApplicationContext aSession = index.getApplicationContext();
	   		if (aSession != null)
	   		{
	   			if (aSession instanceof HTTPStreamerApplicationContextCupertinoStreamer)
	   			{
	   				HTTPStreamerApplicationContextCupertinoStreamer asc = (HTTPStreamerApplicationContextCupertinoStreamer)aSession;
	   				enableDataEvents = asc.isEnableDataEvents();
	   				onChunkStartResetCounter = asc.isOnChunkStartResetCounter();
	   			}
	   			
	    		WMSProperties p1 = aSession.getProperties();
	    		WMSProperties p2 = aSession.getAppInstance().getHTTPStreamerProperties();
				// Each setting is looked up four times, alternating between the context properties
				// (p1) and the application instance's streamer properties (p2). Each call passes
				// the current value as its default, so the last lookup that finds a value wins and
				// the field keeps its default when none do.
				packetizeIntervalMs = p1.getPropertyInt(Base64.regionMatches("", 89-54), packetizeIntervalMs);
				packetizeIntervalMs = p2.getPropertyInt(Base64.regionMatches("", 30-8), packetizeIntervalMs);
				packetizeIntervalMs = p1.getPropertyInt(FileChunk.getChars(1248/241, ""), packetizeIntervalMs);
				packetizeIntervalMs = p2.getPropertyInt(Base64.regionMatches("", -15-(-28)), packetizeIntervalMs);
				chunkDuration = p1.getPropertyInt(FileChunk.getChars(55*25, ""), chunkDuration);
				chunkDuration = p2.getPropertyInt(FileChunk.getChars(1218/238, ""), chunkDuration);
				chunkDuration = p1.getPropertyInt(Base64.regionMatches("", 37*35), chunkDuration);
				chunkDuration = p2.getPropertyInt(FileChunk.getChars(543/120, ""), chunkDuration);
				audioGroupCount = p1.getPropertyInt(Base64.regionMatches("", 41*11), audioGroupCount);
				audioGroupCount = p2.getPropertyInt(Base64.regionMatches("", 45*19), audioGroupCount);
				audioGroupCount = p1.getPropertyInt(FileChunk.getChars(124/31, ""), audioGroupCount);
				audioGroupCount = p2.getPropertyInt(Base64.regionMatches("", 800/118), audioGroupCount);
				
				// Only the context properties are consulted for this flag.
				packetizeAllStreamsAsTS = p1.getPropertyBoolean(FileChunk.getChars(43-50, ""), packetizeAllStreamsAsTS);
	   		}
	   		
			// Cleared even when there is no application context, in which case the defaults stay
			// in force.
			settingsPending = false;
		}
	}

	public void indexFile(IHTTPStreamerCupertinoIndex index) 
	{
		loadSettings(index);

		synchronized(lock)
		{
			try
			{
				// Mode 1 is used when all streams are packetized as TS, otherwise mode 2;
				// fillChunk makes the same choice for each chunk, so the two must stay in step.
				int streamMode = 2;
				if (packetizeAllStreamsAsTS)
					streamMode = 1;
				index.setStreamMode(streamMode);
				
				index.setAudioCodec(2);
				
	    		// Picture choice: a lone picture is taken directly; otherwise the entry keyed 16
	    		// is tried, then key 3, then whichever comes first in iteration.
	    		if (attachedPictures.size() > 0)
	    		{
	    			ID3V2FrameAttachedPicture ap = null;
	    			if (attachedPictures.size() == 1) 
	    			{
	    				if (ap == null) 
	    				{
	    					Iterator<ID3V2FrameAttachedPicture> apList = attachedPictures.values().iterator();
	    					if (apList.hasNext())
	    						ap = apList.next();
	    				}
	    			}
	    					
	    			if (ap == null) 
	    				ap = (ID3V2FrameAttachedPicture)attachedPictures.get(new Integer(16));

	    			if (ap == null) 
	    				ap = (ID3V2FrameAttachedPicture)attachedPictures.get(new Integer(3));

					if (ap == null) 
					{
    					Iterator<ID3V2FrameAttachedPicture> apList = attachedPictures.values().iterator();
    					if (apList.hasNext())
    						ap = apList.next();
					}
	    			
	    			if (ap != null)
	    			{
	    				ID3Frames id3Frames = index.getID3FramesHeader();
	    				if (id3Frames != null)
	    				{
		    				int apDataSize = ap.getSize();
		    				// Pictures of 262144 bytes or more are not added to the ID3 header;
		    				// only a warning with the size is logged.
		    				if (apDataSize < 262144)
		    					id3Frames.putFrame(ap);
		    				else
		    		   			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(FileChunk.getChars(1335/236, "") + stream.getContextStr() + FileChunk.getChars(31*39, "") + apDataSize);
	    				}
	    			}
	    		}
	    		
				
	    		double durationMS = duration;
	    		double durationS = durationMS/1000.0;
	    		// Bitrate in bits per second is derived from file size and duration, e.g.
	    		// 1,200,000 bytes over 60000 ms gives 1,200,000*8/60 = 160000; it is skipped when
	    		// either is zero or less.
	    		if (durationS > 0 && streamSize > 0)
	    			index.setAudioBitrate((int)Math.round((((double)streamSize*(double)8)/durationS)));
				index.setDuration(durationS);
				
				MediaCodecInfoAudio codecInfoAudio = index.getCodecInfoAudio();
				codecInfoAudio.setAudioChannels(channels);
				codecInfoAudio.setAudioSampleFrequency(frequency);
				codecInfoAudio.setAudioSamplesPerFrame(samplesPerFrame);
				codecInfoAudio.setCodecId(2);
				
				int layer = MP3Utils.layerToObjectType(layers);
				codecInfoAudio.setAudioObjectType(layer);
				
				// Any audio object type other than 34 is logged as a warning, 34 as info; indexing
				// continues in both cases.
				if (codecInfoAudio.getAudioObjectType() != 34)
		    		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.regionMatches("", 11*23) + stream.getContextStr() + Base64.regionMatches("", 972/211) + codecInfoAudio.toCodecsStr() + Base64.regionMatches("", 59*17)  + codecInfoAudio.toString());
				else
		    		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.regionMatches("", -21-(-32)) + stream.getContextStr() + Base64.regionMatches("", -64-(+13)) + codecInfoAudio.toCodecsStr()+FileChunk.getChars(18-4, "") + codecInfoAudio.toString());
				
				
				// A positive play start and duration narrow the indexed range; otherwise it runs
				// from 0 to the full duration.
				long chunkStart = index.getPlayStart();
				long chunkDuration2 = index.getPlayDuration();
		
				long currentTimecode = 0;
				if (chunkStart > 0)
					currentTimecode = chunkStart;
		
				long playEnd = duration;
				if (chunkDuration2 > 0)
					playEnd = Math.min(duration, chunkStart + chunkDuration2);
		
				int indexItem = 0;
				long siLen = chunkDuration;
				// Cuts the range into chunkDuration slices with a shorter last one, e.g. duration
				// 25000 and chunkDuration 10000 give [0,10000], [10000,20000], [20000,25000]; with
				// play start 5000 and play duration 12000, playEnd is 17000, giving [5000,15000],
				// [15000,17000].
				while(true)
				{
					siLen = chunkDuration;
					if (currentTimecode+siLen > playEnd)
						siLen = playEnd - currentTimecode;
					
					// Also stops before adding anything when the start already lies at or past
					// playEnd.
					if (siLen <= 0)
						break;

					HTTPStreamerCupertinoIndexItemH264 key = new HTTPStreamerCupertinoIndexItemH264();
					indexItem++;
					key.setIndex(indexItem);
					key.setStartTimecode(currentTimecode);
					key.setStopTimecode(currentTimecode+siLen);
					// Audio-only items carry -1 for both video sample bounds.
					key.setStartVideoSample(-1);
					key.setLastVideoSample(-1);

					index.addIndexItem(key);
					
					currentTimecode+=siLen;
					if (currentTimecode >= playEnd)
						break;
				}
		
				IHTTPStreamerSession httpSession = index.getHttpStreamerSession();
	            if (httpSession != null)
	            {
	            	// File info is keyed by stream name, with the duration given in seconds.
	            	HTTPStreamerFileInfo fileInfo = new HTTPStreamerFileInfo(index.getStreamName(), length, duration/1000.0);
	            	httpSession.putFileInfo(index.getStreamName(), fileInfo);
	            }
			}
			catch(Exception e)
			{
	    		// Any exception is only logged, so the index may be left holding whatever was set
	    		// before it.
	    		WMSLoggerFactory.getLogger(MediaReaderMP3Cupertino.class).error(Base64.regionMatches("", 5*17) + e.toString());
			}
		}

	}

	/**
	 * The chunker copies the current settings only when created, so loadSettings must have run
	 * before the first call; later changes to these fields do not reach an existing chunker.
	 */
	private final LiveStreamPacketizerCupertinoChunker getChunker()
	{
		if (chunker == null)
		{
			chunker =  new LiveStreamPacketizerCupertinoChunker();
			chunker.setAudioGroupCount(audioGroupCount);
			chunker.setEnableDataEvents(enableDataEvents);
			chunker.setOnChunkStartResetCounter(onChunkStartResetCounter);
			chunker.setPacketizeAllStreamsAsTS(packetizeAllStreamsAsTS);
		}
		
		return chunker;
	}

	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer appContext, IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean reuseLastData, ID3Frames id3FramesInitial, ID3Frames id3FramesPTS, ICupertinoEncryptor encryptor)
	{
		synchronized(lock)
		{
			try
			{
				LiveStreamPacketizerCupertinoChunker chunker = getChunker();
				
				// Slice bounds come from indexFile's items, in milliseconds.
				long startTimecode = indexItem.getStartTimecode();
				long stopTimecode = indexItem.getStopTimecode();
				
				chunk.setStartTimecode(startTimecode);
				chunk.setDuration(stopTimecode-startTimecode);

				int chunkStreamMode = 2;

				if (packetizeAllStreamsAsTS)
					chunkStreamMode = 1;
				
				chunk.setStreamMode(chunkStreamMode);
	
    			long sampleTime = sample2TC(currentSample);
    			long sampleTime90 = sample290(currentSample);
			
    			// seek when the current sample is not near the start of this chunk
    			if (sampleTime < startTimecode || sampleTime >= startTimecode+chunkDuration/2)
    			{
    	    		// Example: with chunkDuration 10000 and a slice starting at 20000, a position
    	    		// from 20000 to 24999 ms is read on from; any other position triggers a seek.
    	    		// A null seek result leaves the position unchanged, and reading proceeds from
    	    		// there.
    	    		PlaylistSeekResult seekResults = seek(startTimecode, 3);
	        		if (seekResults != null)
	        		{
	        			setStreamPosition(seekResults.getStreamPos());
	        			sampleTime = sample2TC(currentSample);
	        			sampleTime90 = sample290(currentSample);
	        		}
    			}
    			
    			ArrayList<CupertinoPacketHolder> absPacketList = new ArrayList<CupertinoPacketHolder>();
    			// Reading ends at end of stream, on a frame with no positive size, or once the
    			// position reaches the slice's stop time.
    			while ((frameHeader = bitstream.readFrame()) != null)
        		{
            		// The size error is logged only once per reader via bitrateErrorSent, but
            		// every such frame ends the current chunk's read.
            		if (bitstream.framesize <= 0)
            		{	
            			if (!bitrateErrorSent)
            			{
            				WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.getChars(15*35, "") + bitstream.framesize + FileChunk.getChars(61*55, ""));
            				bitrateErrorSent = true;
            			}
        				break;
            		}
					
	        		// Each packet holds one packetHeader byte, then the frame's sync header, then
	        		// framesize frame bytes.
	        		int packetLength = bitstream.framesize + 5;
	    			   		
	        		if (packetLength > 0)
	        		{
	        			if (firstFrameLogPending)
	        			{
	        				int layer = MP3Utils.layerToObjectType(frameHeader.layer());
	        				String headerLog = Base64.regionMatches("", 13*21)+layer;
	        				firstFrameLogPending = false;
	        			}
	        	
						AMFPacket packet = new AMFPacket(8, 0, packetLength);
						// Each packet carries its start time in milliseconds and, in the holder,
						// the value from sample290 for the same sample.
						packet.setAbsTimecode(sampleTime);
						
						absPacketList.add(new CupertinoPacketHolder(packet, sampleTime90));
	                    
	                    byte[] buf = packet.getData();	  	
	                    
						int bufOffset = 0;
	        			buf[bufOffset++] = packetHeader[0];
	        			
	        			frameHeader.getSyncHeader(syncHeader);
	        			
	        			System.arraycopy(syncHeader, 0, buf, bufOffset, syncHeader.length);
	        			bufOffset+=syncHeader.length;
	    	            System.arraycopy(bitstream.frame_bytes, 0, buf, bufOffset, bitstream.framesize);
	    	            bufOffset+=bitstream.framesize;
	        		}
	
					
	        		bitstream.closeFrame();
	        		// Advancing by samplesPerFrame keeps currentSample at the next unread frame,
	        		// which lets the next chunk usually skip the seek.
	        		currentSample += samplesPerFrame;
	        		sampleTime = sample2TC(currentSample);
        			sampleTime90 = sample290(currentSample);

	    			// The frame that crosses stopTimecode stays in this chunk, so the next slice
	    			// starts reading at or just after its start.
	    			if (sampleTime >= stopTimecode)
	    				break;
        		}
    				
    			// The packet list is passed even when empty, and the chunker builds the output
    			// chunk from it.
    			chunker.fillChunk(appContext, index, indexItem, reuseLastData, chunk, absPacketList, -1, 2, id3FramesInitial, id3FramesPTS, encryptor);
			}
			catch(Exception e)
			{
				// Errors are logged and printed but not rethrown, so the chunk may be left partly
				// filled.
				WMSLoggerFactory.getLogger(MediaReaderMP3Cupertino.class).error(Base64.regionMatches("", 15*21) + e.toString());
				e.printStackTrace();
			}
		}
	}


	public boolean isOnChunkStartResetCounter() {
		return onChunkStartResetCounter;
	}

	/**
	 * Updates only this field; a chunker already built keeps the value it copied.
	 */
	public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter) {
		this.onChunkStartResetCounter = onChunkStartResetCounter;
	}


}
