package com.ellelia.xtest.common.events;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Event system manager.
 */
public class AbstractEventManager {

  // registered processors that are notified upon sending events
  private final ArrayList<IListener> _listProcessors = new ArrayList<IListener>();
  // for thread-local management of start-end pairs
  private ThreadLocal _threadLocalMapClassToInfo = new ThreadLocal();
  //for thread-global management of start-end pairs
  private final Map _threadGlobalMapClassToInfoList = new HashMap();

  /**
   * Removes all currently registered event processors.
   */
  public final synchronized void clear() {
    _listProcessors.clear();
    // A fresh ThreadLocal drops every thread's start map at once, because the old maps become
    // unreachable through this manager.
    _threadLocalMapClassToInfo = new ThreadLocal();
    // The global map is guarded by its own lock, which preSend and postSend take without the
    // manager lock.
    synchronized(_threadGlobalMapClassToInfoList) {
      _threadGlobalMapClassToInfoList.clear();
    }
  }

  /**
   * Adds the given processor to a registered processors collection.
   * @param iep Processor to register.
   */
  public final synchronized void add( IListener iep ) {
    _listProcessors.add( iep );
  }

  /**
   * Removes the given listener to a registered listeners collection.
   * @param listener Listener to remove.
   */
  public final synchronized void remove( IListener listener) {
    if( listener == null) {
      return;
    }
    _listProcessors.remove( listener);
  }

  /**
   * Returns the first listener of a given class. If there is no listener of a given class,
   * return null.
   * @param clazz_iep class of required listener
   * @return first listener of a given class or null if none.
   */
  public final synchronized IListener getEventListener( Class clazz_iep ){
    // Matching uses exact class identity, so a subclass instance of the requested class is not
    // returned.
    Iterator iterator = _listProcessors.iterator();
    IListener iep;

    while ( iterator.hasNext()){
      iep = (IListener) iterator.next();
      if( clazz_iep == iep.getClass()) {
        return iep;
      }
    }

    return null;
  }

  /**
   * Obtains the started event of the given starting event class.
   * @param cl_started Starting event class.
   * @return Started event.
   */
  protected final AbstractEvent getEventStart( Class cl_started ) {
    // The current thread's own started event wins; the shared list is consulted only when this
    // thread has none.
    AbstractEvent result = (AbstractEvent)getThreadLocalMapClassToInfo().get(cl_started);
    if(result == null){
      synchronized(_threadGlobalMapClassToInfoList) {
    	List globalList = getThreadGlobalClassToInfoList(cl_started);
        if(!globalList.isEmpty()) {
          // Index 0 is the most recently started event of this class from any thread, since
          // preSend inserts at the head.
          result = (AbstractEvent)globalList.get(0);
        }
      }
    }
    return result;
  }

  /**
   * Notifies manager about event sending. This notification just before event is broadcasted.
   * @param event Event about to be broadcasted.
   */
  protected final void preSend( AbstractEvent event ) {
    // Only started events are recorded; singleton and ended events leave the tracking maps
    // unchanged.
    if( event.getEventType() == AbstractEvent.I_TYPE_STARTED ) {
      // The thread-local map keeps one entry per class, so a nested start of the same class
      // replaces the outer one.
      getThreadLocalMapClassToInfo().put( event.getClass(), event );
      synchronized(_threadGlobalMapClassToInfoList) {
        // Inserting at the head keeps the shared list newest-first for getEventStart.
        getThreadGlobalClassToInfoList(event.getClass()).add(0, event);
      }
    }
  }

  /**
   * Notifies manager about event sending. This notification just after event was broadcasted.
   * @param event Event broadcasted.
   */
  protected final void postSend( AbstractEvent event ) {
    if( event.getEventType() == AbstractEvent.I_TYPE_ENDED ) {
      AbstractEvent eventStart = event.getEventStart();
      if( eventStart != null ) {
        // The whole thread-local entry for the class is removed, even if it belongs to a later
        // nested start.
        getThreadLocalMapClassToInfo().remove( eventStart.getClass() );
        synchronized(_threadGlobalMapClassToInfoList) {
          // Removal uses the start event's equals, so only that instance leaves the shared list.
          getThreadGlobalClassToInfoList(eventStart.getClass()).remove(eventStart);
        }
      }
    }
  }

  /**
   * Obtains a copy of current event listeners.
   * @return Event listeners copy.
   */
  protected final synchronized List<IListener> getListeners() {
    // A copy lets callers iterate while listeners are added or removed concurrently.
    return (List<IListener>)_listProcessors.clone();
  }

  /**
   * Creates this thread's map lazily on first use.
   */
  private Map getThreadLocalMapClassToInfo(){
    Map result = (Map)_threadLocalMapClassToInfo.get();
    if(result == null ){
      result = new HashMap();
      _threadLocalMapClassToInfo.set(result);
    }
    return result;
  }

  /**
   * Creates the per-class list lazily; callers must hold the lock on the global map.
   */
  private List getThreadGlobalClassToInfoList(Class eventClass){
    List result = (List)_threadGlobalMapClassToInfoList.get(eventClass);
    if(result == null) {
      result = new LinkedList();
      _threadGlobalMapClassToInfoList.put(eventClass, result);
    }
    return result;
  }


}
