/*
 * Starts the server and blocks until it stops, while a daemon thread listens on a loopback port
 * for a four-byte stop command; running stop connects to that port and sends the command. Static
 * helpers work out the server's locations from system properties, falling back to the working
 * directory, and derive the conf and native library paths from them. Start and stop read the port
 * from the same property (8085 by default), so both must run with matching settings.
 */
package com.lanteza.wms.bootstrap;

import com.lanteza.wms.server.Server;

import java.io.File;
import java.io.OutputStream;
import java.net.Socket;

// main class: "start" runs the server until it is stopped, "stop" asks a running server to stop
public class Bootstrap
{
	// system properties that place the server; all are optional
	public static final String PROP_SERVERHOME = "lanteza.server.home";
	public static final String PROP_APPHOME = "lanteza.app.home";
	public static final String PROP_CONFIGURL = "lanteza.config.url";
	public static final String PROP_NATIVELIBPATH = "lanteza.native.lib.path";
	public static final String PROP_STOPPORT = "lanteza.stop.port";

	// 1: the application home (vhost and application folders), 2: the server home (conf/)
	public static String getServerHome(int which)
	{
		String home = System.getProperty(PROP_SERVERHOME);
		// A missing or empty property falls back to the absolute path of the current working
		// directory.
		if (home == null || home.length() == 0)
			home = new File("").getAbsolutePath();
		// Any value other than 1 returns the server home; with the app-home property unset,
		// getServerHome(1) also returns the server home.
		if (which == 1)
		{
			String appHome = System.getProperty(PROP_APPHOME);
			if (appHome != null && appHome.length() > 0)
				return appHome;
		}
		return home;
	}

	// a URL that serves the configuration files, when the configuration is not read from conf/
	public static String getConfigURL()
	{
		String url = System.getProperty(PROP_CONFIGURL);
		return (url == null || url.length() == 0) ? null : url;
	}

	public static boolean isServerURLConfig()
	{
		return getConfigURL() != null;
	}

	public static String getVHostsXMLURL()
	{
		File file = new File(getServerHome(2) + File.separatorChar + "conf" + File.separatorChar + "VHosts.xml");
		// Returns null when the file does not exist, rather than a URL that cannot be opened.
		return file.exists() ? file.toURI().toString() : null;
	}

	public static String getNativeLibPath()
	{
		String path = System.getProperty(PROP_NATIVELIBPATH);
		if (path == null || path.length() == 0)
			path = getServerHome(2) + File.separatorChar + "lib-native";
		return path;
	}

	private static int getStopPort()
	{
		// Integer.getInteger returns 8085 when the property is missing or is not a number.
		return Integer.getInteger(PROP_STOPPORT, 8085).intValue();
	}

	public static void start() throws Exception
	{
		Server server = new Server();
		server.startServer();
		Thread stopListener = new Thread("StopListener")
		{
			public void run()
			{
				listenForStop(server);
			}
		};
		// A daemon thread, so the listener does not keep the JVM alive once waitForStop returns.
		stopListener.setDaemon(true);
		stopListener.start();
		server.waitForStop();
	}

	// a local "stop" connection on 127.0.0.1 ends the server
	private static void listenForStop(Server server)
	{
		try (java.net.ServerSocket socket = new java.net.ServerSocket(getStopPort(), 1, java.net.InetAddress.getByName("127.0.0.1")))
		{
			while (server.isRunning())
			{
				try (Socket s = socket.accept())
				{
					byte[] buf = new byte[4];
					// A single read that returns fewer than four bytes, or different text, is
					// ignored: the socket closes and the loop waits for the next connection.
					int n = s.getInputStream().read(buf);
					if (n == 4 && new String(buf, "US-ASCII").equals("stop"))
					{
						server.stopServer();
						break;
					}
				}
			}
		}
		catch (Exception e)
		{
			// Any failure, such as the port already being in use, ends only this thread; the
			// server keeps waiting, and stop can no longer reach it.
			System.err.println("stop listener: " + e);
		}
	}

	public static void stop() throws Exception
	{
		try (Socket s = new Socket("127.0.0.1", getStopPort()))
		{
			OutputStream out = s.getOutputStream();
			out.write("stop".getBytes("US-ASCII"));
			out.flush();
		}
	}

	public static void main(String[] args) throws Exception
	{
		// With no argument, the command defaults to start.
		String cmd = args.length > 0 ? args[0] : "start";
		if (cmd.equals("stop"))
			stop();
		else if (cmd.equals("start"))
			start();
		else
			System.err.println("usage: Bootstrap start|stop");
	}
}
