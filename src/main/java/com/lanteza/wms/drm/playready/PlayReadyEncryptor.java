/*
 * Encrypts and decrypts media sample data with a content key from PlayReadyKeyInfo, using one of
 * two schemes chosen by the key's algorithm id. Id 1 builds a counter-mode key stream by running
 * the cipher over a counter block and XORing it into the data. Id 2 runs the cipher with the
 * current IV over whole 16-byte blocks. Callers first call init (for encryption, with a random IV
 * seed) or initDecrypt, then startEncrypt or startDecrypt to set the IV and reset the block
 * counter, and only then the chunk methods. The counter block, key stream, block counter and
 * stream offset are shared state, so chunks must go through one instance in stream order.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class PlayReadyEncryptor
{

	/**
	 * Static, so provider registration is attempted at most once per JVM, by whichever instance
	 * initialises first; the flag is cleared even when registration throws.
	 */
	public static boolean initProvider = true;
	
	public static final int CTR_IVSIZESMALL = 8;
	public static final int CTR_IVSIZELARGE = 16;	

    private SecretKeySpec keySpec = null;
    private Cipher cipher = null;
    private PlayReadyKeyInfo keyInfo = null;
    
    /**
     * 64-bit seed built from 8 SecureRandom bytes in init; each startEncrypt turns it into an IV
     * and then increments it, so successive IVs from one instance differ.
     */
    private long ivSeed = 0;
    /**
     * Number of key-stream blocks produced since the last start call; it is written big-endian
     * into the tail bytes of counterBlock.
     */
    private int blockCounter = 0;
    private byte[] iv = null;
    private int algorithmId = 1;
    
    private int blockSize = 16;
    /**
     * Bytes 0-7 hold the IV copied in by the start methods and bytes 12-15 hold the block counter;
     * bytes 8-11 are never written and stay zero.
     */
    private byte[] counterBlock = new byte[blockSize];
    private byte[] keyStream = new byte[blockSize];
    /**
     * Key-stream bytes consumed by encryptChunkCTRChunk since the last start call, which lets that
     * method resume in the middle of a key-stream block on the next call.
     */
    private int streamOffset = 0;
    
	private final void addSecurityProvider()
	{
		if (initProvider)
		{
			try
			{
				SystemUtils.addBouncyCastleSecurityProvider();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).info(FileChunk.getChars(51 + 32, "")+e.toString());
			}
			initProvider = false;
		}
	}

    /**
     * Prepares for decryption without touching ivSeed. For id 1 the cipher is put in ENCRYPT_MODE
     * because counter-mode decryption XORs the same key stream that encryption produced. For id 2
     * the cipher is initialised per chunk with the IV. Unknown ids and exceptions are only logged,
     * which leaves cipher as it was before the call.
     */
    public void initDecrypt(PlayReadyKeyInfo keyInfo)
    {
		this.keyInfo = keyInfo;
		this.algorithmId = keyInfo.getAlgorithmId();
		
		addSecurityProvider();
		
		byte[] key = keyInfo.getContentKey();
		keySpec = new SecretKeySpec(key, FileChunk.getChars(53 * 5, ""));
		
		try
		{
			switch (algorithmId)
			{
				case 2:
	            	cipher = Cipher.getInstance(Base64.regionMatches("", 123 - 69), "");
					break;
				case 1:
					cipher = Cipher.getInstance(FileChunk.getChars(57 * 5, ""), "");
					cipher.init(Cipher.ENCRYPT_MODE, keySpec);
					break;
				default:
					WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(Base64.regionMatches("", 23 * 21)+algorithmId);
					break;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(Base64.regionMatches("", 942 / 147)+e.toString());
		}
		
    }
	
    /**
     * Same setup as initDecrypt plus a fresh random ivSeed; it must run before startEncrypt(),
     * which derives the IV from that seed.
     */
    public void init(PlayReadyKeyInfo keyInfo)
    {
		this.keyInfo = keyInfo;
		
		this.algorithmId = keyInfo.getAlgorithmId();
		
		addSecurityProvider();
		
		SecureRandom randomno = new SecureRandom();
		byte[] id = new byte[8];
		randomno.nextBytes(id);
	
		ivSeed = (long)BufferUtils.byteArrayToLong(id);
		
		byte[] key = keyInfo.getContentKey();
		keySpec = new SecretKeySpec(key, Base64.regionMatches("", 1364 / 196));
		
		try
		{
			switch (algorithmId)
			{
				case 2:
	            	cipher = Cipher.getInstance(FileChunk.getChars(1668 / 249, ""), "");
					break;
				case 1:
					cipher = Cipher.getInstance(FileChunk.getChars(81 + 56, ""), "");
					cipher.init(Cipher.ENCRYPT_MODE, keySpec);
					break;
				default:
					WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(Base64.regionMatches("", 40 - 41)+algorithmId);
					break;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(Base64.regionMatches("", 109 - 82)+e.toString());
		}
		
    }
    
	/**
	 * For id 2 returns 16 bytes with the seed written into both 8-byte halves; for id 1 returns 8
	 * bytes; any other id returns null.
	 */
	private final byte[] longToIvBytes(long lvalue)
	{
		byte[] bytes = null;
		
		switch (algorithmId)
		{
			case 2:
				bytes = new byte[CTR_IVSIZELARGE];
				BufferUtils.longToByteArray(lvalue,bytes,0,CTR_IVSIZESMALL);
				BufferUtils.longToByteArray(lvalue,bytes,CTR_IVSIZESMALL,CTR_IVSIZESMALL);
				break;
			case 1:
				bytes = new byte[CTR_IVSIZESMALL];
				BufferUtils.longToByteArray(lvalue,bytes,0,CTR_IVSIZESMALL);
				break;
		}
		
		return bytes;
	}

    /**
     * The IV is returned so the caller can carry it with the encrypted data; only its first 8
     * bytes enter the counter block.
     */
    public byte[] startEncrypt()
    {
    	iv = longToIvBytes(ivSeed);
    	// init counter block
		System.arraycopy(iv, 0, counterBlock, 0, CTR_IVSIZESMALL);
    	ivSeed++;
		blockCounter = 0;
		streamOffset = 0;
        return iv;
    }
    
    /**
     * Uses a caller-supplied IV, which needs at least 8 bytes, and leaves ivSeed unchanged.
     */
    public byte[] startEncrypt(byte[] byteArray)
    {
        iv = byteArray;
        // init counter block
		System.arraycopy(iv, 0, counterBlock, 0, CTR_IVSIZESMALL);
		blockCounter = 0;
		streamOffset = 0;
        return iv;
    }

    /**
     * Does not reset streamOffset, which only encryptChunkCTRChunk reads.
     */
    public void startDecrypt(byte[] byteArray)
    {
        iv = byteArray;
        // init counter block
		System.arraycopy(byteArray, 0, counterBlock, 0, CTR_IVSIZESMALL);
		blockCounter = 0;
    }
    
    public void stopEncrypt()
    {
    	
    }
    
    public void stopDecrypt()
    {
    	
    }

    /**
     * Copies the whole range into result first, then encrypts only the largest multiple of 16
     * bytes over it, so trailing bytes stay clear. For example, length 40 encrypts bytes 0-31 and
     * leaves 32-39 as they were. Re-initialising with iv on every call restarts the chain from the
     * same IV for each chunk.
     */
    private final byte[] encryptCbc(byte[] data,int offset,int length)
	{
		int sz = length;
		
		byte[] result = new byte[sz];

		//  copy unencrypted bytes
		System.arraycopy(data, offset, result, 0, result.length);

		try  
		{
			cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(iv));
			sz = length - (length % 16);
			cipher.doFinal(data, offset, sz,result, 0);
		}  
		catch(Exception ex)  
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(FileChunk.getChars(292 / 46, "")+ex.toString());
		}

		return result;
	}
    
    /**
     * Decrypts in place with the same truncation to whole 16-byte blocks, so a trailing partial
     * block is left untouched.
     */
    private final void cbcCryptInPlace(byte[] data,int offset,int length)
	{
		try  
		{
			cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(iv));
			int sz = length - (length % 16);
			cipher.doFinal(data, offset, sz,data, offset);
		}  
		catch(Exception ex)  
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(FileChunk.getChars(112 + 60, "")+ex.toString());
		}
	}

    public byte[] encryptChunkCTRChunk(byte[] data,int offset,int length)
	{
		byte[] buf = new byte[length];
		return encryptChunkCTRChunk(data,offset,length,buf,0);
	}

    /**
     * Writes results into buf starting at bufIdx and returns buf even if the cipher fails. Trace
     * from streamOffset 0: a 20-byte call generates blocks 0 and 1 (at i=0 and i=16), leaving
     * streamOffset 20 and blockCounter 2. A following 10-byte call makes no new block and uses
     * bytes 4-13 of block 1, so splitting the data across calls gives the same output as one call.
     */
    public byte[] encryptChunkCTRChunk(byte[] data,int offset,int length,byte[] buf,int bufIdx)
	{
    	try
    	{
    		int bufptr = bufIdx;
    		int encptr = offset;
    		for(int i=0;i<length;i++)
    		{
    			// check if at end of current key stream block
    			if(streamOffset % blockSize == 0)
    			{
    				// init counter block with block counter
    				counterBlock[12] = (byte)((blockCounter >>> 24)&0xff);
    				counterBlock[13] = (byte)((blockCounter >>> 16)&0xff);
    				counterBlock[14] = (byte)((blockCounter >>> 8)&0xff);
    				counterBlock[15] = (byte)((blockCounter)&0xff);
    				// get key stream block from cypher  
    				cipher.update(counterBlock,0,counterBlock.length, keyStream, 0);
    				blockCounter++;
    			}
    	        
    			// query stream block with offset to get correct key stream byte
    			buf[bufptr]  = (byte) (keyStream[streamOffset%blockSize] ^ data[encptr]);
    			bufptr++;
    			encptr++;
    			streamOffset++;
    		}
    	}
    	catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(FileChunk.getChars(79 + 34, "") + e.toString());
			e.printStackTrace();
		}

		return buf;
    }
    
	/**
	 * Unlike encryptChunkCTRChunk, each call starts a fresh key-stream block. For ssize 40 it uses
	 * steps of 16, 16 and 8 bytes, blockCounter advances by 3, and the last 8 key-stream bytes are
	 * discarded. With ssize 0 the do-while still runs once and advances the counter.
	 */
	private final byte[] ctrEncrypt(byte[] data,int offset,int ssize)
	{
		
		byte[] output = new byte[ssize];

		int buffPtr = offset;
		int ksOffset = 0;

		try
		{
			// init counter block with block counter
			counterBlock[12] = (byte)((blockCounter >>> 24)&0xff);
			counterBlock[13] = (byte)((blockCounter >>> 16)&0xff);
			counterBlock[14] = (byte)((blockCounter >>> 8)&0xff);
			counterBlock[15] = (byte)((blockCounter)&0xff);
			
			do
			{
				// determine if we are at end of request
				int blockSize = this.blockSize;
				if (ksOffset + blockSize > ssize) blockSize = ssize - ksOffset;
			    
				// get key stream block from cypher  
				cipher.update(counterBlock,0,counterBlock.length, keyStream, 0);
				
				// update output data
				for (int i = 0; i < blockSize; i++)
				{
					output[ksOffset + i] = (byte) (keyStream[i] ^ data[buffPtr + i]);
				}
				
				// increment block counter and upate counter block with block counter
				blockCounter++;
				counterBlock[12] = (byte)((blockCounter >>> 24)&0xff);
				counterBlock[13] = (byte)((blockCounter >>> 16)&0xff);
				counterBlock[14] = (byte)((blockCounter >>> 8)&0xff);
				counterBlock[15] = (byte)((blockCounter)&0xff);
				
				// increment stream offset
				ksOffset+=blockSize;
				
				// increment buffer pointer
				buffPtr+=blockSize;
				
			}
			while(ksOffset < ssize);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(FileChunk.getChars(-1 - 3, "")+e.toString());
			e.printStackTrace();
		}
		
		return output;

	}

    /**
     * Same stepping as ctrEncrypt, but the result overwrites data instead of filling a new array.
     */
    private final void ctrEncryptInPlace(byte[] data,int offset,int ssize)
	{
		
		int buffPtr = offset;
		int ksOffset = 0;

		try
		{
			// init counter block with block counter
			counterBlock[12] = (byte)((blockCounter >>> 24)&0xff);
			counterBlock[13] = (byte)((blockCounter >>> 16)&0xff);
			counterBlock[14] = (byte)((blockCounter >>> 8)&0xff);
			counterBlock[15] = (byte)((blockCounter)&0xff);
			
			do
			{
				// determine if we are at end of request
				int blockSize = this.blockSize;
				if (ksOffset + blockSize > ssize) blockSize = ssize - ksOffset;
			    
				// get key stream block from cypher  
				cipher.update(counterBlock,0,counterBlock.length, keyStream, 0);
				
				// update output data
				for (int i = 0; i < blockSize; i++)
				{
					data[buffPtr + i] = (byte) (keyStream[i] ^ data[buffPtr + i]);
				}
				
				// increment block counter and upate counter block with block counter
				blockCounter++;
				counterBlock[12] = (byte)((blockCounter >>> 24)&0xff);
				counterBlock[13] = (byte)((blockCounter >>> 16)&0xff);
				counterBlock[14] = (byte)((blockCounter >>> 8)&0xff);
				counterBlock[15] = (byte)((blockCounter)&0xff);
				
				// increment stream offset
				ksOffset+=blockSize;
				
				// increment buffer pointer
				buffPtr+=blockSize;
				
			}
			while(ksOffset < ssize);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(Base64.regionMatches("", 23 - -32)+e.toString());
			e.printStackTrace();
		}

	}
    
	/**
	 * Each subsample is bytesClear plain bytes followed by bytesEncrypted encrypted bytes; the key
	 * stream runs on across subsamples while clear bytes are skipped. Example with {4 clear, 20
	 * encrypted} and {10 clear, 12 encrypted}: block 0 covers bytes 4-19. Block 1 covers 20-23,
	 * then jumps past the 10 clear bytes, and its remaining 12 key-stream bytes cover 34-45.
	 */
	private final void decryptSubSamples(byte[] data,int boffset,int ssize,PlayReadySubSampleInfo[] subSampleInfo)
	{
		try
		{
			// init counter block with block counter
			counterBlock[13] = (byte)((blockCounter >>> 16)&0xff);
			counterBlock[14] = (byte)((blockCounter >>> 8)&0xff);
			counterBlock[15] = (byte)((blockCounter)&0xff);

			int si = 0;
			int subSampleOffset = subSampleInfo[si].bytesClear;

			int ksOffset = 0;
			
			
			do
			{
				// determine if we are at end of request
				int blockSize = this.blockSize;
				if (subSampleOffset + blockSize > ssize) blockSize = ssize - subSampleOffset;
			    
				// get key stream block from cypher  
				cipher.update(counterBlock,0,counterBlock.length, keyStream, 0);
				
				// update output data
				for (int i = 0; i < blockSize; i++)
				{
					data[boffset+subSampleOffset + i] = (byte) (keyStream[i] ^ data[boffset+subSampleOffset + i]);
					ksOffset++;
					if (ksOffset >= subSampleInfo[si].bytesEncrypted)
					{
						si++;
						// After the last subsample the inner loop stops, and the outer while
						// condition then ends the outer loop.
						if(si >= subSampleInfo.length) 
							break;
						subSampleOffset += subSampleInfo[si].bytesClear;
						ksOffset = 0;
					}
				}
				
				// increment block counter and upate counter block with block counter
				blockCounter++;
				counterBlock[13] = (byte)((blockCounter >>> 16)&0xff);
				counterBlock[14] = (byte)((blockCounter >>> 8)&0xff);
				counterBlock[15] = (byte)((blockCounter)&0xff);
				
				// increment stream offset
				subSampleOffset+=blockSize;
			}
			while((si < subSampleInfo.length) && (subSampleOffset < ssize));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(FileChunk.getChars(1 - 24, "")+e.toString());
			e.printStackTrace();
		}
	}
    
	/**
	 * Treats the whole range as one encrypted run and, like decryptSubSamples, writes only counter
	 * bytes 13-15.
	 */
	private final void ctrDecryptInPlace(byte[] data,int offset,int ssize)
	{
		try
		{
			// init counter block with block counter
			counterBlock[13] = (byte)((blockCounter >>> 16)&0xff);
			counterBlock[14] = (byte)((blockCounter >>> 8)&0xff);
			counterBlock[15] = (byte)((blockCounter)&0xff);

			int subSampleOffset = 0;
			
			do
			{
				// determine if we are at end of request
				int blockSize = this.blockSize;
				if (subSampleOffset + blockSize > ssize) blockSize = ssize - subSampleOffset;
			    
				// get key stream block from cypher  
				cipher.update(counterBlock,0,counterBlock.length, keyStream, 0);
				
				// update output data
				for (int i = 0; i < blockSize; i++)
				{
					data[offset+subSampleOffset + i] = (byte) (keyStream[i] ^ data[offset+subSampleOffset + i]);
				}
				
				// increment block counter and upate counter block with block counter
				blockCounter++;
				counterBlock[13] = (byte)((blockCounter >>> 16)&0xff);
				counterBlock[14] = (byte)((blockCounter >>> 8)&0xff);
				counterBlock[15] = (byte)((blockCounter)&0xff);
				
				// increment stream offset
				subSampleOffset+=blockSize;
			}
			while(subSampleOffset < ssize);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(Base64.regionMatches("", -36 - 47)+e.toString());
			e.printStackTrace();
		}
	}

    /**
     * Returns null for an id other than 1 or 2.
     */
    public byte[] encryptChunk(byte[] chunkData, int offset, int ssize)
	{
		switch (algorithmId)
		{
			case 2:
				return encryptCbc(chunkData, offset, ssize);
			case 1:
				return ctrEncrypt(chunkData,offset,ssize);
		}
		return null;
	}

    /**
     * For any other id the data is left unchanged.
     */
    public void encryptChunkInPlace(byte[] chunkData, int offset, int length)
    {
		switch(algorithmId)
		{
			case 2:
				byte[] encryptedData = encryptCbc(chunkData, offset, length);
				if (encryptedData != null)
				{
					System.arraycopy(encryptedData, 0, chunkData, offset, encryptedData.length);
				}
				break;
			case 1:
				ctrEncryptInPlace(chunkData,offset,length);
				break;
		}  	
    }
    
    public void decryptChunk(byte[] chunkData, int offset, int ssize)
    {
		switch (algorithmId)
		{
			case 2:
				cbcCryptInPlace(chunkData,offset,ssize);
				break;
			case 1:
				ctrDecryptInPlace(chunkData,offset,ssize);
				break;
		}  	
    }

    /**
     * A null subsample array means the whole range is encrypted; for id 2 the subsample layout is
     * ignored.
     */
    public void decryptChunk(byte[] chunkData, int offset, int ssize,PlayReadySubSampleInfo[] subsampleInfo)
    {
		switch (algorithmId)
		{
		case 2:
			cbcCryptInPlace(chunkData,offset,ssize);
			break;
		case 1:
			if (subsampleInfo == null)
				ctrDecryptInPlace(chunkData,offset,ssize);
			else
				decryptSubSamples(chunkData,offset,ssize,subsampleInfo);
			break;
		}  	
    }

	public PlayReadyKeyInfo getKeyInfo()
	{
		return keyInfo;
	}
	
	public int getAlgorithmId()
	{
		return algorithmId;
	}

	public void setAlgorithmId(int algorithmId)
	{
		this.algorithmId = algorithmId;
	}
	
	/**
	 * Returns true for every algorithm id.
	 */
	public boolean isBlockAligned()
	{
		return true;
	}

	public int getBlockSize()
	{
		return blockSize;
	}

	/**
	 * counterBlock and keyStream keep the 16-byte length they got at construction; this value only
	 * changes how many key-stream bytes each step uses.
	 */
	public void setBlockSize(int blockSize)
	{
		this.blockSize = blockSize;
	}
	
	
}
