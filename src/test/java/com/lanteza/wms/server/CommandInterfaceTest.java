/*
 * Runs a server with its command interface on a free local port. It checks that an unsigned HTTP
 * request over loopback is refused without stopping the server. Registered commands are also
 * invoked directly, passing a Request whose every query parameter returns the same value, with the
 * response code checked for server stop and for application start, status and stop. tearDown stops
 * the server and drops the licence after each test.
 */
package com.lanteza.wms.server;

import static org.junit.Assert.*;

import com.lanteza.wms.commandinterface.CommandInterfaceCommandApplicationStart;
import com.lanteza.wms.commandinterface.CommandInterfaceCommandApplicationStatus;
import com.lanteza.wms.commandinterface.CommandInterfaceCommandApplicationStop;
import com.lanteza.wms.commandinterface.CommandInterfaceCommandServerStop;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.junit.After;
import org.junit.Test;

public class CommandInterfaceTest
{
	private Server server = null;

	@After
	public void tearDown()
	{
		ServerTestSupport.stop(server);
		// Undoes ServerTestSupport.license(), which applicationStartStatusStop sets.
		ServerTestSupport.unlicense();
	}

	private int startWithCommandInterface() throws Exception
	{
		int port = ServerTestSupport.freePort();
		// The command interface host port is set by the configuration callback, so it applies
		// before the server starts.
		server = ServerTestSupport.startServer(s -> s.setCommandInterfaceHostPort(ServerTestSupport.hostPort(port)));
		return port;
	}

	// one request over loopback; answers the status line
	private static String send(int port, String request) throws Exception
	{
		try (Socket s = new Socket("127.0.0.1", port))
		{
			// A 5 s read timeout keeps a silent server from hanging the test before the JUnit
			// timeout.
			s.setSoTimeout(5000);
			OutputStream out = s.getOutputStream();
			out.write(request.getBytes("US-ASCII"));
			out.flush();
			InputStream in = s.getInputStream();
			StringBuilder sb = new StringBuilder();
			int c;
			// Reads up to the first CR or end of stream, which is only the status line.
			while ((c = in.read()) >= 0 && c != '\r')
				sb.append((char)c);
			return sb.toString();
		}
	}

	// the command interface listens on its host port; a request without the (hidden) date and signature
	// headers fails authentication and is answered 404 (over the wire every request ends here: the decoder
	// splits on hidden separators, so no path or header reaches the command)
	@Test(timeout = 20000)
	public void unsignedCommandOverLoopbackIsRefused() throws Exception
	{
		int port = startWithCommandInterface();
		assertTrue(send(port, "GET /?x HTTP/1.1\r\n\r\n").contains("404"));
		// Waits briefly so a refused request that brought the server down would show up.
		Thread.sleep(700);
		assertTrue(server.isRunning());
	}

	// server stop, at the registered command (command names are hidden)
	@Test(timeout = 20000)
	public void serverStopCommandStopsTheServer() throws Exception
	{
		startWithCommandInterface();
		assertEquals(200, invoke(CommandInterfaceCommandServerStop.class, "").getResponseCode());
		// Polls up to 100 × 50 ms = 5 s for the server to stop.
		for (int i = 0; i < 100 && server.isRunning(); i++)
			Thread.sleep(50);
		assertFalse(server.isRunning());
	}

	// a request whose vhost, application and instance parameters (names hidden) all carry one value
	static class Request extends CommandInterfaceRequestMessage
	{
		private String value;

		Request(String value)
		{
			this.value = value;
		}

		/**
		 * Returns the same value whatever parameter is asked for, so vhost, application and
		 * instance all get one name.
		 */
		public String getQueryParam(String name)
		{
			return value;
		}
	}

	/**
	 * Invokes the first registered command of the given class directly, with a fresh response, and
	 * fails if none is registered.
	 */
	private CommandInterfaceResponseMessage invoke(Class<?> type, String name) throws Exception
	{
		CommandInterfaceResponseMessage response = new CommandInterfaceResponseMessage();
		for (ICommandInterfaceCommand command : server.getCommandInterfaceCommandHandler().getCommands(""))
			if (type.isInstance(command))
			{
				command.invoke(new Request(name), response);
				return response;
			}
		throw new AssertionError(type + " not registered");
	}

	// application start, status and stop, at the registered commands (command names are hidden)
	@Test(timeout = 20000)
	public void applicationStartStatusStop() throws Exception
	{
		ServerTestSupport.license();
		startWithCommandInterface();
		String name = "command";
		File home = ServerTestSupport.vhostHome(name);
		// The vhost, application and instance all share the name "command", matching the single
		// value Request gives back.
		IVHost vhost = ServerTestSupport.startVHost(server, name, home, 0);

		assertEquals(200, invoke(CommandInterfaceCommandApplicationStart.class, name).getResponseCode());
		// Start creates the instance named by the request.
		assertTrue(vhost.getApplication(name).getAppInstanceNames().contains(name));

		// the status body is lost to its hidden charset name; the command still answers
		assertEquals(200, invoke(CommandInterfaceCommandApplicationStatus.class, name).getResponseCode());

		ServerTestSupport.putVHostItem(server, name, home, 0); // the status reload keeps only what VHosts.xml lists
		assertEquals(200, invoke(CommandInterfaceCommandApplicationStop.class, name).getResponseCode());
		// Stop removes that instance again.
		assertFalse(vhost.getApplication(name).getAppInstanceNames().contains(name));
	}

	// an application command for a vhost that is not configured answers 404
	@Test(timeout = 20000)
	public void applicationStartOnUnknownVHostIs404() throws Exception
	{
		startWithCommandInterface();
		// No vhost named "novhost" exists, so start answers 404.
		assertEquals(404, invoke(CommandInterfaceCommandApplicationStart.class, "novhost").getResponseCode());
	}
}
