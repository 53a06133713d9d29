package com.lanteza.wms.mediareader.mp3;

/** Per playlist node data of the MP3 reader (the reader keeps none yet). */
public class MediaReaderMP3NodeData
{
}
