/*
 * Contract for an ID3v2 frame that can be written into and read from byte arrays, with sizes given
 * separately for the whole frame and for its body.
 */
package com.lanteza.wms.media.mp3.model.idtags;

public interface IID3V2Frame
{
	public int serialize(byte targetArr[], int targetArr_off);
	public int getSize();
	public String getMapIdStr();
	public int getBodySize();
	public void deserializeBody(byte[] image, int off, int toOffset);
	public int serializeBody(byte targetArr[], int targetArr_off);
}
