/*
 * Public fields a tx3g parser fills directly, all starting at zero, with textBox as four zero
 * ints. fonts keeps entries in the order first put, keyed by font id, and putting an id again
 * replaces its font but keeps its place.
 */
package com.lanteza.wms.mediareader.h264.atom;

import java.util.LinkedHashMap;
import java.util.Map;

/** tx3g sample entry: display flags, justification, colours, default text box, style record and font table. */
public class QTTX3GData
{
	public int reserved1 = 0;
	public int reserved2 = 0;
	public int dataRefIndex = 0;
	public int displayFlags = 0;
	public int justificationHoriz = 0;
	public int justificationVert = 0;
	public long backgroundColor = 0;
	public int[] textBox = new int[4];
	public int startChar = 0;
	public int endChar = 0;
	public int fontId = 0;
	public int faceStyleFlags = 0;
	public int fontSize = 0;
	public long textColor = 0;
	public Map<Integer, QTTX3GFont> fonts = new LinkedHashMap<Integer, QTTX3GFont>();
}
