package com.lanteza.wms.transcoder.model;

// source data settings of a transcoder stream
public class TranscoderStreamSourceData extends TranscoderStreamSourceBase
{
}
