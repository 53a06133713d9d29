/*
 * Supplies the AES keys that encrypt Cupertino chunks, both for VOD sessions and for live
 * packetizers, by mapping each stream to a key-server resource and reading keys through a prefetch
 * cache. onAppStart loads the configuration, builds the stream-to-resource mapper and starts a
 * background pinger; onAppStop deactivates the cache and stops the pinger. The two encryption
 * callbacks are driven by a type code, and they keep per-stream state in a VerimatrixSession
 * stored in the index or packetizer properties. When a rotate interval is set, the key position
 * advances with the chunk number. The shared lock guards the server address, the availability flag
 * and each key's delivered flag.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerAdapterCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * Implements DRM for Cupertino streams using keys obtained from a Verimatrix server.
 * 
 * @see IVerimatrixStreamToResourceMapper
 * @see VerimatrixStreamToResourceMapper
 */
public class ModuleDRMVerimatrix extends ModuleBase
{
	public static final String SESSIONPROPNAME = "";
	public static final String KEYPROPNAME = "";
	public static final String VTYPE_LIVE = "";
	public static final String VTYPE_VOD = "";
	
	/**
	 * Length in bytes of the key buffers; AES-128 as used by HLS needs 16 bytes, and the
	 * placeholder and random fallback keys are sized by it.
	 */
	public static final int CUPERTINO_KEYLENGTH = 16;
	
	protected boolean debugLog = false;
	
	protected boolean useBackdoorURL = false;
	
	protected String serverIpAddress = null;
	/**
	 * Default only; loadConfiguration overrides this and the other settings below from application
	 * properties, keeping the field value when a property is absent.
	 */
	protected int serverPort = 12684;
	protected boolean serverSecure = false;
	
	/**
	 * When true, a chunk whose real key can't be obtained gets random key bytes and failLicenseURL
	 * as its key URL, instead of having no key set by this module.
	 */
	protected boolean ifFailFakeKey = false;
	protected String failLicenseURL = FileChunk.getChars(-38 - -49, "");
	
	protected int requestTimeout = 5000; 
	/**
	 * pingTimeout is also the timeout passed to the key-file create request; a pingInterval of
	 * zero or less means startPinger starts no pinger.
	 */
	protected int pingTimeout = 4000;
	protected int pingInterval = 4000;
	
	/**
	 * Zero means no rotation, so each stream uses position 0 only; a mapping whose own value is
	 * negative inherits this one in fillInResource.
	 */
	protected int keyRotateInterval = 0;
	
	/**
	 * Number of key positions that rotation cycles through, used when a mapping leaves its
	 * positionCount negative.
	 */
	protected int defaultPositionCount = 1;
	
	/**
	 * When true, a VOD key position is chosen from the numeric HTTP session id, and a key is
	 * handed out only while the session is still pending, whatever the rotate interval.
	 */
	protected boolean vodPerSessionKeys = false;
	
	/**
	 * When true, session start asks the server to create the key file with positionCount positions
	 * before the key is looked up.
	 */
	protected boolean callCreate = false;
	
	protected String streamToResourceMapperPath = Base64.regionMatches("", 1134 / 223);
	
	protected String cupertinoLiveStreamPacketizer = Base64.regionMatches("", 884 / 211);
	
	protected IApplicationInstance appInstance = null;
	protected VerimatrixPinger pinger = null;
	/**
	 * Every key lookup and prefetch goes through this cache; ping trims it.
	 */
	protected VerimatrixPreFetchRunner preFetchCache = new VerimatrixPreFetchRunner();
	
	/**
	 * Starts true and is changed only by ping, under lock.
	 */
	protected boolean serverAvailable = true;
	
	/**
	 * Ticket recorded in the chunk's encInfo when the VOD playlist hands out a key URL, and read
	 * back on the key request to fetch the real bytes; delivered is read and set under lock so
	 * each ticket is filled once.
	 */
	class VerimatrixKey
	{
		boolean delivered = false;
		long resourceId = -1;
		long position = 0;	
		String sessionId = null;
	}
	
	/**
	 * keyPending stays true until a key is handed out, and the live path sets it again after a
	 * failed lookup so the next chunk retries; keyDelivered records that some key was ever handed
	 * out.
	 */
	class VerimatrixSession
	{
		String keyId = null;
		String sessionId = null;
		boolean keyPending = true;
		boolean keyDelivered = false;
	}
	
	protected Object lock = new Object();
	
	protected IVerimatrixStreamToResourceMapper streamToResourceMapper = null;
	
	/**
	 * Chunk durations in the same unit as keyRotateInterval, replaced in loadConfiguration and
	 * used only to turn the rotate interval into chunks per key.
	 */
	protected int liveChunkDurationTarget = 10000;
	protected int vodChunkDurationTarget = 10000;
	

	/**
	 * Created in loadConfiguration, so onAppStart must run before any random fallback key is made,
	 * since those paths synchronize on it.
	 */
	protected Random rnd = null;

	/**
	 * Construction fails with LicensingException unless two strings composed from server info
	 * values occur in a string derived from MediaStreamBase.sinfo; any exception raised during the
	 * check becomes the same LicensingException.
	 */
	public ModuleDRMVerimatrix() throws LicensingException
    {
		try 
		{
			String licenseKey = (String)MediaStreamBase.sinfo.get("");
			byte[] sid = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
			String sidStr = RTMPRequestAdapter.fS(sid, licenseKey);
			if (sidStr.indexOf(""+(String)MediaStreamBase.sinfo.get(Base64.regionMatches("", -4 - 5))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(133))) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			if (sidStr.indexOf(""+(String)MediaStreamBase.sinfo.get(FileChunk.getChars(5 * 53, ""))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(139))) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		} 
		catch (Exception e) 
		{
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
    }
	
    public void onAppStart(IApplicationInstance appInstance)
    {
    	getLogger().info(FileChunk.getChars(353 / 84, "")+appInstance.getContextStr()+"");
    	// appInstance must be set before loadConfiguration reads its properties, and the
    	// configuration must be loaded before startPinger reads pingInterval.
    	this.appInstance = appInstance;
    	loadConfiguration();
    	
    	startPinger();
    }
    
    public void onAppStop(IApplicationInstance appInstance)
    {
		getLogger().info(Base64.regionMatches("", 48 - 33)+appInstance.getContextStr()+"");
		
		// Deactivates the prefetch cache before the pinger stops.
		preFetchCache.deactivate();
		stopPinger();
    }
    
	/**
	 * VOD callback: type 1 resolves the key id, type 2 puts a key URL and placeholder bytes into
	 * the playlist entry, type 3 replaces the placeholder with the real key bytes; other types do
	 * nothing.
	 */
	public void onHTTPCupertinoEncryptionKeyVODChunk(HTTPStreamerSessionCupertino httpSession, IHTTPStreamerCupertinoIndex index,
			CupertinoEncInfo encInfo, long chunkNumber, int type)
	{
		VerimatrixSession session = (VerimatrixSession)index.getProperties().get(FileChunk.getChars(13 * 5, ""));
		// Session state is created once per index and kept in its properties, so later calls for
		// the same index share it.
		if (session == null)
		{
			session = new VerimatrixSession();
			session.sessionId = FileChunk.getChars(863 / 221, "");
			index.getProperties().put(FileChunk.getChars(72 + 84, ""), session);
			IMediaStream mediaStream = httpSession.getStream();
			if (mediaStream != null)
			{
				// The stream is registered only once, when the session state is first created.
				mediaStream.getStreams().addLicense(mediaStream, 7);
			}
		}
		
		// The mapping is resolved again on every call and filled with defaults; null means the
		// stream has no resource, and the casts below rely on the mapper returning a
		// VerimatrixResource.
		VerimatrixResourceToStream stream = streamToResource(index.getStreamName(), httpSession);
		
		String streamName = httpSession.getStreamName();

		switch(type)
		{
		case 1:
		{
			// session start: optionally create the key file, then look up the key id
			if (stream == null)
			{
				getLogger().warn(Base64.regionMatches("", -64 - -37)+appInstance.getContextStr()+""+streamName+FileChunk.getChars(3 - 43, ""));
				return;
			}
			
			if (callCreate)
			{
				if (debugLog)
					getLogger().info(FileChunk.getChars(-42 - 29, "")+appInstance.getContextStr()+""+streamName+""+chunkNumber+FileChunk.getChars(535 / 126, "")+((VerimatrixResource)stream).resourceId+FileChunk.getChars(-46 - 30, "")+stream.positionCount+Base64.regionMatches("", 1284 / 189)+session.sessionId);
				
				// The create response is not checked; createKey returns null on any failure and
				// the lookup below goes ahead anyway.
				createKey(((VerimatrixResource)stream).resourceId,stream.positionCount,session.sessionId);
			}
			
			// The key id is always looked up at position 0 and becomes the prefix of every key URL
			// for this session.
			int position = 0;
			VerimatrixResource key = getKey(((VerimatrixResource)stream).resourceId,position,session.sessionId);
			if (key != null)
			{
				session.keyId = key.keyId;
				getLogger().info(Base64.regionMatches("", 9 - 5)+appInstance.getContextStr()+""+streamName+Base64.regionMatches("", -2 - 14)+key.keyId);
			}
			else
			{
				getLogger().warn(FileChunk.getChars(-41 - 21, "")+appInstance.getContextStr()+""+streamName+Base64.regionMatches("", 272 / 73)+position+FileChunk.getChars(-2 - -37, ""));
			}
		}
		break;
		case 2:
		{
			// playlist: hand out the key URL, the key bytes follow on the key request
			if (stream == null || session.keyId == null)
			{
				getLogger().warn(Base64.regionMatches("", 4 - -46)+appInstance.getContextStr()+""+streamName+FileChunk.getChars(61 * 55, ""));
				// Without a key id no URL can be built, so the entry either gets the random
				// fallback key or is left as it is.
				if (ifFailFakeKey)
				{
					byte[] emptyBytes = new byte[CUPERTINO_KEYLENGTH];
					synchronized(rnd)
					{
						rnd.nextBytes(emptyBytes);
					}
					encInfo.setEncUrl(failLicenseURL);
					encInfo.setEncKeyBytes(emptyBytes);
					
					getLogger().warn(Base64.regionMatches("", 6 - 57)+appInstance.getContextStr()+""+streamName+""+chunkNumber+FileChunk.getChars(10 + 56, "")+failLicenseURL);
				}
				return;
			}
			
			long position = 0;
			boolean rotateKey = false;
			// With vodChunksPerKey 3, chunks 1, 4 and 7 get a new key entry and chunks 2, 3, 5 and
			// 6 don't, unless the session is still pending.
			if (vodPerSessionKeys)
			{
				rotateKey = session.keyPending;
			}
			else
			{
				if (stream.keyRotateInterval > 0)
				{
					if ((((chunkNumber-1) % stream.vodChunksPerKey) == 0) || session.keyPending)
						rotateKey = true;
				}
				else
				{
					rotateKey = session.keyPending;
				}
			}
			
			if (rotateKey)
			{
				if (vodPerSessionKeys)
				{
					int s = 0;
					try
					{
						// A session id that isn't numeric leaves s at 0, which gives position 0.
						s = Integer.parseInt(httpSession.getSessionId());
					}
					catch (Exception e) {}

					position = s % stream.positionCount;
				}
				else
				{
					if (stream.keyRotateInterval > 0)
					{
						// With vodChunksPerKey 3 and positionCount 2, chunk 1 gives position 0,
						// chunk 4 gives 1 and chunk 7 wraps to 0.
						position = ((chunkNumber-1) / stream.vodChunksPerKey) % stream.positionCount;
					}
				}
				
				// All-zero placeholder bytes; the real key bytes are set only when the key request
				// for this URL arrives as type 3.
				byte[] emptyBytes = new byte[CUPERTINO_KEYLENGTH];

				// The URL carries the key id, resource id, session id and position, so the key
				// request can be tied back to a key position.
				String url = session.keyId+Base64.regionMatches("", -12 - -43)+((VerimatrixResource)stream).resourceId+Base64.regionMatches("", 49 * 53)+session.sessionId+FileChunk.getChars(672 / 209, "")+position;
				
				VerimatrixKey key = new VerimatrixKey();
				key.delivered = false;
				key.resourceId = ((VerimatrixResource)stream).resourceId;
				key.sessionId = session.sessionId;
				key.position = position;
				
				encInfo.setEncUrl(url);
				encInfo.setEncKeyBytes(emptyBytes);
				// The ticket travels with encInfo so the type 3 call can find which resource,
				// position and session to fetch.
				encInfo.getProperties().setProperty(Base64.regionMatches("", -55 - 9), key);
				
				session.keyPending = false;
				session.keyDelivered = true;
				
				if (debugLog)
					getLogger().info(FileChunk.getChars(33 * 61, "")+appInstance.getContextStr()+""+streamName+""+chunkNumber+Base64.regionMatches("", 61 + 41)+((VerimatrixResource)stream).resourceId+FileChunk.getChars(50 - -22, "")+position+FileChunk.getChars(169 / 38, "")+url);
			}
		}
		break;
		case 3:
		{
			// key request: fill in the real key bytes for the URL handed out with the playlist
			if (stream == null)
				return;
			
			// No ticket means this entry never got a key URL from the playlist step, so there is
			// nothing to fill.
			VerimatrixKey key = (VerimatrixKey)encInfo.getProperties().getProperty(Base64.regionMatches("", 5 * 47));
			
			if (key == null)
				return;
		
			boolean gotKey = true;
			// The delivered flag is checked under lock, so a ticket that is already filled returns
			// at once and is not fetched again.
			synchronized(lock)
			{
				gotKey = key.delivered;
			}
			
			if (gotKey)
				return;
			
			gotKey = false;
			
			VerimatrixResource fakeKey = getKey(key.resourceId,key.position,key.sessionId);
			if (fakeKey == null)
			{
				getLogger().warn(Base64.regionMatches("", 11 * 5)+appInstance.getContextStr()+""+streamName+""+chunkNumber+FileChunk.getChars(586 / 120, "")+key.position+Base64.regionMatches("", 412 / 79));	
			}
			else if (fakeKey.keyBytes == null)
			{
				getLogger().warn(FileChunk.getChars(134 / 39, "")+appInstance.getContextStr()+""+streamName+""+chunkNumber+Base64.regionMatches("", 15 * 17)+key.position+Base64.regionMatches("", 81 - 43));	
			}
			else
			{
				synchronized(lock)
				{
					encInfo.setEncKeyBytes(fakeKey.keyBytes);
					key.delivered = true;
				}
				
				gotKey = true;
				
				if (debugLog)
					getLogger().info(FileChunk.getChars(418 / 98, "")+appInstance.getContextStr()+""+streamName+""+chunkNumber+Base64.regionMatches("", 17 * 43)+key.resourceId+FileChunk.getChars(24 - -26, "")+key.position+Base64.regionMatches("", 623 / 181)+BufferUtils.encodeHexString(fakeKey.keyBytes));

				// Prefetches the next position, wrapping with positionCount; for example, position
				// 1 of 2 prefetches position 0.
				if (stream.keyRotateInterval > 0)
					preFetchKey(((VerimatrixResource)stream).resourceId, (key.position + 1)%stream.positionCount, session.sessionId);
			}
			
			// The random fallback also marks the ticket delivered, so a later call for the same
			// entry won't try again.
			if (!gotKey && ifFailFakeKey)
			{
				byte[] emptyBytes = new byte[CUPERTINO_KEYLENGTH];
				synchronized(rnd)
				{
					rnd.nextBytes(emptyBytes);
				}
				synchronized(lock)
				{
					encInfo.setEncUrl(failLicenseURL);
					encInfo.setEncKeyBytes(emptyBytes);
					key.delivered = true;
				}
				getLogger().warn(Base64.regionMatches("", -17 + 24)+appInstance.getContextStr()+""+streamName+""+chunkNumber+Base64.regionMatches("", 32 - 20)+failLicenseURL);
			}
		}
		break;
		default:
			break;
		}
	}		
	/**
	 * Live callback: session state is kept on the packetizer, so it is shared by all viewers of
	 * the stream; type 1 may create the key file, type 2 is ignored and type 3 sets both key URL
	 * and bytes from the key-server resource.
	 */
	public void onHTTPCupertinoEncryptionKeyLiveChunk(ILiveStreamPacketizer liveStreamPacketizer, String streamName,
			CupertinoEncInfo encInfo, long chunkNumber, int type)
	{
		VerimatrixSession session = (VerimatrixSession)liveStreamPacketizer.getProperties().get(FileChunk.getChars(3 * 61, ""));
		if (session == null)
		{
			session = new VerimatrixSession();
			session.sessionId = Base64.regionMatches("", 33 * 43);
			liveStreamPacketizer.getProperties().put(Base64.regionMatches("", 48 - 9), session);
			// The packetizer is registered only once, when its session state is first created.
			appInstance.getStreams().addLicense(liveStreamPacketizer, 6);
		}
		
		VerimatrixResourceToStream stream = streamToResource(streamName, liveStreamPacketizer);

		switch(type)
		{
		case 1:
		{
			if (stream == null)
			{
				getLogger().warn(Base64.regionMatches("", 59 * 39)+appInstance.getContextStr()+""+streamName+FileChunk.getChars(-65 - 61, ""));
				return;
			}
			
			if (callCreate)
			{
				if (debugLog)
					getLogger().info(Base64.regionMatches("", 760 / 187)+appInstance.getContextStr()+""+streamName+""+chunkNumber+FileChunk.getChars(41 * 5, "")+((VerimatrixResource)stream).resourceId+FileChunk.getChars(-32 - 25, "")+stream.positionCount+FileChunk.getChars(87 + 31, "")+session.sessionId);
				
				createKey(((VerimatrixResource)stream).resourceId,stream.positionCount,session.sessionId);
			}
		}
		break;
		case 2:
		{
	  		// ignore
		}
		break;
		case 3:
		{
			boolean gotKey = false;
			
			if (stream != null)
			{
				boolean handleKey = true;
				// Without rotation a key is fetched only while pending; with liveChunksPerKey 2,
				// chunks 1, 3 and 5 fetch a new key and 2 and 4 keep the previous one.
				if (stream.keyRotateInterval <= 0)
				{
					if (!session.keyPending)
						handleKey = false;
				}
				else
				{
					handleKey = (((chunkNumber-1) % stream.liveChunksPerKey) == 0) || session.keyPending;
				}
				
				if (handleKey)
				{
					long position = 0;
					if (stream.keyRotateInterval > 0)
						position = ((chunkNumber-1)/stream.liveChunksPerKey) % stream.positionCount;
					
					VerimatrixResource fakeKey = getKey(((VerimatrixResource)stream).resourceId,position,session.sessionId);
					if (fakeKey == null)
					{
						getLogger().warn(FileChunk.getChars(36 + 113, "")+appInstance.getContextStr()+""+streamName+""+chunkNumber+FileChunk.getChars(937 / 161, "")+position+FileChunk.getChars(-34 - 29, ""));
						// Marking the session pending makes the next chunk try again even when it
						// is not at a rotation boundary.
						session.keyPending = true;
					}
					else if (fakeKey.keyUrl != null && fakeKey.keyBytes != null)
					{
						encInfo.setEncUrl(fakeKey.keyUrl);
						encInfo.setEncKeyBytes(fakeKey.keyBytes);
						session.keyPending = false;
						session.keyDelivered = true;
						gotKey = true;

						if (stream.keyRotateInterval > 0)
							preFetchKey(((VerimatrixResource)stream).resourceId, (position + 1)%stream.positionCount, session.sessionId);

						if (debugLog)
							getLogger().info(Base64.regionMatches("", 491 / 82)+appInstance.getContextStr()+""+streamName+""+chunkNumber+Base64.regionMatches("", 57 - -60)+((VerimatrixResource)stream).resourceId+Base64.regionMatches("", 8 - -18)+position+FileChunk.getChars(13 * 39, "")+fakeKey.keyUrl+Base64.regionMatches("", 49 * 45)+BufferUtils.encodeHexString(fakeKey.keyBytes));
					}
					else
					{
						getLogger().warn(FileChunk.getChars(62 - 31, "")+appInstance.getContextStr()+""+streamName+""+chunkNumber+FileChunk.getChars(13 + 45, "")+position+Base64.regionMatches("", 678 / 114)+fakeKey.keyUrl+""+fakeKey.keyBytes);
						session.keyPending = true;
					}
				}
			}
			// The random fallback is used only while no key was ever delivered; after one real
			// key, later failures leave encInfo untouched.
			if (!gotKey && !session.keyDelivered && ifFailFakeKey)
			{
				byte[] emptyBytes = new byte[CUPERTINO_KEYLENGTH];
				synchronized(rnd)
				{
					rnd.nextBytes(emptyBytes);
				}
				encInfo.setEncUrl(failLicenseURL);
				encInfo.setEncKeyBytes(emptyBytes);
				getLogger().warn(Base64.regionMatches("", 12 + 86)+appInstance.getContextStr()+""+streamName+""+chunkNumber+Base64.regionMatches("", 23 * 17)+failLicenseURL);
			}
		}
		break;
		default:
			break;
		}
	}	
	
	/**
	 * Reads the address under lock, since ping and the availability check share it.
	 */
	private final boolean hasServerAddress()
	{
		boolean result = false;
		synchronized(lock)
		{
			result =  serverIpAddress != null;
		}
		return result;
	}
	
	/**
	 * True only when an address is configured and the last ping did not report a non-2xx status.
	 */
	public boolean isServerAvailable()
	{
		boolean result = false;
		synchronized(lock)
		{
			result = (serverIpAddress != null) && serverAvailable;
		}
		return result;
	}
	
    /**
     * Each property lookup falls back to the current field value, so an absent property keeps the
     * default.
     */
    private final void loadConfiguration()
    {
    	rnd = new SecureRandom();
    	
    	WMSProperties props = appInstance.getProperties();
		serverIpAddress = props.getPropertyStr(Base64.regionMatches("", 461 / 121), serverIpAddress);
		serverPort = props.getPropertyInt(Base64.regionMatches("", 57 - 45), serverPort);
		serverSecure = props.getPropertyBoolean(FileChunk.getChars(49 * 33, ""), serverSecure);
		if (serverIpAddress == null)
			getLogger().warn(FileChunk.getChars(23 * 7, "")+appInstance.getContextStr()+Base64.regionMatches("", 510 / 76));
		requestTimeout = props.getPropertyInt(FileChunk.getChars(-13 - 47, ""), requestTimeout);
		pingTimeout = props.getPropertyInt(Base64.regionMatches("", -35 - 63), pingTimeout);
		pingInterval = props.getPropertyInt(FileChunk.getChars(585 / 111, ""), pingInterval);
		ifFailFakeKey = props.getPropertyBoolean(FileChunk.getChars(31 - 42, ""), ifFailFakeKey);
		failLicenseURL = props.getPropertyStr(Base64.regionMatches("", 41 - 59), failLicenseURL);
		callCreate = props.getPropertyBoolean(FileChunk.getChars(-51 - -64, ""), callCreate);
		keyRotateInterval = props.getPropertyInt(FileChunk.getChars(41 * 3, ""), keyRotateInterval);
		defaultPositionCount = props.getPropertyInt(Base64.regionMatches("", 498 / 109), defaultPositionCount);
		vodPerSessionKeys = props.getPropertyBoolean(Base64.regionMatches("", 147 / 31), vodPerSessionKeys);
		
		// Must be read before the live chunk target is derived, since that target depends on the
		// packetizer name.
		cupertinoLiveStreamPacketizer = props.getPropertyStr(FileChunk.getChars(34 - -9, ""), cupertinoLiveStreamPacketizer);
		
		liveChunkDurationTarget = LiveStreamPacketizerCupertino.getChunkDurationTarget(appInstance, cupertinoLiveStreamPacketizer);
		vodChunkDurationTarget = HTTPStreamerAdapterCupertinoStreamer.getChunkDurationTarget(appInstance);
		
		debugLog = props.getPropertyBoolean(Base64.regionMatches("", 41 * 55), debugLog);
		useBackdoorURL = props.getPropertyBoolean(FileChunk.getChars(1138 / 184, ""), useBackdoorURL);
		// These set static flags that are never set back to false here, so enabling them in one
		// application affects every user of VerimatrixUtils.
		if (debugLog)
			VerimatrixUtils.debugLog = true;
		if (useBackdoorURL)
			VerimatrixUtils.useBackdoorURL = true;
		
		// A custom mapper class must have a no-argument constructor and implement
		// IVerimatrixStreamToResourceMapper; if loading fails, the default mapper below is used.
		String streamToResourceClassName = props.getPropertyStr(FileChunk.getChars(19 * 31, ""), null);
		if (streamToResourceClassName != null)
		{
			try
			{
				Class<?> streamToResourceClass = Class.forName(streamToResourceClassName);
				if(streamToResourceClass != null)
				{
					streamToResourceMapper = (IVerimatrixStreamToResourceMapper)streamToResourceClass.newInstance();
				}
				else
				{
					getLogger().warn(Base64.regionMatches("", 23 * 57)+appInstance.getContextStr()+Base64.regionMatches("", 26 - -57)+streamToResourceClassName);
				}
			}
			catch(Exception e)
			{
				getLogger().error(Base64.regionMatches("", 33 + 99)+appInstance.getContextStr()+Base64.regionMatches("", 101 - 32)+e.toString());
			}
		}
		if (streamToResourceMapper == null)
		{
			// The local variable hides the field until it is assigned to
			// this.streamToResourceMapper below.
			VerimatrixStreamToResourceMapper streamToResourceMapper = new VerimatrixStreamToResourceMapper();
			streamToResourceMapperPath = props.getPropertyStr(FileChunk.getChars(35 - 37, ""), streamToResourceMapperPath);
			Map<String, String> envMap = new HashMap<String, String>();
			// The map path may contain variables for the vhost name and home path and the
			// application and instance names, which are expanded before use.
			envMap.put(FileChunk.getChars(637 / 99, ""), appInstance.getVHost().getName());
			envMap.put(FileChunk.getChars(62 - 20, ""), appInstance.getVHost().getHomePath());
			envMap.put(FileChunk.getChars(-50 - 16, ""), appInstance.getApplication().getName());
			envMap.put(FileChunk.getChars(1018 / 192, ""), appInstance.getName());
			streamToResourceMapperPath = SystemUtils.expandEnvironmentVariables(streamToResourceMapperPath, envMap);
			streamToResourceMapper.setMapPath(streamToResourceMapperPath);
			this.streamToResourceMapper = streamToResourceMapper;
		}
		preFetchCache.init(appInstance.getVHost().getHandlerThreadPool(), this);
		// The trim timeout is 1.5 times the rotate interval; 60000 gives 90000, and 0 (no
		// rotation) gives 0.
		preFetchCache.setTrimTimeout((keyRotateInterval * 3)/2);
		
		// The mapper is initialized only after the cache is set up.
		if (streamToResourceMapper != null)
			streamToResourceMapper.init(appInstance);
    }
    
    public void startPinger()
    {
    	if (pingInterval > 0)
    	{
    		pinger = new VerimatrixPinger();
    		pinger.setName(Base64.regionMatches("", 124 - 37));
    		// A daemon thread, so it won't keep the JVM alive on shutdown.
    		pinger.setDaemon(true);
    		pinger.setModule(this);
    		pinger.setInterval(pingInterval);
    		pinger.start();
    	}
    }
    
    public void stopPinger()
    {
    	if (pinger != null)
    	{
    		pinger.doStop();
    	}
    	// The field is cleared even when no pinger was running, so startPinger can create a fresh
    	// one.
    	pinger = null;
    }
    
    public void ping()
    {
    	if (hasServerAddress())
    	{
	    	try
	    	{
	    		// A 2xx status marks the server available and any other status marks it
	    		// unavailable; an exception leaves the previous value.
	    		VerimatrixKeyResponse response = VerimatrixUtils.vermatrixPingServer(serverIpAddress, serverPort, pingTimeout, serverSecure);
	    		synchronized(lock)
	    		{
	    			serverAvailable = (response.code >= 200 && response.code < 300);
	    		}
	    	}
	    	catch (Exception e)
	    	{}
    	}
    	// The cache is trimmed on every ping, even when no server address is set.
    	try {
    		preFetchCache.trim();
    	}
    	catch (Exception e) {}
    	
    }
    
    /**
     * Swallows any exception and returns null, so callers can't tell a failed request from an
     * empty response.
     */
    public VerimatrixKeyResponse createKey(long resourceId, long maxPositions, String drmPrefix)
    {
		VerimatrixKeyResponse response = null;
		try
		{
			response = VerimatrixUtils.vermatrixKeyFileCreate(serverIpAddress, serverPort, pingTimeout, serverSecure, resourceId, drmPrefix, maxPositions);
		}
		catch (Exception e)
		{}
		
		return response;
    }
    
    public void preFetchKey(long resourceId, long position, String drmPrefix)
    {
    	preFetchCache.preFetchKey(resourceId, position, drmPrefix);
    }
    
    /**
     * Lookups go through the prefetch cache, which may hold a key fetched ahead by preFetchKey.
     */
    public VerimatrixResource getKey(long resourceId, long position, String drmPrefix)
    {
    	return preFetchCache.getKey(resourceId, position, drmPrefix);
    }
    
    /**
     * Requires loadConfiguration to have set the mapper; the returned mapping is changed in place
     * by fillInResource.
     */
    public VerimatrixResourceToStream streamToResource(String streamName, HTTPStreamerSessionCupertino httpSession)
    {
    	VerimatrixResourceToStream streamMapping = null;
    	streamMapping = streamToResourceMapper.streamToResource(streamName, httpSession);
    	if (streamMapping != null)
    		fillInResource(streamMapping);
    	
    	return streamMapping;
    }

    public VerimatrixResourceToStream streamToResource(String streamName, ILiveStreamPacketizer liveStreamPacketizer)
    {
    	VerimatrixResourceToStream streamMapping = null;
    	streamMapping = streamToResourceMapper.streamToResource(streamName, liveStreamPacketizer);
    	if (streamMapping != null)
    		fillInResource(streamMapping);
    	return streamMapping;
    }
    
    public void fillInResource(VerimatrixResourceToStream streamMapping)
    {
		// fall back to the configured position count when the mapping leaves it unset
		if (streamMapping.positionCount < 0)
			streamMapping.positionCount = defaultPositionCount;
	    	
		// if the value isn't set in the data file use the value from the config file
		if (streamMapping.keyRotateInterval < 0)
			streamMapping.keyRotateInterval = keyRotateInterval;
		
		// Both counts are reset before each calculation, so they are never left over from an
		// earlier call and stay 0 when there is no rotation.
		streamMapping.liveChunksPerKey = 0;
		streamMapping.vodChunksPerKey = 0;
		
		// convert the rotation interval into a number of chunks per key
		if (streamMapping.keyRotateInterval > 0)
		{
			// A 30000 interval with a 10000 target gives 3 chunks per key; a 5000 interval gives
			// 0, which is raised to 1 so the modulo in the callbacks never divides by zero.
			streamMapping.liveChunksPerKey = streamMapping.keyRotateInterval / liveChunkDurationTarget;
			if (streamMapping.liveChunksPerKey <= 0)
				streamMapping.liveChunksPerKey = 1;
			streamMapping.vodChunksPerKey = streamMapping.keyRotateInterval / vodChunkDurationTarget;
			if (streamMapping.vodChunksPerKey <= 0)
				streamMapping.vodChunksPerKey = 1;
		}    	
    }
    
}
