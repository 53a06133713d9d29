package com.lanteza.wms.media.model;

public interface IMediaCodecInfo
{
	public int getType();
	public boolean isAudio();
	public boolean isVideo();
	public int getCodecId();
	public byte[] getCodecConfig();
	public void setCodecConfig(byte[] codecConfig);
	public int getSerializeSize();
	public int serialize(byte[] outBuf, int outBufOfs);
	public int deserialize(byte[] buf, int ofs, int bufSize);
	public String toCodecsStr();
}
