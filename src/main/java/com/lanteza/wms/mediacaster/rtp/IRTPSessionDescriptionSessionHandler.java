/*
 * Empty interface, passed to getSessionDescriptionData as its session handler.
 */
package com.lanteza.wms.mediacaster.rtp;

public interface IRTPSessionDescriptionSessionHandler
{
}
