/*
 * Plain holder for one ranged HTTP read; nothing here fills or checks its three fields.
 */
package com.lanteza.io;

// one HTTP range read: the raw response (header then body), its header and body length
public class HTTPByteReaderResult
{
	public byte[] buffer = null;
	public long contentLength = 0;
	public long headerLength = 0;
}
