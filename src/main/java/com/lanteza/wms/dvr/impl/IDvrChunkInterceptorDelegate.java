/*
 * Hook that is given the DVR stream store once, then asked for each chunk, from the key frame
 * numbers and holders for video, audio and data, whether to store it.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrStreamStore;

public interface IDvrChunkInterceptorDelegate
{
	public abstract void init(IDvrStreamStore store);

	public abstract boolean shouldStoreChunk(int videoKeyFrameNum, DvrPacketHolder videoHolder, int audioKeyFrameNum, DvrPacketHolder audioHolder, int dataKeyFrameNum, DvrPacketHolder dataHolder);
}
