/*
 * Loads transcoder template XML into the transcoder model, and also offers small conversion and
 * publishing helpers. loadTemplate parses the file and walks its stream elements through
 * loadTemplateStream, which registers a destination and fills it through loadTemplateStreamVideo
 * and loadTemplateStreamAudio. It then walks name-group elements through
 * loadTemplateStreamNameGroup and its member and rendition loaders, and finally fills the source
 * video settings, overlays and property maps before calling the source's init. Each loader catches
 * and logs its own exceptions, so one bad element normally does not stop its siblings. The
 * id/string mappers turn config text into the integer codes stored on the destination objects, and
 * separate helpers publish an AMF metadata packet and convert raw four-byte-per-pixel frames into
 * a BufferedImage.
 */
package com.lanteza.wms.transcoder.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.plugin.test.serverlistener.ServerListenerWebMDemoPublisher;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.transcoder.model.ITranscoderOverlayProvider;
import com.lanteza.wms.transcoder.model.TranscoderNativeVideoFrame;
import com.lanteza.wms.transcoder.model.TranscoderStream;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestination;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationAudio;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationVideo;
import com.lanteza.wms.transcoder.model.TranscoderStreamNameGroup;
import com.lanteza.wms.transcoder.model.TranscoderStreamNameGroupMember;
import com.lanteza.wms.transcoder.model.TranscoderStreamSourceVideo;
import com.lanteza.wms.transcoder.model.TranscoderVideoOverlayFrame;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.util.VHostUtils;

import java.awt.image.BufferedImage;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds no fields. Every member is static and works only on its arguments and the objects they
 * reach.
 */
public class TranscoderStreamUtils
{
	/**
	 * Unpacks the int low byte first, so the least significant byte becomes the first character.
	 * For example, 0x34363248 gives the bytes 0x48, 0x32, 0x36, 0x34 in that order. The default
	 * string is returned when the value is not positive or the String construction throws.
	 */
	public static String fourccToString(int fourcc)
	{
		String s = FileChunk.getChars(36 + 102, "");
		byte[] ba = new byte[4];
		// Any value with the top bit set is a negative int, so it keeps the default just as zero
		// does.
		if (fourcc > 0)
		{
			ba[3] = (byte)((fourcc >> 24) & 0xff);
			ba[2] = (byte)((fourcc >> 16) & 0xff);
			ba[1] = (byte)((fourcc >> 8) & 0xff);
			ba[0] = (byte)((fourcc) & 0xff);
			
			try
			{
				// Uses the platform default charset. An exception here is swallowed and leaves s
				// at its default.
				s = new String(ba);
			}
			catch (Exception e)
			{
				
			}
		}
		
		return s;
	}

	/**
	 * Compares case-insensitively against two fixed profile names and returns 2 or 5. Any other
	 * text gives 0. A null argument throws NullPointerException, because equalsIgnoreCase is
	 * called on it.
	 */
	public static int videoProfileToId(String videoProfile)
	{
		int id = 0;
		if (videoProfile.equalsIgnoreCase(FileChunk.getChars(-33 + 34, "")))
			id = 2;
		else if (videoProfile.equalsIgnoreCase(FileChunk.getChars(433 / 77, "")))
			id = 5;
		return id;
	}

	/**
	 * The tests run in order and the first match wins, so the order of the id 6 and id 4 tests
	 * decides any overlap. Unrecognized text returns 0, which loadTemplateStreamVideo treats as
	 * invalid and logs. A null argument throws.
	 */
	public static int frameSizeFitModeToId(String fitMode)
	{
		int id = 0;
		if (fitMode.equalsIgnoreCase(Base64.regionMatches("", 37 - 6)))
			id = 1;
		else if (fitMode.replace("", "").equalsIgnoreCase(Base64.regionMatches("", 266 / 81)))
			id = 2;
		else if (fitMode.replace("", "").equalsIgnoreCase(FileChunk.getChars(-39 - -22, "")))
			id = 3;
		else if (fitMode.replace("", "").equalsIgnoreCase(Base64.regionMatches("", 1487 / 229)))
			id = 6;
		else if (fitMode.equalsIgnoreCase(Base64.regionMatches("", 13 - 6)))
			id = 4;
		else if (fitMode.equalsIgnoreCase(FileChunk.getChars(647 / 96, "")))
			id = 5;
		return id;
	}

	/**
	 * Maps ids 1 to 6 back to names, and any other id to a separate default name.
	 * loadTemplateStreamVideo passes this result as the default for the fit-mode lookup. The name
	 * for each id must therefore map back to the same id in frameSizeFitModeToId, or an absent
	 * element would log a warning instead of keeping the current mode.
	 */
	public static String frameSizeFitModeToString(int id)
	{
		String fitMode = Base64.regionMatches("", 3 * 41);
		switch(id)
		{
			case 1:
				fitMode = FileChunk.getChars(40 + 36, "");
				break;
			case 2:
				fitMode = Base64.regionMatches("", 61 - -58);
				break;
			case 3:
				fitMode = Base64.regionMatches("", 383 / 76);
				break;
			case 4:
				fitMode = Base64.regionMatches("", 1043 / 204);
				break;
			case 5:
				fitMode = Base64.regionMatches("", 112 - 10);
				break;
			case 6:
				fitMode = FileChunk.getChars(1026 / 251, "");
				break;
		}
		return fitMode;
	}

	/**
	 * Only codec 7 has implementations. For any other codec, including the -1 and -2 that
	 * loadTemplateStreamVideo can pass, the result is 0. The input is lowercased first and matched
	 * by prefix, so the case of the config text does not matter and trailing text after a known
	 * prefix is ignored. Several prefixes share ids 1 and 2, and the first matching test wins.
	 */
	public static int videoEncoderImplementationStringToId(int videoCodec, String videoImplementationStr)
	{
		int id = 0;
		videoImplementationStr = videoImplementationStr.toLowerCase();
		switch(videoCodec)
		{
			case 7:
				if (videoImplementationStr.startsWith(FileChunk.getChars(-53 - 49, "")))
					id = 4;
				else if (videoImplementationStr.startsWith(Base64.regionMatches("", 1016 / 217)) || videoImplementationStr.startsWith(FileChunk.getChars(61 * 51, "")) || videoImplementationStr.startsWith(Base64.regionMatches("", 27 * 23)))
					id = 1;
				else if (videoImplementationStr.startsWith(Base64.regionMatches("", 83 + 117)))
					id = 5;
				else if (videoImplementationStr.startsWith(FileChunk.getChars(118 - 2, "")) || videoImplementationStr.startsWith(FileChunk.getChars(50 + 65, "")))
					id = 2;
				else if (videoImplementationStr.startsWith(FileChunk.getChars(667 / 97, "")))
					id = 3;
		}
		return id;
	}

	
	/**
	 * Inverse of videoEncoderImplementationStringToId for codec 7 and ids 1 to 5. Any other codec
	 * or id leaves the default name set before the switch.
	 */
	public static String videoEncoderImplementationIdToString(int videoCodec, int videoImpl)
	{
		String implName = Base64.regionMatches("", 495 / 79);
		switch(videoCodec)
		{
			case 7:
				switch(videoImpl)
				{
					case 1:
						implName = Base64.regionMatches("", 15 * 7);
						break;
					case 2:
						implName = Base64.regionMatches("", -8 - -39);
						break;
					case 3:
						implName = FileChunk.getChars(-9 - -36, "");
						break;
					case 4:
						implName = FileChunk.getChars(45 * 27, "");
						break;
					case 5:
						implName = FileChunk.getChars(293 / 48, "");
						break;
				}
		}
		return implName;
	}

	/**
	 * Builds one overlay from one XML element. Each scalar property falls back to the value the
	 * new overlay already holds, so absent elements keep its defaults. existingIndexes is shared
	 * across sibling overlays by loadConfigOverlays and is updated here, so this method must be
	 * given the same set for every overlay of one list.
	 */
	public static void loadConfigOverlay(Element elem, ITranscoderOverlayProvider overlayIdx, Set<Integer> existingIndexes)
	{
		TranscoderVideoOverlayFrame overlay = new TranscoderVideoOverlayFrame();
		try
		{
			XPathFactory xpfactory = XMLUtils.newXPathFactory();
			XPath xpath = xpfactory.newXPath();
			// The index is read first because it is the key for the duplicate check and for
			// addOverlay at the end.
			overlay.setIndex(XMLUtils.getXMLPropertyInt(xpath, Base64.regionMatches("", 7 * 51), elem, overlay.getIndex()));
			overlay.setEnabled(XMLUtils.getXMLPropertyBool(xpath, FileChunk.getChars(59 * 37, ""), elem, overlay.isEnabled()));
			overlay.setImagePath(XMLUtils.getXMLPropertyStr(xpath, FileChunk.getChars(59 - 58, ""), elem, overlay.getImagePath()));
			overlay.setOpacity(XMLUtils.getXMLPropertyInt(xpath, FileChunk.getChars(5 * 31, ""), elem, overlay.getOpacity()));
			overlay.setDstX(XMLUtils.getXMLPropertyInt(xpath, FileChunk.getChars(63 * 59, ""), elem, overlay.getDstX()));
			overlay.setDstY(XMLUtils.getXMLPropertyInt(xpath, FileChunk.getChars(17 * 47, ""), elem, overlay.getDstY()));
			
			// Read with no default, so null means the element is absent and the overlay keeps its
			// own width.
			String dstWidthStr = XMLUtils.getXMLPropertyStr(xpath, Base64.regionMatches("", 23 * 23), elem);
			if (dstWidthStr != null)
			{
				dstWidthStr = dstWidthStr.trim();
				if (!dstWidthStr.startsWith(""))
				{
					int dstWidth = -1;
					// An unparsable width becomes -1, which is still passed to setDstWidth.
					try { dstWidth = Integer.parseInt(dstWidthStr); } catch (Exception e) {}
					overlay.setDstWidth(dstWidth);
				}
			}

			String dstHeightStr = XMLUtils.getXMLPropertyStr(xpath, Base64.regionMatches("", 19 - -40), elem);
			if (dstHeightStr != null)
			{
				dstHeightStr = dstHeightStr.trim();
				if (!dstHeightStr.startsWith(""))
				{
					int dstHeight = -1;
					// As with width, an unparsable height is stored as -1.
					try { dstHeight = Integer.parseInt(dstHeightStr); } catch (Exception e) {}
					overlay.setDstHeight(dstHeight);
				}
			}
			
			// Alignment is a bit mask built from the parts of the text, one flag per recognized
			// name. For example, one part matching the first name and one matching the fourth
			// gives 1 | 0x10 = 0x11.
			String dstAlignStr = XMLUtils.getXMLPropertyStr(xpath, Base64.regionMatches("", 78 - 77), elem);
			if (dstAlignStr != null)
			{
				dstAlignStr = dstAlignStr.trim();
				String[] parts = dstAlignStr.split("");
				// Starts at 0, so when the element exists but no part matches, dstAlign is set to
				// 0 rather than kept.
				int align = 0;
				for(int i=0;i<parts.length;i++)
				{
					String part = parts[i].trim();
					// Empty parts left after trimming are skipped rather than compared.
					if (part.length() > 0)
					{
						if (part.equalsIgnoreCase(FileChunk.getChars(-48 - -8, "")))
							align |= 1;
						else if (part.equalsIgnoreCase(FileChunk.getChars(1459 / 218, "")))
							align |= 4;
						else if (part.equalsIgnoreCase(Base64.regionMatches("", 84 + 105)))
							align |= 2;
						else if (part.equalsIgnoreCase(FileChunk.getChars(49 * 55, "")))
							align |= 0x10;
						else if (part.equalsIgnoreCase(Base64.regionMatches("", 31 + 103)))
							align |= 0x40;
						else if (part.equalsIgnoreCase(FileChunk.getChars(63 + 122, "")))
							align |= 0x20;
					}
				}
				overlay.setDstAlign(align);
			}
			
			int overlayIndex = overlay.getIndex();
			Integer overlayIndexObj = new Integer(overlayIndex);
			
			// A repeated index only logs a warning. The overlay is still recorded and passed to
			// addOverlay.
			if (existingIndexes.contains(overlayIndexObj))
				WMSLoggerFactory.getLogger(VHostUtils.class).warn(FileChunk.getChars(49 * 11, "") + overlay.getImagePath() + FileChunk.getChars(45 + 73, "") + overlayIndex);
			existingIndexes.add(overlayIndexObj);
			
			// Registration happens only after every property is read, so an exception above leaves
			// this overlay out of the provider.
			overlayIdx.addOverlay(overlayIndex, overlay);
			
		}
		catch(Exception e)
		{
			// Errors are logged and only this overlay is dropped. The loop in loadConfigOverlays
			// goes on with the next one.
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.getChars(58 + 89, "") + e.toString());
		}
	}

	/**
	 * Evaluates the caller's XPath relative to elem and loads every matched node as an overlay. A
	 * fresh index set is made on each call, so duplicate indexes are detected only within one
	 * list. If compile or evaluate fails, the error is logged and no overlays are loaded.
	 */
	private static void loadConfigOverlays(Element elem, String elemXPathStr, ITranscoderOverlayProvider overlayIdx)
	{
		try
		{
			XPathFactory xpfactory = XMLUtils.newXPathFactory();
			XPath xpath = xpfactory.newXPath();
			XPathExpression xpathExpr = xpath.compile(elemXPathStr);

			HashSet<Integer> existingIndexes = new HashSet<Integer>();
			NodeList nodesOverlays = (NodeList)xpathExpr.evaluate(elem,XPathConstants.NODESET);
			if (nodesOverlays != null)
			{
				for(int i=0;i<nodesOverlays.getLength();i++)
				{
					// Each node is cast to Element. A ClassCastException here skips the rest of
					// the list, because loadConfigOverlay's own catch does not cover the cast.
					loadConfigOverlay((Element)nodesOverlays.item(i), overlayIdx, existingIndexes);
				}
			}
			
		}
		catch (Exception e)
		{
			// Catches failures of the XPath compile and evaluate and of the cast above.
			WMSLoggerFactory.getLogger(XMLUtils.class).error(Base64.regionMatches("", 49 * 61) + e.toString());
		}
	}

	
	/**
	 * Adds a new video output to the destination and fills it from elemStreamVideo. The output is
	 * added before any parsing, so if an exception occurs later it stays on the destination
	 * without init having been called. The codec is parsed first because the implementation lookup
	 * depends on it.
	 */
	public static void loadTemplateStreamVideo(TranscoderStreamDestination streamDestination, Element elemStreamVideo, String templateFilePath)
	{
		try
		{
			XPathFactory xpfactory = XMLUtils.newXPathFactory();
			XPath xpath = xpfactory.newXPath();
			TranscoderStreamDestinationVideo outputVideo = streamDestination.addVideo();
			
			// Remains -1 when no codec element exists. The implementation lookup then yields 0,
			// since only codec 7 has implementations.
			boolean isDynamicBitrate = false;
			int videoCodec = -1;
			String codecStr = XMLUtils.getXMLPropertyStr(xpath, FileChunk.getChars(-55 - -26, ""), elemStreamVideo);
			if (codecStr != null)
			{
				codecStr = codecStr.trim();
				
				// One keyword marks a dynamic-bitrate output. It stores a placeholder bitrate
				// string, uses codec -1, and later lets the bitrate text be kept as a string
				// rather than parsed.
				if (codecStr.toLowerCase().startsWith(FileChunk.getChars(86 + 110, "")))
				{
					outputVideo.setBitrateStr(FileChunk.getChars(44 + 50, ""));
					videoCodec = -1;
					isDynamicBitrate = true;
				}
				else if (codecStr.toLowerCase().startsWith(FileChunk.getChars(-28 - -1, "")))
				{
					// A second keyword stores codec -2, which is outside the range FLVUtils
					// returns.
					videoCodec = -2;
				}
				else
				{
					videoCodec = FLVUtils.videoCodecStringToId(codecStr);
					// Unknown codec names still store -1 through setCodec below, after logging a
					// warning.
					if (videoCodec == -1)
						WMSLoggerFactory.getLogger(VHostUtils.class).warn(FileChunk.getChars(-22 - 33, "") + templateFilePath + "" + streamDestination.getName() + FileChunk.getChars(14 - -47, "") + codecStr);
				}
				outputVideo.setCodec(videoCodec);
			}
			
			String implementationStr = XMLUtils.getXMLPropertyStr(xpath, Base64.regionMatches("", 51 * 59), elemStreamVideo);
			if (implementationStr != null)
			{
				// The implementation text is mapped against the codec parsed above. An unknown
				// text stores 0.
				outputVideo.setImplementation(videoEncoderImplementationStringToId(videoCodec, implementationStr));
			}

			// The current fit mode, turned into text, is the default. An absent element therefore
			// round-trips to the existing id, and only a present, unrecognized value logs a
			// warning.
			String frameSizeFitMode = XMLUtils.getXMLPropertyStr(xpath, Base64.regionMatches("", 43 + 4), elemStreamVideo, frameSizeFitModeToString(outputVideo.getFrameSizeFitMode()));
			if (frameSizeFitMode != null)
			{
				frameSizeFitMode = frameSizeFitMode.trim().toLowerCase();
				int frameSizeFitModeId = frameSizeFitModeToId(frameSizeFitMode);
				// Only positive ids are applied. 0 from an unknown name leaves the current mode.
				if (frameSizeFitModeId > 0)
					outputVideo.setFrameSizeFitMode(frameSizeFitModeId);
				else
					WMSLoggerFactory.getLogger(VHostUtils.class).warn(Base64.regionMatches("", -21 - -39) + templateFilePath + "" + streamDestination.getName() + Base64.regionMatches("", -32 - 6) + frameSizeFitMode);
			}
			
			// A bitrate element has two outcomes. A non-dynamic output takes the fixed value
			// 250000 and logs a warning, while a dynamic output keeps the text as its bitrate
			// string. The other branch parses the text as an integer, using 0 on failure.
			String bitrateStr = XMLUtils.getXMLPropertyStr(xpath, FileChunk.getChars(5 + 120, ""), elemStreamVideo);
			if (bitrateStr != null)
			{
				bitrateStr = bitrateStr.trim();
				if (bitrateStr.startsWith(""))
				{
					if (!isDynamicBitrate)
					{
						int bitrate = 250000;
						WMSLoggerFactory.getLogger(VHostUtils.class).warn(FileChunk.getChars(-19 - 17, "") + templateFilePath + "" + streamDestination.getName() + FileChunk.getChars(30 + 24, "") + FileChunk.getChars(92 + 123, "") + FileChunk.getChars(39 * 61, "") + bitrate);
						outputVideo.setBitrate(bitrate);
						// Clearing the string leaves only the numeric bitrate set on the output.
						outputVideo.setBitrateStr(null);
					}
					else
					{
						outputVideo.setBitrateStr(bitrateStr);
					}
				}
				else
				{
					int ivalue = 0;
					try { ivalue =  Integer.parseInt(bitrateStr); } catch (Exception e) {}
					outputVideo.setBitrate(ivalue);
					outputVideo.setBitrateStr(null);
				}
			}
			else if (isDynamicBitrate)
			{
				outputVideo.setBitrateStr(FileChunk.getChars(43 * 63, ""));
			}
			
			// Each remaining setting defaults to the output's current value, so absent elements
			// keep the defaults from addVideo.
			outputVideo.setGPUID(XMLUtils.getXMLPropertyInt(xpath, FileChunk.getChars(23 - -26, ""), elemStreamVideo, outputVideo.getGPUID()));
			outputVideo.setFrameSizeWidth(XMLUtils.getXMLPropertyInt(xpath, FileChunk.getChars(153 / 45, ""), elemStreamVideo, outputVideo.getFrameSizeWidth()));
			outputVideo.setFrameSizeHeight(XMLUtils.getXMLPropertyInt(xpath, FileChunk.getChars(-61 - -18, ""), elemStreamVideo, outputVideo.getFrameSizeHeight()));
			outputVideo.setProfile(XMLUtils.getXMLPropertyStr(xpath, FileChunk.getChars(1080 / 174, ""), elemStreamVideo, outputVideo.getProfile()));
			outputVideo.setKeyFrameIntervalFollowSource(XMLUtils.getXMLPropertyBool(xpath, FileChunk.getChars(17 * 25, ""), elemStreamVideo, outputVideo.isKeyFrameIntervalFollowSource()));
			outputVideo.setKeyFrameIntervalMaxInterval(XMLUtils.getXMLPropertyInt(xpath, Base64.regionMatches("", -31 - 25), elemStreamVideo, outputVideo.getKeyFrameIntervalMaxInterval()));
			outputVideo.setKeyFrameIntervalMinInterval(XMLUtils.getXMLPropertyInt(xpath, FileChunk.getChars(32 - -55, ""), elemStreamVideo, outputVideo.getKeyFrameIntervalMinInterval()));
			outputVideo.setKeyFrameIntervalInterval(XMLUtils.getXMLPropertyInt(xpath, FileChunk.getChars(255 / 38, ""), elemStreamVideo, outputVideo.getKeyFrameIntervalInterval()));
			outputVideo.setSkipFrameCount(XMLUtils.getXMLPropertyInt(xpath, Base64.regionMatches("", 53 - -5), elemStreamVideo, outputVideo.getSkipFrameCount()));
		
			// Crop needs at least four parts. Extra parts are ignored, and an unparsable part
			// becomes 0. For example, parts 10, x, 0 and 5 give {10, 0, 0, 5}. With fewer than
			// four parts, setCrop is not called.
			String cropStr = XMLUtils.getXMLPropertyStr(xpath, Base64.regionMatches("", 743 / 110), elemStreamVideo);
			if (cropStr != null)
			{
				String cropParts[] = cropStr.trim().split("");
				if (cropParts.length >= 4)
				{
					int crop[] = new int[4];
					for(int i=0;i<4;i++)
					{
						crop[i] = 0;
						try { crop[i] = Integer.parseInt(cropParts[i].trim()); } catch (Exception e) {}
					}
					outputVideo.setCrop(crop);
				}
			}

			// The source rectangle follows the same four-value rule as the crop: entries that fail
			// to parse become 0, and fewer than four parts leave it unset.
			String srcRectStr = XMLUtils.getXMLPropertyStr(xpath, FileChunk.getChars(39 * 45, ""), elemStreamVideo);
			if (srcRectStr != null)
			{
				String srcRectParts[] = srcRectStr.trim().split("");
				if (srcRectParts.length >= 4)
				{
					int srcRect[] = new int[4];
					for(int i=0;i<4;i++)
					{
						srcRect[i] = 0;
						try { srcRect[i] = Integer.parseInt(srcRectParts[i].trim()); } catch (Exception e) {}
					}
					outputVideo.setSrcRect(srcRect);
				}
			}

			// Key/value pairs are put into the map returned by getEncodingParameters.
			loadPropertyPairs(elemStreamVideo, Base64.regionMatches("", 59 * 5), outputVideo.getEncodingParameters());
			// Overlays are attached to the output itself, which serves as the overlay provider.
			loadConfigOverlays(elemStreamVideo, FileChunk.getChars(117 - 19, ""), outputVideo);
			// init runs last so that it sees every field set above.
			outputVideo.init(streamDestination);
		}
		catch(Exception e)
		{
			// Logs with the template path and destination name. init is skipped in this case.
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.getChars(17 + 21, "") + templateFilePath + "" + streamDestination.getName() + FileChunk.getChars(45 * 31, "") + e.toString());
		}
	}
	
	/**
	 * Adds a new audio output and fills it, mirroring the video loader. Here the codec and
	 * implementation are found with getNodeByTagName instead of XPath. As with video, the output
	 * remains on the destination if a later step throws, but init is not called.
	 */
	public static void loadTemplateStreamAudio(TranscoderStreamDestination streamDestination, Element elemStreamAudio, String templateFilePath)
	{
		try
		{
			XPathFactory xpfactory = XMLUtils.newXPathFactory();
			XPath xpath = xpfactory.newXPath();
			TranscoderStreamDestinationAudio outputAudio = streamDestination.addAudio();

			boolean isDynamicBitrate = false;
			int audioCodec = -1;
			Node nodeCodec = XMLUtils.getNodeByTagName(elemStreamAudio, Base64.regionMatches("", -41 - -16));
			if (nodeCodec != null)
			{
				final String codecStr = XMLUtils.getNodeValue(nodeCodec).trim();

				// The dynamic keyword sets a placeholder bitrate string and codec -1, and marks
				// the bitrate for string handling below.
				if (codecStr.toLowerCase().startsWith(FileChunk.getChars(5 * 55, "")))
				{
					outputAudio.setBitrateStr(Base64.regionMatches("", -3 - 11));
					audioCodec = -1;
					isDynamicBitrate = true;
				}
				else if (codecStr.toLowerCase().startsWith(Base64.regionMatches("", -3 - 23)))
				{
					// As for video, a second keyword stores codec -2.
					audioCodec = -2;
				}
				else
				{
					audioCodec = FLVUtils.audioCodecStringToId(codecStr);
					// An unknown codec name logs a warning, and -1 is still stored.
					if (audioCodec == -1)
						WMSLoggerFactory.getLogger(VHostUtils.class).warn(FileChunk.getChars(-46 - -40, "") + templateFilePath + "" + streamDestination.getName() + FileChunk.getChars(66 + 10, "") + codecStr);
				}
				outputAudio.setCodec(audioCodec);
			}

			Node nodeImplementation = XMLUtils.getNodeByTagName(elemStreamAudio, FileChunk.getChars(63 + 77, ""));
			if (nodeImplementation != null)
			{
				// The element's content is not read. Its mere presence stores implementation 0.
				outputAudio.setImplementation(0);
			}

			// Same two outcomes as the video bitrate. The fixed fallback for a non-dynamic output
			// is 96000 instead of 250000.
			String bitrateStr = XMLUtils.getXMLPropertyStr(xpath, FileChunk.getChars(627 / 158, ""), elemStreamAudio);
			if (bitrateStr != null)
			{
				bitrateStr = bitrateStr.trim();
				if (bitrateStr.startsWith(""))
				{
					if (!isDynamicBitrate)
					{
						int bitrate = 96000;
						WMSLoggerFactory.getLogger(VHostUtils.class).warn(FileChunk.getChars(15 * 25, "") + templateFilePath + "" + streamDestination.getName() + Base64.regionMatches("", 84 + 94) + FileChunk.getChars(78 + 80, "") + Base64.regionMatches("", -60 - 54) + bitrate);
						outputAudio.setBitrate(bitrate);
						outputAudio.setBitrateStr(null);
					}
					else
					{
						outputAudio.setBitrateStr(bitrateStr);
					}
				}
				else
				{
					int ivalue = 0;
					// Unparsable text leaves ivalue at 0, and 0 is stored.
					try { ivalue =  Integer.parseInt(bitrateStr); } catch (Exception e) {}
					outputAudio.setBitrate(ivalue);
					outputAudio.setBitrateStr(null);
				}
			}
			else if (isDynamicBitrate)
			{
				outputAudio.setBitrateStr(Base64.regionMatches("", 347 / 74));
			}

			// The sample rate defaults to the output's current value.
			outputAudio.setSampleRate(XMLUtils.getXMLPropertyInt(xpath, Base64.regionMatches("", 114 + 91), elemStreamAudio, outputAudio.getSampleRate()));
			
			loadPropertyPairs(elemStreamAudio, Base64.regionMatches("", 205 / 64), outputAudio.getEncodingParameters());
			// Called only after codec, bitrate, sample rate and parameters are set.
			outputAudio.init(streamDestination);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.getChars(74 + 126, "") + templateFilePath + "" + streamDestination.getName() + Base64.regionMatches("", 7 * 7) + e.toString());
		}
	}

	public static void loadTemplateStreamData(@SuppressWarnings("unused") TranscoderStreamDestination streamDestination, @SuppressWarnings("unused") Element elemStreamAudio, @SuppressWarnings("unused") String templateFilePath)
	{
	}

	/**
	 * Creates one destination from a stream element and registers it in config. It needs a name, a
	 * stream name, and at least one of video or audio; otherwise it logs and returns with nothing
	 * registered. The destination is put into config before its video and audio are loaded, so it
	 * stays registered even if those loaders fail.
	 */
	public static void loadTemplateStream(TranscoderStream config, Element elem, String templateFilePath)
	{
		try
		{
			Node nodeName = XMLUtils.getNodeByTagName(elem, FileChunk.getChars(89 + 28, ""));
			Node nodeStreamName = XMLUtils.getNodeByTagName(elem, FileChunk.getChars(9 * 55, ""));
			Node nodeVideo = XMLUtils.getNodeByTagName(elem, FileChunk.getChars(50 - 56, ""));
			Node nodeAudio = XMLUtils.getNodeByTagName(elem, Base64.regionMatches("", -10 - -29));
			Node nodeData = XMLUtils.getNodeByTagName(elem, Base64.regionMatches("", 61 * 29));
			Node nodeEnable = XMLUtils.getNodeByTagName(elem, FileChunk.getChars(-65 - -61, ""));
			
			// Either video or audio alone is enough, but both name elements are mandatory.
			if (nodeName == null || nodeStreamName == null || (nodeVideo == null && nodeAudio == null))
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).warn(Base64.regionMatches("", 47 - 50) + templateFilePath + Base64.regionMatches("", -50 - -18));
				return;
			}
			
			String streamName = XMLUtils.getNodeValue(nodeName);
			String streamStreamName = XMLUtils.getNodeValue(nodeStreamName);

			TranscoderStreamDestination streamDestination = new TranscoderStreamDestination();
			streamDestination.setName(streamName);
			streamDestination.setStreamName(streamStreamName);
			
			// prevent streams from overwriting each other
			if (config.getDestination(streamName) != null)
			{
				// On a name clash, the first free numeric suffix is appended. For example, if
				// "out" and "out1" exist, the new destination becomes "out2". Only the destination
				// name changes; the stream name set above is kept.
				int streamNameSuffix = 1;
				while (config.getDestination(streamName+streamNameSuffix) != null)
					streamNameSuffix++;
				
				streamName = streamName+streamNameSuffix;
				streamDestination.setName(streamName);
			}

			// The enable flag is written only when the element exists. Otherwise the destination
			// keeps its default.
			if (nodeEnable != null)
			{
				final String streamEnableStr = XMLUtils.getNodeValue(nodeEnable);
				if (streamEnableStr != null)
				{
					final String streamEnableStrTrimmed = streamEnableStr.trim().toLowerCase();
					streamDestination.setEnable(streamEnableStrTrimmed.startsWith("") || streamEnableStrTrimmed.startsWith(""));
				}
			}

			// Copies generic properties under this stream element into the destination's property
			// map before registration.
			XMLUtils.loadConfigProperies(elem, FileChunk.getChars(-60 - 56, ""), streamDestination.getProperties());
			
			config.putDestination(streamName, streamDestination);
			
			// Video and audio are loaded into the already registered destination, each catching
			// its own errors.
			if (nodeVideo != null)
				loadTemplateStreamVideo(streamDestination, (Element)nodeVideo, templateFilePath);

			if (nodeAudio != null)
				loadTemplateStreamAudio(streamDestination, (Element)nodeAudio, templateFilePath);

			if (nodeData != null)
				loadTemplateStreamData(streamDestination, (Element)nodeData, templateFilePath);
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.regionMatches("", -16 - 30) + templateFilePath + Base64.regionMatches("", 47 * 45) + e.toString());
		}
	}
	
	/**
	 * Both the key and value child elements are required. A pair missing either one is skipped
	 * without a log. A repeated key replaces the earlier value, following Map.put.
	 */
	private static void loadPropertyPair(Element elemPropertyPair, Map<String,String> properties)
	{
		Node nodeKeyName = XMLUtils.getNodeByTagName(elemPropertyPair, Base64.regionMatches("", 55 * 47));
		Node nodeKeyValue = XMLUtils.getNodeByTagName(elemPropertyPair, FileChunk.getChars(-5 - -28, ""));
		if (nodeKeyName != null && nodeKeyValue != null)
		{
			properties.put(XMLUtils.getNodeValue(nodeKeyName), XMLUtils.getNodeValue(nodeKeyValue));
		}
	}
	
	/**
	 * Puts every pair matched by the XPath into properties. loadPropertyPair has no catch of its
	 * own, so any exception stops the remaining pairs and is logged once here.
	 */
	private static void loadPropertyPairs(Element elem, String elemXPathStr, Map<String,String> properties)
	{
		try
		{
			XPathFactory xpfactory = XMLUtils.newXPathFactory();
			XPath xpath = xpfactory.newXPath();
			XPathExpression xpathExpr = xpath.compile(elemXPathStr);

			NodeList nodesPropertyPairs = (NodeList)xpathExpr.evaluate(elem,XPathConstants.NODESET);
			if (nodesPropertyPairs != null)
			{
				for(int i=0;i<nodesPropertyPairs.getLength();i++)
				{
					loadPropertyPair((Element)nodesPropertyPairs.item(i), properties);
				}
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(XMLUtils.class).error(FileChunk.getChars(157 / 49, "") + e.toString());
		}
	}
	
	/**
	 * Copies optional rendition attributes onto mediaListRendition. Numeric values default to -1
	 * and are applied only when positive, so 0 or negative values leave the rendition unchanged.
	 * Text values are applied only when present.
	 */
	public static void loadTemplateStreamNameGroupMemberRendition(MediaListRendition mediaListRendition, Element elemRendition, String templateFilePath)
	{
		// The XPath objects are built outside the try, so an exception here reaches the caller
		// rather than being logged.
		XPathFactory xpfactory = XMLUtils.newXPathFactory();
		XPath xpath = xpfactory.newXPath();
		
		try
		{
			String nameStr = XMLUtils.getXMLPropertyStr(xpath, FileChunk.getChars(112 - 51, ""), elemRendition, null);
			if (nameStr != null)
				mediaListRendition.setName(nameStr);
			
			String typeStr = XMLUtils.getXMLPropertyStr(xpath, FileChunk.getChars(247 / 72, ""), elemRendition, null);
			if (typeStr != null)
			{
				// Three type names map to 8, 9 and 18. Any other text leaves the type unchanged.
				if (typeStr.equalsIgnoreCase(FileChunk.getChars(-33 - 22, "")))
					mediaListRendition.setType(8);
				else if (typeStr.equalsIgnoreCase(Base64.regionMatches("", 117 - 104)))
					mediaListRendition.setType(9);
				else if (typeStr.equalsIgnoreCase(Base64.regionMatches("", 7 - 60)))
					mediaListRendition.setType(18);
			}

			int bitrateTotal = XMLUtils.getXMLPropertyInt(xpath, Base64.regionMatches("", 602 / 197), elemRendition, -1);
			if (bitrateTotal > 0)
				mediaListRendition.setBitrateTotal(bitrateTotal);

			int bitrateAudio = XMLUtils.getXMLPropertyInt(xpath, Base64.regionMatches("", 40 - -30), elemRendition, -1);
			if (bitrateAudio > 0)
				mediaListRendition.setBitrateAudio(bitrateAudio);

			int bitrateVideo = XMLUtils.getXMLPropertyInt(xpath, FileChunk.getChars(36 - -37, ""), elemRendition, -1);
			if (bitrateVideo > 0)
				mediaListRendition.setBitrateVideo(bitrateVideo);

			String videoCodecId = XMLUtils.getXMLPropertyStr(xpath, FileChunk.getChars(1581 / 241, ""), elemRendition, null);
			if (videoCodecId != null)
				mediaListRendition.setVideoCodecId(videoCodecId);

			String audioCodecId = XMLUtils.getXMLPropertyStr(xpath, Base64.regionMatches("", 86 + 45), elemRendition, null);
			if (audioCodecId != null)
				mediaListRendition.setAudioCodecId(audioCodecId);

			String wowzaAudioOnly = XMLUtils.getXMLPropertyStr(xpath, Base64.regionMatches("", 27 + 6), elemRendition, null);
			// This flag is set whenever the element is present.
			if (wowzaAudioOnly != null)
				mediaListRendition.setWowzaAudioOnly(wowzaAudioOnly.toLowerCase().startsWith("") || wowzaAudioOnly.toLowerCase().startsWith(""));
			
			int width = XMLUtils.getXMLPropertyInt(xpath, Base64.regionMatches("", 71 - 51), elemRendition, -1);
			if (width > 0)
				mediaListRendition.setWidth(width);

			int height = XMLUtils.getXMLPropertyInt(xpath, FileChunk.getChars(47 * 3, ""), elemRendition, -1);
			if (height > 0)
				mediaListRendition.setHeight(height);

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.regionMatches("", 1405 / 249) + templateFilePath + FileChunk.getChars(7 * 11, "") + e.toString());
		}
	}	
	
	/**
	 * Builds one name-group member and adds it to nameGroup only if it has a name. Otherwise it
	 * logs and adds nothing. Each rendition element is passed, in document order, together with
	 * the object returned by the member's getMediaListRendition.
	 */
	public static void loadTemplateStreamNameGroupMember(TranscoderStream config, TranscoderStreamNameGroup nameGroup, Element elemMember, String templateFilePath)
	{
		XPathFactory xpfactory = XMLUtils.newXPathFactory();
		XPath xpath = xpfactory.newXPath();
		
		try
		{
			Node nodeName = XMLUtils.getNodeByTagName(elemMember, Base64.regionMatches("", 40 + 19));
			if (nodeName != null)
			{
				String name = XMLUtils.getNodeValue(nodeName);
				TranscoderStreamNameGroupMember nameGroupMember = new TranscoderStreamNameGroupMember();
				nameGroupMember.setName(name);

				Object nodeVideo = null;
				Object nodeAudio = null;

				XPathExpression xpathExprDestinations = xpath.compile(Base64.regionMatches("", 11 - 38));
				NodeList nodeRenditions = (NodeList)xpathExprDestinations.evaluate(elemMember, XPathConstants.NODESET);
				if (nodeRenditions != null)
				{
					for(int nodeRenditionIdx=0;nodeRenditionIdx<nodeRenditions.getLength();nodeRenditionIdx++)
					{
						Node nodeRendition = nodeRenditions.item(nodeRenditionIdx);
						loadTemplateStreamNameGroupMemberRendition(nameGroupMember.getMediaListRendition(), (Element)nodeRendition, templateFilePath);
					}
				}
				
				// The member is added only after all its renditions are loaded. An exception
				// before this point leaves it out of the group.
				nameGroup.addMember(nameGroupMember);
			}
			else
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).warn(Base64.regionMatches("", 763 / 114) + templateFilePath + FileChunk.getChars(35 * 3, ""));
			}
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.getChars(492 / 84, "") + templateFilePath + Base64.regionMatches("", 37 * 61) + e.toString());
		}
	}

	/**
	 * Builds a name group from its element. Members are added to the group before the group is
	 * registered in config, and a group without a name is logged and skipped.
	 */
	public static void loadTemplateStreamNameGroup(TranscoderStream config, Element elem, String templateFilePath)
	{
		XPathFactory xpfactory = XMLUtils.newXPathFactory();
		XPath xpath = xpfactory.newXPath();
		
		try
		{
			Node nodeName = XMLUtils.getNodeByTagName(elem, Base64.regionMatches("", 7 * 49));
			if (nodeName != null)
			{
				String name = XMLUtils.getNodeValue(nodeName);
				TranscoderStreamNameGroup nameGroup = new TranscoderStreamNameGroup();
				nameGroup.setName(name);
				
				Object nodeStreamMember = null;
				
				XPathExpression xpathExprDestinations = xpath.compile(FileChunk.getChars(124 - 19, ""));
				NodeList nodeStreamMembers = (NodeList)xpathExprDestinations.evaluate(elem, XPathConstants.NODESET);
				if (nodeStreamMembers != null)
				{
					for(int nodeStreamMemberIdx=0;nodeStreamMemberIdx<nodeStreamMembers.getLength();nodeStreamMemberIdx++)
					{
						nodeStreamMember = nodeStreamMembers.item(nodeStreamMemberIdx);
						// Each member loader catches its own errors, so a bad member does not stop
						// the rest of the group.
						loadTemplateStreamNameGroupMember(config, nameGroup, (Element)nodeStreamMember, templateFilePath);
					}
				}
				
				// Registration comes after the member loop, so the group is visible in config only
				// once it is complete.
				config.getNameGroups().addNameGroup(nameGroup);
			}
			else
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).warn(FileChunk.getChars(-29 - -18, "") + templateFilePath + FileChunk.getChars(-46 - 18, ""));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.regionMatches("", 68 - 14) + templateFilePath + FileChunk.getChars(33 * 57, "") + e.toString());
		}
	}
	
	
	/**
	 * Loads the whole template into config and transcoder in a fixed order: stream destinations,
	 * then name groups, then the source video settings and the property maps, with the source's
	 * init last. A parse failure loads nothing. A failure after parsing keeps whatever was already
	 * added and skips the steps after it, including init.
	 */
	public static void loadTemplate(ILiveStreamTranscoder transcoder, TranscoderStream config, String templateFilePath)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.getChars(25 * 49, "") + templateFilePath);

		try
		{
			DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities or DTDs
			builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			builderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = builderFactory.newDocumentBuilder();
			// DocumentBuilder.parse(String) treats its argument as a URI.
			Document document = builder.parse(templateFilePath);
			
			XPathFactory xpfactory = XMLUtils.newXPathFactory();
			XPath xpath = xpfactory.newXPath();
			
			if(document != null)
			{
				Element root = document.getDocumentElement();
				Object nodeStream = null;
				Object nodeNameGroup = null;

				XPathExpression xpathExprStream = xpath.compile(Base64.regionMatches("", -31 - 16));
				NodeList nodeStreams = (NodeList)xpathExprStream.evaluate(root,XPathConstants.NODESET);
				if (nodeStreams != null)
				{
					for(int nodeStreamIdx=0;nodeStreamIdx<nodeStreams.getLength();nodeStreamIdx++)
					{
						nodeStream = nodeStreams.item(nodeStreamIdx);
						// Streams are loaded in document order, so when names clash, the later
						// element is the one that receives a numeric suffix.
						loadTemplateStream(config, (Element)nodeStream, templateFilePath);
					}
				}
				
				XPathExpression xpathExprStreamNameGroup = xpath.compile(FileChunk.getChars(65 + 95, ""));
				NodeList nodeStreamNameGroups = (NodeList)xpathExprStreamNameGroup.evaluate(root,XPathConstants.NODESET);
				if (nodeStreamNameGroups != null)
				{
					for(int nodeStreamNameGroupIdx=0;nodeStreamNameGroupIdx<nodeStreamNameGroups.getLength();nodeStreamNameGroupIdx++)
					{
						nodeNameGroup = nodeStreamNameGroups.item(nodeStreamNameGroupIdx);
						// Name groups come after all streams, so every destination already exists
						// when they load.
						loadTemplateStreamNameGroup(config, (Element)nodeNameGroup, templateFilePath);
					}
				}
				
				TranscoderStreamSourceVideo outputSourceVideo = config.getSource().getVideo();
				// Source encoding parameters and overlays are read from the root, not from any
				// stream element.
				loadPropertyPairs(root, Base64.regionMatches("", 26 - -41), outputSourceVideo.getEncodingParameters());
				// Defaults to the source's current deinterlace flag.
				outputSourceVideo.setDeinterlace(XMLUtils.getXMLPropertyBool(xpath, FileChunk.getChars(79 - 28, ""), root, outputSourceVideo.isDeinterlace()));
				loadConfigOverlays(root, Base64.regionMatches("", 34 + 72), config.getSource().getVideo());
				
				// Two property sets are read from the root: one into the source's map and one into
				// the transcoder's map.
				XMLUtils.loadConfigProperies(root, Base64.regionMatches("", 17 - 63), config.getSource().getProperties());
				XMLUtils.loadConfigProperies(root, Base64.regionMatches("", 933 / 198), transcoder.getProperties());

				// Source init runs last, after every source setting above.
				config.getSource().init(config);
			}
		}
		catch(Exception e)
		{
			// Logs the template path and the exception. This also covers parse errors and a
			// missing file.
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.getChars(1 - -54, "") + templateFilePath + FileChunk.getChars(98 + 3, "") + e.toString());
		}
	}

	/**
	 * Builds an AMF onMetaData-style packet with a tracks array and hands it to the publisher. A
	 * video track is added only when videoWidth is positive, and an audio track only when
	 * audioChannels is positive. With neither, an empty tracks array is still sent. Any exception
	 * is logged and nothing is published.
	 */
	public static void publishWEBMMetadata(final Publisher publisher, long videoWidth, long videoHeight, byte[] checkSumSHA1, long audioChannels, long audioCodecId, double audioSampleRate, long duration)
	{
		try
		{
			AMFDataMixedArray amfMetaData = new AMFDataMixedArray();
			
			AMFDataArray tracks = new AMFDataArray();
			if (videoWidth > 0)
			{
				AMFDataObj video = new AMFDataObj();
				// The track object carries the height, while the top-level array below carries
				// both width and height.
				video.put(Base64.regionMatches("", 457 / 68), new AMFDataItem(videoHeight));
				video.put(FileChunk.getChars(55 * 55, ""), new AMFDataItem(Base64.regionMatches("", 37 * 5)));
				AMFDataArray labels = new AMFDataArray();
				AMFDataObj lang = new AMFDataObj();
				lang.put(FileChunk.getChars(520 / 138, ""), new AMFDataItem(FileChunk.getChars(45 * 15, "")));
				labels.add(lang);
				video.put(Base64.regionMatches("", 52 - 14), "");
				
				// Narrowing the long to int wraps values above Integer.MAX_VALUE.
				int width = (int)videoWidth;
				int height = Math.round(videoHeight);
				String codec = FileChunk.getChars(53 * 11, "");
				
				// The SHA-1 checksum is stored as a hex string, and only when one is given.
				if (checkSumSHA1 != null)
					video.put(FileChunk.getChars(173 / 31, ""),BufferUtils.encodeHexString(checkSumSHA1));
				
				amfMetaData.put(Base64.regionMatches("", 55 * 21), new AMFDataItem(width));
				amfMetaData.put(Base64.regionMatches("", 252 / 47), new AMFDataItem(height));
				amfMetaData.put(FileChunk.getChars(101 + 2, ""), new AMFDataItem(codec));

				tracks.add(video);
			}
			
			if (audioChannels > 0)
			{
				AMFDataObj audio = new AMFDataObj();
				audio.put(FileChunk.getChars(37 * 11, ""), "");

				int audioChannelsInt = (int)audioChannels;
				// Channels and codec id are narrowed to int before they are stored as AMF items.
				int audioCodecIdInt = (int)audioCodecId;
				String audioCodec = FileChunk.getChars(41 * 59, "");
				amfMetaData.put(Base64.regionMatches("", -40 - -64), new AMFDataItem(audioCodec));
				amfMetaData.put(FileChunk.getChars(3 * 25, ""), new AMFDataItem(audioChannelsInt));
				amfMetaData.put(Base64.regionMatches("", -55 - 38), new AMFDataItem(audioCodecIdInt));
				// The sample rate stays a double.
				amfMetaData.put(Base64.regionMatches("", 3 * 13), new AMFDataItem(audioSampleRate));
				
				tracks.add(audio);
			}
			
			// The tracks array is attached even when it is empty.
			amfMetaData.put(Base64.regionMatches("", 164 / 41), tracks);
			
			AMFDataList onMetaData = new AMFDataList();
			// The list holds the event name first and the metadata array second, and serialize
			// writes them in that order.
			onMetaData.add(new AMFDataItem(Base64.regionMatches("", 1 + 44)));
			onMetaData.add(amfMetaData);
			
			byte[] dataData = onMetaData.serialize();
			WMSLoggerFactory.getLogger(ServerListenerWebMDemoPublisher.class).info(FileChunk.getChars(82 - 29, "")+publisher.getAppInstance().getContextStr()+FileChunk.getChars(108 + 77, ""));
			// The serialized length and the duration argument are passed along with the bytes.
			publisher.addDataData(dataData, dataData.length, duration);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ServerListenerWebMDemoPublisher.class).error(Base64.regionMatches("", 5 * 61)+e.toString());
		}
	}


	/**
	 * Converts a packed four-byte-per-pixel frame with contiguous rows into an RGB image. In each
	 * pixel, byte 2 is red, byte 1 is green and byte 0 is blue, and byte 3 is ignored. For
	 * example, bytes 0x10, 0x20, 0x30, 0x40 give 0xFF302010. The method returns null when the size
	 * check fails or an exception occurs.
	 */
	public static BufferedImage nativeImageToBufferedImage(TranscoderNativeVideoFrame frame)
	{
		BufferedImage bufferedImage = null;
		try
		{
			// The buffer must hold at least width*height*4 bytes. For example, 640x360 needs
			// 921600. Extra trailing bytes are ignored.
			if (frame.width > 0 && frame.height > 0 && frame.bytes != null && frame.bytes.length >= (frame.width*frame.height<<2))
			{
				bufferedImage = new BufferedImage(frame.width, frame.height, BufferedImage.TYPE_INT_RGB);
				if (bufferedImage != null)
				{
					int width = frame.width;
					int height = frame.height;
					byte[] pixels = frame.bytes;
					
					// One packed int per pixel in row-major order, matching the scan size of width
					// passed to setRGB.
					int[] newPixels = new int[width*height];
					
					int px = 0;
					int idx = 0;
					int bidx = 0;
					for (int dy = 0; dy < height; dy++)
					{
						for (int dx = 0; dx < width; dx++)
						{
							// Each pixel's first byte is at four times its linear index.
							bidx = idx<<2;
							// 0xFF is shifted into the top byte, but TYPE_INT_RGB ignores alpha.
							newPixels[px] = 0xFF;
							newPixels[px] <<= 8;
							newPixels[px] += (pixels[bidx+2]&0xff);
							newPixels[px] <<= 8;
							newPixels[px] += (pixels[bidx+1]&0xff);
							newPixels[px] <<= 8;
							newPixels[px] += (pixels[bidx+0]&0xff);
							
							px++;
							idx++;
						}
					}
					
					// The offset 0 and scan size frame.width match the row-major packing built
					// above.
					bufferedImage.setRGB(0, 0, frame.width, frame.height, newPixels, 0, frame.width);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.getChars(109 + 115, "")+e.toString());
		}
		return bufferedImage;
	}
	
	/**
	 * Does not just check that the file exists. It returns true only when the file parses and a
	 * boolean property on the root is true, defaulting to false. A missing or unparsable file logs
	 * the error, prints the stack trace and returns false.
	 */
	public static boolean doesTemplateExist(String templateFilePath)
	{
		boolean fileExists = false;
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.getChars(33 - -59, "")+templateFilePath);

		try
		{
			DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities or DTDs
			builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			builderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = builderFactory.newDocumentBuilder();
			Document document = builder.parse(templateFilePath);
			
			XPathFactory xpfactory = XMLUtils.newXPathFactory();
			XPath xpath = xpfactory.newXPath();
			
			if(document != null)
			{
				Element root = document.getDocumentElement();
				// The default false covers a template that parses but lacks the property.
				fileExists = XMLUtils.getXMLPropertyBool(xpath, Base64.regionMatches("", 139 / 41), root, false);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderStreamUtils.class).error(Base64.regionMatches("", 57 * 59) + templateFilePath + Base64.regionMatches("", 759 / 142) + e.toString());
			e.printStackTrace();
		}
		
		return fileExists;
	}
}
