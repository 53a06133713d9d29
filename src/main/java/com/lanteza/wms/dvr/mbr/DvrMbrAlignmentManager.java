/*
 * A process-wide cache of multi-bitrate playlist alignments, keyed by an id built from the context
 * strings of the participating stores. The first request for a set of stores builds an alignment,
 * runs its resolver once, caches it and registers a listener on each store's DVR manager. Later
 * requests for the same set return the cached object. When any of those stores is destroyed, the
 * listener removes the cache entry, so the next request rebuilds it; map access is guarded by the
 * manager's monitor, which the listeners share.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.wms.dvr.IDvrStoreListener;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

public class DvrMbrAlignmentManager
{
	/**
	 * volatile lets the double-checked locking in getInstance publish a fully constructed manager
	 * to other threads.
	 */
	private static volatile DvrMbrAlignmentManager instance = null;
	private final HashMap<String, IDvrMbrPlaylistAlignment> alignments;

	private DvrMbrAlignmentManager()
	{
		this.alignments = new HashMap<String, IDvrMbrPlaylistAlignment>();
	}

	public static DvrMbrAlignmentManager getInstance()
	{
		if (instance == null)
		{
			synchronized (DvrMbrAlignmentManager.class)
			{
				if (instance == null)
				{
					instance = new DvrMbrAlignmentManager();
				}
			}
		}
		return instance;
	}

	/**
	 * Lookup only; returns null when no alignment has been built for the id.
	 */
	public synchronized IDvrMbrPlaylistAlignment getDvrMbrPlaylistAlignment(String identifier)
	{
		IDvrMbrPlaylistAlignment reply = this.alignments.get(identifier);
		return reply;
	}
	
	/**
	 * The id ignores store order, so lists [a, b] and [b, a] share one cached alignment.
	 * playlistIndices and httpStreamerAppContext only affect the first build. Null or empty stores
	 * give null without touching the cache.
	 */
	public synchronized IDvrMbrPlaylistAlignment getDvrMbrPlaylistAlignment(IHTTPStreamerApplicationContext httpStreamerAppContext, List<Long> playlistIndices, List<IDvrStreamStore> stores)
	{
		IDvrMbrPlaylistAlignment reply = null;
		
		if(CollectionUtils.isEmpty(stores))
		{
			return null;
		}		
		else
		{
			String id = this.determineId(stores);
			if(!this.alignments.containsKey(id))
			{
				IDvrMbrPlaylistAlignment newAlignment = this.createAlignment(httpStreamerAppContext, id, playlistIndices, stores);
				
				this.alignments.put(id, newAlignment);
				
				// drop the alignment again when any of its stores is destroyed
				Iterator<IDvrStreamStore> storeIterator = stores.iterator();
				while(storeIterator.hasNext())
				{
					IDvrStreamStore nextStore = storeIterator.next();
					nextStore.getDvrManager().addDvrStoreListener(new AlignmentStoreListener(id));
				}

				reply = newAlignment;
			}
			else
			{
				reply = this.alignments.get(id);
			}
		}	
		
		return reply;
	}
	

	
	
	/**
	 * Uses the simple alignment and resolver when the application property read here is true, and
	 * the full pair otherwise, including when no context is given. The resolver's createAlignment
	 * fills the alignment before it is returned and cached.
	 */
	private final IDvrMbrPlaylistAlignment createAlignment(IHTTPStreamerApplicationContext httpStreamerAppContext, String identifier, List<Long> playlistIndices, List<IDvrStreamStore> availableStores)
	{
		DvrMbrPlaylistAlignmentBase alignment = null;		
		IDvrMbrAlignmentResolver resolver = null;
		
		boolean doUseSimpleAlignmentType = false;
		if(httpStreamerAppContext!=null)
		{
			doUseSimpleAlignmentType = httpStreamerAppContext.getProperties().getPropertyBoolean(Base64.regionMatches("", 377), doUseSimpleAlignmentType);
		}
		
		if(doUseSimpleAlignmentType)
		{
			alignment = new DvrMbrSimplePlaylistAlignment(playlistIndices, availableStores);
			resolver = new DvrMbrSimpleAlignmentResolver(alignment);
		}
		else
		{
			alignment = new DvrMbrPlaylistAlignment(playlistIndices, availableStores);
			resolver = new DvrMbrAlignmentResolver(alignment);
		}
		
		resolver.createAlignment();		
		
		return alignment;		
	}
	
	

	/**
	 * Context strings go into a TreeSet, so duplicates collapse and the result does not depend on
	 * iteration order. The id is the sorted names joined with nothing between them; for example,
	 * stores with context strings b and a give ab.
	 */
	public String determineId(Collection<IDvrStreamStore> streams)
	{
		TreeSet<String> names = new TreeSet<String>();
		Iterator<IDvrStreamStore> i = streams.iterator();
		
		while(i.hasNext())
		{
			IDvrStreamStore nextStore = i.next();
			names.add(nextStore.getContextStr());
		}
		
		String reply = "";
		Iterator<String> j = names.iterator();
		while(j.hasNext())
		{
			String nextName = j.next();
			reply = reply + nextName + "";
		}
		
		return reply;
	}	


	
	/**
	 * Only the destroy callback acts; the other callbacks are left empty.
	 */
	public class AlignmentStoreListener implements IDvrStoreListener
	{
		private String alignmentId = "";

		public AlignmentStoreListener(String id)
		{
			this.alignmentId = id;
		}
		
		@Override
		public void dvrStreamStorageLoaded(IDvrStreamManager manager, IDvrStreamStore streamStore)
		{
			
		}

		@Override
		public void dvrStreamStorageDeleted(IDvrStreamStore streamStore, IDvrFileSystem storage, boolean deleteFile)
		{
			
		}

		@Override
		public void dvrStreamStoreInit(IDvrStreamStore streamStore)
		{
			
		}

		@Override
		public void dvrStreamStoreCreate(IDvrStreamStore streamStore)
		{
			
		}

		@Override
		public void dvrStreamStoreDestroy(IDvrStreamStore streamStore)
		{
			// Locks the outer manager so removal cannot interleave with the synchronized lookups.
			// It removes the id captured at registration, and removing an id that is already gone
			// just returns null.
			synchronized (DvrMbrAlignmentManager.this)
			{
				IDvrMbrPlaylistAlignment removed = alignments.remove(this.alignmentId);
			}
		}
		
	}
}
