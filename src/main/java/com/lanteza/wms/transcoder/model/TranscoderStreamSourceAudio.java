package com.lanteza.wms.transcoder.model;

// source audio settings of a transcoder stream
public class TranscoderStreamSourceAudio extends TranscoderStreamSourceBase
{
}
