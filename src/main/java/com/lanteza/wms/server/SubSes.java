package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.wms.request.RTMPRequestAdapter;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.spec.SecretKeySpec;

public class SubSes
{
	public static final int ENCKEYBITLENGTH = 128;
	/**
	 * 128 / 8 = 16, the number of leading shared-secret bytes taken as the symmetric key.
	 */
	public static final int ENCKEYBYTELENGTH = ENCKEYBITLENGTH / 8;
	
	private Map<String, String> cookies = new java.util.HashMap<String, String>();
	private String nonce = null;
	private boolean authenticated = false;
	private java.security.KeyPair keyPair = null;
	private byte[] encKey = null;
	private javax.crypto.spec.SecretKeySpec encKeySpec = null;
	private String serverNonce = null;
	private String serverRealm = null;
	private String serialNumber = null;
	private String macAddress = null;
	private String wowzaProVersion = null;
	private String sharedSecretHex = null;
	private java.util.Date lastHeaderDate = null;
	private static final java.security.SecureRandom nonceRandom = new java.security.SecureRandom();

	/**
	 * A null map gives an empty result. Cookies accumulate in the cookies field across calls, and
	 * lastHeaderDate is updated as a side effect.
	 */
	public Map<String, String> processHeaders(Map<String, List<String>> headers)
	{
		Map<String, String> simpleHeaders = new HashMap<String, String>();
		if(headers == null) return simpleHeaders;

		// Only the first value of this header is parsed, with one fixed pattern. A parse failure
		// is swallowed and lastHeaderDate keeps its earlier value.
		List<String> dateHeaders = headers.get(FileChunk.getChars(59 - 4, ""));
		if (dateHeaders != null && dateHeaders.size() > 0)
		{
			String dateStr = dateHeaders.get(0);
			java.util.Date date = null;
			try
			{
				date = null;
				date = org.apache.commons.lang.time.DateUtils.parseDate(dateStr,new String[] { FileChunk.getChars(29 - -2, "") });
			}
			catch (Exception e)
			{
			}
			if (date != null)
				lastHeaderDate = date;
		}
		
		for (String key : headers.keySet())
		{
			for (String val : headers.get(key))
			{
				// A null key is taken as the status line, the layout
				// java.net.URLConnection.getHeaderFields uses. For example, "HTTP/1.1 404 Not
				// Found" splits at the first two spaces into "HTTP/1.1", "404" and "Not Found"; a
				// line with fewer than two spaces adds nothing.
				if (key == null)
				{
					// Get status line parts
					int fromIndex = val.indexOf(" ");
					int toIndex = val.indexOf(" ", fromIndex+1);

					if (fromIndex >= 0 && toIndex >= 0)
					{
						String aval0 = val.substring(0, fromIndex);
						String aval1 = val.substring(fromIndex+1, toIndex);
						String aval2 = val.substring(toIndex+1);
	
						simpleHeaders.put(Base64.regionMatches("",-29 - 58),aval0);
						simpleHeaders.put(Base64.regionMatches("", 89 + 26),aval1);
						simpleHeaders.put(FileChunk.getChars(49 + 51, ""),aval2);
					}
				}
				else if(key.equalsIgnoreCase(RTMPRequestAdapter.decodeBase36Xor(com.lanteza.wms.module.ModuleConnect.getNS(11))))
				{
					// Get Cookies parts
					String[] cookieParts = val.split(Base64.regionMatches("",-51 - -59));
					// Only the first separator-delimited segment of each value is stored, so any
					// attributes after it are ignored; a repeated name overwrites the earlier
					// value.
					if (cookieParts.length > 0)
					{
						int equalsIndex = cookieParts[0].indexOf("");
						String name = cookieParts[0].substring(0, equalsIndex).trim();
						String value = cookieParts[0].substring(equalsIndex + 1).trim();
	
						cookies.put(name, value);
					}
				}
				else if(key.equalsIgnoreCase(RTMPRequestAdapter.decodeBase36Xor(com.lanteza.wms.module.ModuleConnect.getNS(10))))
				{
					// Get pragmas
					String[] pragmas = HTTPUtils.splitPragmas(val);
					if (pragmas != null)
					{
						for (int i=0; i<pragmas.length; i++)
						{
							String val2 = pragmas[i];
							int equalsIndex = val2.indexOf("");
							if (equalsIndex >= 0)
							{
								String n = val2.substring(0, equalsIndex).trim();
								String v = val2.substring(equalsIndex + 1).trim();
								// At most one double quote is stripped from each end, so a quoted
								// abc is stored as abc; these pairs go into the returned map, not
								// into cookies.
								if (v.charAt(0) == '"')
									v = v.substring(1);
								if (v.charAt(v.length()-1) == '"')
									v = v.substring(0, v.length() - 1);
								simpleHeaders.put(n, v);
							}
						}
					}
					
				}
			}
		}
		return simpleHeaders;
	}

	/**
	 * Hashes the nonce, the hex shared secret from calculateEncryptionKey and dgHex. Called before
	 * that method, sharedSecretHex is null and concatenates as the text null.
	 */
	public String getValidateResponse(String nonce, String dgHex)
	{
		String response = null;
		try
		{
			response = MD5DigestUtils.generateHash(nonce + "" + sharedSecretHex + "" + dgHex);
		}
		catch(Exception e)
		{
			System.out.println(FileChunk.getChars(35 * 33, "") + e.toString());
		}
		return response;
	}
	
	public String generateNonce()
	{
		// Made once and cached, so every call on this object returns the same value. It hashes 16
		// random bytes as hex, the current time in milliseconds and a fixed string from
		// ModuleConnect.getNS(3).
		if (nonce == null)
		{
			byte[] seed = new byte[ENCKEYBYTELENGTH];
			nonceRandom.nextBytes(seed);
			nonce = MD5DigestUtils.generateHash(BufferUtils.encodeHexString(seed) + System.currentTimeMillis() + "" + RTMPRequestAdapter.decodeBase36Xor(com.lanteza.wms.module.ModuleConnect.getNS(3)));
		}
		return nonce;
	}
	
	public String getAuhtorizeResponse(String nonce, String dgHex)
	{
		String response = null;
		try
		{
			response = MD5DigestUtils.generateHash(nonce + "" + RTMPRequestAdapter.decodeBase36Xor(com.lanteza.wms.module.ModuleConnect.getNS(2)) + "" + RTMPRequestAdapter.decodeBase36Xor(com.lanteza.wms.module.ModuleConnect.getNS(3)) + "" + dgHex);
		}
		catch(Exception e)
		{
			System.out.println(FileChunk.getChars(33 * 45, "") + e.toString());
		}
		return response;
	}

	public boolean authorize(String response, String dgHex)
	{
		try
		{
			// Uses the nonce field rather than a parameter, so the peer must answer the value
			// generateNonce returned. The match ignores hex letter case, and a null response
			// throws inside the try, leaving authenticated unchanged.
			authenticated = response.equalsIgnoreCase(getAuhtorizeResponse(nonce, dgHex));
		}
		catch(Exception e)
		{
			System.out.println(Base64.regionMatches("",12 + 5) + e.toString());
		}
		return authenticated;
	}

	public boolean isAuthenticated()
	{
		return authenticated;
	}
	
	public String getCookieValues()
	{
		StringBuffer b = new StringBuffer();
		// Pairs come out in HashMap iteration order, not in the order the cookies arrived.
		for (String name : cookies.keySet())
		{
			String value = cookies.get(name);
			if (b.length() > 0)
				b.append(Base64.regionMatches("",45 - -3));
			b.append(name + "" + value);
		}
		return b.toString();
	}
	
	/**
	 * Builds Diffie-Hellman parameters from the hex prime given by ModuleConnect.getNS(1),
	 * generator 2 and a 1023-bit private value. It stores the new key pair for
	 * calculateEncryptionKey and returns the public value y as hex, or prints the error and
	 * returns null. Each call replaces keyPair.
	 */
	public String getDHKey()
	{
		String hexString = null;
		try
		{
			BigInteger p = new BigInteger(RTMPRequestAdapter.decodeBase36Xor(com.lanteza.wms.module.ModuleConnect.getNS(1)), 16);
			BigInteger g = BigInteger.valueOf(2L);
			javax.crypto.spec.DHParameterSpec dhSpec = new javax.crypto.spec.DHParameterSpec(p,g, 1023);
			java.security.KeyPairGenerator keyGen = java.security.KeyPairGenerator.getInstance(RTMPRequestAdapter.decodeBase36Xor(com.lanteza.wms.module.ModuleConnect.getNS(6)));
			keyGen.initialize(dhSpec);
			keyPair = keyGen.genKeyPair();
			
			BigInteger y = ((javax.crypto.interfaces.DHPublicKey) keyPair.getPublic()).getY();
			
			// BigInteger.toString(16) drops leading zeros and can give an odd number of digits;
			// the result is re-encoded through BufferUtils before it is returned.
			hexString = y.toString(16);
			byte[] bytes = BufferUtils.decodeHexString(hexString);
			hexString = BufferUtils.encodeHexString(bytes);
		}
		catch(Exception e)
		{
			System.out.println(FileChunk.getChars(-46 - 23, "") + e.toString());
		}
		return hexString;	
	}

	/**
	 * dgHex is the peer's public value in hex. keyPair must already exist from getDHKey; otherwise
	 * the exception is printed and the key fields stay as they were.
	 */
	public void calculateEncryptionKey(String dgHex)
	{
		try
		{
			BigInteger p = new BigInteger(RTMPRequestAdapter.decodeBase36Xor(com.lanteza.wms.module.ModuleConnect.getNS(1)), 16);
			BigInteger g = BigInteger.valueOf(2L);
			KeyFactory keyFactory = KeyFactory.getInstance(RTMPRequestAdapter.decodeBase36Xor(com.lanteza.wms.module.ModuleConnect.getNS(6)));
			BigInteger y = new BigInteger(dgHex, 16); 
			javax.crypto.spec.DHPublicKeySpec keySpec = new javax.crypto.spec.DHPublicKeySpec(y, p, g);
			javax.crypto.interfaces.DHPublicKey publicKey = (javax.crypto.interfaces.DHPublicKey) keyFactory.generatePublic(keySpec);
			javax.crypto.KeyAgreement keyAgree = javax.crypto.KeyAgreement.getInstance(RTMPRequestAdapter.decodeBase36Xor(com.lanteza.wms.module.ModuleConnect.getNS(6)));
				
			keyAgree.init(keyPair.getPrivate());
			keyAgree.doPhase(publicKey, true);
			byte[] sharedKey = keyAgree.generateSecret();
			sharedSecretHex = BufferUtils.encodeHexString(sharedKey);
			// The shared secret is as long as the prime. Only its first 16 bytes become encKey,
			// while the full secret in hex feeds getValidateResponse.
			encKey = new byte[ENCKEYBYTELENGTH];
			System.arraycopy(sharedKey, 0, encKey, 0, encKey.length);
			javax.crypto.KeyGenerator aeskg = javax.crypto.KeyGenerator.getInstance(RTMPRequestAdapter.decodeBase36Xor(com.lanteza.wms.module.ModuleConnect.getNS(7)));
			aeskg.init(ENCKEYBITLENGTH);			
			encKeySpec = new javax.crypto.spec.SecretKeySpec(encKey,RTMPRequestAdapter.decodeBase36Xor(com.lanteza.wms.module.ModuleConnect.getNS(7)));			
		}
		catch(Exception e)
		{
			System.out.println(FileChunk.getChars(2 - 36, "") + e.toString());
		}
	}

	public byte[] getEncKey()
	{
		return encKey;
	}

	public SecretKeySpec getEncKeySpec()
	{
		return encKeySpec;
	}

	/**
	 * Hex-decodes s and decrypts the bytes; returns null if the hex decode yields null or no key
	 * is set yet.
	 */
	public byte[] decodeFromStr(String s)
	{
		byte[] b = BufferUtils.decodeHexString(s);
		if (b != null)
			return decode(b, 0, b.length);
		return null;
	}
	
	/**
	 * Returns null until calculateEncryptionKey has set encKeySpec, and also when the cipher
	 * rejects the input, after printing the error.
	 */
	public byte[] decode(byte[] encryptedBytes, int ofs, int len)
	{
		if (encKeySpec == null)
			return null;
		byte[] decryptedBytes = null;
		try
		{
			javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance(RTMPRequestAdapter.decodeBase36Xor(com.lanteza.wms.module.ModuleConnect.getNS(7)));
			cipher.init(javax.crypto.Cipher.DECRYPT_MODE, encKeySpec);
			
			decryptedBytes = cipher.doFinal(encryptedBytes, ofs, len);
		}
		catch(Exception e)
		{
			System.out.println(FileChunk.getChars(35 * 47, "") + e.toString());
		}

		return decryptedBytes;
	}

	/**
	 * Encrypts with encode and returns the ciphertext as hex via encodeHexString, or null when
	 * encode gives null.
	 */
	public String encodeToStr(byte[] bytes, int ofs, int len)
	{
		String encodedBase64 = null;
		byte[] encryptedBytes = encode(bytes, ofs, len);
		if (encryptedBytes != null)
			encodedBase64 = BufferUtils.encodeHexString(encryptedBytes);
		return encodedBase64;	
	}
	
	public byte[] encode(byte[] bytes, int ofs, int len)
	{
		if (encKeySpec == null)
			return null;
		
		byte[] encryptedBytes = null;
		try
		{
			javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance(RTMPRequestAdapter.decodeBase36Xor(com.lanteza.wms.module.ModuleConnect.getNS(7)));
			cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, encKeySpec);			
			encryptedBytes = cipher.doFinal(bytes, ofs, len);
		}
		catch(Exception e)
		{
			System.out.println(Base64.regionMatches("",54 + 43) + e.toString());
		}
		
		return encryptedBytes;
	}

	public String getServerNonce()
	{
		return serverNonce;
	}

	public void setServerNonce(String serverNonce)
	{
		this.serverNonce = serverNonce;
	}

	public String getServerRealm()
	{
		return serverRealm;
	}

	public void setServerRealm(String serverRealm)
	{
		this.serverRealm = serverRealm;
	}

	public String getSerialNumber()
	{
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber)
	{
		this.serialNumber = serialNumber;
	}

	public String getMacAddress()
	{
		return macAddress;
	}

	public void setMacAddress(String macAddress)
	{
		this.macAddress = macAddress;
	}

	public String getWowzaProVersion()
	{
		return wowzaProVersion;
	}

	public void setWowzaProVersion(String wowzaProVersion)
	{
		this.wowzaProVersion = wowzaProVersion;
	}

	public java.util.Date getLastHeaderDate()
	{
		return lastHeaderDate;
	}
	
}
