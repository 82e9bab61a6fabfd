/*
 * Daemon thread that sleeps for the given interval, refreshes the peak memory reading in
 * UStatistics without forcing GC, then calls each listener set through setListeners. The list is
 * copy-on-write, so each loop iterates over a snapshot.
 */
package com.ellelia.xtest.common.diagnostic;

import com.ellelia.xtest.common.UThread;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

final class MemoryUsageThread extends Thread
  {

  MemoryUsageThread( int interval )
    {
    super( "MemoryUsageThread" );
    _interval = interval;
    // As a daemon, the endless loop does not keep the JVM running.
    setDaemon( true );
    }

  void setListeners( IMemoryUsageListener[] aListeners )
    {
    _listeners.clear();
    _listeners.addAll( Arrays.asList( aListeners ) );
    }

  @Override
  public void run()
    {
    while( true )
      {
      //even if exception is caught here, loop shouldn't be terminated
      try
        {
        UThread.sleep( _interval );

        UStatistics.memoryUsage( false );

        for( IMemoryUsageListener listener : _listeners )
          {
          listener.reportMemoryUsage();
          }
        }
      catch( Throwable thr )
        {
        // Any failure, including one from a listener, is logged and the loop goes on; the
        // remaining listeners are skipped only for that round.
        Logger.getLogger().warn( thr );
        }
      }
    }

  private final int _interval;
  private final List<IMemoryUsageListener> _listeners = new CopyOnWriteArrayList<IMemoryUsageListener>();

  }
