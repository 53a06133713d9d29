/*
 * Declares no methods, so implementing it adds only the type.
 */
package com.lanteza.wms.stream;

public interface IMediaListProvider
{
}
