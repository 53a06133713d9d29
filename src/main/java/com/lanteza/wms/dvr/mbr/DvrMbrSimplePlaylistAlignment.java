/*
 * Builds a multi-bitrate playlist alignment from parallel lists of bitrates and stores, keeping
 * the shared state in DvrMbrPlaylistAlignmentBase. The constructor sets the alignment type, gap
 * sizes, debug flags and time scale from the stores and the application's DVR properties.
 * recalculateAlignment passes this object to a new DvrMbrSimpleAlignmentResolver, which reads
 * those settings back through IDvrMbrPlaylistAlignment.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrRecordingListener;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.List;

public class DvrMbrSimplePlaylistAlignment
														extends DvrMbrPlaylistAlignmentBase
														implements
															IDvrRecordingListener,
															IDvrMbrPlaylistAlignment
{

	public DvrMbrSimplePlaylistAlignment(List<Long> bitRates, List<IDvrStreamStore> stores)
	{
		super(bitRates, stores);

		IApplicationInstance appInstance = null;
		for (IDvrStreamStore store : stores)
		{
			if (appInstance == null)
				appInstance = store.getAppInstance();
			// One store without video is enough to switch the whole alignment to the audio type,
			// and later stores never switch it back.
			if (!store.hasVideo())
				this.alignmentType = 8; // audio
		}

		// With no application instance, no DVR properties are merged, and each setting below keeps
		// its current value as its default.
		if (appInstance != null)
		{
			WMSProperties dvrProps = appInstance.getDvrProperties();
			properties.putAll(dvrProps);
		}

		minimumPacketTimeGapSize = properties.getPropertyInt(FileChunk.getChars(28 - 27, ""), minimumPacketTimeGapSize);
		minimumUtcTimeGapSize = properties.getPropertyInt(Base64.regionMatches("", 69 + 62), minimumUtcTimeGapSize);
		// This runs before doDebug is reread on the next line, so its default is the earlier
		// doDebug value.
		doAlignmentResolutionDebug = properties.getPropertyBoolean(Base64.regionMatches("", 2 - 12), doDebug);
		doDebug = properties.getPropertyBoolean(FileChunk.getChars(-33 - -5, ""), doDebug);

		// A true setting forces UTC time; otherwise the scale depends on whether packet times
		// increase in every store.
		boolean useUtcTime = properties.getPropertyBoolean(FileChunk.getChars(41 * 25, ""), false);
		if (useUtcTime)
			timeScale = IDvrConstants.DvrTimeScale.UTC_TIME;
		else
			timeScale = DvrMbrUtils.chooseAlignmentTimeScale(stores);

	}

	@Override
    public void recalculateAlignment()
	{
		DvrMbrSimpleAlignmentResolver resolver = new DvrMbrSimpleAlignmentResolver(this);
		resolver.updateAlignment();
    }

}
