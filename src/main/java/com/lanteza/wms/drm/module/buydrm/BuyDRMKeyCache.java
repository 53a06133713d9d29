/*
 * Resolves the PlayReady key information for a stream and caches successful results per stream,
 * host, application context, extension and alias. lookupKey first turns the request into an alias
 * string, taken either from the module's stream-name mapper or from the stream map file. It then
 * checks the entries map under the module's shared lock. On a miss it splits the alias into key
 * id, content id and media id, expands their markers and variables, asks the key service through
 * BuyDRMUtils.keyRequestFast, and stores successes that used no random id. clearCache empties the
 * map, and trim evicts entries idle longer than the module's cache timeout.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.HashMap;
import java.util.Map;

public class BuyDRMKeyCache
{
	public final static String TYPE_VOD = "";
	public final static String TYPE_LIVE = "";
	
	/**
	 * Slot indexes into the array parseAlias returns; ALIASMATCH_TOTAL is its length of three.
	 */
	public final static int ALIASMATCH_KEYID = 0;
	public final static int ALIASMATCH_CONTENTID = 1;
	public final static int ALIASMATCH_MEDIAID = 2;
	public final static int ALIASMATCH_TOTAL = 3;
	
	public final static String ALIASCONST_KEYIDGEN_SHAREDSECRET 	= "";
	public final static String ALIASCONST_KEYIDGEN_RANDOM 	= "";
	public final static String ALIASCONST_KEYID 			= "";
	public final static String ALIASCONST_STREAMNAME 		= "";
	
	/**
	 * Keyed by the string lookupKey builds; every read and write of this map happens while holding
	 * lock.
	 */
	private Map<String, BuyDRMKeyCacheEntry> entries = new HashMap<String, BuyDRMKeyCacheEntry>();
	private ModuleDRMBuyDRM buyDrmModule = null;
	/**
	 * Idle time in milliseconds before trim evicts an entry. The default of 30 * 60 * 1000 =
	 * 1,800,000 ms is replaced in the constructor, and a value of zero or below stops new entries
	 * from being stored.
	 */
	private int cacheTimeout = 30 * 60 * 1000;
	/**
	 * Replaced in the constructor by the module's lock object, so the module and this cache
	 * synchronize on the same monitor.
	 */
	private Object lock = new Object();
	private boolean debugLog = false;
	private IApplicationInstance appInstance = null;
	
	/**
	 * Reads the lock, debug flag, timeout and application instance from the module once, so later
	 * changes to the module's timeout or debug flag are not seen here.
	 */
	public BuyDRMKeyCache(ModuleDRMBuyDRM buyDrmModule)
	{
		this.buyDrmModule = buyDrmModule;
		this.lock = this.buyDrmModule.getLock();
		this.debugLog = this.buyDrmModule.isDebugLog();
		this.cacheTimeout = buyDrmModule.getCacheTimeout();
		appInstance = buyDrmModule.getAppInstance();
	}
	
	/**
	 * Status tells the outcome: STATUS_NOMAPENTRY when no mapping matches; STATUS_SUCCESS with key
	 * info, content id and media id on a cache hit or a 2xx reply; STATUS_ERROR for a rejected
	 * marker; STATUS_KEYREQUESTFAILURE for a null or non-2xx reply; STATUS_UNKNOWN when the map
	 * file set, its pointer or the file is missing or the alias cannot be parsed. The appInstance
	 * parameter, not the field, feeds the cache key and the id generators.
	 */
	public BuyDRMKeyCacheResponse lookupKey(IApplicationInstance appInstance,String streamExt,IHTTPStreamerSession httpSession,String streamName)
	{
		BuyDRMKeyCacheResponse keyResponse = new BuyDRMKeyCacheResponse();
	
		BuyDRMStreamNameMapMatch match = null;
		
		IBuyDRMStreamNameToKeyInfo streamNameToKeyInfo = buyDrmModule.getStreamNameToKeyInfo();
		
		if (streamNameToKeyInfo != null)
		{
			// A configured mapper takes precedence over the map file, and the toString text of its
			// key info becomes the alias that parseAlias splits later.
			BuyDRMKeyInfo keyInfo = streamNameToKeyInfo.streamNameToKeyInfo(streamName,appInstance,streamExt,httpSession);

			if (keyInfo == null)
			{
				keyResponse.setStatus(BuyDRMKeyCacheResponse.STATUS_NOMAPENTRY);
				return keyResponse;
			}

			match = new BuyDRMStreamNameMapMatch();
			match.pattern = streamExt;
			match.alias = keyInfo.toString();
		}
		else
		{
			BuyDRMStreamNameMapFiles buyDRMStreamNameMapFiles = BuyDRMStreamNameMapFiles.getInstance();
			if (buyDRMStreamNameMapFiles == null)
			{
				return keyResponse;
			}
			
			/*
			 * Get the data file 
			 */
			if (buyDrmModule.getStreamMapFilePtr() == null)
			{
				return keyResponse; 
			}

			BuyDRMStreamNameMapFile mapFile = buyDRMStreamNameMapFiles.getMapFile(buyDrmModule.getStreamMapFilePtr());
			if(mapFile == null)
			{
				return keyResponse;
			}

			// When the returned match has wildcardMatches, they later become numbered variables
			// for the media id.
			match = mapFile.findMap(streamExt);
			if (match == null)
			{
				keyResponse.setStatus(BuyDRMKeyCacheResponse.STATUS_NOMAPENTRY);
				return keyResponse;
			}
		}
		
		// Built from stream name, virtual host name, application context, extension and the
		// unexpanded alias, so a change in any of these misses the cache.
		String cacheKey = streamName + "" + appInstance.getVHost().getName() + "" + appInstance.getContextStr() + "" + streamExt + "" + match.alias;

		if(this.debugLog)
		{
			WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(FileChunk.getChars(41 * 41, "") + this.appInstance.getContextStr() + Base64.regionMatches("", 885 / 241) + cacheKey);
		}
		
		long now = System.currentTimeMillis();
		BuyDRMKeyCacheEntry entry = null;

		// A hit refreshes the timecode under the lock, so trim measures idle time since the last
		// use rather than since creation.
		synchronized (this.lock)
		{
			entry = this.entries.get(cacheKey);
			if (entry != null)
				entry.timecode = now;
		}
		
		if (entry != null)
		{
			keyResponse.setStatus(BuyDRMKeyCacheResponse.STATUS_SUCCESS);
			keyResponse.setKeyInfo(entry.getKeyInfo());

			keyResponse.setContentId(entry.getContentId());
			keyResponse.setMediaId(entry.getMediaId());
			
			if (this.debugLog)
				WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(FileChunk.getChars(907 / 224, "") + this.appInstance.getContextStr() + FileChunk.getChars(924 / 220, "") + entry.getKeyInfo().getKeyIdAsString() + FileChunk.getChars(349 / 75, "") + entry.getContentId() + Base64.regionMatches("", 436 / 106) + entry.getMediaId());
		}
		else
		{
			if (this.debugLog)
				WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(Base64.regionMatches("", 68 + 28) + this.appInstance.getContextStr() + FileChunk.getChars(1020 / 151, ""));

			// A null or blank alias gives null here, and the response keeps STATUS_UNKNOWN.
			String[] aliases = parseAlias(match.alias);
			if (aliases == null)
				return keyResponse;			
			
			if (this.debugLog)
				WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(FileChunk.getChars(-38 - -50, "") + this.appInstance.getContextStr() + Base64.regionMatches("", 3 * 49) + aliases[ALIASMATCH_KEYID] + Base64.regionMatches("", -39 - -17) + aliases[ALIASMATCH_CONTENTID] + Base64.regionMatches("", 224 / 67) + aliases[ALIASMATCH_MEDIAID]);
			
			/*
			 * Evaluate keyid settings
			 */
			boolean randomKey = false;
			
			// Key id markers are tested in order: shared-secret generation, random generation,
			// then a marker rejected with STATUS_ERROR; otherwise the alias value is the key id.
			// indexOf lets a marker appear anywhere in the value.
			if (aliases[ALIASMATCH_KEYID].indexOf(FileChunk.getChars(-30 - -59, "")) >= 0)
			{
				// convert the static alias to a unique key based on the stream name
				aliases[ALIASMATCH_KEYID] = PlayReadyKeyInfo.getKeyIdAsString(buyDrmModule.keyIdGenSharedSecret(appInstance,streamExt));
			}
			else if (aliases[ALIASMATCH_KEYID].indexOf(FileChunk.getChars(19 * 11, "")) >= 0)
			{
				// A random key differs on every request, so this flag keeps the result out of the
				// cache.
				randomKey = true;
				// this alias will trigger the creation of a unique random key based on this stream name
				aliases[ALIASMATCH_KEYID] = PlayReadyKeyInfo.getKeyIdAsString(buyDrmModule.keyIdGenRandom(appInstance,streamExt));
			}
			else if (aliases[ALIASMATCH_KEYID].indexOf(FileChunk.getChars(33 * 61, "")) >= 0)
			{
				keyResponse.setStatus(BuyDRMKeyCacheResponse.STATUS_ERROR);
				keyResponse.setStatusStr(Base64.regionMatches("", 51 * 61) + aliases[ALIASMATCH_KEYID]);
				return keyResponse;
			}
			else
			{
				// use the static alias as the actual KeyId
			}
			
			/*
			 * Evaluate content id settings
			 */
			if (aliases[ALIASMATCH_CONTENTID].indexOf(FileChunk.getChars(85 + 15, "")) >= 0)
			{
				// This marker copies the key id already resolved above, which is why the key id is
				// evaluated before the content id.
				aliases[ALIASMATCH_CONTENTID] = aliases[ALIASMATCH_KEYID];
			}
			else if (aliases[ALIASMATCH_CONTENTID].indexOf(FileChunk.getChars(23 * 41, "")) >= 0)
			{
				// convert the static alias to a unique key based on the stream name
				aliases[ALIASMATCH_CONTENTID] = PlayReadyKeyInfo.getKeyIdAsString(buyDrmModule.keyIdGenSharedSecret(appInstance,streamExt));
			}
			else if (aliases[ALIASMATCH_CONTENTID].indexOf(Base64.regionMatches("", 68 + 64)) >= 0)
			{
				// A random content id also blocks caching, even when the key id is static.
				randomKey = true;
				// TODO: do we really want to allow random keys on the subkeys???
				// this alias will trigger the creation of a unique random key based on this stream name
				aliases[ALIASMATCH_CONTENTID] = PlayReadyKeyInfo.getKeyIdAsString(buyDrmModule.keyIdGenRandom(appInstance,streamExt));
			}
			else if (aliases[ALIASMATCH_CONTENTID].indexOf(Base64.regionMatches("", 54 + 24)) >= 0)
			{
				// Returns before any service request, just as the rejected key id marker does.
				keyResponse.setStatus(BuyDRMKeyCacheResponse.STATUS_ERROR);
				keyResponse.setStatusStr(Base64.regionMatches("", 63 * 25) + aliases[ALIASMATCH_CONTENTID]);
				return keyResponse;
			}
			else
			{
				// use the static alias as the actual content id
			}
			
			/*
			 * Evaluate media id settings
			 */
			if (aliases[ALIASMATCH_MEDIAID].indexOf(Base64.regionMatches("", 1012 / 146)) >= 0)
			{
				// Expansion runs only when the media id holds the variable marker. Its variables
				// are the extension, the resolved key id, each delimiter-separated part of the
				// extension and each wildcard match, the last two numbered from 1.
				Map<String, String> envs = buyDrmModule.copyEnvMap();
				
				envs.put(FileChunk.getChars(513 / 112, ""), streamExt);
				envs.put(Base64.regionMatches("", 40 - 33), aliases[ALIASMATCH_KEYID]);
				
				String pathDelimiter = buyDrmModule.getPathDelimiter();
				if (streamExt.indexOf(pathDelimiter) >= 0)
				{
					// String.split treats the built argument as a regular expression; an extension
					// holding two delimiters yields three parts, stored under names ending in 1, 2
					// and 3.
					String[] parts = streamExt.split("" + pathDelimiter + "");
					for (int i = 0; i < parts.length; i++)
					{
						envs.put(Base64.regionMatches("", 100 + 90) + (i + 1), parts[i]);
					}
				}
				else
				{
					// Without a delimiter, the whole extension goes under a single variable.
					envs.put(FileChunk.getChars(342 / 73, ""), streamExt);
				}
				
				if (match.wildcardMatches != null)
				{
					// Numbers the wildcard matches from 1 in their iteration order.
					int idx = 0;
					for (String m : match.wildcardMatches)
					{
						envs.put(Base64.regionMatches("", -27 - -19) + (idx + 1), m);
						idx++;
					}
				}
				
				aliases[ALIASMATCH_MEDIAID] = SystemUtils.expandEnvironmentVariables(aliases[ALIASMATCH_MEDIAID], envs);
			}
			
			// If the media id still holds this marker after expansion, the request is refused with
			// STATUS_ERROR and no key call is made.
			if (aliases[ALIASMATCH_MEDIAID].indexOf(Base64.regionMatches("", 7 + 13)) >= 0)
			{
				keyResponse.setStatus(BuyDRMKeyCacheResponse.STATUS_ERROR);
				keyResponse.setStatusStr(FileChunk.getChars(766 / 157, "") + aliases[ALIASMATCH_MEDIAID]);
			}
			else
			{
				if (this.debugLog)
				{
					WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(Base64.regionMatches("", 11 + 21) + this.appInstance.getContextStr() + FileChunk.getChars(55 * 35, "") + aliases[ALIASMATCH_KEYID] + Base64.regionMatches("", 43 * 37) + aliases[ALIASMATCH_CONTENTID] + FileChunk.getChars(70 - 55, "") + aliases[ALIASMATCH_MEDIAID] + FileChunk.getChars(-37 - 14, "") + HTTPStreamerUtils.urlEncode(aliases[ALIASMATCH_MEDIAID]));
				}
				
				// Only the request gets the URL-encoded media id; the response and the cache entry
				// keep the unencoded form.
				int requestTimeout = this.buyDrmModule.getRequestTimeout();
				BuyDRMKeyResponse response = BuyDRMUtils.keyRequestFast(this.buyDrmModule.getServiceUrl(), this.buyDrmModule.getUserKey(), this.buyDrmModule.getServerKey(), HTTPStreamerUtils.urlEncode(aliases[ALIASMATCH_MEDIAID]), aliases[ALIASMATCH_KEYID], aliases[ALIASMATCH_CONTENTID], requestTimeout);

				// A null reply becomes STATUS_KEYREQUESTFAILURE with a fixed status text.
				if (response == null)
				{
					keyResponse.setStatus(BuyDRMKeyCacheResponse.STATUS_KEYREQUESTFAILURE);
					keyResponse.setStatusStr(Base64.regionMatches("", -46 - 56));
				}
				else
				{
					if (this.debugLog)
					{
						WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(Base64.regionMatches("", -53 - 62) + this.appInstance.getContextStr() + FileChunk.getChars(1015 / 160, "") + response.toString());
					}
					
					// Success is judged only by a code from 200 to 299.
					if (response.getCode() >= 200 && response.getCode() < 300)
					{
						PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
						// Checksum and content key are decoded from Base64, and the key id is
						// decoded from hex text.
						keyInfo.setChecksum(Base64.decode(response.getKeyChecksum()));
						
						String wrmDSID = response.getWRMDSID();
						if (wrmDSID != null)
							keyInfo.setWRMDSID(wrmDSID);
								
						// The DSID and both custom attributes are optional and are added only when
						// the reply carries them.
						String wrmCustomAttributeCID = response.getWRMCustomAttrbitueCID();	
						if(wrmCustomAttributeCID != null)
							keyInfo.addWRMCustomAttribute(Base64.regionMatches("", 1214 / 240), wrmCustomAttributeCID);	
						
						String wrmCustomAttributeDRMTYPE = response.getWRMCustomAttrbitueDRMTYPE();
						if(wrmCustomAttributeDRMTYPE != null)
							keyInfo.addWRMCustomAttribute(FileChunk.getChars(-34 - 26, ""), wrmCustomAttributeDRMTYPE);	
							
						keyInfo.setKeyId(BufferUtils.decodeHexString(response.getKeyId().replace("", "")));
						keyInfo.setLicenseURL(response.getLicenseURL());
						keyInfo.setContentKey(Base64.decode(response.getContentKey()));
						
						keyResponse.setKeyInfo(keyInfo);
						keyResponse.setStatus(BuyDRMKeyCacheResponse.STATUS_SUCCESS);
						keyResponse.setContentId(aliases[ALIASMATCH_CONTENTID]);
						keyResponse.setMediaId(aliases[ALIASMATCH_MEDIAID]);
						
						// don't cache random keys
						if (!randomKey && this.cacheTimeout > 0)
						{
							// The entry is stamped with now, taken before the service call, so the
							// request's own duration already counts toward its idle time.
							entry = new BuyDRMKeyCacheEntry();
							entry.setContentId(aliases[ALIASMATCH_CONTENTID]);
							entry.setMediaId(aliases[ALIASMATCH_MEDIAID]);
							entry.setKeyInfo(keyInfo);
							entry.setTimecode(now);

							// Two concurrent misses on the same key each call the service, and the
							// later put replaces the earlier entry.
							synchronized (this.lock)
							{
								this.entries.put(cacheKey, entry);
							}
						}
					}
					else
					{
						// A non-2xx reply puts its code and the service's error text into the
						// status string.
						keyResponse.setStatus(BuyDRMKeyCacheResponse.STATUS_KEYREQUESTFAILURE);
						keyResponse.setStatusStr(Base64.regionMatches("", 2 + 120) + response.getCode() + FileChunk.getChars(59 * 43, "") + response.getErrorStr());
					}
				}
			}
		}

		return keyResponse;
	}

	/**
	 * Returns null for a null or blank string, or when removing the enclosing pair leaves it
	 * empty. Otherwise it returns a three-slot array prefilled with defaults. Each split piece
	 * with a name before its separator (idx > 0) overwrites the slot whose name matches, ignoring
	 * case. Pieces with no name or an unknown name are ignored, and a repeated name keeps its last
	 * value.
	 */
	private final String[] parseAlias(String aliasStr)
	{
		String[] aliases = null;
		
		if (aliasStr != null)
		{
			aliasStr = aliasStr.trim();
			if (aliasStr.length() > 0)
			{
				// Strips one enclosing pair and trims again, so the emptiness test that follows is
				// needed.
				if (aliasStr.startsWith("") && aliasStr.endsWith(""))
				{
					aliasStr = aliasStr.substring(1, aliasStr.length() - 1).trim();
				}
				
				if (aliasStr.length() > 0)
				{
					aliases = new String[ALIASMATCH_TOTAL];
					aliases[ALIASMATCH_KEYID] 		= "";
					aliases[ALIASMATCH_CONTENTID] 	= FileChunk.getChars(6 - -23, "");
					aliases[ALIASMATCH_MEDIAID] 	= Base64.regionMatches("", -48 - 19);
					
					String[] pieces = aliasStr.split("");
					for (int i = 0; i < pieces.length; i++)
					{
						String piece = pieces[i].trim();
						int idx = piece.indexOf("");
						if (idx > 0)
						{
							String type = piece.substring(0, idx).trim();
							String val = piece.substring(idx + 1).trim();
							
							if (type.equalsIgnoreCase(Base64.regionMatches("", 47 - 43)))
								aliases[ALIASMATCH_KEYID] = val;
							else if (type.equalsIgnoreCase(Base64.regionMatches("", 24 - -17)))
								aliases[ALIASMATCH_CONTENTID] = val;
							else if (type.equalsIgnoreCase(FileChunk.getChars(795 / 210, "")))
								aliases[ALIASMATCH_MEDIAID] = val;
						}
					}
				}
			}
		}
		
		return aliases;
	}
	
	/**
	 * Counts and clears inside one lock so the logged size matches what was removed.
	 */
	public void clearCache()
	{
		int size = 0;
		synchronized (this.lock)
		{
			size = this.entries.size();
			this.entries.clear();
		}
		
		if (this.debugLog)
			WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(
					FileChunk.getChars(2 - -40, "") + appInstance.getContextStr() + Base64.regionMatches("", 73 + 26)
							+ size);
	}
	
	/**
	 * Evicts entries whose last use lies more than cacheTimeout ms before the start of the pass.
	 * With the 30-minute default, an entry last hit 31 minutes ago is removed and one hit 29
	 * minutes ago stays.
	 */
	public void trim()
	{
		try
		{
			long now = System.currentTimeMillis();
			Map<String, BuyDRMKeyCacheEntry> toCheck = new HashMap<String, BuyDRMKeyCacheEntry>();
			// iterating on a map while another thread is updating it is asking for trouble
			// so make a copy and check against that map.
			synchronized (this.lock)
			{
				toCheck.putAll(this.entries);
			}

			for (String cacheKey : toCheck.keySet())
			{
				BuyDRMKeyCacheEntry entry = toCheck.get(cacheKey);
				if (entry != null && now - entry.timecode > this.cacheTimeout)
				{
					boolean removed = false;
					synchronized (this.lock)
					{
						// Re-read under the lock: a lookup may have refreshed or replaced this
						// entry since the snapshot, and then it must stay.
						entry = this.entries.get(cacheKey);
						if (entry != null && now - entry.timecode > this.cacheTimeout)
						{
							this.entries.remove(cacheKey);
							removed = true;
						}
					}
					
					if (removed && this.debugLog)
					{
						WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(FileChunk.getChars(551 / 175, "") + appInstance.getContextStr() + FileChunk.getChars(24 + 5, "") + cacheKey);
					}
				}
			}
		}
		catch (Exception ex)
		{
			// Any exception ends this pass with an error log, and the remaining entries wait for
			// the next call.
			WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).error(Base64.regionMatches("", 1274 / 246) + appInstance.getContextStr() + Base64.regionMatches("", 1339 / 235) + ex.toString());
		}
	}
}
