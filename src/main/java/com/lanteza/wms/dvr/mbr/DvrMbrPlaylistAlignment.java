/*
 * The full alignment variant. Its constructor takes the first store's application instance for
 * settings and switches the alignment type when any store lacks video. It then copies the
 * application's DVR properties and reads gap-size, debug and timescale settings, falling back to
 * the inherited defaults. recalculateAlignment runs a new resolver's update against this
 * alignment.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrRecordingListener;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.Iterator;
import java.util.List;

public class DvrMbrPlaylistAlignment extends DvrMbrPlaylistAlignmentBase implements IDvrRecordingListener, IDvrMbrPlaylistAlignment
{
	private static final Class<DvrMbrPlaylistAlignment> loggerClass = DvrMbrPlaylistAlignment.class;

	public DvrMbrPlaylistAlignment(List<Long> requestedIndices, List<IDvrStreamStore> availableStores)
	{
		super(requestedIndices, availableStores);

		IApplicationInstance appInstance = null;
		Iterator<IDvrStreamStore> j = availableStores.iterator();
		
		while(j.hasNext())
		{
			IDvrStreamStore nextStore = j.next();
			if(appInstance == null)
			{
				appInstance = nextStore.getAppInstance();
			}
			
			if(!nextStore.hasVideo())
			{
				// Set whenever a store has no video; once set, later stores with video do not
				// reset it.
				this.alignmentType = 8;
			}
		}
			
		if(appInstance != null)
		{
			WMSProperties dvrProperties = appInstance.getDvrProperties();		
			this.properties.putAll(dvrProperties);
		}
		
		this.minimumPacketTimeGapSize = this.properties.getPropertyInt(Base64.regionMatches("", 33), this.minimumPacketTimeGapSize);
		this.minimumUtcTimeGapSize = this.properties.getPropertyInt(FileChunk.getChars(15, ""), this.minimumUtcTimeGapSize);
		
		// Resolution debugging defaults to the inherited doDebug value, which is read before
		// doDebug itself is overwritten.
		this.doAlignmentResolutionDebug = this.properties.getPropertyBoolean(Base64.regionMatches("", 7), this.doDebug);
		this.doDebug = this.properties.getPropertyBoolean(FileChunk.getChars(-71, ""), this.doDebug);
		
		// A true value forces UTC time; otherwise DvrMbrUtils chooses the timescale from the
		// available stores.
		if(this.properties.getPropertyBoolean(Base64.regionMatches("", 34), false))
		{
			this.timeScale = IDvrConstants.DvrTimeScale.UTC_TIME;			
		}
		else
		{
			this.timeScale = DvrMbrUtils.chooseAlignmentTimeScale(availableStores);		
		}		
	}

	@Override
	public void recalculateAlignment()
	{
		new DvrMbrAlignmentResolver(this).updateAlignment();
	}
}
