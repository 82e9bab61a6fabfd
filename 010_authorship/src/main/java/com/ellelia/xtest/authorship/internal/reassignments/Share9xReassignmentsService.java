/*
 * Looks up and records who a violation is reassigned to, using author properties kept in a sharing
 * repository. A violation is mapped to a share id and to a path under that share, and its rule id
 * plus message forms the key inside a per-path properties store. Stores are cached per share id
 * and path, and path finders per share id. Both caches are dropped whenever the repository becomes
 * available, becomes unavailable or shuts down. Writing goes through the same stores: they are
 * first updated in memory, then each changed store is saved once.
 */
package com.ellelia.xtest.authorship.internal.reassignments;

import com.ellelia.xtest.authorship.reassignments.IEditableReassignmentService;
import com.ellelia.xtest.authorship.reassignments.ReassignResult;
import com.ellelia.xtest.common.ParasoftConstants;
import com.ellelia.xtest.common.TestableInputTypeUtil;
import com.ellelia.xtest.common.TestableInputUtil;
import com.ellelia.xtest.common.UArrays;
import com.ellelia.xtest.common.api.IProjectFileTestableInput;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.api.progress.ProgressMonitorUtil;
import com.ellelia.xtest.common.preferences.GeneralPreferences;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.common.profiler.Profiler;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.results.api.IResultLocation;
import com.ellelia.xtest.results.api.IRuleViolation;
import com.ellelia.xtest.results.api.IViolation;
import com.ellelia.xtest.results.api.reassignments.IReassignment;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.share.api.IShare;
import com.ellelia.xtest.share.api.ISharingRepository;
import com.ellelia.xtest.share.api.ShareAccessException;
import com.ellelia.xtest.share.api.util.FirstEnabledRepositoryContainer;
import com.ellelia.xtest.share.api.util.SharePathsFinder;
import com.ellelia.xtest.share.api.util.SharingPathUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reassignment service using 9.x sharing storage.
 */
public final class Share9xReassignmentsService implements IEditableReassignmentService {

  private final IParasoftServiceContext _context;
  private final RepositoryContainerImpl _container;
  /**
   * Maps share id to share path to cached author info; an entry whose share has closed is replaced
   * on the next lookup.
   */
  private final Map<String, Map<String, SharedAuthorInfo>> _authors;
  /**
   * One path finder per share id, built on first use and cleared at the end of every assignAuthor
   * call and on repository events.
   */
  private final Map<String, SharePathsFinder> _pathsFinders;

  /**
   * First segment of every store path, so author stores live under this folder in the share.
   */
  private static final String PATH_PREFIX = "props";

  /**
   * Creates reassignment service with access to the sharing repository.
   * @param context parasoft service context
   */
  public Share9xReassignmentsService( IParasoftServiceContext context ) {
    _context = context;
    _container = new RepositoryContainerImpl( context );
    _authors = new HashMap<>();
    _pathsFinders = new HashMap<>();
  }

  /**
   * Also used as the type of every Reassignment this service returns.
   */
  @Override
  public String getType() {
    return "shared";
  }

  /**
   * Returns null when the share is missing, when no path under the share is found, or when no
   * message has a non-blank author; the timing meter is stopped on every way out.
   */
  @Override
  public IReassignment getReassignment( IViolation violation ) {
    PerformanceMeter merePerf = Profiler.getDefault().getMeter( Share9xReassignmentsService.class,
      "ShareReassignments.getReassignment" );
    merePerf.start();

    try {
      String sShareId = getShareId( violation );

      IShare share = _container.getShare( sShareId );
      if( share == null ) {
        return null;
      }

      SharePathsFinder finder = getPathsFinder( sShareId );

      // First try with the project path.
      String sPathContext = getPathContext( violation );
      if( sPathContext != null ) {
        // A null result here makes the next step fall back to the absolute file path.
        sPathContext = finder.getSharePath( share, sPathContext );
      }

      // Then try with full file path.
      if( sPathContext == null ) {
        File file = getFile( violation );
        if( file != null ) {
          sPathContext = finder.getSharePath( share, file.getAbsolutePath() );
        }
      }

      if( sPathContext == null ) {
        return null;
      }

      // getInfo prefixes the found path with the props segment again before it looks up the store.
      SharedAuthorInfo authorInfo = getInfo( sShareId, sPathContext );
      if( authorInfo != null ) {
        for( String sMessage : getMessages( violation ) ) {
          String sAuthor = authorInfo.getAuthor( sMessage );
          // Blank authors count as no reassignment, so the loop moves on to the next message.
          if( UString.isNonEmptyTrimmed( sAuthor ) ) {
            return new Reassignment( getType(), sAuthor );
          }
        }
      }
    }
    finally {
      merePerf.stop();
    }
    return null;
  }

  /**
   * Records sAuthorTo as author and the current user as reassigner for each violation's first
   * message, then saves each changed store once. Violations without a project-file path, without a
   * rule id, or whose share can't be opened are skipped and left out of the returned list.
   */
  @Override
  public ReassignResult assignAuthor( IViolation[] aReassignData, String sAuthorTo, IProgressMonitor monitor ) {
    monitor = ProgressMonitorUtil.nonNull( monitor );

    String sCurrentUser = GeneralPreferences.get( _context ).getUserName();
    // A null target is stored as an empty string, because Properties rejects null values;
    // getReassignment then treats it as no reassignment.
    sAuthorTo = sAuthorTo != null ? sAuthorTo : "";

    List<IViolation> assigned = new ArrayList<>();
    // Kept as a set so a store hit by many violations is saved only once; infos are equal when
    // their share paths are equal.
    Set<SharedAuthorInfo> modified = new HashSet<>();
    Exception exception = null;
    boolean bBreaked = false;

    try {
      /*
       * Fill local store with reassignment data.
       */
      monitor.startTask( "", 2 * aReassignData.length );

      for( IViolation violation : aReassignData ) {
        // Like getReassignment, this picks the share by analyzer id with the tool fallback, so
        // entries go to the share that lookups read from.
        String sShareId = getShareId( violation );
        // Unlike lookups, writes use the project path as it is, with no finder mapping and no file
        // path fallback.
        String sPathContext = getPathContext( violation );
        if( sPathContext != null ) {
          List<String> messages = getMessages( violation );
          if( !messages.isEmpty() ) {
            // Only the first message is written, and getMessages yields at most one.
            String sMessage = messages.get( 0 );
            SharedAuthorInfo authorInfo = getInfo( sShareId, sPathContext );
            if( authorInfo != null ) {
              authorInfo.setAuthor( sMessage, sAuthorTo );
              authorInfo.setReassigner( sMessage, sCurrentUser );
              assigned.add( violation );
              modified.add( authorInfo );
              monitor.tick();
              if( monitor.isCanceled() ) {
                // Cancelling during the first pass reports nothing assigned and drops the cached
                // stores, so their unsaved changes are discarded.
                resetCaches();
                return new ReassignResult( new IViolation[0], null, true );
              }
            }
          }
        }
      }

      /*
       * Store into files.
       */
      for( SharedAuthorInfo authorInfo : modified ) {
        authorInfo.save();
        monitor.ticks( 1 );
        // Cancelling here stops saving the remaining stores but still returns every violation
        // updated in memory, with the result marked as broken off.
        if( monitor.isCanceled() ) {
          bBreaked = true;
          break;
        }
      }
    }
    finally {
      // Path finders are cleared even on exception or cancel, while cached stores stay unless the
      // first pass was cancelled.
      _pathsFinders.clear();
      monitor.endTask();
    }

    IViolation[] aAssigned = assigned.toArray( new IViolation[assigned.size()] );
    return new ReassignResult( aAssigned, exception, bBreaked );
  }

  /**
   * Only project-file inputs have a path context; any other input, including null, yields null.
   */
  private static String getPathContext( IViolation violation ) {
    IResultLocation location = violation.getResultLocation();
    ITestableInput input = location.getTestableInput();
    if( input instanceof IProjectFileTestableInput ) {
      return TestableInputUtil.getPath( input );
    }
    else {
      return null;
    }
  }

  /**
   * Used only as the fallback when the project path gives no share path.
   */
  private static File getFile( IViolation violation ) {
    IResultLocation location = violation.getResultLocation();
    ITestableInput input = location.getTestableInput();
    return (input != null) ? TestableInputUtil.getFile( input ) : null;
  }

  /**
   * Example: with separator "/" and path "p/A.java", this builds "props/p/A.java" before the
   * helper normalizes it for that separator.
   */
  private String getSharePath( String sPathContext ) {
    String sFolder = PATH_PREFIX + _container.getSeparator() + sPathContext;
    return SharingPathUtil.normalizePath( sFolder, _container.getSeparator() );
  }

  /**
   * Synchronized like the cache reset. It returns the cached info unless that info's share has
   * closed, and otherwise builds and caches a new one; when the share can't be opened it returns
   * null and caches nothing.
   */
  private synchronized SharedAuthorInfo getInfo( String sShareId, String sPathContext ) {
    SharedAuthorInfo info = null;
    String sSharePath = getSharePath( sPathContext );
    final Map<String, SharedAuthorInfo> toolContexts = _authors.get( sShareId );
    if( toolContexts != null ) {
      info = toolContexts.get( sSharePath );
      if( info != null && info.isClosed() ) {
        info = null;
      }
    }

    if( info == null ) {
      IShare share = _container.getShare( sShareId );
      if( share != null ) {
        info = new SharedAuthorInfo( share, sSharePath );
        if( toolContexts == null ) {
          HashMap<String, SharedAuthorInfo> newToolContexts = new HashMap<>();
          _authors.put( sShareId, newToolContexts );
          newToolContexts.put( sSharePath, info );
        }
        else {
          toolContexts.put( sSharePath, info );
        }
      }
    }
    return info;
  }

  /**
   * Example: rule id "R1" with message "Bad name" gives "R1: Bad name". Violations that are not
   * rule violations, and rule violations without an id, give an empty list, so they are never
   * looked up or assigned.
   */
  private static List<String> getMessages( IViolation violation ) {
    if( !(violation instanceof IRuleViolation) ) {
      return Collections.emptyList();
    }
    String sRuleId = ((IRuleViolation)violation).getRuleId();
    if( sRuleId == null ) {
      return Collections.emptyList();
    }
    String sMessage = sRuleId + ":" + ' ' + violation.getMessage();
    return Collections.singletonList( sMessage );
  }

  /**
   * Created on first use for a share id and reused until the caches are cleared.
   */
  private synchronized SharePathsFinder getPathsFinder( String sShareId ) {
    SharePathsFinder cache = _pathsFinders.get( sShareId );
    if( cache == null ) {
      cache = new SharePathsFinder( PATH_PREFIX, _container.getSeparator() );
      _pathsFinders.put( sShareId, cache );
    }
    return cache;
  }

  private synchronized void resetCaches() {
    _authors.clear();
    _pathsFinders.clear();
  }

  /**
   * Uses the analyzer id when it maps to a non-zero tool id, else the first tool of the
   * violation's input, else a fixed default id.
   */
  private String getShareId( IViolation violation ) {
    String sAnalyzerId = violation.getAnalyzerId();
    int toolId = ParasoftConstants.getToolId( sAnalyzerId );
    if( 0 != toolId ) {
      return sAnalyzerId;
    }

    IResultLocation resultLocation = violation.getResultLocation();
    if( resultLocation != null ) {
      String[] asTools = TestableInputTypeUtil.getTools( resultLocation.getTestableInput(), _context );
      if( !UArrays.isEmpty( asTools ) ) {
        return asTools[0];
      }
    }

    return "xtest";
  }

  /**
   * An inner class, so repository events can clear the service's caches and later lookups rebuild
   * infos against the current repository.
   */
  private class RepositoryContainerImpl extends FirstEnabledRepositoryContainer {

    public RepositoryContainerImpl( IParasoftServiceContext context ) {
      super( context );
    }

    @Override
    public void repositoryAvailable( ISharingRepository repository ) {
      super.repositoryAvailable( repository );
      resetCaches();
    }

    @Override
    public void repositoryNotAvailable( ISharingRepository repository ) {
      super.repositoryNotAvailable( repository );
      resetCaches();
    }

    @Override
    public synchronized void repositoryShutDown( ISharingRepository repository ) {
      super.repositoryShutDown( repository );
      resetCaches();
    }

    /**
     * Returns null when no repository is enabled or when the share can't be accessed; access
     * failures are logged as warnings, not thrown.
     */
    IShare getShare( String sShareId ) {
      ISharingRepository repository = getRepository();
      if( repository == null ) {
        return null;
      }
      try {
        return repository.getShare( sShareId );
      }
      catch( ShareAccessException exc ) {
        Logger.getLogger().warn( exc );
        return null;
      }
    }

  }

}
