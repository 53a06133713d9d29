/*
 * Receives the parts of an incoming stream: header and in-stream metadata as string maps, AAC
 * configuration and frames with their offsets, MP3 frames with format values, and trim signals.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.wms.media.aac.AACFrame;

import java.util.Map;

public interface IShoutCastFrameReceiver
{
	public void onMetaData(Map<String, String> metaData);
	public void onHeaderData(Map<String, String> metaData);
	public void onCodecConfigAAC(AACFrame aacFrame, byte[] data, long offset);
	public void onFrameAAC(AACFrame aacFrame, byte[] data, long offset);
	public void onFrameMP3(int frequency, int samplesPerFrame, int channels, byte[] syncHeader, byte[] config, byte[] data);
	public void onTrim();
}
