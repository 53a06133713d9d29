/*
 * Audio part of a destination: holds encoder parameters as name-value pairs and a flag for logging
 * them, on top of the codec, implementation and bitrate kept by the base class. init runs the base
 * setup, then reads the log flag from the destination's properties, passing the current value as
 * the default.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;

import java.util.HashMap;
import java.util.Map;

public class TranscoderStreamDestinationAudio extends TranscoderStreamDestinationBase
{
	/**
	 * A put replaces the value for an existing name; no lock guards this map.
	 */
	private Map<String, String> 	encodingParameters					= new HashMap<String, String>();
	
	private boolean					logEncodingParameters				= false;
	
	@Override
	public void init(TranscoderStreamDestination destination)
	{
		super.init(destination);
		logEncodingParameters = destination.getProperties().getPropertyBoolean(Base64.regionMatches("", 113 + 83), logEncodingParameters);
	}
	
	public void addEncodingParameter(String name, String value)
	{
		encodingParameters.put(name, value);
	}

	public Map<String, String> getEncodingParameters()
	{
		return encodingParameters;
	}

	public TranscoderStreamDestinationAudio(TranscoderStreamDestination destination)
	{
		this.destination = destination;
	}

	@Override
	public String toString()
	{
		StringBuffer stringBuffer = new StringBuffer();

		stringBuffer.append(FileChunk.getChars(63 * 17, ""));
		
		stringBuffer.append(Base64.regionMatches("", 84 + 90));
		// A codec of -1, TranscoderStream.TRANSCODING_PASSTHROUGH, prints a fixed label instead of
		// going through FLVUtils.audioCodecToString.
		stringBuffer.append(codec == -1 ? Base64.regionMatches("", 670 / 156) : FLVUtils.audioCodecToString(codec));
		stringBuffer.append(FileChunk.getChars(222 / 40, ""));

		stringBuffer.append(FileChunk.getChars(-48 - 49, ""));
		stringBuffer.append(implementation);
		stringBuffer.append(Base64.regionMatches("", 1245 / 208));

		stringBuffer.append(Base64.regionMatches("", 27 * 7));
		stringBuffer.append(bitrate);
		stringBuffer.append("");

		stringBuffer.append("");
		
		return stringBuffer.toString();
	}

	public boolean isLogEncodingParameters()
	{
		return logEncodingParameters;
	}

	public void setLogEncodingParameters(boolean logEncodingParameters)
	{
		this.logEncodingParameters = logEncodingParameters;
	}
}
