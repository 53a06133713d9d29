/*
 * Callbacks for RTCP events: one takes a timecode provider, the other receives a source's SDES
 * items by ssrc.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.rtp.model.RTPTrack;

import java.util.Map;

public interface IRTCPEventNotify
{
	public void setTimecodeProvider(IRTPTimecodeProvider timecodeProvider);
	public void onSDES(RTPTrack track, long ssrc, Map<String, String> dataList);
}
