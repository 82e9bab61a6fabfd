/*
 * Adds a per-context cache in front of the subclass's loadContextSuppressions reads.
 * loadSuppressions answers from the cache when it can; otherwise it gathers a context's own
 * suppressions plus, on recursive loads, those of its child contexts, and records the combined set
 * under that context. Because a parent's entry includes its descendants' suppressions,
 * invalidating a context also drops every ancestor's entry. contextChanged and contextsChanged
 * clear entries this way, and shutdown clears them all.
 */
package com.ellelia.xtest.suppressions.internal.share;

import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.collections.CommonsCollectionsUtil;
import com.ellelia.xtest.common.path.IPathContext;
import com.ellelia.xtest.common.path.IPathContextManager;
import com.ellelia.xtest.results.api.suppressions.SuppressionsException;
import com.ellelia.xtest.suppressions.SuppressionsXmlUtil;
import com.ellelia.xtest.suppressions.share.IStorableSuppression;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

public abstract class AbstractCacheableSuppressionsStorage extends AbstractSuppressionsStorage {

  public AbstractCacheableSuppressionsStorage() {
    super();
    // The map comes from the LRU helper with a capacity of CACHE_SIZE and is the only cache state;
    // every path that reads or changes it goes through the synchronized public operations, or
    // through shutdown.
    _hContextSuppressions = CommonsCollectionsUtil.<IPathContext,SuppressionsCacheEntry>createLRUMap( CACHE_SIZE );
  }
  
  @Override
  public void shutdown() {
    resetCaches();
  }

  public synchronized boolean contextChanged( IPathContext context, IProgressMonitor monitor ) {
    invalidateCache( context );
    return true;
  }

  public synchronized boolean contextsChanged( IPathContext[] aContexts, IProgressMonitor monitor ) {
    for( IPathContext aContext : aContexts ) {
      invalidateCache( aContext );
    }
    return true;
  }

  protected void invalidateCache( IPathContext storageContext ) {
    IPathContext currentContext = storageContext;
    // Walks up through getParentContext until null, since each ancestor's cached set was built
    // from this context's suppressions too; removing only the context itself would leave ancestors
    // returning stale data.
    while( currentContext != null ) {
      _hContextSuppressions.remove( currentContext );
      currentContext = currentContext.getParentContext();
    }
  }

  protected void loadSuppressions(
  IPathContext context,
  Set<IStorableSuppression> resultSet,
  boolean bRecursively
  ) throws SuppressionsException {

    // Contexts rejected by the filter add nothing to the result and are never cached.
    if( ! getContextFilter().accept( context ) ) {
      return;
    }

    boolean bIsLeafPath = context.isLeafPath();
    // A non-leaf entry holds its whole subtree, so it is read or written only on recursive loads,
    // and a non-recursive load of a non-leaf always goes to the subclass; a leaf's entry is the
    // same either way.
    boolean bUseCache = bIsLeafPath || bRecursively;

    if( bUseCache ) {
      if( tryCache( context, resultSet ) ) {
        return;
      }
    }

    Set<IStorableSuppression> contextSuppressions = new HashSet<IStorableSuppression>();
    // Children load into contextSuppressions, not resultSet, so the set cached for this context
    // covers the subtree; each child also caches its own entry on the way, because it is loaded
    // recursively.
    if( bRecursively && ! bIsLeafPath ) {
      for( IPathContext element : context.getChildContexts() ) {
        loadSuppressions( element, contextSuppressions, bRecursively );
      }
    }
    loadContextSuppressions( context, contextSuppressions );
    resultSet.addAll( contextSuppressions );

    if( bUseCache ) {
      // An empty result is still cached, backed by the shared immutable empty set, so a context
      // with no suppressions is not reloaded on the next call.
      SuppressionsCacheEntry cacheEntry = contextSuppressions.isEmpty()
                                            ? new SuppressionsCacheEntry()
                                            : new SuppressionsCacheEntry( contextSuppressions );
      _hContextSuppressions.put( context, cacheEntry );
    }
  }

  protected abstract void loadContextSuppressions(
    IPathContext context,
    Set<IStorableSuppression> suppressions
  ) throws SuppressionsException;

  protected void resetCaches() {
    _hContextSuppressions.clear();
  }

  protected byte[] storeToByteArray( Set<IStorableSuppression> suppressions ) {
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    try {
      SuppressionsXmlUtil.storeSuppressions( suppressions, stream, getPathContextManager() );
    } catch( XMLStreamException e ) {
      Logger.getLogger().warn( e );
      // On an XML writing error the warning is logged and a zero-length array is returned instead
      // of throwing.
      return new byte[0];
    }
    return stream.toByteArray();
  }

  public void setPathContextManager( IPathContextManager pathContextManager ) {
    _pathContextManager = pathContextManager;
  }

  public IPathContextManager getPathContextManager() {
    return _pathContextManager;
  }

  private boolean tryCache( IPathContext storageContext, Set<IStorableSuppression> resultSet ) {
    SuppressionsCacheEntry entry = _hContextSuppressions.get( storageContext );
    if( entry == null ) {
      return false;
    }

    resultSet.addAll( entry.getSuppressions() );
    return true;
  }

  private static class SuppressionsCacheEntry {

    private Set<IStorableSuppression> _suppressions = null;

    SuppressionsCacheEntry() {
      this( (Set<IStorableSuppression>)Collections.EMPTY_SET );
    }

    SuppressionsCacheEntry( Set<IStorableSuppression> suppressions ) {
      _suppressions = suppressions;
    }

    Set<IStorableSuppression> getSuppressions() {
      return _suppressions;
    }
  }

  /**
   * Cached sets are only ever copied into the caller's set by tryCache, so callers never hold a
   * reference to a stored set.
   */
  private final Map<IPathContext,SuppressionsCacheEntry> _hContextSuppressions;
  private IPathContextManager _pathContextManager = null;

  private final static int CACHE_SIZE = 1000;
}
