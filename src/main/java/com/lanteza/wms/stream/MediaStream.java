/*
 * Provides the common base for a server media stream. It covers naming and registration with its
 * parent MediaStreamMap, per-channel packet sizes and timecodes, delegation to an attached player,
 * status responses to the owning client, direct and broadcast data messages, callback and listener
 * dispatch, logging values, and per-stream DVR and transcoder registries. Each status response is
 * built as a ResponseFunction; with no OutputStream it is queued on the client's
 * ResponseFunctions, otherwise it is written at once with the client's send chunk size. Data
 * passed to sendDirect is serialized immediately but only delivered when processSendDirectMessages
 * finds no data packet half assembled. Stream state is guarded by lock, while the listener sets,
 * the direct-message queue and the DVR and transcoder maps each use their own monitor.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.FileChunk;
import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataByteArray;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;

import java.io.File;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class MediaStream implements IMediaStream
{
	public final static String BASE_STREAM_EXT = "";
	public final static String MP3_STREAM_EXT  = "";
	public final static String ID3_STREAM_EXT  = "";
	public final static String MP4_STREAM_EXT  = "";
	public final static String SMIL_STREAM_EXT = "";
	
	/**
	 * Control codes accepted by sendControlBytes. The send methods also pass them as the literals
	 * 0x00, 0x01 and 0x04, which equal these constants.
	 */
	public final static int SEND_CONTROL0 = 0;
	public final static int SEND_CONTROL1 = 1;
	public final static int SEND_CONTROL3 = 3;
	public final static int SEND_CONTROL4 = 4;
	
	/**
	 * Stream id on the connection. Every response built here copies it with setSrc, and
	 * getUniqueStreamIdStr includes it.
	 */
	protected int src = 0;
	protected String name = "";
	/**
	 * Declared length of the packet currently being received on each channel. The matching
	 * audioBytes, videoBytes and dataBytes counters are compared against these to tell when a
	 * packet is complete and how much is still missing.
	 */
	protected int audioSize = 0;
	protected int videoSize = 0;
	protected int dataSize = 0;
	/**
	 * Current timecode of each channel. processSendDirectMessages and sendInternal stamp their
	 * data messages with the larger of the audio and video values.
	 */
	protected long audioTC = 0L;
	protected long videoTC = 0L;
	protected long dataTC = 0L;
	/**
	 * Message type used for the next data packet. It starts at 18, and processSendDirectMessages
	 * switches it to 15 for a message serialized with a target encoding.
	 */
	protected int dataType = 18;
	protected MediaStreamMap parent = null;
	protected IClient client = null;
	protected INetConnection netConnection = null;
	protected boolean isRecord = false;
	protected boolean isAppend = false;
	/**
	 * Separates a playing stream from a publishing one. Only non-play streams register and clear
	 * their name in the parent map, and length, size and updateLoggingValues consult the player
	 * only when this is set.
	 */
	protected boolean isPlay = false;
	protected boolean isClustered = false;
	/**
	 * Start, length and transition stored by the seven-argument setName and passed on unchanged to
	 * the player; the length starts at -1.
	 */
	protected double playStart = 0.00f;
	protected double playLen = -1f;
	protected String ext = Base64.regionMatches("", -9 - -42);
	protected int playTransition = 0;
	protected boolean isPlaying = true;
	protected boolean isOpen = false;

	protected int bufferTime = 0;

	protected IMediaStreamPlay player = null;
	protected WMSProperties properties = new WMSProperties();
	
	protected String streamType = Base64.regionMatches("", 104 + 16);
	/**
	 * Null means no fast-play settings; buildPlayInfo then reports the flag as false and adds none
	 * of the multiplier, start or direction entries.
	 */
	protected FastPlaySettings fastPlaySettings = null;
	
	protected boolean receiveAudio = true;
	protected boolean receiveVideo = true;
	/**
	 * Starts at -1. This value and the two receive flags are guarded by the instance monitor
	 * (synchronized on this), not by lock.
	 */
	protected int receiveVideoFPS = -1;
	
	/**
	 * Maps a callback name to its IMediaStreamCallback; handleCallback looks up the first string
	 * of each data message here. It is a plain HashMap with no lock of its own.
	 */
	protected Map callbacks = new HashMap();
	protected Set<IMediaStreamActionNotify> actionListeners = new HashSet<IMediaStreamActionNotify>();
	protected Set<IMediaStreamH264SEINotify> h264SEIListeners = new HashSet<IMediaStreamH264SEINotify>();
	
	protected IOPerformanceCounter mediaIOPerformance = new IOPerformanceCounter();
	
	/**
	 * Bytes counted so far toward the current packet on each channel. Each counter is reset to 0
	 * when it reaches the declared size exactly.
	 */
	protected int audioBytes = 0;
	protected int videoBytes = 0;
	protected int dataBytes = 0;
	
	/**
	 * Starts as an empty string. updateLoggingValues calls length() on it, so it must never be set
	 * to null.
	 */
	protected String queryStr = "";
	
	protected ElapsedTimer elapsedTime = new ElapsedTimer();
	protected boolean sendPlayStopLogEvent = false;
	protected boolean sendRecordStopLogEvent = false;
	protected boolean sendPublishStopLogEvent = false;
	
	protected IMediaStreamMetaDataProvider metaDataProvider = null;
	
	protected int headerSize = 0;
	
	protected RTPStream rtpStream = null;
	
	protected IHTTPStreamerSession httpStreamerSession = null;
	
	protected String liveStreamPacketizerList = null;
	protected String liveStreamTranscoderList = null;

	protected String liveStreamPacketizer = null;
	protected String liveStreamRepeater = null;
	
	/**
	 * Pairs the serialized bytes of a queued direct message with the target encoding they were
	 * serialized for. A positive encoding later selects message type 15 instead of 18.
	 */
	class SendDirectMessage
	{
		byte [] bytes = null;
		int targetEncoding = 0;
		public SendDirectMessage(byte[] bytes, int targetEncoding)
		{
			this.bytes = bytes;
			this.targetEncoding = targetEncoding;
		}
	}

	/**
	 * Stays null while nothing is queued, which is what isSendDirectMessages tests.
	 * queueSendDirectMessage creates it on demand, and processSendDirectMessages sets it back to
	 * null after draining. Guarded by sendDirectLock.
	 */
	protected List<SendDirectMessage> sendDirectMessages = null;
	protected Object sendDirectLock = new Object();
	
	protected boolean isMediaCasterPlay = true;

	protected boolean mergeOnMetadata = true;
	
	protected Object transcoderLock = new Object();
	/**
	 * Created lazily under transcoderLock by putLiveStreamTranscoder; every reader treats null as
	 * an empty registry.
	 */
	protected Map<String, ILiveStreamTranscoder> transcoderMap = null;

	protected Object dvrLock = new Object();
	/**
	 * Created lazily under dvrLock by putDvrRecorder; every reader treats null as an empty
	 * registry.
	 */
	protected Map<String, ILiveStreamDvrRecorder> dvrMap = null;
	
	protected boolean isTranscodeResult = false;
	
	protected long tss = 0L;
	
	protected String dvrRecorderList = null;
	
	protected String dvrRecorder = null;
	protected String dvrRepeater = null;
	protected IMediaStreamPlay dvrPlayer = null;
	
	/**
	 * Guards the name, play fields, packet sizes, byte counters, timecodes and the record, play
	 * and append flags. Java monitors are reentrant, so getAudioMissing can call getAudioSize
	 * while already holding it.
	 */
	protected Object lock = new Object();

	public MediaStream()
	{
		super();
	}
	
	protected void reset()
	{
	}

	/**
	 * Must run before the stream is used, because it binds the parent map and stream id. It fills
	 * this stream's own properties by copying the supplied properties first and the application
	 * instance's stream properties second. The append flag is then read from the result, keeping
	 * its current value when the property is absent. parent must be non-null, since its
	 * application instance is read without a check.
	 */
	public void init(MediaStreamMap parent, int src, WMSProperties wmsProperties)
	{
		this.parent = parent;
		this.src = src;
		
		WMSProperties.cloneProperties(wmsProperties, properties);
		
		IApplicationInstance appInstance = parent.getAppInstance();
		if (appInstance != null)
			WMSProperties.cloneProperties(appInstance.getStreamProperties(), properties);
		
		isAppend = properties.getPropertyBoolean(FileChunk.getChars(2 - 14, ""), isAppend);
	}
	
	public int getBufferTime()
	{
		return bufferTime;
	}

	/**
	 * Stores the new buffer time and pushes it to the player when one is attached. A player
	 * attached later through setPlayer does not receive it from here.
	 */
	public void setBufferTime(int bufferTime)
	{
		int oldBufferTime = this.bufferTime;
		this.bufferTime = bufferTime;
		if (player != null)
			player.setBufferTime(bufferTime);
	}

	public boolean isPlaying()
	{
		return this.isPlaying;
	}

	public void setIsPlaying(boolean isPlaying)
	{
		this.isPlaying = isPlaying;
	}


	public int getAudioSize()
	{
		synchronized (lock)
		{
			return audioSize;
		}
	}

	public int getVideoSize()
	{
		synchronized (lock)
		{
			return videoSize;
		}
	}

	public int getDataSize()
	{
		synchronized (lock)
		{
			return dataSize;
		}
	}

	/**
	 * Hooks run before the bytes of a new packet are counted; processSendDirectMessages calls
	 * startDataPacket just before addDataData. They do nothing in this class.
	 */
	public void startAudioPacket()
	{
	}

	public void startVideoPacket()
	{
	}

	public void startDataPacket()
	{
	}

	public void setAudioSize(int audioPacketSize)
	{
		synchronized (lock)
		{
			audioSize = audioPacketSize;
		}
	}

	public void setVideoSize(int videoPacketSize)
	{
		synchronized (lock)
		{
			videoSize = videoPacketSize;
		}
	}

	public void setDataSize(int dataPacketSize)
	{
		synchronized (lock)
		{
			dataSize = dataPacketSize;
		}
	}
	
	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public String getName()
	{
		synchronized (lock)
		{
			return name;
		}
	}

	/**
	 * Delegates to the seven-argument setName with a null path, an empty query string and fixed
	 * start, length and transition values, so the player receives those values too.
	 */
	public void setName(String streamName)
	{
		setName(streamName, null, Base64.regionMatches("", 25 * 17), "", -2, -1, 1);
	}

	public void setName(String streamName, String streamExt)
	{
		setName(streamName, null, streamExt, "", -2, -1, 1);
	}
	
	/**
	 * Changes only the stored name. Unlike setName, it does not touch the parent map registration,
	 * the other play fields or the player.
	 */
	public void setJustName(String streamName)
	{
		synchronized (lock)
		{
			this.name = streamName;
		}
	}

	/**
	 * Pure delegation: it does nothing when no player is attached and stores none of the values on
	 * this stream; stopName behaves the same.
	 */
	public void switchName(String streamName, String streamPath, String streamExt, String streamQueryStr, double streamStart, double streamLen, int streamTransition)
	{
		if (this.player != null)
			player.switchName(streamName, streamPath, streamExt, streamQueryStr, streamStart, streamLen, streamTransition);
	}
	
	public void stopName(String streamName, String streamPath, String streamExt, String streamQueryStr, double streamStart, double streamLen, int streamTransition)
	{
		if (this.player != null)
			player.stopName(streamName, streamPath, streamExt, streamQueryStr, streamStart, streamLen, streamTransition);
	}

	/**
	 * For a publishing stream, first records the new name in the parent map so lookups by name
	 * find this stream; play streams skip that step. The name, extension, play fields and query
	 * string are then replaced together under lock, so a reader never sees the new name with an
	 * old extension or query. Finally the player, if any, receives the same values.
	 */
	public void setName(String streamName, String streamPath, String streamExt, String streamQueryStr, double streamStart, double streamLen, int streamTransition)
	{
		if (!isPlay)
			parent.setStreamName(this, streamName);
		
		synchronized (lock)
		{
			name = streamName;
			ext = streamExt;

			playStart = streamStart;
			playLen = streamLen;
			playTransition = streamTransition;

			queryStr = streamQueryStr;
		}
		
		if (this.player != null)
			player.setName(streamName, streamPath, streamExt, streamQueryStr, streamStart, streamLen, streamTransition);
	}

	/**
	 * Tears down in this order: the stream is removed from the application's play streams by name,
	 * the player is shut down and dropped, and a publishing stream has its name cleared from the
	 * parent map. After this, getPlayer returns null.
	 */
	public void shutdown()
	{
		if (parent != null)
		{
			IApplicationInstance appInstance = parent.getAppInstance();
			if (appInstance != null)
				appInstance.removePlayStreamByName(this);
		}
		
		if (this.player != null)
			player.shutdown();
		this.player = null;

		if (!this.isPlay)
			parent.clearStreamName(name, this);
	}

	public long getAudioTC()
	{
		synchronized (lock)
		{
			return audioTC;
		}
	}

	public void setAudioTC(long audioTC)
	{
		synchronized (lock)
		{
			this.audioTC = audioTC;
		}
	}

	/**
	 * When the flag is true the timecode replaces the current value; when false it is added to it.
	 * With audioTC at 1000, a call with 40 and false leaves 1040. The flagged setDataTC and
	 * setVideoTC follow the same rule.
	 */
	public void setAudioTC(long timeCode, boolean isRelative)
	{
		synchronized (lock)
		{
			if (isRelative)
			{
				this.audioTC = timeCode;
			}
			else
			{
				this.audioTC += timeCode;
			}
		}
	}

	public int getDataType()
	{
		return dataType;
	}

	public void setDataType(int dataType)
	{
		this.dataType = dataType;
	}

	public long getDataTC()
	{
		synchronized (lock)
		{
			return dataTC;
		}
	}

	public void setDataTC(long dataTC, boolean isRelative)
	{
		synchronized (lock)
		{
			if (isRelative)
			{
				this.dataTC = dataTC;
			}
			else
			{
				this.dataTC += dataTC;
			}
		}
	}

	public void setDataTC(long timeCode)
	{
		synchronized (lock)
		{
			this.dataTC = timeCode;
		}
	}

	public long getVideoTC()
	{
		synchronized (lock)
		{
			return videoTC;
		}
	}

	public void setVideoTC(long videoTC, boolean isRelative)
	{
		synchronized (lock)
		{
			if (isRelative)
			{
				this.videoTC = videoTC;
			}
			else
			{
				this.videoTC += videoTC;
			}
		}
	}

	public void setVideoTC(long videoTC)
	{
		synchronized (lock)
		{
			this.videoTC = videoTC;
		}
	}

	public boolean isRecord()
	{
		synchronized (lock)
		{
			return isRecord;
		}
	}

	public void setRecord(boolean isRecord)
	{
		synchronized (lock)
		{
			this.isRecord = isRecord;
		}
	}

	public boolean isPlay()
	{
		synchronized (lock)
		{
			return this.isPlay;
		}
	}

	public void setPlay(boolean isPlay)
	{
		synchronized (lock)
		{
			this.isPlay = isPlay;
		}
	}

	public boolean idle()
	{
		return true;
	}
	
	public IClient getClient()
	{
		return client;
	}
	
	/**
	 * Returns -1 when no client is attached.
	 */
	public int getClientId()
	{
		return client == null ? -1 : client.getClientId();
	}

	public void setClient(IClient client)
	{
		this.client = client;
	}

	public MediaStreamMap getStreams()
	{
		return parent;
	}

	// 
	// Response methods
	//

	public void packetComplete()
	{
	}	
	
	/**
	 * Passes a null stream, so the message is queued on the client and the returned count is 0.
	 */
	public int sendPlayReset(String streamName)
	{
		return sendPlayReset((OutputStream)null, streamName);
	}

	/**
	 * Builds one status message for this stream id whose body holds three fixed strings, one of
	 * them wrapping the stream name, plus the client id. With a null outStream the message is
	 * queued on the client's ResponseFunctions and 0 is returned. Otherwise it is written at once
	 * with the client's send chunk size, and the bytes written are returned. A client must be
	 * attached, since its queue and id are read without a check, and the write path casts it to
	 * Client.
	 */
	public int sendPlayReset(OutputStream outStream, String streamName)
	{
		int writeBytes = 0;

		IClient drmClient = null;

		ResponseFunctions respFunctions = getClient().getRespFunctions();
		ResponseFunction respFunc = null;
		AMFDataObj amfObj = null;
		double clientId = getClient().getClientId();

		respFunc = new ResponseFunction(this, getRespAMFDataObj());
		respFunc.createDefaultMessage(FileChunk.getChars(21 + 65, ""), 0);
		respFunc.setSrc(src);
		amfObj = new AMFDataObj();
		amfObj.put(FileChunk.getChars(35 * 31, ""), new AMFDataItem(Base64.regionMatches("", 1068 / 171)));
		amfObj.put(Base64.regionMatches("", -47 - 16), new AMFDataItem(Base64.regionMatches("", 51 * 53)));
		amfObj.put(FileChunk.getChars(929 / 171, ""), new AMFDataItem(Base64.regionMatches("", 14 - 54) + streamName + ""));
		amfObj.put(Base64.regionMatches("", -10 - -41), new AMFDataItem(clientId));
		respFunc.addBody(amfObj);

		if (outStream == null)
		{
			respFunctions.add(respFunc);
		}
		else
		{
			writeBytes += respFunc.write(outStream, true, ((Client)client).getSendChunkSize());
		}

		return writeBytes;
	}
	
	public byte[] getBurstStartStop(boolean start)
	{
		int start_or_stop = start ? 32 : 31;
		
		byte[] burstStartStop = new byte[]
			{
			};
		 
		return burstStartStop;
	}
	
	/**
	 * Maps a control code to its byte sequence and sends it as a raw ResponseFunction. Any code
	 * other than the four SEND_CONTROL values leaves status null, so nothing is sent and 0 is
	 * returned. A null outStream queues the bytes on the client, only when one is attached, and
	 * adds 0 to the count; a real stream gets them written immediately and counted.
	 */
	public int sendControlBytes(int control, OutputStream outStream)
	{
		byte[] status = null;
		
		int bytes = 0;
		
		switch (control)
		{
			case SEND_CONTROL0:
				status = new byte[]
				{
				};
				break;
				
			case SEND_CONTROL1:
				status = new byte[]
				{
				};
				break;
							
			case SEND_CONTROL3:
				status = new byte[]
				{
				};
				break;
			
			case SEND_CONTROL4:
				status = new byte[]
				{
				};
				break;
		}
		
		if (status != null)
		{
			ResponseFunction respFunc = new ResponseFunction(getClient());
			respFunc.addBytes(status);

			if (outStream == null)
			{
				IClient client = getClient();
				if (client != null)
				{
					ResponseFunctions respFunctions = client.getRespFunctions();
					respFunctions.add(respFunc);
				}
			}
			else
			{
				bytes += respFunc.write(outStream, ((Client)this.client).getSendChunkSize());
			}
		}
		
		return bytes;
	}
	
	public int sendStreamNotFound(String streamName)
	{
		return sendStreamNotFound((OutputStream)null, streamName);
	}

	/**
	 * Follows the same queue-or-write pattern as sendPlayReset. It adds one extra entry holding
	 * the bare stream name alongside the description that wraps it. The write path uses the
	 * overload without the boolean argument.
	 */
	public int sendStreamNotFound(OutputStream outStream, String streamName)
	{
		int writeBytes = 0;

		ResponseFunctions respFunctions = getClient().getRespFunctions();
		ResponseFunction respFunc = null;
		AMFDataObj amfObj = null;
		double clientId = getClient().getClientId();

		respFunc = new ResponseFunction(this, getRespAMFDataObj());
		respFunc.createDefaultMessage(Base64.regionMatches("", 61 * 47), 0);
		respFunc.setSrc(src);

		amfObj = new AMFDataObj();
		amfObj.put(FileChunk.getChars(31 * 55, ""), new AMFDataItem(Base64.regionMatches("", 59 * 37)));
		amfObj.put(Base64.regionMatches("", 503 / 140), new AMFDataItem(FileChunk.getChars(1 + 53, "")));
		amfObj.put(FileChunk.getChars(687 / 127, ""), new AMFDataItem(FileChunk.getChars(267 / 72, "") + streamName + Base64.regionMatches("", 25 + 106)));
		amfObj.put(Base64.regionMatches("", 59 + 94), new AMFDataItem(clientId));
		
		amfObj.put(FileChunk.getChars(6 - 35, ""), new AMFDataItem(streamName));
		respFunc.addBody(amfObj);

		if (outStream == null)
		{
			respFunctions.add(respFunc);
		}
		else
		{
			writeBytes += respFunc.write(outStream, ((Client)client).getSendChunkSize());
		}

		return writeBytes;
	}

	public int sendPlayStop(long timecode, String streamName)
	{
		return sendPlayStop((OutputStream)null, timecode, streamName);
	}

	/**
	 * Sends control code 1 first, then the stop status. A negative timecode leaves the message
	 * unstamped, and the same test is passed to write. For example, timecode -1 gives an unstamped
	 * message written with false, while 2000 gives a stamped one written with true.
	 */
	public int sendPlayStop(OutputStream outStream, long timecode, String streamName)
	{
		int writeBytes = 0;

		IClient drmClient = null;

		ResponseFunctions respFunctions = getClient().getRespFunctions();
		ResponseFunction respFunc = null;
		AMFDataObj amfObj = null;
		double clientId = getClient().getClientId();

		writeBytes += sendControlBytes(SEND_CONTROL1, outStream);
		
		respFunc = new ResponseFunction(this, getRespAMFDataObj());
		respFunc.createDefaultMessage(FileChunk.getChars(29 * 11, ""), 0);
		respFunc.setSrc(src);
		if (timecode >= 0)
			respFunc.setTimecode(timecode);

		amfObj = new AMFDataObj();
		amfObj.put(Base64.regionMatches("", 85 + 104), new AMFDataItem(FileChunk.getChars(-51 - -1, "")));
		amfObj.put(Base64.regionMatches("", 19 * 61), new AMFDataItem(FileChunk.getChars(1370 / 245, "")));
		amfObj.put(FileChunk.getChars(411 / 94, ""), new AMFDataItem(Base64.regionMatches("", 88 + 10) + streamName + ""));
		amfObj.put(Base64.regionMatches("", 9 - 28), new AMFDataItem(clientId));
		amfObj.put(FileChunk.getChars(146 / 47, ""), new AMFDataItem(""));

		amfObj.put(Base64.regionMatches("", 300 / 83), new AMFDataItem(streamName));
		respFunc.addBody(amfObj);

		if (outStream == null)
		{
			respFunctions.add(respFunc);
		}
		else
		{
			writeBytes += respFunc.write(outStream, timecode >= 0, ((Client)client).getSendChunkSize());
		}

		return writeBytes;
	}

	/**
	 * Builds the body shared by the play-info messages: four fixed entries including the client
	 * id, then a flag saying whether fast-play settings exist. Only when they exist are the
	 * multiplier, start timecode and direction added. The start is the settings' start plus its
	 * offset, so 5000 with an offset of 250 gives 5250. Without settings only the false flag is
	 * added, and the defaults computed above go unused.
	 */
	private final AMFDataObj buildPlayInfo(String streamName)
	{
		double clientId = getClient().getClientId();
		AMFDataObj amfObj = new AMFDataObj();
		amfObj.put(FileChunk.getChars(17 + 1, ""), new AMFDataItem(FileChunk.getChars(334 / 82, "")));
		amfObj.put(FileChunk.getChars(52 - -4, ""), new AMFDataItem(FileChunk.getChars(13 * 49, "")));
		amfObj.put(Base64.regionMatches("", 98 + 31), new AMFDataItem(FileChunk.getChars(36 + 111, "") + streamName + ""));
		amfObj.put(FileChunk.getChars(-57 - 34, ""), new AMFDataItem(clientId));

		boolean hasFastPlay = fastPlaySettings != null;
		double fastPlayMultiplier = fastPlaySettings == null ? 1.0 : fastPlaySettings.getMultiplier();
		long fastPlayStartTC = fastPlaySettings == null ? 0 : fastPlaySettings.getStartTC() + fastPlaySettings.getStartTCOffset();
		int fastPlayDirection = fastPlaySettings == null ? 1 : fastPlaySettings.getDirection();
		
		amfObj.put(FileChunk.getChars(1360 / 244, ""), new AMFDataItem(hasFastPlay));
		if (hasFastPlay)
		{
			amfObj.put(FileChunk.getChars(109 + 8, ""), new AMFDataItem(fastPlayMultiplier));
			amfObj.put(FileChunk.getChars(23 * 45, ""), new AMFDataItem(fastPlayStartTC));
			amfObj.put(FileChunk.getChars(5 + 102, ""), new AMFDataItem(fastPlayDirection));
		}
		
		return amfObj;
	}
	
	public int sendPlaySeek(long startTC, long timecode, String streamName)
	{
		return sendPlaySeek((OutputStream)null, startTC, timecode, streamName, null);
	}

	public int sendPlaySeek(OutputStream outStream, long startTC, long timecode, String streamName)
	{
		return sendPlaySeek(outStream, startTC, timecode, streamName, null);
	}

	/**
	 * Sends control codes 1, 4 and 0 in that order. Next comes either the playlist notifications,
	 * when a list is given, or a single seek status stamped with timecode whose description embeds
	 * startTC and the stream id. The play-info message follows, then the access status when
	 * createAccessStatus produces one. The playlist branch passes startTC as the offset.
	 */
	public int sendPlaySeek(OutputStream outStream, long startTC, long timecode, String streamName, List<Integer> playlistNotifications)
	{
		int writeBytes = 0;

		IClient drmClient = null;

		ResponseFunctions respFunctions = getClient().getRespFunctions();
		ResponseFunction respFunc = null;
		AMFDataObj amfObj = null;
		double clientId = getClient().getClientId();

		writeBytes += sendControlBytes(0x01, outStream);
		writeBytes += sendControlBytes(0x04, outStream);
		writeBytes += sendControlBytes(0x00, outStream);

		if (playlistNotifications != null)
		{
			sendPlaylistNotify(playlistNotifications, outStream, timecode, startTC);
		}
		else
		{
			respFunc = new ResponseFunction(this, getRespAMFDataObj());
			respFunc.createDefaultMessage(Base64.regionMatches("", 21 * 49), 0);
			respFunc.setSrc(src);
			respFunc.setTimecode(timecode);
	
			amfObj = new AMFDataObj();
			amfObj.put(Base64.regionMatches("", -2 + 86), new AMFDataItem(FileChunk.getChars(-3 - 28, "")));
			amfObj.put(FileChunk.getChars(1559 / 240, ""), new AMFDataItem(Base64.regionMatches("", 56 - -2)));
			amfObj.put(Base64.regionMatches("", 56 - -44), new AMFDataItem(Base64.regionMatches("", 694 / 152) + startTC + Base64.regionMatches("", 489 / 104) + src + Base64.regionMatches("", 101 - 46)));
			amfObj.put(Base64.regionMatches("", 286 / 52), new AMFDataItem(streamName));
			amfObj.put(Base64.regionMatches("", 7 * 17), new AMFDataItem(clientId));
			
			respFunc.addBody(amfObj);
	
			if (outStream == null)
			{
				respFunctions.add(respFunc);
			}
			else
			{
				writeBytes += respFunc.write(outStream, true, ((Client)client).getSendChunkSize());
			}
		}
		
		respFunc = new ResponseFunction(this, getRespAMFDataObj());
		respFunc.createDefaultMessage(FileChunk.getChars(29 - 20, ""), 0);
		respFunc.setSrc(src);
		respFunc.addBody(buildPlayInfo(streamName));

		if (outStream == null)
		{
			respFunctions.add(respFunc);
		}
		else
		{
			writeBytes += respFunc.write(outStream, ((Client) client).getSendChunkSize());
		}

		ResponseFunction accessStatusFunc = createAccessStatus();
		if (accessStatusFunc != null)
		{
			if (outStream == null)
			{
				respFunctions.add(accessStatusFunc);
			}
			else
			{
				writeBytes += accessStatusFunc.write(outStream, ((Client) client).getSendChunkSize());
			}
		}

		return writeBytes;
	}

	/**
	 * This overload and the two-argument sendPlaySwitch do the same thing: each queues a
	 * non-transition, non-live start without playlist notifications.
	 */
	public int sendPlayStart(String streamName, long timecode)
	{
		return sendPlayStart((OutputStream)null, streamName, false, timecode, null);
	}

	public int sendPlaySwitch(String streamName, long timecode)
	{
		return sendPlayStart((OutputStream)null, streamName, false, timecode, null);
	}

	public int sendPlaySwitch(OutputStream outStream,
				String streamName,
				boolean isTransition,
				long timecode)
	{
			return sendPlayStart(outStream, streamName, isTransition, timecode, null);
	}
	
	public int sendPlayStart(OutputStream outStream,
				String streamName,
				boolean isTransition,
				long timecode)
	{
			return sendPlayStart(outStream, streamName, isTransition, timecode, null);
	}	

	public int sendPlayStart(OutputStream outStream,
					String streamName,
					boolean isTransition,
					long timecode,
					List<Integer> playlistNotifications)
	{
		return sendPlayStart(outStream,
					streamName,
					isTransition,
					false,
					timecode,
					playlistNotifications);

	}

	/**
	 * Chooses the control codes from the two flags, in this order: a transition sends 1, a
	 * non-live play sends 4, and a non-transition sends 0. A fresh VOD start (false, false) sends
	 * 4 then 0; a VOD transition (true, false) sends 1 then 4; a live transition (true, true)
	 * sends only 1. Playlist notifications use the timecode as both timecode and offset. The
	 * play-info message and the optional access status follow.
	 */
	public int sendPlayStart(OutputStream outStream,
					String streamName,
					boolean isTransition,
					boolean isLivePlay,
					long timecode,
					List<Integer> playlistNotifications)
	{
		int writeBytes = 0;

		IClient drmClient = null;

		ResponseFunctions respFunctions = getClient().getRespFunctions();
		ResponseFunction respFunc = null;
		AMFDataObj amfObj = null;
		double clientId = getClient().getClientId();

		if (isTransition)
		{
			writeBytes += sendControlBytes(0x01, outStream);
		}

		if (!isLivePlay)
		{
			writeBytes += sendControlBytes(0x04, outStream);
		}

		if (!isTransition)
		{
			writeBytes += sendControlBytes(0x00, outStream);				
		}

		if (playlistNotifications != null)
		{
			sendPlaylistNotify(playlistNotifications, outStream, timecode, timecode);
		}

		respFunc = new ResponseFunction(this, getRespAMFDataObj());
		respFunc.createDefaultMessage(FileChunk.getChars(113 - 102, ""), 0);
		respFunc.setSrc(src);

		respFunc.addBody(buildPlayInfo(streamName));

		if (outStream == null)
		{
			respFunctions.add(respFunc);
		}
		else
		{
			writeBytes += respFunc.write(outStream, ((Client) client).getSendChunkSize());
		}

		ResponseFunction accessStatusFunc = createAccessStatus();
		if (accessStatusFunc != null)
		{
			if (outStream == null)
			{
				respFunctions.add(accessStatusFunc);
			}
			else
			{
				writeBytes += accessStatusFunc.write(outStream, ((Client)client).getSendChunkSize());
			}
		}
		return writeBytes;

	}

	/**
	 * Builds the access-status message only when the flag below is true. The flag defaults to true
	 * and is replaced by the client's isFlashVersion90115 answer when a client is set. The body
	 * holds entries 2 and 3 of getAccess, the audio and video sample-access flags for the stream's
	 * current name, in a type 18 message. Otherwise it returns null, and every caller then skips
	 * the message.
	 */
	private final ResponseFunction createAccessStatus()
	{
		boolean isFlashVersion90115 = true;
		if(this.client != null)
			isFlashVersion90115 = this.client.isFlashVersion90115();
		
		ResponseFunction respFunc = null;
		
		if(isFlashVersion90115) 
		{
			boolean[] access = getAccess(this.client, this.name);
			
			respFunc = new ResponseFunction(this, getRespAMFDataObj());
			respFunc.createPlayStatusMessage(FileChunk.getChars(-55 - -54, ""));
			respFunc.setSrc(src);
			respFunc.setType(18);

			respFunc.addBody(new AMFDataItem(access[2]));
			respFunc.addBody(new AMFDataItem(access[3]));
		}
		

		return respFunc;
		
	}

	/**
	 * Sends control code 0, then a start status stamped with timecode. Next comes the play-info
	 * body extended with the duration as text (12000 becomes the string 12000), also stamped and
	 * written with true. The optional access status comes last.
	 */
	public int sendLivePlayStart(OutputStream outStream, String streamName, long timecode, long duration)
	{
		int writeBytes = 0;

		IClient drmClient = null;

		ResponseFunctions respFunctions = getClient().getRespFunctions();
		ResponseFunction respFunc = null;
		AMFDataObj amfObj = null;
		double clientId = getClient().getClientId();

		writeBytes += sendControlBytes(0x00, outStream);

		respFunc = new ResponseFunction(this, getRespAMFDataObj());
		respFunc.createDefaultMessage(Base64.regionMatches("", 267 / 65), 0);
		respFunc.setSrc(src);
		respFunc.setTimecode(timecode);

		amfObj = new AMFDataObj();
		amfObj.put(FileChunk.getChars(1145 / 200, ""), new AMFDataItem(FileChunk.getChars(1140 / 169, "")));
		amfObj.put(Base64.regionMatches("", -60 - -61), new AMFDataItem(Base64.regionMatches("", 1027 / 250)));
		amfObj.put(Base64.regionMatches("", 164 / 53), new AMFDataItem(FileChunk.getChars(87 + 22, "") + streamName + ""));
		amfObj.put(Base64.regionMatches("", -1 - -45), new AMFDataItem(clientId));
		
		respFunc.addBody(amfObj);

		if (outStream == null)
		{
			respFunctions.add(respFunc);
		}
		else
		{
			writeBytes += respFunc.write(outStream, true, ((Client) client).getSendChunkSize());
		}
		
		ResponseFunction respFuncPlayInfo = null;
		respFuncPlayInfo = new ResponseFunction(this, getRespAMFDataObj());
		respFuncPlayInfo.createDefaultMessage(Base64.regionMatches("", 686 / 107), 0);
		respFuncPlayInfo.setSrc(src);
		
		AMFDataObj amfObjPlayInfo = buildPlayInfo(streamName);
		amfObjPlayInfo.put(FileChunk.getChars(80 - 53, ""), new AMFDataItem(duration+""));
		respFuncPlayInfo.addBody(amfObjPlayInfo);
		respFuncPlayInfo.setTimecode(timecode);
		
		if (outStream == null)
		{
			respFunctions.add(respFuncPlayInfo);
		}
		else
		{
			writeBytes += respFuncPlayInfo.write(outStream, true, ((Client)client).getSendChunkSize());
		}
			
			ResponseFunction respFuncAccessStatus= createAccessStatus();
			if (respFuncAccessStatus != null)
			{
				if (outStream == null)
				{
					respFunctions.add(respFuncAccessStatus);
				}
				else
				{
					writeBytes += respFuncAccessStatus.write(outStream, ((Client)client).getSendChunkSize());
				}
			}
			
			return writeBytes;
	}

	/**
	 * Sends no control codes. The first message is a switch status stamped with timecode that
	 * carries the stream name in its description and again on its own. The second is a type 18
	 * play-status message holding the play info plus one fixed entry. The access status follows
	 * when createAccessStatus returns one.
	 */
	public int sendVODPlaySwitch(OutputStream outStream,
					String streamName,
					long timecode)
	{
		int writeBytes = 0;

		IClient drmClient = null;

		ResponseFunctions respFunctions = getClient().getRespFunctions();
		ResponseFunction respFunc = null;
		AMFDataObj amfObj = null;
		double clientId = getClient().getClientId();

		respFunc = new ResponseFunction(this, getRespAMFDataObj());
		respFunc.createDefaultMessage(FileChunk.getChars(47 * 47, ""), 0);
		respFunc.setSrc(src);
		respFunc.setTimecode(timecode);

		amfObj = new AMFDataObj();
		amfObj.put(FileChunk.getChars(59 * 37, ""), new AMFDataItem(Base64.regionMatches("", -62 - -6)));
		amfObj.put(Base64.regionMatches("", 103 + 73), new AMFDataItem(FileChunk.getChars(59 * 33, "")));
		amfObj.put(FileChunk.getChars(32 - 42, ""), new AMFDataItem(FileChunk.getChars(23 * 41, "") + streamName + ""));
		amfObj.put(Base64.regionMatches("", 47 - 20), new AMFDataItem(streamName));
		amfObj.put(Base64.regionMatches("", 107 + 80), new AMFDataItem(FileChunk.getChars(39 * 29, "")));
		amfObj.put(FileChunk.getChars(27 * 37, ""), new AMFDataItem(clientId));

		respFunc.addBody(amfObj);

		if (outStream == null)
		{
			respFunctions.add(respFunc);
		}
		else
		{
			writeBytes += respFunc.write(outStream, true, ((Client) client).getSendChunkSize());
		}

		respFunc = new ResponseFunction(this, getRespAMFDataObj());
		respFunc.createPlayStatusMessage(Base64.regionMatches("", -41 - -34));
		respFunc.setSrc(src);

		AMFDataObj amfObjPlayInfo = buildPlayInfo(streamName);
		amfObjPlayInfo.put(FileChunk.getChars(35 * 57, ""), new AMFDataItem(Base64.regionMatches("", 59 * 13)));
		respFunc.addBody(amfObjPlayInfo);
		respFunc.setTimecode(timecode);
		respFunc.setType(18);

		if (outStream == null)
		{
			respFunctions.add(respFunc);
		}
		else
		{
			writeBytes += respFunc.write(outStream, true, ((Client) client).getSendChunkSize());
		}

		ResponseFunction accessStatusFunc = createAccessStatus();
		if (accessStatusFunc != null)
		{
			if (outStream == null)
			{
				respFunctions.add(accessStatusFunc);
			}
			else
			{
				writeBytes += accessStatusFunc.write(outStream, ((Client) client).getSendChunkSize());
			}
		}

		return writeBytes;
	}

	/**
	 * Has the same shape as sendVODPlaySwitch with its own message texts: no control codes, a
	 * switch status, a type 18 play-status message with the play info plus one fixed entry, then
	 * the optional access status.
	 */
	public int sendLivePlaySwitch(OutputStream outStream,
					String streamName,
					long timecode)
	{
		int writeBytes = 0;

		IClient drmClient = null;

		ResponseFunctions respFunctions = getClient().getRespFunctions();
		ResponseFunction respFunc = null;
		AMFDataObj amfObj = null;
		double clientId = getClient().getClientId();

		respFunc = new ResponseFunction(this, getRespAMFDataObj());
		respFunc.createDefaultMessage(Base64.regionMatches("", -50 - -37), 0);
		respFunc.setSrc(src);
		respFunc.setTimecode(timecode);

		amfObj = new AMFDataObj();
		amfObj.put(Base64.regionMatches("", -41 - 48), new AMFDataItem(FileChunk.getChars(126 + 74, "")));
		amfObj.put(FileChunk.getChars(19 - 3, ""), new AMFDataItem(FileChunk.getChars(1548 / 242, "")));
		amfObj.put(Base64.regionMatches("", 47 * 29), new AMFDataItem(Base64.regionMatches("", 22 - -43) + streamName + ""));
		amfObj.put(FileChunk.getChars(109 + 64, ""), new AMFDataItem(streamName));
		amfObj.put(FileChunk.getChars(70 + 99, ""), new AMFDataItem(FileChunk.getChars(37 * 31, "")));
		amfObj.put(FileChunk.getChars(22 + 78, ""), new AMFDataItem(clientId));

		respFunc.addBody(amfObj);

		if (outStream == null)
		{
			respFunctions.add(respFunc);
		}
		else
		{
			writeBytes += respFunc.write(outStream, true, ((Client) client).getSendChunkSize());
		}

		respFunc = new ResponseFunction(this, getRespAMFDataObj());
		respFunc.createPlayStatusMessage(Base64.regionMatches("", 744 / 216));
		respFunc.setSrc(src);

		AMFDataObj amfObjPlayInfo = buildPlayInfo(streamName);
		amfObjPlayInfo.put(FileChunk.getChars(856 / 171, ""), new AMFDataItem(FileChunk.getChars(270 / 55, "")));
		respFunc.addBody(amfObjPlayInfo);
		respFunc.setTimecode(timecode);
		respFunc.setType(18);

		if (outStream == null)
		{
			respFunctions.add(respFunc);
		}
		else
		{
			writeBytes += respFunc.write(outStream, true, ((Client) client).getSendChunkSize());
		}

		ResponseFunction accessStatusFunc = createAccessStatus();
		if (accessStatusFunc != null)
		{
			if (outStream == null)
			{
				respFunctions.add(accessStatusFunc);
			}
			else
			{
				writeBytes += accessStatusFunc.write(outStream, ((Client) client).getSendChunkSize());
			}
		}

		return writeBytes;
	}

	
	/**
	 * Sends control code 0, then a seek status whose description embeds a fixed play-head position
	 * of -1000 and the stream id. The play-info message stamped with timecode and the optional
	 * access status follow. Unlike sendPlaySeek, it sends neither control code 1 nor 4 and has no
	 * playlist branch.
	 */
	public int sendLivePlaySeek(OutputStream outStream,
					String streamName,
					long timecode)
	{
		int writeBytes = 0;
		
		IClient drmClient = null;
		
		ResponseFunctions respFunctions = getClient().getRespFunctions();
		ResponseFunction respFunc = null;
		AMFDataObj amfObj = null;
		double clientId = getClient().getClientId();
		
		writeBytes += sendControlBytes(0x00, outStream);
		
		respFunc = new ResponseFunction(this, getRespAMFDataObj());
		respFunc.createDefaultMessage(Base64.regionMatches("", 666 / 208), 0);
		respFunc.setSrc(src);
		respFunc.setTimecode(timecode);
		
		int playHeadPos = -1000;
		
		amfObj = new AMFDataObj();
		amfObj.put(Base64.regionMatches("", 117 + 114), new AMFDataItem(Base64.regionMatches("", -20 - 24)));
		amfObj.put(FileChunk.getChars(114 + 20, ""), new AMFDataItem(Base64.regionMatches("", 29 - -12)));
		amfObj.put(FileChunk.getChars(5 * 27, ""), new AMFDataItem(Base64.regionMatches("", 114 + 27) + playHeadPos + FileChunk.getChars(53 * 21, "") + src + FileChunk.getChars(74 + 51, "")));
		amfObj.put(Base64.regionMatches("", 332 / 91), new AMFDataItem(clientId));
		
		respFunc.addBody(amfObj);
		
		if (outStream == null)
		{
			respFunctions.add(respFunc);
		}
		else
		{
			writeBytes += respFunc.write(outStream, true, ((Client)client).getSendChunkSize());
		}
		
		ResponseFunction respFuncPlayInfo = null;
		respFuncPlayInfo = new ResponseFunction(this, getRespAMFDataObj());
		respFuncPlayInfo.createDefaultMessage(FileChunk.getChars(107 + 111, ""), 0);
		respFuncPlayInfo.setSrc(src);
		respFuncPlayInfo.setTimecode(timecode);
		
		respFuncPlayInfo.addBody(buildPlayInfo(streamName));
		
		if (outStream == null)
		{
			respFunctions.add(respFuncPlayInfo);
		}
		else
		{
			writeBytes += respFuncPlayInfo.write(outStream, true, ((Client)client).getSendChunkSize());
		}
			
		ResponseFunction respFuncAccessStatus = createAccessStatus();
		if (respFuncAccessStatus != null)
		{
			if (outStream == null)
			{
				respFunctions.add(respFuncAccessStatus);
			}
			else
			{
				writeBytes += respFuncAccessStatus.write(outStream, ((Client)client).getSendChunkSize());
			}
		}
		return writeBytes;
	}	
	
	public int sendPlayStatus(long timecode, int status, double position, double duration)
	{
		return sendPlayStatus((OutputStream)null, timecode, status, position, duration);
	}
	/**
	 * Status 2 or 3 is preceded by control code 1. The code text is chosen for status 1, 2 or 3,
	 * and any other value keeps the default text. The body carries that code with position and
	 * duration as numbers, in a type 18 play-status message stamped with timecode.
	 */
	public int sendPlayStatus(OutputStream outStream, long timecode, int status, double position, double duration)
	{
		int writeBytes = 0;

		IClient drmClient = null;

		ResponseFunctions respFunctions = getClient().getRespFunctions();
		ResponseFunction respFunc = null;
		AMFDataObj amfObj = null;

		if (status == 3 || status == 2)
		{
			writeBytes += sendControlBytes(SEND_CONTROL1, outStream);
		}

		respFunc = new ResponseFunction(this, getRespAMFDataObj());
		respFunc.createPlayStatusMessage(FileChunk.getChars(-39 - -59, ""));
		respFunc.setType(18);
		respFunc.setTimecode(timecode);
		respFunc.setSrc(src);

		String statusCode = Base64.regionMatches("", 395 / 63);
		switch (status)
		{
			case 1:
			{
				statusCode = Base64.regionMatches("", 1076 / 228);
				break;
			}

			case 2:
			{
				statusCode = FileChunk.getChars(109 + 13, "");
				break;
			}

			case 3:
			{
				statusCode = Base64.regionMatches("", 97 - 48);
				break;
			}
		}

		amfObj = new AMFDataObj();
		amfObj.put(FileChunk.getChars(25 * 55, ""), new AMFDataItem(FileChunk.getChars(93 + 58, "")));
		amfObj.put(FileChunk.getChars(42 - 49, ""), new AMFDataItem(statusCode));              
		amfObj.put(Base64.regionMatches("", 3 - 1), new AMFDataItem(position));
		amfObj.put(Base64.regionMatches("", 2 + 72), new AMFDataItem(duration));

		respFunc.addBody(amfObj);

		if (outStream == null)
		{
			respFunctions.add(respFunc);
		}
		else
		{
			writeBytes += respFunc.write(outStream, true, ((Client)client).getSendChunkSize());
		}
		return writeBytes;
	}

	public int sendPauseNotify(long timecode, String streamName)
	{
		return sendPauseNotify((OutputStream)null, timecode, streamName);
	}

	/**
	 * Sends control code 1, then a pause status carrying the stream name both in its description
	 * and as its own entry. The write path uses the overload without the boolean argument.
	 */
	public int sendPauseNotify(OutputStream outStream, long timecode, String streamName)
	{
		int writeBytes = 0;

		IClient drmClient = null;

		ResponseFunctions respFunctions = getClient().getRespFunctions();
		ResponseFunction respFunc = null;
		AMFDataObj amfObj = null;
		double clientId = getClient().getClientId();

		writeBytes += sendControlBytes(SEND_CONTROL1, outStream);

		respFunc = new ResponseFunction(this, getRespAMFDataObj());
		respFunc.createDefaultMessage(FileChunk.getChars(63 * 27, ""), 0);
		respFunc.setSrc(src);

		amfObj = new AMFDataObj();
		amfObj.put(Base64.regionMatches("", 115 - 31), new AMFDataItem(Base64.regionMatches("", 574 / 117)));
		amfObj.put(FileChunk.getChars(14 - -46, ""), new AMFDataItem(FileChunk.getChars(776 / 195, "")));
		amfObj.put(Base64.regionMatches("", -62 - -57), new AMFDataItem(FileChunk.getChars(596 / 187, "") + streamName + ""));
		amfObj.put(Base64.regionMatches("", 5 * 17), new AMFDataItem(streamName));
		amfObj.put(FileChunk.getChars(59 * 21, ""), new AMFDataItem(clientId));
		
		respFunc.addBody(amfObj);

		if (outStream == null)
		{
			respFunctions.add(respFunc);
		}
		else
		{
			writeBytes += respFunc.write(outStream, ((Client)client).getSendChunkSize());
		}

		return writeBytes;
	}


	public int sendUnpauseNotify(long timecode, String streamName)
	{
		return sendUnpauseNotify((OutputStream)null, timecode, streamName, null);
	}
	public int sendUnpauseNotify(OutputStream outStream, long timecode, String streamName)
	{
		return sendUnpauseNotify(outStream, timecode, streamName, null);
	}

	/**
	 * Sends control codes 4 then 0, then either the playlist notifications (timecode used as both
	 * timecode and offset) or one unpause status stamped with timecode. The play-info message and
	 * the optional access status follow. This is the sendPlaySeek sequence without the leading
	 * control code 1.
	 */
	public int sendUnpauseNotify(OutputStream outStream, long timecode, 
		String streamName, List<Integer> playlistNotifications)
	{
		int writeBytes = 0;

		IClient drmClient = null;

		ResponseFunctions respFunctions = getClient().getRespFunctions();
		ResponseFunction respFunc = null;
		AMFDataObj amfObj = null;
		double clientId = getClient().getClientId();

		writeBytes += sendControlBytes(SEND_CONTROL4, outStream);
		writeBytes += sendControlBytes(SEND_CONTROL0, outStream);

		if (playlistNotifications != null)
		{
			sendPlaylistNotify(playlistNotifications, outStream, timecode, timecode);
		}
		else
		{
			respFunc = new ResponseFunction(this, getRespAMFDataObj());
			respFunc.createDefaultMessage(FileChunk.getChars(10 - 36, ""), 0);
			respFunc.setSrc(src);
			respFunc.setTimecode(timecode);

			amfObj = new AMFDataObj();
			amfObj.put(FileChunk.getChars(-10 - 30, ""), new AMFDataItem(Base64.regionMatches("", 52 - 45)));
			amfObj.put(Base64.regionMatches("", 1587 / 235), new AMFDataItem(FileChunk.getChars(93 - 12, "")));
			amfObj.put(Base64.regionMatches("", 6 - -53), new AMFDataItem(FileChunk.getChars(15 - 30, "") + streamName + ""));
			amfObj.put(FileChunk.getChars(89 + 73, ""), new AMFDataItem(streamName));
			amfObj.put(FileChunk.getChars(587 / 111, ""), new AMFDataItem(clientId));

			respFunc.addBody(amfObj);

			if (outStream == null)
			{
				respFunctions.add(respFunc);
			}
			else
			{
				writeBytes += respFunc.write(outStream, true, ((Client)client).getSendChunkSize());
			}
		}

		respFunc = new ResponseFunction(this, getRespAMFDataObj());
		respFunc.createDefaultMessage(FileChunk.getChars(574 / 102, ""), 0);
		respFunc.setSrc(src);

		respFunc.addBody(buildPlayInfo(streamName));

		if (outStream == null)
		{
			respFunctions.add(respFunc);
		}
		else
		{
			writeBytes += respFunc.write(outStream, ((Client) client).getSendChunkSize());
		}

		ResponseFunction accessStatusFunc = createAccessStatus();
		if (accessStatusFunc != null)
		{
				if (outStream == null)
				{
					respFunctions.add(accessStatusFunc);
				}
				else
				{
					writeBytes += accessStatusFunc.write(outStream, ((Client)client).getSendChunkSize());
				}
		}

		return writeBytes;
	}

	/**
	 * Sends one message per recognised code, in list order; codes other than 1 and 2 are skipped.
	 * Code 1 gives a message whose description embeds offset and the stream id; code 2 gives one
	 * whose description embeds the stream name. Both use the stream's stored name rather than a
	 * parameter and are stamped with timecode. A list of 2, 1, 2 produces three messages in that
	 * order.
	 */
	private final int sendPlaylistNotify(List<Integer> playlistNotifications,
						OutputStream outStream,
										long timecode, 
										long offset)
	{
		int writeBytes = 0;

		IClient drmClient = null;

		ResponseFunctions respFunctions = getClient().getRespFunctions();
		ResponseFunction respFunc = null;
		AMFDataObj amfObj = null;
		double clientId = getClient().getClientId();

		Iterator<Integer> iter = playlistNotifications.iterator();
		while(iter.hasNext())
		{
			int playlistCode = iter.next();
			switch(playlistCode)
			{
				case 1:
				{
					respFunc = new ResponseFunction(this, getRespAMFDataObj());
					respFunc.createDefaultMessage(FileChunk.getChars(88 + 58, ""), 0);
					respFunc.setSrc(src);
					respFunc.setTimecode(timecode);

					amfObj = new AMFDataObj();

					amfObj.put(FileChunk.getChars(62 + 111, ""), new AMFDataItem(FileChunk.getChars(3 * 5, "")));
					amfObj.put(Base64.regionMatches("", 49 * 17), new AMFDataItem(Base64.regionMatches("", 482 / 110)));
					amfObj.put(Base64.regionMatches("", 1325 / 196), 
								new AMFDataItem(FileChunk.getChars(285 / 89, "") + offset + FileChunk.getChars(41 - 47, "") + src + FileChunk.getChars(41 * 27, "")) );
					amfObj.put(FileChunk.getChars(39 * 63, ""), new AMFDataItem(name));
					amfObj.put(FileChunk.getChars(5 * 39, ""), new AMFDataItem(clientId));

					respFunc.addBody(amfObj);

					if (outStream == null)
					{
						respFunctions.add(respFunc);
					}
					else
					{
						writeBytes += respFunc.write(outStream, true, ((Client)client).getSendChunkSize());
					}

				}
				break;

				case 2:
				{
					respFunc = new ResponseFunction(this, getRespAMFDataObj());
					respFunc.createDefaultMessage(Base64.regionMatches("", 234 / 42), 0);
					respFunc.setSrc(src);
					respFunc.setTimecode(timecode);

					amfObj = new AMFDataObj();
					amfObj.put(FileChunk.getChars(558 / 94, ""), new AMFDataItem(Base64.regionMatches("", -63 - -43)));
					amfObj.put(Base64.regionMatches("", 107 - 76), new AMFDataItem(Base64.regionMatches("", 385 / 60)));
					amfObj.put(FileChunk.getChars(43 * 33, ""), new AMFDataItem(Base64.regionMatches("", -29 - 36) + name + ""));
					amfObj.put(Base64.regionMatches("", 339 / 70), new AMFDataItem(name));
					amfObj.put(FileChunk.getChars(32 + 84, ""), new AMFDataItem(clientId));

					respFunc.addBody(amfObj);
											
					if (outStream == null)
					{
						respFunctions.add(respFunc);
					}
					else
					{
						writeBytes += respFunc.write(outStream, true, ((Client)client).getSendChunkSize());
					}
				}
				break;
			}
		}

		return writeBytes;
	}

	public boolean isAppend()
	{
		synchronized (lock)
		{
			return isAppend;
		}
	}

	public void setAppend(boolean isAppend)
	{
		synchronized (lock)
		{
			this.isAppend = isAppend;
		}
	}

	public void setPlayer(IMediaStreamPlay player)
	{
		this.player = player;
	}

	public IMediaStreamPlay getPlayer()
	{
		return player;
	}

	/**
	 * Gives how many bytes of the current packet are still expected. With a declared audio size of
	 * 300 and 128 bytes added, 172 remain. After a packet completes the counter is back at 0, so
	 * the result again equals the full size.
	 */
	public int getAudioMissing()
	{
		synchronized (lock)
		{
			return getAudioSize() - audioBytes;
		}
	}

	public int getVideoMissing()
	{
		synchronized (lock)
		{
			return getVideoSize() - videoBytes;
		}
	}

	public int getDataMissing()
	{
		synchronized (lock)
		{
			return getDataSize() - dataBytes;
		}
	}

	/**
	 * Only counts bytes; data and offset are not stored. The counter resets only on an exact match
	 * with the declared size: with size 300, chunks of 128, 128 and 44 give 128, 256, then 300,
	 * which resets to 0. The audio and data variants work the same way.
	 */
	public void addVideoData(byte[] data, int offset, int length)
	{
		synchronized (lock)
		{
			videoBytes += length;
			if (videoBytes == getVideoSize())
				videoBytes = 0;
		}
	}

	public void addAudioData(byte[] data, int offset, int length)
	{
		synchronized (lock)
		{
			audioBytes += length;
			if (audioBytes == getAudioSize())
				audioBytes = 0;
		}
	}

	public void addDataData(byte[] data, int offset, int length)
	{
		synchronized (lock)
		{
			dataBytes += length;
			if (dataBytes == getDataSize())
				dataBytes = 0;
		}
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}
	
	public List<AMFPacket> getPlayPackets()
	{
		return null;
	}
	
	public AMFPacket getLastKeyFrame()
	{
		return null;
	}

	public AMFPacket getLastPacket()
	{
		return null;
	}
	
	public long getMaxTimecode()
	{
		return -1;
	}

	public String getStreamType()
	{
		return streamType;
	}

	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

	/**
	 * Sends a command to the stream using AMF3 encoding.
	 * @param cmd  command name
	 * @param params optional AMF params for command
	 */
	public void sendDirectAMF3(String cmd, Object... params)
	{
		sendDirectInternal(cmd, AMFUtils.convertParams(params), 3);
	}

	/**
	 * Sends a command to the stream; the encoding is chosen from the params.
	 * @param cmd  command name
	 * @param params optional AMF params for command
	 */
	public void sendDirect(String cmd, Object... params)
	{
		sendDirectInternal(cmd, AMFUtils.convertParams(params));
	}

	/**
	 * Sends a command to the stream using AMF3 encoding.
	 * @param cmd  command name
	 */
	public void sendDirectAMF3(String cmd)
	{
		sendDirectInternal(cmd, null, 3);
	}

	/**
	 * Sends a command to the stream.
	 * @param cmd  command name
	 */
	public void sendDirect(String cmd)
	{
		sendDirectInternal(cmd, null);
	}

	/**
	 * Sends a command to the stream.
	 * Determines the encoding by looking at the args.
	 * @param cmd  command name
	 * @param args optional AMF args for command
	 */
	public void sendDirectInternal(String cmd, AMFData[] args)
	{
		sendDirectInternal(cmd, args, resolveTargetEncoding(args));

	}

	/**
	 * Builds an AMF list with the command name first and the arguments after it, serializes it and
	 * queues the bytes instead of sending them. A positive target encoding adds a one-byte zero
	 * header and sets the context's target encoding. After queuing it calls doIdle on the client,
	 * which requires the client to be a Client.
	 */
	public void sendDirectInternal(String cmd, AMFData[] args, int targetEncoding)
	{
		AMFDataList list = new AMFDataList();
		list.add(new AMFDataItem(cmd));

		if (args != null)
		{
			for (int i = 0; i < args.length; i++)
			{
				list.add(args[i]);
			}
		}

		byte[] header = null;
		AMFDataContextSerialize context = AMFData
				.createContextSerialize(0);

		if (targetEncoding > 0)
		{
			header = new byte[1];
			header[0] = 0;
			context.setTargetEncoding(targetEncoding);
		}

		// Serialize the contents of the list
		byte[] bytes = list.serialize(context, header);

		queueSendDirectMessage(new  SendDirectMessage(bytes, targetEncoding));
		
		IClient client = getClient();
		if (client != null)
			((Client)client).doIdle();
	}

	/**
	 * Creates the list on first use, so a non-null list always holds at least one message until
	 * the next drain.
	 */
	private final void queueSendDirectMessage(SendDirectMessage message)
	{
		synchronized(sendDirectLock)
		{
			if (sendDirectMessages == null)
				sendDirectMessages = new ArrayList<SendDirectMessage>();
			sendDirectMessages.add(message);
		}
	}
	
	/**
	 * True only while messages are queued, because the list is set back to null after every drain.
	 */
	public boolean isSendDirectMessages()
	{
		synchronized(sendDirectLock)
		{
			return sendDirectMessages != null;
		}
	}
	
	/**
	 * Delivers queued direct messages only between data packets: either nothing is missing or
	 * nothing of the current packet has arrived yet. With a data size of 200 and 50 bytes
	 * received, 150 are missing, so the queue waits for a later call. The queue is copied under
	 * sendDirectLock and reset to null, so new messages can be queued while these are delivered
	 * outside the lock.
	 */
	public void processSendDirectMessages()
	{
		int dataMissing = getDataMissing();
		int dataSize = getDataSize();
		if(dataMissing == 0 || dataSize == dataMissing)
		{
			List<SendDirectMessage> sendmessages = null;
			
			synchronized(sendDirectLock)
			{
				if (sendDirectMessages != null)
				{
					sendmessages = new ArrayList<SendDirectMessage>();
					sendmessages.addAll(sendDirectMessages);
					sendDirectMessages.clear();
					sendDirectMessages = null;
				}
			}

			if (sendmessages != null)
			{
				// Every message in one drain gets the same timecode: the larger of the audio and
				// video timecodes at drain time.
				long timecode = Math.max(getAudioTC(), getVideoTC());

				for(SendDirectMessage message : sendmessages)
				{
					int msgType = 18;

					if(message.targetEncoding > 0)
						msgType = 15;
					
					// Records the message as one complete data packet. Type, absolute timecode and
					// size are set first; then addDataData counts exactly size bytes, which
					// returns the counter to 0. That keeps the between-packets condition true for
					// the next message.
					setDataType(msgType);
					setDataTC(timecode, true);
					setDataSize(message.bytes.length);	
					
					startDataPacket();
					addDataData(message.bytes, 0, message.bytes.length);
				
					// Wraps the same bytes as an incoming request and passes them to
					// handleCallback, so callbacks registered by name see the message.
					RequestFunction callbackRequestFunc = new RequestFunction();
					callbackRequestFunc.setSize(message.bytes.length);
					callbackRequestFunc.setSrc(getSrc());
					callbackRequestFunc.setType(msgType);			
					callbackRequestFunc.setTimecode(timecode);
					callbackRequestFunc.setWmsNumber(0);
					callbackRequestFunc.addData(message.bytes, 0, message.bytes.length);
					handleCallback(callbackRequestFunc);
				}
				
				sendmessages.clear();
				sendmessages = null;
			}
		}
	}
	
	/**
	 * Hands the given bytes to the registered callbacks as a request of the given type and
	 * timecode, without touching the data packet counters.
	 */
	public void sendDataToCallback(int msgType, long timecode, byte[] data, int offset, int length)
	{
		RequestFunction callbackRequestFunc = new RequestFunction();
		callbackRequestFunc.setSize(length);
		callbackRequestFunc.setSrc(getSrc());
		callbackRequestFunc.setType(msgType);			
		callbackRequestFunc.setTimecode(timecode);
		callbackRequestFunc.setWmsNumber(0);
		callbackRequestFunc.addData(data, offset, length);
		handleCallback(callbackRequestFunc);		
	}
	
	public void sendAMF3(String cmd, Object... params)
	{
		sendInternal(cmd, AMFUtils.convertParams(params), 3);
	}

	public void send(String cmd, Object... params)
	{
		sendInternal(cmd, AMFUtils.convertParams(params));
	}

	public void sendAMF3(String cmd)
	{
		sendInternal(cmd, null, 3);
	}

	public void send(String cmd)
	{
		sendInternal(cmd, null);
	}

	/**
	 * Returns 3 when any argument is an AMFDataByteArray and 0 otherwise, including for a null or
	 * empty array. For example, a string item followed by a byte array gives 3.
	 */
	private final int resolveTargetEncoding(AMFData[] args)
	{
		int targetEncoding = 0;
		if (args != null)
		{
			for (int i = 0; i < args.length; i++)
			{
				if (args[i] != null && args[i] instanceof AMFDataByteArray)
				{
					targetEncoding = 3;
				}
			}
		}		
		
		return targetEncoding;
	}
	
	public void sendInternal(String cmd, AMFData[] args)
	{
		int targetEncoding = resolveTargetEncoding(args);
		sendInternal(cmd, args, targetEncoding);
	}

	/**
	 * Serializes like sendDirectInternal but does not queue. The bytes go straight to the parent
	 * map's broadcasePlayMessage. The same bytes then reach the local callbacks as type 15 when a
	 * target encoding was used, else 18, stamped with the larger of the audio and video timecodes.
	 * parent must be set.
	 */
	public void sendInternal(String cmd, AMFData[] args, int targetEncoding)
	{
		MediaStreamMap streams = parent;

		AMFDataList list = new AMFDataList();
		list.add(new AMFDataItem(cmd));

		if (args != null)
		{
			for (int i = 0; i < args.length; i++)
			{
				list.add(args[i]);
			}
		}

		byte[] header = null;
		AMFDataContextSerialize context = AMFData
				.createContextSerialize(0);

		if (targetEncoding > 0)
		{
			header = new byte[1];
			header[0] = 0;
			context.setTargetEncoding(targetEncoding);
		}

		// Serialize the contents of the list
		byte[] bytes = list.serialize(context, header);

		streams.broadcasePlayMessage(this, 0, ByteBuffer.wrap(bytes), targetEncoding);

		long timecode = Math.max(getAudioTC(), getVideoTC());

		RequestFunction callbackRequestFunc = new RequestFunction();
		callbackRequestFunc.setSize(bytes.length);
		callbackRequestFunc.setSrc(getSrc());
		callbackRequestFunc.setType(targetEncoding > 0 ? 15 : 18);			
		callbackRequestFunc.setTimecode(timecode);
		callbackRequestFunc.setWmsNumber(0);
		callbackRequestFunc.addData(bytes, 0, bytes.length);
		handleCallback(callbackRequestFunc);
	}

	/**
	 * Marks the stream closed, closes the player if one is attached, then runs the reset hook.
	 * Unlike shutdown, it keeps the player reference.
	 */
	public void close()
	{
		this.isOpen = false;
		if (this.player != null)
			player.close();
		reset();
	}
	
	public boolean isOpen()
	{
		return isOpen;
	}

	public void setOpen(boolean isOpen)
	{
		this.isOpen = isOpen;
	}

	public FastPlaySettings getFastPlaySettings()
	{
		return fastPlaySettings;
	}

	public void setFastPlaySettings(FastPlaySettings fastPlaySettings)
	{
		this.fastPlaySettings = fastPlaySettings;
	}
	
	public void clearFastPlaySettings()
	{
		fastPlaySettings = null;
	}

	/**
	 * The receive flags and frame rate synchronize on the instance, so they do not contend with
	 * lock.
	 */
	public boolean isReceiveAudio()
	{
		synchronized(this)
		{
			return receiveAudio;
		}
	}

	public void setReceiveAudio(boolean receiveAudio)
	{	
		synchronized(this)
		{
			this.receiveAudio = receiveAudio;
		}
	}

	public boolean isReceiveVideo()
	{
		synchronized(this)
		{
			return receiveVideo;
		}
	}

	public void setReceiveVideo(boolean receiveVideo)
	{
		synchronized(this)
		{
			this.receiveVideo = receiveVideo;
		}
	}

	public int getReceiveVideoFPS()
	{
		synchronized(this)
		{
			return receiveVideoFPS;
		}
	}

	public void setReceiveVideoFPS(int receiveVideoFPS)
	{
		synchronized(this)
		{
			this.receiveVideoFPS = receiveVideoFPS;
		}
	}

	public INetConnection getNetConnection()
	{
		return this.netConnection;
	}

	public void setNetConnection(INetConnection netConnection)
	{
		this.netConnection = netConnection;
	}

	// for IMediaStreamCallback
	public void handleCallback(RequestFunction callbackFunc)
	{
		// Dispatches on the first element of the message, so the message must hold at least one.
		// Only an element of type 2, whose value is read as a String, is used as the callback
		// name. A name with no registered callback, or a first element of any other type, reaches
		// no callback.
		AMFDataList callbackObject = callbackFunc.getMessage();
		AMFData amfData = callbackObject.get(0);
		if (amfData.getType() == 2)
		{
			String callbackName = (String) amfData.getValue();
			IMediaStreamCallback cb = (IMediaStreamCallback) callbacks.get(callbackName);
			if (cb != null)
				cb.onCallback(this, callbackFunc, callbackObject);
		}
	}

	/**
	 * Both methods key the map by name alone, so registering a second callback under a name
	 * replaces the first.
	 */
	public void unregisterCallback(String callbackName)
	{
		callbacks.remove(callbackName);
	}

	public void registerCallback(String callbackName, IMediaStreamCallback cb)
	{
		callbacks.put(callbackName, cb);
	}

	/**
	 * Removes whatever callback is stored under the fixed name; the cb argument is not used for
	 * matching. unregisterOnPlayStatus works the same way.
	 */
	public void unregisterOnStatus(IMediaStreamCallback cb)
	{
		unregisterCallback(FileChunk.getChars(20 - 30, ""));
	}

	public void registerOnStatus(IMediaStreamCallback cb)
	{
		registerCallback(FileChunk.getChars(79 + 34, ""), cb);
	}

	public void unregisterOnPlayStatus(IMediaStreamCallback cb)
	{
		unregisterCallback(FileChunk.getChars(8 - 56, ""));
	}

	public void registerOnPlayStatus(IMediaStreamCallback cb)
	{
		registerCallback(Base64.regionMatches("", 42 - 59), cb);
	}

	public void addVideoH264SEIListener(IMediaStreamH264SEINotify listener)
	{
		synchronized(h264SEIListeners)
		{
			h264SEIListeners.add(listener);
		}
	}

	public void removeVideoH264SEIListener(IMediaStreamH264SEINotify listener)
	{
		synchronized(h264SEIListeners)
		{
			h264SEIListeners.remove(listener);
		}
	}
	
	/**
	 * Reads the size under the set's own monitor; true when no SEI listener is registered.
	 */
	public boolean isVideoH264SEIListenerEmpty()
	{
		synchronized(h264SEIListeners)
		{
			if (h264SEIListeners.size() > 0)
				return false;
		}
		
		return true;
	}

	/**
	 * Copies the listeners under the set's monitor and calls them outside it. A listener can then
	 * add or remove listeners from its callback without a ConcurrentModificationException, and
	 * other threads are not blocked on the set during delivery.
	 */
	public void notifyVideoH264Packet(AMFPacket videoPacket, H264SEIMessages seiMessages)
	{
		List<IMediaStreamH264SEINotify> listeners = new ArrayList<IMediaStreamH264SEINotify>();
		synchronized(h264SEIListeners)
		{
			listeners.addAll(h264SEIListeners);
		}
		
		for (IMediaStreamH264SEINotify actionListener : listeners)
		{
			actionListener.onVideoH264Packet(this, videoPacket, seiMessages);
		}
	}
	
	public void addClientListener(IMediaStreamActionNotify listener)
	{
		synchronized(actionListeners)
		{
			actionListeners.add(listener);
		}
	}

	/**
	 * All three overloads add to the one actionListeners set, and a listener added twice is kept
	 * once. The notify methods test each listener's runtime type to decide whether it also
	 * receives the Notify2 or Notify3 events.
	 */
	public void addClientListener(IMediaStreamActionNotify2 listener)
	{
		synchronized(actionListeners)
		{
			actionListeners.add(listener);
		}
	}
	
	public void addClientListener(IMediaStreamActionNotify3 listener)
	{
		synchronized(actionListeners)
		{
			actionListeners.add(listener);
		}
	}

	public void removeClientListener(IMediaStreamActionNotify listener)
	{
		synchronized(actionListeners)
		{
			actionListeners.remove(listener);
		}
	}

	public void removeClientListener(IMediaStreamActionNotify2 listener)
	{
		synchronized(actionListeners)
		{
			actionListeners.remove(listener);
		}
	}

	public void removeClientListener(IMediaStreamActionNotify3 listener)
	{
		synchronized(actionListeners)
		{
			actionListeners.remove(listener);
		}
	}
	
	public void notifyActionPlay(String streamName, double playStart, double playLen, int playTransition)
	{
		// Listeners are notified from a copy taken under the lock
		List<IMediaStreamActionNotify> listeners = null;
		
		synchronized(actionListeners)
		{
			listeners = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		
		for (IMediaStreamActionNotify actionListener : listeners)
		{
			actionListener.onPlay(this, streamName, playStart, playLen, playTransition);
		}
	}
	
	/**
	 * Called for every registered listener; like the other notify methods, it iterates a copy so
	 * listeners may change the set while being notified.
	 */
	public void notifyActionPause(boolean isPause, long timeCode)
	{
		List<IMediaStreamActionNotify> listeners = null;

		synchronized(actionListeners)
		{
			listeners = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}

		for (IMediaStreamActionNotify actionListener : listeners)
		{
			actionListener.onPause(this, isPause, timeCode);
		}
	}

	/**
	 * Only listeners implementing IMediaStreamActionNotify2 receive raw pause events; others are
	 * skipped without error.
	 */
	public void notifyActionPauseRaw(boolean isPause, long timeCode)
	{
		List<IMediaStreamActionNotify> listeners = null;

		synchronized(actionListeners)
		{
			listeners = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}

		for (IMediaStreamActionNotify actionListener : listeners)
		{
			if (actionListener instanceof IMediaStreamActionNotify2)
			{
				IMediaStreamActionNotify2 actionListener2 = (IMediaStreamActionNotify2)actionListener;
				actionListener2.onPauseRaw(this, isPause, timeCode);
			}
		}
	}

	public void notifyActionSeek(double timeCode)
	{
		List<IMediaStreamActionNotify> listeners = null;

		synchronized(actionListeners)
		{
			listeners = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}

		for (IMediaStreamActionNotify actionListener : listeners)
		{
			actionListener.onSeek(this, timeCode);
		}
	}
	
	public void notifyActionPublish(String streamName, boolean isRecord, boolean isAppend)
	{
		List<IMediaStreamActionNotify> listeners = null;

		synchronized(actionListeners)
		{
			listeners = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}

		for (IMediaStreamActionNotify actionListener : listeners)
		{
			actionListener.onPublish(this, streamName, isRecord, isAppend);
		}
	}
	
	public void notifyActionUnPublish(String streamName, boolean isRecord, boolean isAppend)
	{
		List<IMediaStreamActionNotify> listeners = null;

		synchronized(actionListeners)
		{
			listeners = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}

		for (IMediaStreamActionNotify actionListener : listeners)
		{
			actionListener.onUnPublish(this, streamName, isRecord, isAppend);
		}
	}
	
	/**
	 * Metadata goes only to IMediaStreamActionNotify2 listeners; plain listeners do not see it.
	 */
	public void notifyActionOnMetaData(AMFPacket metaDataPacket)
	{
		List<IMediaStreamActionNotify> listeners = null;

		synchronized(actionListeners)
		{
			listeners = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}

		for (IMediaStreamActionNotify actionListener : listeners)
		{
			if (actionListener instanceof IMediaStreamActionNotify2)
			{
				IMediaStreamActionNotify2 actionListener2 = (IMediaStreamActionNotify2)actionListener;
				actionListener2.onMetaData(this, metaDataPacket);
			}
		}
	}
	
	/**
	 * Codec information goes only to IMediaStreamActionNotify3 listeners; the audio variant below
	 * applies the same filter.
	 */
	public void notifyActionOnCodecInfoVideo(MediaCodecInfoVideo mediaCodecInfoVideo)
	{
		List<IMediaStreamActionNotify> listeners = null;

		synchronized(actionListeners)
		{
			listeners = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}

		for (IMediaStreamActionNotify actionListener : listeners)
		{
			if (actionListener instanceof IMediaStreamActionNotify3)
			{
				IMediaStreamActionNotify3 actionListener3 = (IMediaStreamActionNotify3)actionListener;
				actionListener3.onCodecInfoVideo(this, mediaCodecInfoVideo);
			}
		}
	}

	public void notifyActionOnCodecInfoAudio(MediaCodecInfoAudio mediaCodecInfoAudio)
	{
		List<IMediaStreamActionNotify> listeners = null;

		synchronized(actionListeners)
		{
			listeners = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}

		for (IMediaStreamActionNotify actionListener : listeners)
		{
			if (actionListener instanceof IMediaStreamActionNotify3)
			{
				IMediaStreamActionNotify3 actionListener3 = (IMediaStreamActionNotify3)actionListener;
				actionListener3.onCodecInfoAudio(this, mediaCodecInfoAudio);
			}
		}
	}

	public void notifyActionStop()
	{
		List<IMediaStreamActionNotify> listeners = null;

		synchronized(actionListeners)
		{
			listeners = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}

		for (IMediaStreamActionNotify actionListener : listeners)
		{
			actionListener.onStop(this);
		}
	}
	
	public IOPerformanceCounter getMediaIOPerformance()
	{
		return mediaIOPerformance;
	}

	/**
	 * Delegates to the IOPerformanceCounter, whose in and out byte totals updateLoggingValues
	 * later writes to the log values.
	 */
	public long incrementMediaOutBytes(long messages, long bytes)
	{
		return mediaIOPerformance.incrementMessagesOut(messages, bytes);
	}

	public long incrementMediaLossBytes(long messages, long bytes)
	{
		return mediaIOPerformance.incrementMessagesLoss(messages, bytes);
	}
	
	public long incrementMediaInBytes(long bytes)
	{
		return mediaIOPerformance.incrementMessagesIn(bytes);
	}
	
	public boolean isClustered()
	{
		return isClustered;
	}
	
	public void setClustered(boolean isClustered)
	{
		this.isClustered = isClustered;
	}
	
	/**
	 * Concatenates the virtual host name, application name, a marker chosen by isPlay, the
	 * application instance name and the stream name. parent and its virtual host must be set.
	 */
	public String getCacheName()
	{
		String cacheName = parent.getVHost().getName()+""+parent.getAppName()+""+(isPlay ? FileChunk.getChars(19 + 70, "") : FileChunk.getChars(9 * 21, ""))+""+parent.getAppInstanceName()+""+name;
		return cacheName; 
	}

	public void startPublishing()
	{
	}
	
	public void stopPublishing()
	{
	}

	/**
	 * Returns the streaming file for writing.
	 * @return File object
	 */
	public File getStreamFileForWrite()
	{
		// Resolves through the application instance's stream file mapper, so parent and its
		// application instance must both be set; the read variants below have the same
		// requirement.
		return parent.getAppInstance().getStreamFileMapper().streamToFileForWrite(this);
	}
	
	public File getStreamFileForWrite(String streamName, String ext, String group)
	{
		return parent.getAppInstance().getStreamFileMapper().streamToFileForWrite(this, streamName, ext, group);
	}

	/**
	 * Returns the streaming file for reading
	 * @return File object
	 */
	public File getStreamFileForRead()
	{
		return parent.getAppInstance().getStreamFileMapper().streamToFileForRead(this);
	}
	
	public File getStreamFileForRead(String streamName, String ext, String group)
	{
		return parent.getAppInstance().getStreamFileMapper().streamToFileForRead(this, streamName, ext, group);
	}
	
	public AMFObj getRespAMFAudioObj()
	{
		return client != null ? client.getRespAMFAudioObj(this) : null;
	}
	
	public AMFObj getRespAMFVideoObj()
	{
		return client != null ? client.getRespAMFVideoObj(this) : null;
	}
	
	/**
	 * Asks the client for this stream's data response object and falls back to
	 * client.getResponseAMFObj(3) when none is returned. Returns null only when no client is
	 * attached.
	 */
	public AMFObj getRespAMFDataObj()
	{
		AMFObj amfObj = null;
		if (client != null)
		{
			amfObj = client.getRespAMFDataObj(this);
			if (amfObj == null)
				amfObj = client.getResponseAMFObj(3);
		}
		return amfObj;
	}
	
	public String getQueryStr()
	{
		return queryStr;
	}
	
	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}
	
	/**
	 * Publishes the elapsed timer value divided by 1000 as a global log value.
	 */
	public void updateLoggingDuration()
	{
		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(81 + 8, ""), new Double(elapsedTime.getTime()/1000.00));
	}
	
	public void clearLoggingValues()
	{
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(53 * 51, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(903 / 149, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches("", 45 - 1));
		WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches("", 968 / 228));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(720 / 114, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(47 * 47, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches("", 63 * 55));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(312 / 100, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches("", 127 + 43));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(50 + 8, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches("", 699 / 147));
		WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches("", 710 / 196));
		WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches("", 9 - -51));
	}
	
	/**
	 * Writes the byte totals, stream id and name into the global log values, then builds a URI
	 * from the client's URI plus the name when the name is non-empty. A non-empty query string is
	 * logged and appended to that URI; an empty one has its log keys removed. For a play stream
	 * the player adds its own values last.
	 */
	public void updateLoggingValues()
	{
		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(40 - 28, ""), new Long(mediaIOPerformance.getMessagesOutBytes()));
		WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches("", 883 / 205), new Long(mediaIOPerformance.getMessagesInBytes()));
		WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches("", 69 - 35), getSrc());
		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(43 - 34, ""), getName());
		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(1154 / 181, ""), getName());

		IClient client = getClient();
		
		String s = getName();
		String name = s == null ? "" : s;
		String uri = (client == null ? "" : client.getUri())+(name.length() > 0 ? ""+getName() : "");
		WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches("", 73 + 115), uri);

		String q = queryStr;
		if (q.length() > 0)
		{
			WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(33 + 56, ""), queryStr);
			WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches("", 31 * 25), queryStr);
			uri+=(""+queryStr);
		}
		else
		{
			WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches("", 19 * 37));
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(52 - -53, ""));
		}

		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(21 * 5, ""), uri);
		
		if (isPlay())
		{
			if (player != null)
				player.updateLoggingValues();
		}
	}	

	public String getExt()
	{
		return this.ext;
	}

	public void setExt(String ext)
	{
		this.ext = ext;
	}
	
	/**
	 * Returns 0.0 for a publishing stream or when no player is attached; otherwise the player's
	 * length. size follows the same rule.
	 */
	public double length()
	{
		double length = 0.0;
		if (this.isPlay)
		{
			if (player != null)
				length = player.length();
		}
		return length;
	}
	
	public long size()
	{
		long size = 0;
		if (this.isPlay)
		{
			if (player != null)
				size = player.size();
		}
		return size;
	}
	
	/**
	 * Deletes the file the stream would read from, when it exists. Any exception during deletion
	 * is logged rather than thrown. The file lookup needs parent and its application instance.
	 */
	public void clear()
	{	
		File f = getStreamFileForRead();
		if (f != null && f.exists())
		{
			try { 
				f.delete(); 
			} catch(Exception e) {
				WMSLoggerFactory.getLogger(MediaStream.class).error(FileChunk.getChars(-17 - 31, "")+e.toString());
			}
		}		
	}

	public boolean isSendPlayStopLogEvent()
	{
		return sendPlayStopLogEvent;
	}

	public void setSendPlayStopLogEvent(boolean sendPlayStopLogEvent)
	{
		this.sendPlayStopLogEvent = sendPlayStopLogEvent;
	}

	public boolean isSendRecordStopLogEvent()
	{
		return sendRecordStopLogEvent;
	}

	public void setSendRecordStopLogEvent(boolean sendRecordStopLogEvent)
	{
		this.sendRecordStopLogEvent = sendRecordStopLogEvent;
	}

	public boolean isSendPublishStopLogEvent()
	{
		return sendPublishStopLogEvent;
	}

	public void setSendPublishStopLogEvent(boolean sendPublishStopLogEvent)
	{
		this.sendPublishStopLogEvent = sendPublishStopLogEvent;
		
	}
	
	public abstract void publish();
	
	public abstract void trim();
	
	/**
	 * Returns a 4 entry array with the client's stream access:
	 * read, write, audio sample access and video sample access.
	 * An empty access string in IClient grants the access; otherwise the access
	 * is granted when the stream name starts with one of the listed entries.
	 * @param client and streamName
	 * @return the access flags
	 */
	public boolean[] getAccess(IClient client, String streamName) 
	{ 
		boolean[] access = new boolean[4]; 
		
		String readAccessStr = client.getStreamReadAccess();
		String writeAccessStr = client.getStreamWriteAccess();
		String audioAccessStr = client.getStreamAudioSampleAccess();
		String videoAccessStr = client.getStreamVideoSampleAccess();

		if(readAccessStr.equals("")) {
			access[0] = true;
		} 
		else if(!readAccessStr.equals("")) 
		{
			access[0] = false;
			String[] accessList = readAccessStr.split(FileChunk.getChars(-30 - -34, ""));
			String access1 = null; 
			for(int i = 0; i < accessList.length; i++){
				access1 = accessList[i].trim();
				if((access1.length() > 0) && (streamName.startsWith(access1))) {
					access[0] = true;
					break;
				} 
			}
		} 
		else {
			access[0] = false;
		}

		if(writeAccessStr.equals("")) {
			access[1] = true;
		}
		else if(!writeAccessStr.equals("")) 
		{
			access[1] = false;
			String[] accessList = writeAccessStr.split(FileChunk.getChars(1261 / 245, ""));
			String access1 = null;
			for(int i = 0; i < accessList.length; i++){
				access1 = accessList[i].trim();
				if((access1.length() > 0) && (streamName.startsWith(access1))) {
					access[1] = true;
					break;
				} 
			}
		} 
		else {
			access[1] = false;
		}
		
		String[] accessList; 
		if(audioAccessStr.equals("")) {
			access[2] = true;
		} 
		else if(!audioAccessStr.equals("")) {
			access[2] = false;
			accessList = audioAccessStr.split(Base64.regionMatches("", 61 * 55));
			String access1 = null;
			for(int i = 0; i < accessList.length; i++){
				access1 = accessList[i].trim();
				if((access1.length() > 0) && (streamName.startsWith(access1))) {
					access[2] = true;
					break;
				} 
			}
		} 
		else
			access[2] = false;
		
		if(videoAccessStr.equals("")) {
			access[3] = true;
		}
		else if(!videoAccessStr.equals("")) {
			access[3] = false;
			accessList = videoAccessStr.split(Base64.regionMatches("", 61 * 7));
			String access1 = null;
			for(int i = 0; i < accessList.length; i++){
				access1 = accessList[i].trim();
				if((access1.length() > 0) && (streamName.startsWith(access1))) {
					access[3] = true;
					break;
				} 
			}
		} 
		else {
			access[3] = false;
		}
				
		return access;
	}	

	public IMediaStreamMetaDataProvider getMetaDataProvider()
	{
		return metaDataProvider;
	}

	public void setMetaDataProvider(IMediaStreamMetaDataProvider metaDataProvider)
	{
		this.metaDataProvider = metaDataProvider;
	}

	public int getHeaderSize()
	{
		return headerSize;
	}

	public void setHeaderSize(int headerSize)
	{
		this.headerSize = headerSize;
	}
	
	public AMFPacket getAudioCodecConfigPacket(long segmentTimecode)
	{
		return null;
	}
	
	public void addAudioCodecConfigPacket(long segmentTimecode, AMFPacket audioCodecConfigPacket)
	{
	}
	
	public AMFPacket getVideoCodecConfigPacket(long segmentTimecode)
	{
		return null;
	}
	
	public void addVideoCodecConfigPacket(long segmentTimecode, AMFPacket videoCodecConfigPacket)
	{
	}

	public RTPStream getRTPStream()
	{
		return rtpStream;
	}

	public void setRTPStream(RTPStream rtpStream)
	{
		this.rtpStream = rtpStream;
	}

	public IHTTPStreamerSession getHTTPStreamerSession()
	{
		return httpStreamerSession;
	}

	public void setHTTPStreamerSession(IHTTPStreamerSession httpStreamerSession)
	{
		this.httpStreamerSession = httpStreamerSession;
	}

	public void flush()
	{
	}

	public String getLiveStreamPacketizerList()
	{
		return liveStreamPacketizerList;
	}

	public void setLiveStreamPacketizerList(String liveStreamPacketizerList)
	{
		this.liveStreamPacketizerList = liveStreamPacketizerList;
	}

	public String getLiveStreamTranscoderList()
	{
		return liveStreamTranscoderList;
	}

	public void setLiveStreamTranscoderList(String liveStreamTranscoderList)
	{
		this.liveStreamTranscoderList = liveStreamTranscoderList;
	}

	public ILiveStreamPacketizer getLiveStreamPacketizer(String name)
	{
		return null;
	}
	
	/**
	 * Appends src to the client id when a client is attached; otherwise it uses src alone.
	 */
	public String getUniqueStreamIdStr()
	{
		if (client != null)
			return client.getClientId()+""+src;
		return src+"";
	}

	public ElapsedTimer getElapsedTime()
	{
		return elapsedTime;
	}

	public String getLiveStreamPacketizer()
	{
		return liveStreamPacketizer;
	}

	public void setLiveStreamPacketizer(String liveStreamPacketizer)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
	}

	public String getLiveStreamRepeater()
	{
		return liveStreamRepeater;
	}

	public void setLiveStreamRepeater(String liveStreamRepeater)
	{
		this.liveStreamRepeater = liveStreamRepeater;
	}

	/**
	 * Stores the packetizer and repeater names and passes them to the player when one is attached;
	 * without a player they are only stored.
	 */
	public void initLiveStreamRepeating(String liveStreamPacketizer, String liveStreamRepeater)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
		this.liveStreamRepeater = liveStreamRepeater;
		if (player != null)
			player.initLiveStreamRepeating(liveStreamPacketizer, liveStreamRepeater);
	}
	
	public int getPublishVideoCodecId()
	{
		return -1;
	}
	
	public void setPublishVideoCodecId(int videoCodecId)
	{
	}

	public int getPublishAudioCodecId()
	{
		return -1;
	}
	
	public void setPublishAudioCodecId(int audioCodecId)
	{
	}
	
	public boolean isPublishStreamReady(boolean waitforVideo, boolean waitForAudio)
	{
		return true;
	}
	
	/**
	 * Prefixes the stream name with the application instance's context string when the parent has
	 * an instance; parent must be set.
	 */
	public String getContextStr()
	{
		String contextStr = getName();
		IApplicationInstance appInstance = parent.getAppInstance();
		if (appInstance != null)
			contextStr = appInstance.getContextStr()+""+contextStr;
		return contextStr;
	}

	public boolean isMediaCasterPlay()
	{
		return isMediaCasterPlay;
	}

	public void setMediaCasterPlay(boolean isMediaCasterPlay)
	{
		this.isMediaCasterPlay = isMediaCasterPlay;
	}

	public boolean isMergeOnMetadata()
	{
		return mergeOnMetadata;
	}

	public void setMergeOnMetadata(boolean mergeOnMetadata)
	{
		this.mergeOnMetadata = mergeOnMetadata;
	}

	public String getDvrRecorder()
	{
		return dvrRecorder;
	}

	public void setDvrRecorder(String dvrRecorder)
	{
		this.dvrRecorder = dvrRecorder;
	}

	public String getDvrRepeater()
	{
		return dvrRepeater;
	}

	public void setDvrRepeater(String dvrRepeater)
	{
		this.dvrRepeater = dvrRepeater;
	}

	/**
	 * Stores the recorder and repeater names and forwards them to dvrPlayer rather than player,
	 * through the same initLiveStreamRepeating call.
	 */
	public void initDvrRepeating(String dvrRecorder, String dvrRepeater)
	{
		this.dvrRecorder = dvrRecorder;
		this.dvrRepeater = dvrRepeater;
		if (dvrPlayer != null)
			dvrPlayer.initLiveStreamRepeating(dvrRecorder, dvrRepeater);
	}

	public String getDvrRecorderList()
	{
		return dvrRecorderList;
	}

	public void setDvrRecorderList(String dvrRecorderList)
	{
		this.dvrRecorderList = dvrRecorderList;
	}
	
	/**
	 * Looks up under dvrLock; returns null when the map was never created or holds no such name,
	 * like getLiveStreamDvr.
	 */
	public ILiveStreamDvrRecorder getDvrRecorder(String dvrName)
	{
		synchronized(dvrLock)
		{
			return dvrMap != null ? dvrMap.get(dvrName) : null;
		}
	}
	
	private final void initDvrMap()
	{
		if (dvrMap == null)
			dvrMap = new HashMap<String, ILiveStreamDvrRecorder>();
	}
	
	/**
	 * Returns a copy taken under dvrLock, so callers can iterate it while recorders are added or
	 * removed; the copy is empty when none were ever put.
	 */
	public Map<String, ILiveStreamDvrRecorder> getLiveStreamDvrs()
	{
		Map<String, ILiveStreamDvrRecorder> dvrRecorderMap = new HashMap<String, ILiveStreamDvrRecorder>();
		synchronized(dvrLock)
		{
			if (dvrMap != null)
				dvrRecorderMap.putAll(dvrMap);
		}
		return dvrRecorderMap;
	}

	public ILiveStreamDvrRecorder getLiveStreamDvr(String dvrTemplateName)
	{
		synchronized(dvrLock)
		{
			if (dvrMap != null)
				return dvrMap.get(dvrTemplateName);
		}
		return null;
	}
	
	/**
	 * Returns the removed recorder, or null when the map was never created or had no entry for the
	 * name.
	 */
	public ILiveStreamDvrRecorder removeDvrRecorder(String dvrName)
	{
		synchronized(dvrLock)
		{
			return dvrMap != null ? dvrMap.remove(dvrName) : null;
		}
		
	}

	/**
	 * Creates the map on first put; a later put with the same name replaces the earlier recorder.
	 */
	public void putDvrRecorder(String dvrName, ILiveStreamDvrRecorder dvrRecorder)
	{
		synchronized(dvrLock)
		{
			initDvrMap();
			dvrMap.put(dvrName, dvrRecorder);
		}
	}

	private final void initTranscoderMap()
	{
		if (transcoderMap == null)
			transcoderMap = new HashMap<String, ILiveStreamTranscoder>();
	}

	/**
	 * Returns a copy taken under transcoderLock, safe to iterate while transcoders change; empty
	 * when none were ever put.
	 */
	public Map<String, ILiveStreamTranscoder> getLiveStreamTranscoders()
	{
		Map<String, ILiveStreamTranscoder> transcoders = new HashMap<String, ILiveStreamTranscoder>();
		synchronized(transcoderLock)
		{
			if (transcoderMap != null)
				transcoders.putAll(transcoderMap);
		}
		return transcoders;
	}

	public ILiveStreamTranscoder getLiveStreamTranscoder(String trancoderTemplateName)
	{
		synchronized(transcoderLock)
		{
			if (transcoderMap != null)
				return transcoderMap.get(trancoderTemplateName);
		}
		
		return null;
	}

	public ILiveStreamTranscoder removeLiveStreamTranscoder(String trancoderTemplateName)
	{
		synchronized(transcoderLock)
		{
			if (transcoderMap != null)
				return transcoderMap.remove(trancoderTemplateName);
		}
		
		return null;
	}

	/**
	 * Creates the map on first put; a second put with the same template name replaces the earlier
	 * transcoder.
	 */
	public void putLiveStreamTranscoder(String trancoderTemplateName, ILiveStreamTranscoder transcoder)
	{
		synchronized(transcoderLock)
		{
			initTranscoderMap();
			transcoderMap.put(trancoderTemplateName, transcoder);
		}
	}

	public boolean isTranscodeResult()
	{
		return isTranscodeResult;
	}

	public void setTranscodeResult(boolean isTranscodeResult)
	{
		this.isTranscodeResult = isTranscodeResult;
	}

	public long getTss()
	{
		return tss;
	}

	public void setTss(long tss)
	{
		this.tss = tss;
	}
	
}
