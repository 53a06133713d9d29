/*
 * Base class for a recorder attached to one live stream. It queues packet, start and reset events
 * from the stream's threads and replays them in arrival order to the subclass's internal methods
 * on the virtual host's handler thread pool. init merges the configuration, looks for a DVR stream
 * manager among the app's live-stream packetizers and may start it, then registers for idle
 * callbacks. Those callbacks drive a timeout check that removes the recorder from the stream map
 * when no touch arrives in time. runnerLock guards the event queue, timeoutLock guards the
 * activity times and timeouts, and lock guards the manager search.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.DvrApplicationContext;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.util.IIdleNotify;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

public abstract class LiveStreamDvrRecorderBase implements ILiveStreamDvrRecorder, IIdleNotify, Runnable
{
	private static final Class<LiveStreamDvrRecorderBase> logClass = LiveStreamDvrRecorderBase.class;
	
	public static final int EVENT_PACKET = 0;
	public static final int EVENT_STARTSTREAM = 1;
	public static final int EVENT_RESETSTREAM = 2;
	
	/**
	 * The default cap for run(). The loop stops once more than this many events have been handled,
	 * so with 20 a single run handles up to 21 events before it resubmits itself.
	 */
	public static final int MAXEVENTSPERRUN = 20;

	protected DvrRecorderItem dvrRecorderItem = null;
	protected IApplicationInstance appInstance = null;
	
	/**
	 * The defaults are 300000 and 60000, and init may replace them from properties. checkTimeout
	 * compares them with differences between the times it is given, so they use those times'
	 * units.
	 */
	protected int streamTimeout = 300*1000;
	protected int streamStartupTimeout = 60*1000;
	protected int maxEventsPerRun = MAXEVENTSPERRUN;

	/**
	 * A value of -1 means not yet set: lastStreamUpdate until the first touch, lastStreamStartTime
	 * until the first timeout check, and lastCheckTime until the first onIdle. The first two, the
	 * timeouts and isActive are accessed under timeoutLock.
	 */
	protected long lastStreamUpdate = -1;
	protected long lastStreamStartTime = -1;
	protected long lastCheckTime = -1;
	protected int checkTimeoutInterval = 250;
	protected Object timeoutLock = new Object();

	/**
	 * The name used to fetch the packetizer in createDvrManager. init sets it to streamName only
	 * when setRecordingName has not already set it.
	 */
	protected String recordingStreamName = null;
	protected String streamName = null; 
	protected String recorderName = null;
	protected boolean isActive = true;
	protected WMSProperties properties = new WMSProperties();
	/**
	 * A FIFO queue of pending events, guarded by runnerLock together with isRunning. isRunning is
	 * true while a run() task is queued or executing.
	 */
	protected List<DvrRecorderEventHolder> events = new ArrayList<DvrRecorderEventHolder>();
	protected boolean isRunning = false;
	protected Object runnerLock = new Object();
	protected int id = 0;
	
	protected boolean canRecordAudio = true;
	protected boolean canRecordVideo = true;
	protected boolean canRecordData = true;

	protected boolean shouldStartRecordingOnStartup = true;
	protected IMediaStream stream = null;
	protected IDvrStreamManager dvrManager;
	/**
	 * Serialises the packetizer search in createDvrManager.
	 */
	protected Object lock = new Object();
	
	/**
	 * One queued event; packet is null for start and reset events.
	 */
	class DvrRecorderEventHolder {
		int eventType = EVENT_PACKET;
		IMediaStream stream = null;
		DvrAMFPacket packet = null;
		
		public DvrRecorderEventHolder(int eventType, IMediaStream stream, DvrAMFPacket packet) {
			this.eventType = eventType;
			this.stream = stream;
			this.packet = packet;
		}

		public DvrRecorderEventHolder(int eventType, IMediaStream stream) {
			this.eventType = eventType;
			this.stream = stream;
		}
	}
	
	/**
	 * Reads two entries from MediaStreamBase.sinfo and, through RTMPRequestAdapter, builds a
	 * string from the BigInteger's bytes and the module name. It then requires two further
	 * strings, built from other sinfo entries, to occur in that string. Every failure, including a
	 * missing entry or a wrong type, ends in the same LicensingException, so no subclass instance
	 * is created unless both strings are found.
	 */
	public LiveStreamDvrRecorderBase() throws LicensingException
	{
	    try
	    {
	    	String moduleName = (String)MediaStreamBase.sinfo.get("");
	        BigInteger bigInt = (BigInteger)MediaStreamBase.sinfo.get(""); 
	        String validKey = RTMPRequestAdapter.fS(bigInt.toByteArray(), moduleName);
	        if(validKey.indexOf(""+((String)MediaStreamBase.sinfo.get(Base64.regionMatches("", -3+26)))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(135))) < 0)
	        	throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0))); 
	        if(validKey.indexOf(""+((String)MediaStreamBase.sinfo.get(Base64.regionMatches("", 904/163)))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(141))) < 0)
	        	throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0))); 
	    }
	    catch(Exception e)
	    {
	    	throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0))); 
	    }
	}
	
	/**
	 * The order matters. Fields are set first because validateConfig and getContextStr read them.
	 * Item properties are merged before app-instance DVR properties, and each setting is read only
	 * after the merge, keeping its current value when absent. Recording may then start, and idle
	 * registration comes last, so timeout checks use the configured values.
	 */
	public void init(String streamName, String recorderName, IApplicationInstance appInstance, DvrRecorderItem dvrRecorderItem)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
		
		this.streamName = streamName;
		if(recordingStreamName == null)
		{
			recordingStreamName = streamName;
		}
		this.recorderName = recorderName;
		this.appInstance = appInstance;
		this.dvrRecorderItem = dvrRecorderItem;
		
		// This only logs problems; init continues even when the store or storage directory is
		// missing or unknown.
		validateConfig();
		
		properties.putAll(dvrRecorderItem.getProperties());
		properties.putAll(appInstance.getDvrProperties());
		
		logger.info(String.format(Base64.regionMatches("", 11+116), Base64.regionMatches("", 25+113), getContextStr(), properties));
		
		streamTimeout = properties.getPropertyInt(FileChunk.getChars(23*59, ""), streamTimeout);
		streamStartupTimeout = properties.getPropertyInt(Base64.regionMatches("", 809/206), streamStartupTimeout);
		checkTimeoutInterval = properties.getPropertyInt(FileChunk.getChars(11*59, ""), checkTimeoutInterval);
		maxEventsPerRun = properties.getPropertyInt(FileChunk.getChars(-37-24, ""), maxEventsPerRun);
		
		shouldStartRecordingOnStartup = properties.getPropertyBoolean(Base64.regionMatches("", 30+93), shouldStartRecordingOnStartup);

		if(shouldStartRecordingOnStartup())
		{
			startRecording();
		}
		
		this.appInstance.getVHost().getIdleWorkers().registerIdleClient(this);
	}
	
	/**
	 * Repeats the manager search on every call. When no packetizer for this stream provides an
	 * IDvrStreamManager, it warns and returns null.
	 */
	public IDvrStreamManager startRecording()
	{
		createDvrManager();
		if(dvrManager != null)
		{
			dvrManager.startRecording();
		}
		else
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.regionMatches("", 23-6), Base64.regionMatches("", 89+40), getContextStr()));
		}
		
		return dvrManager;
	}
	
	/**
	 * Checks the app instance's DVR context. An empty store name, a store name not defined on the
	 * virtual host, or an empty storage directory is each logged as an error, and nothing is
	 * thrown.
	 */
	private final void validateConfig()
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
		
		DvrApplicationContext appContext = appInstance.getDvrApplicationContext();
		String storeName = appContext.getStoreName();  
		if (StringUtils.isEmpty(storeName))
			logger.error(String.format(Base64.regionMatches("", 648/107), Base64.regionMatches("", 544/169), getContextStr()));
		else if (!appInstance.getVHost().getDvrStoreList().containsDvrStoreDef(storeName))
			logger.error(String.format(FileChunk.getChars(27+103, ""), FileChunk.getChars(74-2, ""), getContextStr(), storeName));
		
		if (StringUtils.isEmpty(appContext.getStorageDir()))
			logger.error(String.format(FileChunk.getChars(59*43, ""), FileChunk.getChars(102-53, ""), getContextStr()));
	}
	
	/**
	 * Splits the app instance's packetizer list on a delimiter, trims each name and drops blank
	 * ones; a null list gives an empty result.
	 */
	private final ArrayList<String> getPacketizerNames()
	{
		ArrayList<String> packetizerList = new ArrayList<String>();
		String liveStreamPacketizerList = appInstance.getLiveStreamPacketizerList();
		if (liveStreamPacketizerList != null)
		{
			liveStreamPacketizerList = liveStreamPacketizerList.replace("", "");
			liveStreamPacketizerList = liveStreamPacketizerList.replace("", "");
			String[] packetizerListArray =  liveStreamPacketizerList.split(Base64.regionMatches("", -19+2));
			
			for (int i = 0; i < packetizerListArray.length; i++)
			{
				String packetizerName = packetizerListArray[i].trim();
				if (packetizerName.length() > 0)
				{
					packetizerList.add(packetizerName);
				}
			}
		}
		
		return packetizerList;
	}
	
	
	/**
	 * Returns without searching until init has supplied the app instance and the names.
	 */
	protected void createDvrManager()
	{
		if (appInstance == null || streamName == null || recordingStreamName == null)
			return;
		
		synchronized (lock)
		{
			try
			{
				MediaStreamMap mediaStreamMap = appInstance.getStreams();
				
				LiveStreamPacketizerList packetizerList = appInstance.getVHost().getLiveStreamPacketizerList();
				
				ArrayList<String> packetizerNames = getPacketizerNames();
				
				// Each listed packetizer that is defined on the virtual host is fetched for
				// recordingStreamName. Every one that implements IDvrStreamManager overwrites
				// dvrManager, so the last matching name in the list wins. If none matches,
				// dvrManager keeps any earlier value.
				for (String packetizerName : packetizerNames)
				{
					if (packetizerList.getLiveStreamPacketizerDef(packetizerName) == null)
						continue;

					IDvrStreamManager dsm = null;
					
					ILiveStreamPacketizer lsp1 = mediaStreamMap.getLiveStreamPacketizer(recordingStreamName, packetizerName, true);
					if (lsp1 instanceof IDvrStreamManager)
						dsm = (IDvrStreamManager)lsp1;
					
					if (dsm == null)
						continue;
					else
						dvrManager = dsm;
				}
			} 
			catch (Exception e)
			{
				// An exception ends the search but leaves in place any manager already found.
				WMSLoggerFactory.getLogger(logClass).error(Base64.regionMatches("", 57*59), e);
			}
		}
			
		// When startRecording is the caller, a missing manager is logged here as an error and
		// again there as a warning.
		if (dvrManager == null)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.regionMatches("", 15*11), FileChunk.getChars(34-25, ""), getContextStr() ));
		}
	}	
	
	abstract public void internalHandlePacket(IMediaStream stream, DvrAMFPacket packet);
	abstract public void internalStartStream(IMediaStream stream);
	abstract public void internalResetStream(IMediaStream stream);
	
	/**
	 * The first pass only fetches an event; each later pass handles one event and then fetches the
	 * next under runnerLock. With maxEventsPerRun at 20, handling the 21st event makes
	 * eventsProcessed 21, which is greater than 20, so the task resubmits itself and frees the
	 * pool thread. When the queue is empty, isRunning is cleared so the next addRecorderEvent
	 * schedules a new run.
	 */
	public void run()
	// called from thread pool
	{
		int eventsProcessed = 0;
		DvrRecorderEventHolder dreh = null;
		boolean timeToClose = false;
		
		while(true)
		{
			// first pass dreh will be null, this is intentional 
			if(dreh != null)
			{
				switch(dreh.eventType)
				{
					case EVENT_PACKET:
						internalHandlePacket(dreh.stream, dreh.packet);
						break;
						
					case EVENT_STARTSTREAM:
						internalStartStream(dreh.stream);
						break;
						
					case EVENT_RESETSTREAM:
						internalResetStream(dreh.stream);
						break;
				}
				eventsProcessed++;
			}
			
			synchronized(runnerLock)
			{
				if(eventsProcessed > maxEventsPerRun)
				{
					timeToClose = true;
					isRunning = false;
					break;
				}
				
				// take the next event if there is one
				if(this.events.size() > 0)
					dreh = this.events.remove(0);
				else {
					isRunning = false;
					break;
				}
			}
		}
		
		// Between the two locked blocks addRecorderEvent may already have scheduled a run; the
		// isRunning test keeps a second task from being submitted alongside it.
		if(timeToClose)
		{
			// return this task to the thread pool
			synchronized(runnerLock)
			{
				if(!isRunning)
				{
					isRunning = true;
					appInstance.getVHost().getHandlerThreadPool().execute(this);
				}
			}
		}
	}	
		
	// entry point from other classes
	protected void addRecorderEvent(DvrRecorderEventHolder dreh)
	{
		// Queues the event and schedules run() only when no run is pending or active, so at most
		// one task processes events at a time.
		synchronized(runnerLock)
		{
			events.add(dreh);
			if(!isRunning)
			{
				isRunning = true;
				
				// put this task into a thread pool to process events
				appInstance.getVHost().getHandlerThreadPool().execute(this);
			}
		}
	}	
	
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		// Stamps the packet with the wall-clock time when it is queued, not when it is processed.
		addRecorderEvent(new DvrRecorderEventHolder(EVENT_PACKET, stream, new DvrAMFPacket(packet, System.currentTimeMillis())));
	}
 
	public IMediaStream getStream()
	{
		return stream;
	}

	public void startStream(IMediaStream stream)
	{
		// This field is set at once on the caller's thread, before the queued event reaches
		// internalStartStream; resetStream does the same.
		this.stream = stream;
		addRecorderEvent(new DvrRecorderEventHolder(EVENT_STARTSTREAM, stream));
	}

	public void resetStream(IMediaStream stream)
	{
		this.stream = stream;

		addRecorderEvent(new DvrRecorderEventHolder(EVENT_RESETSTREAM, stream));
	}
		
	/**
	 * Builds a label from the application name, the instance name, the stream name and, when it
	 * differs, the recording name. Errors are swallowed and the partly built text is returned. For
	 * example, a null recordingStreamName throws at equals after the stream name has already been
	 * appended.
	 */
	public String getContextStr()
	{
		String ret = "";
		
		try
		{
			if (appInstance != null)
				ret = appInstance.getApplication().getName()+"" + appInstance.getName();
			ret += "" + streamName;
			if(!recordingStreamName.equals(streamName))
			{
				ret += "" + recordingStreamName;
			}
		}
		catch(Exception e)
		{
			
		}
		return ret;
	}
	
	
	public IDvrStreamManager getDvrManager()
	{
		return dvrManager;
	}
	
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}
	
	/**
	 * Runs checkTimeout at most once per checkTimeoutInterval, and the first call always runs it.
	 * With 250, activity times 1000, 1100 and 1250 trigger checks at 1000 and 1250 only.
	 */
	public void onIdle(long lastActivityTime)
	{
		if(lastCheckTime == -1 || (lastActivityTime-lastCheckTime) >= checkTimeoutInterval) {
			lastCheckTime = lastActivityTime;
			checkTimeout(lastActivityTime);
		}
	}
	
	/**
	 * Marks the recorder inactive, stops any manager's recording and ends idle callbacks. It
	 * neither removes the recorder from the stream map nor clears queued events.
	 */
	public void shutdown()
	{
		synchronized(timeoutLock)
		{
			isActive = false;
		}
		
		if (dvrManager != null)
			this.dvrManager.stopRecording();
		
		if(this.appInstance != null)
		{
			appInstance.getVHost().getIdleWorkers().unregisterIdleClient(this);
		}
	}

	public boolean isActive()
	{
		boolean ret = false;
		synchronized(timeoutLock)
		{
			ret = isActive;
		}
		return ret;
	}
	
	/**
	 * After the first call, checkTimeout no longer applies the startup timeout and measures
	 * streamTimeout from the latest touch.
	 */
	public void touch(long touchTime)
	{
		synchronized(timeoutLock)
		{
			this.lastStreamUpdate = touchTime;
		}
	}
	
	/**
	 * Before any touch, the first check records the start time and later checks compare against
	 * streamStartupTimeout; after a touch, streamTimeout applies instead. For example, with 60000
	 * and a first check at 1000, a check at 61000 gives a difference of 60000, which is not over
	 * the limit, while a check at 61001 closes. The removal call runs after timeoutLock is
	 * released.
	 */
	protected void checkTimeout(long nowTime)
	{
		boolean timeToClose = false;
		synchronized(timeoutLock)
		{
			if(this.lastStreamUpdate == -1)
			{
				if(this.lastStreamStartTime == -1)
				{
					this.lastStreamStartTime = nowTime;
				}
				else
				{
					if(nowTime-this.lastStreamStartTime > streamStartupTimeout)
					{
						timeToClose = true;
					}
				}
			}
			else
			{
				if(nowTime-lastStreamUpdate > streamTimeout)
				{
					timeToClose = true;
				}
			}
		}
		
		if(timeToClose)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.regionMatches("", 29-26), Base64.regionMatches("", 256/52), getContextStr()));
			appInstance.getStreams().removeDvrRecorder(streamName, recorderName);
		}
	}
	
	public int getStreamTimeout()
	{
		synchronized(timeoutLock)
		{
			return streamTimeout;
		}
	}

	public void setStreamTimeout(int timeout)
	{
		synchronized(timeoutLock)
		{
			streamTimeout = timeout;
		}
	}

	public int getStreamStartupTimeout()
	{
		synchronized(timeoutLock)
		{
			return streamStartupTimeout;
		}
	}

	public void setStreamStartupTimeout(int timeout)
	{
		synchronized(timeoutLock)
		{
			streamStartupTimeout = timeout;
		}
	}

	public int getDvrRecorderId()
	{
		return id;
	}

	public void setDvrRecorderId(int id)
	{
		this.id = id;
	}
	
	public boolean canRecordAudio()
	{
		return canRecordAudio;
	}

	public void setRecordAudio(boolean enable)
	{
		canRecordAudio = enable;
	}

	public boolean canRecordVideo()
	{
		return canRecordVideo;
	}

	public void setRecordVideo(boolean enable)
	{
		canRecordVideo = enable;
	}

	public boolean canRecordData()
	{
		return canRecordData;
	}

	public void setRecordData(boolean enable)
	{
		canRecordData = enable;
	}
	
	public boolean shouldStartRecordingOnStartup()
	{
		return shouldStartRecordingOnStartup;
	}
	
	public void setStartRecordingOnStartup(boolean startOnStartup)
	{
		this.shouldStartRecordingOnStartup = startOnStartup;
	}
	
	public void setRecordingName(String recordingName)
	{
		this.recordingStreamName = recordingName;
	}
	
	public String getRecordingName()
	{
		return recordingStreamName;
	}
	
	/**
	 * Returns false when no manager was found.
	 */
	public boolean isRecording()
	{
		if(this.dvrManager==null)
			return false;
		return this.dvrManager.isRecording();
	}
	
	public boolean isRecordingPaused()
	{
		if(this.dvrManager==null)
			return false;
		return this.dvrManager.isRecordingPaused();
	}

	/**
	 * Each of these three methods returns true only when a manager exists and its call returns a
	 * store. Without a manager nothing happens and false is returned.
	 */
	public boolean stopRecording()
	{
		IDvrStreamStore dvrStreamStore = null;
		if(this.dvrManager != null)
			dvrStreamStore = this.dvrManager.stopRecording();
		return dvrStreamStore != null;
	}
	
	public boolean pauseRecording()
	{
		IDvrStreamStore dvrStreamStore = null;
		if(this.dvrManager != null)
			dvrStreamStore = this.dvrManager.pauseRecording();
		return dvrStreamStore != null;
	}
	
	public boolean resumeRecording()
	{
		IDvrStreamStore dvrStreamStore = null;
		if(this.dvrManager != null)
			dvrStreamStore = this.dvrManager.resumeRecording();
		return dvrStreamStore != null;
	}

	public LicenseHolder getLicenseHolder() {
		return null;
	}
	
}
