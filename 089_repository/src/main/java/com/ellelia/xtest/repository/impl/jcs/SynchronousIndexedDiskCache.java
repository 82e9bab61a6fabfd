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
import org.apache.jcs.engine.behavior.ICacheElementSerialized;
import org.apache.jcs.engine.behavior.ICacheEventQueue;
import org.apache.jcs.engine.behavior.ICacheListener;
import org.apache.jcs.engine.behavior.IElementSerializer;
import org.apache.jcs.engine.stats.StatElement;
import org.apache.jcs.engine.stats.Stats;
import org.apache.jcs.engine.stats.behavior.IStatElement;
import org.apache.jcs.engine.stats.behavior.IStats;
import org.apache.jcs.utils.serialization.SerializationConversionUtil;

/**
 * JCS {@link IndexedDiskCache} implementation that performs direct delegation to disk cache
 */
public class SynchronousIndexedDiskCache extends IndexedDiskCache {

  private final IElementSerializer _serializer;

  ///////////////////////////////////////////////////////////////////////////////////
  // Public API

  /**
   * JCS 1.3 writes elements with its own standard serializer, so values are turned into serialized
   * elements with the given serializer before they reach the disk. The dispose timeout and the
   * optimization on shutdown are left to the disk cache's own dispose.
   *
   * @throws IOException if the disk cache could not be opened
   */
  public SynchronousIndexedDiskCache(IndexedDiskCacheAttributes cattr,
                                     IElementSerializer serializer,
                                     int disposeTimeout)
    throws IOException {

    super(cattr);

    // The parent constructor can leave the cache not alive instead of throwing, so the failure is
    // turned into an IOException here.
    if (!alive) {
      throw new IOException("Cannot open disk cache " + getCacheName());
    }

    // Replaces the queue created by the parent, so puts, removes and disposal run directly on the
    // calling thread.
    cacheEventQueue = new MyCacheEventQueue();
    _serializer = serializer;
  }

  /**
   * Reads the element and turns its value back with the serializer it was written with.
   */
  @Override
  protected ICacheElement doGet(Serializable key) {
    ICacheElement element = super.doGet(key);
    if (element instanceof ICacheElementSerialized) {
      try {
        return SerializationConversionUtil.getDeSerializedCacheElement((ICacheElementSerialized)element, _serializer);
      } catch (IOException ex) {
        Logger.getLogger().warn(ex);
      } catch (ClassNotFoundException ex) {
        Logger.getLogger().warn(ex);
      }
      return null;
    }
    return element;
  }

  /**
   * Writes the element with its value serialized by the cache's serializer.
   */
  private void updateSerialized(ICacheElement cElem) throws IOException {
    doUpdate(SerializationConversionUtil.getSerializedCacheElement(cElem, _serializer));
  }

  /**
   * Disposes the disk cache immediately if it is alive and its event queue is empty.
   *
   * @throws IOException thrown by {@link IndexedDiskCache#doDispose()}
   */
  public void fastDispose() throws IOException {
    // The direct queue is always empty, so this only checks whether the cache is alive. Setting
    // alive to false makes a second call do nothing.
    if (alive && cacheEventQueue.isEmpty()) {
      cacheEventQueue.destroy();
      doDispose();
      alive = false;
    }
  }

  /**
   * Direct queue implementation
   */
  private final class MyCacheEventQueue implements ICacheEventQueue {

    /*
     * (non-Javadoc)
     * @see org.apache.jcs.engine.behavior.ICacheEventQueue#initialize(org.apache.jcs.engine.behavior.ICacheListener, long, java.lang.String, int, int, java.lang.String)
     */
    public void initialize(ICacheListener listener, long listenerId, String serviceName,
      int maxFailure, int waitBeforeRetry, String pName) {
      // do nothing
    }

    /*
     * (non-Javadoc)
     * @see org.apache.jcs.engine.behavior.ICacheEventQueue#addDisposeEvent()
     */
    public void addDisposeEvent() throws IOException {
      // Every event is ignored once the cache is no longer alive.
      if (SynchronousIndexedDiskCache.this.alive) {
        SynchronousIndexedDiskCache.this.doDispose();
      }
    }

    /*
     * (non-Javadoc)
     * @see org.apache.jcs.engine.behavior.ICacheEventQueue#addPutEvent(org.apache.jcs.engine.behavior.ICacheElement)
     */
    public void addPutEvent(ICacheElement cElem) throws IOException {
      if (SynchronousIndexedDiskCache.this.alive) {

        // if this is a purgatory hit, then remove the purgatory copy after the update is made

        if (cElem instanceof PurgatoryElement) {
          // the purgatory element is used to look up in the purgatory,
          // but the wrapped element is used for the disk update
          PurgatoryElement pe = (PurgatoryElement)cElem;

          // If the key is no longer in purgatory, the element was already handled and nothing is
          // written.
          synchronized (pe.getCacheElement()) {
            // synchronize against an updating purgatory element
            synchronized (purgatory) {
              // synchronize against the modification of purgatory puts
              // during the cleanup phase
              if (purgatory.containsKey(pe.getKey())) {
                cElem = pe.getCacheElement();
              } else {
                return;
              }
            }
            // An element that cannot be spooled is still removed from purgatory, but it is not
            // written to disk.
            if (pe.isSpoolable()) {
              SynchronousIndexedDiskCache.this.updateSerialized(cElem);
            }
            synchronized (purgatory) {
              // remove from purgatory because it is either spooled to disk or not spoolable
              purgatory.remove(cElem.getKey());
            }
          }
        } else {
          SynchronousIndexedDiskCache.this.updateSerialized(cElem);
        }
      } else {
        // The disk cache is not alive and there is no event queue,
        // so the key is removed from purgatory immediately.
        synchronized (purgatory) {
          // Without this removal the element would stay in purgatory, because it will never be
          // spooled.
          purgatory.remove(cElem.getKey()); // let's remove it from purgatory because it won't be spooled now.
        }
      }
    }

    /*
     * (non-Javadoc)
     * @see org.apache.jcs.engine.behavior.ICacheEventQueue#addRemoveAllEvent()
     */
    public void addRemoveAllEvent() throws IOException {
      if (SynchronousIndexedDiskCache.this.alive) {
        SynchronousIndexedDiskCache.this.doRemoveAll();
      }
    }

    /*
     * (non-Javadoc)
     * @see org.apache.jcs.engine.behavior.ICacheEventQueue#addRemoveEvent(java.io.Serializable)
     */
    public void addRemoveEvent(Serializable key) throws IOException {
      if (SynchronousIndexedDiskCache.this.alive) {
        SynchronousIndexedDiskCache.this.doRemove(key);
      }
    }

    /*
     * (non-Javadoc)
     * @see org.apache.jcs.engine.behavior.ICacheEventQueue#destroy()
     */
    public void destroy() {
      // events are processed directly, nothing to release
    }

    /*
     * (non-Javadoc)
     * @see org.apache.jcs.engine.behavior.ICacheEventQueue#getListenerId()
     */
    public long getListenerId() {
      // Reports the shared process-wide listener id from CacheInfo instead of an id for this
      // queue.
      return CacheInfo.listenerId;
    }

    /*
     * (non-Javadoc)
     * @see org.apache.jcs.engine.behavior.ICacheEventQueue#getQueueType()
     */
    public int getQueueType() {
      // Events are handled one at a time on the calling thread.
      return SINGLE_QUEUE_TYPE;
    }

    /*
     * (non-Javadoc)
     * @see org.apache.jcs.engine.behavior.ICacheEventQueue#getStatistics()
     */
    public IStats getStatistics() {
      IStats stats = new Stats();

      stats.setTypeName("Cache Event Queue");

      List<IStatElement> elems = new ArrayList<IStatElement>();
      IStatElement se = null;

      se = new StatElement();
      se.setName("Working");
      se.setData(String.valueOf(isWorking()));
      elems.add(se);

      se = new StatElement();
      se.setName("Alive");
      se.setData(String.valueOf(isAlive()));
      elems.add(se);

      se = new StatElement();
      se.setName("Empty");
      se.setData(String.valueOf(isEmpty()));
      elems.add(se);

      IStatElement[] aSes = elems.toArray(new IStatElement[elems.size()]);
      stats.setStatElements(aSes);

      return stats;
    }

    /*
     * (non-Javadoc)
     * @see org.apache.jcs.engine.behavior.ICacheEventQueue#isAlive()
     */
    public boolean isAlive() {
      // The direct queue has no worker thread, so it always reports itself as alive, working and
      // empty, with size 0.
      return true;
    }

    /*
     * (non-Javadoc)
     * @see org.apache.jcs.engine.behavior.ICacheEventQueue#isEmpty()
     */
    public boolean isEmpty() {
      return true;
    }

    /*
     * (non-Javadoc)
     * @see org.apache.jcs.engine.behavior.ICacheEventQueue#isWorking()
     */
    public boolean isWorking() {
      return true;
    }

    /*
     * (non-Javadoc)
     * @see org.apache.jcs.engine.behavior.ICacheEventQueue#size()
     */
    public int size() {
      return 0;
    }
  }

  /**
   * Fixed serial version id for this cache class.
   */
  private static final long serialVersionUID = -4223876759190741100L;
}
