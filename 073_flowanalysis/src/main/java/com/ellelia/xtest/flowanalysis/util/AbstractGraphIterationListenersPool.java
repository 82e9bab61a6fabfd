/*
 * Hands out one IGraphIterationListener per calling thread, keyed by thread identity, creating
 * each listener lazily through the subclass's createListener.
 */
package com.ellelia.xtest.flowanalysis.util;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Keeps one listener per thread, created by {@link #createListener()} on the first request from
 * that thread.
 */
public abstract class AbstractGraphIterationListenersPool
{
  /**
   * Individual get and put calls are synchronized; entries are never removed by this class.
   */
  private final Map<Thread, IGraphIterationListener> _listenersMap = Collections.synchronizedMap( new IdentityHashMap<Thread, IGraphIterationListener>() );

  public final IGraphIterationListener getThreadListener()
  {
    Thread currThread = Thread.currentThread();
    IGraphIterationListener threadListener = _listenersMap.get( currThread );
    // Only the current thread ever reads or writes this key, so the lookup and the insert concern
    // one thread's own entry.
    if( threadListener == null ) {
      threadListener = createListener();
      _listenersMap.put( currThread, threadListener );
    }
    return threadListener;
  }

  protected abstract IGraphIterationListener createListener();
}
