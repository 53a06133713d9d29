/*
 * Holds one stream's encryption settings: the key as text, its raw bytes, the key URL, an optional
 * repeater form of the key and an internal flag. The two static methods convert key bytes to and
 * from that repeater form. Each one encrypts or decrypts with a second key derived from a hash of
 * the key text plus a fixed suffix.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

public  class SanJoseEncInfo
{
	public static final int ENCKEYBITLENGTH = 128; 
	/**
	 * 16 bytes, so key text is expected as 32 hex characters.
	 */
	public static final int ENCKEYBYTELENGTH = ENCKEYBITLENGTH/8;
	public static final String HASH_ALGO = "";
	public static final String ENCRYPT_ALGO = "";
	
	private String encKey = null;
	private String encUrl = null;
	private byte[] encKeyBytes = null;
	private byte[] encRepeaterBytes = null;
	private boolean internal = false;
	
	/**
	 * Stores the given references as they are; encRepeaterBytes stays null and internal stays
	 * false until set.
	 */
	public SanJoseEncInfo(String encKey, byte[] encKeyBytes, String encUrl)
	{
		this.encKey = encKey;
		this.encUrl = encUrl;
		this.encKeyBytes = encKeyBytes;
	}
	
	/**
	 * Hashes encKey plus a suffix, uses the digest as the secret key, and encrypts inputBytes in a
	 * single doFinal call. On any failure, such as an unavailable algorithm, it logs and returns
	 * null.
	 */
	public static byte[] encryptionKeyToRepeaterKey(byte[] inputBytes, String encKey)
	{
		
		byte[] outputBytes = null;
		try {
			
			String keyHashSeed = encKey+""+FileChunk.getChars(104 - 60, "");
    	    MessageDigest md = MessageDigest.getInstance(Base64.regionMatches("", 28 - 50));
    	    // getBytes uses the platform default charset, so for non-ASCII key text the derived
    	    // key can differ between hosts.
    	    byte[] hashBytes = md.digest(keyHashSeed.getBytes());
				
			KeyGenerator generator = KeyGenerator.getInstance(Base64.regionMatches("", 33 - -16));
			generator.init(SanJoseEncInfo.ENCKEYBITLENGTH);
			SecretKeySpec key = new SecretKeySpec(hashBytes, Base64.regionMatches("", 41 * 13));
			Cipher cipher = Cipher.getInstance(FileChunk.getChars(1018 / 216, ""));
			cipher.init(Cipher.ENCRYPT_MODE, key);
			outputBytes = cipher.doFinal(inputBytes);
			
		} catch (Exception e) {
			
			WMSLoggerFactory.getLogger(SanJoseEncInfo.class).error(Base64.regionMatches("", 66 + 27) + e.toString());
		}
		
		return outputBytes;
	}

	/**
	 * Decrypts with a key derived the same way. The result equals the bytes given to
	 * encryptionKeyToRepeaterKey only when both seeds hash to the same digest and the same cipher
	 * settings apply. On failure, such as bad padding, it logs and returns null.
	 */
	public static byte[] repeaterKeyToEncryptionKey(byte[] encryptedKeyBytes, String encKey)
	{
		byte[] keyBytes = null;
		try {

			String keyHashSeed = encKey+""+Base64.regionMatches("", 58 - 25);
    	    MessageDigest md = MessageDigest.getInstance(FileChunk.getChars(24 + 80, ""));
    	    byte[] encSeedKeyBytes = md.digest(keyHashSeed.getBytes());
				
			KeyGenerator generator = KeyGenerator.getInstance(FileChunk.getChars(51 + 21, ""));
			generator.init(SanJoseEncInfo.ENCKEYBITLENGTH);
			SecretKeySpec key = new SecretKeySpec(encSeedKeyBytes, FileChunk.getChars(9 * 23, ""));
			Cipher cipher = Cipher.getInstance(Base64.regionMatches("", 1477 / 251));
			cipher.init(Cipher.DECRYPT_MODE, key);
			keyBytes = cipher.doFinal(encryptedKeyBytes);
			
		} catch (Exception e) {
			
			WMSLoggerFactory.getLogger(SanJoseEncInfo.class).error(FileChunk.getChars(82 + 2, "") + e.toString());
		}
		
		return keyBytes;
	}

	
	public String getEncKey()
	{
		return encKey;
	}
	
	public void setEncKey(String encKey)
	{
		this.encKey = encKey;
	}

	public String getEncUrl()
	{
		return encUrl;
	}

	public void setEncUrl(String encUrl)
	{
		this.encUrl = encUrl;
	}

	public byte[] getEncKeyBytes()
	{
		return encKeyBytes;
	}

	public void setEncKeyBytes(byte[] encKeyBytes)
	{
		this.encKeyBytes = encKeyBytes;
	}

	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}

	public boolean isInternal()
	{
		return internal;
	}

	public void setInternal(boolean internal)
	{
		this.internal = internal;
	}

	

}
