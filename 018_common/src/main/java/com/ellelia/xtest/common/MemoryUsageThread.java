/*
 * Runs a daemon loop that sleeps for the interval, calls USystem.memoryUsageNoGC, and then asks
 * each registered listener to report memory usage. Because listeners sit in a copy-on-write list,
 * the loop can iterate while setListeners adds more from another thread.
 */
package com.ellelia.xtest.common;

import com.ellelia.xtest.common.diagnostic.IMemoryUsageListener;
import com.ellelia.xtest.logging.api.ParasoftLogger;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

final class MemoryUsageThread extends Thread
{
  private final int _interval;
  private final List<IMemoryUsageListener> _listeners = new CopyOnWriteArrayList<IMemoryUsageListener>();

  MemoryUsageThread( int interval )
  {
    super( "MemoryUsageThread" );
    _interval = interval;
    // Must be set before the thread starts; as a daemon it does not keep the JVM alive.
    setDaemon( true );
  }

  void setListeners( IMemoryUsageListener[] aListeners )
  {
    // Appends rather than replaces, so repeated calls accumulate listeners, duplicates included.
    _listeners.addAll( Arrays.asList( aListeners ) );
  }

  @Override
  public void run()
  {
    while( true )
    {
      try
      {
        UThread.sleep( _interval );

        USystem.memoryUsageNoGC();
        for( IMemoryUsageListener listener : _listeners )
        {
          listener.reportMemoryUsage();
        }
      }
      catch( Throwable thr )
      {
        // Any failure, from sleeping, sampling or a listener, is logged and the loop carries on;
        // it never exits on its own.
        LOGGER.warn( thr );
      }
    }
  }

  /** Logger */
  private static final ParasoftLogger LOGGER = ParasoftLogger.getLogger( MemoryUsageThread.class );
}
