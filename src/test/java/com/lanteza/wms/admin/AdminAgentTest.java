/*
 * Checks two paths through the admin agent on a running server: MBean registration that follows an
 * application's start and shutdown, and the JMX notification sent when a connection is refused at
 * the vhost's limit. Each test builds its own server and licence state, and tearDown undoes both.
 */
package com.lanteza.wms.admin;

import static org.junit.Assert.*;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerTestSupport;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

import java.lang.management.ManagementFactory;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;

import org.junit.After;
import org.junit.Test;

public class AdminAgentTest
{
	private Server server = null;

	@After
	public void tearDown()
	{
		// Runs after every test, failing ones included, so the next test never inherits a running
		// server or a licence.
		ServerTestSupport.stop(server);
		ServerTestSupport.unlicense();
	}

	// a started application gets its MBean in the platform MBean server through the admin agent's listeners,
	// and loses it when it is shut down. Object names are built from hidden parts around the vhost and application
	// names, so the vhost name carries the domain; the admin object type list entry is hidden too ("").
	// An application is announced to its listeners only on a licensed server (VHost reads the licence mask).
	@Test(timeout = 20000)
	public void applicationMBeanInPlatformServer() throws Exception
	{
		ServerTestSupport.license();
		server = ServerTestSupport.startServer(s -> s.getAdminInterfaceObjectList().add(""));
		IVHost vhost = ServerTestSupport.startVHost(server, "admin:vhost=", ServerTestSupport.vhostHome("adminapp"), 0);
		MBeanServer mbeans = ManagementFactory.getPlatformMBeanServer();
		ObjectName name = new ObjectName("admin:vhost=adminapp");
		// Checked before the start, so the true result below can only come from starting the
		// application and not from an earlier registration.
		assertFalse(mbeans.isRegistered(name));
		assertTrue(vhost.startApplicationInstance("adminapp", "i1"));
		assertTrue(mbeans.isRegistered(name));
		// Shutdown must unregister the same name, or the platform MBean server would carry it into
		// later tests.
		vhost.shutdownApplication("adminapp");
		assertFalse(mbeans.isRegistered(name));
	}

	// a client connecting past the vhost's connection limit is refused and the admin agent's notifier sends a JMX
	// notification naming the vhost, application and client address. The notifier's object name is all hidden parts
	// (domain "" gives a pattern name the MBean server refuses), so the listener is added through the notifier's own
	// NotificationBroadcaster API; the notification type is hidden (""). The connect command's routing is hidden too,
	// so the clients are counted at the application instance's connection counter as ModuleConnect does (its key is empty).
	@Test(timeout = 20000)
	public void connectionPastVHostLimitSendsNotification() throws Exception
	{
		ServerTestSupport.license();
		MediaStreamBase.sinfo.put("q6", BigInteger.valueOf(12345));	// the licence entry the counter reads when it accepts
		server = ServerTestSupport.startServer(s -> {});
		// Started with 1 as its last argument, where the other test uses 0; the asserts below show
		// one connection fitting and the next one refused.
		IVHost vhost = ServerTestSupport.startVHost(server, "limitvhost", ServerTestSupport.vhostHome("limitapp"), 1);
		assertTrue(vhost.startApplicationInstance("limitapp", "i1"));
		IApplicationInstance appInstance = vhost.getApplication("limitapp").getAppInstance("i1");
		final List<Notification> got = new ArrayList<Notification>();
		// The assertions read got straight after each call, so they rely on the notifier calling
		// this listener on the calling thread.
		NotificationListener listener = (n, handback) -> got.add(n);
		AdminServerNotifier.getInstance().addNotificationListener(listener, null, null);
		try
		{
			Client first = new Client(vhost, 1), second = new Client(vhost, 2);
			first.init(appInstance);
			second.init(appInstance);
			// Only the refused client is given an address, and the notification text must carry
			// it.
			second.setIp("127.0.0.1");
			// The first client passes validation and nothing is sent; the acceptConnection call
			// that follows counts it, and with that connection in place the second validation
			// fails.
			assertTrue(appInstance.getConnectionCounter().validateNewConnection(first.getConnectionHolder(), new byte[0]));
			assertTrue(got.isEmpty());
			appInstance.getConnectionCounter().acceptConnection(first.getConnectionHolder(), new byte[0]);
			assertFalse(appInstance.getConnectionCounter().validateNewConnection(second.getConnectionHolder(), new byte[0]));
			// Exactly one notification: the refusal sends it, and the earlier successful
			// validation did not.
			assertEquals(1, got.size());
			// the code hands the notification text in as the notification's source (Notification(type, source, sequence))
			String text = (String)got.get(0).getSource();
			assertTrue(text, text.contains("limitvhost") && text.contains("limitapp") && text.contains("i1") && text.contains("127.0.0.1"));
		}
		finally
		{
			// The notifier is one shared instance, so the listener is removed even when an
			// assertion fails; otherwise it would keep collecting in later tests.
			AdminServerNotifier.getInstance().removeNotificationListener(listener);
		}
	}
}
