/*
 * Holds the two positions popGroupStart needs to patch a master element's size once all its
 * content has been written.
 */
package com.lanteza.wms.mediawriter.webm;

/** An EBML master element being written: where its 8 byte size field and its data start. */
public class WebMWriterGroupItem
{
	public int sizePosition = 0;
	public int dataPosition = 0;

	public WebMWriterGroupItem(long id, int sizePosition, int dataPosition)
	{
		this.sizePosition = sizePosition;
		this.dataPosition = dataPosition;
	}
}
