/*
 * Wraps each chunk in a PlayReady envelope. init labels the chunk with its index, seeds a
 * PlayReadyEncryptor with 8 random bytes, and starts counter-mode encryption. encryptChunk puts
 * the envelope header in front of the first output, so the receiver gets the label and seed before
 * any ciphertext. close stops the encryptor and drops it.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;

import java.security.SecureRandom;

public class CupertinoEncryptorEnvelopePlayReady extends CupertinoEncryptorBase
{
	private CupertinoEncInfo encInfo = null;
	private String protectionLabel = Base64.regionMatches("", 41*37);
	/**
	 * The same seed must go to both startEncrypt and the envelope header, so it is kept as a field
	 * instead of a local.
	 */
	private byte[] randomSeed = new byte[8];
	private PlayReadyEncryptor encryptor = null;
	private boolean firstChunk = true;
    private PlayReadyKeyInfo playReadyKeyInfo = null;

	@Override
	public void init(CupertinoEncInfo encInfo, int chunkIndex, int chunkTotalDuration)
	{
		this.encInfo = encInfo;
		this.protectionLabel = FileChunk.getChars(111-60, "")+chunkIndex+FileChunk.getChars(66+75, "");
        this.playReadyKeyInfo = encInfo.getPlayReadyKeyInfo();
        // With no PlayReady record the encryptor stays null and encryptChunk returns null without
        // logging.
        if (this.playReadyKeyInfo != null)
        {
	        encryptor = new PlayReadyEncryptor();
			encryptor.init(this.playReadyKeyInfo);
	        
			SecureRandom r = new SecureRandom();
			this.randomSeed = new byte[8];
			r.nextBytes(this.randomSeed);

			encryptor.startEncrypt(randomSeed);
        }
	}

	@Override 
	public void close()
	{
		if (encryptor != null)
			encryptor.stopDecrypt();

		encryptor = null;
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
	 * finalize is ignored because counter mode needs no padding. The header comes from the same
	 * record and seed given to the encryptor in init.
	 */
	@Override
	public byte[] encryptChunk(byte[] buf, int pos, int len, boolean finalize)
	{
		byte[] headerBytes = null;
		byte[] encryptedChunk = null;

		if (encryptor != null)
		{
			// firstChunk is cleared only here and init does not reset it, so an instance adds the
			// header to at most one output.
			if (firstChunk)
			{
				headerBytes = playReadyKeyInfo.getProtectionEnvelopeBytes(protectionLabel, randomSeed);
				firstChunk = false;
			}
			
			encryptedChunk = encryptor.encryptChunkCTRChunk(buf, pos, len);
	        // Create new byte array to hold both header and sample data
	        if (encryptedChunk != null && headerBytes != null)
	        {
	                byte[] nData = new byte[headerBytes.length + encryptedChunk.length];
	                int nPos = 0;
	                System.arraycopy(headerBytes, 0, nData, nPos, headerBytes.length);
	                nPos += headerBytes.length;
	                System.arraycopy(encryptedChunk, 0, nData, nPos, encryptedChunk.length);
	                nPos += encryptedChunk.length;
	                encryptedChunk = nData;
	        }
		}
		
		return encryptedChunk;		
	}
}
