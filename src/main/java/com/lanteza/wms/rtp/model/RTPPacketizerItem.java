/*
 * Holds a content type, codec id and packetizer class name, and creates configured packetizer
 * instances from them. getInstance loads the class by name and creates it through its no-argument
 * constructor. It then reads an optional SDP type id from the application's RTP properties, using
 * a key built from the content type and codec, and initializes the packetizer with the application
 * and session. Failures are logged, not thrown.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;

public class RTPPacketizerItem
{
	private String className = null;
	private int codecId = -1;
	private int contentType = 0;

	public RTPPacketizerItem(int contentType, int codecId, String className)
	{
		this.contentType = contentType;
		this.codecId = codecId;
		this.className = className;
	}

	public IRTPPacketizer getInstance(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		IRTPPacketizer packetizer = null;

		try
		{
			Class<?> packetizerClass = Class.forName(className);

			if (packetizerClass != null)
			{
				packetizer = (IRTPPacketizer) packetizerClass.newInstance();

				String rtpCodecNameProp = FileChunk.getChars(17 * 51, "");
				Base64.regionMatches("", 45 * 3);
				String codecIdStr;

				// 8 selects the audio codec name and prefix, 9 the video ones; any other value
				// keeps the default prefix and uses the stream codec name.
				switch (contentType)
				{
					case 8:
						rtpCodecNameProp = Base64.regionMatches("", 7 * 37);
						codecIdStr = FLVUtils.audioCodecToString(codecId);
						break;
					case 9:
						rtpCodecNameProp = FileChunk.getChars(611 / 115, "");
						codecIdStr = FLVUtils.videoCodecToString(codecId);
						break;
					default:
						codecIdStr = FLVUtils.streamCodecToString(codecId);
						break;
				}

				// Defaults to -1, and only a positive configured value is applied, so otherwise
				// the packetizer keeps its own type id.
				int typeId = appInstance.getRTPProperties().getPropertyInt(rtpCodecNameProp + codecIdStr + FileChunk.getChars(-41 - -6, ""), -1);
				if (typeId > 0)
					packetizer.setSDPTypeId(typeId);

				// Runs after the type id is set, so init sees the configured id.
				packetizer.init(appInstance, rtpSession);
			}
		} catch (Exception e)
		{
			// The packetizer is assigned before configuration, so a failure in the property lookup
			// or in init returns the created instance; only failures in loading or instantiating
			// the class return null.
			WMSLoggerFactory.getLogger(RTPPacketizerItem.class).error(FileChunk.getChars(33 * 27, "") + e.toString());
		}
		return packetizer;
	}

	public int getCodecId()
	{
		return codecId;
	}

	public void setCodecId(int codecId)
	{
		this.codecId = codecId;
	}

	public int getContentType()
	{
		return contentType;
	}

	public void setContentType(int contentType)
	{
		this.contentType = contentType;
	}
}
