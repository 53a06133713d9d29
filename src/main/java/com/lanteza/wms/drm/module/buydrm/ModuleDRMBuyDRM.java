/*
 * Connects PlayReady key lookup to both HTTP streaming paths: Smooth Streaming and Cupertino, each
 * for VOD and live. onAppStart reads the application properties, picks a stream-to-key source (a
 * converter class or a stream map file), builds the key cache and starts a background worker. Each
 * of the four encryption hooks follows the same sequence: check it is enabled, check setup, look
 * up a key in the cache, branch on the response status, notify listeners, copy the key into the
 * caller's key info, then add a license to the stream. State shared across threads consists of the
 * key cache, the listener set and the lock object.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.io.File;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Everything the hooks need comes from onAppStart, so no hook should be called before it. Until
 * then appInstance and keyCache are still null.
 */
public class ModuleDRMBuyDRM extends ModuleBase
{
	public static final String CR = "\n";
	public static final String BUYDRM_SERVICEURL = "";
		
	/**
	 * The defaults for serviceUrl, serverKey and failLicenseURL come from a string table.
	 * Properties read in onAppStart override them.
	 */
	private String serviceUrl = Base64.regionMatches("", 236/47);
	private String userKey = null;
	private String serverKey = Base64.regionMatches("", 21*37);
	/**
	 * Stays null unless the property is set. keyIdGenSharedSecret() hashes whatever value this
	 * holds.
	 */
	private String keyIdGenSharedSecret = null;

	private IApplicationInstance appInstance = null;
	/**
	 * Per-application variables filled in onAppStart. Callers get a copy through copyEnvMap or the
	 * live map through getEnvMap.
	 */
	private Map<String, String> envMap = new HashMap<String, String>();
	/**
	 * Set only when no converter class is configured and a map path property exists. Either this
	 * or streamNameToKeyInfo must be non-null for isSetupGood to pass.
	 */
	private File streamMapFilePtr = null;
	private boolean debugLog = false;
	private String pathDelimiter = "";
	private String nameDelimiter = "";
	
	/**
	 * Monitor exposed through getLock so collaborators such as the cache or worker can share it.
	 * isServerAvailable also enters it.
	 */
	private Object lock = new Object();
	private BuyDRMWorker worker = null;
	/**
	 * Default interval, handed to the worker once in onAppStart.
	 */
	private int workInterval = 250;
	private int cacheTimeout = 1800000;
	private BuyDRMKeyCache keyCache = null;
	/**
	 * When true, key lookups that end in status 3 or 5 get random key material and failLicenseURL
	 * instead of being left untouched.
	 */
	private boolean ifFailFakeKey = false;
	private String failLicenseURL = Base64.regionMatches("", 21*21);
	private int requestTimeout = 5000;
	private int socketTimeout = 5000;
	
	private IBuyDRMStreamNameToKeyInfo streamNameToKeyInfo = null;
	/**
	 * SecureRandom created in the constructor and used by keyIdGenRandom. setFakeKey makes its own
	 * generator instead.
	 */
	private Random random = null;
	
	/**
	 * Guarded by synchronizing on the set itself. Being a HashSet, adding the same listener object
	 * twice keeps one entry.
	 */
	private Set<IBuyDRMStreamActionNotify> actionListeners = new HashSet<IBuyDRMStreamActionNotify>();
	
	/**
	 * When true, every successful lookup writes a multi-line info entry with vhost, context,
	 * stream, session, key ID, content ID and media ID.
	 */
	private boolean logKeyDetail = true;
	private boolean smoothEnabled = true;
	private boolean cupertinoEnabled = true;
	
	/**
	 * Refuses to build the module unless the server license covers it. Any exception raised during
	 * the check is turned into the same LicensingException, so callers see one failure type.
	 */
	public ModuleDRMBuyDRM() throws LicensingException
	{
		// the server license has to cover this module
		try
		{
			// A key and a big integer from MediaStreamBase.sinfo go to RTMPRequestAdapter.fS,
			// which yields the license text that the two checks below search.
			String licenseKey = (String)MediaStreamBase.sinfo.get("");
			String licenseStr = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), licenseKey);

			// Each check builds a string from an sinfo entry plus a looked-up token. That string
			// must appear in the license text, so both must be present for construction to go on.
			if (licenseStr.indexOf(""+(String)MediaStreamBase.sinfo.get(FileChunk.getChars(854/142,""))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(133))) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));

			if (licenseStr.indexOf(""+(String)MediaStreamBase.sinfo.get(FileChunk.getChars(33*9,""))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(139))) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
		catch(Exception e)
		{
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));			
		}

		// Created only after the license checks pass. A rejected module never allocates the
		// generator.
		random = new SecureRandom();
	}
	
	/**
	 * Reads configuration first, so every later step (listener loading, map path, cache, worker)
	 * sees the configured values. The worker is started last, after keyCache exists.
	 */
	public void onAppStart(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;	
		getLogger().info(FileChunk.getChars(88+99,"")+appInstance.getContextStr()+"");
		WMSProperties wmsProperties = appInstance.getProperties();
		
		// Each property read passes the current field value as its default. An absent property
		// therefore keeps the initializer value.
		serviceUrl = wmsProperties.getPropertyStr(Base64.regionMatches("", 523/164), serviceUrl);
		userKey = wmsProperties.getPropertyStr(Base64.regionMatches("", 1036/150), userKey);
		serverKey = wmsProperties.getPropertyStr(FileChunk.getChars(1177/172,""), serverKey);
		debugLog = wmsProperties.getPropertyBoolean(Base64.regionMatches("", 1228/232), debugLog);
		logKeyDetail = wmsProperties.getPropertyBoolean(Base64.regionMatches("", -5-34),logKeyDetail);
		pathDelimiter = wmsProperties.getPropertyStr(Base64.regionMatches("", 479/94),pathDelimiter);
		nameDelimiter = wmsProperties.getPropertyStr(Base64.regionMatches("", 52-38),nameDelimiter);
		workInterval = wmsProperties.getPropertyInt(FileChunk.getChars(32-13,""),workInterval);
		cacheTimeout = wmsProperties.getPropertyInt(Base64.regionMatches("", 692/171),cacheTimeout);
		ifFailFakeKey = wmsProperties.getPropertyBoolean(Base64.regionMatches("", 17*3),ifFailFakeKey);
		failLicenseURL = wmsProperties.getPropertyStr(FileChunk.getChars(492/160,""),failLicenseURL);
		requestTimeout = wmsProperties.getPropertyInt(FileChunk.getChars(631/198,""),requestTimeout);
		socketTimeout = wmsProperties.getPropertyInt(FileChunk.getChars(13*9,""),socketTimeout);
		keyIdGenSharedSecret = wmsProperties.getPropertyStr(Base64.regionMatches("", 40+41),keyIdGenSharedSecret);
		smoothEnabled = wmsProperties.getPropertyBoolean(Base64.regionMatches("", 43+6),smoothEnabled);
		cupertinoEnabled = wmsProperties.getPropertyBoolean(FileChunk.getChars(7*57,""),cupertinoEnabled);

		// The listener property is optional. When it is absent nothing is loaded and listeners can
		// still be added later through addActionListener.
		String actionListenerStrings = wmsProperties.getPropertyStr(FileChunk.getChars(1019/195,""),null);
		if (actionListenerStrings != null)
		{
			String actionListenerClasses[] = actionListenerStrings.split("");
			for(int i=0;i<actionListenerClasses.length;i++)
			{
				// Pieces are trimmed and empty ones skipped, so stray separators or spaces produce
				// no class-load attempts.
				String listenerClassName = actionListenerClasses[i].trim();
				if (listenerClassName.length() > 0)
					addActionListener(listenerClassName);
			}
		}

		// Pushes the configured name delimiter into the shared BuyDRMStreamNameMapFiles before any
		// map file is requested.
		BuyDRMStreamNameMapFiles.setNameDelimeter(nameDelimiter);

		// A missing userKey is only logged here. Startup continues, but isSetupGood then returns
		// false and every hook returns early.
		if (userKey == null)
			getLogger().error(Base64.regionMatches("", 6-39));

		BuyDRMStreamNameMapFiles.setNameDelimeter(nameDelimiter);

		// Substitution variables built from the vhost name, vhost home path, application name and
		// instance name. They are used only to expand the map file path below.
		Map<String, String> vars = new HashMap<String, String>();
		vars.put(FileChunk.getChars(32-(-54),""), appInstance.getVHost().getName());
		vars.put(Base64.regionMatches("", 11+56),appInstance.getVHost().getHomePath());
		vars.put(FileChunk.getChars(663/159,""), appInstance.getApplication().getName());
		vars.put(FileChunk.getChars(-4-42,""), appInstance.getName());

		// A configured converter class takes priority. When it is set, the map file property is
		// never read, even if converter loading fails.
		String streamToKeyInfoConverterClassName = wmsProperties.getPropertyStr(FileChunk.getChars(748/107,""));
		if (streamToKeyInfoConverterClassName != null)
		{
			try
			{
				Class streamToKeyInfoConverter = Class.forName(streamToKeyInfoConverterClassName);
				if (streamToKeyInfoConverter != null)
				{
					// The class must have a public no-argument constructor and implement
					// IBuyDRMStreamNameToKeyInfo. Otherwise an exception is thrown and caught
					// below.
					streamNameToKeyInfo = (IBuyDRMStreamNameToKeyInfo) streamToKeyInfoConverter.newInstance();
					if (streamNameToKeyInfo != null)
					{
						// init runs with this application instance before any hook can use the
						// converter.
						streamNameToKeyInfo.init(appInstance);
					}
				}
				else
				{
					getLogger().warn(Base64.regionMatches("", 649/202)+streamToKeyInfoConverterClassName);				
				}
				
			} catch (Exception e)
			{
				// On any reflection or init failure the error is logged and streamNameToKeyInfo
				// stays null. With streamMapFilePtr also null, isSetupGood will fail.
				getLogger().error(Base64.regionMatches("", 59-19)+e.toString());
			}
		}
		else
		{
			String mapPath = wmsProperties.getPropertyStr(FileChunk.getChars(45-21,""));
			if(mapPath == null)
			{
		    	getLogger().warn(Base64.regionMatches("", 65-45));
		    }
		    else
		    {
			    // The path is expanded with the vars map, so one property value can point each
			    // vhost or application at its own map file.
			    mapPath = SystemUtils.expandEnvironmentVariables(mapPath, vars);
			    streamMapFilePtr = new File(mapPath);
				if (debugLog)
				{
					getLogger().info(Base64.regionMatches("", 605/107)+streamMapFilePtr.getAbsolutePath());
				}
		    }
		}
		
		if (streamMapFilePtr != null)
		{
			// Requests the map file from the shared BuyDRMStreamNameMapFiles instance at startup,
			// before the first key lookup needs it.
			BuyDRMStreamNameMapFiles.getInstance().getMapFile(streamMapFilePtr);
		}
		
		// The values come from this instance's vhost, application and name. copyEnvMap hands out
		// copies of this map.
		envMap.put(FileChunk.getChars(848/242,""), appInstance.getVHost().getName());
		envMap.put(Base64.regionMatches("", 1667/251), appInstance.getApplication().getName());
		envMap.put(Base64.regionMatches("", -33-(-45)), appInstance.getName());
		envMap.put(Base64.regionMatches("", 106+69), appInstance.getName());
		
		// The cache receives this module so it can reach its settings and helpers. It must exist
		// before the worker starts because doWork trims it.
		keyCache = new BuyDRMKeyCache(this);

		// A daemon thread does not keep the JVM alive on shutdown. onAppStop stops it explicitly.
		worker = new BuyDRMWorker(this);
		worker.setInterval(workInterval);
		worker.setDaemon(true);
		worker.setName(Base64.regionMatches("", 46+108));
		worker.start();		
	}

	/**
	 * Derives a repeatable key ID. The secret, vhost name, context string and stream name are
	 * joined in that order and hashed, and the first 16 bytes are kept. The same four inputs give
	 * the same ID again, while changing any one gives a different ID.
	 */
	protected byte[] keyIdGenSharedSecret(IApplicationInstance appInstance, String streamName)
	{
		byte[] keyIdArray = MD5DigestUtils.generateHashBytes(getKeyIdGenSharedSecret()+""+appInstance.getVHost().getName()+""+appInstance.getContextStr()+""+streamName);
		byte[] keyId = new byte[16];
		// Copies exactly 16 bytes, so the hash result must be at least 16 bytes long or arraycopy
		// throws.
		System.arraycopy(keyIdArray, 0, keyId, 0, keyId.length);
		return keyId;
	}
	
	/**
	 * Unlike the hashed variant, returns 16 fresh random bytes on every call. The application
	 * instance and stream name are not used.
	 */
	protected byte[] keyIdGenRandom(IApplicationInstance appInstance, String streamName)
	{
		byte[] keyId = new byte[16];
		random.nextBytes(keyId);
		return keyId;
	}
	
	/**
	 * Setup needs a service URL, user key and server key, plus at least one stream-to-key source.
	 * For example, with all three strings present but neither a map file nor a converter, the
	 * result is false and the hooks log a warning and skip lookup.
	 */
	public boolean isSetupGood()
	{
		boolean isGood = false;
		
		isGood = serviceUrl != null 
		&& userKey != null 
		&& serverKey != null 
		&& (streamMapFilePtr != null || streamNameToKeyInfo != null);
		
		return isGood;
	}
	
	/**
	 * Returns a new HashMap holding the same entries, so callers can add or change entries without
	 * touching the module's map.
	 */
	public Map<String, String> copyEnvMap()
	{
		Map<String, String> envMap = new HashMap<String,String>();
		envMap.putAll(this.envMap);
		return envMap;
	}

	/**
	 * Reuses the PlayReadyKeyInfo already on encInfo, or attaches a new one first. The later
	 * setters therefore fill the object encInfo holds.
	 */
	private final void applyKeyResponse(CupertinoEncInfo encInfo, BuyDRMKeyCacheResponse response)
	{
		PlayReadyKeyInfo wrmInfo = encInfo.getPlayReadyKeyInfo();
		if (wrmInfo == null)
		{
			wrmInfo = new PlayReadyKeyInfo();
			encInfo.setPlayReadyKeyInfo(wrmInfo);
		}
		
		// Method code 101 is the same value setFakeKey writes, so both paths leave encInfo with
		// the same encryption method.
		encInfo.setEncMethod(101);
		wrmInfo.setChecksum(response.getKeyInfo().getChecksum());
		wrmInfo.setKeyId(response.getKeyInfo().getKeyId());
		wrmInfo.setContentKey(response.getKeyInfo().getContentKey());
		wrmInfo.setLicenseURL(response.getKeyInfo().getLicenseURL());
		wrmInfo.setWRMDSID(response.getKeyInfo().getWRMDSID());
		// Custom attributes go through an add call rather than a setter, unlike the other fields
		// copied above.
		wrmInfo.addWRMCustomAttributes(response.getKeyInfo().getWRMCustomAttributes());
	}
	
	/**
	 * Same copy as the Cupertino variant, but the Smooth Streaming callers pass the key info
	 * directly, so there is no wrapper to create or mark.
	 */
	private final void applyKeyResponse(PlayReadyKeyInfo wrmInfo, BuyDRMKeyCacheResponse response)
	{
		wrmInfo.setChecksum(response.getKeyInfo().getChecksum());
		wrmInfo.setKeyId(response.getKeyInfo().getKeyId());
		wrmInfo.setContentKey(response.getKeyInfo().getContentKey());
		wrmInfo.setLicenseURL(response.getKeyInfo().getLicenseURL());
		wrmInfo.setWRMDSID(response.getKeyInfo().getWRMDSID());
		wrmInfo.addWRMCustomAttributes(response.getKeyInfo().getWRMCustomAttributes());
	}
		
	/**
	 * Fills encInfo with random key material so the request still gets key data, pointing the
	 * license URL at failLicenseURL. Used only when ifFailFakeKey is set and the lookup status is
	 * 3 or 5.
	 */
	protected void setFakeKey(CupertinoEncInfo encInfo)
	{
		Random r = new SecureRandom();
		byte[] kidArray = new byte[16];
		byte[] keyArray = new byte[16];
		// The key ID and content key are 16 random bytes each. The checksum is 8 random bytes.
		byte[] checksumArray = new byte[8];
		
		r.nextBytes(kidArray);
		r.nextBytes(keyArray);
		r.nextBytes(checksumArray);

		PlayReadyKeyInfo wrmInfo = encInfo.getPlayReadyKeyInfo();
		if (wrmInfo == null)
		{
			wrmInfo = new PlayReadyKeyInfo();
			encInfo.setPlayReadyKeyInfo(wrmInfo);
		}
		
		encInfo.setEncMethod(101);
		wrmInfo.setKeyId(kidArray);
		wrmInfo.setContentKey(keyArray);
		wrmInfo.setChecksum(checksumArray);
		// WRMDSID and custom attributes are not set here. A reused PlayReadyKeyInfo keeps whatever
		// values it already had for them.
		wrmInfo.setLicenseURL(failLicenseURL);
	}

	/**
	 * PlayReadyKeyInfo version of the method above. It does not set an encryption method, because
	 * there is no CupertinoEncInfo to mark.
	 */
	protected void setFakeKey(PlayReadyKeyInfo wrmInfo)
	{
		Random r = new SecureRandom();
		byte[] kidArray = new byte[16];
		byte[] keyArray = new byte[16];
		byte[] checksumArray = new byte[8];
		
		r.nextBytes(kidArray);
		r.nextBytes(keyArray);
		r.nextBytes(checksumArray);
			
		wrmInfo.setKeyId(kidArray);
		wrmInfo.setContentKey(keyArray);
		wrmInfo.setChecksum(checksumArray);
		wrmInfo.setLicenseURL(failLicenseURL);
	}

	/**
	 * Called for a Cupertino VOD chunk. It fills encInfo only when the cache answers with status
	 * 1, or with random data for status 3 or 5 when ifFailFakeKey is set. For any other status
	 * encInfo is left as it came in.
	 */
	public void onHTTPCupertinoEncryptionKeyVODChunk(HTTPStreamerSessionCupertino httpSession, IHTTPStreamerCupertinoIndex index, CupertinoEncInfo encInfo, long chunkStartTimecode, int chunkDuration)
	{
		if (!cupertinoEnabled)
			return;
		
		// A session without a stream name cannot be keyed, so the method returns silently, before
		// the setup check or any logging.
		String streamName = httpSession.getStreamName();
		
		if (streamName == null)
			return;		
		
		if (!isSetupGood())
		{
			getLogger().warn(Base64.regionMatches("", 39-(-25))+appInstance.getContextStr()+""+streamName+FileChunk.getChars(-34-40,""));
			return;
		}	

		// The session is passed so the cache can use session details. The live hooks pass null
		// instead.
		BuyDRMKeyCacheResponse response = keyCache.lookupKey(appInstance, streamName, httpSession, FileChunk.getChars(19-(-15),""));
		// A null response means no lookup result at all, which differs from the status cases
		// below. It is logged and encInfo is untouched.
		if (response == null)
		{
			getLogger().warn(Base64.regionMatches("", 227/58)+appInstance.getContextStr()+""+streamName+Base64.regionMatches("", 29*31));
			return;
		}
		
		boolean resetStreamLicense = false;
		
		// Status values with no case here (4 or above 5, for instance) fall through, leaving
		// encInfo as is with no license added.
		switch(response.getStatus())
		{
			case 0:
			{
				getLogger().warn(FileChunk.getChars(63+45,"")+appInstance.getContextStr()+""+streamName+Base64.regionMatches("", 35-(-26)));
				break;
			}
			case 1:
			{
				if (debugLog)
				{
					getLogger().info(Base64.regionMatches("", 58-12)+appInstance.getContextStr()+""+streamName+Base64.regionMatches("", 35*55));
				}
				
				// Listener key info carries the key ID as a string plus the content and media IDs
				// from the response.
				BuyDRMKeyInfo keyInfo = new BuyDRMKeyInfo(response.getKeyInfo().getKeyIdAsString(),response.getContentId(),response.getMediaId());
				if (logKeyDetail)
				{
					StringBuffer sb = new StringBuffer();
					sb.append(FileChunk.getChars(127-94,""));
					sb.append(Base64.regionMatches("", 21*15)+appInstance.getVHost().getName()+Base64.regionMatches("", -61-(-33)));
					sb.append(FileChunk.getChars(18+72,"")+appInstance.getContextStr()+Base64.regionMatches("", 13*25));
					sb.append(Base64.regionMatches("", 13*43)+streamName+FileChunk.getChars(37+26,""));
					sb.append(Base64.regionMatches("", 41*19)+httpSession.getSessionId()+Base64.regionMatches("", 24-(-1)));
					sb.append(Base64.regionMatches("", 51+113)+keyInfo.getKeyId()+Base64.regionMatches("", 80-67));
					sb.append(FileChunk.getChars(25*25,"")+keyInfo.getContentId()+FileChunk.getChars(46-4,""));
					sb.append(FileChunk.getChars(62-(-30),"")+keyInfo.getMediaId()+"");
					sb.append("");
					getLogger().info(sb.toString());
				}

				// Listeners are notified before the key is copied into encInfo, so a listener that
				// reads encInfo sees its previous contents.
				notifyBuyDRMHTTPCupertinoStreamingPlayReadyCreateVOD(this.appInstance, httpSession, keyInfo);
				applyKeyResponse(encInfo, response);
				// Only a status-1 result leads to the license call below. Failures and fake keys
				// never add a license.
				resetStreamLicense = true;
				break;
			}
			case 2:
			{
				if (debugLog)
				{
					getLogger().info(FileChunk.getChars(222/49,"")+appInstance.getContextStr()+""+streamName+Base64.regionMatches("", 60-48));
				}
				break;
			}
			case 3:
			{
				getLogger().warn(Base64.regionMatches("", -52-(-54))+appInstance.getContextStr()+""+streamName+Base64.regionMatches("", 41*49)+response.getStatusStr());
				if (ifFailFakeKey)
				{
					setFakeKey(encInfo);
				}
				break;
			}
			case 5:
			{
				getLogger().warn(FileChunk.getChars(27*3,"")+appInstance.getContextStr()+""+streamName+FileChunk.getChars(279/89,"")+response.getStatusStr());
				if (ifFailFakeKey)
				{
					setFakeKey(encInfo);
				}
				break;
			}
		}
		
		// The VOD hooks take the stream from the HTTP session and pass 10. The live hooks look the
		// stream up by name and pass 9.
		if (resetStreamLicense)
		{
			IMediaStream stream = httpSession.getStream();
			if (stream != null)
			{
				stream.getStreams().addLicense(stream, 10);
			}
		}
	}

	/**
	 * Smooth Streaming VOD counterpart of the Cupertino VOD hook. The key is written straight into
	 * the PlayReadyKeyInfo it is given, and the switch and license steps are the same.
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateVOD(HTTPStreamerSessionSmoothStreamer httpSession, PlayReadyKeyInfo encInfo)
	{
		if (!smoothEnabled)
			return;
		
		String streamName = httpSession.getStreamName();
		
		if (streamName == null)
			return;		
		
		if (!isSetupGood())
		{
			getLogger().warn(FileChunk.getChars(63-27,"")+appInstance.getContextStr()+""+streamName+Base64.regionMatches("", 57-56));
			return;
		}	

		// The Smooth Streaming VOD lookup passes the session like the Cupertino VOD hook, with its
		// own string-table entry as the last argument.
		BuyDRMKeyCacheResponse response = keyCache.lookupKey(appInstance, streamName, httpSession, FileChunk.getChars(114+71,""));
		if (response == null)
		{
			getLogger().warn(FileChunk.getChars(59*63,"")+appInstance.getContextStr()+""+streamName+FileChunk.getChars(1451/217,""));
			return;
		}
		
		boolean resetStreamLicense = false;
		
		switch(response.getStatus())
		{
			case 0:
			{
				getLogger().warn(Base64.regionMatches("", 60-2)+appInstance.getContextStr()+""+streamName+FileChunk.getChars(1-60,""));
				break;
			}
			case 1:
			{
				if (debugLog)
				{
					getLogger().info(Base64.regionMatches("", 1002/231)+appInstance.getContextStr()+""+streamName+FileChunk.getChars(4+9,""));
				}
				
				BuyDRMKeyInfo keyInfo = new BuyDRMKeyInfo(response.getKeyInfo().getKeyIdAsString(),response.getContentId(),response.getMediaId());
				if (logKeyDetail)
				{
					StringBuffer sb = new StringBuffer();
					sb.append(Base64.regionMatches("", 13*19));
					sb.append(Base64.regionMatches("", 1266/218)+appInstance.getVHost().getName()+Base64.regionMatches("", 36-(-3)));
					sb.append(FileChunk.getChars(29*47,"")+appInstance.getContextStr()+FileChunk.getChars(66-15,""));
					sb.append(Base64.regionMatches("", -13-(-43))+streamName+FileChunk.getChars(163/44,""));
					sb.append(Base64.regionMatches("", -27-(-14))+httpSession.getSessionId()+Base64.regionMatches("", 57*53));
					sb.append(Base64.regionMatches("", -44-33)+keyInfo.getKeyId()+Base64.regionMatches("", 111+107));
					sb.append(FileChunk.getChars(23*37,"")+keyInfo.getContentId()+FileChunk.getChars(167/51,""));
					sb.append(Base64.regionMatches("", 17*23)+keyInfo.getMediaId()+"");
					sb.append("");
					getLogger().info(sb.toString());
				}

				// The Smooth Streaming listener callback runs before the key fields are copied.
				notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateVOD(this.appInstance, httpSession, keyInfo);
				applyKeyResponse(encInfo, response);
				resetStreamLicense = true;
				break;
			}
			case 2:
			{
				if (debugLog)
				{
					getLogger().info(FileChunk.getChars(112+125,"")+appInstance.getContextStr()+""+streamName+Base64.regionMatches("", 5+85));
				}
				break;
			}
			case 3:
			{
				getLogger().warn(FileChunk.getChars(491/128,"")+appInstance.getContextStr()+""+streamName+FileChunk.getChars(4+88,"")+response.getStatusStr());
				if (ifFailFakeKey)
				{
					setFakeKey(encInfo);
				}
				break;
			}
			case 5:
			{
				getLogger().warn(Base64.regionMatches("", 512/125)+appInstance.getContextStr()+""+streamName+FileChunk.getChars(1095/225,"")+response.getStatusStr());
				if (ifFailFakeKey)
				{
					setFakeKey(encInfo);
				}
				break;
			}
		}

		if (resetStreamLicense)
		{
			IMediaStream stream = httpSession.getStream();
			if (stream != null)
			{
				stream.getStreams().addLicense(stream, 10);
			}
		}

	}

	/**
	 * Live Cupertino hook. Unlike the VOD hooks there is no null check on streamName, and the
	 * lookup has no session.
	 */
	public void onHTTPCupertinoEncryptionKeyLiveChunk(ILiveStreamPacketizer liveStreamPacketizer, String streamName, CupertinoEncInfo encInfo, long chunkStartTimecode, int chunkDuration)
	{
		if (!cupertinoEnabled)
			return;
		
		if (!isSetupGood())
		{
			getLogger().warn(Base64.regionMatches("", 865/144)+appInstance.getContextStr()+""+streamName+Base64.regionMatches("", 37+72));
			return;
		}
		
		// A null session tells the cache there is no HTTP session to use for this live lookup.
		BuyDRMKeyCacheResponse response = keyCache.lookupKey(appInstance, streamName, null, FileChunk.getChars(32-(-59),""));
		if (response == null)
		{
			getLogger().warn(Base64.regionMatches("", -4-34)+appInstance.getContextStr()+""+streamName+Base64.regionMatches("", 27-62));
			return;
		}
		
		boolean resetStreamLicense = false;
		
		switch(response.getStatus())
		{
			case 0:
			{
				getLogger().warn(Base64.regionMatches("", 304/83)+appInstance.getContextStr()+""+streamName+FileChunk.getChars(1071/158,""));
				break;
			}
			case 1:
			{
				if (debugLog)
				{
					getLogger().info(Base64.regionMatches("", 398/66)+appInstance.getContextStr()+""+streamName+FileChunk.getChars(61*49,""));
				}
				
				
				BuyDRMKeyInfo keyInfo = new BuyDRMKeyInfo(response.getKeyInfo().getKeyIdAsString(),response.getContentId(),response.getMediaId());
				if (logKeyDetail)
				{
					StringBuffer sb = new StringBuffer();
					sb.append(FileChunk.getChars(5+113,""));
					sb.append(Base64.regionMatches("", 91+93)+appInstance.getVHost().getName()+Base64.regionMatches("", 97-67));
					sb.append(Base64.regionMatches("", 672/101)+appInstance.getContextStr()+FileChunk.getChars(-36-13,""));
					sb.append(Base64.regionMatches("", 39+6)+streamName+FileChunk.getChars(58-(-41),""));
					sb.append(Base64.regionMatches("", 49*41)+keyInfo.getKeyId()+Base64.regionMatches("", -31+66));
					sb.append(FileChunk.getChars(967/178,"")+keyInfo.getContentId()+FileChunk.getChars(713/194,""));
					sb.append(Base64.regionMatches("", 31+17)+keyInfo.getMediaId()+"");
					sb.append("");
					getLogger().info(sb.toString());
				}

				notifyBuyDRMHTTPCupertinoStreamingPlayReadyCreateLive(this.appInstance, streamName, keyInfo);
				applyKeyResponse(encInfo,response);
				resetStreamLicense = true;
				break;
			}
			case 2:
			{
				if (debugLog)
				{
					getLogger().info(FileChunk.getChars(121+23,"")+appInstance.getContextStr()+""+streamName+Base64.regionMatches("", 55-28));
				}
				break;
			}
			case 3:
			{
				getLogger().warn(FileChunk.getChars(31*59,"")+appInstance.getContextStr()+""+streamName+FileChunk.getChars(53*47,"")+response.getStatusStr());
				if (ifFailFakeKey)
				{
					setFakeKey(encInfo);
				}
				break;
			}
			case 5:
			{
				getLogger().warn(Base64.regionMatches("", 29*31)+appInstance.getContextStr()+""+streamName+Base64.regionMatches("", 57*33)+response.getStatusStr());
				if (ifFailFakeKey)
				{
					setFakeKey(encInfo);
				}
				break;
		
			}
		}
		
		if (resetStreamLicense)
		{
			// Live streams are found by name in this module's application instance. If no stream
			// of that name exists, the license step is skipped.
			IMediaStream stream = appInstance.getStreams().getStream(streamName);
			if (stream != null)
			{
				stream.getStreams().addLicense(stream, 9);
			}
		}

	}
	
	/**
	 * Live Smooth Streaming hook. It uses the appInstance parameter rather than the field for the
	 * lookup, logging and stream search, so the caller decides which instance is used.
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, PlayReadyKeyInfo encInfo)
	{
		if (!smoothEnabled)
			return;
		
		if (!isSetupGood())
		{
			getLogger().warn(Base64.regionMatches("", 1040/235)+appInstance.getContextStr()+""+streamName+FileChunk.getChars(92+39,""));
			return;
		}
		
		// The key is requested for the appInstance given by the caller, not the one stored by
		// onAppStart.
		BuyDRMKeyCacheResponse response = keyCache.lookupKey(appInstance, streamName, null, FileChunk.getChars(-63-30,""));
		if (response == null)
		{
			getLogger().warn(FileChunk.getChars(461/94,"")+appInstance.getContextStr()+""+streamName+FileChunk.getChars(41*5,""));
			return;
		}
		
		boolean resetStreamLicense = false;
		
		switch(response.getStatus())
		{
			case 0:
			{
				getLogger().warn(FileChunk.getChars(5*29,"")+appInstance.getContextStr()+""+streamName+FileChunk.getChars(983/249,""));
				break;
			}
			case 1:
			{
				if (debugLog)
				{
					getLogger().info(FileChunk.getChars(53*59,"")+appInstance.getContextStr()+""+streamName+Base64.regionMatches("", 110-63));
				}

				
				BuyDRMKeyInfo keyInfo = new BuyDRMKeyInfo(response.getKeyInfo().getKeyIdAsString(),response.getContentId(),response.getMediaId());
				if (logKeyDetail)
				{
					StringBuffer sb = new StringBuffer();
					sb.append(FileChunk.getChars(27*9,""));
					sb.append(Base64.regionMatches("", -39-(-3))+appInstance.getVHost().getName()+FileChunk.getChars(78+73,""));
					sb.append(FileChunk.getChars(63-61,"")+appInstance.getContextStr()+FileChunk.getChars(29*13,""));
					sb.append(FileChunk.getChars(234/71,"")+streamName+FileChunk.getChars(10+41,""));
					sb.append(Base64.regionMatches("", 606/115)+keyInfo.getKeyId()+FileChunk.getChars(35*27,""));
					sb.append(Base64.regionMatches("", 27*39)+keyInfo.getContentId()+Base64.regionMatches("", -10+93));
					sb.append(FileChunk.getChars(1449/223,"")+keyInfo.getMediaId()+"");
					sb.append("");
					getLogger().info(sb.toString());
				}

				// Listeners receive the parameter's application instance, matching the instance
				// used for the lookup.
				notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateLive(appInstance, streamName, keyInfo);
				applyKeyResponse(encInfo, response);
				resetStreamLicense = true;
				break;
			}
			case 2:
			{
				if (debugLog)
				{
					getLogger().info(FileChunk.getChars(-54-(-25),"")+appInstance.getContextStr()+""+streamName+FileChunk.getChars(115+48,""));
				}
				break;
			}
			case 3:
			{
				getLogger().warn(FileChunk.getChars(202/55,"")+appInstance.getContextStr()+""+streamName+FileChunk.getChars(1708/251,"")+response.getStatusStr());
				if (ifFailFakeKey)
				{
					setFakeKey(encInfo);
				}
				break;
			}
			case 5:
			{
				getLogger().warn(Base64.regionMatches("", 76-55)+appInstance.getContextStr()+""+streamName+Base64.regionMatches("", 560/153)+response.getStatusStr());
				if (ifFailFakeKey)
				{
					setFakeKey(encInfo);
				}
				break;
			}
		}
		
		if (resetStreamLicense)
		{
			// The stream is searched in the parameter's instance, consistent with the lookup
			// above.
			IMediaStream stream = appInstance.getStreams().getStream(streamName);
			if (stream != null)
			{
				stream.getStreams().addLicense(stream, 9);
			}
		}
	}

	
	/**
	 * Trims the key cache. It relies on keyCache having been built in onAppStart, so a call before
	 * that throws NullPointerException.
	 */
	public void doWork()
	{
		keyCache.trim();
	}

	/**
	 * Empties the cache, so later hook calls have to go through lookupKey again for every stream.
	 */
	public void clearKeyCache()
	{
		keyCache.clearCache();
	}
	
	/**
	 * Stops and drops the worker so a second call does nothing. The key cache and listeners are
	 * left as they are.
	 */
	public void onAppStop(IApplicationInstance appInstance)
	{
		if (worker != null)
		{
			worker.stopWorker();
			worker = null;
		}
	}


	/**
	 * Briefly enters the shared lock before returning true. A caller therefore waits while another
	 * thread holds the lock.
	 */
	public boolean isServerAvailable()
	{
		synchronized (lock)
		{
		}
		return true;
	}


	/**
	 * Returns the same monitor object every time, so all holders coordinate on one lock.
	 */
	public Object getLock()
	{
		return lock;
	}

	public String getServiceUrl()
	{
		return serviceUrl;
	}

	/**
	 * Changing this after startup takes effect from the next isSetupGood check and whichever cache
	 * code reads it.
	 */
	public void setServiceUrl(String serviceUrl)
	{
		this.serviceUrl = serviceUrl;
	}
	
	public String getServerKey()
	{
		return serverKey;
	}

	/**
	 * A null server key makes isSetupGood false, which turns every hook into a logged no-op.
	 */
	public void setServerKey(String serverKey)
	{
		this.serverKey = serverKey;
	}

	public String getKeyIdGenSharedSecret()
	{
		return keyIdGenSharedSecret;
	}

	/**
	 * Affects only later calls to keyIdGenSharedSecret(). IDs already produced keep the old value.
	 */
	public void setKeyIdGenSharedSecret(String keyIdGenSharedSecret)
	{
		this.keyIdGenSharedSecret = keyIdGenSharedSecret;
	}

	public String getPathDelimiter()
	{
		return pathDelimiter;
	}

	public void setPathDelimiter(String pathDelimiter)
	{
		this.pathDelimiter = pathDelimiter;
	}

	public String getNameDelimiter()
	{
		return nameDelimiter;
	}

	/**
	 * onAppStart pushes the delimiter to BuyDRMStreamNameMapFiles once. This setter only updates
	 * the field and does not push again.
	 */
	public void setNameDelimiter(String nameDelimiter)
	{
		this.nameDelimiter = nameDelimiter;
	}

	public int getWorkInterval()
	{
		return workInterval;
	}

	/**
	 * onAppStart handed the interval to the worker once. This setter only updates the field and
	 * does not call the worker.
	 */
	public void setWorkInterval(int workInterval)
	{
		this.workInterval = workInterval;
	}

	public boolean isIfFailFakeKey()
	{
		return ifFailFakeKey;
	}

	/**
	 * Takes effect on the next status 3 or 5 result in any hook, since the hooks read the field
	 * each time.
	 */
	public void setIfFailFakeKey(boolean ifFailFakeKey)
	{
		this.ifFailFakeKey = ifFailFakeKey;
	}

	public String getFailLicenseURL()
	{
		return failLicenseURL;
	}

	/**
	 * Used by setFakeKey as the license URL, so a change affects fake keys issued afterwards.
	 */
	public void setFailLicenseURL(String failLicenseURL)
	{
		this.failLicenseURL = failLicenseURL;
	}

	public int getRequestTimeout()
	{
		return requestTimeout;
	}

	public void setRequestTimeout(int requestTimeout)
	{
		this.requestTimeout = requestTimeout;
	}

	/**
	 * Returns the module's own map, not a copy. Changes made through it affect what copyEnvMap
	 * hands out later.
	 */
	public Map<String, String> getEnvMap()
	{
		return envMap;
	}

	public File getStreamMapFilePtr()
	{
		return streamMapFilePtr;
	}

	public boolean isDebugLog()
	{
		return debugLog;
	}

	public void setDebugLog(boolean debugLog)
	{
		this.debugLog = debugLog;
	}

	public String getUserKey()
	{
		return userKey;
	}

	public void setUserKey(String userKey)
	{
		this.userKey = userKey;
	}

	public IBuyDRMStreamNameToKeyInfo getStreamNameToKeyInfo()
	{
		return streamNameToKeyInfo;
	}

	/**
	 * Setting a converter can make isSetupGood pass even when no map file was configured.
	 */
	public void setStreamNameToKeyInfo(IBuyDRMStreamNameToKeyInfo streamNameToKeyInfo)
	{
		this.streamNameToKeyInfo = streamNameToKeyInfo;
	}

	public int getCacheTimeout()
	{
		return cacheTimeout;
	}

	/**
	 * Unlike workInterval, this value is passed to nothing here. Its effect depends on the cache
	 * reading it.
	 */
	public void setCacheTimeout(int cacheTimeout)
	{
		this.cacheTimeout = cacheTimeout;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	/**
	 * Loads and instantiates a listener class by name. Errors are logged with this.appInstance's
	 * context, so onAppStart must already have set appInstance.
	 */
	public void addActionListener(String listenerClassName)
	{
		try
		{
			Class actionListenerObj = Class.forName(listenerClassName);
			if (actionListenerObj != null)
			{
				// The class needs a public no-argument constructor and must implement
				// IBuyDRMStreamActionNotify. Otherwise the exception is logged and no listener is
				// added.
				IBuyDRMStreamActionNotify actionListener = (IBuyDRMStreamActionNotify) actionListenerObj.newInstance();
				if (actionListener != null)
					addActionListener(actionListener);
			}
			else
			{
				getLogger().warn(Base64.regionMatches("", 19-(-54))+this.appInstance.getContextStr()+Base64.regionMatches("", -38-(-34))+listenerClassName);
			}
		} catch (Exception e)
		{
			getLogger().error(Base64.regionMatches("", -30-(-55))+this.appInstance.getContextStr()+FileChunk.getChars(1288/186,"")+listenerClassName+Base64.regionMatches("", 13-(-37))+e.toString());
		}
	}
	
	/**
	 * Synchronizes on the set so adding cannot overlap with the snapshot copies made by the notify
	 * methods.
	 */
	public void addActionListener(IBuyDRMStreamActionNotify notify)
	{
		synchronized (actionListeners)
		{
			actionListeners.add(notify);
		}
	}
	
	public void removeActionListener(IBuyDRMStreamActionNotify notify)
	{
		synchronized (actionListeners)
		{
			actionListeners.remove(notify);
		}
	}
	
	/**
	 * Copies the listener set under its lock, then calls each listener outside the lock. Listeners
	 * may add or remove listeners during the callback without deadlock or concurrent modification.
	 * An exception from one listener is dropped, so the rest still run and the caller goes on to
	 * apply the key.
	 */
	public void notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateVOD(IApplicationInstance appInstance, IHTTPStreamerSession httpSession, BuyDRMKeyInfo keyInfo)
	{
		List<IBuyDRMStreamActionNotify> list = new ArrayList<IBuyDRMStreamActionNotify>();
		synchronized (actionListeners)
		{
			list.addAll(actionListeners);
		}
		Iterator<IBuyDRMStreamActionNotify> iter = list.iterator();
		while(iter.hasNext())
		{
			IBuyDRMStreamActionNotify notify = iter.next();
			try
			{
				notify.onBuyDRMHTTPSmoothStreamingPlayReadyCreateVOD(appInstance, httpSession, keyInfo);
			} catch (Exception e)
			{
			}
		}
	}

	/**
	 * Same snapshot-then-call pattern as the Smooth Streaming VOD notifier, with the Cupertino VOD
	 * callback.
	 */
	public void notifyBuyDRMHTTPCupertinoStreamingPlayReadyCreateVOD(IApplicationInstance appInstance, IHTTPStreamerSession httpSession, BuyDRMKeyInfo keyInfo)
	{
		List<IBuyDRMStreamActionNotify> list = new ArrayList<IBuyDRMStreamActionNotify>();
		synchronized (actionListeners)
		{
			list.addAll(actionListeners);
		}
		Iterator<IBuyDRMStreamActionNotify> iter = list.iterator();
		while(iter.hasNext())
		{
			IBuyDRMStreamActionNotify notify = iter.next();
			try
			{
				notify.onBuyDRMHTTPCupertinoStreamingPlayReadyCreateVOD(appInstance, httpSession, keyInfo);
			} catch (Exception e)
			{
			}
		}
	}

	/**
	 * Live Smooth Streaming notifier. It passes the stream name instead of a session, because live
	 * hooks have no HTTP session.
	 */
	public void notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, BuyDRMKeyInfo keyInfo)
	{
		List<IBuyDRMStreamActionNotify> list = new ArrayList<IBuyDRMStreamActionNotify>();
		synchronized (actionListeners)
		{
			list.addAll(actionListeners);
		}
		Iterator<IBuyDRMStreamActionNotify> iter = list.iterator();
		while(iter.hasNext())
		{
			IBuyDRMStreamActionNotify notify = iter.next();
			try
			{
				notify.onBuyDRMHTTPSmoothStreamingPlayReadyCreateLive(appInstance, streamName, keyInfo);
			} catch (Exception e)
			{
			}
		}
	}
	
	/**
	 * Live Cupertino notifier. Listener exceptions are dropped so the live hook can still copy the
	 * key and add the license.
	 */
	public void notifyBuyDRMHTTPCupertinoStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, BuyDRMKeyInfo keyInfo)
	{
		List<IBuyDRMStreamActionNotify> list = new ArrayList<IBuyDRMStreamActionNotify>();
		synchronized (actionListeners)
		{
			list.addAll(actionListeners);
		}
		Iterator<IBuyDRMStreamActionNotify> iter = list.iterator();
		while(iter.hasNext())
		{
			IBuyDRMStreamActionNotify notify = iter.next();
			try
			{
				notify.onBuyDRMHTTPCupertinoStreamingPlayReadyCreateLive(appInstance, streamName, keyInfo);
			} catch (Exception e)
			{
			}
		}
	}
}
