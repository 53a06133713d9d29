/*
 * Helpers the server, stream and shared-object tests share to build a Server and its vhosts with
 * no configuration files: a free loopback port, a HostPort on it, a temporary vhost home, and a
 * VHostItem placed straight into the server's vhost map. startVHost and startServer each register
 * a listener before the start call, because the settings they inject have to be in place when the
 * matching notification fires during that call. license and unlicense set and clear the static
 * MediaStreamBase.sinfo map, which outlives any one server.
 */
package com.lanteza.wms.server;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.IVHostNotify;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.function.Consumer;

// Config objects the loaders (VHostListUtils, VHostUtils) would build from conf/ if its XPaths were not hidden
public class ServerTestSupport
{
	public static int freePort() throws IOException
	{
		// Port 0 asks the OS for a free port; the socket is closed before returning, so the port
		// is only likely still free when the caller binds it.
		try (ServerSocket s = new ServerSocket(0))
		{
			return s.getLocalPort();
		}
	}

	public static HostPort hostPort(int port)
	{
		HostPort hostPort = new HostPort();
		hostPort.setIpAddress("127.0.0.1");
		hostPort.setPort(port);
		return hostPort;
	}

	// a vhost home holding the given application folders
	public static File vhostHome(String... apps) throws IOException
	{
		// Each call makes a new temporary directory; nothing here deletes it.
		File home = Files.createTempDirectory("vhost").toFile();
		for (String app : apps)
			new File(home, app).mkdirs();
		return home;
	}

	public static void putVHostItem(Server server, String name, File home, int connectionLimit)
	{
		VHostItem item = new VHostItem();
		item.setName(name);
		item.setConfigDir(home.getPath() + File.separator);
		item.setConnectionLimit(connectionLimit);
		// startVHost puts the item here before calling server.startVHost(name), which is started
		// under the same name.
		server.getVHostList().getVHostMap().put(name, item);
	}

	// starts the vhost through the server; its host ports join it when it is initialised, as VHost.xml would add them
	public static IVHost startVHost(Server server, String name, File home, int connectionLimit, final HostPort... hostPorts)
	{
		putVHostItem(server, name, home, connectionLimit);
		IVHostNotify loader = new IVHostNotify()
		{
			public void onVHostCreate(IVHost vhost) {}
			public void onVHostInit(IVHost vhost)
			{
				// The varargs array is captured by the anonymous listener; with no host ports,
				// nothing is added.
				for (HostPort hostPort : hostPorts)
					vhost.getHostPortsList().add(hostPort);
			}
			public void onVHostClientConnect(IVHost vhost, IClient client, RequestFunction function, AMFDataList params) {}
			public void onVHostShutdownStart(IVHost vhost) {}
			public void onVHostShutdownComplete(IVHost vhost) {}
		};
		VHostSingleton.addVHostListener(loader);
		try
		{
			server.startVHost(name);
		}
		finally
		{
			// Removed in finally, even if startVHost throws, so later vhosts started in the same
			// JVM do not get these host ports.
			VHostSingleton.removeApplicationListener(loader);
		}
		// Returns whatever the singleton now holds under name.
		return VHostSingleton.getInstance(name);
	}

	// starts a server; config runs once the (hidden) Server.xml settings are loaded, setting what they would give
	public static Server startServer(final Consumer<Server> config)
	{
		Server server = new Server();
		server.addServerListener(new IServerNotify2()
		{
			// config runs from within startServer at the config-loaded notification, so what it
			// sets is in place for the rest of the start.
			public void onServerConfigLoaded(IServer s) { config.accept((Server)s); }
			public void onServerCreate(IServer s) {}
			public void onServerInit(IServer s) {}
			public void onServerShutdownStart(IServer s) {}
			public void onServerShutdownComplete(IServer s) {}
		});
		server.startServer();
		return server;
	}

	// test setup only: the licence mask entry a licensed server holds in MediaStreamBase.sinfo, read when applications are created
	public static void license()
	{
		// Has to run before the applications under test are created for them to see the entry.
		MediaStreamBase.sinfo.put("", new BigInteger("73209817346509812734650918273"));
	}

	public static void unlicense()
	{
		// Clears the whole map, including any entries other tests put there.
		MediaStreamBase.sinfo.clear();
	}

	public static void stop(Server server)
	{
		// Accepts null, so a tearDown can call it when setup failed before a server existed.
		if (server != null)
			server.stopServer();
	}
}
