/*
 * Holds the per-connection state of one client and the bookkeeping around it. Incoming request
 * buffers are queued in requestDataList and drained by a ClientWorker, which addRequestData
 * schedules on the virtual host's thread pool. Outgoing messages are queued as ResponseFunction
 * objects on respFunctions. Each play stream gets three response AMFObj slots in respAMFObjs,
 * looked up through streamRespIndexes. Accept, reject and redirect calls only record a decision
 * and payload in fields, and limits such as the ping timeout fall back from the application
 * instance to the virtual host to class constants.
 */
package com.lanteza.wms.client;

import com.lanteza.io.FileChunk;
import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.module.IModuleCallResult;
import com.lanteza.wms.module.IModulePingResult;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.request.IRTMPEncrypt;
import com.lanteza.wms.request.RequestData;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.request.RequestRTMPTHolder;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.response.ResponseStreams;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.sharedobject.ISharedObject;
import com.lanteza.wms.sharedobject.SharedObject;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;

/**
 * Several independent locks guard separate parts of this state: clientWorker for the request
 * queue, playStreams and publishStreams for their lists, and sendLock, touchLock,
 * immediateIdleLock, ioWaitLock and fcSubscribeLock for their fields. Most plain getters and
 * setters take no lock.
 */
public class Client implements IClient
{
	/**
	 * Step by which nextConfirmBytesReceived advances: starting at 625500,
	 * incrementNextConfirmBytesReceived moves it to 1251000, then to 1876500.
	 */
	public final static int CONFIRM_BYTESRECEIVED = 625500;

	/**
	 * Fallback for getValidationFrequency, used only when neither an application instance nor a
	 * virtual host is set.
	 */
	public final static int VALIDATIONFREQUENCY = 8000;

	/**
	 * These three are last fallbacks for getMaximumPendingWriteBytes, getMaximumPendingReadBytes
	 * and getMaximumSetBufferTime, used only when both appInstance and vHost are null.
	 */
	public final static int MAXIMUMPENDINGWRITEBYTES = 0;
	public final static int MAXIMUMPENDINGREADBYTES = 524288;
	public final static int MAXIMUMSETBUFFERTIME = 0;

	public final static int SMALLCHUNKSIZE = 512;
	public final static int LARGECHUNKSIZE = 4096;

	private String flashVer = Base64.regionMatches("", (127 + 15));
	private int responseIndex = 0;
	private int lastRequestType = 0;

	private List<IMediaStream> playStreams = new ArrayList<IMediaStream>(); 														// list of streams to send data to the client
	private List<IMediaStream> publishStreams = new ArrayList<IMediaStream>();
	private Object sendLock = new Object();
	/**
	 * Read and written only under sendLock, by canSendData and doneSendData.
	 */
	private boolean sendInProgress = false;

	private IVHost vHost = null;
	private boolean acceptingConnection = true;
	private AMFData acceptConnectionObj = null;
	private AMFDataObj acceptConnectionExObj = null;
	private boolean acceptConnectionExRedirect = false;
	private String acceptConnectionDescription = null;
	private Map<String, AMFData> acceptConnectionAttributes = new HashMap<String, AMFData>();

	private String streamType = FileChunk.getChars(5 - -60, "");
	private String ip = FileChunk.getChars(-63 - -28, "");
	private long connectTime = 0;
	private long pingRoundTripTime = 0;
	/**
	 * Cached tri-state results: 0 means not yet computed, a positive value means true and a
	 * negative value means false. The matching is... method fills each one on its first call.
	 */
	private int flashVersionH264State = 0;
	private int flashVersion90115State = 0;
	private int flashVersion10State = 0;
	private int flashMediaLiveEncoderState = 0;
	private int liveRepeaterState = 0;

	private int handshake;
	private int debugDumpData = 0;
	/**
	 * Bytes held back from an earlier read, copied by setLeftOverData. leftOverMissing records how
	 * many more bytes the caller said are still needed, and clearLeftOverData resets both.
	 */
	private byte[] leftOverData = null;
	private int leftOverMissing = 0;

	// amf request objects
	private List<AMFObj> reqAMFObjs = new ArrayList<AMFObj>();

	private int receiveChunkSize = 128; // receive data in chunks of 128 bytes by default
	private int sendChunkSize = 512; // send data in chunks of 512 bytes by default

	private Map<Integer, RequestFunction> partialFunctions = new HashMap<Integer, RequestFunction>();
	private ResponseFunctions respFunctions = new ResponseFunctions();
	private ResponseStreams respStreams = new ResponseStreams();

	// From index 5 on, each play stream gets a set of 3 amf objects
	private List<AMFObj> respAMFObjs = new ArrayList<AMFObj>();
	/**
	 * Maps each play stream to the first of its three slots in respAMFObjs. Base+0 holds the data
	 * object, +1 the audio object and +2 the video object, as read by getRespAMFDataObj,
	 * getRespAMFAudioObj and getRespAMFVideoObj.
	 */
	private Map<IMediaStream, Integer> streamRespIndexes = new HashMap<IMediaStream, Integer>();

	private AMFObj connectAMFObj = new AMFObj(5, 0);

	private byte lastHandshakeByte = 0;

	private IOPerformanceCounter totalIOCounter = new IOPerformanceCounter();
	/**
	 * Snapshots of totalIOCounter taken by the previous addIOPerformance and addIOPerformance2
	 * calls. Keeping two lets two separate callers each receive their own deltas.
	 */
	private IOPerformanceCounter lastTotalIOCounter = null;
	private IOPerformanceCounter lastTotalIOCounter2 = null;

	private IOPerformanceCounter mediaIOCounter = new IOPerformanceCounter();

	/**
	 * Threshold on received bytes that moves forward in fixed CONFIRM_BYTESRECEIVED steps; it
	 * starts one step in.
	 */
	private long nextConfirmBytesReceived = CONFIRM_BYTESRECEIVED;
	private IApplicationInstance appInstance = null;
	private long lastTouch = 0;
	private Object touchLock = new Object();
	private boolean connected = false;

	// request data list
	private List<RequestData> requestDataList = null;
	/**
	 * Worker that drains requestDataList. Its monitor also guards requestDataList in
	 * getRequestDataSize, addRequestData and getNextRequestData.
	 */
	private ClientWorker clientWorker = null;

	private int clientId = -1;
	private WMSProperties properties = new WMSProperties();

	private int lastStreamId = 0;

	private ClientCallResults callResults = new ClientCallResults();
	private ClientPingResults pingResults = new ClientPingResults();

	private List<ISharedObject> sharedObjects = new ArrayList<ISharedObject>();
	private List<IMediaStream> registeredStreams = new ArrayList<IMediaStream>();

	private FastPlaySettings fastPlaySettings = null;

	private boolean validatingConnection = false;
	private long lastValidateTime = 0;
	private boolean shutdownClient = false;
	private ConnectionHolder connectionHolder = new ConnectionHolder(this);
	private ElapsedTimer elapsedTime = new ElapsedTimer();

	private int bufferTime = 0;
	private String queryStr = "";
	private String referrer = "";
	private String pageUrl = "";
	private String uri = "";
	private int protocol = 0x01;
	private boolean ssl = false;
	private boolean encrypted = false;

	private HostPort serverHostPort = null;

	/**
	 * Guarded by immediateIdleLock in every accessor.
	 */
	private boolean immediateIdle = false;
	private Object immediateIdleLock = new Object();
	private IoSession ioSession = null;
	private int idleFrequency = 500;

	private String streamVideoSampleAccess = "";
	private String streamAudioSampleAccess = "";
	private String streamReadAccess = "";
	private String streamWriteAccess = "";
	private String sharedObjectReadAccess = "";
	private String sharedObjectWriteAccess = "";
	private ClientWriteListener writeListener = new ClientWriteListener(this);
	private long timebase = 0L;
	/**
	 * Count of pending I/O waits. ioWaitStart stays -1 until isWaitingForIO first sees a positive
	 * count, and every increment or decrement resets it to -1, so the 60-second warning measures
	 * time since the last change.
	 */
	private int waitingForIOCount = 0;
	private Object ioWaitLock = new Object();
	private long ioWaitStart = -1L;
	private String repeaterOriginUrl = null;
	private int objectEncoding = 0;
	/**
	 * Held in an AtomicReference, so getRTPStream and setRTPStream need no lock. shutdownRtpStream
	 * reads it once and clears it after shutting the stream down.
	 */
	private AtomicReference<RTPStream> rtpStream = new AtomicReference<RTPStream>(null);
	private IRTMPEncrypt rtmpEncryptHandlerIn = null;
	private IRTMPEncrypt rtmpEncryptHandlerOut = null;
	private long lastPingWriteId = -1;
	private String liveStreamPacketizerList = null;
	private String liveStreamTranscoderList = null;
	private int liveRepeaterCapabilities = 0x00;
	private Object fcSubscribeLock = new Object();
	/**
	 * Created lazily under fcSubscribeLock by fcSubscribe and keyed by the stream name after any
	 * media caster name mapping.
	 */
	private Map<String, FCSubscribeHolder> fcSubscribeHolders = null;
	private Map<Long, IMediaStream> streamCache = new HashMap<Long, IMediaStream>();

	private boolean validateFMLEConnections = false;

	private long lastReqChunkCounter = 0;

	private Object requestLock = new Object();
	/**
	 * Created on first use by getRequestPending.
	 */
	private Map<Long, RequestRTMPTHolder> requestPending = null;
	private long requestRTMPTSequence = 1;

	/**
	 * Indexes 0 to 4 of both AMF lists are reserved as nulls so that per-stream slots start at 5.
	 * Only indexes 3 and 4 of the response list get objects here, built with the initial
	 * objectEncoding of 0.
	 */
	public Client(IVHost vhost, int clientId)
	{
		this.vHost = vhost;

		this.clientId = clientId;

		requestDataList = new ArrayList<RequestData>();
		clientWorker = new ClientWorker(this);

		connectTime = System.currentTimeMillis();

		this.idleFrequency = vHost.getClientIdleFrequency();

		this.connectionHolder.setConnectionType(0);

		// Runs for i = 0 through 4, leaving both lists at size 5.
		for (int i = 0; i <= 4; i++)
		{
			respAMFObjs.add(null);
			reqAMFObjs.add(null);
		}
		respAMFObjs.set(3, new AMFObj(3, objectEncoding));
		respAMFObjs.set(4, new AMFObj(4, objectEncoding));

	}

	/**
	 * Moves the client to another virtual host. Only idleFrequency is copied; the ping, validation
	 * and pending-byte limits are read from vHost on each call, so they follow the new host
	 * automatically.
	 */
	public void reparentClient(IVHost vHost)
	{
		this.vHost = vHost;
		this.idleFrequency = vHost.getClientIdleFrequency();
	}

	/**
	 * Stores appInstance before initClient runs, so code reached from initClient can already read
	 * it through getAppInstance. The cast requires the concrete ApplicationInstance class.
	 */
	@NoMBean
	public void init(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		((ApplicationInstance) appInstance).initClient(this);
	}

	public int getClientId()
	{
		return clientId;
	}

	/**
	 * If the worker is marked running but has no thread, addRequestData has scheduled it and it
	 * has not started yet, so clearing the flag under its monitor is enough. Otherwise the method
	 * polls isRunning every 100 ms. Once the counter passes 100, about ten seconds, it logs the
	 * worker thread's stack, interrupts it and stops waiting, whether or not the worker has
	 * finished.
	 */
	private final void stopWorkerThread()
	{
		if (clientWorker == null)
			return;

		synchronized (clientWorker)
		{
			boolean running = clientWorker.isRunning();
			Thread thread = clientWorker.getThread();

			if (running && thread == null)
			{
				WMSLoggerFactory.getLogger(Client.class).debug(Base64.regionMatches("", (37 * 49)) + getClientId());
				clientWorker.setRunning(false);
				return;
			}
		}

		// Release thread
		int cnt = 0;
		while (clientWorker.isRunning())
		{
			try
			{
				Thread.currentThread().sleep(100);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Client.class).error(Base64.regionMatches("", (101 + 18)) + e.toString());
			}
			cnt++;

			// 10 secs later, give up
			if (cnt <= 100)
				continue;

			Thread thread = clientWorker.getThread();
			if (thread != null)
			{
				WMSLoggerFactory.getLogger(Client.class).debug(FileChunk.getChars((59 * 13), "") + getClientId());
				StackTraceElement[] traceElementList = thread.getStackTrace();
				if (traceElementList != null)
				{
					for (int i = 0; i < traceElementList.length; i++)
					{
						WMSLoggerFactory.getLogger(Client.class)
								.debug(FileChunk.getChars((858 / 145), "") + traceElementList[i].getClassName()
										+ "" + traceElementList[i].getMethodName()
										+ FileChunk.getChars((23 - -12), "") + traceElementList[i].getLineNumber());
					}
				}

				try
				{
					thread.interrupt();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(Client.class).error(Base64.regionMatches("", (-26 - -3)) + e.toString());
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(Client.class).debug(FileChunk.getChars((11 * 59), "") + getClientId());
			}
			break;
		}
	}

	@NoMBean
	public int getRequestDataSize()
	{
		synchronized (clientWorker)
		{
			return requestDataList.size();
		}
	}

	/**
	 * Queues the buffer region and, if no worker is running, sets the running flag before handing
	 * the worker to the thread pool. Doing both under the same monitor means concurrent callers
	 * schedule the worker at most once until the flag is cleared.
	 */
	@NoMBean
	public void addRequestData(ByteBuffer byteBuffer, int offset, int length, List requestBufferList)
	{
		synchronized (clientWorker)
		{
			requestDataList.add(new RequestData(byteBuffer, offset, length, requestBufferList));
			if (!clientWorker.isRunning())
			{
				ThreadPool threadPool = vHost.getThreadPool();
				clientWorker.setRunning(true);
				threadPool.execute(clientWorker);
			}
		}
	}

	/**
	 * Removes entries in FIFO order and returns null when the queue is empty.
	 */
	@NoMBean
	public RequestData getNextRequestData()
	{
		RequestData reqData = null;
		synchronized (clientWorker)
		{
			if (requestDataList.size() > 0)
				reqData = requestDataList.remove(0);
		}
		return reqData;
	}

	@NoMBean
	public List getRespAMFObjs()
	{
		return respAMFObjs;
	}

	/**
	 * Returns -1 when the stream has no allocated slots. The three getRespAMF...Obj methods turn
	 * that into a null result.
	 */
	@NoMBean
	public int getRespAFMIndex(IMediaStream stream)
	{
		int respAFMIndex = -1;
		try
		{
			Integer index = (Integer) streamRespIndexes.get(stream);
			if (index != null)
				respAFMIndex = index.intValue();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(FileChunk.getChars((-33 - 58), "") + e.toString());
		}
		return respAFMIndex;
	}

	/**
	 * The audio object sits one past the stream's base slot; for base 5 this reads index 6.
	 */
	@NoMBean
	public AMFObj getRespAMFAudioObj(IMediaStream stream)
	{
		AMFObj amfObj = null;
		try
		{
			int pos = getRespAFMIndex(stream);
			if (pos >= 0)
				amfObj = (AMFObj) respAMFObjs.get(pos + 1);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(Base64.regionMatches("", (62 + 111)) + e.toString());
		}
		return amfObj;
	}

	/**
	 * The video object sits at base+2, for example index 7 for base 5.
	 */
	@NoMBean
	public AMFObj getRespAMFVideoObj(IMediaStream stream)
	{
		AMFObj amfObj = null;
		try
		{
			int pos = getRespAFMIndex(stream);
			if (pos >= 0)
				amfObj = (AMFObj) respAMFObjs.get(pos + 2);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(Base64.regionMatches("", (25 - 36)) + e.toString());
		}
		return amfObj;
	}

	/**
	 * The data object sits at the base slot itself.
	 */
	@NoMBean
	public AMFObj getRespAMFDataObj(IMediaStream stream)
	{
		AMFObj amfObj = null;
		try
		{
			int pos = getRespAFMIndex(stream);
			if (pos >= 0)
				amfObj = (AMFObj) respAMFObjs.get(pos + 0);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(Base64.regionMatches("", (117 - 86)) + e.toString());
		}
		return amfObj;
	}

	public String getFlashVer()
	{
		return flashVer;
	}

	public void setFlashVer(String flashVer)
	{
		this.flashVer = flashVer;
	}

	@NoMBean
	public int getHandshake()
	{
		return handshake;
	}

	@NoMBean
	public void setHandshake(int handshake)
	{
		this.handshake = handshake;
	}

	@NoMBean
	public ResponseFunctions getRespFunctions()
	{
		return respFunctions;
	}

	@NoMBean
	public void setRespFunctions(ResponseFunctions respFunctions)
	{
		this.respFunctions = respFunctions;
	}

	@NoMBean
	public int getDebugDumpData()
	{
		return debugDumpData;
	}

	@NoMBean
	public void setDebugDumpData(int debugDumpData)
	{
		this.debugDumpData = debugDumpData;
	}

	@NoMBean
	public byte getLastHandshakeByte()
	{
		return lastHandshakeByte;
	}

	@NoMBean
	public void setLastHandshakeByte(byte lastHandshakeByte)
	{
		this.lastHandshakeByte = lastHandshakeByte;
	}

	@NoMBean
	public int getResponseIndex()
	{
		return responseIndex;
	}

	/**
	 * Post-increment: returns the index before incrementing, so from 0 the first call returns 0
	 * and leaves 1.
	 */
	@NoMBean
	public int incResponseIndex()
	{
		int ret = responseIndex;
		responseIndex++;
		return ret;
	}

	@NoMBean
	public void resetResponseIndex()
	{
		responseIndex = 0;
	}

	@NoMBean
	public void setResponseIndex(int responseIndex)
	{
		this.responseIndex = responseIndex;
	}

	@NoMBean
	public int getLastRequestType()
	{
		return lastRequestType;
	}

	@NoMBean
	public void setLastRequestType(int lastRequestType)
	{
		this.lastRequestType = lastRequestType;
	}

	// output difference compared to last
	@NoMBean
	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter ioProfile)
	{
		// Clones the running total as a new snapshot and lets ioProfile add the difference between
		// it and the previous snapshot. The new snapshot is kept for the next call, and the live
		// totalIOCounter is returned, not the delta.
		IOPerformanceCounter newIO = totalIOCounter.clone();
		ioProfile.addDifference(newIO, lastTotalIOCounter);
		lastTotalIOCounter = newIO;
		return totalIOCounter;
	}

	// output difference compared to last
	@NoMBean
	public IOPerformanceCounter addIOPerformance2(IOPerformanceCounter ioProfile)
	{
		// Works like addIOPerformance but keeps its own snapshot in lastTotalIOCounter2, so the
		// two snapshot chains never disturb each other's deltas.
		IOPerformanceCounter newIO = totalIOCounter.clone();
		ioProfile.addDifference(newIO, lastTotalIOCounter2);
		lastTotalIOCounter2 = newIO;
		return totalIOCounter;
	}

	public long getTotalInBytes()
	{
		return totalIOCounter.getMessagesInBytes();
	}

	@NoMBean
	public IOPerformanceCounter getTotalIOPerformanceCounter()
	{
		return totalIOCounter;
	}

	@NoMBean
	public IOPerformanceCounter getMediaIOPerformanceCounter()
	{
		return mediaIOCounter;
	}

	@NoMBean
	public long incrementTotalInBytes(long inc)
	{
		return totalIOCounter.incrementMessagesIn(inc);
	}

	@NoMBean
	public long incrementTotalOutBytes(long inc)
	{
		return totalIOCounter.incrementMessagesOut(inc);
	}

	@NoMBean
	public long incrementMediaOutBytes(long inc, long lossInc)
	{
		return mediaIOCounter.incrementMessagesOut(inc, lossInc);
	}

	@NoMBean
	public long incrementMediaLossBytes(long inc, long lossInc)
	{
		return mediaIOCounter.incrementMessagesLoss(inc, lossInc);
	}

	@NoMBean
	public long incrementTotalLossBytes(long inc, long lossInc)
	{
		return totalIOCounter.incrementMessagesLoss(inc, lossInc);
	}

	@NoMBean
	public long incrementMediaInBytes(long inc)
	{
		return mediaIOCounter.incrementMessagesIn(inc);
	}

	@NoMBean
	public long getNextConfirmBytesReceived()
	{
		return nextConfirmBytesReceived;
	}

	@NoMBean
	public void setNextConfirmBytesReceived(long nextConfirmBytesReceived)
	{
		this.nextConfirmBytesReceived = nextConfirmBytesReceived;
	}

	/**
	 * Adds one CONFIRM_BYTESRECEIVED step and returns the new threshold.
	 */
	@NoMBean
	public long incrementNextConfirmBytesReceived()
	{
		this.nextConfirmBytesReceived += CONFIRM_BYTESRECEIVED;
		return nextConfirmBytesReceived;
	}

	@Override
	@NoMBean
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	@NoMBean
	public IApplication getApplication()
	{
		// Requires appInstance to be set; with null it throws NullPointerException.
		return appInstance.getApplication();
	}

	@NoMBean
	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	/**
	 * Scans the slot groups at 5, 8, 11 and so on for a group whose first entry is null and reuses
	 * it; otherwise it appends three entries. With only the five reserved entries, the loop body
	 * never runs, pos stays 5 and the list grows to 8. With one group in use at 5, pos ends at 8,
	 * the old size, so the new group lands at 8 to 10. A stream that is already mapped keeps its
	 * slots.
	 */
	private final void allocateStreamAMFObjs(IMediaStream ms)
	{
		if (streamRespIndexes.containsKey(ms))
			return;

		int pos = -1;
		boolean found = false;
		for (pos = 5; pos <= respAMFObjs.size() - 3; pos += 3)
		{
			if (respAMFObjs.get(pos) == null)
			{
				found = true;
				break; // reuse this entry
			}
		}

		if (!found)
		{
			respAMFObjs.add(null);
			respAMFObjs.add(null);
			respAMFObjs.add(null);
		}

		streamRespIndexes.put(ms, new Integer(pos));
		respAMFObjs.set(pos, new AMFObj(pos, objectEncoding));
		respAMFObjs.set(pos + 1, new AMFObj(pos + 1, objectEncoding));
		respAMFObjs.set(pos + 2, new AMFObj(pos + 2, objectEncoding));

	}

	/**
	 * Nulls the three entries but keeps the list length, so allocateStreamAMFObjs can hand the
	 * group to the next stream. The map entry is removed even when no slots were found.
	 */
	private final void releaseStreamAMFObjs(IMediaStream ms)
	{
		try
		{
			int pos = getRespAFMIndex(ms);
			if (pos >= 0)
			{
				respAMFObjs.set(pos + 0, null);
				respAMFObjs.set(pos + 1, null);
				respAMFObjs.set(pos + 2, null);
			}
			streamRespIndexes.remove(ms);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(Base64.regionMatches("", (31 * 39)) + e.toString());
		}
	}

	/**
	 * Adding to the list and allocating slots under one lock keeps playStreams and
	 * streamRespIndexes in step. Adding the same stream twice lists it twice but keeps a single
	 * slot group.
	 */
	@NoMBean
	public void addPlayStreams(IMediaStream stream)
	{
		synchronized (playStreams)
		{
			playStreams.add(stream);
			allocateStreamAMFObjs(stream);
		}
	}

	/**
	 * Under the publishStreams lock, lets each publish stream process its direct messages. Entries
	 * are cast to MediaStream, so every entry must be that class.
	 */
	@NoMBean
	public void getStreamSendDirectMessages()
	{
		synchronized (publishStreams)
		{
			if (publishStreams.size() > 0)
			{
				Iterator it = publishStreams.iterator();
				while (it.hasNext())
				{
					MediaStream mediaStream = (MediaStream) it.next();
					mediaStream.processSendDirectMessages();
				}
			}
		}
	}

	/**
	 * Calls play() on each play stream's player while holding the playStreams lock, and queues a
	 * stream response only when play() reports that it processed something. Streams without a
	 * player are skipped, and the method always returns 0.
	 */
	@NoMBean
	public int getPlayResponse()
	{
		synchronized (playStreams)
		{
			if (playStreams.size() > 0)
			{
				Iterator it = playStreams.iterator();
				while (it.hasNext())
				{
					IMediaStream ms = (IMediaStream) it.next();
					IMediaStreamPlay player = ms.getPlayer();
					boolean processedPlay = false;
					if (player != null)
					{
						processedPlay = player.play();
					}
					if (processedPlay)
					{
						respStreams.addStreamResponse(ms);
					}
				}
			}
		}
		return 0;
	}

	/**
	 * Slots are released even when the stream is not in playStreams. indexOf followed by
	 * remove(int) removes only the first occurrence.
	 */
	@NoMBean
	public void removePlayStreams(IMediaStream ms)
	{
		try
		{
			synchronized (playStreams)
			{
				int pos = playStreams.indexOf(ms);
				if (pos >= 0)
				{
					playStreams.remove(pos);
				}
				releaseStreamAMFObjs(ms);
			}
		}
		catch (Exception e)
		{

			WMSLoggerFactory.getLogger(Client.class).error(Base64.regionMatches("", (657 / 112)) + e.toString());
		}
	}

	@NoMBean
	public List getPlayStreams()
	{
		return playStreams;
	}

	/**
	 * Unlike addPlayStreams, this takes no lock and allocates no response slots.
	 */
	@NoMBean
	public void addPublishStreams(IMediaStream ms)
	{
		publishStreams.add(ms);
	}

	@NoMBean
	public void removePublishStreams(IMediaStream ms)
	{
		try
		{
			publishStreams.remove(ms);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(Base64.regionMatches("", (-47 - -61)) + e.toString());
		}
	}

	@NoMBean
	public List getPublishStreams()
	{
		return publishStreams;
	}

	@NoMBean
	public ResponseStreams getRespStreams()
	{
		return respStreams;
	}

	@NoMBean
	public void setRespStreams(ResponseStreams respStreams)
	{
		this.respStreams = respStreams;
	}

	@NoMBean
	public Map getPartialFunctions()
	{
		return partialFunctions;
	}

	/**
	 * Merges the given entries into the existing map, overwriting equal keys, rather than
	 * replacing the map.
	 */
	@NoMBean
	public void setPartialFunctions(Map partialFunctions)
	{
		this.partialFunctions.putAll(partialFunctions);
	}

	@NoMBean
	public void clearPartialFunctions()
	{
		this.partialFunctions.clear();
	}

	@NoMBean
	public void addPartialFunction(Integer index, RequestFunction function)
	{
		this.partialFunctions.put(index, function);
	}

	/**
	 * Shuts the stream down while holding its own stream lock, then clears the reference, so a
	 * second call finds null and does nothing.
	 */
	private final void shutdownRtpStream()
	{
		RTPStream rtpStream = getRTPStream();
		if (rtpStream != null)
		{
			synchronized (rtpStream.getStreamLock())
			{
				rtpStream.shutdown(new RTPRequestStatus());
			}
			setRTPStream(null);
		}
	}

	/**
	 * The application instance is told last, after the worker, subscriptions, RTP stream, open
	 * streams and shared objects. Then connected is cleared and queued responses are dropped.
	 * Write listeners are removed before ioSession is nulled; after that, doIdle does nothing.
	 */
	public void shutdownClientInternal()
	{
		stopWorkerThread();

		fcUnSubscribeAll();
		shutdownRtpStream();
		removeOpenStreams();

		WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, FileChunk.getChars((105 - 80), ""), "", 200,
				getClientId() + "");

		removeFromSharedObjects();

		if (appInstance != null)
		{
			appInstance.shutdownClient(this);
		}
		connected = false;
		respFunctions.clear();
		if (ioSession != null)
			ioSession.clearWriteListeners();
		ioSession = null;
	}

	/**
	 * Tears nothing down itself. It only appends a ResponseFunction carrying an empty byte array
	 * to the response chain, leaving the effect to the code that processes that chain.
	 */
	public void shutdownClient()
	{
		byte[] resp = {};

		ResponseFunction respFunction = new ResponseFunction(this);
		respFunction.addBytes(resp);
		// Add it to the chain of responses
		getRespFunctions().add(respFunction);
	}

	@NoMBean
	public void touch()
	{
		synchronized (touchLock)
		{
			lastTouch = System.currentTimeMillis();
		}
	}

	/**
	 * Reads lastTouch under touchLock, so a long written by another thread is never seen
	 * half-updated.
	 */
	@NoMBean
	public long getTouch()
	{
		long currentTouch = 0;
		synchronized (touchLock)
		{
			currentTouch = lastTouch;
		}
		return currentTouch;
	}

	@NoMBean
	public void setIsConnected(boolean connected)
	{
		this.connected = connected;
	}

	public boolean isConnected()
	{
		return connected;
	}

	public void doneSendData()
	{
		synchronized (sendLock)
		{
			sendInProgress = false;
		}
	}

	/**
	 * A test-and-set: the first caller gets true and every later caller gets false until
	 * doneSendData clears the flag. Every true result must therefore be paired with a doneSendData
	 * call.
	 */
	public boolean canSendData()
	{
		boolean canSend = false;
		synchronized (sendLock)
		{
			if (!sendInProgress)
			{
				sendInProgress = true;
				canSend = true;
			}
		}
		return canSend;
	}

	@NoMBean
	public byte[] getLeftOverData()
	{
		return leftOverData;
	}

	@NoMBean
	public int getLeftOverMissing()
	{
		return leftOverMissing;
	}

	@NoMBean
	public void setLeftOverData(byte[] data, int offset, int length)
	{
		setLeftOverData(data, offset, length, 0);
	}

	/**
	 * Allocates a fresh array of exactly length bytes and copies data[offset, offset+length) into
	 * it, so later changes to the caller's array have no effect. System.arraycopy throws if the
	 * range runs past data.
	 */
	@NoMBean
	public void setLeftOverData(byte[] data, int offset, int length, int missing)
	{
		leftOverData = new byte[length];
		leftOverMissing = missing;
		System.arraycopy(data, offset, leftOverData, 0, length);
	}

	@NoMBean
	public void clearLeftOverData()
	{
		leftOverData = null;
		leftOverMissing = 0;
	}

	@NoMBean
	public boolean isLeftOverData()
	{
		return (leftOverData != null);
	}

	@NoMBean
	public List getReqAMFObjs()
	{
		return reqAMFObjs;
	}

	@Override
	public int getReceiveChunkSize()
	{
		return receiveChunkSize;
	}

	@NoMBean
	public void setReceiveChunkSize(int receiveChunkSize)
	{
		this.receiveChunkSize = receiveChunkSize;
	}

	@Override
	public int getSendChunkSize()
	{
		return sendChunkSize;
	}

	@NoMBean
	public void setSendChunkSize(int sendChunkSize)
	{
		this.sendChunkSize = sendChunkSize;
	}

	@NoMBean
	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getStreamType()
	{
		return streamType;
	}

	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

	public boolean isAcceptConnection()
	{
		return acceptingConnection;
	}

	@NoMBean
	public void setAcceptConnection(boolean b)
	{
		acceptingConnection = b;
	}

	@NoMBean
	public void acceptConnection()
	{
		this.acceptConnection((AMFData) null);
	}

	@NoMBean
	public void acceptConnection(String acceptObjDesc)
	{
		this.acceptConnection(new AMFDataItem(acceptObjDesc));
	}

	/**
	 * Overwrites any earlier accept or reject object; the no-argument form passes null and so
	 * clears it.
	 */
	@NoMBean
	public void acceptConnection(AMFData acceptObj)
	{
		acceptingConnection = true;
		acceptConnectionObj = acceptObj;
	}

	@NoMBean
	public void rejectConnection()
	{
		this.rejectConnection((String) null, (AMFData) null);
	}

	@NoMBean
	public void rejectConnection(String rejectObjDesc)
	{
		this.rejectConnection((String) null, new AMFDataItem(rejectObjDesc));
	}

	@NoMBean
	public void rejectConnection(AMFData rejectObj)
	{
		this.rejectConnection((String) null, rejectObj);
	}

	@NoMBean
	public void rejectConnection(String description, String rejectObjDesc)
	{
		this.rejectConnection(description, new AMFDataItem(rejectObjDesc));
	}

	/**
	 * Null arguments leave the previously stored object and description in place, so
	 * rejectConnection() only clears the accept flag.
	 */
	@NoMBean
	public void rejectConnection(String description, AMFData rejectObj)
	{
		acceptingConnection = false;
		if (rejectObj != null)
			acceptConnectionObj = rejectObj;

		if (description != null)
			acceptConnectionDescription = description;
	}

	@NoMBean
	public void redirectConnection(String url)
	{
		redirectConnection(url, null, (AMFData) null);
	}

	@NoMBean
	public void redirectConnection(String url, String description)
	{
		redirectConnection(url, description, (AMFData) null);
	}

	@NoMBean
	public void redirectConnection(String url, String description, String acceptObjStr)
	{
		redirectConnection(url, description, new AMFDataItem(acceptObjStr));
	}

	/**
	 * Marks the connection as not accepted and records url and the value 302 under two keys in
	 * acceptConnectionExObj, which is created on first use. Repeated calls overwrite the same
	 * keys, and nothing in this class clears acceptConnectionExRedirect again.
	 */
	@NoMBean
	public void redirectConnection(String url, String description, AMFData acceptObj)
	{
		acceptingConnection = false;
		if (acceptObj != null)
			acceptConnectionObj = acceptObj;

		if (description != null)
			acceptConnectionDescription = description;

		if (acceptConnectionExObj == null)
			acceptConnectionExObj = new AMFDataObj();
		acceptConnectionExObj.put(FileChunk.getChars((42 - 33), ""), new AMFDataItem(url));
		acceptConnectionExObj.put(FileChunk.getChars((607 / 117), ""), new AMFDataItem(302));
		acceptConnectionExRedirect = true;
	}

	@NoMBean
	public boolean isAcceptConnectionExIsRedirect()
	{
		return acceptConnectionExRedirect;
	}

	@NoMBean
	public IVHost getVHost()
	{
		return vHost;
	}

	public int getLastStreamId()
	{
		return lastStreamId;
	}

	@NoMBean
	public void setLastStreamId(int lastStreamId)
	{
		this.lastStreamId = lastStreamId;
	}

	@NoMBean
	public void call(String functionName, IModuleCallResult callResult, Object... params)
	{
		AMFData[] input = AMFUtils.convertParams(params);
		callInternal(functionName, callResult, input);
	}

	@Override
	public void call(String functionName)
	{
		callInternal(functionName, (IModuleCallResult) null, (AMFData[]) null);

	}

	/**
	 * A result callback is registered first so its id travels with the message; without a callback
	 * the id is 0. The message is built with source 0 and timecode 0, and each parameter is
	 * appended as a body element in order. The function is queued on respFunctions, not sent
	 * directly. The return number 4 matches the index of one of the two response objects the
	 * constructor creates.
	 */
	@NoMBean
	public void callInternal(String functionName, IModuleCallResult callResult, AMFData[] params)
	{
		double callReturnId = 0;
		if (callResult != null)
		{
			callReturnId = callResults.add(callResult);
		}

		ResponseFunction respFunction = new ResponseFunction(this);
		respFunction.createDefaultMessage(functionName, callReturnId);
		respFunction.setRetAMFNumber(4); // use amf object
		respFunction.setSrc(0);
		respFunction.setTimecode(0L);
		if (params != null)
		{
			for (int i = 0; i < params.length; i++)
			{
				respFunction.addBody(params[i]);
			}
		}
		getRespFunctions().add(respFunction);
	}

	@NoMBean
	public ClientCallResults getCallResults()
	{
		return callResults;
	}

	/**
	 * Allows duplicates; unregisterStream removes only one occurrence per call.
	 */
	@NoMBean
	public void registerStream(IMediaStream stream)
	{
		synchronized (registeredStreams)
		{
			registeredStreams.add(stream);
		}
	}

	@NoMBean
	public void unregisterStream(IMediaStream stream)
	{
		synchronized (registeredStreams)
		{
			registeredStreams.remove(stream);
		}
	}

	/**
	 * Returns early for a null stream, a stream without a stream map, or a stream already closed.
	 * The isOpen check and close run under the stream's monitor, so concurrent callers close and
	 * notify only once. For a publisher, the stop messages are gated by flags that are cleared
	 * after use, so each is queued at most once, and publish() then stopPublishing() run on every
	 * publisher close. A player is instead removed from the application instance by name.
	 */
	public void closeOpenStream(IMediaStream stream)
	{
		if (stream == null)
			return;

		MediaStreamMap streamMap = stream.getStreams();
		if (streamMap == null)
			return;

		synchronized (stream)
		{
			if (!stream.isOpen())
				return;

			stream.close();

			if (!stream.isPlay())
			{
				ResponseFunction respFn = null;
				double clientId = (double) getClientId();

				ResponseFunctions respFunctions = getRespFunctions();

				// Send the record stop log event?
				if (stream.isSendRecordStopLogEvent())
				{
					respFn = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
					respFn.createDefaultMessage(FileChunk.getChars((38 + 100), ""), 0.0);
					respFn.setSrc(stream.getSrc());
					AMFDataObj msgObj = new AMFDataObj();
					msgObj.put(Base64.regionMatches("", (292 / 51)), new AMFDataItem(Base64.regionMatches("", (15 - 57))));
					msgObj.put(Base64.regionMatches("", (498 / 98)), new AMFDataItem(Base64.regionMatches("", (43 * 31))));
					msgObj.put(Base64.regionMatches("", (52 - 12)), new AMFDataItem(Base64.regionMatches("", (63 * 27)) + stream.getName() + ""));
					msgObj.put(FileChunk.getChars((57 * 53), ""), new AMFDataItem(clientId));
					respFn.addBody(msgObj);

					respFunctions.add(respFn);
					stream.setSendRecordStopLogEvent(false);
				}

				// Send the publish stop log event?
				if (stream.isSendPublishStopLogEvent())
				{
					respFn = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
					respFn.createDefaultMessage(FileChunk.getChars((31 * 17), ""), 0.0);
					respFn.setSrc(stream.getSrc());
					AMFDataObj msgObj = new AMFDataObj();
					msgObj.put(Base64.regionMatches("", (23 - 8)), new AMFDataItem(FileChunk.getChars((49 * 19), "")));
					msgObj.put(FileChunk.getChars((11 * 41), ""), new AMFDataItem(FileChunk.getChars((30 - 13), "")));
					msgObj.put(Base64.regionMatches("", (48 - -30)), new AMFDataItem(stream.getName() + Base64.regionMatches("", (50 + 116))));
					msgObj.put(FileChunk.getChars((24 - 37), ""), new AMFDataItem(clientId));
					respFn.addBody(msgObj);

					respFunctions.add(respFn);
					// Stream map listeners hear about the unpublish only on this path, when a
					// publish stop message is queued.
					streamMap.notifyPlayUnpublish(stream);
					stream.setSendPublishStopLogEvent(false);
				}

				stream.publish();
				stream.stopPublishing();
			}
			else
			// this is play.
			{
				IApplicationInstance appInstance = getAppInstance();
				if (appInstance != null)
				{
					appInstance.removePlayStreamByName(stream);
				}
			}

			// A second pass over the same play/publish split, for logging and notification. A
			// player logs and sends its play stop only once, through its flag. A publisher always
			// has its name cleared from the map, logs the unpublish and notifies its listeners,
			// with an extra log entry when recording.
			if (stream.isPlay())
			{
				if (stream.isSendPlayStopLogEvent())
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.getChars((140 / 41), ""), "", 200,
							stream.getName());
					stream.setSendPlayStopLogEvent(false);
					stream.notifyActionStop();

					stream.sendPlayStop(0, stream.getName());
				}
			}
			else
			{
				// this is publish.
				streamMap.clearStreamName(stream.getName(), stream);

				if (stream.isRecord())
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.getChars((49 * 31), ""), "", 200,
							stream.getName());
				}

				WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.regionMatches("", (-7 - -8)), "", 200,
						stream.getName());

				stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());
			}
		}
	}

	/**
	 * Works on a copy taken under the lock, so closing streams, which may change
	 * registeredStreams, cannot disturb the iteration. Null entries are skipped. When appInstance
	 * is set, each stream is also removed from the application's stream list by its source id.
	 */
	@NoMBean
	public void removeOpenStreams()
	{
		List concurrentList = new ArrayList();
		synchronized (registeredStreams)
		{
			concurrentList.addAll(registeredStreams);
		}

		Iterator it = concurrentList.iterator();
		while (it.hasNext())
		{
			IMediaStream stream = (IMediaStream) it.next();
			if (stream == null)
				continue;
			closeOpenStream(stream);
			if (appInstance != null)
				appInstance.getStreams().removeStream(this, stream.getSrc());
		}
	}

	/**
	 * Adds a shared object once; a second registration of the same object is ignored.
	 */
	@NoMBean
	public void registerSharedObject(ISharedObject sharedObject)
	{
		synchronized (sharedObjects)
		{
			if (!sharedObjects.contains(sharedObject))
			{
				sharedObjects.add(sharedObject);
			}
		}
	}

	@NoMBean
	public void unregisterSharedObject(ISharedObject sharedObject)
	{
		synchronized (sharedObjects)
		{
			if (sharedObjects.contains(sharedObject))
				sharedObjects.remove(sharedObject);
		}
	}

	/**
	 * Copies the list under its lock and calls removeClient outside it, so any removeClient that
	 * changes sharedObjects leaves this iteration intact.
	 */
	private final void removeFromSharedObjects()
	{
		List concurrentList = new ArrayList();
		synchronized (sharedObjects)
		{
			concurrentList.addAll(sharedObjects);
		}

		Iterator it = concurrentList.iterator();
		while (it.hasNext())
		{
			ISharedObject sharedObject = (ISharedObject) it.next();
			sharedObject.removeClient(this);
		}
	}

	/**
	 * Unlike removeFromSharedObjects, this iterates the live list while holding its lock. Each
	 * entry is cast to SharedObject.
	 */
	@NoMBean
	public void getSharedObjectUpdates()
	{
		synchronized (sharedObjects)
		{
			Iterator it = sharedObjects.iterator();
			while (it.hasNext())
			{
				SharedObject sharedObject = (SharedObject) it.next();
				sharedObject.getClientUpdates(this);
			}
		}
	}

	public String getIp()
	{
		return ip;
	}

	public void setIp(String ip)
	{
		this.ip = ip;
	}

	@NoMBean
	public FastPlaySettings getFastPlaySettings()
	{
		return fastPlaySettings;
	}

	@NoMBean
	public void setFastPlaySettings(FastPlaySettings fastPlaySettings)
	{
		this.fastPlaySettings = fastPlaySettings;
	}

	@NoMBean
	public void clearFastPlaySettings()
	{
		this.fastPlaySettings = null;
	}

	/**
	 * Publishes the connection's elapsed time in seconds; for example, 2500 ms becomes 2.5.
	 */
	@NoMBean
	public void updateLoggingDuration()
	{
		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars((2 + 76), ""), new Double(elapsedTime.getTime() / 1000.0));
	}

	@NoMBean
	public void clearLoggingValues()
	{
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars((55 * 57), ""));

		WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches("", (-84 + 104)));
		WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches("", (62 - 57)));

		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars((461 / 100), ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches("", (50 - -23)));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars((-18 - -45), ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars((273 / 62), ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars((61 + 109), ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches("", (19 * 27)));

		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars((25 * 55), ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars((54 - 57), ""));

		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars((77 + 14), ""));
	}

	/**
	 * Application and instance names are logged only when an application instance exists. The
	 * protocol value depends on whether protocol equals 0x03, and within each case ssl takes
	 * precedence over encrypted. The query string is appended to the first uri value only when it
	 * is non-empty, while the bare uri and the query string are also stored separately. A missing
	 * server host port stores null for both the address and the port.
	 */
	@NoMBean
	public void updateLoggingValues()
	{
		if (appInstance != null)
		{
			WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars((-59 - -24), ""), appInstance.getApplication().getName());
			WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars((525 / 103), ""), appInstance.getName());
		}
		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars((24 + 42), ""), getVHost().getName());
		WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches("", (1 - -35)), getIp());

		if (protocol == 0x03)
			WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars((52 + 60), ""), (ssl ? FileChunk.getChars((41 * 5), "")
					: (encrypted ? FileChunk.getChars((11 * 25), "") : FileChunk.getChars((14 - 2), ""))));
		else
			WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars((1148 / 201), ""), (ssl ? FileChunk.getChars((187 / 36), "")
					: (encrypted ? FileChunk.getChars((652 / 212), "") : Base64.regionMatches("", (77 + 40)))));

		String uri = getUri();
		String queryStr = getQueryStr();

		if (queryStr.length() > 0)
			uri = uri + "" + queryStr;

		String referrer = getReferrer();
		if (referrer == null)
			referrer = "";
		referrer.replace("", FileChunk.getChars((49 * 15), ""));

		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars((528 / 134), ""), uri);
		WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches("", (35 - 25)), getUri());
		WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches("", (73 - 37)), queryStr);
		WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches("", (43 * 59)), referrer);
		WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches("", (1522 / 228)), getFlashVer());
		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars((9 - -45), ""), new Integer(getClientId()));
		WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches("", (35 * 31)),
				(getServerHostPort() == null ? null : getServerHostPort().getAddressStr()));
		WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches("", (19 * 19)),
				(getServerHostPort() == null ? null : new Integer(getServerHostPort().getPort())));
		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars((1 + 75), ""), new Long(totalIOCounter.getMessagesOutBytes()));
		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars((1255 / 222), ""), new Long(totalIOCounter.getMessagesInBytes()));

	}

	/**
	 * Only a VHostWorkerThread carries a client reference; on any other thread this does nothing.
	 */
	@Override
	@NoMBean
	public void setThreadContext()
	{
		Thread t = Thread.currentThread();
		if (t instanceof VHostWorkerThread)
			((VHostWorkerThread) t).setClient(this);
	}

	/**
	 * The ping id is the milliseconds since connect folded into 32 bits. For 5000 ms the id is
	 * 5000; for 3000000000 ms the int cast yields -1294967296. While that id is still pending, cur
	 * is bumped by one until a free id is found, and the adjusted cur is stored with the callback.
	 * An empty byte message is queued on the response chain.
	 */
	@NoMBean
	public int ping(IModulePingResult callResult)
	{
		long cur = System.currentTimeMillis() - connectTime;
		int pingId = (int) (cur % 4294967296L & 0xFFFFFFFFL);

		while (pingResults.exists(pingId))
		{
			cur++;
			pingId = (int) (cur % 4294967296L & 0xFFFFFFFFL);
		}

		byte[] resp =
		{};

		ResponseFunction respFunction = new ResponseFunction(this);

		respFunction.addBytes(resp);
		// Add it to the chain of responses
		getRespFunctions().add(respFunction);

		// Add it to the list of pending ping requests
		pingResults.add(cur, pingId, callResult);

		return pingId;
	}

	@NoMBean
	public void handlePingResult(int pingId, boolean pongResponse)
	{
		pingResults.handleResult(this, pingId, pongResponse);
	}

	/**
	 * Uses the same clock base as ping, milliseconds since connectTime. With no session, the queue
	 * counts as empty and the check runs.
	 */
	@NoMBean
	public void checkPingTimeout()
	{
		long msgQueue = 0;
		if (ioSession != null)
		{
			msgQueue = ioSession.getMessageBytesWaiting();
		}

		// Don't check the ping time if there are messages queued for write
		if (msgQueue == 0)
		{
			long clientTime = System.currentTimeMillis() - connectTime;
			pingResults.checkPingTimeout(this, clientTime);
		}
	}

	public long getLastValidateTime()
	{
		return lastValidateTime;
	}

	public void setLastValidateTime(long lastValidateTime)
	{
		this.lastValidateTime = lastValidateTime;
	}

	public boolean isValidatingConnection()
	{
		return validatingConnection;
	}

	@NoMBean
	public void setValidatingConnection(boolean validatingConnection)
	{
		this.validatingConnection = validatingConnection;
	}

	public boolean isShutdownClient()
	{
		return shutdownClient;
	}

	/**
	 * Setting the flag to true runs doIdle at once, so idle processing takes place immediately
	 * rather than on a later tick.
	 */
	public void setShutdownClient(boolean shutdownClient)
	{
		this.shutdownClient = shutdownClient;
		if (shutdownClient)
			doIdle();
	}

	public long getConnectTime()
	{
		return connectTime;
	}

	public long getPingRoundTripTime()
	{
		return pingRoundTripTime;
	}

	public void setPingRoundTripTime(long pingRoundTripTime)
	{
		this.pingRoundTripTime = pingRoundTripTime;
	}

	@NoMBean
	public void setCallResultsStartIndex(int numEntries)
	{
		callResults.setResultIndex(numEntries);
	}

	@NoMBean
	public ConnectionHolder getConnectionHolder()
	{
		return connectionHolder;
	}

	public String getDateStarted()
	{
		return elapsedTime.getDateString();
	}

	public String getTimeRunning()
	{
		return elapsedTime.getTimeString();
	}

	public double getTimeRunningSeconds()
	{
		return elapsedTime.getTimeSeconds();
	}

	public File getStreamFile(String streamName)
	{
		return getStreamFile(streamName, FileChunk.getChars((25 * 49), ""), false);
	}

	public File getStreamFile(String streamName, String suffix)
	{
		return getStreamFile(streamName, suffix, false);
	}

	/**
	 * Builds the path as the storage folder, a separator, the name and the suffix, and returns
	 * null when isInsideFolder finds the resolved file outside the storage folder. With
	 * createFoldersOnDemand, every name part except the last is created as a folder, level by
	 * level under the storage path. mkdir failures are ignored, and the file itself is not
	 * created. Requires appInstance to be set.
	 */
	public File getStreamFile(String streamName, String suffix, boolean createFoldersOnDemand)
	{

		String fileName = streamName.replace("", "");
		String[] fileParts = fileName.split(FileChunk.getChars((64 + 76), ""));
		String storagePath = getAppInstance().getStreamStoragePath();
		String streamFileNmae = storagePath + File.separatorChar + fileName + "" + suffix;
		File streamFile = new File(streamFileNmae);
		if (!isInsideFolder(storagePath, streamFile))
			return null;

		if (createFoldersOnDemand)
		{
			if (fileParts.length > 1)
			{
				String rootDir = storagePath;
				for (int i = 0; i < fileParts.length - 1; i++)
				{
					rootDir = rootDir + File.separatorChar + fileParts[i];
					File root = new File(rootDir);
					if (!root.exists())
					{
						try
						{
							root.mkdir();
						}
						catch (Exception e)
						{
						}
					}
				}
			}
		}

		return streamFile;
	}

	/**
	 * Compares canonical paths, which resolve relative segments. The file counts as inside when it
	 * equals the base or starts with the base plus a separator, so with base content a file under
	 * content2 is rejected. Any IOException from canonicalization yields false.
	 */
	private static boolean isInsideFolder(String baseDir, File file)
	{
		try
		{
			String basePath = new File(baseDir + File.separatorChar).getCanonicalPath();
			String filePath = file.getCanonicalPath();
			if (filePath.equals(basePath))
				return true;
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return filePath.startsWith(prefix);
		}
		catch (IOException e)
		{
			return false;
		}
	}

	public int getBufferTime()
	{
		return bufferTime;
	}

	public void setBufferTime(int bufferTime)
	{
		this.bufferTime = bufferTime;
	}

	@NoMBean
	public AMFObj getResponseAMFObj(int index)
	{
		return respAMFObjs.get(index);
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	public String getReferrer()
	{
		return referrer;
	}

	public void setReferrer(String referrer)
	{
		this.referrer = referrer;
	}

	public String getPageUrl()
	{
		return pageUrl;
	}

	public void setPageUrl(String pageUrl)
	{
		this.pageUrl = pageUrl;
	}

	public String getUri()
	{
		return uri;
	}

	public void setUri(String uri)
	{
		this.uri = uri;
	}

	public int getProtocol()
	{
		return protocol;
	}

	public void setProtocol(int protocol)
	{
		this.protocol = protocol;
	}

	@NoMBean
	public HostPort getServerHostPort()
	{
		return serverHostPort;
	}

	@NoMBean
	public void setServerHostPort(HostPort serverHostPort)
	{
		this.serverHostPort = serverHostPort;
	}

	public boolean isSecure()
	{
		return (ssl || encrypted);
	}

	public boolean isSSL()
	{
		return ssl;
	}

	public void setSSL(boolean ssl)
	{
		this.ssl = ssl;
	}

	public boolean isImmediateIdle()
	{
		synchronized (immediateIdleLock)
		{
			return immediateIdle;
		}
	}

	public void setImmediateIdle(boolean immediateIdle)
	{
		synchronized (immediateIdleLock)
		{
			this.immediateIdle = immediateIdle;
		}
	}

	/**
	 * Reads and resets the flag in one locked step, so a set flag is consumed by exactly one
	 * caller.
	 */
	@NoMBean
	public boolean clearImmediateIdle()
	{
		boolean isSet = false;
		synchronized (immediateIdleLock)
		{
			isSet = immediateIdle;
			immediateIdle = false;
		}
		return isSet;
	}

	@NoMBean
	public IoSession getIoSession()
	{
		return ioSession;
	}

	@NoMBean
	public void setIoSession(IoSession ioSession)
	{
		this.ioSession = ioSession;
	}

	/**
	 * Copies ioSession to a local, so a concurrent shutdown that nulls the field cannot break the
	 * method midway. If the session info's in-handler count is positive, checked under the
	 * session's monitor, a null message is queued for that handler instead of firing the idle
	 * event directly. Either way the idle count is raised and the touch time is updated before and
	 * after. The cast requires a BaseIoSession.
	 */
	@NoMBean
	public void doIdle()
	{
		IoSession i = ioSession;
		if (i != null)
		{
			touch();

			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) i.getAttribute(Base64.regionMatches("",
					(9 * 15)));

			boolean doProcess = true;
			if (rtmpSessionInfo != null)
			{
				synchronized (i)
				{
					if (rtmpSessionInfo.getInHandler() > 0)
					{
						rtmpSessionInfo.addMessageQueue(null);
						doProcess = false;
					}
				}
			}

			if (doProcess)
			{
				i.getFilterChain().fireSessionIdle(i, IdleStatus.BOTH_IDLE);
			}

			((BaseIoSession) i)
					.increaseIdleCount(IdleStatus.BOTH_IDLE);

			touch();
		}
	}

	public int getIdleFrequency()
	{
		return idleFrequency;
	}

	public void setIdleFrequency(int idleFrequency)
	{
		this.idleFrequency = idleFrequency;
	}

	public String getSharedObjectReadAccess()
	{
		return sharedObjectReadAccess;
	}

	public void setSharedObjectReadAccess(String sharedObjectReadAccess)
	{
		this.sharedObjectReadAccess = sharedObjectReadAccess;
	}

	public String getSharedObjectWriteAccess()
	{
		return sharedObjectWriteAccess;
	}

	public void setSharedObjectWriteAccess(String sharedObjectWriteAccess)
	{
		this.sharedObjectWriteAccess = sharedObjectWriteAccess;
	}

	public String getStreamVideoSampleAccess()
	{
		return streamVideoSampleAccess;
	}

	public void setStreamVideoSampleAccess(String streamVideoSampleAccess)
	{
		this.streamVideoSampleAccess = streamVideoSampleAccess;
	}

	public String getStreamAudioSampleAccess()
	{
		return streamAudioSampleAccess;
	}

	public void setStreamAudioSampleAccess(String streamAudioSampleAccess)
	{
		this.streamAudioSampleAccess = streamAudioSampleAccess;
	}

	public String getStreamReadAccess()
	{
		return streamReadAccess;
	}

	public void setStreamReadAccess(String streamReadAccess)
	{
		this.streamReadAccess = streamReadAccess;
	}

	public String getStreamWriteAccess()
	{
		return streamWriteAccess;
	}

	public void setStreamWriteAccess(String streamWriteAccess)
	{
		this.streamWriteAccess = streamWriteAccess;
	}

	@NoMBean
	public ClientWriteListener getWriteListener()
	{
		return writeListener;
	}

	@NoMBean
	public void addAcceptConnectionAttribute(String key, AMFDataObj value)
	{
		acceptConnectionAttributes.put(key, value);
	}

	@NoMBean
	public void addAcceptConnectionAttribute(String key, String value)
	{
		acceptConnectionAttributes.put(key, new AMFDataItem(value));
	}

	public Map getAcceptConnectionAttributes()
	{
		return acceptConnectionAttributes;
	}

	public long getTimebase()
	{
		return timebase;
	}

	public void setTimebase(long timebase)
	{
		this.timebase = timebase;
	}

	public void incWaitingForIOCount()
	{
		synchronized (ioWaitLock)
		{
			waitingForIOCount++;
			ioWaitStart = -1;
		}
	}

	public void decWaitingForIOCount()
	{
		synchronized (ioWaitLock)
		{
			waitingForIOCount--;
			ioWaitStart = -1;
		}
	}

	/**
	 * The first call that sees a positive count starts the wait clock. A later call more than
	 * 60000 ms after that logs a warning with the wait length, outside the lock. Returns true for
	 * any non-zero count, negative values included.
	 */
	public boolean isWaitingForIO()
	{
		boolean logWarning = false;
		long waiting = -1;
		long now = 0;
		boolean b;
		synchronized (ioWaitLock)
		{
			if (waitingForIOCount > 0)
			{
				now = System.currentTimeMillis();
				if (ioWaitStart < 0)
				{
					ioWaitStart = now;
				}
				else if ((now - ioWaitStart) > 60000)
				{
					logWarning = true;
					waiting = now - ioWaitStart;
				}
			}
			b = waitingForIOCount != 0;
		}

		if (logWarning)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).warn(
					FileChunk.getChars((19 * 47), "") + clientId
							+ Base64.regionMatches("", (17 * 29)) + waiting);
		}

		return b;
	}

	/**
	 * A value set on the client wins; otherwise the application instance's value is used, and null
	 * is returned when neither exists.
	 */
	public String getRepeaterOriginUrl()
	{
		String tmpRepeaterOriginUrl = repeaterOriginUrl;
		if (tmpRepeaterOriginUrl == null && appInstance != null)
		{
			tmpRepeaterOriginUrl = appInstance.getRepeaterOriginUrl();
		}
		return tmpRepeaterOriginUrl;
	}

	public void setRepeaterOriginUrl(String repeaterOriginUrl)
	{
		this.repeaterOriginUrl = repeaterOriginUrl;
	}

	/**
	 * Lookup order is application instance, then virtual host, then 12000. The next four getters
	 * follow the same order, with the class constants as the last fallback.
	 */
	public int getPingTimeout()
	{
		if (appInstance != null)
		{
			return appInstance.getPingTimeout();
		}
		else if (vHost != null)
		{
			return vHost.getPingTimeout();
		}
		return 12000;
	}

	public int getValidationFrequency()
	{
		if (appInstance != null)
		{
			return appInstance.getValidationFrequency();
		}
		else if (vHost != null)
		{
			return vHost.getValidationFrequency();
		}
		return VALIDATIONFREQUENCY;
	}

	public int getMaximumPendingWriteBytes()
	{
		if (appInstance != null)
		{
			return appInstance.getMaximumPendingWriteBytes();
		}
		else if (vHost != null)
		{
			return vHost.getMaximumPendingWriteBytes();
		}
		return MAXIMUMPENDINGWRITEBYTES;
	}

	public int getMaximumPendingReadBytes()
	{
		if (appInstance != null)
		{
			return appInstance.getMaximumPendingReadBytes();
		}
		else if (vHost != null)
		{
			return vHost.getMaximumPendingReadBytes();
		}
		return MAXIMUMPENDINGREADBYTES;
	}

	public int getMaximumSetBufferTime()
	{
		if (appInstance != null)
		{
			return appInstance.getMaximumSetBufferTime();
		}
		else if (vHost != null)
		{
			return vHost.getMaximumSetBufferTime();
		}
		return MAXIMUMSETBUFFERTIME;
	}

	/**
	 * Computed once from the referrer and cached as 1 or -1; a later change to referrer does not
	 * change the answer.
	 */
	public boolean isLiveRepeater()
	{
		if (liveRepeaterState == 0)
		{
			liveRepeaterState = (referrer.equals(Base64.regionMatches("", (-24 - 61))) ? 1 : -1);
		}
		return liveRepeaterState > 0;
	}

	/**
	 * Cached after the first call. A testFlashVersion result of 0, meaning every compared part was
	 * equal, is stored as 1 so it counts as true and is not recomputed; -1 is cached as false.
	 */
	public boolean isFlashVersionH264Capable()
	{
		if (flashVersionH264State == 0)
		{
			flashVersionH264State = testFlashVersion(new int[]
			{});
			if (flashVersionH264State == 0)
				flashVersionH264State = 1;
		}
		return flashVersionH264State > 0;
	}

	/**
	 * Uses the same caching pattern as isFlashVersionH264Capable, in its own state field.
	 */
	public boolean isFlashVersion90115()
	{
		if (flashVersion90115State == 0)
		{
			flashVersion90115State = testFlashVersion(new int[]
			{});
			if (flashVersion90115State == 0)
				flashVersion90115State = 1;
		}
		return flashVersion90115State > 0;
	}

	/**
	 * Uses the same caching pattern as isFlashVersionH264Capable, in its own state field.
	 */
	public boolean isFlashVersion10()
	{
		if (flashVersion10State == 0)
		{
			flashVersion10State = testFlashVersion(new int[]
			{});
			if (flashVersion10State == 0)
				flashVersion10State = 1;
		}
		return flashVersion10State > 0;
	}

	/**
	 * With a null flashVer nothing is cached and false is returned. An exact match on the first
	 * compared value also returns false without caching, so both cases are re-evaluated on every
	 * call. A prefix match on either of the other two values caches 1; anything else caches -1.
	 */
	public boolean isFlashMediaLiveEncoder()
	{
		if (flashMediaLiveEncoderState == 0)
		{
			String flashVer = getFlashVer();
			if (flashVer != null)
			{
				if (flashVer.equals(FileChunk.getChars((93 + 49), "")))
				{
					return false;
				}
				else if (flashVer.startsWith(FileChunk.getChars((7 - 39), "")) || flashVer.startsWith(FileChunk.getChars((-4 - 59), "")))
				{
					flashMediaLiveEncoderState = 1;
				}
				else
				{
					flashMediaLiveEncoderState = -1;
				}
			}
		}

		return flashMediaLiveEncoderState > 0;
	}

	/**
	 * Takes the second space-separated token of flashVer, splits it into parts and compares them
	 * with minimumVersionArr position by position, up to the shorter length. The first differing
	 * part decides: -1 for lower, 1 for higher, and 0 when all compared parts are equal. Parts 10,
	 * 0, 32 against minimum 9, 0, 115 give 1 at the first part. Null, blank or single-token values
	 * give -1, and parts that are not integers are skipped.
	 */
	public int testFlashVersion(int[] minimumVersionArr)
	{
		int ret = -1;
		String flashVer = getFlashVer();
		if (flashVer != null)
		{
			flashVer = flashVer.trim();
			if (flashVer.length() > 0)
			{
				String version = "";
				String[] verArr = flashVer.split(" ");
				if (verArr.length >= 2)
				{
					version = verArr[1].trim();
					if (version.length() > 0)
					{
						String[] verNumArr = version.split(FileChunk.getChars((810 / 162), ""));
						int vNumSize = verNumArr.length;
						int size = Math.min(minimumVersionArr.length, (int) vNumSize);
						ret = 0;
						for (int i = 0; i < size; i++)
						{
							try
							{
								int vnum = Integer.parseInt(verNumArr[i]);
								if (vnum < minimumVersionArr[i])
								{
									ret = -1;
									break;
								}
								else if (vnum > minimumVersionArr[i])
								{
									ret = 1;
									break;
								}
							}
							catch (Exception e)
							{
							}
						}
					}
				}
			}
		}
		return ret;
	}

	/**
	 * Any non-zero encoding counts as AMF3.
	 */
	public boolean isObjectEncodingAMF3()
	{
		return objectEncoding != 0;
	}

	public boolean isObjectEncodingAMF0()
	{
		return objectEncoding == 0;
	}

	/**
	 * Propagates the encoding to the connect object and to every allocated response object.
	 * Objects for streams allocated later take it from the objectEncoding field.
	 */
	public void setObjectEncoding(int objectEncoding)
	{
		this.objectEncoding = objectEncoding;
		connectAMFObj.setObjectEncoding(objectEncoding);
		for (AMFObj respAMFObj : respAMFObjs)
		{
			if (respAMFObj == null)
				continue;
			respAMFObj.setObjectEncoding(objectEncoding);
		}
	}

	public int getObjectEncoding()
	{
		return objectEncoding;
	}

	public RTPStream getRTPStream()
	{
		return rtpStream.get();
	}

	public void setRTPStream(RTPStream rtpStream)
	{
		this.rtpStream.set(rtpStream);
	}

	public IRTMPEncrypt getRTMPEncryptHandlerIn()
	{
		return rtmpEncryptHandlerIn;
	}

	public void setRTMPEncryptHandlerIn(IRTMPEncrypt rtmpEncryptHandlerIn)
	{
		this.rtmpEncryptHandlerIn = rtmpEncryptHandlerIn;
	}

	public IRTMPEncrypt getRTMPEncryptHandlerOut()
	{
		return rtmpEncryptHandlerOut;
	}

	public void setRTMPEncryptHandlerOut(IRTMPEncrypt rtmpEncryptHandlerOut)
	{
		this.rtmpEncryptHandlerOut = rtmpEncryptHandlerOut;
	}

	public boolean isEncrypted()
	{
		return encrypted;
	}

	@Override
	public void setEncrypted(boolean encrypted)
	{
		this.encrypted = encrypted;
	}

	public long getLastPingWriteId()
	{
		return (long) lastPingWriteId;
	}

	public void setLastPingWriteId(long lastPingWriteId)
	{
		this.lastPingWriteId = lastPingWriteId;
	}

	@NoMBean
	public AMFData getAcceptConnectionObj()
	{
		return acceptConnectionObj;
	}

	@NoMBean
	public void setAcceptConnectionObj(AMFData acceptConnectionObj)
	{
		this.acceptConnectionObj = acceptConnectionObj;
	}

	@NoMBean
	public AMFDataObj getAcceptConnectionExObj()
	{
		return acceptConnectionExObj;
	}

	@NoMBean
	public void setAcceptConnectionExObj(AMFDataObj acceptConnectionExObj)
	{
		this.acceptConnectionExObj = acceptConnectionExObj;
	}

	public String getAcceptConnectionDescription()
	{
		return acceptConnectionDescription;
	}

	public void setAcceptConnectionDescription(String acceptConnectionDescription)
	{
		this.acceptConnectionDescription = acceptConnectionDescription;
	}

	public String getLiveStreamPacketizerList()
	{
		return liveStreamPacketizerList;
	}

	public void setLiveStreamPacketizerList(String packetizerList)
	{
		this.liveStreamPacketizerList = packetizerList;
	}

	public String getLiveStreamTranscoderList()
	{
		return this.liveStreamTranscoderList;
	}

	public void setLiveStreamTranscoderList(String transcoderList)
	{
		this.liveStreamTranscoderList = transcoderList;
	}

	public ElapsedTimer getElapsedTime()
	{
		return elapsedTime;
	}

	public int getLiveRepeaterCapabilities()
	{
		return liveRepeaterCapabilities;
	}

	public void setLiveRepeaterCapabilities(int liveRepeaterCapabilities)
	{
		this.liveRepeaterCapabilities = liveRepeaterCapabilities;
	}

	public void fcSubscribe(String fcStreamName)
	{
		fcSubscribe(fcStreamName, null);
	}

	/**
	 * Falls back to a default stream type when getStreamType returns null. For a known stream type
	 * with no caster name given, the caster name comes from the application's stream properties,
	 * with the stream type's own property as the default. The name-mapping flag also comes from
	 * the stream type. For an unknown stream type, the caster name stays as given and mapping
	 * stays off. Requires appInstance.
	 */
	public void fcSubscribe(String fcStreamName, String mediaCasterName)
	{
		String streamTypeStr = FileChunk.getChars((122 - 6), "");
		String lstreamTypeStr = getStreamType();
		if (lstreamTypeStr != null)
			streamTypeStr = lstreamTypeStr;

		boolean useMediaCasterNameMapping = false;

		StreamItem streamItem = appInstance.getVHost().getStreamTypes().getStreamDef(streamTypeStr);
		if (streamItem != null)
		{
			if (mediaCasterName == null)
			{
				String defaultMetaCasterName = streamItem.getProperties().getPropertyStr(Base64.regionMatches("", (99 - 36)),
						mediaCasterName);
				mediaCasterName = appInstance.getStreamProperties().getPropertyStr(Base64.regionMatches("", (-62 - 3)),
						defaultMetaCasterName);
			}
			useMediaCasterNameMapping = streamItem.getProperties().getPropertyBoolean(Base64.regionMatches("", (-30 - 13)),
					useMediaCasterNameMapping);
		}

		fcSubscribe(fcStreamName, mediaCasterName, useMediaCasterNameMapping);
	}

	/**
	 * The caster stream is acquired under the media caster map's write lock, and the holder is
	 * updated afterwards under fcSubscribeLock, so the two locks are never held together. Each
	 * successful acquire adds one item and one reference to the holder for that stream name. An
	 * unknown caster name or an exception during acquire adds nothing.
	 */
	public void fcSubscribe(String fcStreamName, String mediaCasterName, boolean useMediaCasterNameMapping)
	{
		if (useMediaCasterNameMapping)
			fcStreamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, this, fcStreamName);

		MediaCasterStreamItem mediaCasterStreamItem = null;

		if (mediaCasterName != null)
		{
			MediaCasterStreamMap mediaCasterStreamMap = appInstance.getMediaCasterStreams();
			WMSReadWriteLock rwl = mediaCasterStreamMap.getLock();
			rwl.writeLock().lock();
			try
			{
				MediaCasterItem mediaCasterItem = vHost.getMediaCasterList().getMediaCasterDef(mediaCasterName);
				if (mediaCasterItem != null)
				{
					mediaCasterStreamItem = (MediaCasterStreamItem) mediaCasterStreamMap.acquire(fcStreamName, mediaCasterItem);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Client.class).error(Base64.regionMatches("", (191 / 39)) + e.toString());
			}
			finally
			{
				rwl.writeLock().unlock();
			}
		}

		if (mediaCasterStreamItem != null)
		{
			synchronized (fcSubscribeLock)
			{
				if (fcSubscribeHolders == null)
				{
					fcSubscribeHolders = new HashMap<String, FCSubscribeHolder>();
				}
				FCSubscribeHolder fcSubscribeHolder = fcSubscribeHolders.get(fcStreamName);
				if (fcSubscribeHolder == null)
				{
					fcSubscribeHolder = new FCSubscribeHolder();
					fcSubscribeHolder.streamName = fcStreamName;
					fcSubscribeHolder.mediaCasterName = mediaCasterName;
					fcSubscribeHolders.put(fcSubscribeHolder.streamName, fcSubscribeHolder);
				}
				fcSubscribeHolder.refCount++;
				fcSubscribeHolder.items.add(mediaCasterStreamItem);
			}
		}
	}

	/**
	 * Empties every holder and the holder map under fcSubscribeLock, then releases the collected
	 * items under the media caster map's write lock. appInstance is needed only when there are
	 * items to release.
	 */
	public void fcUnSubscribeAll()
	{
		List<MediaCasterStreamItem> items = new ArrayList<MediaCasterStreamItem>();
		synchronized (fcSubscribeLock)
		{
			if (fcSubscribeHolders != null)
			{
				for (FCSubscribeHolder fcSubscribeHolder : fcSubscribeHolders.values())
				{
					items.addAll(fcSubscribeHolder.items);
					fcSubscribeHolder.items.clear();
				}
				fcSubscribeHolders.clear();
			}
		}

		if (items.size() > 0)
		{
			MediaCasterStreamMap mediaCasterStreamMap = appInstance.getMediaCasterStreams();
			WMSReadWriteLock rwl = mediaCasterStreamMap.getLock();
			rwl.writeLock().lock();
			try
			{
				for (MediaCasterStreamItem item : items)
				{
					item.release();
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Client.class).error(FileChunk.getChars((-12 - 56), "") + e.toString());
				e.printStackTrace();
			}
			finally
			{
				rwl.writeLock().unlock();
			}
		}
	}

	/**
	 * Repeats fcSubscribe's stream-type lookup but reads only the name-mapping flag.
	 */
	public void fcUnSubscribe(String fcStreamName)
	{
		String streamTypeStr = Base64.regionMatches("", (81 + 50));
		String lstreamTypeStr = getStreamType();
		if (lstreamTypeStr != null)
			streamTypeStr = lstreamTypeStr;

		boolean useMediaCasterNameMapping = false;

		StreamItem streamItem = appInstance.getVHost().getStreamTypes().getStreamDef(streamTypeStr);
		if (streamItem != null)
		{
			useMediaCasterNameMapping = streamItem.getProperties()
					.getPropertyBoolean(FileChunk.getChars((1586 / 227), ""), useMediaCasterNameMapping);
		}

		fcUnSubscribe(fcStreamName, useMediaCasterNameMapping);
	}

	/**
	 * Each call drops one reference and releases the oldest item for that name. The holder stays
	 * in the map even when its count reaches zero, and a name that was never subscribed is
	 * ignored.
	 */
	public void fcUnSubscribe(String fcStreamName, boolean useMediaCasterNameMapping)
	{
		if (useMediaCasterNameMapping)
			fcStreamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, this, fcStreamName);

		MediaCasterStreamItem mediaCasterStreamItem = null;
		synchronized (fcSubscribeLock)
		{
			if (fcSubscribeHolders != null)
			{
				FCSubscribeHolder fcSubscribeHolder = fcSubscribeHolders.get(fcStreamName);
				if (fcSubscribeHolder != null)
				{
					fcSubscribeHolder.refCount--;
					if (fcSubscribeHolder.items.size() > 0)
						mediaCasterStreamItem = fcSubscribeHolder.items.remove(0);
				}
			}
		}

		if (mediaCasterStreamItem != null)
		{
			MediaCasterStreamMap mediaCasterStreamMap = appInstance.getMediaCasterStreams();
			WMSReadWriteLock rwl = mediaCasterStreamMap.getLock();
			rwl.writeLock().lock();
			try
			{
				mediaCasterStreamItem.release();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Client.class).error(FileChunk.getChars((80 + 88), "") + e.toString());
			}
			finally
			{
				rwl.writeLock().unlock();
			}
		}
	}

	public Map<Long, IMediaStream> getStreamCache()
	{
		return streamCache;
	}

	public boolean isValidateFMLEConnections()
	{
		return validateFMLEConnections;
	}

	public void setValidateFMLEConnections(boolean validateFMLEConnections)
	{
		this.validateFMLEConnections = validateFMLEConnections;
	}

	/**
	 * Pre-increment: from 0 the first call returns 1.
	 */
	public long incAndGetLastReqChunkCounter()
	{
		lastReqChunkCounter++;
		return lastReqChunkCounter;
	}

	public long getLastReqChunkCounter()
	{
		return lastReqChunkCounter;
	}

	public void setLastReqChunkCounter(long lastReqChunkCounter)
	{
		this.lastReqChunkCounter = lastReqChunkCounter;
	}

	public Object getRequestLock()
	{
		return requestLock;
	}

	/**
	 * Creates the map on the first call; the method itself takes no lock.
	 */
	public Map<Long, RequestRTMPTHolder> getRequestPending()
	{
		if (requestPending == null)
			requestPending = new HashMap<Long, RequestRTMPTHolder>();

		return requestPending;
	}

	public long getRequestRTMPTSequence()
	{
		return requestRTMPTSequence;
	}

	public void setRequestRTMPTSequence(long requestRTMPTSequence)
	{
		this.requestRTMPTSequence = requestRTMPTSequence;
	}

	/**
	 * refCount goes up with each successful fcSubscribe and down with each fcUnSubscribe for the
	 * name. items holds one acquired caster stream per subscribe that has not yet been released.
	 */
	class FCSubscribeHolder
	{
		String streamName = null;
		String mediaCasterName = null;
		int refCount = 0;
		List<MediaCasterStreamItem> items = new ArrayList<MediaCasterStreamItem>();
	}

}
