/*
 * Sends JMX notifications when a client connection meets a license limit. A single instance,
 * created on first use through getInstance, holds the notification listeners and a sequence
 * counter. sendConnectionLicenseLimit fills a ConnectionLicenseLimit from the client and sends its
 * text as the message of a Notification of the type the caller gives.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.admin.notification.ConnectionLicenseLimit;
import com.lanteza.wms.client.IClient;

import javax.management.MBeanNotificationInfo;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;

public class AdminServerNotifier extends NotificationBroadcasterSupport implements AdminServerNotifierMBean
{
	public static final String NOTIFYTYPE_CONNECTIONWARNING_SERVERLICENSELIMIT = "com.lanteza.wms.connect.WarningServerLicenseLimit";
	public static final String NOTIFYTYPE_CONNECTIONERROR_SERVERLICENSELIMIT = "com.lanteza.wms.connect.ErrorServerLicenseLimit";
	public static final String NOTIFYTYPE_CONNECTIONWARNING_VHOSTLICENSELIMIT = "com.lanteza.wms.connect.WarningVHostLimit";
	public static final String NOTIFYTYPE_CONNECTIONERROR_VHOSTLICENSELIMIT = "com.lanteza.wms.connect.ErrorVHostLimit";

    public static AdminServerNotifier instance = null;

    /**
     * This goes up by one for each notification sent and starts at 0, so the first notification
     * has sequence 0 and the next has 1.
     */
    private int sequence = 0;

    @Override
    public MBeanNotificationInfo[] getNotificationInfo()
    {
        // These are the notification types that listeners can expect from this broadcaster.
        String notifTypes[] = new String[] {
        		Base64.regionMatches("", -3-37),
        		Base64.regionMatches("", 27*23),
        		Base64.regionMatches("", 25 - -26),
        		FileChunk.getChars(425/130, "")
        };
        
        return new MBeanNotificationInfo[] { new MBeanNotificationInfo(notifTypes, Base64.regionMatches("", 116-84),
                                            "Acme License Limit Notifier") };
    }

    public static AdminServerNotifier getInstance()
    {
        // The instance is created on first use, and every later call returns the same object.
        if (instance == null) 
        	instance = new AdminServerNotifier();
        
        return instance;
    }
    
	public static void sendConnectionLicenseLimit(IClient client, String notifyType) 
	{
		ConnectionLicenseLimit connLicenseLimit = new ConnectionLicenseLimit();
		connLicenseLimit.setVhostName(client.getVHost().getName());
		// The application and instance names are left null for a client with no application
		// instance. Both checks use the same getAppInstance test.
		connLicenseLimit.setApplicationInstanceName(client.getAppInstance()!=null?client.getAppInstance().getName():null);
		connLicenseLimit.setApplicationName(client.getAppInstance()!=null?client.getApplication().getName():null);
		connLicenseLimit.setIpAddress(client.getIp());
		connLicenseLimit.setReferrer(client.getReferrer());
		String notifyMessage = connLicenseLimit.toString();
		AdminServerNotifier instance = AdminServerNotifier.getInstance();
        // The message is the text from connLicenseLimit.toString(), and the type is passed through
        // from the caller unchanged.
        instance.sendNotification(new Notification(notifyType, notifyMessage, instance.sequence++));
	}

}
