/*
 * Caches per-file git revision lists for one workspace and answers history queries from them
 * without running git again. Revision arrays are kept in a FullHistoryNode tree keyed by
 * '/'-separated path segments relative to the workspace. get and put go straight to that tree,
 * while the public queries first convert a possibly absolute path with getRelativePath.
 * getWorkingRevision and getHistory both filter a file's revisions through isChangingMainBranch,
 * which follows child links to decide whether a change reached the main branch. The merge,
 * main-branch and child data it reads must already be set on the stored GitRevision objects.
 */
package com.ellelia.xtest.scontrol.internal.git;

import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.scontrol.api.HistoryTree;
import com.ellelia.xtest.scontrol.api.Revision;
import com.ellelia.xtest.scontrol.internal.SCProfiler;
import com.ellelia.xtest.scontrol.util.SourceControlUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class GitFullHistory {
	
	//--------------------------------------------------------------------------
	
	GitFullHistory(String workspace) {
		_workspace = workspace;
	}
	
	//--------------------------------------------------------------------------
	
	GitRevision[] get(String relPath) {
		return _fullHistory.get(relPath);
	}
	
	//--------------------------------------------------------------------------

	void put(String relPath, GitRevision[] value) {
		_fullHistory.put(relPath, value);
	}
	
	//--------------------------------------------------------------------------
	
	private static boolean isChangingMainBranch(GitRevision eRevision, GitRevision[] aRevisions) {
		LinkedList<GitRevision> toCheck = new LinkedList<GitRevision>();
		// A merge revision can be reached through several parents, so each one is queued at most
		// once; putIfAbsent returning null marks the first visit. Non-merge children are not
		// tracked.
		Map<GitRevision, GitRevision> checkedMerges = new HashMap<GitRevision, GitRevision>();
		
		toCheck.add(eRevision);
		if ( eRevision.isMergeRevision() ) {
			checkedMerges.put(eRevision, eRevision);
		}
		
		while( !toCheck.isEmpty() ) {
			GitRevision itRevision = toCheck.poll();
			
			if( itRevision.isMergeRevision() && itRevision.isMainBranch() ) {
				for(int nRevIdx = 0; nRevIdx < aRevisions.length; nRevIdx++) {
					if( aRevisions[nRevIdx].equals(itRevision) ) {
						return true;
					}
				}
			} else if( itRevision.isMainBranch() ) {
				return true;
			} else {
				GitRevision[] aChildren = itRevision.getChildren();
				if (aChildren != null) {
					for(int idx = 0; idx < aChildren.length; idx++) {
						GitRevision child = aChildren[idx];
						if(!child.isMergeRevision() || checkedMerges.putIfAbsent(child, child) == null ) {
							toCheck.add(child);
						}
					}
				}
			}
		}
		
		return false;
	}
	
	//--------------------------------------------------------------------------

	public GitRevision getWorkingRevision(File file) {
		return getWorkingRevision(file.getAbsolutePath());
	}
	
	//--------------------------------------------------------------------------

	public GitRevision getWorkingRevision(String sMixedPath) {
		PerformanceMeter meter = SCProfiler.getMeter( getClass(), "git full-log getWorkingRevision" );
		meter.start();
		try {
			GitRevision workingRevision = null;
			String relPath = getRelativePath(sMixedPath);
			GitRevision[] aRevisions = _fullHistory.get(relPath);
			if (aRevisions != null && aRevisions.length > 0) {
				for( int nRevIdx = 0; nRevIdx < aRevisions.length; nRevIdx++ ) {
					GitRevision eRevision = aRevisions[nRevIdx];
					if( isChangingMainBranch(eRevision, aRevisions)) {
						if( eRevision.isMergeRevision() && !eRevision.isPotentialMergeConflict(relPath) ) {
							continue;
						} else {
							if( workingRevision == null ) {
								workingRevision = eRevision;
							} else {
								if( workingRevision.getDate() < eRevision.getDate() ) {
									workingRevision = eRevision;
								}
							}
						}
					}
				}

				return workingRevision;
			}

			return workingRevision;
		} finally {
			meter.stop();
		}
	}
	
	//--------------------------------------------------------------------------

	public GitRevision getRevision(String sMixedPath, String sRevisionName) {
		PerformanceMeter meter = SCProfiler.getMeter( getClass(), "git full-log getRevision" );
		meter.start();
		try {
			String relPath = getRelativePath(sMixedPath);
			GitRevision[] aRevisions = _fullHistory.get(relPath);
			if (aRevisions != null && aRevisions.length > 0) {
				for( int nRevIdx = 0; nRevIdx < aRevisions.length; nRevIdx++ ) {
					GitRevision eRevision = aRevisions[nRevIdx];
					if( eRevision.getName().equals(sRevisionName) ) {
						return eRevision;
					}
				}
			}
			return null;
		} finally {
			meter.stop();
		}
	}
	
	//--------------------------------------------------------------------------

	public HistoryTree getHistory(String sMixedPath) {
		PerformanceMeter meter = SCProfiler.getMeter( getClass(), "git full-log getHistory" );
		meter.start();
		try {
			String relPath = getRelativePath(sMixedPath);
			GitRevision[] aRevisions = _fullHistory.get(relPath);
			if( aRevisions != null && aRevisions.length > 0 ) {
				List<Revision> revisions = new ArrayList<Revision>(aRevisions.length);
				for( int nRevIdx = 0; nRevIdx < aRevisions.length; nRevIdx++ ) {
					GitRevision eRevision = aRevisions[nRevIdx];
					if( isChangingMainBranch(eRevision, aRevisions) ) {
						revisions.add( new Revision( eRevision.getName(), eRevision.getDate(), eRevision.getAuthor(), eRevision.getComment() ));
					}
				}
				if( !revisions.isEmpty() ) {
					return new HistoryTree( revisions );
				}
			}
			return null;
		} finally {
			meter.stop();
		}
	}
	
	//--------------------------------------------------------------------------
	
	/** Get path relative to the workspace. */
	private String getRelativePath( String sPath ) {
		File file = new File(sPath);
		// A relative path is taken to be relative to the workspace already and is used unchanged
		// as a lookup key.
		if( !file.isAbsolute() ) {
			return sPath;
		}
		return SourceControlUtil.getRelativePath(sPath, _workspace, true);
	}

	//--------------------------------------------------------------------------

	private final String _workspace;
	private final FullHistoryNode _fullHistory = new FullHistoryNode();
	
	//--------------------------------------------------------------------------

	protected static class FullHistoryNode {
		
		//--------------------------------------------------------------------------
		
		FullHistoryNode() {
		}
		
		//--------------------------------------------------------------------------
		
		GitRevision[] get(String relPath) {
			// Splits off only the first segment: "src/a/B.java" becomes "src" and "a/B.java".
			// Lookup descends one node per segment until a single name remains, which is then
			// looked up in _filesHistory. A missing map or subdirectory yields null.
			GitRevision[] result = null;
			String[] pathParts = relPath.split("/", 2);
			if( _filesHistory != null && pathParts.length == 1 ) {
				result = _filesHistory.get(pathParts[0]);
			} else if( _subdirs != null && pathParts.length == 2 ) {
				FullHistoryNode subNode = _subdirs.get(pathParts[0]);
				if( subNode != null ) {
					result = subNode.get(pathParts[1]);
				}
			}
			return result;
		}
		
		//--------------------------------------------------------------------------

		void put(String relPath, GitRevision[] value) {
			// Mirrors get. Intermediate nodes and both maps are created lazily, and a second put
			// for the same path replaces the earlier array.
			String[] pathParts = relPath.split("/", 2);
			if( pathParts.length == 1 ) {
				if( _filesHistory == null ) {
					_filesHistory = new HashMap<String, GitRevision[]>();
				}
				_filesHistory.put(pathParts[0], value);
			} else if( pathParts.length == 2 ) {
				if( _subdirs == null ) {
					_subdirs = new HashMap<String, FullHistoryNode>();
				}
				FullHistoryNode subNode = _subdirs.get(pathParts[0]);
				if( subNode == null ) {
					subNode = new FullHistoryNode();
					_subdirs.put(pathParts[0], subNode);
				}
				subNode.put(pathParts[1], value);
			}
		}
		
		//--------------------------------------------------------------------------
		
		private Map<String, GitRevision[]> _filesHistory = null;
		private Map<String, FullHistoryNode> _subdirs = null;
	}
}
