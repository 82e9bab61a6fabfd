package com.ellelia.xtest.common.ui;

import com.ellelia.xtest.common.SafeRunnable;
import com.ellelia.xtest.common.ui.application.UUIApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * Abstract manager of AbstractCollectors (actually instances of them).<br>
 * Implements the general handling of AbstractCollector objects (creating and clearing them)
 * for derived classes, which provide the actual work in AbstractCollector#doRun().
 * <p>
 * Requests made while a collector is pending are merged into that collector (only its request
 * counter is incremented), so the work is run once per pending collector. Collectors are run
 * either in the UI thread or in a dedicated low priority queue thread, optionally with a minimal
 * delay between consecutive runs.
 */
public abstract class AbstractAsyncRunnableManager
{

  /**
   * The pending collector, or null when none is queued; runRequested, resetCollector and
   * clearCollector change it only while holding _collectorMonitor.
   */
  private AbstractCollector _collector;
  private final Object _collectorMonitor = new Object();
  private CollectorsQueueThread _collectorsQueueThread = null;
  /**
   * Static, so it is shared by every manager: synchronized collectors never run at the same time,
   * even when they belong to different managers.
   */
  private static final Object _COLLECTOR_MUTEX = new Object();
  private int _collectorResets = 0;
  private final boolean _bRunInUIThread;
  private String _sName = null;

  /**
   * Default constructor - collectors are going to be run in the UI thread.
   */
  protected AbstractAsyncRunnableManager() {
    this( true );
  }

  /**
   * Constructor that allows to decide if the runnable part MUST be run in the UI thread, or in
   * other one, which is spawn by the manager.
   * @param bRunInUIThread true if it MUST run in the UI thread.
   */
  protected AbstractAsyncRunnableManager( boolean bRunInUIThread ) {
    this( bRunInUIThread, 0 );
  }

  /**
   * The last constructor which allows to decide if the runnable part MUST be run in the UI thread,
   * or in other one, which is spawn by the manager and introduces the delay period for it.
   */
  protected AbstractAsyncRunnableManager( boolean bRunInUIThread, int delayPeriod ) {
    _bRunInUIThread = bRunInUIThread;
    _sName = getClass().getName();
    if( !_bRunInUIThread ) {
      // The queue thread exists only when collectors do not run in the UI thread; otherwise this
      // field stays null, and shutdown relies on that.
      _collectorsQueueThread = new CollectorsQueueThread( _sName );
      _collectorsQueueThread.setPriority( Thread.MIN_PRIORITY );
      _collectorsQueueThread.setDelay( delayPeriod );
      try {
        _collectorsQueueThread.start();
      }
      catch( Throwable t ) {
        Logger.getLogger().error( t );
      }
    }
  }

  /**
   * This method when added to one UI changes method can reduce significantly the number of
   * 'identical' changes.
   */
  public final void runRequested() {
    synchronized( _collectorMonitor ) {
      // Only the first request creates and dispatches a collector; later requests, until it is
      // cleared, just raise its count.
      if( _collector == null ) {
        _collector = createNewCollector();
        if( _bRunInUIThread ) {
          UUIApplication.get().runInUIThread( false, _collector );
        }
        else {
          _collectorsQueueThread.addCollector( _collector );
        }
      }
      // Counts every request including the first, so three calls before the collector runs give a
      // count of 3.
      _collector.count();
    }
  }

  /**
   * This method is supposed to give concrete AbstractColector to the manager that handles it in a
   * way which depends on the _bRunInUIThread parameter passed to the manager during creation.
   * @return A concrete AbstractCollector instance, which will be handled by the manager.
   */
  protected abstract AbstractCollector createNewCollector();

  /**
   * Checks if a collector is alive.
   * @return true if a collector is alive.
   */
  public boolean isCollectorAlive() {
    if( _collector != null ) {
      return true;
    }
    return false;
  }

  /**
   * Method that makes it available (deletes the old one).
   */
  public final void resetCollector() {
    synchronized( _collectorMonitor ) {
      if( _collector != null ) {
        _collectorResets++;
        Logger.getLogger().debug( "Collected requests: " + _collector.getCount() + ", collector reseted: " + _collectorResets + " for " + getName() );
      }
      _collector = null;
    }
  }

  /**
   * Instructs thread to shutdown.
   */
  public void shutdown() {
    if( _collectorsQueueThread != null ) {
      _collectorsQueueThread.shutdown();
    }
  }

  /**
   * Make collector available in the case, when it is equal to the parameter passed.
   */
  private void clearCollector( AbstractCollector collectorToClear ) {
    synchronized( _collectorMonitor ) {
      if( _collector == collectorToClear ) {
        // The identity check keeps a collector that has just run from clearing a newer one created
        // after a reset.
        Logger.getLogger().debug( () -> "Collected requests: " + _collector.getCount() + " for " + getName() );
        _collector = null;
      }
    }
  }

  /**
   * Name of collector manager.
   */
  protected String getName() {
    return _sName;
  }

  public abstract class AbstractCollector extends SafeRunnable
  {

    private int _count = 0;
    private boolean _bSync = false;

    /**
     * Default constructor.
     */
    protected AbstractCollector() {
      // Synchronized by default only when collectors run in the queue thread.
      this( !_bRunInUIThread );
    }

    /**
     * Internal constructor - simply initializes data members.
     * @param bSynch true if SHALL be synchronized.
     */
    protected AbstractCollector( boolean bSynch ) {
      _bSync = bSynch;
    }

    /**
     * For internal purposes only: checks how much requests there have been made.
     * @return number of requests
     */
    public int getCount() {
      return _count;
    }

    /**
     * This method should increase the number of requests.
     */
    public void count() {
      _count++;
    }

    /**
     * The main run method of the runnable which calls the internal run method with mutex (if it is
     * necessary) or without mutex (otherwise).
     */
    @Override
    public final void runImpl() {
      if( _bSync ) {
        synchronized( _COLLECTOR_MUTEX ) {
          run0();
        }
      }
      else {
        run0();
      }
    }

    /**
     * Clears this collector from the manager and performs its action, logging any failure.
     */
    private void run0() {
      try {
        // Cleared before doRun, so a request arriving while doRun works creates a new collector
        // instead of being merged into one that has already started.
        clearCollector( this );
        doRun();
      }
      catch( ThreadDeath td ) {
        // ThreadDeath is rethrown so stopping the thread still works; any other failure is only
        // logged and not propagated.
        throw td;
      }
      catch( Throwable t ) {
        Logger.getLogger().error( t );
      }
    }

    /**
     * The main method which performs the action, which must be done (even if the one, which is KNOWN
     * to be run already, by default) every 'UI change' request.
     */
    protected abstract void doRun();
  }

  private class CollectorsQueueThread extends Thread
  {
    final private List<AbstractCollector> _collectorsList = new ArrayList<AbstractCollector>();
    private boolean _bShutdown = false;
    /**
     * End time of the previous run; starting at 0 means the first collector is not delayed.
     */
    private long _lastRunTime = 0;
    private int _delayPeriod = 0;

    public CollectorsQueueThread( String sName ) {
      super( "Collectors queue thread: " + sName );
    }

    private void addCollector( AbstractCollector collector ) {
      synchronized( _collectorsList ) {
        _collectorsList.add( collector );
        _collectorsList.notifyAll();
      }
    }

    /**
     * Sets the delay period for collectors.
     * @param delay in milliseconds
     */
    public void setDelay( int delay ) {
      _delayPeriod = delay;
    }

    void shutdown() {
      _bShutdown = true;
      synchronized( _collectorsList ) {
        _collectorsList.clear();
        _collectorsList.notifyAll();
      }
    }

    @Override
    public void run() {
      boolean hasMoreCollectors = true;
      while( true ) {
        if( _bShutdown && !hasMoreCollectors ) {
          return;
        }
        //Run the queued collectors one by one until there is none or shutdown was requested
        AbstractCollector collector = null;
        try {
          synchronized( _collectorsList ) {
            if( _collectorsList.size() > 0 ) {
              // The head is only read here and removed after it has run, so collectors added
              // meanwhile queue behind it.
              collector = _collectorsList.get( 0 );
            }
            else {
              // Waits with no timeout until addCollector or shutdown notifies; the loop then reads
              // the list again.
              _collectorsList.wait();
            }
          }
          // Checked after waking, so shutdown, which clears the list and notifies, ends the
          // thread.
          if( _bShutdown ) {
            return;
          }
          if( collector != null ) {
            try {
              if( _delayPeriod > 0 ) { //Consider delaying of the call
                long lCurrentTime = System.currentTimeMillis();
                // With a 500 ms delay and the last run ended 200 ms ago, this sleeps 300 ms; a
                // zero or negative delay never sleeps.
                long lDifference = lCurrentTime - _lastRunTime;
                if( lDifference < _delayPeriod ) {
                  Thread.sleep( _delayPeriod - lDifference );
                }
              }
              collector.run();
            }
            finally {
              // Taken at the end of the run, so the delay is the gap between runs, not between
              // their starts.
              _lastRunTime = System.currentTimeMillis();
              synchronized( _collectorsList ) {
                // Shutdown may already have cleared the list, so the head is removed only if one
                // is present.
                if( _collectorsList.size() > 0 ) {
                  _collectorsList.remove( 0 );
                }
                _collectorsList.notifyAll();
                hasMoreCollectors = !_collectorsList.isEmpty();
              }
            }
          }
          else { //that means _collectorsList.size()==0,
            // Together with _bShutdown this lets the loop end at the top once the queue is
            // drained.
            hasMoreCollectors = false; //so we have managed all collectors in queue,
          } //which may be still appended later.
        }
        catch( InterruptedException ie ) {
          //Interrupted while waiting; continue with the loop
        }
        catch( ThreadDeath td ) {
          throw td;
        }
        catch( Throwable t ) {
          Logger.getLogger().error( t );
        }
      } //end of while loop
    }
  }
}
