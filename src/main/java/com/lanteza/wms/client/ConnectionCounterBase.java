package com.lanteza.wms.client;

// common base of the connection and license counters
public class ConnectionCounterBase
{
}
