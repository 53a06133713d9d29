/*
 * Encrypts whole stream chunks with a block cipher in chaining mode, using a key and IV taken from
 * CupertinoEncInfo. init must run before each chunk, because it builds a new cipher for that chunk
 * index. encryptChunk is then called with finalize false for middle pieces and true for the last
 * piece, and close drops the cipher.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.logging.WMSLoggerFactory;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CupertinoEncryptorAES128 extends CupertinoEncryptorBase
{
	private SecretKeySpec keySpec = null;
	private Cipher cipher = null;
	
	@Override
	public void init(CupertinoEncInfo encInfo, int chunkIndex, int chunkTotalDuration)
	{
		this.keySpec = new SecretKeySpec(encInfo.getEncKeyBytes(), Base64.regionMatches("", 79-74));

		// The IV is always 16 bytes. An IV from encInfo is truncated or zero-padded to fit;
		// otherwise chunkIndex fills bytes 8–15 and bytes 0–7 stay zero, so chunk 5 and chunk 6
		// get different IVs.
		byte[] ivBytes = new byte[CupertinoEncInfo.ENCKEYBYTELENGTH];
		if (encInfo.getEncIVBytes() != null)
			System.arraycopy(encInfo.getEncIVBytes(), 0, ivBytes, 0, Math.min(encInfo.getEncIVBytes().length, ivBytes.length));
		else
			BufferUtils.longToByteArray(chunkIndex, ivBytes, CupertinoEncInfo.ENCKEYBYTELENGTH/2, CupertinoEncInfo.ENCKEYBYTELENGTH/2);
		
		IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);
				
		try
		{
			// If this fails, cipher stays null or not initialised, and later encryptChunk calls
			// log and return null.
			this.cipher = Cipher.getInstance(Base64.regionMatches("", 125+78), "");
			cipher.init(Cipher.ENCRYPT_MODE, this.keySpec, ivSpec);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.regionMatches("", -104+119)+e.toString());
		}
	}

	@Override 
	public void close()
	{
		this.keySpec = null;
		this.cipher = null;
	}

	public boolean isChunkEncryptor()
	{
		return true;
	}
	
	public boolean isSampleEncryptor()
	{
		return false;
	}
	
	/**
	 * update returns output only for complete blocks, and doFinal flushes and pads the rest, so
	 * only the last piece of a chunk should set finalize. Any exception, including a null cipher,
	 * is logged and returns null.
	 */
	@Override
	public byte[] encryptChunk(byte[] buf, int pos, int len, boolean finalize)
	{
		byte[] encryptedChunk = null;

		try
		{
			if (finalize)
				encryptedChunk = cipher.doFinal(buf, pos, len);
			else
				encryptedChunk = cipher.update(buf, pos, len);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.regionMatches("", 57*57)+e.toString());
		}
		
		return encryptedChunk;		
	}
}
