/*
 * Describes the pixel buffer by size, stride and start offset, plus a destination rectangle and
 * alignment. The fields are public and also reachable through setters and getters.
 */
package com.lanteza.wms.transcoder.model;

// an uncompressed video frame exchanged with the native session
public class TranscoderNativeVideoFrame
{
	public int width = 0;
	public int height = 0;
	public byte[] bytes = null;
	public int stride = 0;
	public int frameStartOffset = 0;
	public int dstX = 0;
	public int dstY = 0;
	public int dstWidth = 0;
	public int dstHeight = 0;
	public int dstAlign = 0;

	public boolean isValid()
	{
		// Valid when the buffer holds every row from the start offset on. Example: stride 1920,
		// height 1080 and offset 0 need at least 2073600 bytes.
		return bytes != null && width > 0 && height > 0 && bytes.length >= frameStartOffset + (stride * height);
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	public void setBytes(byte[] bytes)
	{
		this.bytes = bytes;
	}

	public void setFourcc(long fourcc)
	{
	}

	public void setStride(int stride)
	{
		this.stride = stride;
	}

	public void setFrameStartOffset(int frameStartOffset)
	{
		this.frameStartOffset = frameStartOffset;
	}

	public int getDstX()
	{
		return dstX;
	}

	public void setDstX(int dstX)
	{
		this.dstX = dstX;
	}

	public int getDstY()
	{
		return dstY;
	}

	public void setDstY(int dstY)
	{
		this.dstY = dstY;
	}

	public int getDstWidth()
	{
		return dstWidth;
	}

	public void setDstWidth(int dstWidth)
	{
		this.dstWidth = dstWidth;
	}

	public int getDstHeight()
	{
		return dstHeight;
	}

	public void setDstHeight(int dstHeight)
	{
		this.dstHeight = dstHeight;
	}

	public int getDstAlign()
	{
		return dstAlign;
	}

	public void setDstAlign(int dstAlign)
	{
		this.dstAlign = dstAlign;
	}
}
