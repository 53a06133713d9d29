/*
 * Lifecycle callbacks for a media reader. Creation passes only the reader; init, open, metadata
 * extraction and close also pass the stream the reader serves.
 */
package com.lanteza.wms.stream;

public interface IMediaReaderActionNotify
{
	public void onMediaReaderCreate(IMediaReader mediaReader);
	public void onMediaReaderInit(IMediaReader mediaReader, IMediaStream stream);
	public void onMediaReaderOpen(IMediaReader mediaReader, IMediaStream stream);
	public void onMediaReaderExtractMetaData(IMediaReader mediaReader, IMediaStream stream);
	public void onMediaReaderClose(IMediaReader mediaReader, IMediaStream stream);
}
