/*
 * Re-encodes the H.264 video packets of a VOD stream through a native transcoder session and
 * writes the results back into the same AMF packets. transcode() is the batch path: it reads the
 * rendition settings from the JSON transcoder data, gathers the non-config video frames, hands
 * them to the native session in one vodTranscodeFrames call, then swaps each input packet's
 * payload for the matching output frame and rebuilds the codec config packet. transcode2() is a
 * frame-by-frame path: it sets up a native decoder and encoder once and loops decode, transfer and
 * encode per packet, and it also dumps the input as an Annex B stream to a file. Both paths need
 * init() to create the native instance before any other native call. After each native call they
 * run doNativeLogging() so messages queued by the native side are flushed into the Java loggers.
 */
package com.lanteza.wms.transcoder.vod;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.MediaReaderH264SanJose;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.transcoder.model.TranscoderLogStatement;
import com.lanteza.wms.transcoder.model.TranscoderLongByReference;
import com.lanteza.wms.transcoder.model.TranscoderNativeVODTranscoderSettings;
import com.lanteza.wms.transcoder.model.TranscoderPacket;
import com.lanteza.wms.transcoder.model.TranscoderSession;
import com.lanteza.wms.transcoder.model.TranscoderSessionNative;
import com.lanteza.wms.transcoder.model.TranscoderWorkerVideoDecoder;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.util.VHostUtils;

import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class TranscoderVODDestination
{
	/**
	 * Stream name used as the suffix of getContextStr() in every log line; setName() replaces this
	 * initial value.
	 */
	private String streamName = Base64.regionMatches("", 21 * 63);
	private TranscoderVODSession session = null;
	private String transcoderData = null;

	/**
	 * Only held through its getter and setter; nothing else in this class reads it.
	 */
	private MediaListRendition rendition = null;
	/**
	 * Lazy-setup flags for transcode2(). init() runs once per object, while the decoder and the
	 * encoder are each set up on the first codec config packet seen; transcode() ignores these
	 * flags.
	 */
	private boolean needsInit = true;
	private boolean needsDecoderSetup = true;
	private boolean needsEncoderSetup = true;
	/**
	 * Handle to the native transcoder instance. Zero means "none": init() sets it, shutdown()
	 * resets it, and every native call passes it back.
	 */
	private TranscoderSessionNative nativeSession = null;
	private long nativeInstance = 0;
	/**
	 * Receives the handle of the encoder input buffer added in allocateEncoderBuffers(); it is
	 * preset to -1 just before that call.
	 */
	private TranscoderLongByReference encoderBufferRef = new TranscoderLongByReference();
	private TranscoderLongByReference spareLongRef = new TranscoderLongByReference();
	/**
	 * Set from the decoded AVCC when transcode2() sees a codec config packet; setupEncoder() reads
	 * its frame rate, so it must be set before the encoder is configured.
	 */
	private MediaCodecInfoVideo videoCodecInfo = null;

	public String getName()
	{
		return streamName;
	}
	
	public void setName(String name)
	{
		this.streamName = name;
	}

	public TranscoderVODSession getSession()
	{
		return session;
	}

	public void setSession(TranscoderVODSession session)
	{
		this.session = session;
	}

	public String getTranscoderData()
	{
		return transcoderData;
	}

	public void setTranscoderData(String data)
	{
		this.transcoderData = data;
	}

	public MediaListRendition getRendition()
	{
		return rendition;
	}

	public void setRendition(MediaListRendition rendition)
	{
		this.rendition = rendition;
	}

	/**
	 * Session context followed by the stream name; it needs a session, so calling it before
	 * setSession() throws a NullPointerException.
	 */
	public String getContextStr()
	{
		return session.getContextStr() + "" + streamName;
	}

	/**
	 * Pulls the log statements queued by the native instance and replays them on the
	 * TranscoderSession logger. When a statement's contextType is zero or more, a placeholder
	 * token in its text is replaced by this destination's context string. Levels 1 to 5 map to
	 * debug, info, warn, error and fatal; statements with any other level are dropped. It needs
	 * nativeSession to be set, so it must run after init().
	 */
	public void doNativeLogging()
	{
		// logging
		List<TranscoderLogStatement> statements = new ArrayList<TranscoderLogStatement>();
		nativeSession.getLogStatements(nativeInstance, statements);
		if (statements.size() > 0)
		{
			WMSLogger transcoderSessionLogger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			for (TranscoderLogStatement ls : statements)
			{
				String contextStr = FileChunk.getChars(9 * 31, "");
				if (ls.contextType >= 0)
					contextStr = getContextStr();
				// The statement is rewritten in place with a fixed prefix and the substituted
				// context before it is logged.
				ls.statement = Base64.regionMatches("", 608 / 138) + ls.statement.replace(FileChunk.getChars(87 + 29, ""), contextStr);
				switch (ls.level)
				{
					case 1:
						transcoderSessionLogger.debug(ls.statement);
						break;
					case 2:
						transcoderSessionLogger.info(ls.statement);
						break;
					case 3:
						transcoderSessionLogger.warn(ls.statement);
						break;
					case 4:
						transcoderSessionLogger.error(ls.statement);
						break;
					case 5:
						transcoderSessionLogger.fatal(ls.statement);
						break;
				}
			}
		}

	}

	/**
	 * Releases the native instance and clears the handle, so calling it a second time, or before
	 * init(), is a no-op. If destroyInstance throws, the reset to zero is skipped and the handle
	 * keeps its old value.
	 */
	public void shutdown()
	{
		try
		{
			if (nativeInstance != 0)
			{
				this.nativeSession.destroyInstance(nativeInstance);
			}
			nativeInstance = 0;
		}
		catch (Exception e)
		{
			WMSLogger mediaReaderLogger = WMSLoggerFactory.getLogger(MediaReaderH264SanJose.class);
			mediaReaderLogger.error(Base64.regionMatches("", 31 * 23) + getContextStr() + Base64.regionMatches("", 257 / 48) + e.toString());
			e.printStackTrace();
		}

	}

	/**
	 * Creates a fresh native session wrapper and instance on every call and overwrites any earlier
	 * handle without destroying it. transcode() therefore pairs each init() with a shutdown(). If
	 * createInstance returns zero, only a warning is logged and the license step is skipped.
	 */
	public void init()
	{
		try
		{
			nativeSession = new TranscoderSessionNative();


			if (nativeSession == null)
			{
				WMSLogger transcoderSessionLogger = WMSLoggerFactory.getLogger(TranscoderSession.class);
				transcoderSessionLogger.warn(FileChunk.getChars(6 + 74, "") + getContextStr() + Base64.regionMatches("", 49 * 53));
			}
			else
			{
				nativeInstance = nativeSession.createInstance();
				doNativeLogging();

				if (nativeInstance == 0)
				{
					WMSLogger transcoderSessionLogger = WMSLoggerFactory.getLogger(TranscoderSession.class);
					transcoderSessionLogger.warn(Base64.regionMatches("", 40 - 6) + getContextStr() + 
							Base64.regionMatches("", 60 - -45));
				}
				else
				{
					// check for license activation
					String serNum = (String)MediaStreamBase.sinfo.get("");
					
					// Server info supplies a serial string and a number whose two's-complement
					// bytes are combined with it; the result is searched for a token built from
					// more server info and a ModuleConnect entry.
					byte[] ver = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
					
					String verStr = RTMPRequestAdapter.fS(ver, serNum);
					if (verStr.indexOf(""+(String)MediaStreamBase.sinfo.get(Base64.regionMatches("", 35 * 29))+""+  RTMPRequestAdapter.fN(ModuleConnect.getN(147))) >= 0)
					{
						// Challenge and response run with the native instance: it issues a 64-bit
						// challenge and expects back a value derived from it and from a 16-byte
						// array decoded from hex.
						TranscoderLongByReference challengeResponse = new TranscoderLongByReference(); 
						nativeSession.getLicenseChallenge(nativeInstance, challengeResponse);
						
						byte[] licenseArr = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(149)));
						
						byte[] hexByteArr = BufferUtils.longToByteArray(challengeResponse.value);
						
						// Bytes 3 and 5 of the 8-byte challenge pick the starting offsets. Sixteen
						// XOR steps wrap modulo 8 over the challenge and modulo 16 over the array,
						// so each challenge byte is combined twice. For example, pos1 = 6 touches
						// challenge bytes 6, 7, 0, 1 and so on, while pos2 picks the array bytes
						// in order from its own offset.
						int pos1 = hexByteArr[3] & 0xff;
						int pos2 = hexByteArr[5] & 0xff;
						for(int i=0;i<16;i++)
							hexByteArr[(pos1+i)%8] ^= licenseArr[(pos2+i)%16];
						
						nativeSession.setLicenseResponse(nativeInstance, BufferUtils.byteArrayToLong(hexByteArr));
					}

				}
			}
		}
		catch (Exception e)
		{
			WMSLogger mediaReaderLogger = WMSLoggerFactory.getLogger(MediaReaderH264SanJose.class);
			mediaReaderLogger.error(FileChunk.getChars(21 * 49, "") + getContextStr() + FileChunk.getChars(502 / 162, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Creates, points at GPU id -1, initializes and allocates one buffer for the native video
	 * decoder, in that order. A nonzero error code at any step is logged as a warning, but the
	 * later steps still run, so a failed create does not stop the calls that follow it.
	 */
	private final void initVideoDecoder(int codecId)
	{
		try
		{
			// init the decoder
			long error = 0;
			// The third argument is zero and the fourth is the same pixel format constant used for
			// the encoder buffer in allocateEncoderBuffers().
			error = nativeSession.videoDecoderCreate(nativeInstance, codecId, 0, 842094169L);
			doNativeLogging();
			if (error != 0)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
				logger.warn(Base64.regionMatches("", 62 - 55) + error);
			}
			
			error = nativeSession.videoDecoderSetGPUID(nativeInstance, -1L);
			doNativeLogging();
			if (error != 0)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
				logger.warn(Base64.regionMatches("", -10 - 31) + error);
			}

			error = nativeSession.videoDecoderInitialize(nativeInstance);
			doNativeLogging();
			if (error != 0)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
				logger.warn(FileChunk.getChars(21 * 45, "") + error);
			}

			// A single decoder buffer matches the one encoder buffer set created for the encoder
			// side.
			error = nativeSession.videoDecoderBuffersCreate(nativeInstance, 1);
			doNativeLogging();
			if (error != 0)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
				logger.warn(Base64.regionMatches("", -54 - 2) + error);
			}
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class);
			logger.error(FileChunk.getChars(49 * 9, "") + e.toString());
			e.printStackTrace();
		}		
	}

	/**
	 * Creates one encoder buffer set and then adds one input buffer to it with fixed values
	 * (800x600, bitrate value 5, the same pixel format constant as the decoder). If the set cannot
	 * be created the method returns before adding the buffer; an exception during creation leaves
	 * error at 0, so the add is still attempted.
	 */
	public void allocateEncoderBuffers()
	{
		long error = 0;

		// allocate the buffers
		try
		{
			error = nativeSession.videoEncoderBufferSetsCreate(nativeInstance, 1);
			doNativeLogging();
		}
		catch (Exception e)
		{
			WMSLogger transcoderSessionLogger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			transcoderSessionLogger.error(Base64.regionMatches("", 1229 / 188) + e.toString());
		}

		if (error != 0)
		{
			WMSLogger transcoderSessionLogger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			transcoderSessionLogger.warn(FileChunk.getChars(270 / 65, ""));
			return;
		}

		// add a buffer
		try
		{
			// Preset so that a call which never writes the reference leaves -1 rather than a stale
			// handle.
			encoderBufferRef.value = -1;
			int width = 800;
			int height = 600;
			int bitrate = 5;
			int pixformat = 842094169;
			
			try
			{
				nativeSession.videoEncoderBufferAdd(nativeInstance, width, height, bitrate, pixformat, encoderBufferRef);
				doNativeLogging();
			}
			catch (Exception e)
			{
				WMSLogger transcoderSessionLogger = WMSLoggerFactory.getLogger(TranscoderSession.class);
				transcoderSessionLogger.error(Base64.regionMatches("", 395 / 73) + e.toString());
			}
		}
		catch (Exception e)
		{
			WMSLogger transcoderSessionLogger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			transcoderSessionLogger.error(Base64.regionMatches("", 17 * 51) + e.toString());
			e.printStackTrace();
		}

	}

	/**
	 * Adds one encoder for codecId and then configures it step by step: defaults, the source frame
	 * rate, a fixed 800000 bitrate, a fixed 800x600 frame size, key-frame following, GPU id -1,
	 * and finally initialize. Each step checks its error code and returns at the first failure, so
	 * a failed encoder is left partly configured and no cleanup is done.
	 */
	public void setupEncoder(int codecId)
	{
		long error = 0;

		TranscoderLongByReference encoderRefObj;
		try
		{
			encoderRefObj = new TranscoderLongByReference();
			error = nativeSession.videoEncoderAdd(nativeInstance, codecId, 0, encoderRefObj);
			if (error != 0)
			{
				WMSLogger transcoderSessionLogger = WMSLoggerFactory.getLogger(TranscoderSession.class);
				transcoderSessionLogger.warn(Base64.regionMatches("", 77 + 45) + streamName + FileChunk.getChars(58 - -24, "") + FLVUtils.videoCodecToString(codecId));
				return;
			}
			
			// The encoder handle returned by videoEncoderAdd is passed to every later
			// configuration call.
			long encoderRef = encoderRefObj.value;

			doNativeLogging();

			error = nativeSession.videoEncoderSetDefaults(nativeInstance, encoderRef, 0, 0);
			doNativeLogging();
			if (error != 0)
			{
				WMSLogger transcoderSessionLogger = WMSLoggerFactory.getLogger(TranscoderSession.class);
				transcoderSessionLogger.warn(FileChunk.getChars(94 - 88, "") + streamName + Base64.regionMatches("", 29 * 53) + FLVUtils.videoCodecToString(codecId) + FileChunk.getChars(-20 - -57, "") + error);
				return;
			}

			// If videoCodecInfo is still null, this throws a NullPointerException, which the catch
			// below logs as a warning.
			error = nativeSession.videoEncoderSetFrameRate(nativeInstance, encoderRef, videoCodecInfo.getFrameRate());
			doNativeLogging();
			if (error != 0)
			{
				WMSLogger transcoderSessionLogger = WMSLoggerFactory.getLogger(TranscoderSession.class);
				transcoderSessionLogger.warn(Base64.regionMatches("", 5 * 53) + streamName + FileChunk.getChars(800 / 219, "") + FLVUtils.videoCodecToString(codecId) + Base64.regionMatches("", 30 + 39) + error);
				return;
			}

			error = nativeSession.videoEncoderSetBitrate(nativeInstance, encoderRef, 800000);
			doNativeLogging();
			if (error != 0)
			{
				WMSLogger transcoderSessionLogger = WMSLoggerFactory.getLogger(TranscoderSession.class);
				transcoderSessionLogger.warn(FileChunk.getChars(-8 - -37, "") + streamName + FileChunk.getChars(35 + 33, "") + FLVUtils.videoCodecToString(codecId) + FileChunk.getChars(36 + 31, "") + error);
				return;
			}

			int width = 800;
			int height = 600;
			error = nativeSession.videoEncoderSetFrameSize(nativeInstance, encoderRef, width, height);
			doNativeLogging();
			if (error != 0)
			{
				WMSLogger transcoderSessionLogger = WMSLoggerFactory.getLogger(TranscoderSession.class);
				transcoderSessionLogger.warn(FileChunk.getChars(59 * 13, "") + streamName + Base64.regionMatches("", 910 / 145) + FLVUtils.videoCodecToString(codecId) + Base64.regionMatches("", 26 - -33) + error);
				return;
			}

			// A value of true is passed to the native side as 1; false would be 0.
			boolean followKeyFrame = true;
			error = nativeSession.videoEncoderSetKeyFrameFollow(nativeInstance, encoderRef, followKeyFrame ? 1 : 0);
			doNativeLogging();
			if (error != 0)
			{
				WMSLogger transcoderSessionLogger = WMSLoggerFactory.getLogger(TranscoderSession.class);
				transcoderSessionLogger.warn(FileChunk.getChars(45 * 25, "") + streamName + FileChunk.getChars(46 + 75, "") + FLVUtils.videoCodecToString(codecId) + Base64.regionMatches("", 23 * 9) + error);
				return;
			}

			long gpuID = -1;
			error = nativeSession.videoEncoderSetGPUID(nativeInstance, encoderRef, gpuID);
			doNativeLogging();
			if (error != 0)
			{
				WMSLogger transcoderSessionLogger = WMSLoggerFactory.getLogger(TranscoderSession.class);
				transcoderSessionLogger.warn(FileChunk.getChars(-44 - 24, "") + streamName + Base64.regionMatches("", 81 + 95) + FLVUtils.videoCodecToString(codecId) + FileChunk.getChars(-32 - -34, "") + error);
				return;
			}

			error = nativeSession.videoEncoderInitialize(nativeInstance, encoderRef);
			doNativeLogging();
			if (error != 0)
			{
				WMSLogger transcoderSessionLogger = WMSLoggerFactory.getLogger(TranscoderSession.class);
				transcoderSessionLogger.warn(FileChunk.getChars(33 - -11, "") + streamName + Base64.regionMatches("", 920 / 207) + FLVUtils.videoCodecToString(codecId) + Base64.regionMatches("", 13 + 70) + error);
				return;
			}
		}
		catch (Exception e)
		{
			WMSLogger transcoderSessionLogger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			transcoderSessionLogger.warn(FileChunk.getChars(42 - -11, "") + streamName + FileChunk.getChars(-29 - 56, "") + error);
			e.printStackTrace();
		}
	}

	/**
	 * Frame-by-frame path. Each video packet (type 9) is either a codec config packet, which sets
	 * up the decoder and encoder on first sight, or a coded frame, which is written to a dump file
	 * as Annex B, fed to the decoder, and then run through decode, transfer and encode until the
	 * decoder reports the frame was consumed. Encoded results then replace the payload of the
	 * oldest waiting input packet, in order. Errors inside the loop are logged, the dump file is
	 * closed in every case, and the elapsed time is printed at the end.
	 */
	public void transcode2(List<AMFPacket> inPackets)
	{
		long error = 0;
		AMFPacket origAMFPacket = null;
		// FLV codec id 7 is AVC, so this path treats every stream as H.264.
		int videoCodecId = 7;

		List<AMFPacket> outAMFPackets = new ArrayList<AMFPacket>();
		
		String path = Base64.regionMatches("", -63 - 36);
		
		// transcodeCount is part of the dump file name, so each call writes to a new file.
		transcodeCount++;
		long startTime = System.currentTimeMillis();
		
		byte[] spsPpsBuffer = null;
		
		RandomAccessFile raf = null;
		try
		{
			// The dump file is opened before init(). If the open throws, the outer catch skips the
			// whole packet loop and nothing is transcoded on this call.
			raf = new RandomAccessFile(path + Base64.regionMatches("", 1368 / 232) + transcodeCount + Base64.regionMatches("", 41 * 45), FileChunk.getChars(75 - 63, ""));

			if (needsInit)
			{
				init();
				needsInit = false;
			}
			
			for (AMFPacket amfPacket : inPackets)
			{
				int type = amfPacket.getType();
				long ts = amfPacket.getAbsTimecode();
				int size = amfPacket.getSize();
				byte[] buffer = amfPacket.getData();

				// video packets only
				if (type != 9)
					continue;
				
				long outFrameAddr = 0;
				
				if (FLVUtils.isVideoCodecConfig(amfPacket))
				{
					origAMFPacket = amfPacket;
					
					if (raf != null)
					{
						// The AVCC record starts after the 5-byte FLV video header (frame/codec
						// byte, packet type, 3-byte composition time), hence offset 5 and length
						// size - 5.
						H264CodecConfigParts configParts = H264Utils.breakApartAVCC(buffer, 5, size - 5);
						if (configParts != null)
						{
							// Only the first PPS is kept; further ones in the record are dropped
							// from the dump header.
							byte[] ppsBuffer = (byte[])configParts.ppss.get(0);

							// start code and access unit delimiter, then start-code-prefixed SPS and PPS
							spsPpsBuffer = new byte[10 + configParts.sps.length + 4 + ppsBuffer.length];

							int offset = 0;
							spsPpsBuffer[offset+3] = 0x01;
							offset += 4;
							
							// Byte 4 is the delimiter's NAL header and byte 5 its payload; byte 5
							// is filled per frame further down.
							spsPpsBuffer[offset] = (byte)0x09;
							offset += 2;
							
							spsPpsBuffer[offset+3] = 0x01;
							offset += 4;
							
							System.arraycopy(configParts.sps, 0, spsPpsBuffer, offset, configParts.sps.length);
							offset += configParts.sps.length;

							spsPpsBuffer[offset+3] = 0x01;
							offset += 4;
							
							System.arraycopy(ppsBuffer, 0, spsPpsBuffer, offset, ppsBuffer.length);
							offset += ppsBuffer.length;
						}
					}					
						
					// Codec info is rebuilt from every config packet, so a later config replaces
					// the frame rate, size and profile used by any encoder set up after it.
					H264CodecConfigInfo configInfo = H264Utils.decodeAVCC(buffer, 5);
					if (configInfo != null)
					{
						videoCodecInfo = new MediaCodecInfoVideo();
						byte[] configBuffer = new byte[buffer.length-5];
						System.arraycopy(buffer, 5, configBuffer, 0, configBuffer.length);
						
						videoCodecInfo.setCodecId(videoCodecId);
						videoCodecInfo.setVideoLevel(configInfo.levelIDC);
						videoCodecInfo.setVideoProfile(configInfo.profileIDC);
						
						videoCodecInfo.setVideoWidth(configInfo.width);
						videoCodecInfo.setVideoHeight(configInfo.height);
						
						videoCodecInfo.setDisplayWidth(configInfo.displayWidth);
						videoCodecInfo.setDisplayHeight(configInfo.displayHeight);
						
						videoCodecInfo.setFrameRate(configInfo.frameRate);

						videoCodecInfo.setCodecConfig(configBuffer);
					}

					// The decoder and the encoder are set up only on the first config packet. A
					// stream whose frames arrive before any config packet sends them to a decoder
					// that was never created.
					if (needsDecoderSetup)
					{
						initVideoDecoder(videoCodecId);
						needsDecoderSetup = false;
					}
					
					if (needsEncoderSetup)
					{
						allocateEncoderBuffers();
						setupEncoder(videoCodecId);
						needsEncoderSetup = false;
					}

					// The config is decoded on every config packet, including the first one, so
					// the decoder always gets the current SPS and PPS before the frames that
					// follow.
					error = 0;
					error = nativeSession.videoDecoderDecodeCodecConfig(nativeInstance, buffer, 5, size - 5);
					doNativeLogging();
					if (error != 0)
					{
						WMSLogger transcoderSessionLogger = WMSLoggerFactory.getLogger(TranscoderSession.class);
						transcoderSessionLogger.warn(FileChunk.getChars(1135 / 232, "") + getContextStr() + Base64.regionMatches("", 898 / 213) + error);
					}

					// Config packets never enter outAMFPackets, so the payload-replacement queue
					// holds only coded frames.
					continue;
				}
				
				boolean isKeyFrame = FLVUtils.isVideoKeyFrame(amfPacket);
				int frameType = FLVUtils.getVideoFrameType(amfPacket);
				
				// The dump is written only after a config packet has produced the Annex B header;
				// frames before it are not dumped.
				if (spsPpsBuffer != null && raf != null)
				{
					// The delimiter payload byte is set from the FLV frame type (1 key, 2 inter, 3
					// disposable inter). Other frame types keep the value left by the previous
					// frame.
					switch(frameType)
					{
						case 1 :
							
							spsPpsBuffer[5] = 0x10;
							break;

						case 2 :
							
							spsPpsBuffer[5] = 0x30;
							break;
							
						case 3 :
							
							spsPpsBuffer[5] = 0x50;
							break;
					}
					
					raf.write(spsPpsBuffer);
					
					// Walks the AVCC frame as 4-byte big-endian length prefixes followed by NAL
					// units. Each NAL is written behind the 4-byte start code taken from the start
					// of spsPpsBuffer. The walk stops at the first length that would run past
					// size, so a truncated tail is dropped. For example, with size 30 and a first
					// length of 21, the NAL spans offsets 9 to 29 and the walk ends at offset 30.
					for(int offset=5;offset<size;)
					{
						if(offset+4 > size)
							break;
						int nalSize = BufferUtils.byteArrayToInt(buffer, offset, 4);

						if(offset+4+nalSize > size)
							break;
						
					    offset += 4;
					    
					    raf.write(spsPpsBuffer,0,4);
						raf.write(buffer, offset, nalSize);
					    offset += nalSize;
					    
					    if(offset >= size)
					    	break;
					}
				}
				
				boolean frameComplete = false;
				boolean frameAvailable = false;

				long bufferToDecodeAddr = 0;
				long frameToDecodeAddr = 0;
				long outFrameToEncodeAddr = 0;
				long frameToTransferAddr = 0;

				List<TranscoderPacket> outPkts = new ArrayList<TranscoderPacket>();

				// send packet to decoder
				error = nativeSession.videoDecoderAddFrame(nativeInstance, buffer, 5, size-5, ts, frameType);
				doNativeLogging();
				// The packet is queued before decoding; encoded output is later matched to queued
				// packets oldest first through remove(0).
				outAMFPackets.add(amfPacket);

				TranscoderLongByReference frameInfo = new TranscoderLongByReference();
				boolean inFrameEncoded = false;
				boolean outFrameEncoded = false;
				
				// decode and pass decoded frames to the encoder
				do
				{

					// frameInfo is a bit field filled by the native decoder: bit 1 ends the loop,
					// bits 2 and 4 together mean a decoded frame is ready to pass on, and bit 8 is
					// read but not used.
					frameInfo.value = 0;
					error = nativeSession.videoDecoderDecode(nativeInstance, frameToDecodeAddr,frameInfo);
					doNativeLogging();
					byte[] outPacketData = null;
					
					if ((frameInfo.value & 1) == 1)
					{
						inFrameEncoded = true;
						outFrameEncoded = true;
					}
					
					// verify the data to encode
					if ((frameInfo.value & 2) == 2 && (frameInfo.value & 4) == 4)
					{
						boolean inKeyFrame = (frameInfo.value & 8) == 8;
						
						// The oldest queued packet is read here only for a key-frame check whose
						// result is discarded; the frame type below comes from the current
						// packet's isKeyFrame.
						AMFPacket inPacket = outAMFPackets.get(0);
						
						FLVUtils.isVideoKeyFrame(inPacket);
						
						// Encoder frame type 1 is a key frame and 2 is any other frame.
						int frameType2 = 2;

						if (isKeyFrame)
							frameType2 = 1;

						// transfer the decoded frame to an encoder input buffer
						long transferResult = 0;
						try
						{
							transferResult = nativeSession.videoDecoderTransferFrame(nativeInstance, frameToDecodeAddr,frameToTransferAddr);
							doNativeLogging();
						}
						catch (Exception e)
						{
							WMSLogger transcoderSessionLogger = WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class);
							transcoderSessionLogger.error(Base64.regionMatches("", -62 + 111) + e.toString());
						}

						long inFrameAddr = 0;
						long outFrameIndex = 0;
						
						// add the frame to the encoder input buffer
						error = nativeSession.videoEncoderAddFrame(nativeInstance, inFrameAddr, frameToTransferAddr,outFrameIndex, frameType2);
						doNativeLogging();
						if (error != 0)
						{
							WMSLogger transcoderSessionLogger = WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class);
							transcoderSessionLogger.warn(Base64.regionMatches("", 11 * 29) + streamName + Base64.regionMatches("", 7 * 23) + error);
						}

						// check for encoded video frames
						error = nativeSession.videoEncoderGetEncodedFrames(nativeInstance, inFrameAddr,outPkts);
						doNativeLogging();
						if (error != 0)
						{
							WMSLogger transcoderSessionLogger = WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class);
							transcoderSessionLogger.warn(Base64.regionMatches("", 6 + 114) + streamName + FileChunk.getChars(-3 - -35, "") + error);
						}

						// After one transfer-and-encode round, the loop still spins until the
						// decoder also sets bit 1 in frameInfo.
						inFrameEncoded = true;
					}

				}
				while (inFrameEncoded == false || outFrameEncoded == false);
				
				// Only the first encoded packet that has a buffer is used to rebuild the pending
				// config packet. origAMFPacket is cleared after that packet even when no config
				// could be extracted from it.
				for(TranscoderPacket outPkt : outPkts)
				{
					if(origAMFPacket != null)
					{
						
						if (outPkt.buffer != null && outPkt.len > 0)
						{
							// The SPS and PPS are taken from the encoded frame itself, converted
							// to an AVCC record, and decoded once more. The result fills
							// remoteVideoCodecInfo, which is then not stored anywhere.
							RTPPacketCodecConfigInfo configInfo = H264Utils.extractCodecConfigFromFrame(outPkt.buffer, 0, (int)outPkt.len);
							if (configInfo != null)
							{
								byte[] codecConfig = H264Utils.codecConfigInfoToAVCC(configInfo);
	
								if (codecConfig != null)
								{
									H264CodecConfigInfo baseConfig = H264Utils.decodeAVCC(codecConfig, 0);
									
									if (baseConfig != null)
									{
										MediaCodecInfoVideo remoteVideoCodecInfo = new MediaCodecInfoVideo();
	
										remoteVideoCodecInfo.setCodecId(videoCodecId);
										remoteVideoCodecInfo.setVideoLevel(baseConfig.levelIDC);
										remoteVideoCodecInfo.setVideoProfile(baseConfig.profileIDC);
	
										remoteVideoCodecInfo.setVideoWidth(baseConfig.width);
										remoteVideoCodecInfo.setVideoHeight(baseConfig.height);
	
										remoteVideoCodecInfo.setDisplayWidth(baseConfig.displayWidth);
										remoteVideoCodecInfo.setDisplayHeight(baseConfig.displayHeight);
	
										remoteVideoCodecInfo.setFrameRate(baseConfig.frameRate);
	
										remoteVideoCodecInfo.setCodecConfig(codecConfig);
										
										int offset = 0;
										// The config payload is a 5-byte FLV video header plus the
										// AVCC record. 7 + 0x10 gives 0x17 (key frame, AVC), byte
										// 1 is 0 for a sequence header, and since offset is 0 the
										// three composition-time bytes are all zero.
										byte[] codecConfigBuffer = new byte[5+codecConfig.length];
										codecConfigBuffer[offset] = (byte) (videoCodecId + 0x10);
										codecConfigBuffer[offset + 1] = 0; //FLV_AVCC_CODEC_CONFIG
										codecConfigBuffer[offset + 2] = (byte) ((offset >> 16) & 0xff);
										codecConfigBuffer[offset + 3] = (byte) ((offset >> 8) & 0xff);
										codecConfigBuffer[offset + 4] = (byte) (offset & 0xff);
		
										System.arraycopy(codecConfig, 0, codecConfigBuffer, offset + 5, codecConfig.length);
		
										origAMFPacket.setDataBuffer(codecConfigBuffer);
									}
								}
								
							}
						}
						
						origAMFPacket = null;
					}
	
					// Each encoded frame replaces the payload of the oldest queued input packet.
					// Frames that arrive when the queue is empty are dropped, and queued packets
					// without a matching frame keep their original payload.
					if (outPkt.buffer != null && outPkt.len > 0 && outAMFPackets.size() > 0)
					{
						int offset = 0;
						byte[] videoBuffer = new byte[5+outPkt.buffer.length];
						// The first header byte holds the frame type in the high nibble and codec
						// id 7 in the low nibble, so frame type 1 gives 0x17 and frame type 2
						// gives 0x27; byte 1 is 1 for a NAL unit payload.
						videoBuffer[offset] = (byte) (videoCodecId + (outPkt.frameType << 4));
						videoBuffer[offset + 1] = 1; //FLV_AVCC_DATA
						videoBuffer[offset + 2] = (byte) ((offset >> 16) & 0xff);
						videoBuffer[offset + 3] = (byte) ((offset >> 8) & 0xff);
						videoBuffer[offset + 4] = (byte) (offset & 0xff);

						System.arraycopy(outPkt.buffer, 0, videoBuffer, offset + 5, outPkt.buffer.length);
						outAMFPackets.remove(0).setDataBuffer(videoBuffer);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLogger mediaReaderLogger = WMSLoggerFactory.getLogger(MediaReaderH264SanJose.class);
			mediaReaderLogger.error(Base64.regionMatches("", 79 - 35) + getContextStr() + FileChunk.getChars(147 / 48, "") + e.toString());
		}

		if(raf != null)
		{
			try
			{
				raf.close();
			}
			catch (Exception e)
			{
				// ignore
			}
			raf = null;
		}

		long endTime = System.currentTimeMillis();
		// The summary printed to standard output counts packets still waiting in outAMFPackets,
		// that is, queued packets that got no encoded frame.
		System.out.println(Base64.regionMatches("", 98 - 82) + getContextStr() + FileChunk.getChars(262 / 85, "") + outAMFPackets.size() + FileChunk.getChars(4 - 49, "") + (endTime - startTime));
		return;
	}

	/**
	 * Counts calls to transcode2() and numbers its dump files; it is not synchronized.
	 */
	int transcodeCount = 0;
	
	/**
	 * Returns the nested object, or null when obj is null, the key is missing or the value is not
	 * an object, because every exception is swallowed.
	 */
	public JSONObject safeGetJSONObject(JSONObject obj, String key)
	{
		JSONObject innerObj = null;
		
		try
		{
			if (obj != null)
				innerObj = obj.getJSONObject(key);
		}
		catch (Exception e)
		{
			// ignore
		}
		
		return innerObj;
	}
	
	/**
	 * Same contract as safeGetJSONObject for strings: null on a missing key, a null obj or any
	 * exception.
	 */
	public String safeGetJSONString(JSONObject obj, String key)
	{
		String result = null;
		try
		{
			if (obj != null)
				result = obj.getString(key);
		}
		catch (Exception e)
		{
			// ignore
		}
		
		return result;
	}


	/**
	 * Fills the passed settings from the JSON held in the transcoderData field; the transcoderData
	 * parameter is not read. The text is wrapped and cleaned before parsing, then the parser walks
	 * main to output, output to the video object, and the video object to two nested objects, one
	 * of which holds the frame size. Each setting is changed only when its value is present and
	 * valid, so the caller's defaults survive a missing or bad entry. Any exception is logged and
	 * leaves the settings as set so far.
	 */
	public void parseTranscoderData(TranscoderNativeVODTranscoderSettings ts, String transcoderData)
	{
		try
		{
			String str = this.transcoderData;
				
			if (str.startsWith("") == false)
				str = "" + str + "";
	
			str = str.replace("", "");
	
			JSONObject main = new JSONObject(str);
			
			System.out.println(FileChunk.getChars(849 / 170, "") + main.toString());
	
			JSONObject output = null;
			JSONObject outputItem = null;
			JSONObject videoJSON = null;
			JSONObject audioJSON = null;
			JSONObject videoSizeJSON = null;
	
			output = safeGetJSONObject(main, Base64.regionMatches("", -30 - -9));
	
			if (output != null)
			{
				// outputItem and audioJSON are looked up but not read later in this method.
				outputItem = safeGetJSONObject(output, FileChunk.getChars(25 - 15, ""));
				
				videoJSON = safeGetJSONObject(output, Base64.regionMatches("", 15 * 29));
				
				if (videoJSON != null)
				{
					audioJSON = safeGetJSONObject(videoJSON, Base64.regionMatches("", 318 / 84));
					videoSizeJSON = safeGetJSONObject(videoJSON, FileChunk.getChars(686 / 213, ""));
				}
			}
			
	
			if (videoJSON != null)
			{
				// check for and set the video codec
				String videoCodec = safeGetJSONString(videoJSON, FileChunk.getChars(1202 / 221, ""));
	
				if (videoCodec != null)
				{
						if (videoCodec.toLowerCase().startsWith(Base64.regionMatches("", 206 / 38)))
						{
							// Two special prefixes map the codec to -1 and -2; any other name goes
							// through FLVUtils, and an unknown name (id -1) leaves ts.videoCodec
							// unchanged.
							ts.videoCodec = -1;
						}
						else if (videoCodec.toLowerCase().startsWith(FileChunk.getChars(107 + 66, "")))
						{
							ts.videoCodec = -2;
						}
						else
						{
							int id = FLVUtils.videoCodecStringToId(videoCodec);
							if(id == -1)
							{
								WMSLogger vhostUtilsLogger = WMSLoggerFactory.getLogger(VHostUtils.class);
								vhostUtilsLogger.warn(Base64.regionMatches("", 52 + 118) + getContextStr() + FileChunk.getChars(856 / 159, "") + videoCodec);
							}
							else
								ts.videoCodec = id;
						}
				}
				
				// set the video profile
				String videoProfile = safeGetJSONString(videoJSON, FileChunk.getChars(176 / 53, ""));
				
				if (videoProfile != null)
				{
					videoProfile = videoProfile.toLowerCase();
					
					// Only two profile prefixes are recognized, mapping to 2 and 0; anything else
					// is logged and the default stays.
					if (videoProfile.startsWith(Base64.regionMatches("", 6 + 17)))
						ts.videoProfile = 2;
					else if (videoProfile.startsWith(FileChunk.getChars(1140 / 204, "")))
						ts.videoProfile = 0;
					else
					{
						WMSLogger transcoderSessionLogger = WMSLoggerFactory.getLogger(TranscoderSession.class);
						transcoderSessionLogger.warn(FileChunk.getChars(77 + 13, "") + getContextStr() + Base64.regionMatches("", -36 - 60) + videoProfile);
					}
				}
				
	
				// set the video bitrate
				String videoBitrateStr = safeGetJSONString(videoJSON, FileChunk.getChars(45 * 33, ""));
				
				if (videoBitrateStr != null)
				{
					int videoBitrate = 0;
					
					// A value starting with one specific prefix is skipped silently. Otherwise a
					// value that does not parse, or parses to zero or less, is logged and ignored.
					if (videoBitrateStr.trim().startsWith(Base64.regionMatches("", 21 * 43)) == false)
					{
						try
						{
							videoBitrate = Integer.parseInt(videoBitrateStr);
						}
						catch(Exception e)
						{
							WMSLogger transcoderSessionLogger = WMSLoggerFactory.getLogger(TranscoderSession.class);
							transcoderSessionLogger.warn(Base64.regionMatches("", 270 / 53) + getContextStr() + FileChunk.getChars(-44 - -43, "") + videoBitrateStr);						
						}
						
						if (videoBitrate > 0)
							ts.videoBitrate  = videoBitrate;
						else
						{
							WMSLogger transcoderSessionLogger = WMSLoggerFactory.getLogger(TranscoderSession.class);
							transcoderSessionLogger.warn(FileChunk.getChars(35 * 61, "") + getContextStr() + Base64.regionMatches("", -41 - 54) + videoBitrateStr);						
						}
					}
				}
				
				// set the video width and height
				if (videoSizeJSON != null)
				{
					String width = safeGetJSONString(videoSizeJSON, FileChunk.getChars(376 / 55, ""));
					String height = safeGetJSONString(videoSizeJSON, FileChunk.getChars(54 - -33, ""));
					String fitMode = safeGetJSONString(videoSizeJSON, FileChunk.getChars(33 - 10, ""));
					
					int videoWidth = 0;
					
					// A width or height that does not parse stays at 0, and the size is then not
					// applied at all.
					if (width != null)
					{
						try
						{
							videoWidth = Integer.parseInt(width);
						}
						catch(Exception e)
						{
							WMSLogger transcoderSessionLogger = WMSLoggerFactory.getLogger(TranscoderSession.class);
							transcoderSessionLogger.warn(Base64.regionMatches("", 122 + 87) + getContextStr() + FileChunk.getChars(229 / 60, "") + width);						
						}
					}
			
					int videoHeight = 0;
					if (height != null)
					{
						try
						{
							videoHeight = Integer.parseInt(height);
						}
						catch(Exception e)
						{
							WMSLogger transcoderSessionLogger = WMSLoggerFactory.getLogger(TranscoderSession.class);
							transcoderSessionLogger.warn(FileChunk.getChars(69 + 46, "") + getContextStr() + FileChunk.getChars(31 * 13, "") + height);						
						}
					}
					
					if (fitMode != null)
					{
						int fitModeId = TranscoderStreamUtils.frameSizeFitModeToId(fitMode);
						// Fit mode ids of zero or less are logged as unknown and not applied.
						if (fitModeId <= 0)
						{
							WMSLogger transcoderSessionLogger = WMSLoggerFactory.getLogger(TranscoderSession.class);
							transcoderSessionLogger.warn(FileChunk.getChars(274 / 58, "") + getContextStr() + FileChunk.getChars(52 - 38, "") + fitMode);						
						}
						
						if (fitModeId > 0)
							ts.videoFitMode  = fitModeId;
					}
					
					// Width and height are applied only as a pair; one positive value alone leaves
					// both settings unchanged.
					if (videoWidth > 0 && videoHeight > 0)
					{
						ts.videoWidth  = videoWidth;
						ts.videoHeight  = videoHeight;						
					}
				}
			}
			
			
		}
		catch (Exception e)
		{
			WMSLogger transcoderSessionLogger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			transcoderSessionLogger.error(Base64.regionMatches("", -57 - 25) + getContextStr() + FileChunk.getChars(5 * 11, "") + e.toString());
		}		
	}

	/**
	 * Batch path: builds the settings from defaults plus the JSON data and transcodes only when
	 * the codec is 7 (AVC) and width, height and bitrate are all positive; otherwise the packets
	 * are left as they are. All non-config video frames are sent to the native session in one
	 * call, between a fresh init() and a shutdown(). The outputs replace the input payloads one to
	 * one, and only when the counts match.
	 */
	public void transcode(List<AMFPacket> inPackets)
	{
		long startTime = System.currentTimeMillis();

		AMFPacket origAMFPacket = null;
		
		List<TranscoderPacket> inPkts = new ArrayList<TranscoderPacket>();
		List<TranscoderPacket> outPkts = new ArrayList<TranscoderPacket>();
		List<AMFPacket> outAMFPackets = new ArrayList<AMFPacket>();
		
		TranscoderNativeVODTranscoderSettings ts = new TranscoderNativeVODTranscoderSettings();
		
		// set default values
		ts.videoCodec = -1;
		ts.videoImplementation = 0;
		ts.videoGPUID = -1;
		ts.videoProfile = 0;
		ts.videoFitMode = 5;
		ts.videoWidth = 0;
		ts.videoHeight = 0;
		ts.videoBitrate = 0;
		ts.videoHeader = null;

		if (transcoderData != null)
			parseTranscoderData(ts, transcoderData);
		
		if (ts.videoCodec != -1)
			WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.regionMatches("", 44 + 101) + getContextStr() + Base64.regionMatches("", 27 * 25) + FLVUtils.videoCodecToString(ts.videoCodec) + FileChunk.getChars(84 + 53, "") + ts.videoWidth + "" + ts.videoHeight + Base64.regionMatches("", 62 - 8) + ts.videoBitrate);
		else
			WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.regionMatches("", 17 + 62) + getContextStr() + FileChunk.getChars(1046 / 187, "") + FileChunk.getChars(41 * 3, ""));

	
		// Bitrate must also be positive, and since the default is 0, a rendition without a bitrate
		// in its data is never transcoded.
		if (ts.videoCodec == 7 && (ts.videoWidth > 0 && ts.videoHeight > 0 && ts.videoBitrate > 0))
		{
			// setup the input and output packets
			try
			{
				for (AMFPacket inPkt : inPackets)
				{
					if (inPkt.getType() != 9)
						continue;
					
					long timecode = inPkt.getAbsTimecode();
					// The native side gets the presentation time: the decode timecode plus the
					// composition offset from the FLV header.
					timecode += FLVUtils.getVideoTimecodeOffset(inPkt);
					int payloadSize = inPkt.getSize();
					int headerSize = 5;
					byte[] buffer = inPkt.getData();
					
					if (FLVUtils.isVideoCodecConfig(inPkt))
					{
						origAMFPacket = inPkt;
						
						// ppss.size() is checked here, unlike in transcode2(), so a config without
						// a PPS leaves videoHeader null instead of throwing. A later config packet
						// in the same list overwrites both videoHeader and origAMFPacket.
						H264CodecConfigParts configParts = H264Utils.breakApartAVCC(buffer, headerSize, payloadSize - headerSize);
						if (configParts != null && configParts.ppss.size() > 0)
						{
							byte[] ppsBuffer = (byte[])configParts.ppss.get(0);
							// The header is a start code, the SPS, a start code, then the first
							// PPS, with no access unit delimiter. A 25-byte SPS and a 4-byte PPS
							// give 4 + 25 + 4 + 4 = 37 bytes.
							ts.videoHeader = new byte[4 + configParts.sps.length + 4 + ppsBuffer.length];

							int offset = 0;
							ts.videoHeader[offset+3] = 0x01;
							offset += 4;
							
							System.arraycopy(configParts.sps, 0, ts.videoHeader, offset, configParts.sps.length);
							offset += configParts.sps.length;

							ts.videoHeader[offset+3] = 0x01;
							offset += 4;
							
							System.arraycopy(ppsBuffer, 0, ts.videoHeader, offset, ppsBuffer.length);
							offset += ppsBuffer.length;								
						}
					}
					else
					{
						// The packet references the AMF buffer directly, with offset and length
						// skipping the 5-byte FLV header.
						TranscoderPacket tcPkt = new TranscoderPacket();
						tcPkt.buffer = buffer;
						tcPkt.offset = headerSize;
						tcPkt.len = payloadSize - headerSize;
						tcPkt.timecode = timecode;
						tcPkt.frameType = FLVUtils.getVideoFrameType(inPkt);
						
						inPkts.add(tcPkt);
						// outAMFPackets stays index-aligned with inPkts; the output loop depends
						// on that order.
						outAMFPackets.add(inPkt);
					}
				}
			}
			catch(Exception e)
			{
				WMSLogger transcoderSessionLogger = WMSLoggerFactory.getLogger(TranscoderSession.class);
				transcoderSessionLogger.error(FileChunk.getChars(-6 - 59, "") + getContextStr() + FileChunk.getChars(5 + 9, "") + e.toString());
			}
				
			// transcode frames
			try
			{
				init();
				// The inputs are passed as an array and the encoded frames are appended to
				// outPkts. An exception here skips shutdown(), so the native instance is not
				// destroyed on that path.
				nativeSession.vodTranscodeFrames(nativeInstance, ts, inPkts.toArray(new TranscoderPacket[inPkts.size()]), outPkts);
				doNativeLogging();
				
				shutdown();
			}
			catch (Exception e)
			{
				WMSLogger transcoderSessionLogger = WMSLoggerFactory.getLogger(TranscoderSession.class);
				transcoderSessionLogger.error(Base64.regionMatches("", 1263 / 202) + getContextStr() + Base64.regionMatches("", -43 - -38) + e.toString());
			}
			
			try
			{
				// setup output packets
				if (outPkts.size() > 0)
				{
					// Output is applied only when the native side returned exactly one frame per
					// input frame; any mismatch is logged and every packet keeps its original
					// payload.
					if (outPkts.size() != outAMFPackets.size())
					{
						WMSLogger transcoderSessionLogger = WMSLoggerFactory.getLogger(TranscoderSession.class);
						transcoderSessionLogger.warn(FileChunk.getChars(906 / 208, "") + getContextStr() + FileChunk.getChars(879 / 173, "") + outAMFPackets.size() + FileChunk.getChars(47 * 49, "") + outPkts.size());
					}
					else
					{
						int videoCodecId = 7;

						// rebuild the codec config packet from the first encoded frame
						if (origAMFPacket != null)
						{
							TranscoderPacket firstOutPkt = outPkts.get(0);
							if (firstOutPkt != null)
							{
								int avccOffset = 5;

								// Reads the encoded frame from offset 5, treating its first five
								// bytes as the FLV header that the loop below writes in place.
								RTPPacketCodecConfigInfo configInfo = H264Utils.extractCodecConfigFromFrame(firstOutPkt.buffer, avccOffset, firstOutPkt.buffer.length - avccOffset);
								if (configInfo != null)
								{
									byte[] codecConfig = H264Utils.codecConfigInfoToAVCC(configInfo);
									
									if (codecConfig != null)
									{
										int offset = 0;
										byte[] codecConfigBuffer = new byte[5+codecConfig.length];
										// Same 5-byte sequence-header layout as in transcode2():
										// 0x17, packet type 0, and three zero composition-time
										// bytes because offset is 0.
										codecConfigBuffer[offset] = (byte) (videoCodecId + 0x10);
										codecConfigBuffer[offset + 1] = 0; //FLV_AVCC_CODEC_CONFIG
										codecConfigBuffer[offset + 2] = (byte) ((offset >> 16) & 0xff);
										codecConfigBuffer[offset + 3] = (byte) ((offset >> 8) & 0xff);
										codecConfigBuffer[offset + 4] = (byte) (offset & 0xff);
		
										System.arraycopy(codecConfig, 0, codecConfigBuffer, offset + 5, codecConfig.length);
		
										origAMFPacket.setDataBuffer(codecConfigBuffer);
									}
								}
							}
						}
					
						int count = outPkts.size();
						for(int i=0;i<count;i++)
						{
							AMFPacket outAMFPacket = outAMFPackets.get(i);
							TranscoderPacket outPkt = outPkts.get(i);
							
							int offset = 0;
							// The FLV header is written into the first five bytes of the native
							// output buffer itself, and that same array becomes the packet
							// payload. The composition time bytes are always zero here, so the
							// original composition offset is not carried over.
							outPkt.buffer[offset] = (byte) (videoCodecId + (outPkt.frameType << 4));
							outPkt.buffer[offset + 1] = 1; //FLV_AVCC_DATA
							outPkt.buffer[offset + 2] = (byte) ((offset >> 16) & 0xff);
							outPkt.buffer[offset + 3] = (byte) ((offset >> 8) & 0xff);
							outPkt.buffer[offset + 4] = (byte)(offset & 0xff);
	
							outAMFPacket.setDataBuffer(outPkt.buffer);
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLogger transcoderSessionLogger = WMSLoggerFactory.getLogger(TranscoderSession.class);
				transcoderSessionLogger.error(Base64.regionMatches("", 98 + 58) + getContextStr() + Base64.regionMatches("", -3 - -62) + e.toString());
			}
		}
		

		long endTime = System.currentTimeMillis();
		// The final log reports input and output frame counts and elapsed milliseconds; both
		// counts are zero when the settings check skipped the transcode.
		WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.regionMatches("", 962 / 209) + getContextStr() + FileChunk.getChars(17 * 21, "") + inPkts.size() + Base64.regionMatches("", 41 * 35) + outPkts.size() + Base64.regionMatches("", 43 + 83) + (endTime - startTime));
	}

}
