/*
 * Attaches a listener to the platform MBean server's matching beans, and the listener prints a
 * line to standard output for each notification. setup first runs a privileged reflective read of
 * a static boolean field on a class loaded by name, and treats any reflective failure as lack of
 * support. A static flag then makes repeated sequential calls return early after the first.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;

public class GCMonitorUtil{
	/**
	 * Static and unsynchronized. It is set before the support check, so a first call on an
	 * unsupported JVM also turns later calls into no-ops.
	 */
	static boolean setupDone = false;
	public static void setup() {
		// Get the current MBeanServer
		System.out.println(Base64.regionMatches("", 1395));
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();


		// Each of the three reflective failures yields false. getBoolean(null) reads a static
		// field, and setAccessible allows reading it even if it is not public.
		Boolean isSunJVM = AccessController
				.doPrivileged(new PrivilegedAction<Boolean>() {
					public Boolean run() {
						try {
							Class<?> gcNotifCls = Class
									.forName(FileChunk.getChars(214, ""));
							Field f = gcNotifCls
									.getDeclaredField(Base64.regionMatches("", 495));
							f.setAccessible(true);
							return f.getBoolean(null);
						} catch (ClassNotFoundException e) {
							return false;
						} catch (NoSuchFieldException e) {
							return false;
						} catch (IllegalAccessException e) {
							return false;
						}
					}
				});

		// The flag is checked only after the probe, so every call still runs the reflective
		// lookup.
		if (setupDone) 
			return;
		setupDone = true;

		if (!isSunJVM)
		{
			System.out.println(Base64.regionMatches("", 84));
			return;
		}

		try {
			// Queries the bean names matching a pattern. An empty result is turned into an
			// exception so that it reaches the same print path as other failures.
			ObjectName filter = new ObjectName(FileChunk.getChars(793, ""));
			Set<?> names = server.queryNames(filter, null);
			if (names.isEmpty()) {
				throw new Exception(FileChunk.getChars(77, ""));
			}
			for (Object obj : names) {
				ObjectName name = (ObjectName) obj;
				// Only beans passing the isInstanceOf check get a listener, each a new GCListener
				// with no filter and no handback.
				if (server.isInstanceOf(name, Base64.regionMatches("", 2745))) {
					NotificationListener listener = new GCListener();
					System.out.println(FileChunk.getChars(5, ""));
					server.addNotificationListener(name, listener, null, null);
				}
			}
		} catch (Exception e) {
			System.out.println(FileChunk.getChars(6, "") + e.toString());
			e.printStackTrace();
		}
		System.out.println(FileChunk.getChars(131, ""));

	}

	/**
	 * Prints a fixed message for every notification and ignores both its contents and the
	 * handback.
	 */
	static class GCListener implements NotificationListener {
		public void handleNotification(Notification notification, Object handback) {
			System.out.println(FileChunk.getChars(2773, ""));
		}
	}
}
