/*
 * Checks credentials carried Base64-encoded in a request header for RTSP and HTTP requests, and
 * answers a failed check with a 401 and a challenge header. One of the two init methods must run
 * first. Init reads the realm, an optional provider class name and an optional password file path
 * from the item's properties. Each authenticate call decodes the credential, picks a provider (the
 * named class first, otherwise the password file) and compares passwords through matches. A
 * success sets authenticated, which makes later RTSP calls on the same object return true at once.
 */
package com.lanteza.wms.authentication;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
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
import java.util.HashMap;
import java.util.Map;

public class AuthenticateBasic implements IAuthenticate, IAuthenticateRTSP, IAuthenticateHTTPProvider
{
	/**
	 * Kept only so init can read its properties.
	 */
	private AuthenticationItem authItem = null;
	/**
	 * Set by a successful check in either protocol. Only authenticateRTSP reads it; the HTTP
	 * method checks credentials again on every call.
	 */
	private boolean authenticated = false;

	private String realm = null;
	private File passwordFile = null;
	/**
	 * When non-null it takes precedence over passwordFile in both authenticate methods.
	 */
	private String providerClassName = null;
	
	public void init(IApplicationInstance appInstance, AuthenticationItem authItem)
	{
		this.authItem = authItem;
		
		// The second argument is the default, so realm keeps its current value (null on a new
		// object) when the property is absent.
		realm = this.authItem.getProperties().getPropertyStr(Base64.regionMatches("", 19 * 41),realm);
		providerClassName = this.authItem.getProperties().getPropertyStr(FileChunk.getChars(29 * 43, ""),providerClassName);
		
		String passwordFileStr = this.authItem.getProperties().getPropertyStr(Base64.regionMatches("", 31 * 5),null);
		// Without this property passwordFile stays null, and unless a provider class is named, no
		// provider is found and each check fails with a warning.
		if (passwordFileStr != null)
		{
			Map<String,String> pathVars = new HashMap<String,String>();
			
			IVHost vhost = appInstance.getVHost();
			pathVars.put(FileChunk.getChars(89-58, ""), vhost.getName());
			pathVars.put(FileChunk.getChars(37*47, ""), vhost.getHomePath());
			pathVars.put(Base64.regionMatches("", 737/107), appInstance.getApplication().getName());
			pathVars.put(FileChunk.getChars(225/48, ""), appInstance.getName());		
			
			// The configured path is expanded with the four values mapped above before the File is
			// built from it.
			passwordFileStr = SystemUtils.expandEnvironmentVariables(passwordFileStr, pathVars);
			
			passwordFile = new File(passwordFileStr);
		}		
	}
	
	/**
	 * Vhost-level setup: it maps only the vhost name and home path and does not read a provider
	 * class name, so on a new object the password file is the only provider source.
	 */
	public void init(IVHost vhost, AuthenticationItem authItem)
	{
		this.authItem = authItem;
		
		realm = this.authItem.getProperties().getPropertyStr(Base64.regionMatches("", 1169/185),realm);
		
		String passwordFileStr = this.authItem.getProperties().getPropertyStr(FileChunk.getChars(1401/238, ""),null);
		if (passwordFileStr != null)
		{
			Map<String,String> pathVars = new HashMap<String,String>();
			
			pathVars.put(Base64.regionMatches("", 124-51), vhost.getName());
			pathVars.put(FileChunk.getChars(437/65, ""), vhost.getHomePath());
			
			passwordFileStr = SystemUtils.expandEnvironmentVariables(passwordFileStr, pathVars);
			
			passwordFile = new File(passwordFileStr);
		}		
	}

	/**
	 * XORs every character pair over the shorter length and ORs in the XOR of the lengths, so the
	 * loop never stops early. For example, "abc" vs "abd" gives 0 from the lengths, then 'c'^'d' =
	 * 7, so the result is false. A null on either side is false.
	 */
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
	 * The result is a fixed scheme prefix, followed by the realm only when one was configured.
	 */
	private final String buildChallenge()
	{
		String auth = Base64.regionMatches("", -16 -(-15));

		if (realm != null)
			auth += FileChunk.getChars(3*45,"") + realm + "";

		return auth;
	}

	public boolean authenticateRTSP(RTPSession session, RTSPRequestMessage req, RTSPResponseMessages res)
	{
		// Once any earlier call on this object succeeded, no header is read again.
		if (authenticated)
			return true;
		
		boolean authorized = false;

		String headerStr = req.getHeader(Base64.regionMatches("", 112-54));
		if (headerStr != null)
		{
			headerStr = headerStr.trim();
			if (headerStr.toLowerCase().startsWith(Base64.regionMatches("", 47*43)))
			{
				// A six-character prefix is removed when the lower-cased header starts with it;
				// otherwise the whole trimmed value is decoded.
				headerStr = headerStr.substring(6);
			}
			byte[] authBytes = Base64.decode(headerStr.trim());
			String authString = new String(authBytes);
			String userPwd = null;
			String username = null;
			String password = null;

			int p = authString.indexOf("");
			// The username is the text before index p and the password the text after it. When p
			// is negative, password stays null, which leads to the passwordless branch below.
			if (p >= 0)
			{
				username = authString.substring(0, p);
				password = authString.substring(p + 1);
			}
			else
			{
				username = authString;
			}		

			IAuthenticateUsernamePasswordProvider provider = null;			
			// Only one provider source is used per call, and the class name wins when both are
			// set.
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
				
				// With a password, the stored password must exist and match. A user whose stored
				// password is null can pass only through the else branch, by sending no password.
				if (username != null && password != null)
				{
					String cpwd = provider.getPassword(username);
					if (cpwd != null)
					{
						if (matches(cpwd, password))
						{
							authorized = true;
							authenticated = true;
						}
					}											
				}
				else if (provider.userExists(username) && provider.getPassword(username) == null)
				{
					authorized = true;
					authenticated = true;
				}									
			}
			else
			{
				// No provider was obtained, so a warning naming passwordFile is logged and the
				// request falls through to the 401 below.
				WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(Base64.regionMatches("", 41*49) + passwordFile);
			}
		}

		// Any failure, including a missing header, adds a 401 RTSP response to res carrying the
		// challenge, the request's CSeq and the session id.
		if (!authorized)
		{
			RTPRequestStatus reqStatus = new RTPRequestStatus();
			RTSPStatics.setStatus(reqStatus, 401);

			RTSPResponseMessage response = new RTSPResponseMessage();
			response.setResponseCode(reqStatus.getResponseCode());
			response.setResponseMessage(reqStatus.getResponseMessage());
			response.setHeader(FileChunk.getChars(-15-22, ""), buildChallenge());
			response.setCSeq(req.getCSeq());
			response.setSession(session.getSessionId());

			res.addMessage(response);
		}

		return authorized;
	}
	
	/**
	 * HTTP form of the same check. It never short-circuits on authenticated, binds the vhost
	 * instead of the RTP session to the provider, and on failure sets 401 and the challenge header
	 * directly on res.
	 */
	public boolean authenticateHTTPProvider(IVHost vhost, IHTTPRequest req, IHTTPResponse res)
	{
		boolean authorized = false;

		String headerStr = req.getHeader(FileChunk.getChars(60-54, ""));
		if (headerStr != null)
		{
			headerStr = headerStr.trim();
			if (headerStr.toLowerCase().startsWith(FileChunk.getChars(101-90, "")))
			{
				headerStr = headerStr.substring(6);
			}
			byte[] authBytes = Base64.decode(headerStr.trim());
			String authString = new String(authBytes);
			String userPwd = null;
			String username = null;
			String password = null;

			int p = authString.indexOf("");
			if (p >= 0)
			{
				username = authString.substring(0, p);
				password = authString.substring(p + 1);
			}
			else
			{
				username = authString;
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
				
				if (username != null && password != null)
				{
					String cpwd = provider.getPassword(username);
					if (cpwd != null && matches(cpwd, password))
					{
						authorized = true;
						authenticated = true;
					}											
				}
				else if (provider.userExists(username) && provider.getPassword(username) == null)
				{
					authorized = true;
					authenticated = true;
				}									
			}
			else
			{
				WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(FileChunk.getChars(17*13, "") + passwordFile);
			}
		}

		if (!authorized)
		{
			res.setResponseCode(401);
			res.setHeader(FileChunk.getChars(89-65, ""), buildChallenge());
		}

		return authorized;
	}
}
