/*
 * Two no-argument callbacks, createAlignment and updateAlignment, with no results.
 */
package com.lanteza.wms.dvr.mbr;

public interface IDvrMbrAlignmentResolver
{
	public abstract void updateAlignment();
	public abstract void createAlignment();
}
