/*
 * Hooks for a validation pass over an application instance's media casters. Start and stop bracket
 * the pass, and the boolean methods answer for one caster at a time.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.wms.application.IApplicationInstance;

public interface IMediaCasterValidateMediaCaster
{
	public void onValidateMediaCastersStart(IApplicationInstance appInstance);
	public void onValidateMediaCastersStop(IApplicationInstance appInstance);
	public boolean onValidateMediaCaster(IApplicationInstance appInstance, IMediaCaster mediaCaster);
	public boolean onResetMediaCaster(IApplicationInstance appInstance, IMediaCaster mediaCaster);
}
