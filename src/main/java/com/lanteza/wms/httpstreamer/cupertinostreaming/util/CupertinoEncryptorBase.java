/*
 * Supplies null-returning defaults for the encryptor calls, so each subclass overrides only the
 * chunk or sample calls it supports.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

public abstract class CupertinoEncryptorBase implements ICupertinoEncryptor
{
	public byte[] encryptChunk(byte[] buf, int pos, int len, boolean finalize)
	{
		return null;
	}

	public byte[] encryptVideoNALUnit(byte[] frameBuffer, int frameOffset, int frameLen)
	{
		return null;
	}

	public byte[] encryptAudioFrame(int audioCodec, byte[] frameBuffer, int frameOffset, int frameLen, int metadataLen)
	{
		return null;
	}

}
