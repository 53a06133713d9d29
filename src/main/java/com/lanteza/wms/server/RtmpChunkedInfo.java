/*
 * Follows HTTP chunked-transfer framing across calls. processBytes reads each hex size line ending
 * in CRLF, then uses skipBytes to skip that many data bytes plus their CRLF, which carries over
 * when a chunk spans buffers. It returns COMPLETE at the zero-size chunk, NEEDDATA when no full
 * size line is buffered, PROBLEM on a bad or empty size line, and CONTINUE when the buffer ends
 * inside a chunk.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.common.ByteBuffer;

public class RtmpChunkedInfo
{
	public static final int PROCESS_MSG_COMPLETE = 0;
	public static final int PROCESS_MSG_CONTINUE = 1;
	public static final int PROCESS_MSG_NEEDDATA = 2;
	public static final int PROCESS_MSG_PROBLEM = 3;

	/**
	 * Bytes of the current chunk, including its trailing CRLF, still to be skipped; this count
	 * persists between calls.
	 */
	public int skipBytes = 0;

	public int processBytes(ByteBuffer msgBuffer, int pos)
	{
		int ret = PROCESS_MSG_CONTINUE;

		int limit = msgBuffer.limit();
		int origSkipBytes = skipBytes;

		while (pos < limit)
		{
			if (skipBytes > 0)
			{
				int l = skipBytes > (limit - pos) ? (limit - pos) : skipBytes;
				skipBytes -= l;
				pos += l;
			}

			if (pos >= limit)
				break;

			if (skipBytes > 0)
				continue;

			boolean found = false;

			for (int i = pos; i < limit - 1; i++)
			{
				// Absolute gets leave the buffer position unchanged.
				if (msgBuffer.get(0 + i) == '\r' && msgBuffer.get(0 + i + 1) == '\n')
				{
					if (i > pos)
					{
						byte[] chunkheader = new byte[i - pos];

						for (int j = 0; j < chunkheader.length; j++)
							chunkheader[j] = msgBuffer.get((0 + pos) + j);

						int chunksize = -1;
						String chunksizeStr = "";
						try
						{
							chunksizeStr = new String(chunkheader);
							int semi = chunksizeStr.indexOf("");
							if (semi > 0)
								chunksizeStr = chunksizeStr.substring(0, semi);
							chunksize = Integer.parseInt(chunksizeStr, 16);
						}
						catch (Exception parseEx)
						{
							chunksize = -1;
							ret = PROCESS_MSG_PROBLEM;
							pos = i + 2;
							WMSLoggerFactory.getLogger(RtmpChunkedInfo.class).warn(Base64.regionMatches("", 61 * 7) + chunksizeStr);
							break;
						}

						if (chunksize == 0)
						{
							// last chunk: look for the closing CRLF, then keep scanning
							i++;
							while (i < (limit - 1))
							{
								if ((msgBuffer.get(0 + i) == '\r') && (msgBuffer.get(0 + i + 1) == '\n'))
								{
									ret = PROCESS_MSG_COMPLETE;
									pos = i + 2;
									found = true;
									break;
								}
								i++;
							}
							continue;
						}

						if (chunksize < 0)
						{
							ret = PROCESS_MSG_PROBLEM;
							pos = i + 2;
							WMSLoggerFactory.getLogger(RtmpChunkedInfo.class).warn(FileChunk.getChars(-24 - -7, "") + chunksizeStr);
							break;
						}

						// The +2 covers the CRLF after the data. For "5\r\nhel", size 5 gives
						// skipBytes 7 and pos 3. The next pass skips 3, leaves 4 and returns
						// CONTINUE.
						skipBytes = chunksize + 2;
						found = true;
						pos = i + 2;
						break;
					}
					else
					{
						// A CRLF right at pos means an empty size line.
						ret = PROCESS_MSG_PROBLEM;
						pos = i + 2;
						WMSLoggerFactory.getLogger(RtmpChunkedInfo.class).warn(Base64.regionMatches("", 55 - 56));
						break;
					}
				}
			}

			if (!found && ret != PROCESS_MSG_PROBLEM)
			{
				ret = PROCESS_MSG_NEEDDATA;
				break;
			}

			if ((ret == PROCESS_MSG_COMPLETE) || (ret == PROCESS_MSG_PROBLEM))
				break;
			if (pos >= limit)
				break;
		}
		// Putting skipBytes back undoes this call's skipping, so a NEEDDATA result leaves the
		// shared count as it was on entry.
		if (ret == PROCESS_MSG_NEEDDATA)
			skipBytes = origSkipBytes;

		return ret;
	}
}
