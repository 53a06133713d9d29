package com.lanteza.wms.mediacaster.shoutcast;

public interface IShoutCastMetaDataListener
{
	public void addMetaDataListener(IShoutCastMetaDataNotify listener);
	public boolean removeMetaDataListener(IShoutCastMetaDataNotify listener);
}
