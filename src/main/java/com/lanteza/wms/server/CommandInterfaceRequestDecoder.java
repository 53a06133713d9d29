/*
 * Decodes HTTP-style requests for a MINA demultiplexing codec. decodable reports OK only when the
 * buffer holds the whole header, ended by the first CR LF CR LF, plus the body length declared in
 * the header. parseHeaderLengths reads both lengths without consuming any bytes. decode then reads
 * the header and body, fills a request message and passes it on. Buffers larger than the two size
 * limits combined are refused.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.demux.MessageDecoderAdapter;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;

public class CommandInterfaceRequestDecoder extends MessageDecoderAdapter 
{
	public static final int HEADERLENGTH_MAX = 1024*1024*2;
	public static final int CONTENTLENTH_MAX = 1024*1024*2;
	
	public CommandInterfaceRequestDecoder() 
	{
	}

	public MessageDecoderResult decodable(IoSession session, ByteBuffer in) 
	{	
		MessageDecoderResult decodeResult = MessageDecoderResult.NEED_DATA;
		// The combined limit is 2097152 + 2097152 = 4194304 bytes, counting header and body
		// together.
		int maxBufLen = HEADERLENGTH_MAX+CONTENTLENTH_MAX;
		
		// reject any buffer larger than header and content maximum together
		if(in.limit() > maxBufLen)
		{
			decodeResult = MessageDecoderResult.NOT_OK;
		}
		// otherwise decodable once the whole request is buffered
		else
		{
			if(isComplete(session, in))
				decodeResult = MessageDecoderResult.OK;
		}
		
		return decodeResult;
	}
	
	private final int[] parseHeaderLengths(IoSession session, ByteBuffer in)
	{
		int headerLength = 0;
		int contentLength = 0;
		
		int inLimit = in.limit();
		int inPosition = in.position();
		
		try
		{
			// Scans by absolute index from 0 for the first CR LF CR LF; if none is found,
			// headerLength stays 0 and the method returns null.
			for(int i=0; i<inLimit; i++)
			{
				if(in.get(i) != '\r')
					continue;

				// Fewer than four bytes left from this CR means the terminator cannot be complete
				// yet, so the scan stops and the caller waits for more data.
				if(i+3 >= inLimit)
					break;

				if(in.get(i) != '\r' || in.get(i+1) != '\n' || in.get(i+2) != '\r' || in.get(i+3) != '\n')
					continue;
				
				// valid header
				headerLength = i+4;
				
				// begin to inspect header for other info
				byte[] bDecHead = new byte[headerLength];
				in.get(bDecHead);
				
				String sDecHead = new String(bDecHead);

				// Leading CR and LF bytes are stripped so that the first remaining line is the
				// request line.
				while(sDecHead.length() > 0 && ("\n".equals(sDecHead.substring(0,1)) || "\r".equals(sDecHead.substring(0,1))))
				{
					sDecHead = sDecHead.substring(1);
					if(sDecHead.length() == 0)
						break;
				}

				// Line endings are normalized to LF before splitting, and the empty lines this
				// leaves are skipped by the loop below.
				String headerLines[] = sDecHead.replace(Base64.regionMatches("", 39 * 29), "\n").replace("\r", "\n").split("\n");
				
				for(int j=0; j< headerLines.length; j++)
				{
					if(headerLines[j].length() == 0)
						continue;

					if(j == 0)
					{
						// the request line is parsed in decodeRequest
					}
					else
					{
						// Only lines that split into exactly two parts are considered, and all
						// others are ignored.
						String hpair[] = headerLines[j].split(Base64.regionMatches("", 321 / 72));
						
						if(hpair.length == 2)
						{
							// A non-numeric length value throws, the catch logs it, and the method
							// still returns the header length with a body length of 0.
							if(hpair[0].equalsIgnoreCase(FileChunk.getChars(32 - -3, "")))
								contentLength = Integer.parseInt(hpair[1]);
						}
					}
				}
				
				break;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceRequestDecoder.class).error(FileChunk.getChars(59 * 11, "")+e.toString());
		}
		
		// The original position is restored so this check leaves the buffer as it was for decode.
		in.position(inPosition);
		
		int rval[] = null;
		if(headerLength > 0)
		{
			rval = new int[2];
			rval[0] = headerLength;
			rval[1] = contentLength;
		}
		
		return rval;
	}
	
	private final boolean isComplete(IoSession session, ByteBuffer in)
	{
		boolean isCompleted = false;

		int lengths[] = parseHeaderLengths(session,in);
		if(lengths != null)
		{
			int headerLength = lengths[0];
			int contentLength = lengths[1];
	
			int bufferSize = in.limit();
			
			// For example, a 200-byte header declaring 50 body bytes needs a buffer limit of at
			// least 250.
			if(headerLength > 0 && bufferSize >= (headerLength + contentLength))
			{
				isCompleted = true;
			}
		}
		
		return isCompleted;
	}

    /**
     * Reports NEED_DATA when no header terminator is found; otherwise it writes the request to the
     * output.
     */
    public MessageDecoderResult decode(IoSession session, ByteBuffer in, ProtocolDecoderOutput out) throws Exception
    {
    	MessageDecoderResult decoderResult = MessageDecoderResult.OK;

    	CommandInterfaceRequestMessage request = new CommandInterfaceRequestMessage();
    	boolean requestParseSuccessful = decodeRequest(session,in,request);
    	
    	if(requestParseSuccessful)
    		out.write(request);
    	else
    		decoderResult = MessageDecoderResult.NEED_DATA;
    	
		return decoderResult;
    }
	
	private final boolean decodeRequest(IoSession session, ByteBuffer in, CommandInterfaceRequestMessage request)
	{
		boolean requestParseSuccessful = false;
		
		// The lengths are parsed again here because decodable and decode run as separate calls on
		// the buffer.
		int lengths[] = parseHeaderLengths(session,in);
		if(lengths == null)
			return requestParseSuccessful;
		
		int headerLength = lengths[0];
		int contentLength = lengths[1];
		
		if(headerLength > 0)
		{
			request.setContentLength(contentLength);
			
			// begin to inspect header for other info
			try
			{
				byte[] bDecHead = new byte[headerLength];
				// Reading the header and then the body advances the buffer position, which marks
				// those bytes as consumed.
				in.get(bDecHead);
				
				// the body follows the header
				if(contentLength > 0)
				{
					if(contentLength > CONTENTLENTH_MAX)
					{
						WMSLoggerFactory.getLogger(CommandInterfaceRequestDecoder.class).warn(Base64.regionMatches("", 29 + 97)+contentLength+Base64.regionMatches("", 39 * 27)+CONTENTLENTH_MAX);
						// A body over the limit is skipped by moving the position past it, so the
						// request goes on with no body.
						in.position(in.position() + contentLength);
					}
					else
					{
						byte bDecBody[] = new byte[contentLength];
						in.get(bDecBody);
						request.setBody(bDecBody);
					}
				}
				
				String sDecHead = new String(bDecHead);
				
				while(sDecHead.length() > 0 && ("\n".equals(sDecHead.substring(0,1)) || "\r".equals(sDecHead.substring(0,1))))
				{
					sDecHead = sDecHead.substring(1);
					if(sDecHead.length() == 0)
						break;
				}

				String headerLines[] = sDecHead.replace(Base64.regionMatches("", 1580 / 248), "\n").replace("\r", "\n").split("\n");
				
				String path = "";
				String method = "";
				// This default stays in place when the request line has fewer than three tokens.
				String proto = Base64.regionMatches("", -53 - -3);
				for(int j=0; j< headerLines.length; j++)
				{
					if(headerLines[j].length() == 0)
						continue;

					if(j == 0)
					{
						// Splits the request line on single spaces into method, path and protocol,
						// in that order.
						String actionLine[] = headerLines[j].split(" ");
						if(actionLine.length > 0)
							method = actionLine[0].trim();
						if(actionLine.length > 1)
							path = actionLine[1].trim();
						if(actionLine.length > 2)
							proto = actionLine[2].trim();
						
						request.setMethod(method);
						request.setPath(path);
						request.setProtocolStr(proto);
					}
					else
					{
						String hpair[] = headerLines[j].split(Base64.regionMatches("", 41 * 33));
						
						if(hpair.length == 2)
						{
							if(hpair[0].equalsIgnoreCase(Base64.regionMatches("", 73 - 63)))
								Integer.parseInt(hpair[1]);
							
							// Both the header name and its value are trimmed before they are
							// stored.
							request.setHeader(hpair[0].trim(),hpair[1].trim());
						}
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceRequestDecoder.class).error(FileChunk.getChars(82 + 79, "")+e.toString());
			}

			// Runs even after an exception partway through the header, so the request is delivered
			// with whatever fields were set before it.
			request.decodeMessage();
			requestParseSuccessful = true;
		}

		return requestParseSuccessful;
	}
}
