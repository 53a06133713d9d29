/*
 * Empty interface; it declares no methods for implementers.
 */
package com.lanteza.wms.mediacaster.shoutcast;

public interface IShoutCastMetaDataListener
{
}
