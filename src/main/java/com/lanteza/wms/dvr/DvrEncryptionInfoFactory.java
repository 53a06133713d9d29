/*
 * Rebuilds encryption info objects from the bytes stored with DVR chunks. Both overloads read one
 * layout: a version byte, a type byte, and a 2-byte flags field only when the version is 2 or
 * more. The type then selects a reader for a run of fields, most of them a 2-byte length followed
 * by that many bytes. Type 1 yields a CupertinoEncInfo, which can carry a nested PlayReady block
 * decoded by a recursive call; type 2 yields a PlayReadyKeyInfo, and unknown types or any
 * exception give null.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.nio.ByteBuffer;

public class DvrEncryptionInfoFactory
{
	private static final Class<DvrEncryptionInfoFactory> LOG_CLASS = DvrEncryptionInfoFactory.class;
	
	/**
	 * Wraps the array in a new ByteBuffer at position 0; the nested PlayReady block is decoded
	 * through this overload, so it reads only its own bytes.
	 */
	public static IDvrEncryptionInfo deserialize(byte[] encryptionBytes)
	{
		return deserialize(ByteBuffer.wrap(encryptionBytes));
	}
	
	public static IDvrEncryptionInfo deserialize(ByteBuffer buffer)
	{
		try
		{
			short type = 0;
			short flags = 0;
			byte version = buffer.get();
			type = (short) buffer.get();
			// Version 1 data has no flags field, so the next read is already the first field.
			if (version >= 2)
				flags = buffer.getShort();

			switch (type)
			{
				case 1:		// cupertino
					{
						String keyUrl = null;
						String ivUrl = null;
						String keyFormat = null;
						String keyFormatVersion = null;
						byte[] keyFormatVersionBytes = null;
						byte[] ivBytes = null;
						
						// A length of 0 or less leaves the field null and reads nothing; strings
						// are built with the platform default charset.
						int len = buffer.getShort();
						if (len > 0)
						{
							byte[] bytes = new byte[len];
							buffer.get(bytes, 0, len);
							keyUrl = new String(bytes);
						}
						
						len = buffer.getShort();
						if (len > 0)
						{
							byte[] bytes = new byte[len];
							buffer.get(bytes, 0, len);
							ivUrl = new String(bytes);
						}
						
						len = buffer.getShort();
						if (len > 0)
						{
							keyFormatVersionBytes = new byte[len];
							buffer.get(keyFormatVersionBytes, 0, len);
						}
						
						// Below version 2 the record ends after three fields: key URL, key format
						// version bytes and IV URL.
						if (version < 2)
						{
							return new CupertinoEncInfo(keyUrl, keyFormatVersionBytes, ivUrl);
						}
						
						// Only bit 0 of flags is used, as the airplay setting.
						boolean allowAirplay = (flags & 0x01) == 1;						
						short keyLength = buffer.getShort();
						
						len = buffer.getShort();
						if (len > 0)
						{
							byte[] bytes = new byte[len];
							buffer.get(bytes, 0, len);
							keyFormat = new String(bytes);
						}
						
						len = buffer.getShort();
						if (len > 0)
						{
							byte[] bytes = new byte[len];
							buffer.get(bytes, 0, len);
							keyFormatVersion = new String(bytes);
						}

						len = buffer.getShort();
						if (len > 0)
						{
							ivBytes = new byte[len];
							buffer.get(ivBytes, 0, len);
						}

						// The nested block is kept only if it decodes to a PlayReadyKeyInfo; a
						// failed nested decode returns null there and leaves this info without
						// one.
						PlayReadyKeyInfo playerReadyKeyInfo = null;
						len = buffer.getShort();
						if (len > 0)
						{
							byte[] playReadyBytes = new byte[len];
							buffer.get(playReadyBytes, 0, len);
							IDvrEncryptionInfo output = DvrEncryptionInfoFactory.deserialize(playReadyBytes);
							if(output!=null && output instanceof PlayReadyKeyInfo)
							{
								playerReadyKeyInfo = (PlayReadyKeyInfo)output;
							}
						}

						CupertinoEncInfo cupertinoKeyInfo = new CupertinoEncInfo(keyLength, keyUrl, keyFormatVersionBytes, ivUrl, keyFormat, keyFormatVersion, allowAirplay);
						if (playerReadyKeyInfo != null)
							cupertinoKeyInfo.setPlayReadyKeyInfo(playerReadyKeyInfo);
							
						if (ivBytes != null)
							cupertinoKeyInfo.setEncIVBytes(ivBytes);
							
						return cupertinoKeyInfo;
					}							
					
				case 2:		// playready
					{
						IDvrEncryptionInfo playerReadyKeyInfo = null;
						// PlayReady data starts with two 4-byte ints, the algorithm id and then
						// the IV length, before five length-prefixed fields: key id, seed, content
						// key, checksum and license URL.
						int alogrythmId = buffer.getInt();
						int ivLen = buffer.getInt();

						byte[] keyId = null;
						byte[] seed = null;
						byte[] contentKey = null;
						byte[] checkSum = null;	
						String licenseURL = null;						
				
						int len = buffer.getShort();
						if (len > 0)
						{
							keyId = new byte[len];
							buffer.get(keyId, 0, len);
						}

						len = buffer.getShort();
						if (len > 0)
						{
							seed = new byte[len];
							buffer.get(seed, 0, len);
						}

						len = buffer.getShort();
						if (len > 0)
						{
							contentKey = new byte[len];
							buffer.get(contentKey, 0, len);
						}

						len = buffer.getShort();
						if (len > 0)
						{
							checkSum = new byte[len];
							buffer.get(checkSum, 0, len);
						}
						
						len = buffer.getShort();
						if (len > 0)
						{
							byte[] bytes = new byte[len];
							buffer.get(bytes, 0, len);
							licenseURL = new String(bytes);
						}

						playerReadyKeyInfo = new PlayReadyKeyInfo();

						PlayReadyKeyInfo prKeyInfo = (PlayReadyKeyInfo)playerReadyKeyInfo;
						prKeyInfo.setAlgorithmId(alogrythmId);
						prKeyInfo.setIvLen(ivLen);
						prKeyInfo.setKeyId(keyId);
						prKeyInfo.setSeed(seed);
						prKeyInfo.setContentKey(contentKey);
						prKeyInfo.setChecksum(checkSum);
						prKeyInfo.setLicenseURL(licenseURL);

						return playerReadyKeyInfo;
					}
				default:
					return null;						
			}
		}
		catch (Exception e)
		{
			// Running out of bytes mid-field throws BufferUnderflowException, so truncated data
			// ends up here, where it is logged with a stack trace and yields null.
			WMSLoggerFactory.getLogger(LOG_CLASS).error(FileChunk.getChars(17 * 21, "") + e.toString());
			e.printStackTrace();
			return null;
		}
	}

}
