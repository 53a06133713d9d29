package com.lanteza.wms.client;

/**
 * Decides whether a licensed use may be counted, given its counter, holder and key.
 */
public interface ILicenseValidator
{
	boolean validateLicense(LicenseCounter counter, LicenseHolder holder, byte[] key);
}
