/*
 * Holds the listener the parser reports tracks to. It starts as a plain
 * WebMReaderParserNotifyBase, so parsing works before any listener is set.
 */
package com.lanteza.wms.mediareader.webm;

/** State of a WebM parse: the listener told about what is parsed. */
public class WebMReaderContext
{
	private WebMReaderParserNotifyBase parserListener = new WebMReaderParserNotifyBase();

	public WebMReaderParserNotifyBase getParserListener()
	{
		return parserListener;
	}

	public void setParserListener(WebMReaderParserNotifyBase parserListener)
	{
		this.parserListener = parserListener;
	}
}
