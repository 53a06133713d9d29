/*
 * Holds the encryption settings for one segmented HTTP stream: a method code, key as hex and as
 * bytes, key URL, key format and version, IV, an optional PlayReady key record, and an encrypted
 * copy of the key. The static helpers map method codes to playlist behaviour and labels, and turn
 * a key into a repeater key and back. Encryptor classes read the key and IV from an instance in
 * their init methods. The settings are written as length-prefixed fields by serialize, whose
 * buffer size comes from getSerializeSize, so the two must be changed together.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

public class CupertinoEncInfo implements IDvrEncryptionInfo
{
	public static final String KEYPARAMPREFIX = "";
	public static final String KEYPARAMPREFIX_PLAYREADY = "";
	
	public final static int METHOD_NONE = 0;	// not encrypted
	public final static int METHOD_AES_128 = 1;
	public final static int METHOD_SAMPLE_AES = 2;
	public final static int METHOD_ENVELOPE_PLAYREADY = 100;
	public final static int METHOD_CHUNK_PLAYREADY = 101;
	
	public final static int ENCKEYBITLENGTH = 128;
	public final static int ENCKEYBYTELENGTH = ENCKEYBITLENGTH/8; 
	
	public final static String HASH_ALGO = "";
	public final static String ENCRYPT_ALGO = "";
	
	/**
	 * True for the three methods that produce a key entry in the playlist; envelope PlayReady and
	 * METHOD_NONE return false.
	 */
	public static boolean isMethodReportedInPlaylist(int method)
	{
		return method == METHOD_AES_128 || method == METHOD_SAMPLE_AES || method == METHOD_CHUNK_PLAYREADY;
	}
	
	/**
	 * Only the two key-URL methods qualify, so METHOD_CHUNK_PLAYREADY appears in the playlist but
	 * through the PlayReady header path instead.
	 */
	public static boolean isMethodReportedWithKeyHeader(int method)
	{
		return method == METHOD_AES_128 || method == METHOD_SAMPLE_AES;
	}
	
	public static boolean isMethodReportedWithPlayReadyHeader(int method)
	{
		return method == METHOD_CHUNK_PLAYREADY;
	}
	
	/**
	 * Any code outside the five constants keeps the default label set before the switch.
	 */
	public static String encMethodToString(int method)
	{
		String methodStr = Base64.regionMatches("", 17*51);
		switch(method)
		{
		case METHOD_NONE:
			methodStr = Base64.regionMatches("", 98+28);
			break;
		case METHOD_AES_128:
			methodStr = FileChunk.getChars(31*57, "");
			break;
		case METHOD_SAMPLE_AES:
			methodStr = FileChunk.getChars(108-32, "");
			break;
		case METHOD_ENVELOPE_PLAYREADY:
			methodStr = FileChunk.getChars(893/206, "");
			break;
		case METHOD_CHUNK_PLAYREADY:
			methodStr = FileChunk.getChars(57-39, "");
			break;
		}
		return methodStr;
	}
	
	private WMSProperties properties = null;
	/**
	 * Created lazily, so callers always get a non-null map even if nothing has been stored.
	 */
	public WMSProperties getProperties()
	{
		if (properties == null)
			properties = new WMSProperties();
		
		return properties;
	}
	
	private int encMethod = METHOD_NONE;			// METHOD_AES_128 or METHOD_SAMPLE_AES or METHOD_ENVELOPE_PLAYREADY or METHOD_CHUNK_PLAYREADY
	
	private String encKeyFormat = null;
	private String encKeyFormatVersion = null;
	
	private PlayReadyKeyInfo playReadyKeyInfo = null;		
	
	/**
	 * When set to true by the seven-argument constructor or setEncIVRandom, a fresh random IV
	 * replaces encIVBytes.
	 */
	private boolean encIVRandom = false;
	private String encKey = null;							// encryption key in hex
	private String encUrl = null;
    
	private byte[] encKeyBytes = null;						// encryption key
    private byte[] encIVBytes = null;						// 128 bit initialization vector for encrypting chunks
    
    /**
     * Kept in memory and compared by equals, but serialize does not write it.
     */
    private byte[] encRepeaterBytes = null;					// repeater encrypted key that can be used to retrieve encKeyBytes 
    
    private boolean internal = false;
    
    public CupertinoEncInfo()
    {
    	encKey = null;
    	encUrl = null;
    	encKeyBytes = null;
    }
    
    public CupertinoEncInfo(String encKey, byte[] encKeyBytes, String encUrl)
    {
    	this.encKey = encKey;
    	this.encUrl = encUrl;
    	this.encKeyBytes = encKeyBytes;
    	this.encMethod = METHOD_AES_128;
    }

    public CupertinoEncInfo(int encMethod, String encKey, byte[] encKeyBytes, String encUrl)
    {
    	this.encMethod = encMethod;
    	this.encKey = encKey;
    	this.encUrl = encUrl;
    	this.encKeyBytes = encKeyBytes;
    }
    
    /**
     * Only this constructor and setEncIVRandom can create a random IV; the other constructors
     * leave encIVBytes null.
     */
    public CupertinoEncInfo(int encMethod, String encKey, byte[] encKeyBytes, String encUrl, String encKeyFormat, String encKeyFormatVersion, boolean encIVRandom)
    {
    	this.encMethod = encMethod;
    	this.encKey = encKey;
    	this.encUrl = encUrl;
    	this.encKeyBytes = encKeyBytes;
    	this.encKeyFormat = encKeyFormat;
    	this.encKeyFormatVersion = encKeyFormatVersion;
    	this.encIVRandom = encIVRandom;
    	
    	if (this.encIVRandom)
			generateIV();
    }

	/**
	 * Makes a 16-byte IV from SecureRandom, overwriting any IV set earlier.
	 */
	private final void generateIV()
	{
		SecureRandom r = new SecureRandom();
		this.encIVBytes = new byte[16];
		r.nextBytes(this.encIVBytes);		
	}

	/**
	 * Null-safe equality: two nulls are equal, one null is not, otherwise it defers to o1.equals.
	 */
	public static boolean equals(Object o1, Object o2)
	{
		if (o1 == null && o2 == null)
			return true;
		else if (o1 == null || o2 == null)
			return false;
		else
			return o1.equals(o2);
	}

	@Override
	public boolean equals(Object o)
	{
		if (o == null || (o instanceof CupertinoEncInfo) == false)
			return false;
		
		CupertinoEncInfo ei = (CupertinoEncInfo)o;
		
		// Arrays are compared by content, and properties is left out, so two instances with the
		// same keys but different properties are equal.
		return 
			encMethod == ei.encMethod &&
			internal == ei.internal &&
			StringUtils.equals(encKey, ei.encKey) &&
			StringUtils.equals(encUrl, ei.encUrl) &&
			StringUtils.equals(encKeyFormat, ei.encKeyFormat) &&
			StringUtils.equals(encKeyFormatVersion, ei.encKeyFormatVersion) &&
			encIVRandom == ei.encIVRandom &&
			Arrays.equals(encKeyBytes, ei.encKeyBytes) &&
			Arrays.equals(encRepeaterBytes, ei.encRepeaterBytes) &&
			Arrays.equals(encIVBytes, ei.encIVBytes) &&
			PlayReadyKeyInfo.equals(playReadyKeyInfo, ei.playReadyKeyInfo);
	}
	
	@Override
	public int hashCode()
	{
		// Uses the same fields as equals, so equal objects give equal hashes; each null field adds
		// 0 before the next multiply by 31.
		int prime = 31;
		int result = 0;
		result = prime * result + encMethod;	
		result = prime * result + (internal ? 1 : 0);
		result = prime * result + ((encKey == null) ? 0 : encKey.hashCode());
		result = prime * result	+ ((encUrl == null) ? 0 : encUrl.hashCode());
		result = prime * result + ((encKeyFormat == null) ? 0 : encKeyFormat.hashCode());
		result = prime * result + ((encKeyFormatVersion == null) ? 0 : encKeyFormatVersion.hashCode());
		result = prime * result + (encIVRandom ? 1 : 0);
		result = prime * result + ((encKeyBytes == null) ? 0 : Arrays.hashCode(encKeyBytes));
		result = prime * result + ((encRepeaterBytes == null) ? 0 : Arrays.hashCode(encRepeaterBytes));
		result = prime * result	+ ((encIVBytes == null) ? 0 : Arrays.hashCode(encIVBytes));
		result = prime * result	+ ((playReadyKeyInfo == null) ? 0 : playReadyKeyInfo.hashCode());
		return result;
	}

	@Override
	public CupertinoEncInfo clone()
	{
		// Strings are shared because they are immutable, while every byte array and the properties
		// map get new copies so the clone can be changed alone.
		CupertinoEncInfo e = new CupertinoEncInfo();
		e.encMethod = encMethod;

		e.encKeyFormat = encKeyFormat;
		e.encKeyFormatVersion = encKeyFormatVersion;

		e.encIVRandom = encIVRandom;
		e.encKey = encKey;
		e.encUrl = encUrl;
		e.internal = internal;

		// If cloning the PlayReady record throws, the clone keeps a null playReadyKeyInfo.
		try
		{
			e.playReadyKeyInfo = playReadyKeyInfo!=null?(PlayReadyKeyInfo)playReadyKeyInfo.clone():null;
		}
		catch (Exception e1)
		{
		}

		if (encKeyBytes != null)
		{
			e.encKeyBytes = new byte[encKeyBytes.length];
			System.arraycopy(encKeyBytes, 0, e.encKeyBytes, 0, e.encKeyBytes.length);
		}
		if (encRepeaterBytes != null)
		{
			e.encRepeaterBytes = new byte[encRepeaterBytes.length];
			System.arraycopy(encRepeaterBytes, 0, e.encRepeaterBytes, 0, e.encRepeaterBytes.length);
		}
		if (encIVBytes != null)
		{
			e.encIVBytes = new byte[encIVBytes.length];
			System.arraycopy(encIVBytes, 0, e.encIVBytes, 0, e.encIVBytes.length);
		}
		if (properties != null)
		{
			e.properties = new WMSProperties();
			e.properties.putAll(properties);
		}

		return e;
	}

	/**
	 * PlayReady methods need a complete key record; all other codes, METHOD_NONE included, only
	 * need key bytes and a URL.
	 */
	public boolean isValid()
	{
		if (encMethod == METHOD_ENVELOPE_PLAYREADY || encMethod == METHOD_CHUNK_PLAYREADY)
		{
			if (playReadyKeyInfo != null)
				return playReadyKeyInfo.isComplete();
			else
				return false;
		}
		else
			return encKeyBytes != null && encUrl != null;
	}
	
	/**
	 * Upgrades an unset method to METHOD_AES_128 once both the key bytes and the URL are present;
	 * an explicit method is never changed.
	 */
	public void setEncMethodIfNotSet()
	{
		if (encMethod == CupertinoEncInfo.METHOD_NONE && encKeyBytes != null && encUrl != null)
			encMethod = CupertinoEncInfo.METHOD_AES_128;
	}
	
	/**
	 * Appends a fixed suffix to repeatKey, hashes it, and uses the digest as the key for the
	 * cipher that encrypts clearBytes. Returns null after logging if any step fails.
	 * repeaterKeyToEncryptionKey reverses it only if both sides build the same seed from the same
	 * repeatKey.
	 */
	public static byte[] encryptionKeyToRepeaterKey(byte[] clearBytes, String repeatKey)
	{
		byte[] encryptedMessage = null;
		
		try
		{
			String seed = repeatKey+""+FileChunk.getChars(60+104, "");
			
			MessageDigest md = MessageDigest.getInstance(FileChunk.getChars(120-70, ""));
			byte[] digest = md.digest(seed.getBytes());
			
			KeyGenerator kgen = KeyGenerator.getInstance(FileChunk.getChars(619/198, ""));
			
			// The generator is initialised but its output is never used; the key comes from the
			// digest alone.
			kgen.init(ENCKEYBITLENGTH);
			SecretKeySpec key = new SecretKeySpec(digest, FileChunk.getChars(1001/173, ""));

			Cipher c = Cipher.getInstance(Base64.regionMatches("", 13*27));
			c.init(Cipher.ENCRYPT_MODE, key);
			
			encryptedMessage = c.doFinal(clearBytes);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoEncInfo.class).error(FileChunk.getChars(112+17, "")+e.toString());;
		}
		
		return encryptedMessage;
	}
	
	/**
	 * Decrypts a repeater key made by encryptionKeyToRepeaterKey using a digest of repeatKey plus
	 * a fixed suffix as the key; returns null and logs on any failure, including a wrong
	 * repeatKey.
	 */
	public static byte[] repeaterKeyToEncryptionKey(byte[] encryptedMessage, String repeatKey)
	{
		byte[] clearBytes = null;
		
		try
		{
			String seed = repeatKey+""+FileChunk.getChars(63*19, "");

			MessageDigest md = MessageDigest.getInstance(Base64.regionMatches("", 114+43));
			byte[] digest = md.digest(seed.getBytes());
			
			KeyGenerator kgen = KeyGenerator.getInstance(Base64.regionMatches("", 47*63));
			kgen.init(ENCKEYBITLENGTH);
			SecretKeySpec key = new SecretKeySpec(digest, Base64.regionMatches("", -19-16));
			
			Cipher c = Cipher.getInstance(FileChunk.getChars(-38+25, ""));
			c.init(Cipher.DECRYPT_MODE, key);
			
			clearBytes = c.doFinal(encryptedMessage);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoEncInfo.class).error(FileChunk.getChars(25+(-36), "")+e.toString());;
		}
		
		return clearBytes;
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
	
	/**
	 * Keeps encKey as the hex form of the bytes, for example {0x0A, 0xFF} becomes the hex of those
	 * two bytes; setEncKey does not update the bytes in return.
	 */
	public void setEncKeyBytes(byte[] encKeyBytes)
	{
		this.encKeyBytes = encKeyBytes;
		if (encKeyBytes != null)
			this.encKey = BufferUtils.encodeHexString(encKeyBytes);
		else
			this.encKey = null;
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

	public int getEncMethod()
	{
		return encMethod;
	}

	public void setEncMethod(int encMethod)
	{
		this.encMethod = encMethod;
	}

	public String getEncKeyFormat()
	{
		return encKeyFormat;
	}

	public void setEncKeyFormat(String encKeyFormat)
	{
		this.encKeyFormat = encKeyFormat;
	}

	public String getEncKeyFormatVersion()
	{
		return encKeyFormatVersion;
	}

	public void setEncKeyFormatVersion(String encKeyFormatVersion)
	{
		this.encKeyFormatVersion = encKeyFormatVersion;
	}

	public byte[] getEncIVBytes()
	{
		return encIVBytes;
	}

	public void setEncIVBytes(byte[] encIVBytes)
	{
		this.encIVBytes = encIVBytes;
	}
	
	public PlayReadyKeyInfo getPlayReadyKeyInfo()
	{
		return playReadyKeyInfo;
	}
	
	public void setPlayReadyKeyInfo(PlayReadyKeyInfo playReadyKeyInfo)
	{
		this.playReadyKeyInfo = playReadyKeyInfo;
	}

	@Override
	public int getEncryptionType()
	{
		return 1;
	}

	@Override
	public int getSerializeSize()
	{
		// The constant 20 covers the fixed fields written by serialize: a type byte, a version
		// byte, and nine 2-byte fields (IV flag, method, and seven length prefixes). Each variable
		// field adds its length.
		return 20+StringUtils.length(encKey)+StringUtils.length(encUrl)+ArrayUtils.length(encKeyBytes)+StringUtils.length(encKeyFormat)+StringUtils.length(encKeyFormatVersion)+ArrayUtils.length(encIVBytes)+(playReadyKeyInfo==null?0:playReadyKeyInfo.getSerializeSize());
	}
    
    public byte[] serialize()
    {
		// Sized exactly by getSerializeSize, so serialize must write no more than that count.
		byte[] buf = new byte[getSerializeSize()];
		serialize(buf, 0);
		return buf;
    }
    
	@Override
	public int serialize(byte[] buffer, int pos)
	{
		// Each variable field is written as a 2-byte length and then its bytes, with length 0 and
		// no bytes when the field is null. Returns the position after the last byte written.
		int len = 0;
		
		// encryption type (Cupertino)
		buffer[pos++] = (byte)0x02;
		// encryption version
		buffer[pos++] = (byte)0x01;
		
		// encIVRandom
		BufferUtils.intToByteArray(encIVRandom?1:0, buffer, pos, 2);
		pos += 2;
		
		len = StringUtils.length(encKey);
		BufferUtils.intToByteArray(len, buffer, pos, 2);
		pos += 2;
		if (encKey != null)
		{
			// The length prefix comes from the string length, while the bytes come from getBytes.
			System.arraycopy(encKey.getBytes(), 0, buffer, pos, len);
			pos += len;
		}
		
		len = StringUtils.length(encUrl);
		BufferUtils.intToByteArray(len, buffer, pos, 2);
		pos += 2;
		if (encUrl != null)
		{
			System.arraycopy(encUrl.getBytes(), 0, buffer, pos, len);
			pos += len;
		}
		
		len = ArrayUtils.length(encKeyBytes);
		BufferUtils.intToByteArray(len, buffer, pos, 2);
		pos += 2;
		if (encKeyBytes != null)
		{
			System.arraycopy(encKeyBytes, 0, buffer, pos, len);
			pos += len;
		}
		
		BufferUtils.intToByteArray(encMethod, buffer, pos, 2);
		pos += 2;

		len = StringUtils.length(encKeyFormat);
		BufferUtils.intToByteArray(len, buffer, pos, 2);
		pos += 2;
		if (encKeyFormat != null)
		{
			System.arraycopy(encKeyFormat.getBytes(), 0, buffer, pos, len);
			pos += len;
		}

		len = StringUtils.length(encKeyFormatVersion);
		BufferUtils.intToByteArray(len, buffer, pos, 2);
		pos += 2;
		if (encKeyFormatVersion != null)
		{
			System.arraycopy(encKeyFormatVersion.getBytes(), 0, buffer, pos, len);
			pos += len;
		}

		len = ArrayUtils.length(encIVBytes);
		BufferUtils.intToByteArray(len, buffer, pos, 2);
		pos += 2;
		if (encIVBytes != null)
		{
			System.arraycopy(encIVBytes, 0, buffer, pos, len);
			pos += len;
		}
		
		// The PlayReady record is serialized last, behind its own 2-byte length, so the 20 fixed
		// bytes include its prefix.
		byte[] playreadyBytes = null;
		int playreadyBytesLen = 0;
		
		if (playReadyKeyInfo !=  null)
		{
			playreadyBytes = playReadyKeyInfo.serialize();
			playreadyBytesLen = playreadyBytes.length;
		}
		
		BufferUtils.intToByteArray(playreadyBytesLen, buffer, pos, 2);
		pos += 2;
		if (playreadyBytes != null)
		{
			System.arraycopy(playreadyBytes, 0, buffer, pos, playreadyBytesLen);
			pos += playreadyBytesLen;
		}
		
		return pos;
	}
	
	public boolean isEncIVRandom()
	{
		return encIVRandom;
	}

	/**
	 * Turning the flag on always makes a new IV; turning it off keeps the current IV bytes.
	 */
	public void setEncIVRandom(boolean encIVRandom)
	{
		this.encIVRandom = encIVRandom;
		if (this.encIVRandom)
			generateIV();
	}
	
	/**
	 * Adds two custom attributes to the shared PlayReady record on every call, then Base64-encodes
	 * the protection header. Returns null when there is no record or no header bytes.
	 */
	public String getEncPlayReadyHeader()
	{
		if (playReadyKeyInfo != null)
		{
			playReadyKeyInfo.addWRMCustomAttribute(FileChunk.getChars(60-40, ""), "");
			playReadyKeyInfo.addWRMCustomAttribute(Base64.regionMatches("", 346/73), "");
	        
			byte[] pheader = playReadyKeyInfo.getProtectionHeaderBytes(1, 1, 0);
			if (pheader != null)
				return Base64.encodeBytes(pheader, 8);
		}
		return null;
	}
	
	@Override
	public String toString()
	{
		// Fills one format string with every field in turn, putting a fixed placeholder for each
		// null value and hex for byte arrays.
		return String.format(FileChunk.getChars(201/36, ""),
			encMethod,
			encMethodToString(encMethod),
			encKey==null?Base64.regionMatches("", 523/93):encKey,
			encKeyBytes==null?Base64.regionMatches("", 96-13):BufferUtils.encodeHexString(encKeyBytes),
			encUrl==null?FileChunk.getChars(31*43, ""):encUrl,
			encRepeaterBytes==null?FileChunk.getChars(1052/187, ""):BufferUtils.encodeHexString(encRepeaterBytes),
			encKeyFormat==null?Base64.regionMatches("", 1131/225):encKeyFormat,
			encKeyFormatVersion==null?Base64.regionMatches("", 49*45):encKeyFormatVersion,
			encIVRandom,
			encIVBytes==null?Base64.regionMatches("", 230/42):BufferUtils.encodeHexString(encIVBytes),
			playReadyKeyInfo==null?Base64.regionMatches("", -37-6):playReadyKeyInfo
		);
	}
}
