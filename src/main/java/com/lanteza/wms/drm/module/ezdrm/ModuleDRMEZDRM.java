/*
 * Fetches a PlayReady key from the EZDRM key service and supplies it to Smooth Streaming sessions.
 * On application start, init reads settings from the application properties and
 * getPlayReadyLicense makes a first key request. That request builds a complete PlayReadyKeyInfo
 * and caches it under lock. The VOD and live callbacks copy the cached key into the key object
 * they receive; if nothing is cached, they first retry the request on the caller's thread. When
 * still no key exists and ifFailFakeKey is set, they fill in a random key instead.
 */
package com.lanteza.wms.drm.module.ezdrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;

import java.math.BigInteger;
import java.security.SecureRandom;

public class ModuleDRMEZDRM extends ModuleBase
{
	
	/**
	 * Kept public for other code; this class reads its own serviceUrl field, whose value init can
	 * replace.
	 */
	public static final String EZDRM_SERVICEURL = "";
	protected String serviceUrl = Base64.regionMatches("",4);
	
	protected String username = null;
	protected String password = null;

	/**
	 * When true, a session that gets no real key receives a random one pointing at failLicenseURL;
	 * when false, the passed key object is left untouched.
	 */
	protected boolean ifFailFakeKey = false;
	protected String failLicenseURL = FileChunk.getChars(4,"");
	
	/**
	 * Milliseconds, passed straight to EZDRMUtils.keyRequest.
	 */
	protected int requestTimeout = 5000;	
	/**
	 * Minimum milliseconds between key requests, enforced against lastKeyRequestTimecode in
	 * getPlayReadyLicense.
	 */
	protected int retryTimeout = 5000;

	protected boolean debugLog = false;
	
	protected IApplicationInstance appInstance = null;

	/**
	 * Guards playReadyKeyInfo and the retry-time check so the request path and the stream
	 * callbacks can run on different threads.
	 */
	protected Object lock = new Object();
	protected PlayReadyKeyInfo playReadyKeyInfo = null;
	/**
	 * A value of -1 means no request has been attempted yet, so the first call is never throttled.
	 */
	protected long lastKeyRequestTimecode = -1;
	
	/**
	 * Refuses construction with LicensingException unless the server license data contains both
	 * required entries; any exception during the check also ends in that refusal.
	 */
	public ModuleDRMEZDRM() throws LicensingException
	{
		// verify that the server license permits this module
		boolean invalidLic = true;
		try
		{
			String lic = (String)MediaStreamBase.sinfo.get("");
			String bi2str = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(),lic);
			if (bi2str.indexOf(""+(String)MediaStreamBase.sinfo.get(FileChunk.getChars(70,""))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(133))) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			if (bi2str.indexOf(""+(String)MediaStreamBase.sinfo.get(FileChunk.getChars(83,""))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(139))) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
				
			invalidLic = false;
		}
		catch(Exception e)
		{}
		
		if (invalidLic)
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
	}
	
	/**
	 * Fetching the key here means the first stream callback usually finds a cached key instead of
	 * waiting on the service.
	 */
	public void onAppStart(IApplicationInstance appInstance)
	{ 
		getLogger().info(Base64.regionMatches("",6)+appInstance.getContextStr()+"");
		this.appInstance = appInstance;
		init(appInstance);
		getPlayReadyLicense();
	}
	
	/**
	 * Each setting falls back to the field's current value, so an absent property keeps the
	 * default declared above.
	 */
	public void init(IApplicationInstance appInstance)
	{
		WMSProperties props = appInstance.getProperties();
		serviceUrl = props.getPropertyStr(Base64.regionMatches("",6),serviceUrl);
		username = props.getPropertyStr(FileChunk.getChars(53,""),username);
		password = props.getPropertyStr(Base64.regionMatches("",1395),password);
		ifFailFakeKey = props.getPropertyBoolean(Base64.regionMatches("",4),ifFailFakeKey);
		failLicenseURL = props.getPropertyStr(Base64.regionMatches("",102),failLicenseURL);
		requestTimeout = props.getPropertyInt(Base64.regionMatches("",855),requestTimeout);
		retryTimeout = props.getPropertyInt(FileChunk.getChars(-69,""),retryTimeout);
		debugLog = props.getPropertyBoolean(Base64.regionMatches("",204),debugLog);
		
		// Missing credentials or URL only log a warning; getPlayReadyLicense then returns early on
		// every call without contacting the service.
		if (username == null || password == null)
			getLogger().warn(FileChunk.getChars(5,"")+appInstance.getContextStr()+Base64.regionMatches("",6));
			
		if (serviceUrl == null)
			getLogger().warn(FileChunk.getChars(4,"")+appInstance.getContextStr()+Base64.regionMatches("",22));
		
	}

	public void getPlayReadyLicense()
	{
		try
		{
			long currentTimecode = System.currentTimeMillis();
			
			synchronized(lock)
			{
				// Throttle: with retryTimeout 5000, a request at t=1000 blocks a call at t=3000
				// (3000-1000=2000<5000), while a call at t=7000 proceeds (6000>=5000).
				if (lastKeyRequestTimecode >= 0 && currentTimecode - lastKeyRequestTimecode < retryTimeout)
					return;
			}
			
			// Recorded before the request, so failed attempts also start the retry wait.
			lastKeyRequestTimecode = currentTimecode;

			if (username == null || password == null || serviceUrl == null)
			{
				if (debugLog)
					getLogger().warn(Base64.regionMatches("",-92)+appInstance.getContextStr()+Base64.regionMatches("",3339));
				return;
			}
			
			// Every failure branch below logs and returns without touching the cache, so a
			// previously fetched key stays in use.
			EZDRMKeyResponse keyResponse = EZDRMUtils.keyRequest(serviceUrl, username, password, requestTimeout);
			
			if (keyResponse == null)
			{
				if (debugLog)
					getLogger().warn(FileChunk.getChars(441,"")+appInstance.getContextStr()+Base64.regionMatches("",9));
				return;
			}
			
			if (keyResponse.contentKey == null)
			{
				getLogger().warn(FileChunk.getChars(4,"")+appInstance.getContextStr()+FileChunk.getChars(11,""));
				return;
			}
			
			// The content key and checksum arrive Base64-encoded, while the key id is hex text.
			byte[] contentKeyArray = Base64.decode(keyResponse.contentKey);
			if (contentKeyArray == null)
			{
				getLogger().warn(Base64.regionMatches("",54)+appInstance.getContextStr()+Base64.regionMatches("",-78));
				return;
			}
			
			if (keyResponse.keyId == null)
			{
				getLogger().warn(Base64.regionMatches("",1537)+appInstance.getContextStr()+Base64.regionMatches("",-52));
				return;				
			}
			byte[] keyIdArray = BufferUtils.decodeHexString(keyResponse.keyId.replace("", ""));
			if (keyIdArray == null)
			{
				getLogger().warn(Base64.regionMatches("",3)+appInstance.getContextStr()+FileChunk.getChars(5,""));
				return;
			}
			
			if (keyResponse.keyChecksum == null)
			{
				getLogger().warn(FileChunk.getChars(59,"")+appInstance.getContextStr()+FileChunk.getChars(3,""));
				return;
			}
			byte[] checksumArray = Base64.decode(keyResponse.keyChecksum);
			if (checksumArray == null)
			{
				getLogger().warn(FileChunk.getChars(40,"")+appInstance.getContextStr()+FileChunk.getChars(6,""));
				return;
			}
									
			if (keyResponse.licenseURL == null)
			{
				getLogger().warn(Base64.regionMatches("",13)+appInstance.getContextStr()+Base64.regionMatches("",34));
				return;				
			}			
		
			// The key is assembled in a local object and published only once complete, so readers
			// never see a partly filled key.
			PlayReadyKeyInfo playReadyKeyInfo = new PlayReadyKeyInfo();
			playReadyKeyInfo.setKeyId(keyIdArray);
			playReadyKeyInfo.setContentKey(contentKeyArray);
			playReadyKeyInfo.setChecksum(checksumArray);
			playReadyKeyInfo.setLicenseURL(keyResponse.licenseURL);
			
			synchronized(lock)
			{
				this.playReadyKeyInfo = playReadyKeyInfo;
			}

			if (debugLog)
				getLogger().info(Base64.regionMatches("",102)+appInstance.getContextStr()+FileChunk.getChars(5,"")+username+Base64.regionMatches("",3)+playReadyKeyInfo.getKeyIdAsString());
			
			System.out.println(playReadyKeyInfo.toString());
			
		}
		catch(Exception e)
		{
			getLogger().warn(Base64.regionMatches("",6)+appInstance.getContextStr()+FileChunk.getChars(5,"")+e.toString());
		}
	}
	
	/**
	 * Sizes match PlayReady fields: a 16-byte key id, a 16-byte content key and an 8-byte
	 * checksum, all from SecureRandom, so each call yields a fresh unrelated key.
	 */
	protected void setFakeKey(PlayReadyKeyInfo playReadyKeyInfo)
	{
		SecureRandom rand = new SecureRandom();
		byte[] keyId = new byte[16];
		byte[] key = new byte[16];
		byte[] checksum = new byte[8];
		
	    rand.nextBytes(keyId);
	    rand.nextBytes(key);
	    rand.nextBytes(checksum);
	    
		playReadyKeyInfo.setKeyId(keyId);
		playReadyKeyInfo.setContentKey(key);
		playReadyKeyInfo.setChecksum(checksum);
		playReadyKeyInfo.setLicenseURL(failLicenseURL);		
	}
	
	/**
	 * Copies the four fields through their setters, because the session owns dst and the callbacks
	 * must fill that object rather than replace it.
	 */
	protected void transferKey(PlayReadyKeyInfo src, PlayReadyKeyInfo dst)
	{
		dst.setKeyId(src.getKeyId());
		dst.setContentKey(src.getContentKey());
		dst.setChecksum(src.getChecksum());
		dst.setLicenseURL(src.getLicenseURL());		
	}
		
	/**
	 * Called when a VOD session needs PlayReady keys; results are written into the supplied
	 * playReadyKeyInfo, and the cached field is only read.
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateVOD(HTTPStreamerSessionSmoothStreamer httpSession, PlayReadyKeyInfo playReadyKeyInfo)
	{
		String streamName = httpSession.getStreamName();
		
		IMediaStream stream = httpSession.getStream();
		
		// The license registration runs only when the session has a stream, and before any key
		// lookup.
		if (stream != null)
			stream.getStreams().addLicense(stream, 5);
		
		try
		{
			boolean useFakeKey = true;
			PlayReadyKeyInfo keyInfo = null;
						
			synchronized(lock)
			{
				keyInfo = this.playReadyKeyInfo;
			}
			
			// With no cached key, a synchronous request is tried, but the retry throttle may make
			// it return at once, leaving keyInfo null.
			if (keyInfo == null)
			{
				getPlayReadyLicense();
				
				synchronized(lock)
				{
					keyInfo = this.playReadyKeyInfo;
				}				
			}
			if (keyInfo != null)
			{
				if (debugLog)
					getLogger().info(FileChunk.getChars(25,"")+appInstance.getContextStr()+""+streamName+FileChunk.getChars(14,"")+keyInfo.getKeyIdAsString());
				
				transferKey(keyInfo, playReadyKeyInfo);
				useFakeKey = false;
			}
			
			// useFakeKey stays true only when neither the cache nor the retry produced a key.
			if (useFakeKey)
			{
				if (debugLog)
					getLogger().warn(Base64.regionMatches("",119)+appInstance.getContextStr()+""+streamName+Base64.regionMatches("",6)+ifFailFakeKey);
				
				if (ifFailFakeKey)
					setFakeKey(playReadyKeyInfo);
			}
		}
		catch(Exception e)
		{
			getLogger().warn(Base64.regionMatches("",2)+appInstance.getContextStr()+""+streamName+FileChunk.getChars(3,"")+e.toString());
		}
	}

	/**
	 * Live counterpart of the VOD callback: the stream is looked up by name in the application,
	 * and the key is written into keyInfo.
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance applicationInstance, String streamName, PlayReadyKeyInfo keyInfo)
	{
		IMediaStream stream = applicationInstance.getStreams().getStream(streamName);
		
		if (stream != null)
			stream.getStreams().addLicense(stream, 4);
		
		try
		{
			boolean useFakeKey = true;
			PlayReadyKeyInfo playReadyKeyInfo = null;
						
			synchronized(lock)
			{
				playReadyKeyInfo = this.playReadyKeyInfo;
			}
			
			// Same fallback as the VOD path: one throttled synchronous request, then a second read
			// of the cache.
			if (playReadyKeyInfo == null)
			{
				getPlayReadyLicense();
				
				synchronized(lock)
				{
					playReadyKeyInfo = this.playReadyKeyInfo;
				}				
			}
			if (playReadyKeyInfo != null)
			{
				if (debugLog)
					getLogger().info(Base64.regionMatches("",-43)+applicationInstance.getContextStr()+""+streamName+FileChunk.getChars(141,"")+playReadyKeyInfo.getKeyIdAsString());
				
				// The cached key is the source and the caller's keyInfo is the destination; the
				// names here are reversed relative to the VOD callback.
				transferKey(playReadyKeyInfo, keyInfo);
				useFakeKey = false;
			}
			
			if (useFakeKey)
			{
				if (debugLog)
					getLogger().warn(FileChunk.getChars(297,"")+applicationInstance.getContextStr()+""+streamName+Base64.regionMatches("",135)+ifFailFakeKey);
				
				// Without ifFailFakeKey, keyInfo is returned as received.
				if (ifFailFakeKey)
					setFakeKey(keyInfo);
			}
		}
		catch(Exception e)
		{
			getLogger().warn(Base64.regionMatches("",180)+applicationInstance.getContextStr()+""+streamName+Base64.regionMatches("",222)+e.toString());
		}
	}

	
}
