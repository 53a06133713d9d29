/*
 * Holds one content key's DRM parameters (key id, seed, content key, checksum, license URL,
 * algorithm, IV length, header namespace and version, DSID and custom attributes) and turns them
 * into several text and byte forms. getWRMHeaderStr assembles a header string from those fields.
 * getProtectionHeaderBytes encodes that string into a length-prefixed record with optional
 * padding, and getProtectionEnvelopeBytes wraps that record together with custom data and an
 * optional customer key. serialize writes a separate compact binary form whose size
 * getSerializeSize predicts. The custom attributes live in a map guarded by its own lock, while
 * every other field is plain mutable state with no synchronization.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.io.FileChunk;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class PlayReadyKeyInfo implements IDvrEncryptionInfo
{
	public static final String KEYPARAMPREFIX_SMOOTHSTREAMING = "";
	public static final String WRMHEADER_XMLNS = "";
	public static final String WRMHEADER_VERSION = "";
	/**
	 * Algorithm ids are turned into header text by PlayReadyUtils.algorithmIdToString, and NONE
	 * makes isComplete return false.
	 */
	public static final int ALGORITHMID_NONE = 0;
	public static final int ALGORITHMID_CTR = 1;
	public static final int ALGORITHMID_CBC = 2;
	
	/**
	 * A new object starts with CTR and a 16-byte IV length until the setters change them.
	 */
	private int algorithmId = ALGORITHMID_CTR;
	private byte[] keyId = null;
	private byte[] seed = null;
	private byte[] contentKey = null;
	private byte[] checksum = null;
	private String licenseURL = null;
	private int ivLen = 16;
	/**
	 * Guarded by synchronizing on the map itself in the add and get methods, and written into the
	 * header only when it is non-empty.
	 */
	private Map<String, String> wrmCustomAttributes = new HashMap<String, String>();
	private String wrmCustomAttributeXMLNS = "";

	private String wrmHeaderXMLNS = FileChunk.getChars(12, "");	// the header xmlns
	private String wrmHeaderVersion = Base64.regionMatches("", 10);	// the header version

	private String wrmDSID = null;
	
	/**
	 * Null-tolerant equality: two nulls are equal, a single null is not, and otherwise the result
	 * comes from o1.equals.
	 */
	public static boolean equals(Object o1, Object o2)
	{
		if(o1 == null && o2 == null)
			return true;
		else if(o1 == null || o2 == null)
			return false;
		else
			return o1.equals(o2);
	}
	
	@Override
	public boolean equals(Object other)
	{
		if (other == null || !(other instanceof PlayReadyKeyInfo))
		{
			return false;
		}
		PlayReadyKeyInfo s = (PlayReadyKeyInfo) other;
		// Compares scalar fields directly, strings null-safely and byte arrays by content. The
		// custom-attribute map is not compared, which matches hashCode, so two objects that differ
		// only in attributes are equal.
		return this.algorithmId == s.algorithmId &&
			   this.ivLen == s.ivLen &&
				StringUtils.equals(this.licenseURL, s.licenseURL) &&
				StringUtils.equals(this.wrmCustomAttributeXMLNS,s.wrmCustomAttributeXMLNS) &&
				StringUtils.equals(this.wrmHeaderXMLNS, s.wrmHeaderXMLNS) &&
				StringUtils.equals(this.wrmHeaderVersion, s.wrmHeaderVersion) &&
				StringUtils.equals(this.wrmDSID, s.wrmDSID) &&
			Arrays.equals(this.keyId, s.keyId) && Arrays.equals(this.seed, s.seed) &&
			Arrays.equals(this.contentKey, s.contentKey) && Arrays.equals(this.checksum, s.checksum);
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		// Uses the same field set as equals, folded with the usual 31 multiplier, and a null field
		// contributes 0.
		int result = 0;
		result = prime * result + algorithmId;
		result = prime * result + ivLen;
		result = prime * result + ((licenseURL == null) ? 0 : licenseURL.hashCode());
		result = prime * result + ((wrmCustomAttributeXMLNS == null) ? 0 : wrmCustomAttributeXMLNS.hashCode());
		result = prime * result + ((wrmHeaderXMLNS == null) ? 0 : wrmHeaderXMLNS.hashCode());
		result = prime * result + ((wrmHeaderVersion == null) ? 0 : wrmHeaderVersion.hashCode());
		result = prime * result + ((wrmDSID == null) ? 0 : wrmDSID.hashCode());
		result = prime * result + ((keyId == null) ? 0 : Arrays.hashCode(keyId));
		result = prime * result + ((seed == null) ? 0 : Arrays.hashCode(seed));
		result = prime * result + ((contentKey == null) ? 0 : Arrays.hashCode(contentKey));
		result = prime * result + ((checksum == null) ? 0 : Arrays.hashCode(checksum));
		return result;
	}

	@Override
	public String toString()
	{
		// Lists the key id, the content key and the checksum each as hex and Base64, then the
		// license URL, the algorithm id and the seed as hex; a null array gets fixed text instead
		// of throwing.
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.regionMatches("", 45));
		sb.append(FileChunk.getChars(171, "") + getKeyIdAsString() + Base64.regionMatches("", 21));
		sb.append(Base64.regionMatches("", 5) + (contentKey == null ? FileChunk.getChars(60, "") : BufferUtils.encodeHexString(contentKey)) + Base64.regionMatches("", 4) );
		sb.append(FileChunk.getChars(-33, "") + (contentKey == null ? Base64.regionMatches("", -9) : Base64.encodeBytes(contentKey)) + Base64.regionMatches("", 3) );
		sb.append(FileChunk.getChars(48, "") + (checksum == null ? Base64.regionMatches("", 5) : BufferUtils.encodeHexString(checksum)) + Base64.regionMatches("", 1505) );
		sb.append( Base64.regionMatches("", 171) + (checksum == null ? FileChunk.getChars(425, "") : Base64.encodeBytes(checksum)) + Base64.regionMatches("", 1071) );
		sb.append(Base64.regionMatches("", -93) + licenseURL + Base64.regionMatches("", 6) );
		sb.append(FileChunk.getChars(-13, "") + algorithmId + Base64.regionMatches("", 6) );
		sb.append(Base64.regionMatches("", -26) + (seed == null ? FileChunk.getChars(-60, "") : BufferUtils.encodeHexString(seed)) + ""  );
		sb.append("");
		
		return sb.toString();
	}

	public boolean isComplete()
	{
		// Key id and seed are not required; only the content key, checksum, license URL and an
		// algorithm other than NONE are checked.
		return contentKey != null
				&& algorithmId != ALGORITHMID_NONE
				&& checksum != null
				&& licenseURL != null;
	}
	
	/**
	 * Gives the uppercase hex of the key id, or an empty string for null. A 16-byte id yields 32
	 * hex characters, which are re-split into groups of 8, 4, 4, 4 and 12; any other length is
	 * returned unsplit.
	 */
	public static String getKeyIdAsString(byte[] keyId)
	{
		String keyIdStr = keyId == null ? "" : BufferUtils.encodeHexString(keyId).toUpperCase();
		if (keyIdStr.length() == 32)
		{
			keyIdStr = keyIdStr.substring(0, 8) + "" + keyIdStr.substring(8, 12) + ""
					+ keyIdStr.substring(12, 16) + ""+ keyIdStr.substring(16, 20) + ""
					+ keyIdStr.substring(20);
		}
		return keyIdStr;
	}

	public String getKeyIdAsString()
	{
		// Same formatting as the static overload, applied to this object's key id.
		String keyIdStr = keyId == null ? "" : BufferUtils.encodeHexString(keyId).toUpperCase();
		if (keyIdStr.length() == 32)
		{
			// put into the standard format
			keyIdStr = keyIdStr.substring(0, 8) + "" + keyIdStr.substring(8, 12) + ""
					+ keyIdStr.substring(12, 16) + ""+ keyIdStr.substring(16, 20) + ""
					+ keyIdStr.substring(20);
		}
		return keyIdStr;
	}
	
	public byte[] getKeyId()
	{
		return keyId;
	}

	public void setKeyId(byte[] keyId)
	{
		this.keyId = keyId;
	}

	public byte[] getSeed()
	{
		return seed;
	}

	public void setSeed(byte[] seed)
	{
		this.seed = seed;
	}

	public byte[] getContentKey()
	{
		return contentKey;
	}

	public void setContentKey(byte[] contentKey)
	{
		this.contentKey = contentKey;
	}

	public byte[] getChecksum()
	{
		return checksum;
	}

	public void setChecksum(byte[] checksum)
	{
		this.checksum = checksum;
	}

	public String getLicenseURL()
	{
		return licenseURL;
	}

	public void setLicenseURL(String licenseURL)
	{
		this.licenseURL = licenseURL;
	}

	public String getWRMHeaderStr()
	{
		// A null checksum or license URL becomes an empty string, so the header is still built.
		String csStr = checksum == null ? "" : Base64.encodeBytes(checksum);
		String liStr = licenseURL == null ? "" : licenseURL;
		// Key length defaults to 16 when no key id is set; otherwise it is the real array length.
		int keyIdLen = keyId == null ? 16 : keyId.length;
		String keyIdStr = "";
		if (keyId != null)
		{
			// Works on a copy, so the stored key id is left unchanged.
			byte[] remappedKeyId = new byte[keyId.length];
			System.arraycopy(keyId, 0, remappedKeyId, 0, keyId.length);
			// Only 16-byte ids are reordered: bytes 0-3 are reversed, bytes 4-5 and 6-7 are
			// swapped, and the rest are kept. For example 00 01 02 03 04 05 06 07 08.. becomes 03
			// 02 01 00 05 04 07 06 08.. before Base64 encoding.
			if (keyId.length == 16)
			{
				remappedKeyId[0] = keyId[3];
				remappedKeyId[1] = keyId[2];
				remappedKeyId[2] = keyId[1];
				remappedKeyId[3] = keyId[0];
				
				remappedKeyId[4] = keyId[5];
				remappedKeyId[5] = keyId[4];

				remappedKeyId[6] = keyId[7];
				remappedKeyId[7] = keyId[6];
			}
			keyIdStr = Base64.encodeBytes(remappedKeyId);
		}
		
		String wrmCustomAttrStr = "";
		// The custom-attribute section is added only when at least one attribute exists. Entries
		// follow HashMap iteration order, which is not guaranteed to be stable.
		if (wrmCustomAttributes.size() > 0)
		{
			wrmCustomAttrStr = FileChunk.getChars(6, "") + this.wrmCustomAttributeXMLNS + Base64.regionMatches("", 17);
			for (String cattrKey : wrmCustomAttributes.keySet())
			{
				String val = wrmCustomAttributes.get(cattrKey);
				wrmCustomAttrStr += "" + cattrKey + "" + val + Base64.regionMatches("", -18) + cattrKey + "";
			}
			wrmCustomAttrStr  += Base64.regionMatches("", 4);
		}
		
		String dsidStr = "";
		// The DSID section appears only when a DSID is set.
		if (this.wrmDSID != null)
			dsidStr = Base64.regionMatches("", 140) + this.wrmDSID + Base64.regionMatches("", 943);
		
		// Joins namespace, version, key length, algorithm name, Base64 key id, license URL, DSID,
		// custom attributes and Base64 checksum, in that order.
		return Base64.regionMatches("", 6) + wrmHeaderXMLNS + Base64.regionMatches("", 6) + wrmHeaderVersion + FileChunk.getChars(705, "") + keyIdLen + Base64.regionMatches("", 6) + PlayReadyUtils.algorithmIdToString(algorithmId)  + Base64.regionMatches("", -20) +  keyIdStr + FileChunk.getChars(-1, "") + liStr + Base64.regionMatches("", 5) + dsidStr + wrmCustomAttrStr + FileChunk.getChars(73, "") + csStr + Base64.regionMatches("", 343) ;
	}
	
	public byte[] getProtectionEnvelopeBytes(String customData)
	{
		// A null customerKey leaves the 24-byte key slot zero-filled.
		return getProtectionEnvelopeBytes(customData, null);
	}

	public byte[] getProtectionEnvelopeBytes(String customData, byte[] customerKey)
	{
		byte[] protectionEnvelopeBytes = null;
		try
		{
			// The header record is built with a 40-byte padding area, so its length is 54 bytes
			// plus the trimmed header-string length.
			byte[] protectionHeader = getProtectionHeaderBytes(40);
			byte[] customDataBytes = customData.getBytes(Base64.regionMatches("", 124));
			
			// The first two encoded bytes of customData are dropped and are not counted.
			int customDataLen = customDataBytes.length - 2;
			// The 50 fixed bytes are 4 marker, 4+4 length fields, 2+2+4 entry fields, a 24-byte
			// key slot, 2 for the custom-data length and 4 for the header length. For example, 8
			// custom-data bytes with a 300-byte header give 358.
			int piffKeyLen = 50 + customDataLen + protectionHeader.length;
			int pos = 0;
			protectionEnvelopeBytes = new byte[piffKeyLen];
			
			protectionEnvelopeBytes[pos++] = 'P';
			protectionEnvelopeBytes[pos++] = 'R';
			protectionEnvelopeBytes[pos++] = 'E';
			// After the four marker bytes come two 4-byte fields, and both are written with the
			// full envelope length piffKeyLen.
			protectionEnvelopeBytes[pos++] = (byte)0x07;
			
			// 4 byte total protection data length
			BufferUtils.intToByteArray(piffKeyLen, protectionEnvelopeBytes, pos, 4, true);
			pos += 4;
			
			// 4 byte protection data length
			BufferUtils.intToByteArray(piffKeyLen, protectionEnvelopeBytes, pos, 4, true);
			pos += 4;
			
			// 2 byte keyLen
			BufferUtils.intToByteArray(2, protectionEnvelopeBytes, pos, 2, true);
			pos += 2;
			
			// 2 byte entryCount
			BufferUtils.intToByteArray(1, protectionEnvelopeBytes, pos, 2, true);
			pos += 2;
			
			// extra generic 4-byte entry
			BufferUtils.intToByteArray(2, protectionEnvelopeBytes, pos, 4, true);
			pos += 4;
			
			// The customer key slot is 24 bytes wide whatever the key. The key is written
			// byte-reversed from the slot's start, and any unused tail stays zero.
			int ckLen = 24;
			if (customerKey != null)
			{
				// copy the reversed array of bytes into the envelope
				for(int i = 0; i <customerKey.length; i++)
					protectionEnvelopeBytes[pos + i] = customerKey[customerKey.length - i - 1];
			}
			pos += ckLen;
			
			// the length of the custom data, doesn't include the first 2 bytes of the customDataBytes
			BufferUtils.intToByteArray(customDataLen, protectionEnvelopeBytes, pos, 2, true);
			pos += 2;
			
			// the length of the protectionHeader after the preamble
			BufferUtils.intToByteArray(protectionHeader.length, protectionEnvelopeBytes, pos, 4, true);
			pos += 4;
			
			// custom data, with the bytes of each pair swapped
			for (int i = 0; i < customDataLen/2; i++)
			{
				// The source index starts at 2 to skip the dropped bytes, and each pair is written
				// swapped. With an odd customDataLen the final byte stays zero.
				int j=2;
				protectionEnvelopeBytes[pos + (i << 1) + 0] = customDataBytes[j + (i << 1) + 1];
				protectionEnvelopeBytes[pos + (i << 1) + 1] = customDataBytes[j + (i << 1) + 0];
			}
			pos += customDataLen;
			
			// now protection header
			System.arraycopy(protectionHeader, 0, protectionEnvelopeBytes, pos,  protectionHeader.length);
			pos += protectionHeader.length;
			
		}
		catch (Exception e)
		{
			// Any failure, including a null customData or a null header record, is logged. The
			// method then returns whatever array exists at that point, which is null if allocation
			// had not happened yet.
			WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).error(FileChunk.getChars(6, "") + e.toString());
		}
		return protectionEnvelopeBytes;		
	}

	public byte[] getProtectionHeaderBytes()
	{
		// Defaults to record type 2, version 1 and a 10240-byte padding area.
		return getProtectionHeaderBytes( 2, 1, 10240);		
	}

	public byte[] getProtectionHeaderBytes(int bufferSize)
	{
		return getProtectionHeaderBytes( 2, 1, bufferSize);
	}

	public byte[] getProtectionHeaderBytes(int recordType, int recordVersion,      int bufferSize) 
	{
		byte[] hdrBytes = null;
		try
		{
			// wrmHdrLen drops the first two encoded bytes, as the envelope does with its custom
			// data.
			byte[] wrmHeaderStr = getWRMHeaderStr().getBytes(FileChunk.getChars(204, ""));
			int wrmHdrLen = wrmHeaderStr.length - 2;
			// Size is 4 for the length, 4 for type and version, 2 for the header length, the
			// trimmed header, and, when bufferSize > 0, a 4-byte padding record plus bufferSize
			// zero bytes. For example, a 1000-byte header with bufferSize 40 gives 10 + 1000 + 44
			// = 1054; a non-positive bufferSize adds nothing.
			hdrBytes = new byte[10 + wrmHdrLen + (bufferSize > 0 ? 4 + bufferSize : 0)];
			
			int pos = 0;

			// total length of the header record
			BufferUtils.intToByteArray(hdrBytes.length, hdrBytes, pos, 4, true);
			pos += 4;
			
			// Type and version each take one byte followed by a zero byte, so only their low 8
			// bits are kept.
			hdrBytes[pos++] = (byte)recordType;
			hdrBytes[pos++] = (byte)0;
			hdrBytes[pos++] = (byte)recordVersion;
			hdrBytes[pos++] = (byte)0;
			
			// This 2-byte field holds the trimmed header length, while the total written first
			// already counts the padding area.
			BufferUtils.intToByteArray(wrmHdrLen, hdrBytes, pos, 2, true);
			pos += 2;

			for (int i = 0; i < wrmHdrLen/2; i++)
			{
				int j=2; // skip the first 2 bytes of the encoded header
				// The bytes of each pair are swapped, and an odd wrmHdrLen leaves the last byte
				// zero.
				hdrBytes[pos + (i << 1) + 0] = wrmHeaderStr[j + (i << 1) + 1];
				hdrBytes[pos + (i << 1) + 1] = wrmHeaderStr[j + (i << 1) + 0];
			}
			
			pos += wrmHdrLen;

			if (bufferSize > 0)
			{
				// padding is not included in the protection header length, but is in the overall structure
				hdrBytes[pos++] = 0x003; // Padding
				hdrBytes[pos++] = 0x000;
				// Only the low 16 bits of bufferSize fit here; the padding bytes that follow are
				// left zero.
				hdrBytes[pos++] = (byte)(bufferSize & 0xFF); // low byte
				hdrBytes[pos++] = (byte)((bufferSize >> 8) & 0xFF); // high byte
			}
		}
		catch (Exception e)
		{
			// On failure the error is logged and either null or a partly filled array is returned.
			WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).error(Base64.regionMatches("", -80) + e.toString());
		}
		
		return hdrBytes;
	}
	
	public int getIvLen()
	{
		return ivLen;
	}

	public void setIvLen(int ivLen)
	{
		this.ivLen = ivLen;
	}

	public int getAlgorithmId()
	{
		return algorithmId;
	}

	public void setAlgorithmId(int algorithmId)
	{
		this.algorithmId = algorithmId;
	}

	public int getEncryptionType()
	{
		// Returns a fixed value regardless of algorithmId.
		return 2;
	}
	
	public int getSerializeSize()
	{
		// The 20 fixed bytes are 2 leading bytes, 4 for algorithmId, 4 for ivLen and five 2-byte
		// length prefixes. For example, a 16-byte key id and content key, an 8-byte checksum, no
		// seed and a 30-character URL give 20+16+16+8+30 = 90.
		return 5 * 4 + ArrayUtils.length(keyId) + ArrayUtils.length(seed) + ArrayUtils.length(contentKey) + ArrayUtils.length(checksum) + StringUtils.length(licenseURL);
	}
	
	public byte[] serialize()
	{
		byte[] b = new byte[this.getSerializeSize()];
		this.serialize(b, 0);
		return b;
	}
	
	/**
	 * Writes into b from offset and returns the offset just past the last byte, not the byte
	 * count, so b must have getSerializeSize() bytes free there. Header namespace, version, DSID
	 * and custom attributes are not written.
	 */
	public int serialize(byte[] b, int offset)
	{
		int i = 0;
		// Two fixed leading bytes precede the fields.
		b[offset++] = 1;
		b[offset++] = 2;
		
		BufferUtils.intToByteArray(this.algorithmId, b, offset, 4);
		offset += 4;
		BufferUtils.intToByteArray(this.ivLen, b, offset, 4);
		offset += 4;
		
		// Each array and the URL get a 2-byte length prefix, and a null field writes only its
		// prefix.
		int len = ArrayUtils.length(this.keyId);
		BufferUtils.intToByteArray(len, b, offset, 2);
		offset += 2;
		if (this.keyId != null)
		{
			System.arraycopy(this.keyId, 0, b, offset, len);
			offset += len;
		}
		
		len = ArrayUtils.length(this.seed);
		BufferUtils.intToByteArray(len, b, offset, 2);
		offset += 2;
		if (this.seed != null)
		{
			System.arraycopy(this.seed, 0, b, offset, len);
			offset += len;
		}
		
		len = ArrayUtils.length(this.contentKey);
		BufferUtils.intToByteArray(len, b, offset, 2);
		offset += 2;
		if (this.contentKey != null)
		{
			System.arraycopy(this.contentKey, 0, b, offset, len);
			offset += len;
		}
		
		len = ArrayUtils.length(this.checksum);
		BufferUtils.intToByteArray(len, b, offset, 2);
		offset += 2;
		if (this.checksum != null)
		{
			System.arraycopy(this.checksum, 0, b, offset, len);
			offset += len;
		}
		
		len = StringUtils.length(this.licenseURL);
		BufferUtils.intToByteArray(len, b, offset, 2);
		offset += 2;
		if (this.licenseURL != null)
		{
			System.arraycopy(this.licenseURL.getBytes(), 0, b, offset, len);
			offset += len;
		}

		return offset;
	}

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		// Builds a new object instead of calling super.clone. Byte arrays are copied, the
		// attribute map is filled from a locked snapshot, and strings are shared.
		PlayReadyKeyInfo playReadyKeyInfo = new PlayReadyKeyInfo();
		playReadyKeyInfo.algorithmId = algorithmId;
		playReadyKeyInfo.ivLen = ivLen;
		playReadyKeyInfo.licenseURL = licenseURL;
		playReadyKeyInfo.wrmCustomAttributeXMLNS = wrmCustomAttributeXMLNS;
		playReadyKeyInfo.wrmHeaderXMLNS = wrmHeaderXMLNS;
		playReadyKeyInfo.wrmHeaderVersion = wrmHeaderVersion;
		playReadyKeyInfo.wrmDSID = wrmDSID;
		playReadyKeyInfo.addWRMCustomAttributes(getWRMCustomAttributes());
		if (keyId != null)
		{
			playReadyKeyInfo.keyId = new byte[keyId.length];
			System.arraycopy(keyId, 0, playReadyKeyInfo.keyId, 0, playReadyKeyInfo.keyId.length);
		}
		if (seed != null)
		{
			playReadyKeyInfo.seed = new byte[seed.length];
			System.arraycopy(seed, 0, playReadyKeyInfo.seed, 0, playReadyKeyInfo.seed.length);
		}
		if (contentKey != null)
		{
			playReadyKeyInfo.contentKey = new byte[contentKey.length];
			System.arraycopy(contentKey, 0, playReadyKeyInfo.contentKey, 0, playReadyKeyInfo.contentKey.length);
		}
		if (checksum != null)
		{
			playReadyKeyInfo.checksum = new byte[checksum.length];
			System.arraycopy(checksum, 0, playReadyKeyInfo.checksum, 0, playReadyKeyInfo.checksum.length);
		}
		return playReadyKeyInfo;
	}

	public String getWRMCustomAttributeXMLNS()
	{
		return wrmCustomAttributeXMLNS;
	}
	
	public void setWRMCustomAttributeXMLNS(String value)
	{
		this.wrmCustomAttributeXMLNS = value;
	}
	
	public void addWRMCustomAttribute(String key, String value)
	{
		// A repeated key replaces the earlier value.
		synchronized (wrmCustomAttributes)
		{
			wrmCustomAttributes.put(key, value);
		}
	}

	public void addWRMCustomAttributes(Map<String, String> attrs)
	{
		synchronized (wrmCustomAttributes)
		{
			wrmCustomAttributes.putAll(attrs);
		}
	}

	
	public Map<String, String> getWRMCustomAttributes()
	{
		// Returns a copy taken under the lock, so callers can iterate over or change it without
		// affecting this object.
		Map<String, String> attrs = new HashMap<String, String>();
		synchronized (wrmCustomAttributes)
		{
			attrs.putAll(wrmCustomAttributes);
		}
		return attrs;
	}
	
	public String getWRMCustomAttributes(String key)
	{
		synchronized (wrmCustomAttributes)
		{
			return wrmCustomAttributes.get(key);
		}
	}

	public String getWRMDSID()
	{
		return wrmDSID;
	}

	public void setWRMDSID(String wrmDSID)
	{
		this.wrmDSID = wrmDSID;
	}

	public String getWRMHeaderXMLNS()
	{
		return wrmHeaderXMLNS;
	}

	public void setWRMHeaderXMLNS(String wrmHeaderXMLNS)
	{
		this.wrmHeaderXMLNS = wrmHeaderXMLNS;
	}

	public String getWRMHeaderVersion()
	{
		return wrmHeaderVersion;
	}

	public void setWRMHeaderVersion(String wrmHeaderVersion)
	{
		this.wrmHeaderVersion = wrmHeaderVersion;
	}


}
