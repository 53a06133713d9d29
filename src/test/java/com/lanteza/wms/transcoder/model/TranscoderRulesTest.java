package com.lanteza.wms.transcoder.model;

import static org.junit.Assert.*;

import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;

// Rules of the transcoder model that run without the native codec library: frame sizes, name group readiness
// and members, the destination set a template yields (its XPaths are hidden, so the test builds the objects
// the loader would have built), and the overlay an overlay element yields.
public class TranscoderRulesTest
{
	private static TranscoderVideoFrameSizeHolder size(int w, int h, int fitMode, int[] crop, int[] srcRect, int round, long srcW, long srcH)
	{
		TranscoderVideoFrameSizeHolder holder = new TranscoderVideoFrameSizeHolder(new TranscoderVideoFrameSize(w, h, fitMode, crop, srcRect, TranscoderStream.FOURCC_YV12, round));
		holder.calculateActualSize(srcW, srcH);
		return holder;
	}

	private static void assertSize(long w, long h, TranscoderVideoFrameSizeHolder holder)
	{
		assertEquals(w + "x" + h, holder.getActualWidth() + "x" + holder.getActualHeight());
	}

	@Test
	public void frameSizeFollowsFitModeCropAndRounding()
	{
		// fit height / fit width keep the source aspect; the other side is rounded to the nearest multiple of round
		assertSize(640, 360, size(0, 360, TranscoderStream.FRAMESIZE_FITMODE_FITHEIGHT, null, null, 2, 1280, 720));
		assertSize(500, 282, size(500, 0, TranscoderStream.FRAMESIZE_FITMODE_FITWIDTH, null, null, 2, 1280, 720));
		// crop (left, right, top, bottom) is taken off the source before fitting
		assertSize(480, 360, size(0, 360, TranscoderStream.FRAMESIZE_FITMODE_FITHEIGHT, new int[] {160, 160, 0, 0}, null, 2, 1280, 720));
		// match source takes the source rectangle's size
		assertSize(1000, 500, size(0, 0, TranscoderStream.FRAMESIZE_FITMODE_MATCHSOURCE, null, new int[] {10, 10, 1000, 500}, 2, 1280, 720));
		// letterbox and crop modes keep the configured box (the codec fits the picture into it)
		assertSize(640, 360, size(640, 360, TranscoderStream.FRAMESIZE_FITMODE_LETTERBOX, null, null, 2, 720, 576));
		assertSize(640, 368, size(640, 360, TranscoderStream.FRAMESIZE_FITMODE_CROP, null, null, 16, 720, 576));
	}

	@Test
	public void nameGroupIsReadyOnlyWithNothingMissing()
	{
		TranscoderStreamNameGroupRediness rediness = new TranscoderStreamNameGroupRediness();
		assertTrue(rediness.isReady());
		rediness.sizeMissing = true;
		assertFalse(rediness.isReady());
		// after the delay-start timeout a group is sent as long as its bitrates are known
		assertTrue(rediness.isBitrateOk());
		rediness.bitrateMissing = true;
		assertFalse(rediness.isBitrateOk());

		// a group with no members (or one already sent) reports nothing missing
		TranscoderStreamNameGroupRediness empty = new TranscoderStreamNameGroupRediness();
		new TranscoderStreamNameGroup().checkRediness(empty);
		assertTrue(empty.isReady());
	}

	@Test
	public void nameGroupMediaListCarriesOneRenditionPerMember()
	{
		TranscoderStream stream = new TranscoderStream();
		TranscoderStreamNameGroup group = new TranscoderStreamNameGroup();
		group.setName("all");
		TranscoderStreamNameGroupMember m1 = new TranscoderStreamNameGroupMember();
		m1.setName("360p");
		TranscoderStreamNameGroupMember m2 = new TranscoderStreamNameGroupMember();
		m2.setName("160p");
		group.addMember(m1);
		group.addMember(m2);
		stream.getNameGroups().addNameGroup(group);

		assertSame(group, stream.getNameGroups().getNameGroup("all"));
		assertSame(group.mediaListSegment, group.mediaList.getFirstSegment());
		assertEquals(2, group.getMemberCount());
		assertTrue(group.mediaListSegment.getRenditions().contains(m1.getMediaListRendition()));

		group.removeMember(m1);
		assertEquals(1, group.getMemberCount());
		assertEquals(1, group.mediaListSegment.getRenditions().size());
		assertSame(m2.getMediaListRendition(), group.mediaListSegment.getRenditions().get(0));
	}

	private static TranscoderStreamDestination destination(TranscoderStream stream, String name, int videoCodec, int height, int audioCodec)
	{
		TranscoderStreamDestination dst = new TranscoderStreamDestination();
		dst.setName(name);
		dst.setStreamName("mp4:${SourceStreamName}_" + name);
		stream.putDestination(name, dst);
		TranscoderStreamDestinationVideo video = dst.addVideo();
		video.setCodec(videoCodec);
		video.setFrameSizeHeight(height);
		video.setFrameSizeFitMode(TranscoderStream.FRAMESIZE_FITMODE_FITHEIGHT);
		video.init(dst);
		TranscoderStreamDestinationAudio audio = dst.addAudio();
		audio.setCodec(audioCodec);
		audio.init(dst);
		return dst;
	}

	@Test
	public void destinationSetSizesEncodersAndSharesFrameSizes()
	{
		TranscoderStream stream = new TranscoderStream();
		assertTrue(stream.isEmpty());
		destination(stream, "source", TranscoderStream.TRANSCODING_PASSTHROUGH, 0, TranscoderStream.TRANSCODING_PASSTHROUGH);
		TranscoderStreamDestination a = destination(stream, "360p", 7, 360, 10);
		TranscoderStreamDestination b = destination(stream, "360pb", 7, 360, 10);
		TranscoderStreamDestination c = destination(stream, "160p", 8, 160, TranscoderStream.TRANSCODING_PASSTHROUGH);

		assertFalse(stream.isEmpty());
		assertEquals(3, stream.getCountOfTrueVideoEncodes());
		assertEquals(1, stream.getCountOfPassThroughVideoEncodes());
		assertEquals(2, stream.getCountOfTrueAudioEncodes());
		assertEquals(2, stream.getCountOfPassThroughAudioEncodes());
		assertTrue(stream.getDestination("source").isVideoPassThru());
		// the encoder's pixel format follows the destination codec
		assertEquals(TranscoderStream.FOURCC_YV12, a.getVideo().getFourcc());
		assertEquals(TranscoderStream.FOURCC_I420, c.getVideo().getFourcc());

		// each video encoder registers the frame size its destination asks for; equal sizes share one encoder buffer
		TranscoderSessionVideo sessionVideo = new TranscoderSessionVideo();
		TranscoderVideoFrameSizeHolder ha = sessionVideo.addEncoderFrameSize(frameSize(a));
		TranscoderVideoFrameSizeHolder hb = sessionVideo.addEncoderFrameSize(frameSize(b));
		TranscoderVideoFrameSizeHolder hc = sessionVideo.addEncoderFrameSize(frameSize(c));
		assertSame(ha, hb);
		assertNotSame(ha, hc);
		assertEquals(2, sessionVideo.getEncoderFrameSizes().size());
		ha.calculateActualSize(1280, 720);
		hc.calculateActualSize(1280, 720);
		assertSize(640, 360, ha);
		assertSize(284, 160, hc);
	}

	// as TranscoderWorkerVideoEncoder.init builds it
	private static TranscoderVideoFrameSize frameSize(TranscoderStreamDestination dst)
	{
		TranscoderStreamDestinationVideo v = dst.getVideo();
		return new TranscoderVideoFrameSize(v.getFrameSizeWidth(), v.getFrameSizeHeight(), v.getFrameSizeFitMode(), v.getCrop(), v.getSrcRect(), v.getFourcc(), 2);
	}

	@Test
	public void overlayWithoutAlignmentIsStillAdded() throws Exception
	{
		final List<TranscoderVideoOverlayFrame> added = new ArrayList<TranscoderVideoOverlayFrame>();
		ITranscoderOverlayProvider provider = new ITranscoderOverlayProvider()
		{
			public void addOverlay(int overlayIndex, TranscoderVideoOverlayFrame overlayFrame) { added.add(overlayFrame); }
			public void clearOverlay(int overlayIndex) {}
		};
		TranscoderStreamUtils.loadConfigOverlay(DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument().createElement("Overlay"), provider, new HashSet<Integer>());
		assertEquals(1, added.size());
	}
}
