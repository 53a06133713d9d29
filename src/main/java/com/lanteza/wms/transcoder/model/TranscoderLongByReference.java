/*
 * Mutable box that lets a call return an extra long through its argument.
 */
package com.lanteza.wms.transcoder.model;

// a long the native session hands back by reference
public class TranscoderLongByReference
{
	public long value = 0;
}
