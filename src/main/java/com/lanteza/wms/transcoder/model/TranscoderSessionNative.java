/*
 * Loads the transcoder's native libraries once, from a manifest file in the bootstrap native
 * library directory, and then declares the JNI entry points into them. The static initializer
 * reads the manifest line by line and calls System.load for each entry, logging rather than
 * throwing when a file or library is missing. It then calls nativeInitialize on a throwaway
 * instance. createInstance yields a handle that every later native method except nativeInitialize
 * takes as its first argument. Results come back as long return values, through
 * TranscoderLongByReference holders, or through caller-supplied lists and arrays.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.List;

public class TranscoderSessionNative {
	
	// audio sample buffer size
	public static final long AAC_SAMPLEBUFFER_SIZE	 		= 1024;
	/**
	 * AAC alone uses 1024 here; every other listed codec uses 2048.
	 */
	public static final long MP3_SAMPLEBUFFER_SIZE	 		= 2048;
	public static final long G711_SAMPLEBUFFER_SIZE 		= 2048;
	public static final long SPEEX_SAMPLEBUFFER_SIZE		= 2048;
	public static final long AC3_SAMPLEBUFFER_SIZE			= 2048;
	
	// codec impl
	public static final long CODEC_IMPL_DEFAULT		= 0;

	// decoder result values
	public static final long DECODERESULT_FRAMEDONE			= 1;
	/**
	 * Each result value is a distinct power of two, so several can be combined with OR and tested
	 * with AND, e.g. FRAMEREADY | FRAMEVALID = 2 | 4 = 6.
	 */
	public static final long DECODERESULT_FRAMEREADY		= 1<<1;
	public static final long DECODERESULT_FRAMEVALID		= 1<<2;
	public static final long DECODERESULT_FRAMESKIP			= 1<<3;
	public static final long DECODERESULT_FRAMEERROR		= 1<<4;
	public static final long DECODERESULT_SEQHEADER			= 1<<5;
	public static final long DECODERESULT_ERROR				= 1<<6;
		
	// video encoder presets
	public static final long H264_BASELINE				= 0;

	/**
	 * Presets 0 through 26 are consecutive, so a valid sequential preset satisfies 0 <= value <
	 * H264_LAST_H264_TYPE.
	 */
	public static final long H264_CIF					= 1;
	public static final long H264_MAIN					= 2;
	public static final long H264_SVCD					= 3;

	public static final long H264_D1					= 4;
	public static final long H264_HIGH					= 5;
	public static final long H264_DVD					= 6;

	public static final long H264_HD_DVD				= 7;
	public static final long H264_BD					= 8;
	public static final long H264_BD_HDMV				= 9;
	public static final long H264_PSP					= 10;

	public static final long H264_HDTV_720p				= 11;
	public static final long H264_HDTV_1080i			= 12;
	public static final long H264_iPOD					= 13;
	public static final long H264_AVCHD					= 14;

	public static final long H264_iPOD_640x480				= 15;
	public static final long H264_1SEG					= 16;
	public static final long H264_INTRA_HIGH_10				= 17;
	public static final long H264_INTRA_CLASS_50			= 18;

	public static final long H264_INTRA_CLASS_100			= 19;
	public static final long H264_PSP_480x270				= 20;
	public static final long H264_PSP_640x480				= 21;
	public static final long H264_DIVX						= 22;

	public static final long H264_FLASH_LOWRES				= 23;
	public static final long H264_FLASH_HIGHRES				= 24;
	public static final long H264_3GP						= 25;
	public static final long H264_SILVERLIGHT				= 26;
	/**
	 * This is one past the highest sequential preset (26), not a usable preset.
	 */
	public static final long H264_LAST_H264_TYPE            = 27;
	/**
	 * At 64, this lies outside the 0..27 sequential range, so a range check against
	 * H264_LAST_H264_TYPE excludes it.
	 */
	public static final long H264_HD_DVD_BD_MV				= 64;
	
    /**
     * Together with the lock, this flag makes the loading body run at most once; it is cleared
     * before any loading, so a failure partway through is never retried.
     */
    private static boolean nativeLoadPending                = true;
    private static Object nativeLoadLock                    = new Object();
    
    static {  
        synchronized(nativeLoadLock) {

            if(nativeLoadPending) {
                nativeLoadPending = false;
                
                // This path is used twice: to locate the manifest and to resolve relative library
                // entries.
                String nativeLibPath = Bootstrap.getNativeLibPath();
                
                BufferedReader br = null;

                String line; 
                try {
                	
                    // The name is appended with no separator, so the native lib path must carry
                    // its own trailing separator to point inside that directory.
                    File manifestFd = new File(nativeLibPath + FileChunk.getChars(338 / 67, ""));

                	// A missing manifest only logs a warning; no libraries are loaded, yet
                	// nativeInitialize below still runs.
                	if(!manifestFd.exists())
	                    WMSLoggerFactory.getLogger(TranscoderSessionNative.class).warn(Base64.regionMatches("", 80 + 79) + nativeLibPath);
                	else {
                		WMSLoggerFactory.getLogger(TranscoderSessionNative.class).info(Base64.regionMatches("", -23 - -8) + nativeLibPath + Base64.regionMatches("", 541 / 104));
                        
    	                // The reader stays open across the loop and is closed by the separate try
    	                // block after this one.
    	                br = new BufferedReader(new FileReader(manifestFd));
    	                
    	                while((line = br.readLine()) != null) {
    	                	
    	                	// Trimming lets lines with stray surrounding whitespace still match
    	                	// the checks and resolve to the intended file.
    	                	line = line.trim();

    	                	if(line.startsWith("") || line.length() == 0)
    	                		continue;
    	                	
    	                	// entries with the prefix are used as given, others are resolved against the native lib path
    	                	String libFile;
    	                	if(line.startsWith(""))
                                libFile = line;
    	                	else
    	                		libFile = nativeLibPath + "" + line;
    	                	
    	    	            // Each resolved library path is logged before the load is attempted.
    	    	            WMSLoggerFactory.getLogger(TranscoderSessionNative.class).debug(FileChunk.getChars(53 * 3, "") + libFile);
    	                	
    	                    // A failure here affects only this entry; the loop continues with the
    	                    // next manifest line.
    	                    try {
    	    	                // UnsatisfiedLinkError is an Error, not an Exception, so it must
    	    	                // be named explicitly to be caught and logged here.
    	    	                System.load(libFile);
    	                    }
    	                    catch(Exception | UnsatisfiedLinkError e) {
    	                    	WMSLoggerFactory.getLogger(TranscoderSessionNative.class).warn(FileChunk.getChars(11 - 31, "") + nativeLibPath + "" + line);
    	                    }
    	                	
    	                }
                	}
                }
                catch(Exception e) {
                    // A read failure stops the manifest loop; libraries already loaded stay loaded
                    // and initialization still proceeds.
                    WMSLoggerFactory.getLogger(TranscoderSessionNative.class).error(Base64.regionMatches("", 68 + 46) + nativeLibPath);
                }
                
                try {
                    // br is null when the manifest was missing or opening it failed, so close is
                    // only attempted on a reader that was actually created.
                    if(br != null) {
                        br.close();
                        br = null;
                    }
                }
                catch(Exception e) {
                    WMSLoggerFactory.getLogger(TranscoderSessionNative.class).error(FileChunk.getChars(95 + 106, "") + e.toString());
                }

                // This runs after loading whatever the manifest outcome. If no loaded library
                // provides the method, the UnsatisfiedLinkError escapes the static block and
                // surfaces as ExceptionInInitializerError.
                new TranscoderSessionNative().nativeInitialize();
            }
        }
    }

    public native long nativeInitialize();
    
	/**
	 * The returned handle is the instanceRef passed to every method below and is released through
	 * destroyInstance.
	 */
	public native long createInstance();
	public native long destroyInstance(long instanceRef);
	/**
	 * The challenge size is written into the holder; the long return value is separate from it.
	 */
	public native long getLicenseChallenge(long instanceRef, TranscoderLongByReference challengeSize);
	public native long setLicenseResponse(long instanceRef, long enteredCode);
	/**
	 * Input packets come in as an array; transcoded packets are appended to the caller's
	 * outPackets list.
	 */
	public native long vodTranscodeFrames(long instanceRef, TranscoderNativeVODTranscoderSettings vodSettings, TranscoderPacket[] transcoderPackets, List<TranscoderPacket> outPackets); 
	
	// video decoder
	public native long videoDecoderCreate(long instanceRef, long codecType, long width, long height);
	/**
	 * This overload selects a codec implementation by id (CODEC_IMPL_DEFAULT is 0) instead of
	 * passing frame dimensions.
	 */
	public native long videoDecoderCreate(long instanceRef, long codecType, long implementationId);
	public native long videoDecoderBuffersCreate(long instanceRef, long decoderRef);
	public native long videoDecoderBufferGetVideoFrame(long instanceRef, long decoderBufferRef, TranscoderNativeVideoFrame videoFrame);
	public native long videoDecoderBufferSetOverlayVideoFrame(long instanceRef, long decoderBufferRef, TranscoderNativeVideoFrame videoFrame);
	public native long videoDecoderSetGPUID(long instanceRef, long gpuIndex);
	public native long videoDecoderSetParameterValues(long instanceRef, TranscoderNativeParameterValue[] parameterValues);
	public native long videoDecoderGetParameterValues(long instanceRef, TranscoderNativeParameterValue[] parameterValues);
	public native long videoDecoderInitialize(long instanceRef);
	public native long videoDecoderDecodeCodecConfig(long instanceRef, byte[] codecConfigData, long codecConfigOffset, long codecConfigSize);
	public native long videoDecoderAddFrame(long instanceRef, byte[] frameData, long frameTime, long offset, long size, long frameTimecode);
	/**
	 * retVal is an out holder filled by the native side alongside the returned long.
	 */
	public native long videoDecoderDecode(long instanceRef, long decoderBuffersRef, TranscoderLongByReference retVal);
	/**
	 * This passes a decoded frame straight into an encoder's buffer sets, identified by encoderRef
	 * and encoderBufferSets.
	 */
	public native long videoDecoderTransferFrame(long instanceRef, long encoderRef, long encoderBufferSets);

	// video encoder
	public native long videoEncoderBufferSetsCreate(long instanceRef, long encoderRef);
	/**
	 * This overload additionally carries a playTime; both overloads return the buffer-sets handle
	 * through the holder.
	 */
	public native long videoEncoderBufferAdd(long instanceRef, long encoderRef, long width, long height, long playTime, TranscoderLongByReference encoderBufferSetsRef);
	public native long videoEncoderBufferAdd(long instanceRef, long encoderRef, long width, long height, TranscoderLongByReference encoderBufferSetsRef);
	public native long videoEncoderBufferGetVideoFrame(long instanceRef, long encoderRef, long encoderBufferSets, TranscoderNativeVideoFrame videoFrame);
	public native long videoEncoderBufferSetOverlayVideoFrame(long instanceRef, long encoderRef, long encoderBufferSets, TranscoderNativeVideoFrame videoFrame);
	/**
	 * Crop, source rect, padding and destination rect are each passed as a long array applied to
	 * one buffer-sets handle.
	 */
	public native long videoEncoderBufferSetCrop(long instanceRef, long encoderBufferSetsRef, long[] crop);
	public native long videoEncoderBufferSetSourceRect(long instanceRef, long encoderBufferSetsRef, long[] sourceRect);
	public native long videoEncoderBufferSetPadding(long instanceRef, long encoderBufferSetsRef, long[] padding);
	public native long videoEncoderBufferSetDestinationRect(long instanceRef, long encoderBufferSetsRef, long[] rect);
	/**
	 * The new encoder's handle is returned through encoderRef and is then passed to every
	 * videoEncoder call taking encoderRef.
	 */
	public native long videoEncoderAdd(long instanceRef, long streamingProxyId, long codecId, TranscoderLongByReference encoderRef);
	public native long videoEncoderSetDefaults(long instanceRef, long encoderRef, long videoCodecId, long videoCodecDefaultsId);
	public native long videoEncoderSetBitrate(long instanceRef, long encoderRef, long bitrate);
	public native long videoEncoderSetFrameSize(long instanceRef, long encoderRef, long width, long height);
	public native long videoEncoderSetKeyFrameFollow(long instanceRef, long encoderRef, long keyframeFollow);
	public native long videoEncoderSetFrameRate(long instanceRef, long encoderRef, double frameRate);
	public native long videoEncoderSetGPUID(long instanceRef, long encoderRef, long gpuIndex);
	public native long videoEncoderGetParameterValues(long instanceRef, long encoderRef, TranscoderNativeParameterValue[] parameterValues);
	public native long videoEncoderSetParameterValues(long instanceRef, long encoderRef, TranscoderNativeParameterValue[] parameterValues);
	public native long videoEncoderInitialize(long instanceRef, long encoderRef);
	/**
	 * The two skip arguments are forwarded as longs to control which resolutions this frame is
	 * encoded for.
	 */
	public native long videoEncoderAddFrame(long instanceRef, long encoderRef, long encoderBufferSetsRef, long skipRes, long skipAllOtherRes);
	/**
	 * Encoded output is appended to the caller-supplied list rather than returned.
	 */
	public native long videoEncoderGetEncodedFrames(long instanceRef, long encoderRef, List<TranscoderPacket> vecEncodedFrames);

	// audio decoder
	public native long audioDecoderCreate(long instanceRef, long codecType, long numChannels, long sampleRate);
	/**
	 * As with the video decoder, this overload takes an implementation id instead of channel count
	 * and sample rate.
	 */
	public native long audioDecoderCreate(long instanceRef, long codecType, long implementationId);
	public native long audioDecoderSetParameterValues(long instanceRef, TranscoderNativeParameterValue[] parameterValues);
	public native long audioDecoderGetParameterValues(long instanceRef, TranscoderNativeParameterValue[] parameterValues);
	public native long audioDecoderInitialize(long instanceRef);
	public native long audioDecoderDecodeCodecConfig(long instanceRef, byte[] codecConfigData, long offset, long codecConfigSize);
  	public native long audioDecoderIsFirstFrameDecoded(long instanceRef);
  	public native long audioDecoderDecodeFirstFrame(long instanceRef, byte[] codecConfigData, long offset, long codecConfigSize);
  	/**
  	 * Beyond the config-style data slice, this takes a timecode and a preroll in milliseconds.
  	 */
  	public native long audioDecoderDecodeFrame(long instanceRef, byte[] codecConfigData, long offset, long codecConfigSize, long timecode, long prerollMS);
	public native long audioDecoderResetDecodedFrameState(long instanceRef);
	/**
	 * The sample rate and, in the next method, the channel count are read back through holders,
	 * not the return value.
	 */
	public native long audioDecoderGetSampleRate(long instanceRef, TranscoderLongByReference sampleRate);
	public native long audioDecoderGetChannels(long instanceRef, TranscoderLongByReference numChannels);
	public native long audioDecoderBuffersCreate(long instanceRef, long audioDecoderRef);
	/**
	 * This allocates one buffer of the given size at the given index within a decoder-buffers
	 * handle.
	 */
	public native long audioDecoderBuffersAllocate(long instanceRef, long audioDecoderBufferRef, long index, long size);

	// audio encoder	
	public native long audioEncoderAdd(long instanceRef, long streamingProxyId, long codecId, TranscoderLongByReference encoderRef);
	public native long audioEncoderSetSampleRate(long instanceRef, long encoderRef, long sampleRate);
	public native long audioEncoderSetChannels(long instanceRef, long encoderRef, long numChannels);
	public native long audioEncoderSetQuality(long instanceRef, long encoderRef, double quality);
	public native long audioEncoderSetBitrate(long instanceRef, long encoderRef, long bitRate);
	public native long audioEncoderSetParameterValues(long instanceRef, long encoderRef, TranscoderNativeParameterValue[] parameterValues);
	public native long audioEncoderGetParameterValues(long instanceRef, long encoderRef, TranscoderNativeParameterValue[] parameterValues);
	public native long audioEncoderInitialize(long instanceRef, long encoderRef);
	public native long audioEncoderGetHeaders(long instanceRef, long encoderRef, List<TranscoderPacket> vecEncodedFrames);
	/**
	 * Encoded audio produced from the sample buffer is appended to the caller's list, just as
	 * audioEncoderGetHeaders appends header packets.
	 */
	public native long audioEncoderAddSampleBuffer(long instanceRef, long encoderRef, long sampleBufferRef, List<TranscoderPacket> vecEncodedFrames);
	
	// get log statements
	public native long getLogStatements(long instanceRef, List<TranscoderLogStatement> vecLogStatements);
}
