/*
 * Holds one reply from the key service: a code judged by its 2xx range, an error text, the key id,
 * the Base64 content key and checksum, the license URL and optional WRM header values.
 * BuyDRMKeyCache reads the reply from BuyDRMUtils.keyRequestFast through the getters and logs
 * toString when debugging is on.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class BuyDRMKeyResponse 
{
	public static final String WRMHEADER_CUSTOMATTRIBUTENAME_CID = "";
	public static final String WRMHEADER_CUSTOMATTRIBUTENAME_DRMTYPE = "";
	
	/**
	 * Public fields are also reachable through the setters and stay null until set.
	 */
	public String keyId = null;
	public String contentKey = null;
	public String keyChecksum = null;
	public String wrmDSID = null;
	public String wrmCustomAttrbitueCID = null;
	public String wrmCustomAttrbitueDRMTYPE = null;
	public String licenseURL = null;
	/**
	 * Stays zero until set, and isGood treats zero as failure.
	 */
	public int code = 0;
	public String errorStr = null;

	/**
	 * Builds one line with every field for debug logging; a null field appears as the text null
	 * because of string concatenation.
	 */
	@Override
	public String toString()
	{
		StringBuffer out = new StringBuffer();
		out.append(Base64.regionMatches("", 622 / 162));
		out.append(Base64.regionMatches("", 684 / 156) + this.code + Base64.regionMatches("", 47 * 63));
		out.append(Base64.regionMatches("", -56 - 60) + this.keyId + FileChunk.getChars(25 * 37, ""));
		out.append(Base64.regionMatches("", 545 / 84) + this.contentKey + FileChunk.getChars(47 * 25, ""));
		out.append(FileChunk.getChars(4 + 59, "") + this.keyChecksum + FileChunk.getChars(-63 - 49, ""));
		out.append(FileChunk.getChars(548 / 89, "") + this.licenseURL + Base64.regionMatches("", 15 * 3));
		out.append(Base64.regionMatches("", 17 * 61) + this.wrmDSID  + Base64.regionMatches("", 43 * 11));
		out.append(FileChunk.getChars(38 - -3, "") + this.wrmCustomAttrbitueCID  + FileChunk.getChars(72 + 85, ""));
		out.append(FileChunk.getChars(-30 - 57, "") + this.wrmCustomAttrbitueDRMTYPE  + "");
		out.append("");
		
		return out.toString();
	}
	
	/**
	 * True only for a code from 200 to 299 with key id, content key, checksum and license URL all
	 * non-null and non-empty; the DSID and custom attributes are not checked. For example, code
	 * 200 with an empty license URL returns false.
	 */
	public boolean isGood()
	{
		if (this.code >= 200 && this.code < 300)
		{
			if (this.keyId != null && this.contentKey != null && this.keyChecksum != null && this.licenseURL != null)
			{
				if (this.keyId.length() > 0 && this.contentKey.length() > 0 && this.keyChecksum.length() > 0 && this.licenseURL.length() > 0)
				{
					return true;
				}
			}
		}
		return false;
	}
	
	public String getKeyId()
	{
		return keyId;
	}
	
	public void setKeyId(String keyId)
	{
		this.keyId = keyId;
	}
	
	public String getContentKey()
	{
		return contentKey;
	}
	
	public void setContentKey(String contentKey)
	{
		this.contentKey = contentKey;
	}
	
	public String getKeyChecksum()
	{
		return keyChecksum;
	}
	
	public void setKeyChecksum(String keyChecksum)
	{
		this.keyChecksum = keyChecksum;
	}
	
	public String getLicenseURL()
	{
		return licenseURL;
	}
	
	public void setLicenseURL(String licenseURL)
	{
		this.licenseURL = licenseURL;
	}
	
	public int getCode()
	{
		return code;
	}
	
	public void setCode(int code)
	{
		this.code = code;
	}
	
	public String getErrorStr()
	{
		return errorStr;
	}
	
	public void setErrorStr(String errorStr)
	{
		this.errorStr = errorStr;
	}

	public String getWRMDSID() 
	{
		return wrmDSID;
	}

	public void setWRMDSID(String wrmDSID)
	{
		this.wrmDSID = wrmDSID;
	}

	public String getWRMCustomAttrbitueCID()
	{
		return wrmCustomAttrbitueCID;
	}

	public void setWRMCustomAttrbitueCID(String wrmCustomAttrbitueCID)
	{
		this.wrmCustomAttrbitueCID = wrmCustomAttrbitueCID;
	}

	public String getWRMCustomAttrbitueDRMTYPE()
	{
		return wrmCustomAttrbitueDRMTYPE;
	}

	public void setWRMCustomAttrbitueDRMTYPE(String wrmCustomAttrbitueDRMTYPE)
	{
		this.wrmCustomAttrbitueDRMTYPE = wrmCustomAttrbitueDRMTYPE;
	}
}
