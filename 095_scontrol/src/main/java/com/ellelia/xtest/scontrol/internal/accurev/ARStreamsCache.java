/*
 * Caches the stream tree of every depot and answers lookups by depot and id, by stream name, by
 * parent chain and by workspace children. All lookups read the shared _streams map (depot name,
 * then stream id, to stream info), which updateStreamsInfo replaces wholesale with the result of a
 * single ARShowStreams query. Lookups fill the map on demand, and resetCache empties it so the
 * next lookup queries again.
 */
package com.ellelia.xtest.scontrol.internal.accurev;

import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.RepositoryDescription;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.internal.accurev.cmd.ARShowStreams;
import com.ellelia.xtest.scontrol.internal.accurev.cmd.ARShowStreams.ARStreamInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * This class covers caching of the streams. 
 */
public class ARStreamsCache {
	
	private final IScmPreferences _preferences;
	private final RepositoryDescription _description;
	
	/**Maps a depot names to stream information*/
	protected Map<String, Map<Integer, ARShowStreams.ARStreamInfo>> _streams = null;

	public ARStreamsCache(RepositoryDescription desc, IScmPreferences preferences) {
		_description = desc;
		_preferences = preferences;
		_streams = new HashMap<String, Map<Integer, ARStreamInfo>>();
	}
	
	/**Returns stream information for a depot and stream id*/
	public ARShowStreams.ARStreamInfo getStreamInfo(String sDepot, int streamId) 
		throws SourceControlException
	{
		// A depot missing from the map triggers a full reload even when other depots are cached. A
		// depot that is still missing afterwards gets a warning and a null result, and the next
		// call for it queries again.
		if (!_streams.containsKey(sDepot)) {
			updateStreamsInfo();		
		}
		
		Map<Integer, ARStreamInfo> streams = _streams.get(sDepot);
		if (streams == null) {
			Logger.getLogger().warn("Depot " + sDepot + " has no streams");
			return null;
		}
		// Returns null when the depot is known but has no stream with this id.
		return streams.get(new Integer(streamId));
	}
	
	/**Returns a parent of normal type*/
	public ARShowStreams.ARStreamInfo getParentStream(String sDepot, int childId) 
		throws SourceControlException
	{
		return getParentStream(sDepot, childId, true);
	}
	
	/**Returns a parent of a given stream. If 'bNormalParent' is true then
	 * it returns a normal stream*/
	public ARShowStreams.ARStreamInfo getParentStream(String sDepot, int childId, 
		boolean bNormalParent) throws SourceControlException
	{
		ARShowStreams.ARStreamInfo info = getStreamInfo(sDepot, childId);
		
		if (info == null) {
			Logger.getLogger().warn("No stream info for id: " + childId);
			return null;
		}
		
		ARStreamInfo parent = null;
		Integer parentId = info.getParentId();
		if (parentId != null) {
			parent = getStreamInfo(sDepot, parentId.intValue());
		}
		
		// With bNormalParent, the walk climbs past non-normal ancestors until it reaches a normal
		// one or runs out of parents. For example, workspace 5 under pass-through 3 under normal 1
		// yields stream 1.
		if (bNormalParent) {
			while(parent != null && !parent.isNormal()) {
				parentId = parent.getParentId();
				parent = parentId != null 
					? getStreamInfo(sDepot, parentId.intValue()) 
					: null;
			}	
		} 
		return parent;
	}

	/**Returns a depot name for a given stream*/
	public String getDepotName(String sStreamName) throws SourceControlException
	{
		// Unlike the depot-and-id lookup, this one reloads only when the cache is completely
		// empty, so a name unknown to a filled cache returns null without a query.
		if (_streams.isEmpty()) {
			updateStreamsInfo();		
		}

		Set<Entry<String, Map<Integer, ARStreamInfo>>> entries = _streams.entrySet();
		for (Iterator iterator = entries.iterator(); iterator.hasNext();) {
			Entry<String, Map<Integer, ARStreamInfo>> entry = 
				(Entry<String, Map<Integer, ARStreamInfo>>) iterator.next();
			String sDepot = entry.getKey();
			Map<Integer, ARStreamInfo> streams = entry.getValue();
			// Returns the first depot in HashMap iteration order that holds a stream with this
			// name, so if two depots share a name, which one wins is not defined.
			if (findStream(streams.values(), sStreamName) != null) {
				return sDepot;
			}
		}
		return null;
	}
	
	/**Returns a stream information for a given stream name*/
	public ARStreamInfo getStreamInfo(String sStreamName) throws SourceControlException
	{
		if (_streams.isEmpty()) {
			updateStreamsInfo();		
		}
				
		Collection<Map<Integer, ARStreamInfo>> streamsMap = _streams.values();
		for (Iterator<Map<Integer, ARStreamInfo>> iterator = streamsMap.iterator(); iterator.hasNext();) {
			Map<Integer, ARShowStreams.ARStreamInfo> streamMap = 
				iterator.next();
			Collection<ARStreamInfo> streams = streamMap.values();
			ARStreamInfo info = findStream(streams, sStreamName);
			if (info != null) {
				return info;
			}
		} 
		return null;
	}
	
	/**Returns a list of parents for a given stream */
	public List<String> getParents(String sStreamName) throws SourceControlException
	{
		List<String> parents = new ArrayList<String>();
		ARStreamInfo info = getStreamInfo(sStreamName);

		if (info == null) {
			Logger.getLogger().warn("Cannot find stream: " + sStreamName);
			return parents;
		}
		
		// Each step climbs to the nearest normal ancestor, so non-normal ancestors never appear in
		// the list. The list runs from nearest to farthest and ends at a stream with no parent or
		// one whose parent cannot be resolved.
		while(info != null && info.getParentId() != null) {

			ARStreamInfo parent = getParentStream(info.getDepot(), info.getId());
			if (parent != null) {
				parents.add(parent.getName());
			}
			info = parent;
		}
		return parents;
	}

	/**
	 * After clearing, name lookups reload on their next call, and id lookups reload depot by
	 * depot.
	 */
	public void resetCache() {
		_streams.clear();
	}

	/**Returns all children workspaces of a given 'stream' that could be 
	 * reached by recursively traversing the tree of composition*/
	public ARStreamInfo[] getWorkspaceStreams(ARStreamInfo stream) 
		throws SourceControlException
	{
		// A workspace yields null rather than an empty array, and so does a depot that is absent
		// even after loading.
		if (stream.isWorkspace()) {
			return null;
		}
		
		if (_streams.isEmpty()) {
			updateStreamsInfo();		
		}
		
		if (!_streams.containsKey(stream.getDepot())) {
			return null;
		}				
							
		List<ARStreamInfo> children = new ArrayList<ARStreamInfo>();
		
		Map<Integer, ARStreamInfo> streamsMap = _streams.get(stream.getDepot());
		for (Iterator<ARStreamInfo> it = streamsMap.values().iterator(); it.hasNext();) {
			ARStreamInfo candidateStream = it.next();
			
			// Only direct children of this stream are considered, matched by boxed id equality.
			if (!stream.getId().equals(candidateStream.getParentId()))
				continue;

			// Pass-through children are searched recursively, so workspaces below them are
			// collected as if they were direct children. Other non-workspace children are skipped
			// without being searched.
			if (candidateStream.isPassThrough()) {
				ARStreamInfo[] aChildWorkspaces = getWorkspaceStreams(candidateStream);
				children.addAll(Arrays.asList(aChildWorkspaces));
			}
			else if (candidateStream.isWorkspace()) {
				children.add(candidateStream);
			}
		}
		
		return children.toArray(new ARStreamInfo[children.size()]);
	}
	
	protected void updateStreamsInfo() throws SourceControlException
	{
		// One command run loads the streams of all depots at once.
		ARShowStreams showCmd = new ARShowStreams(_description, _preferences, null);
		_streams = showCmd.getStreams();		
	}
	
	private static ARStreamInfo findStream( 
			Collection<ARStreamInfo> streamInfos,
			String sName)
	{
		for (Iterator<ARStreamInfo> iter = streamInfos.iterator(); iter.hasNext();) {
			ARStreamInfo streamInfo = iter.next();
			// The match is exact and case-sensitive, and the first match in iteration order is
			// returned.
			if (streamInfo.getName().equals(sName)) {
				return streamInfo;
			}
		}
		return null;
	}
	
}
