/*
 * An interface that declares no methods.
 */
package com.lanteza.wms.rtp.depacketizer;

public interface ITranscode
{
}
