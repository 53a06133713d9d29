/*
 * Two helpers: loading stream type definitions from an XML file into a StreamList, and writing
 * media messages to an output stream as RTMP chunks. The writers keep per-chunk-stream state in
 * the AMFObj passed in. That state decides between a full header and a delta header and is updated
 * after every successful write, so one AMFObj belongs to one chunk stream, used in write order.
 */
package com.lanteza.wms.util;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.OutputStream;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.StreamList;

public class StreamUtils
{
	// stream type definitions and their properties
	public static final String STREAMS_QUERY = FileChunk.getChars(71 + 38, "");
	public static final String PROPERTIES_QUERY = Base64.regionMatches("", -44 - -91);

	public static void loadConfigFile(StreamList streamTypes, String xmlfile)
	{
		try
		{
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			// External general and parameter entities are disabled before the builder is created,
			// so entity references are not loaded from outside the file.
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
			Document doc = docBuilder.parse(xmlfile);
			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			NodeList defs = (NodeList)xpath.evaluate(STREAMS_QUERY, doc.getDocumentElement(), XPathConstants.NODESET);
			for (int i = 0; i < defs.getLength(); i++)
			{
				Element elem = (Element)defs.item(i);
				String name = XMLUtils.getNodeValueByTagName(elem, FileChunk.getChars(612 / 97, ""));
				String baseClass = XMLUtils.getNodeValueByTagName(elem, Base64.regionMatches("", 23 * 31));
				String playClass = XMLUtils.getNodeValueByTagName(elem, FileChunk.getChars(-17 - 56, ""));
				// A definition without a name or base class is skipped; the play class may be
				// null.
				if (name == null || baseClass == null)
					continue;
				StreamItem item = new StreamItem(name, baseClass, playClass);
				String description = XMLUtils.getNodeValueByTagName(elem, Base64.regionMatches("", 88 + 17));
				if (description != null)
					item.setDescription(description);
				NodeList props = (NodeList)xpath.evaluate(PROPERTIES_QUERY, elem, XPathConstants.NODESET);
				if (props != null)
					XMLUtils.loadConfigProperies(props, item.getProperties());
				streamTypes.getStreamDefs().put(name, item);
				WMSLoggerFactory.getLogger(StreamUtils.class).debug(item.toString());
			}
		}
		catch (Exception e)
		{
			// Any failure is logged and ends the load; definitions already put stay in
			// streamTypes.
			WMSLoggerFactory.getLogger(StreamUtils.class).error(xmlfile + e.toString());
		}
	}

	// writes one media message as RTMP chunks on the chunk stream of amfObj: header[0] type, header[1] size, header[2] timecode,
	// absolute (full header) when absTimecode is set, else a delta to the last timecode sent on this chunk stream
	public static int directOutput(byte[] data, int[] header, boolean absTimecode, int src, OutputStream out, AMFObj amfObj, byte[] sendBuffer, int chunkSize)
	{
		long timecode = header[2] & 0xffffffffL;
		boolean full = absTimecode || amfObj.isNew() || amfObj.getSrc() != src;
		// When a full header is forced without absTimecode, header[2] is still a delta, so it is
		// added to the last absolute timecode: last 1000, delta 40 and a new src give a full
		// header with 1040.
		if (!absTimecode && full)
			timecode += amfObj.getAbsTimecode();
		return writeMessage(out, amfObj, full, timecode, header[0], header[1], src, data, 0, chunkSize);
	}

	// writes a packet with the stream timecode deltaTC, as a delta to the last one sent on the chunk stream where it can
	public static int packetOutput(OutputStream out, IMediaStream stream, AMFPacket packet, long deltaTC, AMFObj amfObj, byte[] workBuffer, int chunkSize, boolean referenceWrite)
	{
		int src = stream.getSrc();
		// A timecode going backwards cannot be sent as a delta, so it forces a full header: last
		// 5000 and deltaTC 5040 send delta 40, but deltaTC 4900 sends 4900 in full.
		boolean full = amfObj.isNew() || amfObj.getSrc() != src || deltaTC < amfObj.getAbsTimecode();
		long timecode = full ? deltaTC : deltaTC - amfObj.getAbsTimecode();
		return writeMessage(out, amfObj, full, timecode, packet.getType(), packet.getSize(), src, packet.getData(), 0, chunkSize);
	}

	private static int writeMessage(OutputStream out, AMFObj amfObj, boolean full, long timecode, int type, int size, int src, byte[] data, int offset, int chunkSize)
	{
		int total = 0;
		try
		{
			int csid = amfObj.getId();
			// Timecodes from 0xffffff up don't fit the 3-byte field, which then holds 0xffffff
			// while the real value follows in 4 extra bytes; 16,777,216 becomes ff ff ff plus 01
			// 00 00 00.
			boolean extTimecode = timecode >= 0xffffff;
			long tc = extTimecode ? 0xffffff : timecode;
			// Room for the longest header: 3 basic header bytes, 11 message header bytes and 4
			// extended timestamp bytes.
			byte[] buf = new byte[18];
			int len = basicHeader(buf, full ? 0 : 1, csid);
			buf[len++] = (byte)(tc >> 16);
			buf[len++] = (byte)(tc >> 8);
			buf[len++] = (byte)tc;
			buf[len++] = (byte)(size >> 16);
			buf[len++] = (byte)(size >> 8);
			buf[len++] = (byte)size;
			buf[len++] = (byte)type;
			if (full)
			{
				// The message stream id goes out little-endian, unlike the other fields.
				for (int i = 0; i < 4; i++)
					buf[len++] = (byte)(src >> (8 * i));
			}
			len = extendedTimecode(buf, len, extTimecode, timecode);
			out.write(buf, 0, len);
			total += len;

			int pos = 0;
			// Payload is split into chunkSize pieces, each after the first behind a fmt 3 basic
			// header plus any extended timestamp: size 300 at chunkSize 128 gives 128, 128 and 44
			// bytes; size 0 sends the header alone.
			while (pos < size)
			{
				if (pos > 0)
				{
					len = extendedTimecode(buf, basicHeader(buf, 3, csid), extTimecode, timecode);
					out.write(buf, 0, len);
					total += len;
				}
				int count = Math.min(chunkSize, size - pos);
				out.write(data, offset + pos, count);
				pos += count;
				total += count;
			}

			// Reached only if every write succeeded, so after an exception amfObj keeps its
			// previous state and the bytes counted so far are returned.
			if (full)
				amfObj.setAbsTimecodeLong(timecode);
			else
				amfObj.incAbsTimecode(timecode);
			amfObj.setLastSentAbsTimecode(full);
			amfObj.setTimecode(timecode);
			amfObj.setSize(size);
			amfObj.setType(type);
			amfObj.setSrc(src);
			amfObj.setNew(false);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error("writeMessage: " + e.toString());
		}
		return total;
	}

	private static int basicHeader(byte[] buf, int fmt, int csid)
	{
		if (csid < 64)
		{
			buf[0] = (byte)((fmt << 6) | csid);
			return 1;
		}
		int csidEx = csid - 64;
		// csid 64 to 319 takes two bytes (low bits 0, then csid-64); above that, three bytes (low
		// bits 1, then the low and high byte of csid-64). For example, 400 gives csidEx 336,
		// written as 0x50 then 0x01.
		buf[0] = (byte)((fmt << 6) | (csidEx > 255 ? 1 : 0));
		buf[1] = (byte)csidEx;
		if (csidEx <= 255)
			return 2;
		buf[2] = (byte)(csidEx >> 8);
		return 3;
	}

	private static int extendedTimecode(byte[] buf, int len, boolean extTimecode, long timecode)
	{
		if (!extTimecode)
			return len;
		for (int i = 3; i >= 0; i--)
			buf[len++] = (byte)(timecode >> (8 * i));
		return len;
	}
}
