/*
 * Contract for the factory's encryptors. The two is* methods tell callers whether to send whole
 * chunks to encryptChunk, or individual video NAL units and audio frames, after init and before
 * close.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

public interface ICupertinoEncryptor
{
	public void init(CupertinoEncInfo encInfo, int sequenceNumber, int segmentDuration);
	public void close();
	public byte[] encryptChunk(byte[] srcData, int start, int length, boolean addPKCS5Padding);
	public byte[] encryptVideoNALUnit(byte[] srcData, int offset, int lengthToWrite);
	public byte[] encryptAudioFrame(int encAudioType, byte[] srcData, int srcOffset, int srcLength, int metaDataSize);
	public boolean isChunkEncryptor();
	public boolean isSampleEncryptor();
}
