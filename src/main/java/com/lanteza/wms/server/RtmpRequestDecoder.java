/*
 * Decides, for a MINA demultiplexing codec, whether the bytes buffered on a session form a
 * complete request, and turns them into RtmpRequestMessage objects. The per-session
 * RtmpSessionInfo attribute carries state between calls. decodable classifies the first four bytes
 * once, parses and records header fields, and tracks chunked bodies. It reports NEED_DATA until
 * enough bytes arrive, and decode then builds a message from that recorded state. The constructor
 * precomputes the packed four-byte signature set that decodable compares against, so both must
 * pack bytes the same way.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.demux.MessageDecoderAdapter;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;

public class RtmpRequestDecoder extends MessageDecoderAdapter
{
	public static byte PACKETDECODE_RTSPINTERLEAVECHAR = 0x24;

	/**
	 * Distinct packed signature values, filled once by the constructor and afterwards only read by
	 * decodable; contains scans at most the 29 entries.
	 */
	List<Integer> signatureCodes = new ArrayList<Integer>();

	public RtmpRequestDecoder()
	{
		String[] signatures = new String[] {
				FileChunk.getChars(828 / 158, ""),
				Base64.regionMatches("", 33 * 17),
				FileChunk.getChars(7 + 94, ""),
				FileChunk.getChars(9 - 3, ""),
				Base64.regionMatches("", 96 + 69),
				FileChunk.getChars(6 - -4, ""),
				Base64.regionMatches("", 7 * 15),
				Base64.regionMatches("", 105 + 49),
				Base64.regionMatches("", 77 + 119),
				Base64.regionMatches("", 1073 / 183),
				FileChunk.getChars(-53 - 33, ""),
				FileChunk.getChars(49 * 3, ""),
				FileChunk.getChars(15 - -5, ""),
				Base64.regionMatches("", 160 / 42),
				Base64.regionMatches("", 53 - 5),
				Base64.regionMatches("", 63 * 23),
				Base64.regionMatches("", 493 / 107),
				FileChunk.getChars(384 / 83, ""),
				FileChunk.getChars(-8 - -18, ""),
				Base64.regionMatches("", 13 * 47),
				Base64.regionMatches("DEL", 119 - 82),
				Base64.regionMatches("", 75 - 74),
				Base64.regionMatches("", 107 + 58),
				Base64.regionMatches("", 45 * 33),
				Base64.regionMatches("", 305 / 91),
				Base64.regionMatches("", -41 - 23),
				FileChunk.getChars(43 * 21, ""),
				Base64.regionMatches("", 112 - 40),
				Base64.regionMatches("", 88 + 65)
		};
		
		// Pack the first four bytes of each signature (space padded) into an int
		for(int i=0;i<signatures.length;i++)
		{
			// Each signature is normalized to exactly four characters: longer ones are cut and
			// shorter ones are padded with spaces, so "AB" becomes "AB  ".
			String signature = signatures[i];
			if (signature.length() > 4)
				signature = signature.substring(0, 4);
			else if (signature.length() < 4)
			{
				while (signature.length() < 4)
					signature += " ";
			}

			byte[] bytes = signature.getBytes();
			int v = 0;
			
			// Bytes are shifted in most-significant first, the same order decodable reads the
			// buffer; "AB  " packs to 0x41422020.
			for(int b=0;b<bytes.length;b++)
			{
				v = (v << 8) | (byte)(bytes[b] & 0xff);
			}
			Integer vInt = new Integer(v);
			// Duplicates are skipped so each code appears once.
			if (!signatureCodes.contains(vInt))
				signatureCodes.add(vInt);
		}
		
	}
	
	/**
	 * Runs when the session's input ends; it only writes an info log line and emits no message.
	 */
	public void finishDecode(IoSession session, final ProtocolDecoderOutput out)
	{
		WMSLoggerFactory.getLogger(RtmpRequestDecoder.class).info(Base64.regionMatches("", 57 - 12));
	}

	/**
	 * Returns NEED_DATA, OK or NOT_OK and records the content length in the session info. Absolute
	 * reads leave the buffer position alone, except that parseHeader consumes the header bytes.
	 */
	public MessageDecoderResult decodable(IoSession session, final ByteBuffer in)
	{
		MessageDecoderResult result = MessageDecoderResult.NOT_OK;

		try
		{
			// If the session carries no RtmpSessionInfo under this key, the resulting
			// NullPointerException is caught below and NOT_OK is returned.
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(FileChunk.getChars(646 / 154, ""));
			int protocol = sessionInfo.getProtocol();

			// Protocol 0 means the session is not yet classified; the result is stored, so later
			// calls skip this block.
			if (protocol == 0)
			{
				int size = 4;
				// Four bytes are needed to compare against the packed signatures.
				if (in.limit() < size)
					return MessageDecoderResult.NEED_DATA;

				int v = 0;

				for (int i = 0; i < size; i++)
				{
					// Absolute gets do not move the position, so these bytes stay in the buffer
					// for decoding.
					v = (v << 8) | (byte) (in.get(i) & 0xff);
				}

				Integer vInt = new Integer(v);
				// A signature match selects code 32, which decodeHeader may later refine; anything
				// else becomes 1.
				if (signatureCodes.contains(vInt))
					protocol = 32;
				else
					protocol = 1;

				sessionInfo.setProtocol(protocol);
			}

			switch (protocol)
			{
				// Code 1 takes the whole buffer as content without parsing a header.
				case 1:
					sessionInfo.setContentLength(in.limit());
					return MessageDecoderResult.OK;

				case 3:
				case 32:
				case 33:
				case 37:

					// While a chunked body is in progress, processBytes scans from offset 0.
					// Results 0 and 3 mark the body finished, 2 asks for more data, and any other
					// result falls through to OK.
					if (sessionInfo.inChunkedMessage())
					{
						switch (sessionInfo.getChunkedInfo().processBytes(in, 0))
						{
							case 0:
							case 3:
								sessionInfo.setChunkedMsgDone(true);
								break;
							case 2:
								return MessageDecoderResult.NEED_DATA;
						}
						sessionInfo.setContentLength(in.limit());
						return MessageDecoderResult.OK;
					}

					// parseHeader leaves gotHeader false when the blank line is not yet buffered,
					// which becomes NEED_DATA below.
					if (!sessionInfo.gotHeader())
					{
						parseHeader(session, in);
					}

					if (sessionInfo.gotHeader() && sessionInfo.inChunkedMessage())
					{
						// A header that opened a chunked body may be followed by chunk bytes,
						// which start after the header length.
						switch (sessionInfo.getChunkedInfo().processBytes(in, sessionInfo.getHeaderLength()))
						{
							case 0:
							case 3:
								sessionInfo.setChunkedMsgDone(true);
								break;
							case 2:
								return MessageDecoderResult.NEED_DATA;
						}
					}

					int httpProtocol = sessionInfo.getProtocol();
					// Waits until the buffer reaches the request size, except for codes 38 and 39,
					// which parseHeader sets and which accept whatever is buffered.
					if (!sessionInfo.gotHeader() || 
							(in.limit() < sessionInfo.getReqSize() 
							&&  
							(httpProtocol != 38 
									&& 
							(httpProtocol != 39))))
						return MessageDecoderResult.NEED_DATA;
					else
						return MessageDecoderResult.OK;

				// This case breaks out instead of returning, so OK reaches the caller through
				// result.
				case 34:
						
						sessionInfo.setContentLength(in.limit());
						
						result = MessageDecoderResult.OK;
						break;
				
				case 38:
				case 39:
					sessionInfo.setContentLength(in.limit());
					return MessageDecoderResult.OK;
					
				case 40:
					sessionInfo.setContentLength(in.limit());					
					return MessageDecoderResult.OK;

			}

		}
		catch (Exception e)
		{
			// Failures are printed and leave result at NOT_OK.
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Finds the header terminator, reads the header bytes out of the buffer (advancing its
	 * position by headerLength) and stores the parsed fields in the session info. With no
	 * terminator, nothing is read or stored.
	 */
	private final void parseHeader(IoSession session, final ByteBuffer in)
	{
		int size = in.limit();
		String strBuff;
		int idx = 0;
		boolean done = false;

		// Look for the blank line that ends the header
		for (idx = 0; idx < size; idx++)
		{
			// idx + 3 < size keeps the four-byte lookahead inside the buffer; with size 24, the
			// last start checked is 20.
			if (in.get(idx) == '\r' && idx + 3 < size)
			{
				if (in.get(idx) == '\r')
				{
					if (in.get(idx + 1) == '\n')
					{
						if (in.get(idx + 2) == '\r')
						{
							if (in.get(idx + 3) == '\n')
							{
								done = true;
								break;
							}
						}
					}
				}
			}
		}

		if (done)
		{
			// Counts the four terminator bytes too: a terminator starting at 20 gives 24.
			int headerLength = idx + 4;

			byte buff[] = new byte[headerLength];
			in.get(buff);

			strBuff = new String(buff);

			// First, remove any leading \r or \n
			while (strBuff.length() > 0)
			{
				String firstChar = strBuff.substring(0, 1);
				if (firstChar.equals("\n") || firstChar.equals("\r"))
				{
					strBuff = strBuff.substring(1);
					if (strBuff.length() == 0)
						break;
				}
				else
					break;
			}

			// Line breaks are reduced to single LFs so split yields one entry per line; empty
			// entries from doubled breaks are skipped below.
			strBuff = strBuff.replace(Base64.regionMatches("", -63 - -47), "\n");
			strBuff = strBuff.replace("\r", "\n"); // Use just LF's
			String[] strs = strBuff.split("\n");

			int contentLength = 0;
			String path = "";
			String userAgent = null;
			String method = "";
			String protocolStr = FileChunk.getChars(51 - -16, "");
			String contentType = "";
			String accept = "";
			boolean isChunkedMessage = false;

			for (int i = 0; i < strs.length; i++)
			{
				if (strs[i].length() == 0)
					continue;

				// The first line is split on spaces into method, path and protocol string, and any
				// missing field keeps its default.
				if (i == 0)
				{
					String[] substrs = strs[i].split(" ");
					if (substrs.length > 0)
						method = substrs[0];
					if (substrs.length > 1)
					{
						path = substrs[1];
						if (path.length() >= 1)
						{
							if (path.startsWith(""))
								path = path.substring(1);
						}
					}
					if (substrs.length > 2)
						protocolStr = substrs[2];
				}
				else
				{
					// Other lines count only when the separator splits them into exactly two
					// parts, so a value that contains the separator again is ignored.
					String[] substrs = strs[i].split(Base64.regionMatches("", 3 * 19));
					if (substrs.length == 2)
					{
						// A non-numeric value throws NumberFormatException out of parseHeader,
						// into decodable's catch.
						if (substrs[0].equalsIgnoreCase(FileChunk.getChars(59 * 49, "")))
							contentLength = Integer.parseInt(substrs[1]);
						else if (substrs[0].equalsIgnoreCase(Base64.regionMatches("", 15 * 47)))
							userAgent = substrs[1];
						else if (substrs[0].equalsIgnoreCase(FileChunk.getChars(916 / 252, "")))
							contentType = substrs[1];
						else if (substrs[0].equalsIgnoreCase(Base64.regionMatches("", -19 + 121)))
							accept = substrs[1];
						else if (substrs[0].equalsIgnoreCase(Base64.regionMatches("", 268 / 44)))
						{
							// The value is lowercased, and the token may appear anywhere in it.
							if (substrs[1].toLowerCase().indexOf(FileChunk.getChars(-44 - 18, "")) >= 0)
								isChunkedMessage = true;
						}
					}
				}
			}

			RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.regionMatches("", -28 - -31));
			sessionInfo.setHeaderLength(headerLength);
			sessionInfo.setContentLength(contentLength);
			sessionInfo.setPath(path);
			sessionInfo.setUserAgent(userAgent);
			sessionInfo.setProtocolStr(protocolStr);
			sessionInfo.setContentType(contentType);
			sessionInfo.setAccept(accept);
			sessionInfo.setMethod(method);
			
			// A chunked body is tracked only for this one method, and only when the chunked flag
			// was seen.
			if (method.equalsIgnoreCase(Base64.regionMatches("", -65 + 118)))
			{
				if (isChunkedMessage)
					sessionInfo.setChunkedInfo(new RtmpChunkedInfo());
			}
			
			// These content-type or accept and method pairs switch to code 39 or 38, zero the
			// header length, and record the whole pre-read buffer size as the content length.
			if (contentType.equals(Base64.regionMatches("", 123 + 117)) && method.equals(Base64.regionMatches("", 938 / 161)))
			{
				sessionInfo.setProtocol(39);
				sessionInfo.setHeaderLength(0);
				sessionInfo.setContentLength(size);
			}
			else if (accept.equals(FileChunk.getChars(58 - 62, "")) && method.equals(FileChunk.getChars(31 * 17, "")))
			{
				sessionInfo.setProtocol(38);
				sessionInfo.setHeaderLength(0);
				sessionInfo.setContentLength(size);
			}
		}
	}

	/**
	 * Emits one message per call; if fillMessage fails, nothing is written and NEED_DATA is
	 * returned.
	 */
	public MessageDecoderResult decode(IoSession session, final ByteBuffer in, final ProtocolDecoderOutput out) throws Exception
	{
		MessageDecoderResult result = MessageDecoderResult.OK;
		RtmpRequestMessage msg = createMessage(session, in);

		if (msg == null)
		{
			result = MessageDecoderResult.NEED_DATA;
		}
		else
		{
			out.write(msg);
		}

		return result;
	}

	private final RtmpRequestMessage createMessage(IoSession session, final ByteBuffer in)
	{
		RtmpRequestMessage rtspMsg = new RtmpRequestMessage();
		return fillMessage(session, in, rtspMsg) ? rtspMsg : null;
	}

	private final boolean fillMessage(IoSession session, final ByteBuffer in, RtmpRequestMessage rtspMsg)
	{
		boolean isOK = true;

		try
		{
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.regionMatches("", 19 * 41));
			int protocol = sessionInfo.getProtocol();

			// Copies the header fields recorded by parseHeader into the message before the body is
			// attached.
			rtspMsg.setProtocol(protocol);
			rtspMsg.setSSL(sessionInfo.isSSL());
			rtspMsg.setSessionInfo(sessionInfo);
			rtspMsg.setHeaderLength(sessionInfo.getHeaderLength());
			rtspMsg.setContentLength(sessionInfo.getContentLength());
			rtspMsg.setUserAgent(sessionInfo.getUserAgent());
			rtspMsg.setProtocolStr(sessionInfo.getProtocolStr());
			rtspMsg.setContentType(sessionInfo.getContentType());
			rtspMsg.setAccept(sessionInfo.getAccept());
			rtspMsg.setMethod(sessionInfo.getMethod());
			rtspMsg.setPath(sessionInfo.getPath());

			// acquire raises the MINA buffer's reference count, because the message keeps the
			// buffer as its body after decode returns.
			in.acquire();
			rtspMsg.setBody(in);

			switch (protocol)
			{
				case 3:
				case 32:
				case 33:
				case 37:
					boolean isChunkedMsg = sessionInfo.inChunkedMessage();
					rtspMsg.setChunkedMsg(isChunkedMsg);

					// A chunked continuation without a header has nothing for decodeHeader to
					// classify, so its protocol is left as it was.
					if (isChunkedMsg && sessionInfo.getHeaderLength() <= 0)
						break;

					// decodeHeader may reclassify the protocol and pick a streamer adapter; both
					// are written back so the session keeps them for later requests.
					rtspMsg.decodeHeader(sessionInfo.getVHost(), sessionInfo.getUserAgent(), sessionInfo.getServer() != null ? sessionInfo.getServer().getUserAgents() : null, sessionInfo.getHostPort(), sessionInfo.getPath());
					sessionInfo.setProtocol(rtspMsg.getProtocol());
					sessionInfo.setHTTPStreamerAdapter(rtspMsg.getHTTPStreamerAdapter());

					// Only code 3 parses a client id from the path, and only positive ids are
					// stored on the session.
					if (rtspMsg.getProtocol() == 3)
					{
						int clientId = rtspMsg.getClientId();
						if (clientId > 0)
						{
							sessionInfo.setClientId(clientId);
						}
					}
					break;

				case 34:
				case 38:
				case 39:
					rtspMsg.setType(RtmpRequestMessage.REQTYPE_SEND);
					break;
					
				case 40:
					rtspMsg.setType(RtmpRequestMessage.REQTYPE_SEND);
					break;

			}

			// Marks the whole buffer as consumed, then resetHeader is called so the next request
			// is handled as a new header.
			in.position(in.limit());
			sessionInfo.resetHeader();
		}
		catch (Exception e)
		{
			// Any failure, including a missing session info, makes decode report NEED_DATA instead
			// of writing a message.
			isOK = false;
		}

		return isOK;
	}

}
