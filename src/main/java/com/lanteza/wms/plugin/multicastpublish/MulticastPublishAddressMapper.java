/*
 * A class in the multicast publish plugin package with no fields or methods.
 */
package com.lanteza.wms.plugin.multicastpublish;

public class MulticastPublishAddressMapper
{
}
