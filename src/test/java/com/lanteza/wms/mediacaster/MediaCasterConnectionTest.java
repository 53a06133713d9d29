package com.lanteza.wms.mediacaster;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.VHost;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.IoHandlerAdapter;
import org.junit.Test;

public class MediaCasterConnectionTest
{
	// A source that does not answer: connect gives up after the timeout the caller asks for (1 second), not after the
	// host port config's default (10 seconds).
	@Test
	public void connectToSilentSourceEndsAtRequestedTimeout() throws Exception
	{
		new Server();
		VHost vhost = new VHost("mediacaster");
		vhost.init(Files.createTempDirectory("mediacaster").toFile().getPath() + File.separator);
		List<Socket> queued = new ArrayList<Socket>();
		// a server on 127.0.0.1 that accepts nothing: once its backlog is full, further connects get no answer
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
		{
			InetSocketAddress address = new InetSocketAddress("127.0.0.1", silent.getLocalPort());
			try
			{
				for (int i = 0; i < 10; i++)
				{
					Socket s = new Socket();
					queued.add(s);
					s.connect(address, 300);
				}
			}
			catch (SocketTimeoutException e)
			{
				// the backlog is full
			}
			long start = System.currentTimeMillis();
			assertNull(vhost.getMediaCasterConnection().connect(new IoHandlerAdapter(), "127.0.0.1", silent.getLocalPort(), 1));
			long took = System.currentTimeMillis() - start;
			assertTrue("took " + took + " ms", took < 5000);
		}
		finally
		{
			for (Socket s : queued)
				s.close();
		}
	}
}
