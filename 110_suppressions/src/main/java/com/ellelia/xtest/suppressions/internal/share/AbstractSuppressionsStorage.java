/*
 * Implements add, remove and load for a suppressions storage on top of two subclass hooks: a
 * per-context load and a per-context write. Store and remove first group the incoming suppressions
 * by the context each one names. For each context they then read its current set non-recursively,
 * merge or subtract using isEquivalent rather than equals, and write the set back only when it
 * changed. Load gathers recursively across the requested contexts into one set. Every public
 * operation is synchronized on the instance and does nothing without a factory, and the context
 * filter falls back to accepting everything.
 */
package com.ellelia.xtest.suppressions.internal.share;

import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.path.IPathContext;
import com.ellelia.xtest.results.api.suppressions.ISuppression;
import com.ellelia.xtest.results.api.suppressions.SuppressionsException;
import com.ellelia.xtest.suppressions.share.IPathContextFilter;
import com.ellelia.xtest.suppressions.share.IStorableSuppression;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public abstract class AbstractSuppressionsStorage implements ISuppressionsStorage {

  protected AbstractSuppressionsStorage() {}

  public synchronized void setSuppressionsFactory( SuppressionsFactory factory ) {
    _factory = factory;
  }

  public synchronized void setContextFilter( IPathContextFilter contextFilter ) {
    _contextFilter = contextFilter;
  }

  public synchronized boolean storeSuppressions(
  ISuppression[] aSuppressions,
  IProgressMonitor progress
  ) throws SuppressionsException {

    boolean bStatus = false;

    // Without a factory the operation logs an error and returns false before touching the progress
    // monitor or the storage.
    if( _factory == null ) {
      Logger.getLogger().error( "Suppressions factory is not set." );
      return false;
    }

    if( progress != null ) {
      progress.startTask( Messages.SAVING_PROGRESS_LABEL );
    }

    try {
      // Grouping lets each context be read and rewritten once, however many of the given
      // suppressions belong to it.
      Map<IPathContext,Set<IStorableSuppression>> storageContextsMap
        = createContextSuppressionsMap( aSuppressions );

      Iterator<Map.Entry<IPathContext, Set<IStorableSuppression>>> it
        = storageContextsMap.entrySet().iterator();
      while( it.hasNext() ) {
        Map.Entry<IPathContext, Set<IStorableSuppression>> entry = it.next();

        IPathContext storageContext = entry.getKey();
        // The context is loaded non-recursively, so only suppressions stored directly in it are
        // merged and written back, not those of child contexts.
        Set<IStorableSuppression> allSuppressions = new HashSet<IStorableSuppression>();
        // Load all suppressions from the storage
        loadSuppressions( storageContext, allSuppressions, false );

        Set<IStorableSuppression> toAdd = entry.getValue();
        // Only contexts whose set actually changed are written; bStatus turns true when at least
        // one write succeeds, so true does not mean every context was saved.
        if( addAllRemovingDuplicates( allSuppressions, toAdd ) ) {
          if( storeSuppressions( storageContext, allSuppressions ) ) {
            bStatus = true;
          }
        }
      }
    } finally {
      // The task is ended even when loading or writing throws a SuppressionsException.
      if( progress != null ) {
        progress.endTask();
      }
    }

    return bStatus;
  }

  public synchronized boolean removeSuppressions(
  IStorableSuppression[] aSuppressions,
  IProgressMonitor progress
  ) throws SuppressionsException {

    boolean bStatus = false;

    if( _factory == null ) {
      Logger.getLogger().error( "Suppressions factory is not set." );
      return false;
    }

    if( progress != null ) {
      progress.startTask( Messages.REMOVING_PROGRESS_LABEL );
    }

    try {
      Map<IPathContext,Set<IStorableSuppression>> storageContextsMap
        = createContextSuppressionsMap( aSuppressions );

      Iterator<Map.Entry<IPathContext,Set<IStorableSuppression>>> it
        = storageContextsMap.entrySet().iterator();
      while( it.hasNext() ) {
        Map.Entry<IPathContext,Set<IStorableSuppression>> entry = it.next();

        IPathContext storageContext = entry.getKey();
        Set<IStorableSuppression> allSuppressions = new HashSet<IStorableSuppression>();
        // Load all suppressions from the storage
        loadSuppressions( storageContext, allSuppressions, false );

        Set<IStorableSuppression> toRemove = entry.getValue();
        // Each suppression to remove takes out at most one equivalent entry; if nothing matched,
        // the context is not rewritten.
        if( removeAll( allSuppressions, toRemove ) ) {
          if( storeSuppressions( storageContext, allSuppressions ) ) {
            bStatus = true;
          }
        }
      }
    } finally {
      if( progress != null ) {
        progress.endTask();
      }
    }

    return bStatus;
  }

  public synchronized IStorableSuppression[] loadSuppressions(
  IPathContext[] aContexts,
  IProgressMonitor progress
  ) throws SuppressionsException {

    Set<IStorableSuppression> resultSet = new HashSet<IStorableSuppression>();
    if( _factory == null ) {
      Logger.getLogger().error( "Suppressions factory is not set." );
      // Here an empty array is returned rather than null, so callers can iterate the result
      // directly.
      return new IStorableSuppression[0];
    }

    if( progress != null ) {
      progress.startTask( Messages.LOADING_PROGRESS_LABEL, -1L );
    }

    try {
      for( IPathContext aContext : aContexts ) {
        // Results from all contexts land in one HashSet, so a suppression reached through two
        // overlapping contexts appears once when the two copies are equal.
        loadSuppressions( aContext, resultSet, true );
      }
    } finally {
      if( progress != null ) {
        progress.endTask();
      }
    }

    IStorableSuppression[] aResult = new IStorableSuppression[resultSet.size()];
    return resultSet.toArray( aResult );
  }

  protected abstract void loadSuppressions(
    IPathContext context,
    Set<IStorableSuppression> resultSet,
    boolean bRecursively
  ) throws SuppressionsException;

  protected abstract boolean storeSuppressions(
    IPathContext storageContext,
    Set<IStorableSuppression> allSuppressions
  ) throws SuppressionsException;

  /**
   * Returns null for suppressions that are not storable; createContextSuppressionsMap skips those
   * before calling this.
   */
  protected IPathContext getStorageContext( ISuppression suppression ) {
    if( suppression instanceof IStorableSuppression ) {
      return ((IStorableSuppression)suppression).getContext();
    }
    return null;
  }

  protected SuppressionsFactory getSuppressionsFactory() {
    return _factory;
  }

  protected synchronized IPathContextFilter getContextFilter() {
    // The accept-all default is created lazily and then kept, so a later setContextFilter call
    // replaces it.
    if( _contextFilter == null ) {
      _contextFilter = new AcceptAllContextsFilter();
    }
    return _contextFilter;
  }

  /**
   * Accept all contexts filter.
   */
  public static class AcceptAllContextsFilter implements IPathContextFilter {

    /* (non-Javadoc)
     * @see com.ellelia.xtest.suppressions.share.IPathContextFilter#accept(com.ellelia.xtest.common.path.IPathContext)
     */
    public boolean accept( IPathContext context ) {
      // Accepts every context, so with this default no context is skipped by loadSuppressions.
      return true;
    }
  }

  private Map<IPathContext,Set<IStorableSuppression>> createContextSuppressionsMap(
  ISuppression[] aSuppressions
  ) {

    Map<IPathContext,Set<IStorableSuppression>> storageContextsMap
      = new HashMap<IPathContext,Set<IStorableSuppression>>();

    // Null and non-storable entries are logged and skipped; for example [s1 in A, null, s2 in A,
    // s3 in B] gives A to {s1, s2} and B to {s3}.
    for( ISuppression aSuppression : aSuppressions ) {
      if( aSuppression == null ) {
        Logger.getLogger().errorTrace( "Null suppression in removeSuppressions method!" );
        continue;
      }
      if( !( aSuppression instanceof IStorableSuppression ) ) {
        Logger.getLogger().error( "Suppression is not storable: " + aSuppression );
        continue;
      }
      IPathContext storageContext = getStorageContext( aSuppression );
      Set<IStorableSuppression> suppressionsSet = storageContextsMap.get( storageContext );
      if( suppressionsSet == null ) {
        suppressionsSet = new HashSet<IStorableSuppression>();
        storageContextsMap.put( storageContext, suppressionsSet );
      }
      suppressionsSet.add( (IStorableSuppression)aSuppression );
    }

    return storageContextsMap;
  }

  /**
   * Adds items from Set 'toAdd' to 'destination'. When adding each item,
   * its equivalence with items from 'destination' is checked and if a
   * equivalent item exists in destination set, the added item is ignored.
   * @param destination the destination set. When return, it will
   * contain added items from set 'toAdd' without duplicates.
   * @param toAdd the set of items to add.
   * @return true if set 'destination' has been changed.
   */
  private static boolean addAllRemovingDuplicates(
  Set<IStorableSuppression> destination,
  Set<IStorableSuppression> toAdd ) {

    // Because destination grows as items are added, two equivalent items within toAdd result in
    // only the first being added.
    boolean bChanged = false;
    Iterator<IStorableSuppression> toAddIter = toAdd.iterator();
    IStorableSuppression suppressionToAdd = null;
    while( toAddIter.hasNext() ) {
      suppressionToAdd = toAddIter.next();
      if( ! hasDuplicate( destination, suppressionToAdd ) ) {
        destination.add( suppressionToAdd );
        bChanged = true;
      }
    }
    return bChanged;
  }

  private static boolean removeAll(
  Set<IStorableSuppression> destination,
  Set<IStorableSuppression> toRemove ) {

    // bChanged is true if any one item matched, even when others found nothing to remove.
    boolean bChanged = false;
    Iterator<IStorableSuppression> toRemoveIter = toRemove.iterator();
    IStorableSuppression suppressionToRemove = null;
    while( toRemoveIter.hasNext() ) {
      suppressionToRemove = toRemoveIter.next();
      if( remove( destination, suppressionToRemove ) ) {
        bChanged = true;
      }
    }
    return bChanged;
  }

  /**
   * Checks if in the Collection of suppressions exists a suppression which
   * is equivalent to a checked suppression.
   * @param suppressions Collection of suppressions.
   * @param checkedSuppression suppression which is checked.
   * @return true if in the suppressions exists a suppression which is
   * equivalent to a checked suppression else return false.
   */
  private static boolean hasDuplicate( Collection<IStorableSuppression> suppressions,
                                       IStorableSuppression checkedSuppression ) {
    // A linear scan is needed because equivalence is tested with isEquivalent, which HashSet
    // lookup cannot use; adding m items to n costs about n times m checks.
    Iterator<IStorableSuppression> suppressionsIter = suppressions.iterator();
    IStorableSuppression suppression = null;
    while( suppressionsIter.hasNext() ) {
      suppression = suppressionsIter.next();
      if( checkedSuppression.isEquivalent( suppression ) ) {
        Logger.getLogger().info( "Duplicate suppression:" + checkedSuppression );
        return true;
      }
    }
    return false;
  }

  /**
   * Removes from the Collection of suppressions the first suppression which
   * is equivalent to a checked suppression.
   * @param suppressions Collection of suppressions.
   * @param checkedSuppression suppression which is checked.
   * @return true if an equivalent suppression has been found and removed
   * else return false.
   */
  private static boolean remove( Collection<IStorableSuppression> suppressions,
                                 IStorableSuppression checkedSuppression ) {
    Iterator<IStorableSuppression> suppressionsIter = suppressions.iterator();
    IStorableSuppression suppression = null;
    while( suppressionsIter.hasNext() ) {
      suppression = suppressionsIter.next();
      if( checkedSuppression.isEquivalent( suppression ) ) {
        // Removing through the iterator avoids a ConcurrentModificationException from changing the
        // collection during the scan.
        suppressionsIter.remove();
        return true;
      }
    }
    return false;
  }

  /**
   * Both fields are written only in synchronized setters and read under the same lock by the
   * public operations.
   */
  private SuppressionsFactory _factory = null;
  private IPathContextFilter _contextFilter = null;
}
