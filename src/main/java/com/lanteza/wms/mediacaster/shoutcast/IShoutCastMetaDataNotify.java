/*
 * Notifications tied to a ShoutCastReceiver: header data and metadata maps, plus AAC or MP3 encode
 * info given as frequency, samples per frame and channel count.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import java.util.Map;

public interface IShoutCastMetaDataNotify
{
	public void onHeaderData(ShoutCastReceiver shoutCastReceiver, Map<String, String> metaData);
	public void onMetaData(ShoutCastReceiver shoutCastReceiver, Map<String, String> metaData);
	public void onAACEncodeInfo(ShoutCastReceiver shoutCastReceiver, int frequency, int samplesPerFrame, int channels);
	public void onMP3EncodeInfo(ShoutCastReceiver shoutCastReceiver, int frequency, int samplesPerFrame, int channels);
}
