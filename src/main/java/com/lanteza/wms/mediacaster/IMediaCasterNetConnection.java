/*
 * Empty interface; implementing it adds no methods to a type.
 */
package com.lanteza.wms.mediacaster;

public interface IMediaCasterNetConnection
{
}
