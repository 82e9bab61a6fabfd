/*
 * Extends the JCS indexed disk cache so that puts, removes and disposal run at once in the calling
 * thread. The constructor swaps the inherited event queue for an inner queue that forwards each
 * event straight to doUpdate, doRemove, doRemoveAll or doDispose. It also fails when the disk
 * cache did not open, can compact the file on disposal, and offers fastDispose for an immediate
 * close.
 */
package com.ellelia.xtest.repository.impl.jcs;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.jcs.auxiliary.disk.PurgatoryElement;
import org.apache.jcs.auxiliary.disk.indexed.IndexedDiskCache;
import org.apache.jcs.auxiliary.disk.indexed.IndexedDiskCacheAttributes;
import org.apache.jcs.engine.CacheInfo;
import org.apache.jcs.engine.behavior.ICacheElement;
import org.apache.jcs.engine.behavior.ICacheEventQueue;
import org.apache.jcs.engine.behavior.ICacheListener;
import org.apache.jcs.engine.behavior.IElementSerializer;
import org.apache.jcs.engine.stats.StatElement;
import org.apache.jcs.engine.stats.Stats;
import org.apache.jcs.engine.stats.behavior.IStatElement;
import org.apache.jcs.engine.stats.behavior.IStats;

public class SynchronousIndexedDiskCache extends IndexedDiskCache {

  private static final long serialVersionUID = 1L;

  private final boolean _optimizeOnShutdown;

  public SynchronousIndexedDiskCache( IndexedDiskCacheAttributes cattr, IElementSerializer serializer, int disposeTimeout )
      throws IOException {
    super( cattr, serializer, disposeTimeout );
    // When the superclass leaves alive false after construction, that state is turned into an
    // IOException naming the cache.
    if( !alive ) {
      throw new IOException( "Cannot open disk cache " + getCacheName() );
    }
    // Replaces the queue the superclass set up, so later events are handled by the inner queue in
    // the caller's thread.
    cacheEventQueue = new MyCacheEventQueue();
    // Optimization on disposal is enabled only when shutdown optimization is set and the
    // remove-count threshold is 0 or less.
    _optimizeOnShutdown = cattr.isOptimizeOnShutdown() && cattr.getOptimizeAtRemoveCount() <= 0;
  }

  @Override
  public void processDispose() {
    if( _optimizeOnShutdown ) {
      // The file is compacted only when it has free space, before the normal disposal runs.
      if( getBytesFree() > 0 ) {
        optimizeFile();
      }
    }
    super.processDispose();
  }

  public void fastDispose() throws IOException {
    // The inner queue always reports empty, so this disposes whenever the cache is still alive.
    // Clearing alive afterwards makes later queue events skip their disk work.
    if( alive && cacheEventQueue.isEmpty() ) {
      cacheEventQueue.destroy();
      doDispose();
      alive = false;
    }
  }

  /**
   * Event queue that processes all events immediately in the calling thread.
   */
  private final class MyCacheEventQueue implements ICacheEventQueue {

    public void initialize( ICacheListener listener, long listenerId, String name, int maxFailure, int waitBeforeRetry,
        String threadPoolName ) {
    }

    public void addDisposeEvent() throws IOException {
      if( alive ) {
        doDispose();
      }
    }

    public void addPutEvent( ICacheElement ce ) throws IOException {
      if( alive ) {
        // A purgatory element is written only if its key is still in purgatory. Locking on its
        // wrapped element keeps concurrent handlers of the same element from interleaving.
        if( ce instanceof PurgatoryElement ) {
          final PurgatoryElement pe = (PurgatoryElement)ce;
          synchronized( pe.getCacheElement() ) {
            // only elements still in purgatory are written to disk
            boolean inPurgatory = false;
            synchronized( purgatory ) {
              inPurgatory = purgatory.containsKey( pe.getKey() );
            }

            if( inPurgatory ) {
              ce = pe.getCacheElement();

              if( pe.isSpoolable() ) {
                doUpdate( ce );
              }

              // the element leaves purgatory whether it was spooled or not
              synchronized( purgatory ) {
                purgatory.remove( ce.getKey() );
              }
            }
          }
        } else {
          // Elements that are not purgatory wrappers are written to disk directly.
          doUpdate( ce );
        }
      } else {
        // Once the cache is no longer alive nothing is written, but the key is still dropped from
        // purgatory.
        synchronized( purgatory ) {
          purgatory.remove( ce.getKey() );
        }
      }
    }

    public void addRemoveAllEvent() throws IOException {
      if( alive ) {
        doRemoveAll();
      }
    }

    public void addRemoveEvent( Serializable key ) throws IOException {
      if( alive ) {
        doRemove( key );
      }
    }

    public void destroy() {
    }

    /**
     * Returns the shared id from CacheInfo, because initialize ignores all of its arguments.
     */
    public long getListenerId() {
      return CacheInfo.listenerId;
    }

    public String getQueueType() {
      return getClass().getName();
    }

    /**
     * Reports Working, Alive and Empty, which are all constant true for this queue.
     */
    public IStats getStatistics() {
      IStats stats = new Stats();
      stats.setTypeName( "Cache Event Queue" );

      List<IStatElement> elems = new ArrayList<IStatElement>();

      IStatElement se = null;
      se = new StatElement();
      se.setName( "Working" );
      se.setData( String.valueOf( isWorking() ) );
      elems.add( se );

      se = new StatElement();
      se.setName( "Alive" );
      se.setData( String.valueOf( isAlive() ) );
      elems.add( se );

      se = new StatElement();
      se.setName( "Empty" );
      se.setData( String.valueOf( isEmpty() ) );
      elems.add( se );

      // get an array and put them in the Stats object
      IStatElement[] ses = new IStatElement[elems.size()];
      ses = elems.toArray( ses );
      stats.setStatElements( ses );

      return stats;
    }

    public boolean isAlive() {
      return true;
    }

    public boolean isEmpty() {
      return true;
    }

    public boolean isWorking() {
      return true;
    }

    public int size() {
      return 0;
    }

  }
}
