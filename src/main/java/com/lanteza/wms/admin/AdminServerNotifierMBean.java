/*
 * Declares an empty management interface with no operations or attributes.
 */
package com.lanteza.wms.admin;

public interface AdminServerNotifierMBean
{
}
