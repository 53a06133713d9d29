package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolderSerialized;

// a repeater holder ready to send: header bytes (type data) followed by the holder's data bytes
public class SmoothStreamingRepeaterHolderSerialized extends DvrRepeaterHolderSerialized
{
}
