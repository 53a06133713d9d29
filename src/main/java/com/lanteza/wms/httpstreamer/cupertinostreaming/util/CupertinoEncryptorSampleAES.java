/*
 * Applies sample-level AES to video NAL units and to AC-3 or AAC audio frames. init builds the
 * key, a 16-byte IV and the cipher once. Each encrypt call copies the input, restarts the cipher
 * from that same IV, and encrypts selected 16-byte blocks in place past a clear header. Inputs
 * below the size thresholds, and audio types other than 1 or 10, return null. After close, encrypt
 * calls log the cipher error and return the copy unencrypted.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264Utils;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CupertinoEncryptorSampleAES extends CupertinoEncryptorBase
{
	public static final int BLOCKSIZE = 16;
	
	/**
	 * In video, only block indexes 0, 10, 20 and so on are encrypted.
	 */
	public static final int VIDEO_ENC_INTERVAL = 10;
	public static final int VIDEO_MIN_NALUNIT_SIZE = 48;
	public static final int VIDEO_SKIPHEADER_SIZE = 32;
	
	public static final int AUDIO_AAC_SKIPHEADER_SIZE = 23;
	public static final int AUDIO_AAC_MIN_FRAME_SIZE = 39;
	
	public static final int AUDIO_AC3_SKIPHEADER_SIZE = 16;
	public static final int AUDIO_AC3_MIN_FRAME_SIZE = 32;
	
	private CupertinoEncInfo encInfo = null;
	private SecretKeySpec secretKey = null;
	private Cipher cipher = null;
	private byte[] iv = new byte[BLOCKSIZE];
	private IvParameterSpec ivSpec = null;
	
	public void init(CupertinoEncInfo encInfo, int sequenceNumber, int segmentDuration)
	{
		this.encInfo = encInfo;
		
		secretKey = new SecretKeySpec(encInfo.getEncKeyBytes(), Base64.regionMatches("", 120 + 15));

		// A supplied IV fills at most 16 bytes. Without one, the IV is derived from the sequence
		// number.
		if (encInfo.getEncIVBytes() != null)
		{
			System.arraycopy(encInfo.getEncIVBytes(), 0, iv, 0, Math.min(encInfo.getEncIVBytes().length, iv.length));
		}
		else
		{
			BufferUtils.longToByteArray(sequenceNumber, iv, 8, 8);
		}
		ivSpec = new IvParameterSpec(iv);
		
		try
		{
			// If this throws, cipher stays null, and each later encrypt call logs its own error
			// instead of encrypting.
			cipher = Cipher.getInstance(FileChunk.getChars(43 * 25, ""), "");
			cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec);
		}
		catch (Exception e)
		{
    		WMSLogger logger = WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class);
    		logger.error(FileChunk.getChars(43 - 5, "") + e.toString());
		}
	}
	
	public void close()
	{
		secretKey = null;
		cipher = null;
	}
	
	public boolean isChunkEncryptor()
	{
		return false;
	}
	
	public boolean isSampleEncryptor()
	{
		return true;
	}

	@Override
	public byte[] encryptVideoNALUnit(byte[] srcData, int srcOffset, int srcLength)
	{
		byte[] dstBuf = null;

		// encrypt every tenth block after the header, leaving the last block clear
		if (srcLength > VIDEO_MIN_NALUNIT_SIZE)
		{
			dstBuf = new byte[srcLength];
			System.arraycopy(srcData, srcOffset, dstBuf, 0, srcLength);

			int offset = VIDEO_SKIPHEADER_SIZE;
			// Example: srcLength 100 gives (100-32)/16 = 4 blocks with remainder 4, at offsets 32,
			// 48, 64 and 80, and only the first is encrypted. srcLength 96 gives 64/16 = 4 with
			// remainder 0, which drops to 3.
			int numBlocks = (srcLength - offset) / BLOCKSIZE;
			if (((srcLength - offset) % BLOCKSIZE) == 0)
				numBlocks--;

			try
			{
				// Re-initialising resets the cipher to the stored IV, so each unit starts from the
				// same IV, independent of earlier calls.
				cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec);
				for (int i = 0; i < numBlocks; i++)
				{
					if ((i % VIDEO_ENC_INTERVAL) == 0)
					{
						cipher.update(dstBuf, offset, BLOCKSIZE, dstBuf, offset);
					}
					offset += BLOCKSIZE;
				}
			}
			catch (Exception e)
			{
	    		WMSLogger logger = WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class);
	    		logger.error(Base64.regionMatches("", 8 + 9) + e.toString());
			}
			
			// Ciphertext can contain byte runs that look like start codes. Escaping can make the
			// result longer than srcLength.
			if (H264Utils.needsNALEscape(dstBuf, 0, dstBuf.length))
			{
				dstBuf = H264Utils.nalEscape(dstBuf, 0, dstBuf.length);
			}
		}
		
		return dstBuf;
	}

	@Override
	public byte[] encryptAudioFrame(int encAudioType, byte[] srcData, int srcOffset, int srcLength, int metaDataSize)
	{
		byte[] dstBuf = null;
		
		// Case 1 uses the AC-3 constants and case 10 the AAC constants. Any other type returns
		// null.
		switch(encAudioType)
		{
			case 1:
				if((srcLength + metaDataSize) >= (AUDIO_AC3_MIN_FRAME_SIZE))
				{
					dstBuf = new byte[srcLength];
					System.arraycopy(srcData, srcOffset, dstBuf, 0, srcLength);

					// The skip is shortened by metaDataSize. Example: metaDataSize 0 and srcLength
					// 40 give offset 16 and (40-16)/16 = 1 block, and the last 8 bytes stay clear.
					int offset = (AUDIO_AC3_SKIPHEADER_SIZE - metaDataSize);
					// Unlike video, every full block after the header is encrypted. A partial tail
					// stays clear.
					int numBlocks = (srcLength - offset) / BLOCKSIZE;

					try
					{
						cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec);
						for (int i = 0; i < numBlocks; i++)
						{
							cipher.update(dstBuf, offset, BLOCKSIZE, dstBuf, offset);
							offset += BLOCKSIZE;
						}
					}
					catch (Exception e)
					{
			    		WMSLogger logger = WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class);
			    		logger.error(FileChunk.getChars(28 + 90, "") + e.toString());
					}
				}
				break;
			case 10:
				if((srcLength + metaDataSize) >= (AUDIO_AAC_MIN_FRAME_SIZE))
				{
					dstBuf = new byte[srcLength];
					System.arraycopy(srcData, srcOffset, dstBuf, 0, srcLength);

					// Example: metaDataSize 7 and srcLength 40 pass 47 ≥ 39. The offset is 23-7 =
					// 16, giving one encrypted block at 16..31.
					int offset = (AUDIO_AAC_SKIPHEADER_SIZE - metaDataSize);
					int numBlocks = (srcLength - offset) / BLOCKSIZE;

					try
					{
						cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec);
						for (int i = 0; i < numBlocks; i++)
						{
							cipher.update(dstBuf, offset, BLOCKSIZE, dstBuf, offset);
							offset += BLOCKSIZE;
						}
					}
					catch (Exception e)
					{
			    		WMSLogger logger = WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class);
			    		logger.error(Base64.regionMatches("", 223 / 34) + e.toString());
					}
				}
				break;
		}
		
		return dstBuf;
	}
}
