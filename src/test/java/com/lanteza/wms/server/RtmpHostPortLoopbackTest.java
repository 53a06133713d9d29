package com.lanteza.wms.server;

import static org.junit.Assert.*;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.SocketAcceptor;
import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;
import org.junit.After;
import org.junit.Test;

import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

// An RTMP client's bytes over loopback TCP through the host port's acceptor, RtmpServerProtocolCodecFactory and
// ServerHandler, joined as Server.bindHostPort joins them (Server.startVHost binds the same way but needs the
// transport pool of a started server). ServerHandler's first-message licence check then stops the session:
// with no licence information it answers nothing.
public class RtmpHostPortLoopbackTest
{
	static final String VH = "rtmpLoopbackTest";
	SocketAcceptor acceptor;
	VHost vhost;

	@After
	public void tearDown()
	{
		if (acceptor != null)
			acceptor.unbindAll();
		VHostSingleton.remove(VH);
	}

	static void waitFor(java.util.function.BooleanSupplier cond) throws InterruptedException
	{
		for (int i = 0; i < 100 && !cond.getAsBoolean(); i++)
			Thread.sleep(50);
		assertTrue(cond.getAsBoolean());
	}

	@Test
	public void rtmpBytesReachHandlerAsRtmpSession() throws Exception
	{
		if (Server.getInstance() == null)
			new Server();
		vhost = (VHost)VHostSingleton.getInstance(VH, true);
		HostPort hostPort = new HostPort();
		hostPort.setIpAddress("127.0.0.1");
		acceptor = new SocketAcceptor(1, null);
		SocketAcceptorConfig config = new SocketAcceptorConfig();
		config.setReuseAddress(true);
		hostPort.configureSocketAcceptor(config);
		config.getFilterChain().addLast("codec", new ProtocolCodecFilter(new RtmpServerProtocolCodecFactory()));
		ServerHandler handler = new ServerHandler(VH, false, hostPort, Server.getInstance());
		InetSocketAddress addr = new InetSocketAddress(hostPort.getAddress(), 0);
		acceptor.bind(addr, handler, config);
		vhost.addAcceptor(hostPort, acceptor, handler);

		try (Socket client = new Socket("127.0.0.1", acceptor.getLocalPort(addr)))
		{
			waitFor(() -> vhost.getSessions().size() == 1);
			IoSession session = (IoSession)vhost.getSessions().get(0);
			RtmpSessionInfo info = (RtmpSessionInfo)session.getAttribute(ServerHandler.WMSSESSIONINFO);
			waitFor(() -> info.getIpAddress() != null);	// sessionOpened, after sessionCreated added the session
			assertEquals("/127.0.0.1", info.getIpAddress());
			assertEquals(0, info.getProtocol());
			// C0 (version 3) and the start of C1, then the rest in a second write
			byte[] c0c1 = new byte[1537];
			c0c1[0] = 3;
			OutputStream out = client.getOutputStream();
			out.write(c0c1, 0, 700);
			out.flush();
			Thread.sleep(100);
			out.write(c0c1, 700, 837);
			out.flush();
			// the decoder took it for RTMP and handed the message to the handler, which set the RTMP idle time
			waitFor(() -> info.getProtocol() == 1 && session.getIdleTimeInMillis(IdleStatus.BOTH_IDLE) == 500);
		}
		waitFor(() -> vhost.getSessions().isEmpty());
	}

	// a chunked body whose chunk size line is not hex ends the chunked message as a problem, not as a wait for more data
	@Test
	public void badChunkSizeLineIsAProblem()
	{
		ByteBuffer in = ByteBuffer.wrap("zz\r\nabc".getBytes());
		assertEquals(RtmpChunkedInfo.PROCESS_MSG_PROBLEM, new RtmpChunkedInfo().processBytes(in, 0));
	}
}
