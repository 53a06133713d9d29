/*
 * Runs the server lifecycle two ways: through Bootstrap's start and stop commands with start on
 * its own thread, and by starting a Server directly, binding a vhost host port and stopping it.
 * tearDown clears the stop-port property and stops whichever server the test left, so a failure
 * part way through does not leave the server running for the next test.
 */
package com.lanteza.wms.server;

import static org.junit.Assert.*;

import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.vhost.HostPort;

import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Test;

public class ServerStartStopTest
{
	private Server server = null;

	@After
	public void tearDown()
	{
		System.clearProperty(Bootstrap.PROP_STOPPORT);
		ServerTestSupport.stop(server);
	}

	// "Bootstrap start" runs the server until "Bootstrap stop" ends it
	@Test(timeout = 20000)
	public void bootstrapStartsAndStopsTheServer() throws Exception
	{
		// A free port is set as the stop port before start, so the start and stop commands in this
		// JVM both read the same port.
		System.setProperty(Bootstrap.PROP_STOPPORT, String.valueOf(ServerTestSupport.freePort()));
		Thread main = new Thread(() -> {
			try
			{
				Bootstrap.main(new String[] {"start"});
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		});
		main.start();
		Server started = null;
		// Polls for up to 10 s until Bootstrap's thread has created the singleton Server and it
		// reports running.
		for (int i = 0; i < 100 && (started == null || !started.isRunning()); i++)
		{
			Thread.sleep(100);
			started = Server.getInstance();
		}
		server = started;
		assertTrue(server.isRunning());
		// stop is retried while its connection is refused, which shows as ConnectException before
		// the stop listener accepts; the 52nd failure is rethrown.
		for (int i = 0; ; i++)
		{
			try
			{
				Bootstrap.main(new String[] {"stop"});
				break;
			}
			catch (ConnectException e)
			{
				if (i > 50)
					throw e;
				Thread.sleep(100);
			}
		}
		// Bootstrap.main(start) must return once the server stops; the join bounds that wait at 10
		// s.
		main.join(10000);
		assertFalse(main.isAlive());
		assertFalse(server.isRunning());
	}

	// a stopped server releases the host ports it bound for its vhosts
	@Test(timeout = 20000)
	public void stopServerReleasesBoundHostPorts() throws Exception
	{
		server = new Server();
		server.startServer();
		int port = ServerTestSupport.freePort();
		HostPort hostPort = ServerTestSupport.hostPort(port);
		ServerTestSupport.startVHost(server, "portrelease", ServerTestSupport.vhostHome(), 0, hostPort);
		// Connecting first proves the host port was listening before the stop.
		new Socket("127.0.0.1", port).close();
		server.stopServer();
		try (ServerSocket s = new ServerSocket())
		{
			s.bind(new InetSocketAddress("127.0.0.1", port)); // fails while the host port still listens
		}
	}
}
