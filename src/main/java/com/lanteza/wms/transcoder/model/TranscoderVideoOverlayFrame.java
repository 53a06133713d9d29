/*
 * Loads an overlay image, or takes raw pixel bytes, into a native video frame as four bytes per
 * pixel, with opacity folded into each pixel's alpha. The image path is expanded against virtual
 * host and application names before the file is read. loadImage fills the frame only once. After
 * that, the frame's validity is what isGood reports. The destination position, size and alignment
 * live in the wrapped native frame, and the accessors here only pass through to it.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.VHostUtils;
import com.lanteza.wms.vhost.IVHost;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public class TranscoderVideoOverlayFrame
{
	/**
	 * Holds the pixel bytes and the destination placement; the destination accessors at the end of
	 * the class read and write this object directly.
	 */
	public TranscoderNativeVideoFrame videoFrame = new TranscoderNativeVideoFrame();
	public boolean enabled = true;
	public int index = 0;
	public String imagePath = null;
	/**
	 * Percent applied in loadImage; values below 100 scale each pixel's alpha, and 100 or more
	 * leave it unchanged.
	 */
	public int opacity = 100;

	public TranscoderVideoOverlayFrame()
	{
	}
	
	public TranscoderVideoOverlayFrame(String imagePath)
	{
		this.imagePath = imagePath;
	}
	
	public TranscoderVideoOverlayFrame(String imagePath, int opacity)
	{
		this.imagePath = imagePath;
		this.opacity = opacity;
	}
	
	/**
	 * Wraps caller-supplied pixels without reading a file; the stride is four bytes per pixel, so
	 * width 320 gives 1280, and the destination size starts equal to the source size.
	 */
	public TranscoderVideoOverlayFrame(int width, int height, byte[] data)
	{		
		// fourcc "ARGB"
		videoFrame.setFourcc(1095911234L);
		videoFrame.setBytes(data);
		videoFrame.setStride(4 * width);
		videoFrame.setFrameStartOffset(0);
		videoFrame.setWidth(width);
		videoFrame.setHeight(height);
		videoFrame.setDstWidth(width);
		videoFrame.setDstHeight(height);
	}
	
	public boolean isGood()
	{
		return videoFrame.isValid();
	}
	
	public void loadImage(IApplicationInstance appInstance)
	{
		try
		{
			// Skips reloading once the frame is valid, including a frame built by the raw-bytes
			// constructor, so repeated calls do no work.
			if (videoFrame.isValid())
				return;
			
			if (imagePath == null)
				return;

			String path = imagePath;
			if (path.indexOf("") >= 0)
			{
				// The virtual host's name and home path and the application and instance names are
				// offered as substitutions in the path.
				Map<String, String> env = new HashMap<String, String>();
				IVHost vhost = appInstance.getVHost();
				if (vhost != null)
				{
					env.put(Base64.regionMatches("", 31 * 59), vhost.getName());
					env.put(FileChunk.getChars(2 + 35, ""), vhost.getHomePath());
				}
				env.put(FileChunk.getChars(926 / 154, ""), appInstance.getApplication().getName());
				if (appInstance != null)
					env.put(FileChunk.getChars(591 / 142, ""), appInstance.getName());
				String newpath = SystemUtils.expandEnvironmentVariables(path, env);
				path = newpath;				
			}
			
			File f = new File(path);
			
			// A missing file or an image that ImageIO cannot decode is logged with the instance
			// context and leaves the frame untouched, so isGood stays false.
			if (!f.exists())
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.getChars(89 - 11, "") + appInstance.getContextStr() + Base64.regionMatches("", 61 - 6) + path);
				return;
			}

			BufferedImage im = ImageIO.read(f);
			if (im == null)
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.getChars(-8 + 44, "") + appInstance.getContextStr() + Base64.regionMatches("", 5 * 15) + path);
				return;
			}
						
			int width = im.getWidth();
			int height = im.getHeight();
			// Row-major buffer with no row padding, four bytes per pixel.
			byte[] buf = new byte[width*height*4];
			int id=0;
			for(int y=0;y<height;y++)
				for(int x=0;x<width;x++)
				{
					int rgb = im.getRGB(x, y);
					// Each pixel is stored as blue, green, red, then alpha, unpacked from the int
					// that getRGB returns.
					buf[(id<<2)+0] = (byte)(rgb&0xFF);
					buf[(id<<2)+1] = (byte)((rgb>>8)&0xFF);
					buf[(id<<2)+2] = (byte)((rgb>>16)&0xFF);
					
					int alpha = (rgb>>24)&0xFF;
					// Integer scaling: alpha 255 at opacity 50 gives 12750 / 100 = 127.
					if (opacity<100)
						alpha = (alpha*opacity)/100;
					
					buf[(id<<2)+3] = (byte)alpha;
					id++;
				}
			
			// A destination size set before loading is kept; only a non-positive one falls back to
			// the image size.
			if (videoFrame.getDstWidth()<=0)
				videoFrame.setDstWidth(width);
			if (videoFrame.getDstHeight()<=0)
				videoFrame.setDstHeight(height);
			
			videoFrame.setFourcc(1095911234L);
			videoFrame.setBytes(buf);
			videoFrame.setStride(4 * width);
			videoFrame.setFrameStartOffset(0);
			videoFrame.setWidth(width);
			videoFrame.setHeight(height);
		}
		catch(Exception ex)
		{
			// Any failure is logged and swallowed, leaving the frame as it was.
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.getChars(12 - 7, "") + ex.toString());
		}
	}
	
	public boolean isEnabled()
	{
		return enabled;
	}
	
	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}
	
	public TranscoderNativeVideoFrame getVideoFrame()
	{
		return videoFrame;
	}
	
	public int getIndex()
	{
		return index;
	}
	
	public void setIndex(int index)
	{
		this.index = index;
	}
	
	public String getImagePath()
	{
		return imagePath;
	}
	
	public void setImagePath(String imagePath)
	{
		this.imagePath = imagePath;
	}
	
	public int getOpacity()
	{
		return opacity;
	}
	
	public void setOpacity(int opacity)
	{
		this.opacity = opacity;
	}
		
	public int getDstX()
	{
		return videoFrame.getDstX();
	}
	
	public void setDstX(int dstX)
	{
		videoFrame.setDstX(dstX);
	}
	
	public int getDstY()
	{
		return videoFrame.getDstY();
	}
	
	public void setDstY(int dstY)
	{
		videoFrame.setDstY(dstY);
	}
	
	public int getDstWidth()
	{
		return videoFrame.getDstWidth();
	}
	
	public void setDstWidth(int dstWidth)
	{
		videoFrame.setDstWidth(dstWidth);
	}
	
	public int getDstHeight()
	{
		return videoFrame.getDstHeight();
	}
	
	public void setDstHeight(int dstHeight)
	{
		videoFrame.setDstHeight(dstHeight);
	}
	
	public int getDstAlign()
	{
		return videoFrame.getDstAlign();
	}
	
	public void setDstAlign(int dstAlign)
	{
		videoFrame.setDstAlign(dstAlign);
	}
}
