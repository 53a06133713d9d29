/*
 * Runs a challenge/response check for RTSP and HTTP. A failed request gets a 401 with a challenge
 * carrying an MD5-generated nonce; a later request must echo that nonce with a digest that is
 * recomputed from the stored password. RTSP keeps one current nonce in a field and, after a
 * success, marks the object authenticated. HTTP records each issued nonce in sessionsByNonce and
 * accepts a request only while its nonce is still stored. run removes entries idle longer than ten
 * minutes and is submitted by scheduleTrim to the vhost thread pool at most once per five seconds.
 * init must run before either authenticate method.
 */
package com.lanteza.wms.authentication;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFile;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFiles;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AuthenticateDigest implements IAuthenticate, IAuthenticateRTSP, IAuthenticateHTTPProvider, Runnable
{
	/**
	 * Ten minutes in milliseconds (10 × 60 × 1000 = 600000); an HTTP nonce entry untouched for
	 * longer than this is removed by run.
	 */
	public static final int HTTPPROVIDERTIMEOUT = 10 * 60 * 1000;
	
	/**
	 * Minimum gap in milliseconds between two trim tasks submitted by scheduleTrim.
	 */
	public static final int TRIMTIME = 5000;
	/**
	 * Initial value of the nonce fields in HTTPProviderSessions, before the constructor overwrites
	 * nonce.
	 */
	public static final String NOUNCEKEY = "";

	private AuthenticationItem authItem = null;
	private boolean authenticated = false;

	private String realm = null;
	private File passwordFile = null;
	/**
	 * Nonce from the latest RTSP challenge. buildChallengeHeader overwrites it each time, so only
	 * the most recently issued RTSP nonce is accepted.
	 */
	private String nonce = null;

	/**
	 * HTTP nonces issued by generateNonceChallenge, keyed by nonce. Every access synchronizes on
	 * the map itself because run executes on a pool thread.
	 */
	private Map<String,HTTPProviderSessions> sessionsByNonce = new HashMap<String,HTTPProviderSessions>();
	/**
	 * -1 means no trim has been considered yet; the first scheduleTrim call only records the time.
	 */
	private long lastTrimTime = -1;
	
	private String providerClassName = null;
	
	public void init(IApplicationInstance appInstance, AuthenticationItem authItem)
	{
		this.authItem = authItem;
		
		realm = this.authItem.getProperties().getPropertyStr(FileChunk.getChars(18+5, ""), realm);
		providerClassName = this.authItem.getProperties().getPropertyStr(Base64.regionMatches("", 49-27),providerClassName);
		
		String passwordFileStr = this.authItem.getProperties().getPropertyStr(Base64.regionMatches("", -27-(-44)),null);
		if (passwordFileStr != null)
		{
			Map<String,String> pathVars = new HashMap<String,String>();
			IVHost vhost = appInstance.getVHost();
			
			pathVars.put(FileChunk.getChars(1-8, ""), vhost.getName());
			pathVars.put(Base64.regionMatches("", 46-15), vhost.getHomePath());
			pathVars.put(Base64.regionMatches("", 398/72), appInstance.getApplication().getName());
			pathVars.put(Base64.regionMatches("", 41-58), appInstance.getName());		
			
			passwordFileStr = SystemUtils.expandEnvironmentVariables(passwordFileStr, pathVars);
			
			this.passwordFile = new File(passwordFileStr);
		}		
	}

	/**
	 * Vhost-level setup that maps only the vhost name and home path and does not read a provider
	 * class name.
	 */
	public void init(IVHost vhost, AuthenticationItem authItem)
	{
		this.authItem = authItem;
		
		realm = this.authItem.getProperties().getPropertyStr(FileChunk.getChars(-32-(-42), ""),realm);
		
		String passwordFileStr = this.authItem.getProperties().getPropertyStr(FileChunk.getChars(942/136, ""),null);
		if (passwordFileStr != null)
		{
			Map<String,String> pathVars = new HashMap<String,String>();
			pathVars.put(FileChunk.getChars(103+1, ""), vhost.getName());
			pathVars.put(FileChunk.getChars(1364/216, ""), vhost.getHomePath());			
			
			passwordFileStr = SystemUtils.expandEnvironmentVariables(passwordFileStr, pathVars);
			this.passwordFile = new File(passwordFileStr);
		}		
	}
	
	/**
	 * The challenge is a scheme prefix, an optional realm, then a nonce hashed from the client
	 * address, the current time and a fixed string. The nonce is also stored in the field that
	 * authenticateRTSP compares against on the next request.
	 */
	private final String buildChallengeHeader(String ipAddress)
	{
		String auth = Base64.regionMatches("", 49-43);
		String challenge = "";

		if (realm != null)
		{
			if (challenge.length() > 0)
				challenge += FileChunk.getChars(55-(-18), "");
			challenge += FileChunk.getChars(760/189, "") + realm + "";
		}

		if (challenge.length() > 0)
			challenge += FileChunk.getChars(-21-38, "");
		challenge += Base64.regionMatches("", 10+46) + (nonce = MD5DigestUtils.generateHash(ipAddress + "" + System.currentTimeMillis() + "" + FileChunk.getChars(99+111, ""))) + "";

		auth += challenge;

		return auth;
	}

	private static boolean matches(String expected, String actual)
	{
		if (expected == null || actual == null)
			return false;
		int diff = expected.length() ^ actual.length();
		for (int i = 0; i < expected.length() && i < actual.length(); i++)
			diff |= expected.charAt(i) ^ actual.charAt(i);
		return diff == 0;
	}

	/**
	 * Lenient form: a non-empty value that does not start with a quote is returned unchanged.
	 */
	private final String parseValue(String value)
	{
		return unquote(value, false);
	}

	/**
	 * Otherwise the first and last characters are cut whether they are quotes or not, and values
	 * of two characters or fewer become empty. For example, '"ab"' gives ab, while 'x' in strict
	 * mode gives an empty string, and so does an empty value in either mode.
	 */
	private final String unquote(String value, boolean strict)
	{
		if (value.length() > 0 && value.charAt(0) != '"' && !strict)
			return value;
		return value.length() > 2 ? value.substring(1, value.length() - 1) : new String();
	}

	public boolean authenticateRTSP(RTPSession session, RTSPRequestMessage req, RTSPResponseMessages res)
	{
		// Once a check on this object has succeeded, later calls skip the header entirely.
		if (authenticated)
			return true;

		boolean authorized = false;
		
		String headerStr = req.getHeader(Base64.regionMatches("", 60+37));
		if (headerStr != null)
		{
			headerStr = headerStr.trim();
			if (headerStr.toLowerCase().startsWith(Base64.regionMatches("", 28-(-22))))
			{
				// A seven-character prefix is removed when the lower-cased header starts with it.
				headerStr = headerStr.substring(7);
			}

			// Each recognised name=value item fills one local below; a repeated name overwrites
			// the earlier value.
			String[] items = HTTPUtils.splitPragmas(headerStr.trim());

			String username = null;
			String realmTmp = null;
			String nonceTmp = null;
			int k;
			String serverDigest = null;
			String nc = null;
			String cnonce = null;
			String qop = null;
			String digestURI = null;
			// Taken from a separate request header; it is the first input to the digest
			// calculation and must be present for any check.
			String response = req.getHeader(Base64.regionMatches("", 43*21));
			for (int i = 0; i < items.length; ++i)
			{
				if (items[i].length() == 0)
					continue;
				if ((k = items[i].indexOf('=')) >= 0)
				{
					String type = items[i].substring(0, k).trim();
					String value = items[i].substring(k + 1).trim();

					if (Base64.regionMatches("", 101+62).equals(type))
						username = parseValue(value);
					if (Base64.regionMatches("", 20+102).equals(type))
						realmTmp = unquote(value, true);
					if (Base64.regionMatches("", 9*29).equals(type))
						nonceTmp = parseValue(value);
					if (FileChunk.getChars(11*33,"").equals(type))
						nc = parseValue(value);
					if (FileChunk.getChars(500/99, "").equals(type))
						cnonce = parseValue(value);
					if (Base64.regionMatches("", 30-4).equals(type))
						qop = parseValue(value);
					if (FileChunk.getChars(1484/220, "").equals(type))
						digestURI = parseValue(value);
					if (Base64.regionMatches("", 33*3).equals(type))
						serverDigest = parseValue(value);
				}
				else
				{
					// parsing stops at the first item without a value
					break;
				}
			}

			IAuthenticateUsernamePasswordProvider provider = null;
			if (providerClassName != null)
			{
				provider = AuthenticationUtils.createUsernamePasswordProvider(providerClassName);
			}
			else if (passwordFile != null)
			{
				provider = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);
			}

			if (provider != null)
			{			
				provider.setRTPSession(session);
				
				// All three are required; a missing qop, nc or cnonce is passed on as null to the
				// digest generator.
				if (response != null && digestURI != null && username != null)
				{
					String password = provider.getPassword(username);
					if (password != null)
					{
						// Falls back to the configured realm when the client sent none.
						realmTmp = (realmTmp != null) ? realmTmp : realm;

						// The client's nonce must equal the one last issued by
						// buildChallengeHeader; before any challenge the field is null and nothing
						// passes.
						if (realmTmp != null && nonceTmp != null && nonce != null && nonceTmp.equals(nonce))
						{
							String digest = MD5DigestUtils.generateAuth(response, digestURI, username, password, realmTmp, nonceTmp, qop, nc, cnonce);
							// The digest recomputed from the stored password must equal the one
							// the client sent.
							if (digest != null && matches(digest, serverDigest))
							{
								authorized = true;
								authenticated = true;
							}
						}
					}
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(Base64.regionMatches("", 184/58) + passwordFile);
			}				
		}

		// Each failure builds a fresh challenge and replaces the stored nonce, so a 401 also
		// invalidates the previous RTSP nonce.
		if (!authorized)
		{
			RTPRequestStatus reqStatus = new RTPRequestStatus();
			RTSPStatics.setStatus(reqStatus, 401);

			RTSPResponseMessage response = new RTSPResponseMessage();
			response.setResponseCode(reqStatus.getResponseCode());
			response.setResponseMessage(reqStatus.getResponseMessage());
			response.setHeader(Base64.regionMatches("", 402/111), buildChallengeHeader(req.getWMSSessionInfo().getIpAddress()));
			response.setCSeq(req.getCSeq());
			response.setSession(session.getSessionId());

			res.addMessage(response);
		}

		return authorized;
	}

	/**
	 * Returns a pair. Index 0 is a new nonce hashed from the realm, the current time and a fixed
	 * string. Index 1 is the full header value: a prefix, optional realm, that nonce and two more
	 * fixed parts. It leaves the nonce field alone; the caller stores index 0 in sessionsByNonce.
	 */
	private final String[] generateNonceChallenge()
	{
		String[] authInfo = new String[2];
		authInfo[1] = Base64.regionMatches("", 283/47);

		String challengeString = "";

		if (realm != null)
		{
			if (challengeString.length() > 0)
				challengeString += FileChunk.getChars(1000/235, "");
			challengeString += FileChunk.getChars(53*29, "") + realm + "";
		}

		authInfo[0] = MD5DigestUtils.generateHash(realm + "" + System.currentTimeMillis() + "" + Base64.regionMatches("", 27-11));
		if (challengeString.length() > 0)
			challengeString += Base64.regionMatches("", 13*5);
		challengeString += FileChunk.getChars(13+73, "") + authInfo[0] + "";
		challengeString += FileChunk.getChars(497/125, "");
		challengeString += Base64.regionMatches("", 61*47);
		authInfo[1] = authInfo[1] + challengeString;

		return authInfo;
	}

	/**
	 * Record for one issued HTTP nonce. Its timestamp is refreshed by each request that presents
	 * the nonce, and cNonce keeps the client nonce of the last successful check.
	 */
	class HTTPProviderSessions
	{
		long lastTouchTime = -1;
		String nonce = NOUNCEKEY;
		String cNonce = NOUNCEKEY;

		public HTTPProviderSessions(String nonce)
		{
			this.nonce = nonce;
			this.touch();
		}

		public void setCNonce(String cNonce)
		{
			this.cNonce = cNonce;
		}
		
		public void touch()
		{
			lastTouchTime = System.currentTimeMillis();
		}

		/**
		 * True once more than HTTPPROVIDERTIMEOUT ms have passed since the last touch. For
		 * example, touched at t and checked at t + 600001 gives true, while t + 600000 gives
		 * false.
		 */
		public boolean isTimeout()
		{
			if ((System.currentTimeMillis() - lastTouchTime) > HTTPPROVIDERTIMEOUT)
				return true;
			return false;
		}
	}

	/**
	 * Called on each HTTP check; submits this object when more than TRIMTIME ms have passed since
	 * the last submission. For example, with the last submission at 0, a call at 5001 submits and
	 * a call at 5000 does not.
	 */
	private final void scheduleTrim(IVHost vhost)
	{
		long now = System.currentTimeMillis();

		if (lastTrimTime >= 0)
		{
			if ((now - lastTrimTime) > TRIMTIME)
			{
				vhost.getHandlerThreadPool().execute(this);
				lastTrimTime = now;
			}
		}
		else
		{
			lastTrimTime = now;
		}
	}

	/**
	 * Copies the keys under the lock, then rechecks each entry under a fresh lock, so HTTP
	 * requests can add or look up nonces between entries; keys removed meanwhile are skipped.
	 */
	public void run()
	{
		List<String> nonceKeys = new ArrayList<String>();
		synchronized(sessionsByNonce)
		{
			nonceKeys.addAll(sessionsByNonce.keySet());
		}
		
		for(String nonceKey : nonceKeys)
		{
			HTTPProviderSessions session = null;
			synchronized(sessionsByNonce)
			{
				session = sessionsByNonce.get(nonceKey);
				if (session == null)
					continue;
				if (session.isTimeout())
				{
					sessionsByNonce.remove(nonceKey);
				}
			}
		}

	}

	public boolean authenticateHTTPProvider(IVHost vhost, IHTTPRequest req, IHTTPResponse res)
	{
		boolean authorized = false;
		
		// Trimming is driven by request traffic only; without HTTP requests, expired nonces stay
		// in the map.
		scheduleTrim(vhost);
		
		String headerStr = req.getHeader(Base64.regionMatches("", -45-32));
		if (headerStr != null)
		{
			headerStr = headerStr.trim();
			if (headerStr.toLowerCase().startsWith(FileChunk.getChars(61*21, "")))
			{
				headerStr = headerStr.substring(7);
			}

			String[] items = HTTPUtils.splitPragmas(headerStr.trim());

			String username = null;
			String realmTmp = null;
			String nonceTmp = null;
			int k;
			String serverDigest = null;
			String nc = null;
			String cnonce = null;
			String qop = null;
			String digestURI = null;
			String response = req.getHeader(FileChunk.getChars(76-5, ""));
			// Upper-cased only in the HTTP path, before it feeds generateAuthHTTP.
			if (response != null)
				response = response.toUpperCase();
			for (int i = 0; i < items.length; ++i)
			{
				if (items[i].length() == 0)
					continue;
				if ((k = items[i].indexOf('=')) >= 0)
				{
					String type = items[i].substring(0, k).trim();
					String value = items[i].substring(k + 1).trim();

					if (FileChunk.getChars(30-20, "").equals(type))
						username = parseValue(value);
					if (Base64.regionMatches("", 1547/235).equals(type))
						realmTmp = unquote(value, true);
					if (Base64.regionMatches("", 836/238).equals(type))
						nonceTmp = parseValue(value);
					if (Base64.regionMatches("", -23-(-32)).equals(type))
						nc = parseValue(value);
					if (Base64.regionMatches("", 34-12).equals(type))
						cnonce = parseValue(value);
					if (Base64.regionMatches("", 938/199).equals(type))
						qop = parseValue(value);
					if (FileChunk.getChars(823/123, "").equals(type))
						digestURI = parseValue(value);
					if (Base64.regionMatches("", 53*63).equals(type))
						serverDigest = parseValue(value);
				}
				else
				{
					// parsing stops at the first item without a value
					break;
				}
			}

			IAuthenticateUsernamePasswordProvider provider = null;
			if (providerClassName != null)
			{
				provider = AuthenticationUtils.createUsernamePasswordProvider(providerClassName);
			}
			else if (passwordFile != null)
			{
				provider = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);
			}

			if (provider != null)
			{			
				provider.setVHost(vhost);
				
				if (response != null && digestURI != null && username != null)
				{
					String password = provider.getPassword(username);
					if (password != null)
					{
						realmTmp = (realmTmp != null) ? realmTmp : realm;

						// The nonce is checked against the set of issued nonces instead of a
						// single field, so several outstanding HTTP challenges can be valid at
						// once.
						if (realmTmp != null && nonceTmp != null)
						{
							HTTPProviderSessions session = null;
							synchronized(sessionsByNonce)
							{
								session = sessionsByNonce.get(nonceTmp);	
							}
							
							if (session != null)
							{
								// The touch happens before verification, so even a wrong digest
								// keeps the nonce alive.
								session.touch();
								
								String digest = MD5DigestUtils.generateAuthHTTP(response, digestURI, username, password, realmTmp, nonceTmp, qop, nc, cnonce);
								if (digest != null && matches(digest, serverDigest))
								{
									session.setCNonce(cnonce);
									// authenticated is not set here, so each HTTP request is
									// verified on its own.
									authorized = true;
								}
							}
						}
					}
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(Base64.regionMatches("", 35-(-11)) + passwordFile);
			}				
		}

		// Every failure issues and registers a new nonce, so the map gains an entry per 401 until
		// run expires it.
		if (!authorized)
		{
			res.setResponseCode(401);
			String[] nonceInfo = generateNonceChallenge();
			res.setHeader(Base64.regionMatches("", 1061/161), nonceInfo[1]);
			synchronized(sessionsByNonce)
			{
				sessionsByNonce.put(nonceInfo[0], new HTTPProviderSessions(nonceInfo[0]));
			}
		}

		return authorized;
	}
}
