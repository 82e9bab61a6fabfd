/*
 * Loads the whole git log of a workspace once, either in the background or in the calling thread,
 * and turns it into a GitFullHistory that callers use instead of per-file git queries.
 * getFullHistory starts a GitHistoryLoaderThread on first demand and returns null until the loader
 * publishes its result under this object's lock. reset cancels the loader and drops the result, so
 * the next call starts over. The result, and the page list used while loading, are held through
 * soft references, so memory pressure can discard them; the loss is reported once per service
 * context.
 */
package com.ellelia.xtest.scontrol.internal.git;

import com.ellelia.xtest.common.SafeThread;
import com.ellelia.xtest.common.api.console.ConsoleServiceUtil;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.common.runner.IdeRuntimeUtil;
import com.ellelia.xtest.common.services.ServiceContextLocalData;
import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.internal.SCProfiler;
import com.ellelia.xtest.scontrol.internal.git.cmd.GitLog;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

class GitFullHistoryManager {
	
	//--------------------------------------------------------------------------
	
	public GitFullHistoryManager(IScmPreferences preferences, GitRepositoryProperties props) {
		_preferences = preferences;
		_props = props;
		// Fixed for the life of the manager. When true, getFullHistory always returns null and
		// reset does nothing; this happens when the IDE is in control or the system property is
		// set.
		_isDisabled = isIdeControled() || GIT_FLOG_DISABLED;
		Logger.getLogger().debug("Created GitFullHistoryManager with flags: isDisabled=" + _isDisabled + " isBlocking=" + GIT_FLOG_BLOC);
	}
	
	//--------------------------------------------------------------------------

	public GitFullHistory getFullHistory() {
		return getFullHistory(true);
	}
	
	//--------------------------------------------------------------------------
	
	public synchronized GitFullHistory getFullHistory(boolean createIfNotPresent) {
		if( _isDisabled ) {
			return null;
		}
		if( _fullHistorySoft == null ) {
			if( !createIfNotPresent || _overflow || _gitHistoryLoaderThread != null) {
				return null;
			}
			_gitHistoryLoaderThread = getGitHistoryLoaderThread();
			if( GIT_FLOG_BLOC ) {
				// In blocking mode the loader runs in this thread while the lock is held. Its own
				// synchronized block re-enters the same lock, so the result is already visible at
				// the check below. In the background case the first call normally returns null.
				_gitHistoryLoaderThread.run();
			} else {
				_gitHistoryLoaderThread.setDaemon(true);
				_gitHistoryLoaderThread.start();
			}
		}
		
		if( _fullHistorySoft != null ) {
			GitFullHistory result = _fullHistorySoft.get();
			if( result == null ) {
				// GC has canceled reference
				logThatReferenceIsLost();
			}
			return result;
		} else {
			return null;
		}
	}
	
	//--------------------------------------------------------------------------
	
	synchronized void reset() {
		if( _isDisabled ) {
			return;
		}
		// Cancelling only sets a flag. The loader checks it after each log page and again before
		// publishing, so a loader that is still running discards its work. _overflow is not
		// cleared here.
		if( _gitHistoryLoaderThread != null ) {
			_gitHistoryLoaderThread.cancel();
			_gitHistoryLoaderThread = null;
		}
		_fullHistorySoft = null;
		// Clearing the marker lets a later loss of the cache be reported again.
		ServiceContextLocalData.removeContextData(_preferences.getContext(), GIT_FULL_HISTORY_LOST_NOTIFIED);
	}
	
	//--------------------------------------------------------------------------

	protected GitHistoryLoaderThread getGitHistoryLoaderThread() {
		// Subclasses can override this factory to supply a different loader.
		return new GitHistoryLoaderThread();
	}
	
	//--------------------------------------------------------------------------

	private void logThatReferenceIsLost() {
		// Warns in the log and on the console only the first time per service context, using a
		// context-local boolean as the marker.
		IParasoftServiceContext context = _preferences.getContext();
		boolean bNotified = ServiceContextLocalData.getBooleanContextData(context, GIT_FULL_HISTORY_LOST_NOTIFIED);
		if( !bNotified ) {
			ServiceContextLocalData.addContextData(context, GIT_FULL_HISTORY_LOST_NOTIFIED, true);
			Logger.getLogger().warn( "Full git log canceled by GC - falling back to default getHistory procedure. Increase available memory for possible speedup." );
			ConsoleServiceUtil.getConsoleSafe( context ).writeln( Messages.GIT_FULL_HISTORY_CACHE_CLEARED_NOTE );
		}
	}
	
	//--------------------------------------------------------------------------
	
	private boolean isIdeControled() {
		return IdeRuntimeUtil.isIdeControlled( _preferences.getContext() );
	}
	
	//--------------------------------------------------------------------------

	class GitHistoryLoaderThread extends SafeThread {
		
		//--------------------------------------------------------------------------
		
		GitHistoryLoaderThread() {
			super("Git History Loader");
		}
		
		//--------------------------------------------------------------------------
		
		protected void cancel() {
			_canceled = true;
		}
		
		//--------------------------------------------------------------------------

		@Override
		protected final void runImpl() throws Throwable {
			// Publishes the history only if loading returned one and the loader was not cancelled.
			// Both are checked under the manager's lock, so a stale result cannot land after a
			// concurrent reset. A SourceControlException is logged and leaves nothing published.
			PerformanceMeter meter = SCProfiler.getMeter( getClass(), "git full-log load" );
			meter.start();
			try {
				Logger.getLogger().debug("Starting loading full data from git log");
				GitFullHistory fullHistry = doLoadData();
				synchronized(GitFullHistoryManager.this) {
					if( fullHistry != null && !_canceled ) {
						_fullHistorySoft = new SoftReference<GitFullHistory>(fullHistry);
						Logger.getLogger().debug("Successfully loaded full data from git log");
					} else {
						Logger.getLogger().debug("Full data from git log is not available. Canceled: " + _canceled + ", overflow: " + _overflow);
					}
				}
			} catch (SourceControlException sce) {
				Logger.getLogger().error("Failed to load full data from git log", sce );
			} finally {
				meter.stop();
			}
		}

		//--------------------------------------------------------------------------
		
		protected GitFullHistory doLoadData() throws SourceControlException, InterruptedException {
			// Reads the log in pages of LOG_LIMIT_PER_RUN revisions with an increasing skip and
			// stops when a page comes back shorter than the limit. For example, 25000 revisions
			// take pages of 10000, 10000 and 5000. Returns null when cancelled, when more than
			// MAX_REVISIONS have been read (which also sets _overflow), or when GC collects the
			// soft-held page list. uniqueStrings and allParents are filled by every log2 call and
			// shared across pages.
			Map<String, String> uniqueStrings =  new HashMap<String, String>();
			Map<String, String[]> allParents = new HashMap<String, String[]>();
			SoftReference<List<List<GitRevision>>> allRevisionsSoft = new SoftReference<List<List<GitRevision>>>(new LinkedList<List<GitRevision>>()); 
			int readRevisions = 0;
			int skip = 0;
			GitRevision firstRevision = null;
			List<GitRevision> revisions;
			do {
				GitLog logCmd = new GitLog(_preferences, _props.getWorkspace(), new File[0], null, 0L, 0L, LOG_LIMIT_PER_RUN, skip, true, true);
				revisions = logCmd.log2(uniqueStrings, allParents);
				// The first revision of the first non-empty page is where the main-branch walk
				// below starts.
				if( firstRevision == null && revisions.size() > 0 ) {
					firstRevision = revisions.get(0);
				}
				readRevisions += revisions.size();
				skip += LOG_LIMIT_PER_RUN;
				if( _canceled ) {
					Logger.getLogger().debug("Git full log canceled");
					return null;
				}
				if( readRevisions > MAX_REVISIONS ) {
					Logger.getLogger().warn("Git full log overflow. Exceeded limit: " + MAX_REVISIONS);
					_overflow = true;
					return null;
				}
				List<List<GitRevision>> allRevisions = allRevisionsSoft.get();
				if( allRevisions == null ) {
					logThatReferenceIsLost();
					return null;
				}
				allRevisions.add(revisions);
			} while( revisions.size() >= LOG_LIMIT_PER_RUN );
			
			List<List<GitRevision>> allRevisions = allRevisionsSoft.get();
			if( allRevisions == null ) {
				logThatReferenceIsLost();
				return null;
			}
			
			Logger.getLogger().debug("Git full log revisions: " + readRevisions);
			
			PerformanceMeter meter = SCProfiler.getMeter( getClass(), "git full-log build" );
			meter.start();
			try {
				Map<String, GitRevision> nameToRevisionMap = new HashMap<String, GitRevision>();
				// index all revisions by name
				for( List<GitRevision> revisions1 : allRevisions ) {
					for( GitRevision revision : revisions1 ) {
						// A name seen a second time is a further entry for a commit that is
						// already indexed. The later entry is flagged as an extra merge revision.
						// Every file it shares with the first entry is marked as a potential merge
						// conflict on that first entry.
						GitRevision currentRevision = nameToRevisionMap.putIfAbsent(revision.getName(), revision);
						if( currentRevision == null ) {
							continue;
						}
						// already present
						// mark as extra merge revision
						revision.setIsExtraMergeRevision(true);
						
						// scan files to find potential merge conflicts
						Map<String, String> files = revision.getFiles();
						if( files != null ) {
							for( String fileName : files.keySet() ) {
								if( currentRevision.containsFile(fileName) ) {
									currentRevision.markAsPotentialMergeConflict(fileName);
								}
							}
						}
					}
				}
				Map<GitRevision, GitRevision> mainParentMap = new HashMap<GitRevision, GitRevision>();
				
				// add parents
				for( Map.Entry<String, String[]> nameToParents : allParents.entrySet() ) {
					String[] parentNames = nameToParents.getValue();
					if( parentNames != null && parentNames.length > 0 ) {
						// Each parent gets the child link that isChangingMainBranch follows. Only
						// the first parent is recorded in mainParentMap, so the main branch
						// follows first parents. More than one parent marks the revision as a
						// merge.
						GitRevision revision = nameToRevisionMap.get(nameToParents.getKey());
						for( int idx = 0; idx < parentNames.length; idx++ ) {
							GitRevision parent = nameToRevisionMap.get(parentNames [idx]);
							if( parent == null ) {
								Logger.getLogger().error( "Missing revision info for: " + parentNames [idx] );
							} else {
								parent.addChild(revision);
								if( idx == 0 ) {
									mainParentMap.put(revision, parent);
								}
							}
						}
						if( parentNames.length > 1 ) {
							// merge revision
							revision.setIsMergeRevision(true);
						}
					}
				}
				// Dropping each structure once it is no longer needed lets GC reclaim it while the
				// rest of the build runs.
				allParents = null;
				nameToRevisionMap = null;
				
				// walk main branch
				GitRevision mainBranchRevisionIt = firstRevision;
				// Starting from the newest revision, follows first parents back to the root and
				// flags each one as main branch. A revision with no recorded parent ends the walk.
				while( mainBranchRevisionIt != null ) {
					mainBranchRevisionIt.setIsMainBranch(true);
					mainBranchRevisionIt = mainParentMap.get(mainBranchRevisionIt);
				}
				mainParentMap = null;
				
				// group revisions by file
				Map<String, List<GitRevision >> fileToRevisionsMap = new HashMap<String, List<GitRevision >>();
				for( List<GitRevision> revisions1 : allRevisions ) {
					for( GitRevision revision : revisions1 ) {
						// Extra merge entries are left out of the per-file lists, so each commit
						// appears at most once per file.
						if( revision.isExtraMergeRevision() ) {
							continue;
						}
						Map<String, String> files = revision.getFiles();
						if( files == null ) {
							continue;
						}
						for( String file : files.keySet() ) {
							List<GitRevision> fileRevisions = fileToRevisionsMap.get(file);
							if( fileRevisions == null ) {
								fileRevisions = new ArrayList<GitRevision>();
								fileToRevisionsMap.put(file, fileRevisions);
							}
							fileRevisions.add(revision);
						}
						// After grouping, the file map is needed only for merge conflict checks.
						// It is replaced by its "MM" entries for merge revisions and by null for
						// all other revisions.
						revision.setFiles(getOnlyPotentialMergeConflictFiles(revision));
					}
					// Emptying each page after use frees it while later pages are still being
					// processed.
					revisions1.clear();
				}
				
				allRevisions = null;
				allRevisionsSoft = null;
						
				// build result data structure
				GitFullHistory result = new GitFullHistory(_props.getWorkspace());
				for( Map.Entry<String, List<GitRevision >> entry : fileToRevisionsMap.entrySet() ) {
					String fileName = entry.getKey();
					List<GitRevision> revisions1 = entry.getValue();
					GitRevision[] arrRevisions = revisions1.toArray( new GitRevision[revisions1.size()] );
					revisions1.clear();
					
					result.put(fileName, arrRevisions);
				}
				return result;
			} finally {
				meter.stop();
			}
		}

		/**
		 * Returns null rather than an empty map when the revision is not a merge, has no files, or
		 * has no entry whose value is "MM".
		 */
		private Map<String, String> getOnlyPotentialMergeConflictFiles(GitRevision revision) {
			if( !revision.isMergeRevision() || revision.getFiles() == null ) {
				return null;
			}
			
			Map<String, String> potentialMergeConflictFiles = new HashMap<String, String>();
			
			for( Map.Entry<String, String> entry : revision.getFiles().entrySet() ) {
				if( "MM".equals(entry.getValue()) ) {
					potentialMergeConflictFiles.put(entry.getKey(), "MM");
				}
			}
			
			if( !potentialMergeConflictFiles.isEmpty() ) {
				return potentialMergeConflictFiles;
			} else {
				return null;
			}
		}
		
		//--------------------------------------------------------------------------
		
		protected boolean _canceled = false;
	}
	
	//--------------------------------------------------------------------------
	
	private final IScmPreferences _preferences;
	private final GitRepositoryProperties _props;
	private final boolean _isDisabled;
	/**
	 * Null until a load publishes a result. A non-null reference whose get() returns null means GC
	 * collected the history.
	 */
	private SoftReference<GitFullHistory> _fullHistorySoft = null;
	GitHistoryLoaderThread _gitHistoryLoaderThread = null;
	/**
	 * Set by the loader when the revision limit is exceeded. After that, getFullHistory starts no
	 * new load.
	 */
	private boolean _overflow = false;

	//--------------------------------------------------------------------------
	
	private static final String GIT_FULL_HISTORY_LOST_NOTIFIED = GitFullHistoryManager.class.getName() + ".fullHistoryLostNotified";
	private static final String GIT_FLOG_DISABLED_KEY = "parasoft.git.flog.disabled";
	/**
	 * Read once when the class loads. Only the value true, in any letter case, turns each flag on.
	 */
	private static final boolean GIT_FLOG_DISABLED = Boolean.parseBoolean(System.getProperty(GIT_FLOG_DISABLED_KEY));
	private static final String GIT_FLOG_BLOC_KEY = "parasoft.git.flog.block";
	private static final boolean GIT_FLOG_BLOC = Boolean.parseBoolean(System.getProperty(GIT_FLOG_BLOC_KEY));
	/**
	 * Page size for each git log call and the step added to the skip offset; MAX_REVISIONS caps
	 * the total read before the load gives up.
	 */
	private final static int LOG_LIMIT_PER_RUN = 10000;
	private final static int MAX_REVISIONS = 1000000;

	//--------------------------------------------------------------------------
}
