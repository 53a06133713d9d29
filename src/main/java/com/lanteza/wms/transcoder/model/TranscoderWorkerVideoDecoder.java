/*
 * Decodes one source video stream for a live transcoding session and feeds the decoded frames to
 * the video scaler worker. handlePacket queues packets in the shared session video state, and run
 * pops them under the session lock, applies the key-frame filter and the wait-for-key-frame rule,
 * then calls decodePacket outside the lock. The first codec config packet records the source codec
 * info, creates and configures the native decoder, allocates encoder buffer sets from the display
 * size, and sets up each video encoder worker once. Media frames are sent to the native decoder
 * with their timecode and frame type queued in pendingFrames. Each frame the decoder reports ready
 * is paired with the oldest queued entry.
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
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.stream.IMediaStream;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TranscoderWorkerVideoDecoder extends TranscoderWorkerBase
{
	/**
	 * Source settings that supply the fourcc, GPU ID, decode parameters and the parameter-logging
	 * flag; set in init.
	 */
	private TranscoderStreamSourceVideo streamSource = null;
	private TranscoderSessionVideo sessionVideo = null;
	/**
	 * Receives decoded frames; when null, ready frames are still counted as sent but are not
	 * forwarded anywhere.
	 */
	private TranscoderWorkerVideoScaler videoScalerWorker = null;
	/**
	 * Cleared only when a codec config packet arrives while the session has at least one encoder;
	 * until then decodePacket returns before decoding any media frame.
	 */
	private boolean decoderCreatePending = true;
	/**
	 * Cleared after the first codec config packet has configured every encoder worker, whatever
	 * the encoder count.
	 */
	private boolean encoderSetupPending = true;
	
	/**
	 * Timecode and frame type of frames submitted to the native decoder, oldest first; each ready
	 * output removes the head entry.
	 */
	private List<TranscoderDecodedFrame> pendingFrames = new ArrayList<TranscoderDecodedFrame>();
	
	public TranscoderWorkerVideoDecoder()
	{
		super();
	}
	
	/**
	 * Replaces the inherited lock with the session video's lock, so this worker, handlePacket and
	 * incDecoderCurrentFrame all synchronize on one object.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamSourceVideo streamSource)
	{
		super.init(liveStreamTranscoder);
		this.sessionVideo = this.transcodingSession.getSessionVideo();
		this.lock = this.sessionVideo.getLock();
		this.streamSource = streamSource;
		this.videoScalerWorker = this.transcodingSession.getVideoScalerWorker();
	}
	
	/**
	 * Creates the encoder buffer sets, then adds one buffer per configured encoder frame size,
	 * sized from firstWidth and firstHeight, and stores the returned set index in its holder. If
	 * set creation returns nonzero, no buffers are added. A buffer that fails leaves its holder
	 * without an index, and the loop goes on. For example, with three frame sizes where only the
	 * second add fails, the first and third holders get indices.
	 */
	public void allocateEncoderBuffers(long firstWidth, long firstHeight)
	{
		// create all the encoder buffer sets
		long result = 0;
		try
		{
			result = this.nativeSession.videoEncoderBufferSetsCreate(this.nativeObj, this.sessionVideo.getEncoderTotalFrames());
			doNativeLogging();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.getChars(61 * 7, "") + e.toString());
		}
		// Native calls return 0 on success; any other value stops here so that no buffers are
		// added to sets that were not created.
		if (result != 0)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(91 - 48, "") + this.sessionVideo.getEncoderTotalFrames());
			return;
		}

		// create each buffer in a set
		try
		{
			List<TranscoderVideoFrameSizeHolder> transcoderEncoderVideoFrameSizes = this.sessionVideo.getEncoderFrameSizes();
			for(TranscoderVideoFrameSizeHolder frameSizeHolder : transcoderEncoderVideoFrameSizes)
			{
				// add a buffer with this size and check the result
				frameSizeHolder.calculateActualSize(firstWidth, firstHeight);
				// Out parameter filled by the native call; presetting -1 makes a call that never
				// writes it count as a failure below.
				TranscoderLongByReference setIndex = new TranscoderLongByReference();
				setIndex.value = -1;
				
				TranscoderVideoFrameSize frameSize = frameSizeHolder.getVideoFrameSize();
				try
				{
					result = this.nativeSession.videoEncoderBufferAdd(this.nativeObj, frameSizeHolder.getActualWidth(), frameSizeHolder.getActualHeight(), frameSize.getFitMode(), frameSize.getFourcc(), setIndex);
					doNativeLogging();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.regionMatches("", 38 - -58) + frameSizeHolder.toString() + Base64.regionMatches("", 29 * 29) + e.toString());
				}
				// After an exception setIndex is still -1, so the holder is skipped even when
				// result still holds 0 from an earlier call.
				if (result != 0 || setIndex.value < 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(53 - 1, "") + frameSizeHolder.toString() + FileChunk.getChars(89 - 12, ""));
					continue;
				}

				// save the index in the holder
				frameSizeHolder.setFrameIndex(setIndex.value);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.getChars(32 - -35, "") + e.toString());
		}
	}
	
	/**
	 * Runs once, on the first codec config packet, in this order: create, set GPU ID, set
	 * parameters, optionally log them, initialize, create buffers, log source info. A nonzero
	 * result is only logged and the next step still runs. An exception skips every remaining step.
	 */
	private final void createDecoder(int codecId)
	{
		try
		{
			// create the decoder for the given codec implementation
			long result = 0;
			
			result = this.nativeSession.videoDecoderCreate(this.nativeObj, codecId, this.liveStreamTranscoder.getDecoderVideoImplementation(codecId), this.streamSource.getFourcc());
			doNativeLogging();
			if (result != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.regionMatches("", 60 + 29) + result);
			}
			
			// set the GPU ID
			result = this.nativeSession.videoDecoderSetGPUID(this.nativeObj, this.streamSource.getGPUID());
			doNativeLogging();
			if (result != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.regionMatches("", 69 + 77) + result);
			}
				
			// set the decoder parameters and check result
			Map encoderParameters = this.streamSource.getEncodingParameters();
			// Parameters are sent only when the map is non-empty and resolves to at least one
			// native value.
			if (encoderParameters != null && encoderParameters.size() > 0)
			{
				// translate parameters and set them
				List<TranscoderNativeParameterValue> videoParams = TranscoderNativeParameterInfo.resolveVideoDecodeParameters(encoderParameters, 0);
				if (videoParams != null && videoParams.size() > 0)
				{
					TranscoderNativeParameterValue videoParamsA[] = videoParams.toArray(new TranscoderNativeParameterValue[videoParams.size()]);
					result = this.nativeSession.videoDecoderSetParameterValues(this.nativeObj, videoParamsA);
					doNativeLogging();
					if (result != 0)
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(34 - 10, "") + result);
				}
			}	
			
			if (streamSource.isLogDecodingParameters())
			{
				// log the parameters
				List<? extends TranscoderNativeParameterValue> outputParameters = null;
				outputParameters = TranscoderNativeParameterInfo.getVideoDecodeParameterListByImplementation(0, true);
				if (outputParameters != null && outputParameters.size() > 0)
				{
					TranscoderNativeParameterValue arr[] = outputParameters.toArray(new TranscoderNativeParameterValue[outputParameters.size()]);
					// Reads the decoder's current values back into the same array; each element is
					// then cast to TranscoderNativeParameterHolder for logging.
					result = this.nativeSession.videoDecoderGetParameterValues(this.nativeObj, arr);
					doNativeLogging();
					if (result != 0)
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(-56 - -37, "") + result);
					else
					{
						WMSLogger writer = WMSLoggerFactory.getLogger(TranscoderSession.class);
						writer.info(FileChunk.getChars(426 / 102, ""));
						for(int i=0; i<arr.length; i++)
						{
							TranscoderNativeParameterHolder holder = (TranscoderNativeParameterHolder)arr[i];
							writer.info(Base64.regionMatches("", 349 / 84) + holder.dataTypeToString() + Base64.regionMatches("", 108 + 8) + holder.getDescription());
							writer.info(holder.getGroupName() + "" + holder.getVariableName() + Base64.regionMatches("", 816 / 197) + holder.valueToString());
						}
					}
				}
			}
			
			// initialize the decoder
			result = this.nativeSession.videoDecoderInitialize(this.nativeObj);
			doNativeLogging();
			if (result != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(101 - 97, "") + result);
			}

			// create the decoder buffers
			result = this.nativeSession.videoDecoderBuffersCreate(this.nativeObj, this.sessionVideo.getDecoderTotalFrames());
			doNativeLogging();
			if (result != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(-56 - 54, "") + result);
			}
	
			// dump the source info
			StringBuffer b = new StringBuffer();

			// decodePacket stores the codec info parsed from the config packet before calling this
			// method, so the summary shows that packet; when parsing failed it may be null or
			// earlier info.
			MediaCodecInfoVideo sourceInfo = this.sessionVideo.getCodecInfo();
			if (sourceInfo != null)
			{
				// codec id 7 is H.264
				b.append(FileChunk.getChars(115 - 61, "") + FLVUtils.videoCodecToString(sourceInfo.getCodecId()) + FileChunk.getChars(19 + 93, ""));
				b.append(FileChunk.getChars(-7 - 53, "") + (sourceInfo.getCodecId() == 7 ? H264Utils.profileIDCToString(sourceInfo.getVideoProfile()) : sourceInfo.getVideoProfile() + "") + FileChunk.getChars(52 - 18, ""));
				b.append(Base64.regionMatches("", 734 / 137) + (sourceInfo.getCodecId() == 7 ? H264Utils.levelIDCToString(sourceInfo.getVideoLevel()) : sourceInfo.getVideoLevel() + "") + Base64.regionMatches("", 76 - 37));

				b.append(Base64.regionMatches("", 41 * 51) + sourceInfo.getVideoWidth() + "" + sourceInfo.getVideoHeight() + FileChunk.getChars(-38 - -60, ""));
				b.append(Base64.regionMatches("", 240 / 50) + sourceInfo.getDisplayWidth() + "" + sourceInfo.getDisplayHeight() + Base64.regionMatches("", 735 / 163));
				
				b.append(Base64.regionMatches("", 36 + 83) + sourceInfo.getFrameRate());
			}

			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info("" + b.toString() + "", null, FileChunk.getChars(98 - 51, ""), "", 200, this.liveStreamTranscoder.getStreamName());
			this.streamSource.setLogStop(true);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.regionMatches("", 28 + 43) + e.toString());
		}
	}
	
	/**
	 * Reports work only while the worker is active and the session video has decoder work; both
	 * are read under the shared lock.
	 */
	@Override
	protected boolean isWorkWaiting()
	{
		synchronized(this.lock)
		{
			if (!this.active)
				return false;
			
			if (this.sessionVideo.isDecoderWorkWaiting())
				return true;
		}
		
		return false;
	}
	
	/**
	 * Queues the packet and calls runIfNeeded while holding the lock, so the queue change and the
	 * run check happen together.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		synchronized(this.lock)
		{
			TranscoderAMFPacketHolder packetHolder = new TranscoderAMFPacketHolder(packet);
			this.sessionVideo.addPacket(packetHolder);
			runIfNeeded();
		}
	}

	/**
	 * Advances the session's decoder frame counter under the lock, then calls runIfNeeded so the
	 * changed frame state is checked at once.
	 */
	public void incDecoderCurrentFrame()
	{
		synchronized(this.lock)
		{
			this.sessionVideo.incDecoderCurrentFrame();
			runIfNeeded();
		}
	}

	/**
	 * Each pass decides under the lock and decodes outside it. The run ends when the worker is
	 * inactive, no decoder frame is free, no packet is queued, or loopCount passes maxCycleCount.
	 * With maxCycleCount 10, loopCount goes 0 through 10 past the check, so one run makes at most
	 * 11 decodePacket calls.
	 */
	public void run()
	{
		AMFPacket packet = null;
		boolean exitFlag = false;
		long decoderNextFrame = -1;
		boolean doDecode = false;
		int loopCount = 0;

		while(true)
		{
			try
			{
				while(true)
				{
					// Reset on every pass; doDecode starts true so a pass that pops nothing
					// because a packet is in process still calls decodePacket with a null packet.
					packet = null;
					decoderNextFrame = -1;
					doDecode = true;
					
					synchronized(this.lock)
					{
						exitFlag = false;

						if (
								this.active && loopCount <= this.maxCycleCount
							)
						{
							decoderNextFrame = this.sessionVideo.getDecoderNextFrame();

							// A negative next frame means no decoder slot is free.
							if (decoderNextFrame < 0)
							{
								exitFlag = true;
							}
							else
							{
								// while a packet is still in the decoder, only pump it (packet stays null)
								if (!this.sessionVideo.isPacketInProcess())
								{
									TranscoderAMFPacketHolder packetHolder = this.sessionVideo.popPacket();
									if (packetHolder == null)
									{
										// if we have no packet, there is no decoding to be done
										exitFlag = true;
									}
									else
									{
										packet = packetHolder.packet;
										
										// See if we should drop this frame
										if (packet != null)
										{
											if (!FLVUtils.isVideoCodecConfig(packet))
											{
												boolean currentFrameIsKeyFrame = FLVUtils.isVideoKeyFrame(packet);
												boolean lastKeyFrameSent = this.sessionVideo.isLastDecodeKeyFrame();
												
												// apply the decoder filter: 255 drops all frames, 1 keeps key frames only
												int decoderFilter = this.sessionVideo.getDecoderFilter();
												// With filter 1, a non-key frame is still decoded
												// when the previous media packet sent to
												// decodePacket was a key frame. Codec config packets
												// skip both this filter and the key-frame wait.
												if (decoderFilter == 255 
														||
														(decoderFilter == 1 && !currentFrameIsKeyFrame && !lastKeyFrameSent)
													)
												{
													doDecode = false;
												}
												else if (this.sessionVideo.isWaitForKeyFrame())
												{
													if (currentFrameIsKeyFrame)
														this.sessionVideo.setWaitForKeyFrame(false);
													else
														doDecode = false;
												}
											}
										}
									}
								}
								
								// Dropped packets do not count toward the cycle limit.
								if (doDecode)
									loopCount++;
							}
						}
						else
						{
							exitFlag = true;
						}
						
						// isRunning is cleared and runIfNeeded called while the lock is still
						// held, before the thread leaves run.
						if (exitFlag)
						{
							// we no longer have any work to do here, so shut down
							this.isRunning = false;
							runIfNeeded();
							return;
						}
					}
		
					// Runs outside the lock, so handlePacket can queue packets while the native
					// decoder works.
					if (doDecode)
					{
						decodePacket(packet, decoderNextFrame);
					}
				}
			}
			catch (Exception e)
			{
				// The outer loop re-enters the inner loop after logging, so one failed decode does
				// not stop the worker.
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(FileChunk.getChars(243 / 81, "") + e.toString());
			}
		}
	}
	
	/**
	 * A null packet only pumps the decoder. Otherwise the packet is first offered to pass-through
	 * encoders, then handled as codec config or as a media frame, and then the decoder is pumped
	 * until the input is consumed or a frame is ready.
	 */
	private final void decodePacket(AMFPacket packet, long decoderNextFrame)
	{
		try
		{
			long result = 0;
			
			// to get the current index into the cyclic buffer, decoderNextFrame % totalFrames
			long decoderTotalFrames = this.sessionVideo.getDecoderTotalFrames();
			
			// add frames for decoding
			if (packet != null)
			{
				// 9 is the video packet type
				if (packet.getType() != 9)
					return;
				
				// check to see if all encoders need pass thru
				boolean doDecoding = true;
				// Every pass-through encoder gets the packet. Decoding is skipped only when all
				// encoders are pass-through. For example, with three encoders of which two are
				// pass-through, both get the packet and it is still decoded for the third.
				if (this.sessionVideo.getPassThroughCount() > 0)
				{
					int passThroughWorkerCount = 0;
					Iterator<TranscoderWorkerVideoEncoder> streamIter = this.transcodingSession.getVideoEncoderWorkers().iterator();
					while(streamIter.hasNext())
					{
						TranscoderWorkerVideoEncoder encoderWorker = streamIter.next();
						if (encoderWorker.isPassThrough())
						{
							passThroughWorkerCount++;
							encoderWorker.addPassThroughPacket(packet);
						}			
					}
					if (passThroughWorkerCount == this.transcodingSession.getVideoEncoderWorkers().size())
					{
						doDecoding = false;
						this.sessionVideo.incDecoderSentFrames();
						this.sessionVideo.markEncoderAllFramesDone();
					}
				}
				
				boolean isCodecConfigPacket = FLVUtils.isVideoCodecConfig(packet);
				boolean isKeyFrame = FLVUtils.isVideoKeyFrame(packet);
				// Config packets leave the last-key-frame state unchanged; run's filter reads that
				// state.
				if (!isCodecConfigPacket)
					this.sessionVideo.setLastDecodeKeyFrame(isKeyFrame);
				
				int videoPacketSize = 0;
				byte data[] = packet.getData();
				// A size of 5 or less leaves no payload. Returning here skips the pump and leaves
				// packetInProcess unset, so run pops the next packet.
				videoPacketSize = packet.getSize();
				
				// skip bytes 0, 1, 2, 3, 4 which have the codec tags
				if (videoPacketSize <= 5)
					return;
				
				// figure out what the timecode should be
				long tc = packet.getAbsTimecode();
				// The decode timecode is the absolute timecode plus this offset; for example 1000
				// plus 40 gives 1040.
				long vtco = FLVUtils.getVideoTimecodeOffset(packet);
				long frameType = FLVUtils.getFrameType(data[0]);
				int codecType = FLVUtils.getVideoCodec(data[0]);
				long adjustedTimecode = tc + vtco;
				
				// if this is a codec config packet, send just the codec config data to the decoder
				if (isCodecConfigPacket)
				{
					// read the codec config and record the source codec info
					int displayWidth = 0;
					int displayHeight = 0;
					double frameRate = 0;
					// Only codec ids 7, 11 and 10 are parsed. Any other codec type leaves the
					// display size and frame rate at zero and the session codec info unchanged.
					// Each parsed branch stores the bytes after the 5-byte header as the codec
					// config.
					switch(codecType)
					{
						case 7:
							H264CodecConfigInfo h264Info = H264Utils.decodeAVCC(data, 5);
							if (h264Info != null)
							{
								// set the h264 config information
								this.sessionVideo.setDecoderConfigInfo(h264Info);

								MediaCodecInfoVideo newCodecInfo = new MediaCodecInfoVideo();
								byte arrConfigPacket[] = new byte[data.length-5];
								System.arraycopy(data, 5, arrConfigPacket, 0, arrConfigPacket.length);
								
								newCodecInfo.setCodecId(codecType);
								newCodecInfo.setVideoLevel(h264Info.levelIDC);
								newCodecInfo.setVideoProfile(h264Info.profileIDC);
								newCodecInfo.setVideoWidth(h264Info.width);
								newCodecInfo.setVideoHeight(h264Info.height);
								newCodecInfo.setDisplayWidth(h264Info.displayWidth);
								newCodecInfo.setDisplayHeight(h264Info.displayHeight);
								newCodecInfo.setFrameRate(h264Info.frameRate);
								newCodecInfo.setCodecConfig(arrConfigPacket);
								
								displayWidth = h264Info.displayWidth;
								displayHeight = h264Info.displayHeight;
								frameRate = h264Info.frameRate;

								this.sessionVideo.setCodecInfo(newCodecInfo);
								this.liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(newCodecInfo);
							}
							break;
						case 11:
							MPEG2CodecConfigInfo mpeg2Info = MPEG2Utils.decodeConfigBytes(data, 5, data.length - 5);
							if (mpeg2Info != null)
							{
								// set the mpeg2 config information
								this.sessionVideo.setDecoderConfigInfo(mpeg2Info);

								MediaCodecInfoVideo newCodecInfo = new MediaCodecInfoVideo();
								byte arrConfigPacket[] = new byte[data.length-5];
								System.arraycopy(data, 5, arrConfigPacket, 0, arrConfigPacket.length);
								
								newCodecInfo.setCodecId(codecType);
								newCodecInfo.setVideoLevel(mpeg2Info.level);
								newCodecInfo.setVideoProfile(mpeg2Info.profile);
								newCodecInfo.setVideoWidth(mpeg2Info.frameWidth);
								newCodecInfo.setVideoHeight(mpeg2Info.frameHeight);
								newCodecInfo.setDisplayWidth(mpeg2Info.displayWidth);
								newCodecInfo.setDisplayHeight(mpeg2Info.displayHeight);
								newCodecInfo.setFrameRate(mpeg2Info.frameRate);
								newCodecInfo.setCodecConfig(arrConfigPacket);
								
								displayWidth = mpeg2Info.displayWidth;
								displayHeight = mpeg2Info.displayHeight;
								frameRate = mpeg2Info.frameRate;
								
								this.sessionVideo.setCodecInfo(newCodecInfo);
								this.liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(newCodecInfo);
							}
							break;
						case 10:
							MPEG4CodecConfigInfo mpeg4Info = MPEG4Utils.decodeConfigBytes(data, 5, data.length - 5);
							if (mpeg4Info != null)
							{
								System.out.println(Base64.regionMatches("", 53 - -36) + mpeg4Info.toString());
								// set the mpeg4 config information
								this.sessionVideo.setDecoderConfigInfo(mpeg4Info);

								MediaCodecInfoVideo newCodecInfo = new MediaCodecInfoVideo();
								byte arrConfigPacket[] = new byte[data.length-5];
								System.arraycopy(data, 5, arrConfigPacket, 0, arrConfigPacket.length);
								
								newCodecInfo.setCodecId(codecType);
								newCodecInfo.setVideoLevel(mpeg4Info.level);
								newCodecInfo.setVideoProfile(mpeg4Info.profile);
								newCodecInfo.setVideoWidth(mpeg4Info.frameWidth);
								newCodecInfo.setVideoHeight(mpeg4Info.frameHeight);
								newCodecInfo.setDisplayWidth(mpeg4Info.displayWidth);
								newCodecInfo.setDisplayHeight(mpeg4Info.displayHeight);
								newCodecInfo.setFrameRate(mpeg4Info.frameRate);
								newCodecInfo.setCodecConfig(arrConfigPacket);
								
								displayWidth = mpeg4Info.displayWidth;
								displayHeight = mpeg4Info.displayHeight;
								frameRate = mpeg4Info.frameRate;
								
								this.sessionVideo.setCodecInfo(newCodecInfo);
								this.liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(newCodecInfo);
							}
							break;
					}
					
					// if we have a frame rate of zero, set from the source and write a warning
					if (frameRate <= 0)
					{
						frameRate = this.liveStreamTranscoder.getSourceStreamFrameRate();
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(1377 / 254, "") + this.liveStreamTranscoder.getContextStr() + Base64.regionMatches("", 112 + 22) + frameRate);
					}
					
					// clamp the frame rate to a max frame rate defined in the context
					double maxAllowedFrameRate = this.liveStreamTranscoder.getSourceStreamMaxFrameRate();
					// A maximum of 0 or less turns the check off. With a maximum of 60 and a
					// parsed rate of 120, the source stream rate replaces it.
					if (maxAllowedFrameRate > 0 && frameRate > this.liveStreamTranscoder.getSourceStreamMaxFrameRate())
					{
						// if we have a bad frame rate, set it from the source and write a warning
						frameRate = this.liveStreamTranscoder.getSourceStreamFrameRate();
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(-37 - -42, "") + this.liveStreamTranscoder.getContextStr() + FileChunk.getChars(102 + 76, "") + maxAllowedFrameRate + FileChunk.getChars(52 - -21, "") + frameRate);
					}

					// With no encoders the decoder is never created, so decoderCreatePending stays
					// true and no media frame is ever decoded.
					if (this.sessionVideo.getEncoderCount() > 0)
					{
						// The decoder is created on the first config packet only; later config
						// packets go to the existing decoder. Buffers are allocated only when both
						// display dimensions are positive.
						if (this.decoderCreatePending)
						{
							// create the decoder
							createDecoder(codecType);
							
							// use the display width and height
							if (displayWidth > 0 && displayHeight > 0)
								allocateEncoderBuffers(displayWidth, displayHeight);
							
							this.decoderCreatePending = false;
						}
						
						// set the codec config
						result = this.nativeSession.videoDecoderDecodeCodecConfig(this.nativeObj, data, 5, videoPacketSize-5);
						doNativeLogging();
						if (result != 0)
						{
							// Returning here leaves encoderSetupPending set, so the next config
							// packet tries encoder setup again.
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(-50 - 60, "") + result);
							return;					
						}
					}
					
					// set up all the encoders once
					if (this.encoderSetupPending)
					{
						// set the encoder params from the decoder params
						Iterator<TranscoderWorkerVideoEncoder> streamIter = this.transcodingSession.getVideoEncoderWorkers().iterator();
						while(streamIter.hasNext())
						{
							TranscoderWorkerVideoEncoder encoderWorkerVideo = streamIter.next();
					    	encoderWorkerVideo.setSourceVideoParams(displayWidth, displayHeight, frameRate);
					    	encoderWorkerVideo.setupEncoder();
						}
						
						this.encoderSetupPending = false;
					}
				}

				// only media frames are decoded, and only once the decoder and encoders are set up
				if (
						!doDecoding ||
						isCodecConfigPacket || 
						this.decoderCreatePending || 
						this.encoderSetupPending
					)
					return;

				// notify that a frame is about to be decoded
				this.sessionVideo.notifyOnBeforeDecodeFrame(this.streamSource, this.frameCount);
	   
				// The entry is queued before submission so that the decoder's next ready output
				// can be paired with it.
				TranscoderDecodedFrame decodedFrame = new TranscoderDecodedFrame();
		    	decodedFrame.timecode = adjustedTimecode;
		    	decodedFrame.frameType = frameType;
		    	this.pendingFrames.add(decodedFrame);

			    result = this.nativeSession.videoDecoderAddFrame(this.nativeObj, data, 5, videoPacketSize-5, adjustedTimecode, frameType);
			    doNativeLogging();
			   
			    // While this is true, run stops popping packets and only pumps the decoder, until
			    // a decode reports the input consumed.
			    this.sessionVideo.setPacketInProcess(true);
			    
			    // notify that a frame has been decoded
				this.sessionVideo.notifyOnAfterDecodeFrame(this.streamSource, this.frameCount);
				
			    // Counts frames submitted and is passed to the before- and after-decode
			    // notifications.
			    this.frameCount++;
			}
			
			// pump forward until the input is consumed or a decoded frame is ready
			boolean decodeDone = false;
			TranscoderDecodedFrame decodedFrame = null;
			// Each pass clears state and decodes into slot decoderNextFrame modulo
			// decoderTotalFrames; for example, next frame 25 with 8 frames gives slot 1. The loop
			// ends once input is consumed or a frame is ready.
			TranscoderLongByReference state = new TranscoderLongByReference();
			do
			{
				state.value = 0;
				result = this.nativeSession.videoDecoderDecode(this.nativeObj, decoderNextFrame%decoderTotalFrames, state);
				doNativeLogging();
				decodedFrame = null;

				// state bit 1: the input packet has been consumed
		    	if ((state.value & 1L) == 1L)
				{
		    		this.sessionVideo.setPacketInProcess(false);
		    		decodeDone = true;
				}

				// state bits 2 and 4: a decoded frame is ready
				if ((state.value & 2L) == 2L && (state.value & 4L) == 4L)
				{
					// A ready output with no queued entry still ends the loop, but nothing is sent
					// to the scaler.
					if (this.pendingFrames.size() > 0)
					{
						decodedFrame = this.pendingFrames.remove(0);
					}
				    boolean EOS = ((state.value & 8L) == 8L);

					// The lock is held only for the sent-frame counter and the handoff to the
					// scaler.
					synchronized(this.lock)
					{
						if (decodedFrame != null)
						{
							this.sessionVideo.incDecoderSentFrames();

							if (this.videoScalerWorker != null)
							{
								decodedFrame.decoderNextFrame = decoderNextFrame;
								this.videoScalerWorker.addDecodedFrame(decodedFrame);
							}
						}
						decodeDone = true;
					}
			    }
			}
			while(!decodeDone);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.regionMatches("", 65 + 78) + e.toString());
			e.printStackTrace();
		}
	}

}
