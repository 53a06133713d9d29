package com.lanteza.wms.stream.livedvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.stream.IMediaStream;

public interface ILiveStreamDvrRecorder
{
	public void init(String streamName, String recorderName, IApplicationInstance appInstance, DvrRecorderItem dvrRecorderItem);
	public IDvrStreamManager startRecording();
	public void handlePacket(IMediaStream stream, AMFPacket packet);
	public IMediaStream getStream();
	public void startStream(IMediaStream stream);
	public void resetStream(IMediaStream stream);
	public String getContextStr();
	public IDvrStreamManager getDvrManager();
	public IApplicationInstance getAppInstance();
	public WMSProperties getProperties();
	public void shutdown();
	public boolean isActive();
	public void touch(long touchTime);
	public int getStreamTimeout();
	public void setStreamTimeout(int timeout);
	public int getStreamStartupTimeout();
	public void setStreamStartupTimeout(int timeout);
	public int getDvrRecorderId();
	public void setDvrRecorderId(int id);
	public boolean canRecordAudio();
	public void setRecordAudio(boolean enable);
	public boolean canRecordVideo();
	public void setRecordVideo(boolean enable);
	public boolean canRecordData();
	public void setRecordData(boolean enable);
	public boolean shouldStartRecordingOnStartup();
	public void setStartRecordingOnStartup(boolean startOnStartup);
	public void setRecordingName(String recordingName);
	public String getRecordingName();
	public boolean isRecording();
	public boolean isRecordingPaused();
	public boolean stopRecording();
	public boolean pauseRecording();
	public boolean resumeRecording();
	public LicenseHolder getLicenseHolder();
}
