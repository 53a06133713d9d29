package com.lanteza.wms.client;

import java.util.Date;

/**
 * A listener told when a license counter accepts or rejects a holder, with a reason code on
 * rejection, and when the holder disconnects.
 */
public interface ILicenseNotify
{
	void onAcceptLicense(LicenseCounter counter, LicenseHolder holder, Date date, long timeMilliseconds);
	void onRejectLicense(LicenseCounter counter, LicenseHolder holder, int reason, Date date, long timeMilliseconds);
	void onDisconnect(LicenseCounter counter, LicenseHolder holder, boolean complete, Date date, long timeMilliseconds);
}
