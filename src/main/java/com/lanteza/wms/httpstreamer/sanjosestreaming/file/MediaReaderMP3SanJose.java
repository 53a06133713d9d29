/*
 * Serves an MP3 file as San Jose HTTP fragments. indexFile records metadata, MIME type and
 * bitrate, then cuts the play range into fixed-length time slices with no video sample bounds.
 * fillChunk moves the MP3 reader to the fragment's start when needed and copies whole frames into
 * the output chunk until the frame timecode reaches the fragment stop. Both methods hold the
 * shared lock and use the durations that loadProperties sets once.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseHTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;
import com.lanteza.wms.stream.PlaylistSeekResult;

public class MediaReaderMP3SanJose extends MediaReaderMP3 implements IMediaReaderSanJose
{
	private int minChunkDurationMillis = 500;
	/**
	 * Fragment length in milliseconds. Half of it also sets how far ahead of a fragment start the
	 * reader may already be without seeking.
	 */
	private int chunkDurationTarget = 10000;
	private boolean needsPropertyLoad = true;
	
	/**
	 * Values in the HTTP streamer properties override those in the application properties. The
	 * flag is cleared even with no context, which leaves the defaults in place.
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

				minChunkDurationMillis = properties.getPropertyInt(Base64.regionMatches("", 33 * 33), minChunkDurationMillis);
				minChunkDurationMillis = httpstreamerProperties.getPropertyInt(Base64.regionMatches("", 45 * 33), minChunkDurationMillis);

				chunkDurationTarget = properties.getPropertyInt(FileChunk.getChars(630 / 108, ""), chunkDurationTarget);
				chunkDurationTarget = httpstreamerProperties.getPropertyInt(FileChunk.getChars(47 * 45, ""), chunkDurationTarget);

			}
			needsPropertyLoad = false;
		}
	}
	

	@Override
	public void indexFile(HTTPStreamerSanJoseIndexItem indexItem)
	{
		loadProperties(indexItem);
		synchronized(lock)
		{
			try
			{
				String metaStr = SanJoseHTTPStreamerUtils.extractMetaDataString(this);
				String mimeType = FileChunk.getChars(937 / 136, "");
				
				if (metaStr != null)
					indexItem.setMetaData(metaStr);
				indexItem.setDuration(duration);
				indexItem.setMimeType(mimeType);
				// Bitrate is bytes times 8000 divided by milliseconds and is only set when both
				// values are positive. For example, 1,200,000 bytes over 60000 ms gives 160,000
				// bps.
				if (streamSize > 0 && duration > 0)
					indexItem.setCalculatedBitrate((int) ((streamSize * 8 * 1000) / duration));
				
				long startTimecode = 0;
				long indexStartTimecode = indexItem.getPlayStart();
				long indexDuration = indexItem.getPlayDuration();
				
				if (indexStartTimecode > 0)
					startTimecode = indexStartTimecode;
				
				long playStopTimecode = super.duration;
				if (indexDuration > 0)
					playStopTimecode = Math.min(super.duration,(indexStartTimecode + indexDuration));
 
				int idx = 0;
				// Slices of chunkDurationTarget run from the play start to the earlier of the file
				// end and the window end, and the last slice is trimmed to fit. An empty or
				// inverted range adds no items.
				do
				{
					long seekToTimecode = chunkDurationTarget;
					if (startTimecode + seekToTimecode > playStopTimecode)
						seekToTimecode = playStopTimecode - startTimecode;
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

				IHTTPStreamerSession httpSession = indexItem.getIndex().getHttpStreamerSession();
				if (httpSession != null)
				{
					HTTPStreamerFileInfo fileInfo = new HTTPStreamerFileInfo(indexItem.getStreamName(), length, duration / 1000.0);
					httpSession.putFileInfo(indexItem.getStreamName(), fileInfo);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderMP3SanJose.class).error(FileChunk.getChars(31 * 11, "") + e.toString());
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
				long startTimecode = fragItem.getStartTimecode();
				long stopTimecode = fragItem.getStopTimecode();
				
	    		cupertinoChunk.setStartTimecode(startTimecode);
	    		cupertinoChunk.setDuration(stopTimecode - startTimecode);

	    		cupertinoChunk.setStreamMode(2);
	    		long timecode = sample2TC(currentSample);
	    		// A seek happens only when the reader is before the fragment start or at least
	    		// half a target past it. For example, with a start of 20000 and the default
	    		// target, a position of 22000 is read on without seeking, while 25000 causes a
	    		// seek.
	    		if (timecode < startTimecode || timecode >= (startTimecode + (chunkDurationTarget / 2)))
	    		{
	        		// current position is outside the start of this chunk: seek to the chunk start
	        		PlaylistSeekResult seekResult = seek(startTimecode, 3);	
	    			if (seekResult != null)
	    			{
	    				setStreamPosition(seekResult.getStreamPos());
	    				// The timecode is recomputed from the new position, since the seek result
	    				// itself may land near the requested start rather than on it.
	    				timecode = sample2TC(currentSample);
	    			}
	    		}
	    		
	    		do
	    		{
	    			// Reading ends early at end of stream or on a non-positive frame size. That
	    			// error is logged only once per reader.
	    			if ((frameHeader = bitstream.readFrame()) == null) 
	    			{
	    				break;
	    			}
	    			if (bitstream.framesize <= 0)
	    			{
	    				if (!bitrateErrorSent)
	    				{
	    					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.getChars(399 / 103, "") + bitstream.framesize + FileChunk.getChars(52 - 47, ""));
	    					bitrateErrorSent = true;
	    				}
	    				break;
	    			}
	    			
					if (bitstream.framesize+5 > 0)
					{
						// Each block is one byte from packetHeader, then the frame's sync header,
						// then the frame bytes, sent as RTMP type 8 at the frame's timecode.
						byte[] buf = new byte[1 + syncHeader.length + bitstream.framesize];
						int offset = 0;
						frameHeader.getSyncHeader(syncHeader);
						buf[offset++] = packetHeader[0];
						System.arraycopy(syncHeader, 0, buf, offset, syncHeader.length);
						offset += syncHeader.length;
						System.arraycopy(bitstream.frame_bytes, 0, buf, offset, bitstream.framesize);
						offset += bitstream.framesize;

						cupertinoChunk.addRTMPHeader(8, buf.length, timecode);                        
						cupertinoChunk.addBlock(buf, 0, buf.length);
						cupertinoChunk.addRTMPFooter(buf.length);	    				

					}
	    			
	    			bitstream.closeFrame();
	    			// The loop tests the timecode only after a frame is written, so the last frame
	    			// starting before the stop is included. The chunk's audio may therefore run
	    			// slightly past the stop.
	    			currentSample += samplesPerFrame;
	    			timecode = sample2TC(currentSample);
	    		}
	    		while (timecode < stopTimecode);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderMP3SanJose.class).error(FileChunk.getChars(28 - 5, "") + e.toString());
				e.printStackTrace();
			}
		}
	}
}
