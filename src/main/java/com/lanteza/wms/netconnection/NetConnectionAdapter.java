/*
 * service runs once with in null when the session opens, then once for each received message. Raw
 * bytes (type 2) collect in leftOverData until S0+S1+S2, 3073 bytes, have arrived. Then C2 is
 * sent, the handshake result fires, and any bytes past S2 go to NetConnectionProcessData, which
 * afterwards receives every body directly. Each call ends by flushing the queued messages once the
 * handshake is done, and errors are only logged.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;

import org.apache.mina.common.ByteBuffer;

// serves the session of an outgoing connection: the client side of the RTMP handshake (C0+C1 when the
// session opens, S0+S1+S2 answered by C2), then the received RTMP chunks and the pending calls and pings
public class NetConnectionAdapter
{
	private static final int HANDSHAKE_SIZE = 1536;
	private static final SecureRandom random = new SecureRandom();

	public static void service(INetConnection netConnection, RtmpRequestMessage in, RtmpResponseMessage out)
	{
		NetConnection connection = (NetConnection) netConnection;
		try
		{
			OutputStream os = out.getOutputStream();
			if (in == null)
			{// session opened: C0 (version 3) + C1 (time, zero, random)
				// 1537 bytes: version byte 3, then C1 with a 4 byte time masked to 31 bits, 4 zero
				// bytes and random filler.
				byte[] c0c1 = new byte[1 + HANDSHAKE_SIZE];
				random.nextBytes(c0c1);
				c0c1[0] = 3;
				BufferUtils.intToByteArray((int) (System.currentTimeMillis() & 0x7FFFFFFFL), c0c1, 1, 4);
				for (int i = 5; i < 9; i++)
					c0c1[i] = 0;
				os.write(c0c1);
				connection.incrementTotalOutBytes(c0c1.length);
				connection.setHandshake(1);
				return;
			}

			if (in.getType() == 2)
			{
				int len = in.getContentLength();
				ByteBuffer body = in.getBody();
				connection.incrementTotalInBytes(len);
				if (connection.getHandshake() < 2)
				{
					byte[] left = connection.getLeftOverData();
					connection.clearLeftOverData();
					int leftLen = left == null ? 0 : left.length;
					byte[] data = new byte[leftLen + len];
					if (left != null)
						System.arraycopy(left, 0, data, 0, leftLen);
					body.position(in.getHeaderLength());
					body.get(data, leftLen, len);
					body.release();

					// Example: 2000 bytes, then 1500 more, make 3500. S1 is bytes 1 to 1536, and
					// the 427 bytes past 3073 are passed on as RTMP data.
					int s0s1s2 = 1 + 2 * HANDSHAKE_SIZE;
					if (data.length < s0s1s2)
					{
						connection.setLeftOverData(data, 0, data.length);
						return;
					}

					// C2: the echo of S1
					os.write(data, 1, HANDSHAKE_SIZE);
					connection.incrementTotalOutBytes(HANDSHAKE_SIZE);
					connection.setHandshake(2);

					INetConnectionCallResult handshakeResult = connection.getHandshakeResult();
					if (handshakeResult != null)
						handshakeResult.onResult(connection, null, null);

					if (data.length > s0s1s2)
						NetConnectionProcessData.processNextRequest(connection, ByteBuffer.wrap(data, s0s1s2, data.length - s0s1s2), 0, data.length - s0s1s2, new ArrayList());
				}
				else
					NetConnectionProcessData.processNextRequest(connection, body, 0, len, new ArrayList());
			}

			// Nothing is written before C2, so calls queued early wait here; output returns the
			// number of bytes written, which feeds the out counter.
			if (connection.getHandshake() == 2 && connection.getRespFunctions().isPending())
				connection.incrementTotalOutBytes(connection.getRespFunctions().output(os, connection.getSendChunkSize()));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(NetConnectionAdapter.class).error(e.toString());
		}
	}
}
