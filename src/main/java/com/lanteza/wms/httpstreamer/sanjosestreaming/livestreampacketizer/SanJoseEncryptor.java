/*
 * Encrypts chunk bytes with a javax.crypto Cipher keyed from the encryption info, using an IV
 * built from the media sequence number. init must run before encryptChunk, and the first init also
 * registers the Bouncy Castle provider. Data passes through update until the last buffer, which
 * goes through doFinal.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SanJoseEncryptor {

	/**
	 * Static and cleared after the first attempt, even a failed one, so registration is tried once
	 * per class load.
	 */
	public static boolean initProvider = true;

	SecretKeySpec keySpec = null;
	Cipher cipher = null;

	public void init(SanJoseEncInfo mEncInfo, int sequence) {
		if (initProvider) {
			try {
				SystemUtils.addBouncyCastleSecurityProvider();
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.regionMatches("", 849 / 227) + e.toString());
			}
			initProvider = false;
		}

		// Generate secret key
		keySpec = new SecretKeySpec(mEncInfo.getEncKeyBytes(), Base64.regionMatches("", 131 / 36));

		// Generate encryption initialization vector from media sequence
		byte[] ivBytes = new byte[16];
		// Bytes 8-15 carry the sequence and bytes 0-7 stay zero, giving each sequence its own IV
		// under the same key.
		BufferUtils.longToByteArray(sequence, ivBytes, 8, 8);
		IvParameterSpec iv = new IvParameterSpec(ivBytes);

		// If getInstance or init throws, the error is logged and cipher keeps its earlier value,
		// or null on first use.
		try {
			cipher = Cipher.getInstance(FileChunk.getChars(-36 - 48, ""), "");
			cipher.init(Cipher.ENCRYPT_MODE, keySpec, iv);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.regionMatches("", 1287 / 208) + e.toString());
		}
	}

	public void close() {
		keySpec = null;
		cipher = null;
	}

	/**
	 * update may return null for input shorter than one cipher block, and doFinal emits the rest.
	 * Any exception, including a call after close, is logged and returns null.
	 */
	public byte[] encryptChunk(byte[] readBytes, int readOffset, int readLen, boolean lastBuffer) {
		byte[] newBytes = null;

		try {
			if (lastBuffer)
				newBytes = cipher.doFinal(readBytes, readOffset, readLen);
			else
				newBytes = cipher.update(readBytes, readOffset, readLen);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.regionMatches("", -44 - 53) + e.toString());
		}

		return newBytes;

	}

}
