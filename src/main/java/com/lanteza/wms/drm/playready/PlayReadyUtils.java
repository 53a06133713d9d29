/*
 * Static helpers that read PlayReady key settings from a key map or key file into a
 * PlayReadyKeyInfo, and encrypt audio or length-prefixed video buffers through a
 * PlayReadyEncryptor. Each encrypt method calls startEncrypt before any chunk is encrypted, stores
 * the IV it returns in the result, and calls stopEncrypt at the end. The copying variants collect
 * their output as packet fragments in the result. The in-place variants overwrite the caller's
 * buffer and return only the IV and, for video, the clear and encrypted segment sizes. The file
 * overload of parseKeyFile parses the file into a map and hands it to the map overload.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.util.HTTPStreamerUtils;

import java.io.File;
import java.util.Map;

public class PlayReadyUtils
{
	/**
	 * Maps the numeric id to a name; any id other than 1 or 2 keeps the default string assigned
	 * first.
	 */
	public static String algorithmIdToString(int algorithmId) {
		String algId = Base64.regionMatches("", 43 * 5);
		 switch (algorithmId) {
	        case 1:
	            algId = FileChunk.getChars(107 + 123, "");
	            break;
	        case 2:
	            algId = Base64.regionMatches("", 23 + 50);
	            break;
	     }
		 return algId;
	}
		
	/**
	 * Each setting is looked up as keyPrefix plus a fixed suffix. A missing entry leaves that
	 * field unset, and a value that keyFileStrToBytes turns into null is skipped, so the returned
	 * info is never null but may have no fields set.
	 */
	public static PlayReadyKeyInfo parseKeyFile(Map<String, String> wmDrm, String keyPrefix) {
		PlayReadyKeyInfo playReadyKeyInfo = null;
		
        playReadyKeyInfo = new PlayReadyKeyInfo();
        String val = null;
        val = wmDrm.get(keyPrefix+FileChunk.getChars(21 - -5, ""));
        if (val != null) {
        	val = val.replace("", "");
        	// Only the key id text gets a fixed prefix before it is converted to bytes; the other
        	// byte settings are converted as read.
        	val = Base64.regionMatches("", 1261 / 248) + val;
        	
        	byte[] keyId = HTTPStreamerUtils.keyFileStrToBytes(val);
        	if (keyId != null)
        		playReadyKeyInfo.setKeyId(keyId);
        }
        val = wmDrm.get(keyPrefix+FileChunk.getChars(1002 / 170, ""));
        if (val != null) {
        	playReadyKeyInfo.setLicenseURL(val);
        }
        val = wmDrm.get(keyPrefix+FileChunk.getChars(5 * 35, ""));
        if (val != null) {
        	byte[] key = HTTPStreamerUtils.keyFileStrToBytes(val);
        	if (key != null)
        		playReadyKeyInfo.setContentKey(key);
        } 
        val = wmDrm.get(keyPrefix+FileChunk.getChars(-50 - -18, ""));
        if (val != null) {
        	byte[] checksum = HTTPStreamerUtils.keyFileStrToBytes(val);
        	if (checksum != null)
                playReadyKeyInfo.setChecksum(checksum);
        }
        val = wmDrm.get(keyPrefix+Base64.regionMatches("", 392 / 86));
        if (val != null) {
        	byte[] seed = HTTPStreamerUtils.keyFileStrToBytes(val);
        	if (seed != null)
        		playReadyKeyInfo.setSeed(seed);
        }

        val = wmDrm.get(keyPrefix+Base64.regionMatches("", 99 - 68));
        if (val != null) {
        	// The algorithm setting is matched by substring after lowercasing. The first check
        	// wins, so a value containing both strings gives id 2, and a value matching neither
        	// leaves the id unset.
        	if (val.toLowerCase().indexOf(Base64.regionMatches("", 116 + 53)) >= 0) {
        		playReadyKeyInfo.setAlgorithmId(2);
        	} else if (val.toLowerCase().indexOf(FileChunk.getChars(-40 - -52, ""))>=0) {
        		playReadyKeyInfo.setAlgorithmId(1);
        	}
        }

        return playReadyKeyInfo;
	}

	public static PlayReadyKeyInfo parseKeyFile(File keyFile, String keyPrefix) {
    	Map<String,String> wmDrm = HTTPStreamerUtils.parseEncryptionKeyFile(keyFile);
    	
    	return parseKeyFile(wmDrm, keyPrefix);
	}

	/**
	 * Encrypts the whole range as one chunk; if encryptChunk returns null, the result carries only
	 * the IV and no fragment.
	 */
	public static PlayReadyEncryptionResult encryptAudio(PlayReadyEncryptor playReadyEncryptor, byte[] buf, int off, int len) {
		
		PlayReadyEncryptionResult result = new PlayReadyEncryptionResult();
		
		byte[] iv = playReadyEncryptor.startEncrypt();
		result.setIv(iv);
		
		byte[] encbuf = playReadyEncryptor.encryptChunk(buf, off, len);
		if (encbuf != null)
			result.getFragments().addPacketFragment(new PacketFragment(encbuf,0,encbuf.length));
		
		playReadyEncryptor.stopEncrypt();
		
		return result;
	}
	/**
	 * Follows the same start, encrypt, stop sequence as encryptAudio, but the ciphertext replaces
	 * buf from off for len bytes and the result has no fragments.
	 */
	public static PlayReadyEncryptionResult encryptAudioInPlace(PlayReadyEncryptor playReadyEncryptor, byte[] buf, int off, int len) {
		
		PlayReadyEncryptionResult result = new PlayReadyEncryptionResult();
		
		byte[] iv = playReadyEncryptor.startEncrypt();
		
		result.setIv(iv);
		
		playReadyEncryptor.encryptChunkInPlace(buf, off, len);
		
		playReadyEncryptor.stopEncrypt();
		
		return result;
	}

	/**
	 * Walks the buffer as a series of NAL units, each with a 4-byte length prefix, with positions
	 * relative to videoBufferOffset. For each unit it adds a clear fragment from videoBuffer, then
	 * an encrypted copy, and records one clear and encrypted segment pair.
	 */
	public static PlayReadyEncryptionResult encryptVideo(PlayReadyEncryptor playReadyEncryptor, byte[] videoBuffer, int videoBufferOffset, int videoBufferLen, int subSampleDataSize)
	{
		PlayReadyEncryptionResult result = new PlayReadyEncryptionResult();
		
		byte[] videoIv = playReadyEncryptor.startEncrypt();
		
		result.setIv(videoIv);
		int videoBufferPos = 0;
		
		PacketFragmentList videoFrags = result.getFragments();
		int totalVideoBufferSize = videoBufferLen; 
		boolean isBlockAligned = playReadyEncryptor.isBlockAligned();
		int playReadyBlockSize = playReadyEncryptor.getBlockSize();
		
		// The loop stops when fewer than four bytes remain for a prefix, when a length is zero or
		// negative, or when a unit would run past videoBufferLen; later bytes are neither emitted
		// nor recorded.
		while (videoBufferPos+4 <= totalVideoBufferSize)
		{
			int nalUnitSize = BufferUtils.byteArrayToInt(videoBuffer,videoBufferOffset + videoBufferPos, 4);
			if (nalUnitSize <= 0)
				break;
			if (videoBufferPos + 4 + nalUnitSize > totalVideoBufferSize)
				break;

			// The clear part is subSampleDataSize bytes counted from the start of the 4-byte
			// prefix, capped at the unit's full size of nalUnitSize + 4.
			int nalUnitHeaderClearLen = subSampleDataSize;
			if (nalUnitHeaderClearLen > nalUnitSize + 4)
				nalUnitHeaderClearLen = nalUnitSize + 4;
			int  nalUnitDataToEncryptLen = nalUnitSize + 4 - nalUnitHeaderClearLen;
		
			// With block alignment, bytes that do not fill a whole block stay clear right after
			// the header, and encryption starts at pos + clearDataLen. Example: nalUnitSize 100,
			// subSampleDataSize 5 and block size 16 give 104 - 5 = 99 bytes to encrypt. The
			// remainder is 3, so 8 bytes stay clear and 96 are encrypted.
			int blockRemainder = 0;
			if (isBlockAligned)
				blockRemainder = nalUnitDataToEncryptLen % playReadyBlockSize;
			
			int clearDataLen = nalUnitHeaderClearLen + blockRemainder;
			int encDataLen = nalUnitDataToEncryptLen - blockRemainder;
			
			// This fragment is added even when clearDataLen is 0, which happens when
			// subSampleDataSize is 0 and the remainder is 0.
			videoFrags.addPacketFragment(new PacketFragment(videoBuffer, videoBufferOffset + videoBufferPos, clearDataLen));

			if (encDataLen > 0) {
				byte[] encbuf = playReadyEncryptor.encryptChunk(videoBuffer, videoBufferOffset + videoBufferPos + clearDataLen, encDataLen);
				if (encbuf != null)
					videoFrags.addPacketFragment(new PacketFragment(encbuf, 0, encbuf.length));
			}
		
			long uencDataLen = encDataLen;
			
			// The segment records encDataLen even if encryptChunk returned null and no encrypted
			// fragment was added.
			result.addSegment(clearDataLen,(int) uencDataLen);

			// Moves past the prefix and the unit; the check after it ends the loop as soon as the
			// buffer is used up exactly.
			videoBufferPos += 4 + nalUnitSize;
			
			if (videoBufferPos >= totalVideoBufferSize)
				break;
		}
		playReadyEncryptor.stopEncrypt();
		
		return result;
	}
	/**
	 * Uses the same NAL-unit walk and clear/encrypted split as encryptVideo, but each encrypted
	 * range overwrites videoBuffer, and the result holds only the IV and segment sizes.
	 */
	public static PlayReadyEncryptionResult encryptVideoInPlace(PlayReadyEncryptor playReadyEncryptor, byte[] videoBuffer, int videoBufferOffset, int videoBufferLen, int subSampleDataSize)
	{
		PlayReadyEncryptionResult result = new PlayReadyEncryptionResult();
		
		byte[] videoIv = playReadyEncryptor.startEncrypt();
		
		result.setIv(videoIv);
		int videoBufferPos = 0;
		
		int totalVideoBufferSize = videoBufferLen; 
		boolean isBlockAligned = playReadyEncryptor.isBlockAligned();
		int playReadyBlockSize = playReadyEncryptor.getBlockSize();
		
		while (videoBufferPos+4 <= totalVideoBufferSize)
		{
			int nalUnitSize = BufferUtils.byteArrayToInt(videoBuffer,videoBufferOffset + videoBufferPos, 4);
			if (nalUnitSize <= 0)
				break;
			if (videoBufferPos + 4 + nalUnitSize > totalVideoBufferSize)
				break;

			int nalUnitHeaderClearLen = subSampleDataSize;
			if (nalUnitHeaderClearLen > nalUnitSize + 4)
				nalUnitHeaderClearLen = nalUnitSize + 4;
			int  nalUnitDataToEncryptLen = nalUnitSize + 4 - nalUnitHeaderClearLen;
		
			int blockRemainder = 0;
			if (isBlockAligned)
				blockRemainder = nalUnitDataToEncryptLen % playReadyBlockSize;
			
			int clearDataLen = nalUnitHeaderClearLen + blockRemainder;
			int encDataLen = nalUnitDataToEncryptLen - blockRemainder;
			
			if (encDataLen > 0) {
				playReadyEncryptor.encryptChunkInPlace(videoBuffer, videoBufferOffset + videoBufferPos + clearDataLen, encDataLen);
			}
		
			long uencDataLen = encDataLen;
			
			result.addSegment(clearDataLen,(int) uencDataLen);

			videoBufferPos += 4 + nalUnitSize;
			
			if (videoBufferPos >= totalVideoBufferSize)
				break;
		}
		playReadyEncryptor.stopEncrypt();
		
		return result;
	}
}
