/*
 * Encodes one transcoder video destination and delivers its output: decoded frames, or untouched
 * pass-through packets, are queued by addEncoderFrame or addPassThroughPacket, and run() drains
 * that queue on the worker. Each decoded frame may be skipped by the skip or key-frame-only rules;
 * otherwise it goes to a native encoder built by setupEncoder, and every packet coming out is
 * wrapped in an FLV-style tag header. Output reaches the destination through the session packet
 * sorter when one exists, otherwise straight through the destination publisher. The queue and most
 * session state are guarded by the session video lock taken in init, which therefore must run
 * before setupEncoder and before frames arrive.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Worker bound to one named destination; holds the native encoder handle, the frame queue and the
 * skip and key-frame settings copied from the destination config at init.
 */
public class TranscoderWorkerVideoEncoder extends TranscoderWorkerBase
{
	private String destinationName = null;
	private TranscoderStreamDestinationVideo streamDestinationVideo = null;
	private TranscoderSessionVideo sessionVideo = null;
	private TranscoderSessionDestination sessionDestination = null;
    private TranscoderVideoFrameSize frameSize = null;
    private TranscoderWorkerVideoScaler videoScalerWorker = null;
		
    /**
     * Index of this destination's frame size inside the session's encoder buffers; -1 until
     * setupEncoder finds the registered size holder.
     */
    private long frameSizeIndex = -1;		

	/**
	 * Native encoder handle, -1 until videoEncoderAdd succeeds in setupEncoder.
	 */
	private long encoderHandle = -1;
	/**
	 * Flags passed to videoEncoderSetDefaults together with profileId; the shown code leaves them
	 * at 0.
	 */
	private long encoderDefaultFlags = 0;
	private long profileId = 0;
	/**
	 * FIFO queue of frames and pass-through packets waiting for run(); every add and remove
	 * happens under lock.
	 */
	private List<TranscoderEncodeFrameHolder> pendingFrames = new LinkedList<TranscoderEncodeFrameHolder>();
	private boolean passThrough = false;
	/**
	 * When set, run() still dequeues frames and reports them done to the scaler but never encodes
	 * them.
	 */
	private boolean disabled = false;
	private int codecId = -1;

	/**
	 * Destination-level skip count; run() adds it to the session encode's own skip count, and
	 * setupEncoder and sendVP8CodecConfig divide the decoder frame rate by it plus one.
	 */
	private int skipFrameCount = 0;
	
	private TranscoderSessionVideoEncode sessionVideoEncode = null;
	
	private long frameCounter = -1;
	/**
	 * When false, run() forces key frames itself every keyFrameInterval frames instead of letting
	 * the encoder follow the source.
	 */
	private boolean keyFrameFollowSource = true;
	private int keyFrameInterval = 60;
	
	/**
	 * Sender handed to each packet sorter holder, so sorted packets are delivered for this
	 * destination.
	 */
	private ITranscoderWorkerSorterSender sortSender = null;
			
	/**
	 * Copies the destination config into fields and looks up the session objects for this
	 * destination name. For an active destination (neither pass-through nor disabled) it also
	 * registers a frame size with the session video, which setupEncoder later resolves into the
	 * actual encoder dimensions and buffer index.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestinationVideo streamDestinationVideo)
	{
		super.init(liveStreamTranscoder);
		
		this.destinationName = streamDestinationVideo.getDestination().getName();
		this.sessionVideo = this.transcodingSession.getSessionVideo();
		this.sessionDestination = this.transcodingSession.getSessionDestination(destinationName);
		this.sortSender = this.transcodingSession.getSortAdderWorker(destinationName);
		
		// All workers of the session video share this lock; it guards pendingFrames and the
		// session-wide decoder and encode state.
		this.lock = sessionVideo.getLock();
		
		this.passThrough = streamDestinationVideo.isPassThrough();
		this.disabled = streamDestinationVideo.isDisable();
		
        if (!passThrough && !disabled)
        {
        	int preferredBufferCount = 2;
        	// VP8 (codec 9 here) needs more buffers
        	if (streamDestinationVideo.getCodec() == 9)
        		preferredBufferCount = 4;
        		
        	frameSize = new TranscoderVideoFrameSize(
        		streamDestinationVideo.getFrameSizeWidth(),
        		streamDestinationVideo.getFrameSizeHeight(),
        		streamDestinationVideo.getFrameSizeFitMode(),
        		streamDestinationVideo.getCrop(),
        		streamDestinationVideo.getSrcRect(),
        		streamDestinationVideo.getFourcc(),
        		preferredBufferCount
        	);
        	// Registering the size here lets the session allocate buffers for it; setupEncoder
        	// looks the same frameSize object up again and logs a warning if no holder exists.
        	sessionVideo.addEncoderFrameSize(frameSize);
        }
        
        this.streamDestinationVideo = streamDestinationVideo;
        
        this.videoScalerWorker = transcodingSession.getVideoScalerWorker();
        
        // The textual profile is turned into the numeric id that setupEncoder passes to
        // videoEncoderSetDefaults.
        profileId = TranscoderStreamUtils.videoProfileToId(streamDestinationVideo.getProfile());
        
        codecId = streamDestinationVideo.getCodec();
		this.skipFrameCount = streamDestinationVideo.getSkipFrameCount();
        
        this.sessionVideoEncode = this.sessionVideo.getEncode(destinationName);
        
        this.keyFrameFollowSource = streamDestinationVideo.isKeyFrameIntervalFollowSource();    		
        this.keyFrameInterval = streamDestinationVideo.getKeyFrameIntervalInterval();
	}
	
	public boolean isPassThrough()
	{
		return passThrough;
	}

    /**
     * Stores the decoded source dimensions and frame rate on the shared session video;
     * setupEncoder later derives the encoder frame rate from the rate stored here.
     */
    public void setSourceVideoParams(int width, int height, double frameRate)
    {
    	synchronized(lock)
    	{
    		sessionVideo.setDecoderWidth(width);
    		sessionVideo.setDecoderHeight(height);
    		sessionVideo.setDecoderFrameRate(frameRate);
    	}
    }
    
    /**
     * Builds the native encoder as a chain of native calls, each run only when the previous one
     * returned 0; the first failure logs a warning and stops the chain. Order: crop or source
     * rectangle on the buffer, add encoder, defaults, frame rate, bitrate, frame size,
     * key-frame-follow, GPU id, optional parameters, initialize. Whatever happens, including an
     * exception, the encode session is marked set up and the transcoder is notified at the end.
     */
    public void setupEncoder()
    {
    	long ret = 0;
    	try
    	{
    		// Pass-through and disabled destinations get no native encoder, yet still fall through
    		// to the setup notification below.
    		if (!streamDestinationVideo.isPassThrough() && !streamDestinationVideo.isDisable())
    		{
				// Resolves the size registered in init into the real width, height and buffer
				// index.
				TranscoderVideoFrameSizeHolder holder = sessionVideo.getEncoderFrameSize(frameSize);
				if (holder == null)
        		{
        			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.regionMatches("", 807 / 198) + destinationName + FileChunk.getChars(85 - 3, "") + frameSize.toString());
        		}
				else
				{
		        	int encoderWidth = (int)holder.getActualWidth();
	    			int encoderHeight = (int)holder.getActualHeight();
		            
					frameSizeIndex = holder.getFrameIndex();
		        	streamDestinationVideo.setFrameSizeIndex(frameSizeIndex);
		        	
		        	int[] crop = streamDestinationVideo.getCrop();
		        	int[] srcRect = streamDestinationVideo.getSrcRect();
		        	
		        	double frameRate = sessionVideo.getDecoderFrameRate();
		        	
		        	// Example: a 30 fps source with skipFrameCount 2 encodes one frame in three,
		        	// so the encoder is told 30 / 3 = 10 fps.
		        	if (skipFrameCount > 0)
		        	{
			        	frameRate = frameRate / (skipFrameCount+1);
		        	}
		        	
		        	// A crop takes precedence over a source rectangle; only one of them is
		        	// applied. Both arrays are read as four values, and a shorter array throws,
		        	// which lands in the outer catch.
		        	if (crop != null)
		        	{
			        	long[] lcrop = new long[4];
			        	for(int i=0; i<4; i++)
			        		lcrop[i] = crop[i];
			        	nativeSession.videoEncoderBufferSetCrop(nativeObj, frameSizeIndex, lcrop);
		        	}
		        	else if (srcRect != null)
		        	{
			        	long[] lcrop = new long[4];
			        	for(int i=0; i<4; i++)
			        		lcrop[i] = srcRect[i];
			        	nativeSession.videoEncoderBufferSetSourceRect(nativeObj, frameSizeIndex, lcrop);
		        	}
		        	
		        	// The native call returns a status code and writes the new handle into this
		        	// reference, which is only read when the status is 0.
		        	TranscoderLongByReference encoderHandleRef = new TranscoderLongByReference();
		        	ret = nativeSession.videoEncoderAdd(nativeObj, streamDestinationVideo.getCodec(), streamDestinationVideo.getImplementation(), encoderHandleRef);
		            if (ret != 0)
		        	{
		        		WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(994 / 210, "") + destinationName + Base64.regionMatches("", 61 * 55) + FLVUtils.videoCodecToString(streamDestinationVideo.getCodec()));
		        	}
		        	else
		        	{
		                encoderHandle = encoderHandleRef.value;
		                
		    			// Maps the handle to the destination name in the session log context
		    			// before the native logging is flushed.
		    			transcodingSession.addLogContextMap(FileChunk.getChars(-46 - 22, "") + encoderHandle, destinationName);
		        		doNativeLogging();
		        		
		                ret = nativeSession.videoEncoderSetDefaults(nativeObj, encoderHandle, profileId, encoderDefaultFlags);
		                doNativeLogging();
		                if (ret != 0)
		            	{
		        			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(94 + 46, "") + destinationName + FileChunk.getChars(53 - 23, "") + FLVUtils.videoCodecToString(streamDestinationVideo.getCodec()) + FileChunk.getChars(1200 / 204, "") + ret);
		            	}
		                else
		                {
			                ret = nativeSession.videoEncoderSetFrameRate(nativeObj, encoderHandle, frameRate);
			                doNativeLogging();
			                if (ret != 0)
			            	{
			        			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(8 - -15, "") + destinationName + Base64.regionMatches("", 51 - -19) + FLVUtils.videoCodecToString(streamDestinationVideo.getCodec()) + Base64.regionMatches("", 59 + 4) + ret);
			            	}
			                else
			                {
				                ret = nativeSession.videoEncoderSetBitrate(nativeObj, encoderHandle, streamDestinationVideo.getBitrate());
				                doNativeLogging();
				                if (ret != 0)
				            	{
				        			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(55 - 35, "") + destinationName + Base64.regionMatches("", -40 - -46) + FLVUtils.videoCodecToString(streamDestinationVideo.getCodec()) + FileChunk.getChars(97 + 48, "") + ret);
				            	}
				                else
				                {
					                ret = nativeSession.videoEncoderSetFrameSize(nativeObj, encoderHandle, encoderWidth, encoderHeight);
					                doNativeLogging();
					                if (ret != 0)
					            	{
					        			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.regionMatches("", 488 / 154) + destinationName + Base64.regionMatches("", 33 + 123) + FLVUtils.videoCodecToString(streamDestinationVideo.getCodec()) + Base64.regionMatches("", 621 / 163) + ret);
					               	}
					                else
					                {
						                ret = nativeSession.videoEncoderSetKeyFrameFollow(nativeObj, encoderHandle, (streamDestinationVideo.isKeyFrameIntervalFollowSource() ? 1 : 0));
						                doNativeLogging();
						                if (ret != 0)
						            	{
						        			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(7 * 29, "") + destinationName + FileChunk.getChars(33 * 61, "") + FLVUtils.videoCodecToString(streamDestinationVideo.getCodec()) + Base64.regionMatches("", 818 / 160) + ret);
						               	}
						                else
						                {
							                ret = nativeSession.videoEncoderSetGPUID(nativeObj, encoderHandle, streamDestinationVideo.getGPUID());
							                doNativeLogging();
							                if (ret != 0)
							            	{
							        			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(-51 - 28, "") + destinationName + Base64.regionMatches("", -36 - 19) + FLVUtils.videoCodecToString(streamDestinationVideo.getCodec()) + FileChunk.getChars(660 / 175, "") + ret);
							               	}
							            	else
							            	{
							            		// Failure to apply these optional parameters is only
							            		// logged; unlike the earlier steps it does not stop
							            		// initialization.
							            		Map encodingParams = streamDestinationVideo.getEncodingParameters();
							            		if (encodingParams != null && encodingParams.size() > 0)
							            		{
							            			List parameterList = TranscoderNativeParameterInfo.resolveVideoEncodeParameters(encodingParams, streamDestinationVideo.getImplementation());
							            			if (parameterList != null && parameterList.size() > 0)
							            			{
									            		TranscoderNativeParameterValue[] list = (TranscoderNativeParameterValue[])parameterList.toArray(new TranscoderNativeParameterValue[parameterList.size()]);
									            		ret = nativeSession.videoEncoderSetParameterValues(nativeObj, encoderHandle, list);
									            		doNativeLogging();
									            		if (ret != 0)
									            		{
										        			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.regionMatches("", 111 + 46) + destinationName + FileChunk.getChars(53 * 9, "") + FLVUtils.videoCodecToString(streamDestinationVideo.getCodec()) + Base64.regionMatches("", 294 / 67) + ret);
									            		}
							            			}
							            		}

							            		// Optionally reads back the implementation's full
							            		// parameter list from the encoder and logs each
							            		// entry's type, description and current value.
							            		if (streamDestinationVideo.isLogEncodingParameters())
							            		{
							            			List parameterList = TranscoderNativeParameterInfo.getVideoEncodeParameterListByImplementation(streamDestinationVideo.getImplementation(), true);
							            			if (parameterList != null && parameterList.size() > 0)
							            			{
									            		TranscoderNativeParameterValue[] list = (TranscoderNativeParameterValue[])parameterList.toArray(new TranscoderNativeParameterValue[parameterList.size()]);
									            		ret = nativeSession.videoEncoderGetParameterValues(nativeObj, encoderHandle, list);
									            		doNativeLogging();
									            		if (ret != 0)
									            		{
										        			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(32 - 14, "") + destinationName + Base64.regionMatches("", 38 + 104) + FLVUtils.videoCodecToString(streamDestinationVideo.getCodec()) + Base64.regionMatches("", -59 - -31) + ret);
									            		}
									            		else
									            		{
										        			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
										        			logger.info(Base64.regionMatches("", -26 - -35) + destinationName + FileChunk.getChars(16 + 126, ""));
										        			
										            		for(int i=0; i<list.length; i++)
										            		{
										            			TranscoderNativeParameterHolder parameterHolder = (TranscoderNativeParameterHolder)list[i];
										            			
										            			logger.info(FileChunk.getChars(1608 / 231, "") + parameterHolder.dataTypeToString() + FileChunk.getChars(855 / 164, "") + parameterHolder.getDescription());
										            			logger.info(parameterHolder.getGroupName() + "" + parameterHolder.getVariableName() + Base64.regionMatches("", 17 * 49) + parameterHolder.valueToString());
										            		}
									            		}
							            			}
							            		}
							            		
							    				// Initialization is the last native step; only on
							    				// success are the dimensions and rate published to
							    				// the encode session.
							    				ret = nativeSession.videoEncoderInitialize(nativeObj, encoderHandle);
							    				doNativeLogging();
							    				if (ret != 0)
							    				{
							    					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(826 / 247, "") + destinationName + FileChunk.getChars(-56 - -25, "") + FLVUtils.videoCodecToString(streamDestinationVideo.getCodec()) + FileChunk.getChars(34 + 50, "") + ret);
							    				}
							    				else
							    				{
								    				// Lock order here is the session video lock first,
								    				// then the encode's own lock.
								    				synchronized (lock)
								    				{
						                                TranscoderSessionVideoEncode encode = sessionVideo.getEncode(destinationName);
						                                if (encode != null)
						                                {
						                                	synchronized (encode.getLock())
						                                	{
						                                        encode.setEncoderWidth(encoderWidth);
						                                        encode.setEncoderHeight(encoderHeight);
						                                        encode.setEncoderFrameRate(frameRate);
						                                	}
							                            }
								    				}
							    				}
							            	}
						                }
					                }
				                }
			                }
		                }
		        	}
				}
    		}
    	}
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(47 * 31, "") + destinationName + Base64.regionMatches("", 29 * 13) + ret);
        }

        // Runs even after a failed or aborted setup, so listeners always learn that setup has
        // finished, whatever its outcome.
        sessionVideoEncode.setSetup(true);
        liveStreamTranscoder.notifySessionVideoEncodeSetup(sessionVideoEncode);
        
    }

    /**
     * Builds a single log line with bitrate and, when codec info is present, codec, profile,
     * level, coded and display sizes and frame rate. For codec id 7 the profile and level go
     * through the H.264 name helpers; other codecs print the raw numbers.
     */
    private final void logCodecInfo()
    {
    	MediaCodecInfoVideo videoCodecInfo = sessionVideoEncode.getCodecInfo();
    	StringBuffer b = new StringBuffer();
        b.append(FileChunk.getChars(115 + 60, "") + destinationName + Base64.regionMatches("", -21 - -19));
    	b.append(FileChunk.getChars(55 * 19, "") + streamDestinationVideo.getBitrate() + Base64.regionMatches("", -60 - 16));
        if (videoCodecInfo != null)
        {
        	b.append(Base64.regionMatches("", 53 * 9) + FLVUtils.videoCodecToString(videoCodecInfo.getCodecId()) + FileChunk.getChars(53 * 63, ""));
        	b.append(FileChunk.getChars(284 / 74, "") + ((videoCodecInfo.getCodecId() == 7) ? H264Utils.profileIDCToString(videoCodecInfo.getVideoProfile()) : videoCodecInfo.getVideoProfile() + "") + FileChunk.getChars(49 * 39, ""));
        	b.append(FileChunk.getChars(39 * 11, "") + ((videoCodecInfo.getCodecId() == 7) ? H264Utils.levelIDCToString(videoCodecInfo.getVideoLevel()) : videoCodecInfo.getVideoLevel() + "") + Base64.regionMatches("", 80 + 87));
        	b.append(FileChunk.getChars(53 * 33, "") + videoCodecInfo.getVideoWidth() + "" + videoCodecInfo.getVideoHeight() + Base64.regionMatches("", 25 - -28));
        	b.append(FileChunk.getChars(109 - 50, "") + videoCodecInfo.getDisplayWidth() + "" + videoCodecInfo.getDisplayHeight() + FileChunk.getChars(596 / 108, ""));
        	b.append(FileChunk.getChars(-53 - 13, "") + videoCodecInfo.getFrameRate());
        }
        
    	// The line is only logged when getAndSetLogStop() returns false.
    	if (!streamDestinationVideo.getAndSetLogStop())
        	WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info("" + b.toString() + "", null, Base64.regionMatches("", 105 - 45), "", 200, liveStreamTranscoder.getStreamName());
    }

    /**
     * Queues an already-encoded packet to be forwarded unchanged by run(), keeping its order
     * relative to encoder frames in the same queue.
     */
    public void addPassThroughPacket(AMFPacket packet)
	{
    	synchronized (lock)
    	{
    		TranscoderEncodeFrameHolder holder = new TranscoderEncodeFrameHolder(packet);
    		pendingFrames.add(holder);
    		
    		runIfNeeded();
    	}
	}
    
	/**
	 * Queues a decoded frame for encoding; runIfNeeded is called inside the lock, so the queue
	 * change and the scheduling check happen atomically.
	 */
	public void addEncoderFrame(TranscoderDecodedFrame frame)
	{
    	synchronized (lock)
    	{
    		TranscoderEncodeFrameHolder holder = new TranscoderEncodeFrameHolder(frame);
    		pendingFrames.add(holder);
    		
    		runIfNeeded();
    	}
	}

	/**
	 * Reports pending work only while the worker is active and the queue is non-empty; an inactive
	 * worker reports none even with frames queued.
	 */
	@Override
    protected boolean isWorkWaiting()
	{
    	synchronized (lock)
    	{
			if (!active)
				return false;

			if (pendingFrames.size() > 0)
				return true;

			return false;
    	}
	}

	public String getName()
	{
		return destinationName;
	}

	public void setName(String name)
	{
		this.destinationName = name;
	}

	/**
	 * Sends one encoded packet on the H.264 path behind a 5-byte header. Returns true whenever the
	 * buffer is present and non-empty, even if delivery itself threw, since that inner failure is
	 * only logged; empty or missing buffers return false.
	 */
	public boolean sendH264Frame(TranscoderPacket packet)
	{
		boolean ret = false;
		try
		{
			if (packet.buffer != null)
			{
				if (packet.len > 0)
				{
					long timecodeOffset = packet.timecodeOffset;
					
					byte[] tagHeader = new byte[5];
	
					// Frame type goes in the upper nibble and the codec id in the lower one:
					// codecId 7 with frameType 1 gives 7 + 16 = 23.
					tagHeader[0] = (byte)(codecId + (packet.frameType << 4));
					// In the FLV AVC layout this byte marks a NALU packet; the codec config path
					// writes 0 here for the sequence header instead.
					tagHeader[1] = 1;
					// The timecode offset is written big-endian into 24 bits: an offset of 300
					// gives bytes 0, 1 and 44.
					tagHeader[2] = (byte)((timecodeOffset >> 16) & 0xFF);
					tagHeader[3] = (byte)((timecodeOffset >> 8) & 0xFF);
					tagHeader[4] = (byte)(timecodeOffset & 0xFF);
	
					try
					{
	
						// With a packet sorter, the header and payload become two fragments of one
						// holder that the sorter delivers for this destination; without one, they
						// are written straight to the publisher under the destination lock.
						TranscoderPacketSorterSession packetSorterSession = transcodingSession.getPacketSorter();
	
						if (packetSorterSession != null)
						{
							TranscoderPacketSorterHolder packetSorterHolder = new TranscoderPacketSorterHolder(sortSender, 9, packet.timecode);
							
							packetSorterHolder.addFragment(tagHeader, 0, tagHeader.length);
							packetSorterHolder.addFragment(packet.buffer, 0, (int)packet.len);
	
							packetSorterSession.addVideoPacket(destinationName, packetSorterHolder);
						}
						else
						{
							synchronized (sessionDestination.getLock())
							{
								Publisher publisher = sessionDestination.getPublisher();
								if (publisher != null)
								{
									// startVideoData is given the total length up front, then the
									// header and payload are appended in order.
									publisher.startVideoData((int)(tagHeader.length + packet.len), packet.timecode);
									publisher.addVideoDataInc(tagHeader, 0, tagHeader.length);
									publisher.addVideoDataInc(packet.buffer, 0, (int)packet.len);
								}
							}
						}
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.regionMatches("", -44 - -12) + destinationName + FileChunk.getChars(1011 / 236, "") + e.toString());
					}
					
					ret = true;
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.regionMatches("", 748 / 198) + destinationName + Base64.regionMatches("", 946 / 164) + e.toString());
		}
		
		return ret;
	}

	/**
	 * Same delivery as the H.264 path, but the three offset bytes of the 5-byte header are always
	 * zero.
	 */
	public boolean sendVP8Frame(TranscoderPacket packet)
	{
		boolean ret = false;
		try
		{
			if (packet.buffer != null)
			{
				if (packet.len > 0)
				{
					byte[] tagHeader = new byte[5];

					tagHeader[0] = (byte)(codecId + (packet.frameType << 4));
					tagHeader[1] = 1;
					tagHeader[2] = 0;
					tagHeader[3] = 0;
					tagHeader[4] = 0;

					try
					{
						TranscoderPacketSorterSession packetSorterSession = transcodingSession.getPacketSorter();
	
						if (packetSorterSession != null)
						{
							TranscoderPacketSorterHolder packetSorterHolder = new TranscoderPacketSorterHolder(sortSender, 9, packet.timecode);
							
							packetSorterHolder.addFragment(tagHeader, 0, tagHeader.length);
							packetSorterHolder.addFragment(packet.buffer, 0, (int)packet.len);

							packetSorterSession.addVideoPacket(destinationName, packetSorterHolder);
						}
						else
						{
							synchronized (sessionDestination.getLock())
							{
								Publisher publisher = sessionDestination.getPublisher();
								if (publisher != null)
								{
									publisher.startVideoData((int)(tagHeader.length + packet.len), packet.timecode);
									publisher.addVideoDataInc(tagHeader, 0, tagHeader.length);
									publisher.addVideoDataInc(packet.buffer, 0, (int)packet.len);
								}							}
						}
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.getChars(38 - 32, "") + destinationName + FileChunk.getChars(84 - 12, "") + e.toString());
					}
					
					ret = true;
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.getChars(192 / 31, "") + destinationName + Base64.regionMatches("", 59 * 55) + e.toString());
		}
		
		return ret;
	}

	/**
	 * Same delivery as the other frame senders, but the header is the single frame-type and
	 * codec-id byte.
	 */
	public boolean sendH263Frame(TranscoderPacket packet)
	{
		boolean ret = false;
		try
		{
			if (packet.buffer != null)
			{
				if (packet.len > 0)
				{
					byte[] tagHeader = new byte[1];

					tagHeader[0] = (byte)(codecId + (packet.frameType << 4));

					try
					{
						TranscoderPacketSorterSession packetSorterSession = transcodingSession.getPacketSorter();
	
						if (packetSorterSession != null)
						{
							TranscoderPacketSorterHolder packetSorterHolder = new TranscoderPacketSorterHolder(sortSender, 9, packet.timecode);
							
							packetSorterHolder.addFragment(tagHeader, 0, tagHeader.length);
							packetSorterHolder.addFragment(packet.buffer, 0, (int)packet.len);

							packetSorterSession.addVideoPacket(destinationName, packetSorterHolder);
						}
						else
						{
							synchronized (sessionDestination.getLock())
							{
								Publisher publisher = sessionDestination.getPublisher();
								if (publisher != null)
								{
									publisher.startVideoData((int)(tagHeader.length + packet.len), packet.timecode);
									publisher.addVideoDataInc(tagHeader, 0, tagHeader.length);
									publisher.addVideoDataInc(packet.buffer, 0, (int)packet.len);
								}							
							}
						}
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.regionMatches("", -43 - -25) + destinationName + FileChunk.getChars(49 - -39, "") + e.toString());
					}
					
					ret = true;
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.getChars(674 / 200, "") + destinationName + FileChunk.getChars(-12 - -8, "") + e.toString());
		}
		
		return ret;
	}

	/**
	 * Forwards a pass-through packet's bytes unchanged, stamped with its absolute timecode, via
	 * the sorter when present or the publisher otherwise. Returns false only if an exception was
	 * caught.
	 */
	public boolean sendPassThroughPacket(AMFPacket amfPacket)
	{
		boolean ret = false;
		try
		{
			TranscoderPacketSorterSession packetSorterSession = transcodingSession.getPacketSorter();

			if (packetSorterSession != null)
			{
				TranscoderPacketSorterHolder packetSorterHolder = new TranscoderPacketSorterHolder(sortSender, 9, amfPacket.getAbsTimecode());
				
				packetSorterHolder.addFragment(amfPacket.getData(), 0, amfPacket.getSize());

				packetSorterSession.addVideoPacket(destinationName, packetSorterHolder);
			}
			else
			{
				synchronized (sessionDestination.getLock())
				{
					Publisher publisher = sessionDestination.getPublisher();
					if (publisher != null)
						publisher.addVideoData(amfPacket.getData(), 0, amfPacket.getSize(), amfPacket.getAbsTimecode());
				}
			}
			
			ret = true;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.getChars(-52 - -15, "") + destinationName + FileChunk.getChars(53 * 7, "") + e.toString());
		}
		
		return ret;
	}

	/**
	 * Always reports success without sending anything, so run() clears the pending config flag on
	 * the first packet for codec id 9.
	 */
	public boolean sendH263CodecConfig(TranscoderPacket packet)
	{
		boolean ret = true;
		
		return ret;
	}

	/**
	 * Builds codec info from the encoder frame size and the decoder frame rate, publishes it to
	 * the session, destination and transcoder, logs it, then sends a config packet. A missing size
	 * holder makes the size reads throw, the outer catch logs it, and false is returned, so run()
	 * retries on the next packet.
	 */
	public boolean sendVP8CodecConfig(TranscoderPacket packet)
	{
		boolean ret = false;
		try
		{
			MediaCodecInfoVideo videoCodecInfo = new MediaCodecInfoVideo();
			TranscoderVideoFrameSizeHolder holder = sessionVideo.getEncoderFrameSize(frameSize);
			videoCodecInfo.setCodecId(8);
			videoCodecInfo.setVideoWidth((int)holder.getActualWidth());
			videoCodecInfo.setVideoHeight((int)holder.getActualHeight());
			videoCodecInfo.setDisplayWidth((int)holder.getActualWidth());
			videoCodecInfo.setDisplayHeight((int)holder.getActualHeight());
			
			double frameRate = sessionVideo.getDecoderFrameRate();
			// Same skip-based rate reduction as in setupEncoder; a non-positive rate is left unset
			// in the info.
			if (skipFrameCount > 0)
				frameRate = frameRate / (skipFrameCount+1);
			if (frameRate > 0)
				videoCodecInfo.setFrameRate(frameRate);
			
			sessionVideoEncode.setCodecInfo(videoCodecInfo);
			sessionDestination.updateEncodeCodecInfoVideo(packet.timecode, videoCodecInfo);
			
			liveStreamTranscoder.notifySessionVideoEncodeCodecInfo(sessionVideoEncode, videoCodecInfo);
			
			logCodecInfo();
			
			// The first five bytes of the returned track data are overwritten below to form the
			// tag header.
			byte[] tagHeader = WebMUtils.videoCodecConfigToWebMTrack(videoCodecInfo, 0, 5);
			// 24 equals 8 + (1 << 4), the same packing the frame senders use for codec id 8 with
			// frame type 1.
			tagHeader[0] = 24;
			
			tagHeader[1] = 0;
			tagHeader[2] = 0;
			tagHeader[3] = 0;
			tagHeader[4] = 0;
			
			try
			{
				TranscoderPacketSorterSession packetSorterSession = transcodingSession.getPacketSorter();

				if (packetSorterSession != null)
				{
					TranscoderPacketSorterHolder packetSorterHolder = new TranscoderPacketSorterHolder(sortSender, 9, packet.timecode);
					
					packetSorterHolder.addFragment(tagHeader, 0, tagHeader.length);
					
					packetSorterSession.addVideoPacket(destinationName, packetSorterHolder);
				}
				else
				{
					synchronized (sessionDestination.getLock())
					{
						Publisher publisher = sessionDestination.getPublisher();
						if (publisher != null)
						{
							publisher.startVideoData(tagHeader.length, packet.timecode);
							publisher.addVideoDataInc(tagHeader, 0, tagHeader.length);
					
						}
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.regionMatches("", 119 - 105) + destinationName + Base64.regionMatches("", 264 / 43) + e.toString());
			}
			ret = true;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.getChars(330 / 55, "") + destinationName + Base64.regionMatches("", 58 + 108) + e.toString());
		}
		
		return ret;
	}

	/**
	 * Derives the H.264 config from the encoded packet itself: parameter sets are extracted from
	 * the frame, turned into an AVCC record, then decoded back to get profile, level, sizes and
	 * frame rate. Returns false if any step yields null or the buffer is empty, leaving run() to
	 * retry with a later packet.
	 */
	public boolean sendH264CodecConfig(TranscoderPacket packet)
	{
		boolean ret = false;
		try
		{
			if (packet.buffer != null)
			{
				if (packet.len > 0)
				{
					RTPPacketCodecConfigInfo rtpCodecConfigInfo = H264Utils.extractCodecConfigFromFrame(packet.buffer, 0, (int)packet.len);
					if (rtpCodecConfigInfo != null)
					{
						byte[] avcc = H264Utils.codecConfigInfoToAVCC(rtpCodecConfigInfo);
						if (avcc != null)
						{
							H264CodecConfigInfo codecConfigInfo = H264Utils.decodeAVCC(avcc, 0);
							
							if (codecConfigInfo != null)
							{
								MediaCodecInfoVideo videoCodecInfo = new MediaCodecInfoVideo();
								videoCodecInfo.setCodecId(7);
								videoCodecInfo.setVideoLevel(codecConfigInfo.levelIDC);
								videoCodecInfo.setVideoProfile(codecConfigInfo.profileIDC);
								videoCodecInfo.setVideoWidth(codecConfigInfo.width);
								videoCodecInfo.setVideoHeight(codecConfigInfo.height);
								videoCodecInfo.setDisplayWidth(codecConfigInfo.displayWidth);
								videoCodecInfo.setDisplayHeight(codecConfigInfo.displayHeight);
								videoCodecInfo.setFrameRate(codecConfigInfo.frameRate);
								// The AVCC record is kept as the codec config and is also the
								// payload sent after the header below.
								videoCodecInfo.setCodecConfig(avcc);
								
								sessionVideoEncode.setCodecInfo(videoCodecInfo);
								sessionDestination.updateEncodeCodecInfoVideo(packet.timecode, videoCodecInfo);
								
								liveStreamTranscoder.notifySessionVideoEncodeCodecInfo(sessionVideoEncode, videoCodecInfo);
								
								logCodecInfo();
								
								int timecodeOffset = 0;
								
								byte[] tagHeader = new byte[5];
								
				                // codecId + 16 packs frame type 1 above the codec id, as for a key
				                // frame; the composition offset is fixed at zero.
				                tagHeader[0] =(byte) (codecId + 16);
				                tagHeader[1] = 0;
				                tagHeader[2] = (byte)((timecodeOffset >> 16) & 0xFF);
				                tagHeader[3] = (byte)((timecodeOffset >> 8) & 0xFF);
				                tagHeader[4] = (byte)(timecodeOffset & 0xFF);
				                
								try
								{
									TranscoderPacketSorterSession packetSorterSession = transcodingSession.getPacketSorter();

									if (packetSorterSession != null)
									{
										TranscoderPacketSorterHolder packetSorterHolder = new TranscoderPacketSorterHolder(sortSender, 9, packet.timecode);
										
										packetSorterHolder.addFragment(tagHeader, 0, tagHeader.length);
										packetSorterHolder.addFragment(avcc, 0, avcc.length);
										
										packetSorterSession.addVideoPacket(destinationName, packetSorterHolder);
									}
									else
									{
										synchronized (sessionDestination.getLock())
										{
											Publisher publisher = sessionDestination.getPublisher();
											if (publisher != null)
											{
												publisher.startVideoData(tagHeader.length + avcc.length, packet.timecode);
												publisher.addVideoDataInc(tagHeader, 0, tagHeader.length);
												publisher.addVideoDataInc(avcc, 0, avcc.length);
										
											}
										}
									}
								}
								catch(Exception e)
								{
									WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.regionMatches("", 1310 / 222) + destinationName + Base64.regionMatches("", 469 / 79) + e.toString());
								}
								
								ret = true;
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.getChars(-16 - 52, "") + destinationName + FileChunk.getChars(63 * 31, "") + e.toString());
		}
		
		return ret;
	}

	/**
	 * Sets the codec id on the publisher's stream under the destination lock; run() calls it
	 * before every codec config attempt.
	 */
	public void setPublishCodec(int codecId)
	{
		synchronized(sessionDestination.getLock())
		{
			Publisher publisher = sessionDestination.getPublisher();
			if (publisher != null)
			{
				publisher.getStream().setPublishVideoCodecId(codecId);
			}
		}
	}
	
	/**
	 * Drains the queue one holder at a time, taking each under lock and processing it outside, so
	 * producers are only blocked briefly. A decoded frame is filtered, encoded, its output packets
	 * sent (preceded by codec config when the destination still needs it), and then reported done
	 * to the scaler; a pass-through packet is forwarded as is; metadata updates are then sent for
	 * each holder.
	 */
	public void run()
	{
    	int cyclePacketCount = 0;
    	
    	while(true)
    	{
    		try
    		{
    	    	TranscoderEncodeFrameHolder frameHolder = null;
    	    	synchronized (lock)
    	    	{
	            	boolean isWorkOver = false;
	    	    	
					// A run stops when the worker is inactive, the queue is empty, or more than
					// maxCycleCount holders were handled, so at most maxCycleCount + 1 holders are
					// processed per run.
					if (! active || cyclePacketCount > maxCycleCount)
						isWorkOver = true;
					else
					{
		    	        if (pendingFrames.size() > 0)
		    	        {
		    	        	frameHolder = pendingFrames.remove(0);
		    	        	cyclePacketCount++;
		    	        }
		    	        else
		    	        	isWorkOver = true;
					}
	            	
	            	if (isWorkOver)
	            	{
	            		// isRunning is cleared before runIfNeeded is called, under the same lock
	            		// that guards pendingFrames, so no add can slip in between; when the cycle
	            		// limit ended the run, frames may still be queued at this point.
	            		isRunning = false;
	            		runIfNeeded();
	            		break;
	            	}
    	    	}
    	    	
    	    	TranscoderDecodedFrame encoderFrame = frameHolder.encoderNextFrame;
    	    	if (encoderFrame != null)
    	    	{
                	boolean doEncode = true;
    				synchronized (lock)
    				{
                    	// Total skip count combines the destination setting with the session
                    	// encode's own count; the skip counter is kept on the session encode so it
                    	// persists across runs.
                    	int skipCount = skipFrameCount + sessionVideoEncode.getSkipFrameCount();
                    	boolean keyFramesOnly = sessionVideoEncode.isKeyFramesOnly();
						int frameSkipCount = sessionVideoEncode.getFramesSkipped();
						
						// Key-frame-only mode encodes just frames of type 1 and keeps the skip
						// counter at zero.
						if (keyFramesOnly)
						{
							if (encoderFrame.frameType != 1)
								doEncode = false;
							
							frameSkipCount = 0;
						}
						else if (skipCount > 0)
						{
							// Frames of type 1 are always encoded and restart the count. Example
							// with skipCount 2: three non-key frames give counter 1 (skipped), 2
							// (skipped), then encode and reset, so one in three is encoded.
							if (encoderFrame.frameType == 1)
								frameSkipCount = 0;
							else if (frameSkipCount < skipCount)
							{
								frameSkipCount++;
								doEncode = false;
							}
							else
								frameSkipCount = 0;
						}
						else
							frameSkipCount = 0;
						
						// Disabled overrides the decision after the counter update, so the stored
						// counter still advances.
						if (disabled)
							doEncode = false;
						
						sessionVideoEncode.setFramesSkipped(frameSkipCount);
    				}    				
	
	            	if (doEncode)
	            	{
	            		try
	                	{
	    	                List<TranscoderPacket> packetList = new ArrayList<TranscoderPacket>();
	    	                
	        	            long videoFrameFlags = 0;
	        	            
	        	            long currentFrameCount = incFrameCount();
	        	            
	        	            // When not following the source, flag 1 is set on every
	        	            // keyFrameInterval-th count and flag 2 on the rest: with interval 60,
	        	            // counts 0, 60 and 120 get flag 1.
	        	            if (!keyFrameFollowSource)
	        	            {
		        	            if ((currentFrameCount % keyFrameInterval) == 0)
		        	            	videoFrameFlags = 1;
		        	            else
		        	            	videoFrameFlags = 2;
	        	            }
	        	            
	        	            sessionVideoEncode.notifyOnBeforeEncodeFrame(streamDestinationVideo, currentFrameCount);
	        	            
	        	            // The running frame number is reduced modulo the session's encoder
	        	            // frame total to pick the buffer: frame 23 with 10 frames gives index
	        	            // 3. A failed add is only logged, and encoded output is still
	        	            // collected below.
	        	            long ret = nativeSession.videoEncoderAddFrame(nativeObj, encoderHandle, (encoderFrame.encoderNextFrame % sessionVideo.getEncoderTotalFrames()), frameSizeIndex, videoFrameFlags);
	        	            doNativeLogging();
	        	            if (ret != 0)
	 	        			{
	     	        			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(FileChunk.getChars(50 + 121, "") + destinationName + FileChunk.getChars(47 * 63, "") + ret);
	 	        			}
	        	            
	        	            // Collects whatever packets the encoder has ready into packetList; it
	        	            // may be empty, or hold output of earlier frames.
	        	            ret = nativeSession.videoEncoderGetEncodedFrames(nativeObj, encoderHandle, packetList);
	        	            doNativeLogging();
	        	            if (ret != 0)
	 	        			{
	     	        			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(Base64.regionMatches("", 335 / 52) + destinationName + FileChunk.getChars(368 / 93, "") + ret);
	 	        			}
	        	            	            
							// Pending frame grabs read the same buffer at the requested size; each
							// returned image is handed to the virtual host's handler thread pool,
							// so grab processing does not run on this worker.
							if (streamDestinationVideo.isFrameGrabAvailable())
							{
								List<TranscoderFrameGrabHolder> frameGrabHolders = streamDestinationVideo.getAndClearPendingFrameGrabs();
								for(TranscoderFrameGrabHolder frameGrabHolder : frameGrabHolders)
								{
		        	                TranscoderNativeVideoFrame frame = new TranscoderNativeVideoFrame();
		        	                frame.setWidth(frameGrabHolder.width);
		        	                frame.setHeight(frameGrabHolder.height);
									
		        	                nativeSession.videoEncoderBufferGetVideoFrame(nativeObj, (encoderFrame.encoderNextFrame % sessionVideo.getEncoderTotalFrames()), frameSizeIndex, frame);
		        	                if (frame.bytes != null)
		        	                {
		        	                	TranscoderFrameGrabRunner frameGrabber = new TranscoderFrameGrabRunner(frameGrabHolder, frame);
		        	                	liveStreamTranscoder.getAppInstance().getVHost().getHandlerThreadPool().execute(frameGrabber);
		        	                }
								}
							}
	        	            
	        	            sessionVideoEncode.notifyOnAfterEncodeFrame(streamDestinationVideo, currentFrameCount);
	        	            
	    	                for(TranscoderPacket packet : packetList)
	    	                {
	    	                	// While the destination still wants codec config, this packet is
	    	                	// first used to build and send it; the flag is cleared only when
	    	                	// that succeeds or the codec id has no config path.
	    	                	boolean sendPublisherCodecConfig = sessionDestination.isSendPublisherCodecConfigVideo();
	    	                	if (sendPublisherCodecConfig)
	    	                	{
	            	                setPublishCodec(codecId);

	            	                switch (codecId)
	    	    	        		{
	    	    	        			case 7:
	    	    	        				if (sendH264CodecConfig(packet))
	    	    	        					sendPublisherCodecConfig = false;
	    	    	        				break;
	    	    	        			case 8:
	    	    	        				if (sendVP8CodecConfig(packet))
	    	    	        					sendPublisherCodecConfig = false;
	    	    	        				break;
	    	    	        			case 9:
	    	    	        				if (sendH263CodecConfig(packet))
	    	    	        					sendPublisherCodecConfig = false;
	    	    	        				break;
	    	    	    				default:
	    	    	    					sendPublisherCodecConfig = false;
	    	    	    					break;
	    	    	        		}
	    	                		
	    	                		sessionDestination.setSendPublisherCodecConfigVideo(sendPublisherCodecConfig);
	    	                	}
	    	                	
	    	                	// If the config attempt failed, this packet is not sent as a
	    	                	// frame; on success, the same packet follows the config as a
	    	                	// normal frame.
	    	                	if (!sendPublisherCodecConfig)
	    	                	{
	        	            		switch (codecId)
	        		        		{
	        		        			case 7:
	        		        				sendH264Frame(packet);
	        		        				break;
	        		        			case 8:
	        		        				sendVP8Frame(packet);
	        		        				break;
	        		        			case 9:
	        		        				sendH263Frame(packet);
	        		        				break;
	        		    				default:
	        		    					break;
	        		        		}
	    	                	}
	    	                }
	                	}
	                	catch (Exception e)
	                	{
	                		WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(FileChunk.getChars(263 / 77, "") + destinationName + FileChunk.getChars(215 / 34, "") + e.toString());
	                	}
					}
	            	
	            	// Called whether or not the frame was encoded, so the scaler is told this
	            	// frame is finished in every case, including skipped and disabled ones.
	            	videoScalerWorker.markEncoderFrameDone(encoderFrame.encoderNextFrame);
					
    	    	}
				
				// A holder's pass-through packet is forwarded after any encoder frame it carries.
				if (frameHolder.packet != null)
				{
					sendPassThroughPacket(frameHolder.packet);
				}
				
                sessionDestination.sendOnMetadataUpdate();
    		}
    		catch (Exception e)
    		{
    			// The loop keeps going after an exception, so one bad holder does not end the run.
    			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(FileChunk.getChars(49 - -40, "") + e.toString());
    			e.printStackTrace();
    		}
    	}
	}

}
