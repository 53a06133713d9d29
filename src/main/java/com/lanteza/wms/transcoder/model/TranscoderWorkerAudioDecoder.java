/*
 * Decodes one live stream's audio through a native decoder session and hands each decoded frame to
 * the session's audio encoder workers. Packets arrive through handlePacket and are queued in the
 * shared audio session, and run pops them one at a time under the session lock, then decodes
 * outside it. decodePacket first feeds pass-through encoders, then reads codec info from the
 * packet, creates the decoder and sets up the encoders once, decodes a first frame to learn
 * channels and sample rate, and from then on decodes each frame into a ring slot. All session
 * bookkeeping is guarded by the lock taken from the audio session in init, so init must run before
 * anything else.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.speex.SpeexUtils;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class TranscoderWorkerAudioDecoder extends TranscoderWorkerBase
{

	/**
	 * Shared audio session state, holding the packet queue, frame counters and codec info; its
	 * lock becomes this worker's lock.
	 */
	private TranscoderSessionAudio sessionAudio = null;
	private TranscoderStreamSourceAudio streamSource = null;

	/**
	 * Both flags start true and are cleared in decodePacket after the first packet that triggers
	 * setup; while either is true, non-config packets are parsed for codec info.
	 */
	private boolean decoderSetupPending = true;
	private boolean encoderSetupPending = true;
	
	/**
	 * Cleared for good by createDecoder when layer 3 MP3 has an unsupported sample rate; after
	 * that no frames are decoded, though packets are still popped and consumed.
	 */
	private boolean decodeEnabled = true;
	/**
	 * Counts packets rejected by isValidPacket and drives the one-in-250 warning.
	 */
	private long skippedFrameCount = 0;

	/**
	 * Layer and sample rate from the last parsed MP3 header; the starting rate of -1 fails
	 * isSupportedSampleRate if createDecoder runs before any header was parsed.
	 */
	private int mp3Layer;
	private int mp3SampleRate;

	private TranscoderWorkerAudioEncoder audioEncoderWorker = null;
	
	public TranscoderWorkerAudioDecoder()
	{
		super();
		this.audioEncoderWorker = null;
		
		this.mp3Layer = 3;
		this.mp3SampleRate = -1;
	}

	/**
	 * Takes the lock from the session audio, so this worker and the session's other users share
	 * one lock object; must be called before handlePacket or run.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamSourceAudio streamSource)
	{
		super.init(liveStreamTranscoder);
		sessionAudio = transcodingSession.getSessionAudio();
		lock = sessionAudio.getLock();
		this.streamSource = streamSource;
	}


	// called from DECODE worker run 
	private final void allocateDecoderBuffers(int audioCodec, int audioChannels, int audioSampleRate)
	{
		// Buffers are created for getDecoderTotalFrames slots first; a nonzero return is treated
		// as failure, logged, and the per-frame buffer allocation is skipped.
		try
		{
			// initialize the decoder buffer
			long decoderBuffers = nativeSession.audioDecoderBuffersCreate(nativeObj, sessionAudio.getDecoderTotalFrames());
			doNativeLogging();
			if (decoderBuffers != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.regionMatches("", -11 - -34) + decoderBuffers);
			}
			else
			{
	             // The read size is 2048 for codecs 1, 2, 7, 8 and 11, and stays 1024 for AAC and
	             // for any codec not listed.
	             long audioReadBufferSize = 1024;
	             switch (audioCodec)
	             {
		            case 1:
		 	             audioReadBufferSize = 2048;
		            	break;
		            case 2: // MP3
		 	             audioReadBufferSize = 2048;
		              	break;
		            case 7:
			        case 8:
		 	             audioReadBufferSize = 2048;
		            	break;
			        case 10: // AAC
			        	 audioReadBufferSize = 1024;
			        	 break;
			        case 11: // Speex
			        	audioReadBufferSize = 2048;
			        	break;
			        default:
			        	break;
	             }
	
				// allocate audio buffers used for processing audio frames
				long decoderAudioBuffers = nativeSession.audioDecoderBuffersAllocate(nativeObj, audioReadBufferSize, audioChannels, audioSampleRate);
				doNativeLogging();
				if (decoderAudioBuffers != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(7 * 27, "") + decoderAudioBuffers);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).error(Base64.regionMatches("", 60 - -26) + e.toString());			
		}
	}
	
	/**
	 * Accepts only 32000, 44100 and 48000; createDecoder applies this check to layer 3 MP3 only,
	 * so a 22050 Hz layer 3 stream disables decoding.
	 */
	final boolean isSupportedSampleRate(int sampleRate)
	{
		if (sampleRate == 32000 || sampleRate == 44100 || sampleRate == 48000)
			return true;
		else
			return false;
	}
	
	// creates and initializes the native decoder, then logs the source codec info
	private final void createDecoder(int audioCodec)
	{
		try
		{
			// For MP3 the configured implementation is replaced by the parsed layer; a layer 2
			// stream, for example, skips the sample-rate check and is created with implementation
			// 2.
			int implementation = liveStreamTranscoder.getDecoderAudioImplementation(audioCodec);
			if (audioCodec == 2) // MP3
			{
				implementation = mp3Layer;
				if (implementation == 3) // layer 3 only
				{ 
					if (!isSupportedSampleRate(mp3SampleRate))
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.regionMatches("", 58 - 50) + liveStreamTranscoder.getContextStr() + Base64.regionMatches("", 876 / 238) + mp3SampleRate + FileChunk.getChars(63 - -1, ""));
						// The decoder is never created, and decodePacket checks this flag before
						// decoding frames, so the stream stays undecoded from here on.
						decodeEnabled = false;
						return;
					}
				}
			}
			
			// Creation and initialization each return 0 on success; any other value is logged and
			// ends setup here, though decodePacket still clears decoderSetupPending afterwards.
			long audioDecoder = nativeSession.audioDecoderCreate(nativeObj, audioCodec, implementation);
			doNativeLogging();
			if (audioDecoder != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.regionMatches("", 73 + 117) + audioDecoder);
			}
			else
			{
				long setupResult = nativeSession.audioDecoderInitialize(nativeObj);
				doNativeLogging();
				if (setupResult != 0)
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(9 * 13, "") + setupResult);
				else
				{
					MediaCodecInfoAudio codecInfoAudio = sessionAudio.getCodecInfo();
					
					StringBuffer logMessage = new StringBuffer();
					// Codec info is only present if decodePacket stored it earlier; without it the
					// info log is written with an empty message.
					if (codecInfoAudio != null)
					{
						String codecStr = FLVUtils.audioCodecToString(codecInfoAudio.getCodecId());
						logMessage.append(Base64.regionMatches("", 40 + 53) + codecStr + FileChunk.getChars(609 / 133, ""));
						// For codecs 10 and 2 the object type is rendered as a profile name; for
						// other codecs the raw number is printed.
						String profileStr = (codecInfoAudio.getCodecId() == 10 || codecInfoAudio.getCodecId() == 2) ? AACUtils.profileObjectTypeToString(codecInfoAudio.getAudioObjectType()) : (codecInfoAudio.getAudioObjectType() + "");
						logMessage.append(FileChunk.getChars(160 / 47, "") + profileStr + Base64.regionMatches("", 104 + 50));
						int sampleRate = codecInfoAudio.getAudioSampleFrequency();
						logMessage.append(FileChunk.getChars(23 * 59, "") + sampleRate + Base64.regionMatches("", 82 + 119));
						logMessage.append(Base64.regionMatches("", -30 + 52) + codecInfoAudio.getAudioChannels());
					}

					WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info("" + logMessage.toString() + "", null, FileChunk.getChars(1419 / 246, ""), "", 200, liveStreamTranscoder.getStreamName());
					
					// Only reached after both create and initialize returned 0.
					streamSource.setLogStop(true);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).error(Base64.regionMatches("", 49 * 7) + e.toString());			
		}
	}

	@Override
	protected boolean isWorkWaiting()
	{
		// Reports no work while inactive, even if packets are queued.
		synchronized(lock)
		{
			if (active)
				return sessionAudio.isDecoderWorkWaiting();
			else
				return false;
		}
	}

	// add incoming packet to list of packets to be processed
	public void handlePacket(IMediaStream stream, AMFPacket amfPacket) 
	{			
		synchronized(lock)
		{
			// The packet is queued under the same lock run holds when popping, so the two never
			// touch the queue at once; runIfNeeded follows, as in the other two entry points
			// below.
			TranscoderAMFPacketHolder packetHolder = new TranscoderAMFPacketHolder(amfPacket);
			sessionAudio.addPacket(packetHolder);
			runIfNeeded();
		}
	}	

	public void markEncoderFrameDone(long decoderNextFrame)
	{
		synchronized(lock)
		{
			sessionAudio.markEncoderFrameDone(decoderNextFrame);
			runIfNeeded();
		}
	}
	
	public void incDecoderCurrentFrame()
	{
		synchronized(lock)
		{
			sessionAudio.incDecoderCurrentFrame();
			runIfNeeded();
		}
	}	

	// lock released before the packet is decoded
	public void run()
	{
	    // cycleCount counts only packets that will be decoded; once it exceeds maxCycleCount the
	    // loop ends, so one run handles at most maxCycleCount + 1 packets.
	    int cycleCount = 0;
	    long decoderNextFrame = -1;
		AMFPacket amfPacket = null;
	    boolean breakFlag = false;
	    boolean doWork = true;
		
		while(true)
		{
			try
			{
				synchronized(lock)
				{
					breakFlag = false;
					doWork = true;
					if (!active || cycleCount > maxCycleCount)
						breakFlag = true;
					else
					{
						// Checked before popping, so when no frame is available the packet stays
						// queued for a later run.
						decoderNextFrame = sessionAudio.getDecoderNextFrame();             
						if (decoderNextFrame < 0)
						{
							breakFlag = true; // no frame available
						}
						else
						{
							TranscoderAMFPacketHolder amfPacketHolder = sessionAudio.popPacket(); 
							amfPacket = null;
							if (amfPacketHolder != null)
							{
								amfPacket = amfPacketHolder.packet;
								// skip audio data packets when the decoder filter is 255
								if (amfPacket != null)
								{
									// A non-config packet is dropped when the decoder filter is
									// 255: it has already been popped, does not count toward
									// cycleCount and is never passed to decodePacket. Codec config
									// packets always go through.
									if (!(FLVUtils.isAudioCodecConfig(amfPacket) || sessionAudio.getDecoderFilter() != 255)) 
									{
										doWork = false;
									}
								}
								
								if (doWork)
	                            {									
									cycleCount++;
	                            }
							}
							else
							{
								breakFlag = true;
							}
						}
					}
					
					if (breakFlag)
					{
						// Cleared under the lock before runIfNeeded is called and the loop exits,
						// so the flag and the queue state change together.
						isRunning = false;
						runIfNeeded();
						break;
					}
				}
					
				// Decoding runs outside the lock; amfPacket and decoderNextFrame were captured
				// while it was held.
				if (doWork)
					decodePacket(amfPacket, decoderNextFrame);  
			}
			catch (Exception e)
			{
				// An exception ends only this iteration, and the loop continues with the next
				// packet.
				WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).error(Base64.regionMatches("", 86 - 12) + e.toString());					
			}
		}
	}
	
	private final boolean isValidPacket(int audioCodec, byte[] data, int offset, int size, long absTimecode)
	{
		// Only Speex packets are checked; every other codec is taken as valid, and absTimecode is
		// not used.
		boolean valid = true;
		switch (audioCodec)
		{
		case 11: // Speex
			valid = SpeexUtils.validatePacket(data, offset, size);				
			break;
		default:
			break;
		}
		
		return valid;
	}
	


	
	// create decoder and decode frames if necessary
	private final void decodePacket(AMFPacket amfPacket, long decoderNextFrame)
	{
		try
		{
			long result = 0;

			long decoderTotalFrames = sessionAudio.getDecoderTotalFrames();
			boolean doWork = true;

			List<TranscoderWorkerAudioEncoder> encoders = transcodingSession.getAudioEncoderWorkers();

			// only audio packets (type 8) are handled
			if (amfPacket == null || amfPacket.getType() != 8)					
				doWork = false;
			
			if (doWork)
			{  
				// pass packet to pass-through encoders without decoding
				if (sessionAudio.getPassThroughCount() > 0)
				{
					int nonPassThroughCount = 0;
					for (TranscoderWorkerAudioEncoder encoder : encoders)
					{
						if (encoder.isPassThrough())
						{
							encoder.addPassThroughPacket(amfPacket);
						}
						else
						{
							nonPassThroughCount++;
						}
					}
					
					if (nonPassThroughCount == 0)
					{
						synchronized(lock)
						{
							sessionAudio.incDecoderSentFrames();
							sessionAudio.markEncoderAllFramesDone();
							doWork = false;
						}
					}
				}
		
				boolean isAudioCodecConfig = FLVUtils.isAudioCodecConfig(amfPacket);
				byte[] data = amfPacket.getData();
				int size = amfPacket.getSize();
				// Packets of two bytes or fewer are ignored entirely, including for pass-through
				// codec parsing.
				if (size > 2)
				{
					long absTimecode = amfPacket.getAbsTimecode();
					int audioCodec = FLVUtils.getAudioCodec(data[0]);
					// The payload starts after the one-byte tag header, or after two bytes for
					// AAC; this offset is reused for the codec config, the first frame and every
					// frame decode.
					int offset = 1;
					if (audioCodec == 10) // exception for AAC
						offset = 2;
	
					// prepare for decode
					boolean startDecoderSetup = false;
	
					if (isAudioCodecConfig)
					{
						// parse AAC codec config packet
						if (audioCodec == 10)
						{
							AACFrame aacFrame = AACUtils.decodeAACCodecConfig(data, offset);
							if (aacFrame != null)
							{
								// Everything after the two header bytes is kept as codec config; a
								// 7-byte packet, for example, gives a 5-byte config.
								byte[] codecConfig = new byte[amfPacket.getSize()-offset];
								System.arraycopy(data, offset, codecConfig, 0, codecConfig.length);
	
								MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();
								codecInfoAudio.setCodecId(10);
								codecInfoAudio.setAudioObjectType(aacFrame.getProfileObjectType());
								codecInfoAudio.setAudioSamplesPerFrame(aacFrame.getSampleCount());
								codecInfoAudio.setAudioChannels(aacFrame.getChannels());
								codecInfoAudio.setAudioSampleFrequency(aacFrame.getSampleRate());
								codecInfoAudio.setCodecConfig(codecConfig);
								
								sessionAudio.setCodecInfo(codecInfoAudio);
	
								liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(codecInfoAudio);
							}
						}
						// Any codec config packet triggers setup, even one that is not AAC or
						// whose AAC config failed to parse.
						startDecoderSetup = true;
					}
					else
					// read codec info needed to create the decoder
					{
						// Once both setups are done, non-config packets skip codec parsing
						// entirely.
						if (decoderSetupPending || encoderSetupPending) // only check if not already set up
						{
							switch(audioCodec)
							{
								case 2: // MP3
								{
									if (amfPacket.getSize() >= 1+4) // audio packet info byte plus at least 4 byte MP3 header
									{
										byte[] byteArray4 = new byte[4];
										MP3HeaderData header = new MP3HeaderData();
										// The four bytes after the tag header are taken as the MP3
										// frame header; a zero sync word leaves setup pending
										// until a later packet parses.
										System.arraycopy(amfPacket.getData(), 1, byteArray4, 0, 4);
																			
										// get frame length and sample rate for non-fixed types
										int syncWord = MP3BufferedDecoder.syncHeader((byte) 0x00, byteArray4, header);
										if (syncWord != 0)
										{
											MP3BufferedDecoder.decodeHeader(syncWord, 0, header);
					
					                        // Only mode 3 gives one channel; every other mode,
					                        // including unknown values, gives two.
					                        int channels = 2;
											switch (header.h_mode)
								            {
								            	case 0:
								                    channels = 2;
								                    break;
								                case 1:
								                    channels = 2;
								                    break;
								                case 2:
								                    channels = 2;
								                    break;
								                case 3: // single channel
								                    channels = 1;
								                    break;
								                default:
								                    break;
								            }
				
											MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();
											codecInfoAudio.setCodecId(2);
											codecInfoAudio.setAudioObjectType(MP3Utils.layerToObjectType(header.h_layer));
											codecInfoAudio.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(header));
											codecInfoAudio.setAudioChannels(channels);
											codecInfoAudio.setAudioSampleFrequency(MP3BufferedDecoder.frequency(header));
					
											// Saved for createDecoder, which chooses the decoder
											// by layer and checks the rate.
											mp3Layer = header.h_layer;
											mp3SampleRate = MP3BufferedDecoder.frequency(header);
											
											sessionAudio.setCodecInfo(codecInfoAudio);
											liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(codecInfoAudio);
											startDecoderSetup = true;
										}
									}
									break;
								}
								case 1: // AC3
				            	{
									// At least eight bytes of AC3 data must follow the tag byte; a
									// failed parse leaves setup pending for a later packet.
									if (amfPacket.getSize() >= 9) // audio packet info byte plus AC3 frame data
									{
										byte[] adata = amfPacket.getData();
										AC3Frame ac3Frame = AC3Utils.decodeAC3Frame(adata, 1, amfPacket.getSize()-1);
										if (ac3Frame != null)
										{
											MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();
											codecInfoAudio.setCodecId(1);
											codecInfoAudio.setAudioObjectType(0);
											codecInfoAudio.setAudioSamplesPerFrame(ac3Frame.getSamplesPerFrame());
											codecInfoAudio.setAudioChannels(ac3Frame.getChannels());
											codecInfoAudio.setAudioSampleFrequency(ac3Frame.getSampleRate());
											codecInfoAudio.setCodecConfig(AC3Utils.getCodecConfig(ac3Frame));
											
											sessionAudio.setCodecInfo(codecInfoAudio);
				
											liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(codecInfoAudio);
									        startDecoderSetup = true;
										}
									}
									break;
				            	}
								case 11: // Speex
								{
									// Speex info is fixed rather than parsed: one channel, 16000
									// Hz and 320 samples per frame.
									MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();
									codecInfoAudio.setCodecId(11);
									codecInfoAudio.setAudioObjectType(1);
									codecInfoAudio.setAudioSamplesPerFrame(320);
									codecInfoAudio.setAudioChannels(1);
									codecInfoAudio.setAudioSampleFrequency(16000);
									
									sessionAudio.setCodecInfo(codecInfoAudio);
	
									liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(codecInfoAudio);
						            startDecoderSetup = true;
									break;
								}
								case 7:
								case 8:
			            		{
									// Codecs 7 and 8 also get fixed info, with 1024 samples per
									// frame; their timescale is supplied later in the first-frame
									// config block.
									MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();
									codecInfoAudio.setCodecId(audioCodec);
									codecInfoAudio.setAudioObjectType(0);
									codecInfoAudio.setAudioSamplesPerFrame(1024);
									codecInfoAudio.setAudioChannels(1);
									codecInfoAudio.setAudioSampleFrequency(16000);
									
									sessionAudio.setCodecInfo(codecInfoAudio);
	
									liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(codecInfoAudio);
						            startDecoderSetup = true;
									break;
			            		}
								default:
									break;
							}
						}
					}
					
					if (doWork)
					{
						if (startDecoderSetup)
						{
							result = 0;
							// The decoder is built only when at least one encoder exists; with
							// none, the flag is still cleared and no decoder is created. A
							// rejected codec config returns before the flag is cleared, so the
							// next setup trigger tries again, and encoder setup is skipped for
							// this packet.
							if (decoderSetupPending) 
							{
								int encoderCount = sessionAudio.getEncoderCount();
								if (encoderCount > 0)
								{
									createDecoder(audioCodec);
	
									// send codec config to decoder
									if (isAudioCodecConfig)
									{
										result = nativeSession.audioDecoderDecodeCodecConfig(nativeObj, data, offset, size-offset);
										doNativeLogging();
										if (result != 0)
										{
											WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.regionMatches("", 886 / 128) + result);
											return;
										}
									}
								}
								decoderSetupPending = false;
							}
								
							if (encoderSetupPending) 
							{
								// Every encoder, pass-through ones included, has setupEncoder
								// called once here.
								for (TranscoderWorkerAudioEncoder encoder : encoders)
								{
									encoder.setupEncoder();
								}
	
								encoderSetupPending = false;
							}
						}
					
						// Config packets are never decoded as frames; decoding also waits for both
						// setups and stops for good once decodeEnabled is false.
						if (!isAudioCodecConfig && !decoderSetupPending && !encoderSetupPending && decodeEnabled)
						{
							int encoderCount = sessionAudio.getEncoderCount();
							if (encoderCount > 0)
							{
								// decode first frame if necessary to obtain sample and channel values for buffer allocation
								result = nativeSession.audioDecoderIsFirstFrameDecoded(nativeObj);
								doNativeLogging();
								if (result == 0)
								{
									result = 0;
	
									// codecs 7 and 8 get a config block instead of packet data
									if (audioCodec == 7 || audioCodec == 8)
									{
										// Nine bytes: a flag byte of 1, a 4-byte timescale, then a
										// 4-byte channel count; with no RTP audio track, for
										// example, the timescale is 8000 and the channel count is
										// 1.
										int firstFrameSize = 9;
										byte[] firstFrameData = new byte[firstFrameSize];
										
								        int asfAudioTimescale = 8000;
								        int asfAudioChannels = 1;
								        
								        // use the timescale of the RTP audio track if there is one
								        String streamName = liveStreamTranscoder.getStreamName();
								        if (streamName != null)
								        {
								        	IMediaStream mediaStream = liveStreamTranscoder.getAppInstance().getStreams().getStream(streamName);
								        	if (mediaStream != null)
								        	{
									        	RTPStream rtpStream = mediaStream.getRTPStream();
				
									        	if (rtpStream != null)
									        	{
										        	RTPTrack rtpTrack = rtpStream.getAudioTrack();
										        	if (rtpTrack != null)
										        		asfAudioTimescale = rtpTrack.getTimescale();
									        	}
								        	}
								        }
								        
										int position = 0;
										
										// config layout: flag byte, timescale, channel count
								        firstFrameData[position++] = 1;
								        BufferUtils.intToByteArray(asfAudioTimescale, firstFrameData, position, 4);
								        position += 4;
								        BufferUtils.intToByteArray(asfAudioChannels, firstFrameData, position, 4);
								
										result = nativeSession.audioDecoderDecodeFirstFrame(nativeObj, firstFrameData, 0, firstFrameData.length);
									}
									else
									{
										result = nativeSession.audioDecoderDecodeFirstFrame(nativeObj, data, offset, size-offset);
									}
					                doNativeLogging();
									if (result != 0)
									{
										WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.regionMatches("", 33 * 47) + result);
										return;
									}
		
									// If the first frame is still not decoded, the packet is
									// consumed without being passed to any encoder.
									result = nativeSession.audioDecoderIsFirstFrameDecoded(nativeObj);
									if (result == 0)
										return;
		
									int audioSampleRate = 0;
		
									TranscoderLongByReference jLongNativeRef = new TranscoderLongByReference();
									nativeSession.audioDecoderGetSampleRate(nativeObj, jLongNativeRef);
									doNativeLogging();
									audioSampleRate = (int)jLongNativeRef.value;	
									
									TranscoderLongByReference jLongNativeRef2 = new TranscoderLongByReference();
									nativeSession.audioDecoderGetChannels(nativeObj, jLongNativeRef2);
									doNativeLogging();
							        int audioChannels = (int)jLongNativeRef2.value;
		
									// Encoders are initialized, and buffers allocated, from the
									// values the decoder reports rather than from the parsed codec
									// info.
									for (TranscoderWorkerAudioEncoder encoder : encoders)
									{
										encoder.initializeEncoder(audioChannels, audioSampleRate);
									}
					
				                    allocateDecoderBuffers(audioCodec, audioChannels, audioSampleRate);
		
									sessionAudio.setDecoderAudioInfo(audioChannels, audioSampleRate);
								}
			
								// first frame decoded, decode audio frame
								if (result != 0)
								{
									long validResult;
					                // The frame goes to ring slot decoderNextFrame modulo the
					                // total frame count; frame 13 with 8 total frames, for
					                // example, is written to slot 5.
					                if (isValidPacket(audioCodec, data, offset, size-offset, absTimecode))
					                	validResult = nativeSession.audioDecoderDecodeFrame(nativeObj, data, offset, size-offset, absTimecode, decoderNextFrame % decoderTotalFrames);
					                else
					                {
					                	// Warns on the first rejected packet and on every 250th
					                	// after it, logging counts of 1, 251, 501 and so on.
					                	if (skippedFrameCount % 250 == 0)
					                		WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.regionMatches("", 29 * 45) + liveStreamTranscoder.getContextStr() + "" + FLVUtils.audioCodecToString(audioCodec) + FileChunk.getChars(57 * 35, "") + (skippedFrameCount+1));
					                	skippedFrameCount++;
					                	
					                	validResult = 0; // fake success so processing continues
					                }
									doNativeLogging();
									// A failed decode is logged, and the frame is neither counted
									// nor passed on.
									if (validResult != 0)
									{
										WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.regionMatches("", 3 * 29) + validResult);
									}
									else
									{
										// FRAME DECODED
										synchronized(lock)
										{
											// The sent count, the encoder frames and the per-frame
											// counter are all updated within one lock hold, so
											// other session users never see them half done.
											sessionAudio.incDecoderSentFrames();
											int encoderFrameCount = 0;
											for (TranscoderWorkerAudioEncoder encoder : encoders)
											{
												if (encoder.isPassThrough())
													continue;
												
												encoderFrameCount++;
	
												TranscoderDecodedFrame decodedFrame = new TranscoderDecodedFrame();
												decodedFrame.decoderNextFrame = decoderNextFrame;
												encoder.addEncoderFrame(decodedFrame);
											}
					
											// Each non-pass-through encoder gets a frame pointing
											// at decoderNextFrame, and the session records how
											// many received it; with three encoders of which one
											// is pass-through, the count is 2.
											if (encoderFrameCount > 0)
												sessionAudio.addEncoderFrameCounter(decoderNextFrame, encoderFrameCount);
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
			// An exception aborts only this packet; it is logged with its stack trace, and run
			// moves on to the next one.
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.getChars(71 + 30, "") + e.toString());			
			e.printStackTrace();
		}
	}
}
