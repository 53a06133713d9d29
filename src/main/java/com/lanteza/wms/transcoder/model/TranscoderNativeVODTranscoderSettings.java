/*
 * Plain field record. Codec and GPU id start at -1, and implementation, profile, fit mode, sizes
 * and bitrate start at 0, until the caller sets them.
 */
package com.lanteza.wms.transcoder.model;

// video settings of a VOD transcode handed to the native session
public class TranscoderNativeVODTranscoderSettings
{
	public int videoCodec = -1;
	public int videoImplementation = 0;
	public int videoGPUID = -1;
	public int videoProfile = 0;
	public int videoFitMode = 0;
	public int videoWidth = 0;
	public int videoHeight = 0;
	public int videoBitrate = 0;
	public byte[] videoHeader = null;
}
