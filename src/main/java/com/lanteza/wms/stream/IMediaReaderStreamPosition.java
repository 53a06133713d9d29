/*
 * A position inside a media reader's data that can report whether it is valid.
 */
package com.lanteza.wms.stream;

public interface IMediaReaderStreamPosition
{
	public boolean isValid();
}
