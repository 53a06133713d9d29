/*
 * Maps a requested name to the name actually used, with one method for play requests and one for
 * stream names.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplicationInstance;

public interface IMediaStreamNameAliasProvider
{
	public String resolvePlayAlias(IApplicationInstance appInstance, String name);
	public String resolveStreamAlias(IApplicationInstance appInstance, String name);
}
