/*
 * Adds the stream name, index and key rotation settings, but inherits equals and hashCode, so only
 * the three base identity fields decide equality.
 */
package com.lanteza.wms.drm.module.verimatrix;

// the Verimatrix resource a stream maps to, with its key positions and key rotation
public class VerimatrixResourceToStream extends VerimatrixResource
{
	public String streamName = null;
	public long positionCount = -1;
	public int streamIndex = -1;
	public long keyRotateInterval = -1;
	public long liveChunksPerKey = 0;
	public long vodChunksPerKey = 0;
}
