/*
 * Combines credential and request strings into hex digest strings using one shared static
 * MessageDigest. Whichever hashing method runs first creates the digest from its algorithm-name
 * call and stores it in md5Digest. Every use sits inside a block synchronized on md5Lock, because
 * a MessageDigest holds running state and must not be used by two threads at once. The
 * generateAuth variants concatenate their inputs, hash parts with generateHash and hash the joined
 * text again. Failures are logged as warnings and returned as null.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.MessageDigest;

public class MD5DigestUtils
{
	static protected MessageDigest md5Digest = null;
	static protected Object md5Lock = new Object();
	
	public static String generateAuth(String username, String password, String realm, String nonce, String uri, String cnonce)
	{
		// Passing null qop, clientNonceCounter and clientNonce means the nine-argument form adds
		// no qop text.
		return generateAuth(username, password, realm, nonce, uri, cnonce, (String)null, (String)null, (String)null);
	}
	
	/**
	 * Computes hash1 from realm+uri+nonce and hash2 from username+password. A fixed suffix is
	 * added to username+password when qop equals either of two fixed values, ignoring case. It
	 * then returns the hash of hash1 + cnonce [+ clientNonceCounter + clientNonce + qop] + hash2.
	 * If an inner hash fails, its null enters the text as the word null.
	 */
	public static String generateAuth(String username, String password, String realm, String nonce, String uri, String cnonce, String qop, String clientNonceCounter, String clientNonce)
	{	
		String rNonceUriHash = null;
		
		String rNonceUri = realm + "" + uri + "" + nonce;
		String ucpHash = null;		
		String ucp = username + "" + password;

		if (qop != null && (qop.equalsIgnoreCase(FileChunk.getChars(298 / 65, "")) || qop.equalsIgnoreCase(Base64.regionMatches("", 680 / 115))))
			ucp = username + "" + password + Base64.regionMatches("3:;<=>? !\"#$%&'()*+,-./pqrstuvwxy", 55 * 31);
		
		rNonceUriHash = generateHash(rNonceUri);			
		ucpHash = generateHash(ucp);
		
		String finalHash = rNonceUriHash + "" + cnonce + "";
	
		if (qop != null)
			finalHash += clientNonceCounter + "" + clientNonce + "" + qop + "";
		
		finalHash += ucpHash;			
		
		return generateHash(finalHash);
	}
	
	/**
	 * Differs from the nine-argument generateAuth only in the two strings qop is compared with and
	 * the suffix appended to username+password.
	 */
	public static String generateAuthHTTP(String username, String password, String realm, String nonce, String uri, String cnonce, String qop, String clientNonceCounter, String clientNonce)
	{	
		String rNonceUriHash = null;
		String ucpHash = null;
		
		String rNonceUri = realm + "" + uri + "" + nonce;
		rNonceUriHash = generateHash(rNonceUri);
		
		if (qop != null)
		{
			if (qop.equalsIgnoreCase(Base64.regionMatches("", 251 / 53)) || qop.equalsIgnoreCase(Base64.regionMatches("", 15 - 13)))
				ucpHash = generateHash(username + "" + password + Base64.regionMatches("9456789:;<=>? !\"#$%&'()*+,-./0123", 196 / 63));
			else
				ucpHash = generateHash(username + "" + password);
		}
		else
			ucpHash = generateHash(username + "" + password);
		
		String finalHash = rNonceUriHash + "" + cnonce + "";
		
		if (qop != null)
			finalHash += clientNonceCounter + "" + clientNonce + "" + qop + "";

		finalHash += ucpHash;			
		return generateHash(finalHash);
	}
	
	/**
	 * Uses no nonce. realm + uri, plus the qop fields when qop is set, are followed by
	 * hash(username+password) and hashed once.
	 */
	public static String generateAuth(String username, String password, String realm, String nonce, String uri, String qop, String clientNonceCounter, String clientNonce)
	{
		String ucp = username + "" + password;	
		String ucpHash = generateHash(ucp);
		
		String rNonceUri = realm + "" + uri + "";
		
		if (qop != null)
			rNonceUri += clientNonceCounter + "" + clientNonce + "" + qop + "";
		
		String finalHash = rNonceUri + ucpHash;
		return generateHash(finalHash);
	}
	
	/**
	 * secret is appended exactly as given, without being hashed first.
	 */
	public static String generateAuth(String secret, String uri, String realm, String cnonce, String qop, String clientNonceCounter, String clientNonce)
	{		
		String finalHash = uri + "" + cnonce + "";  	
	
		if (qop != null)
			finalHash += clientNonceCounter + "" + clientNonce + "" + qop + "";

		finalHash += secret;

		return generateHash(finalHash);
	}

	/**
	 * Returns the raw digest bytes. If the digest cannot be created or fails, it logs a warning
	 * and returns null.
	 */
	public static byte[] generateHashBytes(byte inBytes[])
	{
		byte[] outBytes = null;
		
		try
		{
			synchronized(md5Lock)
			{
	            if (md5Digest == null)
	                md5Digest = MessageDigest.getInstance(FileChunk.getChars(680 / 170, ""));
	            
				outBytes = md5Digest.digest(inBytes);
			}  	
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MD5DigestUtils.class).warn(Base64.regionMatches("", 451 / 125) + e.toString());
		}
		
		return outBytes;
	}

	/**
	 * Uses String.getBytes() with the platform default charset, so non-ASCII text may hash
	 * differently across platforms. A null string throws inside the try and yields null.
	 */
	public static byte[] generateHashBytes(String in)
	{
		byte[] outBytes = null;
		
		try
		{
			synchronized(md5Lock)
			{
	            if (md5Digest == null)
	                md5Digest = MessageDigest.getInstance(Base64.regionMatches("", -1 - -44));
	            
	            outBytes = md5Digest.digest(in.getBytes());
			}  	
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MD5DigestUtils.class).warn(FileChunk.getChars(20 - 45, "") + e.toString());
		}
		
		return outBytes;
	}
	
	/**
	 * Same digest path as generateHashBytes(String), then hex-encoded through
	 * BufferUtils.encodeHexString.
	 */
	public static String generateHash(String in)
	{
		String hash = null;
		byte[] digest = null;
		
		try
		{
			synchronized(md5Lock)
			{
	            if (md5Digest == null)
	                md5Digest = MessageDigest.getInstance(FileChunk.getChars(42 + 17, ""));
	            
				digest = md5Digest.digest(in.getBytes());
			}  	
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MD5DigestUtils.class).warn(Base64.regionMatches("", 25 - -53) + e.toString());
		}
		
		// A null input or a failed digest leaves digest null, so the method returns null rather
		// than throwing.
		if (digest != null)
			hash = BufferUtils.encodeHexString(digest);
		
		return hash;
	}

}
