/*
 * The defaults describe an inter frame with source format 0 until decoding sets them.
 */
package com.lanteza.wms.media.h263;

/** Values of an H.263 picture header: frame type (1 intra, 2 inter) and source format. */
public class H263Frame
{
	public int frameType = 2;
	public int sourceFormat = 0;
}
