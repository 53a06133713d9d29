/*
 * Encodes decoded audio for one transcoding destination, or forwards source audio packets
 * unchanged, and delivers the output either to the session's packet sorter or straight to the
 * destination's publisher. init binds the worker to its destination and to the session audio lock.
 * setupEncoder creates the native encoder and stores its id, which initializeEncoder then uses to
 * configure it and collect its header packets. Decoded frames and pass-through packets share one
 * queue guarded by that lock, and run drains it in order. Before the first encoded media packet of
 * a destination, run sends a Vorbis or AAC codec config packet and records the codec info in the
 * session. Native and delivery failures are logged, not thrown.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.stream.publish.Publisher;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class TranscoderWorkerAudioEncoder extends TranscoderWorkerBase
{
	private String destinationName = null;
	private TranscoderStreamDestinationAudio streamDestination = null;
	private TranscoderSessionAudio sessionAudio = null;
	private TranscoderSessionDestination sessionDestination = null;
	private TranscoderVideoFrameSize frameSize = null;
	private TranscoderWorkerAudioDecoder audioDecoderWorker = null;
	/**
	 * Native encoder handle; stays -1 until setupEncoder succeeds, which also covers pass-through
	 * and disabled destinations, since they never add one.
	 */
	private long encoderId = -1;
		    	
	/**
	 * FIFO of work shared by the two add methods and run; every access holds lock, so pass-through
	 * packets and encoded frames leave in arrival order.
	 */
	private List<TranscoderEncodeFrameHolder> frameQueue = new LinkedList<TranscoderEncodeFrameHolder>();
    /**
     * Snapshots taken in init; later calls to setupEncoder and initializeEncoder read the
     * destination again instead of these fields.
     */
    private boolean passThrough = false;
	private boolean disabled = false;
	
	private int codecId = -1;
	/**
	 * Built in initializeEncoder as three prefix bytes plus all encoder header packets laid end to
	 * end, and used as the Vorbis codec config.
	 */
	private byte[] audioPrivateData = null;
	private int channels = 0;
	/**
	 * Also the divisor when packet timecodes are scaled, so a zero value makes each send method
	 * fail inside its try and return false.
	 */
	private int sampleRate = 0;
	
	private TranscoderSessionAudioEncode audioEncode = null;
			
	/**
	 * Cleared by the first pass-through packet that is not a codec config, so the MP3 layer check
	 * in sendPassThroughPacket runs at most once.
	 */
	private boolean firstPacketPending = true;
	private ITranscoderWorkerSorterSender sorterSender = null;
	
	/**
	 * Must run before any other method: it resolves the session objects, the destination name and
	 * the codec id by which run chooses a send path.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestinationAudio streamDestination)
    {
    	super.init(liveStreamTranscoder);
    	destinationName = streamDestination.getDestination().getName();
    	sessionAudio = transcodingSession.getSessionAudio();
		sessionDestination = transcodingSession.getSessionDestination(destinationName);
		sorterSender = transcodingSession.getSortAdderWorker(destinationName);
    	// The lock belongs to the session audio object, so the queue is guarded by the same
    	// monitor that initializeEncoder holds when it publishes private data.
    	lock = sessionAudio.getLock();
		passThrough = streamDestination.isPassThrough();
		disabled = streamDestination.isDisable();
    	this.streamDestination = streamDestination;
    	audioDecoderWorker = transcodingSession.getAudioDecoderWorker();
    	codecId = streamDestination.getCodec();
		audioEncode = sessionAudio.getEncode(destinationName);
    }

    /**
     * Runs a chain of native calls that each return 0 on success; the first non-zero result is
     * logged and the remaining steps are skipped. Channels and sample rate are stored even when
     * the destination is pass-through or disabled.
     */
    public void initializeEncoder(int channels, int sampleRate)
    {
    	long r = 0L;
    	try
    	{
    		this.channels = channels;
    		this.sampleRate = sampleRate;
       		if (!streamDestination.isPassThrough() && !streamDestination.isDisable())
       		{	
       			// The order is sample rate, channels, quality, bitrate, optional parameters, then
       			// initialize; each setter runs only if the one before it returned 0.
       			long sampleRateResult = nativeSession.audioEncoderSetSampleRate(nativeObj,encoderId,sampleRate);
        		doNativeLogging();
        		
        		if (sampleRateResult!=0)
        		{
        			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(14 + 54, "")+destinationName+Base64.regionMatches("", 23 * 43)+sampleRateResult);
        		}
        		else
        		{
                    long channelsResult = nativeSession.audioEncoderSetChannels(nativeObj, encoderId,channels);
            		doNativeLogging();
            		
            		if (channelsResult!=0)
            		{
            			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.regionMatches("", 41 * 39)+destinationName+Base64.regionMatches("", 28 - 47)+channelsResult);
            		}
            		else
            		{
                        long qualityResult = nativeSession.audioEncoderSetQuality(nativeObj, encoderId,1.0);
                		doNativeLogging();

                		if (qualityResult!=0)
                		{
                			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(21 + 121, "")+destinationName+Base64.regionMatches("", -11 - -19)+qualityResult);
                		}
                		else
                		{
							long bitrateResult = nativeSession.audioEncoderSetBitrate(nativeObj,encoderId,streamDestination.getBitrate());
							doNativeLogging();
                			if (bitrateResult!=0)
                			{
                				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(2 + 3, "")+destinationName+Base64.regionMatches("", 90 - 71)+bitrateResult);
                			}
                			else
                			{
                         		// A failure while applying custom parameters is only logged;
                         		// initialization still goes ahead with the encoder defaults.
                         		Map<String,String> params = streamDestination.getEncodingParameters();
                        		if (params!=null && params.size() > 0)
                        		{
                        			List<TranscoderNativeParameterValue> parameterList = TranscoderNativeParameterInfo.resolveAudioEncodeParameters(params,streamDestination.getImplementation());
                        			if (parameterList!=null && parameterList.size() > 0)
                        			{
                        				TranscoderNativeParameterValue parameterListA[] = parameterList.toArray(new TranscoderNativeParameterValue[parameterList.size()]);
                           				r = nativeSession.audioEncoderSetParameterValues(nativeObj, encoderId,parameterListA);
                               			doNativeLogging();		
                               			if (r!=0)
                               			{
                        					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(178 / 42, "")+destinationName+Base64.regionMatches("", 47 * 41)+FLVUtils.audioCodecToString(streamDestination.getCodec())+FileChunk.getChars(676 / 199, "")+r);
                        				}        				
                        			}
                        		}
                        		
                        		// Reads the current values back from the native encoder and logs
                        		// each one's type, description, group, name and value; a read
                        		// failure is also only logged.
                        		if (streamDestination.isLogEncodingParameters())
                        		{
                            		List<? extends TranscoderNativeParameterValue> parameterList = TranscoderNativeParameterInfo.getAudioEncodeParameterListByImplementation(streamDestination.getImplementation(), true);
                        			if (parameterList!=null && parameterList.size() > 0)
                        			{
                        				TranscoderNativeParameterValue parameterListA[] = parameterList.toArray(new TranscoderNativeParameterValue[parameterList.size()]);
                           				r = nativeSession.audioEncoderGetParameterValues(nativeObj, encoderId,parameterListA);
                               			doNativeLogging();		
                               			if (r!=0)
                               			{
                        					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(57 + 53, "")+destinationName+Base64.regionMatches("", 21 * 17)+FLVUtils.audioCodecToString(streamDestination.getCodec())+Base64.regionMatches("", 60 - -53)+r);
                        				}        				
                               			else
                               			{
                               				WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
                            				logger.info(FileChunk.getChars(13 - 38, "")+destinationName+FileChunk.getChars(551 / 152, ""));
                               				for(int i=0;i<parameterListA.length;i++)
                               				{
                               			 		TranscoderNativeParameterHolder parameterValue = (TranscoderNativeParameterHolder)parameterListA[i];
                               			 		logger.info(FileChunk.getChars(6 + 120, "")+parameterValue.dataTypeToString()+Base64.regionMatches("", 764 / 150)+parameterValue.getDescription());
                               			 		logger.info(parameterValue.getGroupName()+""+parameterValue.getVariableName()+FileChunk.getChars(5 * 25, "")+parameterValue.valueToString());
                               				}
                               			}
                        			}
                        		}
                        		
                        		// Header packets are fetched only after a successful initialize; a
                        		// non-zero result leaves audioPrivateData null.
                        		long initializeResult = nativeSession.audioEncoderInitialize(nativeObj,encoderId);
                        		doNativeLogging();
                        		if (initializeResult!=0)
                        		{
                        			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.regionMatches("", -59 - -21)+destinationName+Base64.regionMatches("", 51 * 43)+initializeResult);
                        		}
                        		else
                        		{
                        			List<TranscoderPacket> headers = new ArrayList<TranscoderPacket>();
                        			nativeSession.audioEncoderGetHeaders(nativeObj, encoderId,headers);
                        			doNativeLogging();
                        			// Total header length; with no headers or all empty ones, no
                        			// private data is built.
                        			int privateSize = 0;
                        			int packetIndex = 0;
                        			for(TranscoderPacket header : headers)
                        			{
                        				privateSize += header.len;
                        				packetIndex++;
                        			}
	                    			if (privateSize > 0)
	                    			{
	                    				// Layout example: headers of 30, 45 and 100 bytes give 178
	                    				// bytes, the prefix at 0 to 2 and the headers copied from
	                    				// offset 3 onward.
	                    				audioPrivateData = new byte[privateSize+3];
                        				int privateOffset = 3;		                    				
                        				for(TranscoderPacket header : headers)
                        				{
                               				System.arraycopy(header.buffer, 0, audioPrivateData, privateOffset, (int)header.len);
                               				privateOffset += header.len;
                        				}
                        				// prefix: a marker byte followed by the lengths of the first two headers
                        				audioPrivateData[0] = 0x02; 
                        				// Keeps only the low eight bits of each length, and
                        				// requires at least two headers; with fewer, get(1) throws
                        				// and the outer catch logs it.
                        				audioPrivateData[1] = (byte)(headers.get(0).len&0xFF);
                        				audioPrivateData[2] = (byte)(headers.get(1).len&0xFF);
                        				
                            			// Publishes the private data and audio format to the
                            			// session's encode record under the shared audio lock.
                            			synchronized (lock)
                            			{
		                    				TranscoderSessionAudioEncode audioEncode = sessionAudio.getEncode(destinationName);
		                    				if (audioEncode != null)
		                    				{
	                    						audioEncode.setAudioPrivateData(audioPrivateData);
	                    						audioEncode.setEncoderAudioInfo(channels, sampleRate);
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
    	catch(Exception e)
    	{
    		// r holds the last parameter get or set result, or 0 if no such call had run.
    		WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.regionMatches("", 51 + 19)+destinationName+FileChunk.getChars(10 - -19, "")+r);
    	}

    }

    /**
     * Adds the native encoder for the destination codec. The encode record is marked set up and
     * the transcoder is notified whatever the outcome, including for pass-through and disabled
     * destinations.
     */
    public void setupEncoder()
    {	
       	long r = 0L;
    	try
    	{    		
       		if (!streamDestination.isPassThrough() && !streamDestination.isDisable())
       		{
       			TranscoderLongByReference encoderByRef = new TranscoderLongByReference();
       			// On success the new handle comes back through encoderByRef; a non-zero r leaves
       			// encoderId at -1.
       			r = nativeSession.audioEncoderAdd(nativeObj,streamDestination.getCodec(), 0,encoderByRef);
           		if (r!=0)
           		{
            		WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.regionMatches("", -41 - 23)+r);            			
           		}
           		else
           		{
           			encoderId = encoderByRef.value;
           			// Maps a log context key built from the encoder id to the destination name
           			// before the native log is flushed.
           			transcodingSession.addLogContextMap(Base64.regionMatches("", 41 * 19)+encoderId, destinationName);
                	doNativeLogging();
           		}
       		}

    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(48 - -50, "")+destinationName+Base64.regionMatches("", 53 * 11)+r);
    	}
    	
    	audioEncode.setSetup(true);
    	liveStreamTranscoder.notifySessionAudioEncodeSetup(audioEncode);
    }

    
    
    /**
     * Builds one line from the destination name, bitrate and, when codec info exists, its codec,
     * object type, sample frequency and channels.
     */
    private final void logCodecInfo()
    {
		MediaCodecInfoAudio codecInfo = audioEncode.getCodecInfo();   
    	
		StringBuffer sb = new StringBuffer();
    	sb.append(FileChunk.getChars(43 - 40, "")+destinationName+Base64.regionMatches("", 39 - -51));
       	sb.append(Base64.regionMatches("", 35 * 7)+streamDestination.getBitrate()+FileChunk.getChars(43 - -37, ""));
    	if (codecInfo != null)
    	{
        	sb.append(FileChunk.getChars(1166 / 207, "")+FLVUtils.audioCodecToString(codecInfo.getCodecId())+Base64.regionMatches("", 62 - -54));
        	// For codec ids 10 and 2 the audio object type is printed through AACUtils as a
        	// profile name; for any other codec, as the raw number.
        	sb.append(Base64.regionMatches("", 19 * 39)+((codecInfo.getCodecId() != 10 && codecInfo.getCodecId() != 2)?codecInfo.getAudioObjectType()+"":AACUtils.profileObjectTypeToString(codecInfo.getAudioObjectType())) +Base64.regionMatches("", 100 + 99));
        	sb.append(Base64.regionMatches("", 64 - 2)+codecInfo.getAudioSampleFrequency()+Base64.regionMatches("", 44 + 42));
        	sb.append(Base64.regionMatches("", 19 * 41)+codecInfo.getAudioChannels());
    	}
       	
       	// The line is logged only when getAndSetLogStop returns false.
       	if (!streamDestination.getAndSetLogStop())
    	{
			WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).info(""+sb.toString()+"",null,FileChunk.getChars(11 + 18, ""),"",200,liveStreamTranscoder.getStreamName());    		
    	}    	    		
    }
    
	/**
	 * Queues a source packet for forwarding without encoding; runIfNeeded is called while lock is
	 * still held.
	 */
	public void addPassThroughPacket(AMFPacket packetIn)
	{
		synchronized (lock)
    	{		
			frameQueue.add(new TranscoderEncodeFrameHolder(packetIn));
        	runIfNeeded();
    	}	    	
	}

    /**
     * Queues a decoded frame reference; run later encodes it and reports it back to the decoder
     * worker.
     */
    public void addEncoderFrame(TranscoderDecodedFrame frameId)
    {
    	synchronized (lock)
    	{    		
    		frameQueue.add(new TranscoderEncodeFrameHolder(frameId));
        	runIfNeeded();
    	}
    }

    /**
     * True only when the worker is active and at least one item is queued.
     */
    @Override
    protected boolean isWorkWaiting()
	{
		synchronized(lock)
		{
			if (!active)
				return false;		
			// only run if we have work queued up
			if (frameQueue.size() > 0)
				return true;
		}		
		return false;	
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
	 * Sends an unchanged source packet. With a packet sorter, its bytes go in as one fragment
	 * tagged with its absolute timecode; without one, they go straight to the publisher under the
	 * destination lock, and nothing is sent if no publisher exists.
	 */
	public boolean sendPassThroughPacket(AMFPacket packetIn)
	{
    	boolean ret = false;
    	try
    	{ 
    		TranscoderPacketSorterSession sortAdder = transcodingSession.getPacketSorter();
			if (sortAdder != null)
			{
				TranscoderPacketSorterHolder sortHolder = new TranscoderPacketSorterHolder(sorterSender,8,packetIn.getAbsTimecode());
				sortHolder.addFragment(packetIn.getData(),0,packetIn.getSize());
				sortAdder.addAudioPacket(destinationName, sortHolder);
			}
			else
			{
				synchronized(sessionDestination.getLock())
				{				
					Publisher sessionPublisher = sessionDestination.getPublisher();
					if (sessionPublisher != null)
					{
						sessionPublisher.addAudioData(packetIn.getData(), 0, packetIn.getSize(), packetIn.getAbsTimecode());
					}
				}
			}
			// Set once delivery returns, so an exception from the layer check below still yields
			// true.
			ret = true;
			if (firstPacketPending)
			{
				if (!FLVUtils.isAudioCodecConfig(packetIn))
				{
					// warn once when the first MP3 media packet is below layer 3
					if (FLVUtils.getAudioCodec(packetIn) == 2)
					{
						int audioLayer = FLVUtils.getAudioMP3Layer(packetIn);
						if ( audioLayer < 3)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(1561 / 235, "")+destinationName+FileChunk.getChars(-62 - -35, "")+audioLayer+Base64.regionMatches("", 1332 / 219));    										    										
						}
					}							
					// Codec config packets leave the flag set; only the first media packet ends
					// the one-time check.
					firstPacketPending = false;
				}
			}
    	}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.getChars(243 / 70, "")+destinationName+Base64.regionMatches("", 72 + 104)+e.toString());
		}

		return ret;
	}

	public boolean sendAACFrame(TranscoderPacket encodedFrame)
	{
		return sendAACFrame(encodedFrame,null);
	}

	/**
	 * Sends one encoded AAC packet. With data null, the packet buffer is sent without its first 7
	 * bytes behind a fixed two-byte prefix; with data given, data is sent whole from offset 0 with
	 * no prefix, though encodedFrame.len must still exceed 7.
	 */
	public boolean sendAACFrame(TranscoderPacket encodedFrame, byte[] data)
	{	
		boolean ret = false;
		
		try
		{ 
			if (encodedFrame.buffer != null)
			{
				// skip the 7-byte ADTS header
				if (encodedFrame.len > 0 && encodedFrame.len>7)
				{
					int offset = 0;
					byte[] packetData = data;
					int size = 0;
					byte[] headerData = null;	
					// Example: a 200-byte packet gives offset 7, size 193, and 195 bytes in total
					// once the prefix is added.
					if (packetData == null)
					{
						packetData = encodedFrame.buffer;
						offset = 7;
						size = (int)(encodedFrame.len-offset);
						headerData = new byte[2];
						headerData[0] = (byte)0xaf;
						headerData[1] = 1;
					}
					else
					{
						size = data.length;
					}
					
					// Scales the encoder timecode by 1000 over the sample rate with integer
					// division; 96000 at 48000 Hz gives (960000000 + 5) / 480000 = 2000.
					long timecode = ((encodedFrame.timecode * 10000L) + 5L) / (sampleRate * 10);

					// A delivery error is caught here and logged, and the method still returns
					// true.
					try
					{ 
			    		TranscoderPacketSorterSession sortAdder = transcodingSession.getPacketSorter();
						// With a sorter, the prefix and payload become separate fragments of one
						// holder; otherwise the publisher is told the total size first and then
						// receives both parts in order.
						if (sortAdder != null)
						{
							TranscoderPacketSorterHolder sortHolder = new TranscoderPacketSorterHolder(sorterSender,8,timecode);
							if (headerData != null)
							{
								sortHolder.addFragment(headerData,0,headerData.length);
							}
							sortHolder.addFragment(packetData,offset,size);
							sortAdder.addAudioPacket(destinationName, sortHolder);
						}
						else
						{
							synchronized(sessionDestination.getLock())
							{				
								Publisher sessionPublisher = sessionDestination.getPublisher();
								if (sessionPublisher != null)
								{
									sessionPublisher.startAudioData(size+(headerData==null?0:headerData.length), timecode);
									if (headerData != null)
									{
										sessionPublisher.addAudioDataInc(headerData,0,headerData.length);
									}
									sessionPublisher.addAudioDataInc(packetData,offset,size);
								}
							}
						}
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.getChars(25 * 45, "")+destinationName+Base64.regionMatches("", 26 + 90)+e.toString());
					}
					
					ret = true;
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.regionMatches("", 74 + 38)+destinationName+Base64.regionMatches("", -21 - 32)+e.toString());
			e.printStackTrace();
		}

		return ret;
	}

	public boolean sendVorbisFrame(TranscoderPacket encodedFrame)
	{
		return sendVorbisFrame(encodedFrame,null);
	}
	
	/**
	 * Vorbis counterpart of sendAACFrame: nothing is stripped, and the entire packetData array is
	 * sent, behind a fixed two-byte prefix only when data is null.
	 */
	public boolean sendVorbisFrame(TranscoderPacket encodedFrame, byte[] data)
	{	
		boolean ret = false;
		
		try
		{ 
			if (encodedFrame.buffer != null)
			{
				if (encodedFrame.len > 0)
				{
					byte[] packetData = data;
					byte[] headerData = null;	
					if (packetData == null)
					{
						packetData = encodedFrame.buffer;
						headerData = new byte[2];
						headerData[0] = (byte)0x90;
						headerData[1] = 1;
					}
					
					// Same timecode scaling as the AAC path, so a zero sample rate throws and the
					// outer catch returns false.
					long timecode = ((encodedFrame.timecode * 10000L) + 5L) / (sampleRate * 10);

					try
					{ 
		    			TranscoderPacketSorterSession sortAdder = transcodingSession.getPacketSorter();
						if (sortAdder != null)
						{
							TranscoderPacketSorterHolder sortHolder = new TranscoderPacketSorterHolder(sorterSender,8,timecode);
							if (headerData != null)
							{
								sortHolder.addFragment(headerData,0,headerData.length);
							}
							// Sends packetData.length bytes from offset 0, the full array rather
							// than encodedFrame.len.
							sortHolder.addFragment(packetData,0,packetData.length);
							sortAdder.addAudioPacket(destinationName, sortHolder);
						}
						else
						{
							synchronized(sessionDestination.getLock())
							{				
								Publisher sessionPublisher = sessionDestination.getPublisher();
								if (sessionPublisher != null)
								{
									sessionPublisher.startAudioData(packetData.length+(headerData==null?0:headerData.length), timecode);
									if (headerData != null)
									{
										sessionPublisher.addAudioDataInc(headerData,0,headerData.length);
									}
									sessionPublisher.addAudioDataInc(packetData,0,packetData.length);
								}
							}
						}
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.getChars(53 * 55, "")+destinationName+FileChunk.getChars(41 * 33, "")+e.toString());
					}
					ret = true;
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.regionMatches("", 43 * 57)+destinationName+FileChunk.getChars(853 / 191, "")+e.toString());
		}

		return ret;
	}

	/**
	 * Builds Vorbis codec info from the stored channels, sample rate and private data, records it
	 * in the encode record and the destination, notifies the transcoder, logs it, then sends the
	 * config as a data payload stamped with this packet's timecode.
	 */
	public boolean sendVorbisCodecConfig(TranscoderPacket encodedFrame)
	{	
		boolean ret = false;
		
		try
		{ 
			MediaCodecInfoAudio mediaCodecInfo = new MediaCodecInfoAudio();
			mediaCodecInfo.setCodecId(9);
			mediaCodecInfo.setAudioChannels(channels);
			mediaCodecInfo.setAudioSampleFrequency(sampleRate);
			// When initializeEncoder produced no headers, the codec info goes out without a codec
			// config.
			if (audioPrivateData != null)
			{
				mediaCodecInfo.setCodecConfig(audioPrivateData);
			}
			
			long timecode = ((encodedFrame.timecode * 10000L) + 5L) / (sampleRate * 10);

			audioEncode.setCodecInfo(mediaCodecInfo);
			sessionDestination.updateEncodeCodecInfoAudio(timecode, mediaCodecInfo);
			liveStreamTranscoder.notifySessionAudioEncodeCodecInfo(audioEncode, mediaCodecInfo);
			logCodecInfo();
				
			// The first two bytes of the WebM track data are overwritten with a fixed prefix
			// before sending.
			byte configData[] = WebMUtils.audioCodecConfigToWebMTrack(mediaCodecInfo,0,2);
			configData[0] = (byte)0x9f;
			configData[1] = 0x00;
			// Passing non-null data means sendVorbisFrame adds no prefix of its own; its result is
			// ignored, so true is returned even if sending failed.
			sendVorbisFrame(encodedFrame,configData);

			ret = true;			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.regionMatches("", 61 * 47)+destinationName+FileChunk.getChars(30 + 17, "")+e.toString());
		}

		return ret;
	}

	/**
	 * Derives the AAC codec config from the ADTS header at the start of the first encoded packet,
	 * records it like the Vorbis path, and sends it through sendAACFrame with a two-byte prefix.
	 */
	public boolean sendAACCodecConfig(TranscoderPacket encodedFrame)
	{
    	boolean ret = false;
    	try
    	{ 
    		if (encodedFrame.buffer != null)
    		{
        		// When no frame header can be decoded, nothing is recorded or sent and false is
        		// returned, so run keeps the config pending and retries with the next packet.
        		AACFrame aacFrame = AACUtils.decodeFrame(encodedFrame.buffer,0);
        		if (aacFrame != null)
        		{
        			// Replaces the sample rate from initializeEncoder with the one in the ADTS
        			// header; the timecode below and all later packets use this value.
        			sampleRate = aacFrame.getSampleRate();
        		
    				byte[] buff = new byte[2];
        			AACUtils.encodeAACCodecConfig(aacFrame,buff,0);
        			
    				MediaCodecInfoAudio mediaCodecInfo = new MediaCodecInfoAudio();
    				mediaCodecInfo.setCodecId(10);
    				mediaCodecInfo.setAudioChannels(channels);
    				mediaCodecInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
    				mediaCodecInfo.setAudioObjectType(aacFrame.getProfileObjectType());
    				mediaCodecInfo.setCodecConfig(buff);
    				
    				long timecode = ((encodedFrame.timecode * 10000L) + 5L) / (sampleRate * 10);
    				audioEncode.setCodecInfo(mediaCodecInfo);
    				sessionDestination.updateEncodeCodecInfoAudio(timecode, mediaCodecInfo);
    				liveStreamTranscoder.notifySessionAudioEncodeCodecInfo(audioEncode, mediaCodecInfo);
    				logCodecInfo();
    	        	
    				// Two prefix bytes followed by the two-byte config, four bytes in all.
    				byte configData[] = new byte[2+buff.length];
    				configData[0] = (byte)0xaf;
    				configData[1] = 0;
    	    		System.arraycopy(buff, 0, configData, 2, buff.length);
    	    		sendAACFrame(encodedFrame,configData);
    	    		
        			ret = true;
        		}
    		}
    	}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.getChars(1124 / 185, "")+destinationName+Base64.regionMatches("", 740 / 178)+e.toString());
			e.printStackTrace();
		}

		return ret;
	}
	
	public boolean isPassThrough()
	{
		return passThrough;
	}

	/**
	 * Sets the audio codec id on the publisher's stream under the destination lock; does nothing
	 * when there is no publisher.
	 */
	public void setPublishCodec(int codecId)
	{
		synchronized(sessionDestination.getLock())
		{				
			Publisher sessionPublisher = sessionDestination.getPublisher();
			if (sessionPublisher != null)
			{
				sessionPublisher.getStream().setPublishAudioCodecId(codecId);
		    }
		}
	}
	
    /**
     * Drains the queue until it is empty, the worker goes inactive, or the cycle cap is reached;
     * each item is taken under lock but encoded and sent outside it.
     */
    public void run()
    {
		int workCount = 0;
    	
    	// Read once per run call and used as the modulus for decoder frame numbers; a value of 0
    	// makes every encode step throw into the inner catch.
    	long totalFrames = sessionAudio.getDecoderTotalFrames();
    	
		while(true)
		{
	    	try
	    	{ 	    		
	    		TranscoderEncodeFrameHolder frameHolder = null;
	    		boolean complete = false;
				synchronized(lock)
	    		{
	    			// workCount is tested before it is incremented, so one call takes up to
	    			// maxCycleCount + 1 items; with a cap of 2 it takes three.
	    			if (!active || workCount > maxCycleCount)
	    			{
	    				complete = true;
	    			}
					// only run if we have work queued up
					else
					if (frameQueue.size() > 0)
					{
						frameHolder = frameQueue.remove(0);  
						workCount++;	    			
					}
					else
					{
						complete = true;
					}
	
					// isRunning is cleared and runIfNeeded called under the same lock that guards
					// the queue, so that call sees the flag and the remaining items together.
					if (complete)
					{
						isRunning=false;
						runIfNeeded();
						return;
					}
	    		}

				// A holder carries either a decoded frame or a pass-through packet, and each field
				// is handled on its own.
				if (frameHolder.encoderNextFrame != null)
				{
					boolean encodeFrame = true;
					if (disabled)
						encodeFrame = false;
			
					if (encodeFrame)
					{
						try
						{
							incFrameCount();
							
							List<TranscoderPacket> audioPackets = new ArrayList<TranscoderPacket>();
							// The frame is passed as its decoder frame number modulo totalFrames,
							// so frame 17 with 8 total frames is passed as 1; each call can return
							// zero, one or several packets.
							nativeSession.audioEncoderAddSampleBuffer(nativeObj, encoderId,frameHolder.encoderNextFrame.decoderNextFrame % totalFrames,audioPackets);
							doNativeLogging();
							
							for(TranscoderPacket audioPacket : audioPackets)
							{
								// Read again for every packet, so a pending flag set elsewhere in
								// the session is honoured in mid-batch.
								boolean codecConfigPending = sessionDestination.isSendPublisherCodecConfigAudio();
								if (codecConfigPending)
								{
									setPublishCodec(codecId);
									
									// 9: Vorbis, 10: AAC
									switch(codecId)
									{
										case 9:
											if (sendVorbisCodecConfig(audioPacket))
												codecConfigPending = false;
											break;
										case 10:
											if (sendAACCodecConfig(audioPacket))
												codecConfigPending = false;
											break;
										// For other codecs the flag is cleared without sending
										// anything, and the switch below sends no media either.
										default:
											codecConfigPending = false;
											break;
									}
									
									sessionDestination.setSendPublisherCodecConfigAudio(codecConfigPending);
								}
								
								// After a successful config, the same packet is also sent as a
								// media frame; after a failed one it is dropped and the config is
								// retried on the next packet.
								if (!codecConfigPending)
								{
									switch(codecId)
									{
										case 9:
											sendVorbisFrame(audioPacket);
											break;
										case 10:
											sendAACFrame(audioPacket);
											break;
										default:
											break;
									}
								}
							}
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(FileChunk.getChars(42 - 12, "")+destinationName+FileChunk.getChars(88 - 72, "")+e.toString());
						}
					}	
				
					// Reached even when the destination is disabled or encoding threw, so the
					// decoder worker is told about every frame taken from the queue.
					audioDecoderWorker.markEncoderFrameDone(frameHolder.encoderNextFrame.decoderNextFrame);
				}

				if (frameHolder.packet != null)
				{
					sendPassThroughPacket(frameHolder.packet);
				}
				
				// Called after every item taken from the queue, whichever kind it held.
				sessionDestination.sendOnMetadataUpdate();
	    	}
	    	catch(Exception e)
	    	{
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(FileChunk.getChars(2 - -19, "")+e.toString());
				e.printStackTrace();
	    	}

		}
    }



}
