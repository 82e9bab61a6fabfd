/*
 * Keeps repositories by name and runs flush, close or clear over all of them, logging each failure
 * and rethrowing the last. A timer thread, begun by start() and ended by stop(), calls flushAll()
 * once per period. Registration, flushAll and closeAll lock the manager, so a timed flush never
 * runs alongside them.
 */
package com.ellelia.xtest.repository.api;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * A global manager for repositories used for different kinds of storage.
 */
public class RepositoryManager
{
  /**
   * A name already taken is logged as a warning, and its old repository is then replaced.
   */
  public synchronized void registerRepository( String sRepositoryName, IRepository repository ) {
    if( _repositoriesMap.containsKey( sRepositoryName ) ) {
      Logger.getLogger()
        .warn( "Repository with name " + sRepositoryName + " already registered." );
    }
    _repositoriesMap.put( sRepositoryName, repository );
  }
  
  public IRepository getRepository( String sRepositoryName ) {
    return _repositoriesMap.get( sRepositoryName );
  }
  
  public Collection<IRepository> getRepositories() {
    return _repositoriesMap.values();
  }
  
  /**
   * Every repository is tried even after one fails; with several failures only the last exception
   * is thrown.
   */
  public synchronized void flushAll() throws RepositoryException {
    RepositoryException exception = null;
    Collection<IRepository> repositories = _repositoriesMap.values();
    for( IRepository repository : repositories ) {
      try {
        repository.flush();
      } catch( RepositoryException e ) {
        Logger.getLogger().warn( e );
        exception = e;
      }
    }
    if( exception != null ) {
      throw exception;
    }
  }
  
  public synchronized void closeAll() throws RepositoryException {
    RepositoryException exception = null;
    Collection<IRepository> repositories = _repositoriesMap.values();
    for( IRepository repository : repositories ) {
      try {
        repository.close();
      } catch( RepositoryException e ) {
        Logger.getLogger().warn( e );
        exception = e;
      }
    }
    // Emptied even if a close failed, so getRepository returns null for every name afterwards.
    _repositoriesMap.clear();
    if( exception != null ) {
      throw exception;
    }
  }
  
  public void clearAll() throws RepositoryException {
    RepositoryException exception = null;
    Collection<IRepository> repositories = _repositoriesMap.values();
    for( IRepository repository : repositories ) {
      try {
        repository.clear();
      } catch( RepositoryException e ) {
        Logger.getLogger().warn( e );
        exception = e;
      }
    }
    if( exception != null ) {
      throw exception;
    }
  }
  
  /**
   * Milliseconds between timed flushes; the value is read before each sleep, so a change applies
   * from the next one.
   */
  public void setFlushPeriodicity( int flushPeriodicity ) {
    _timerThread.setFlushPeriodicity( flushPeriodicity );
  }
  
  /**
   * A Java thread starts only once, so calling start() again after stop() throws
   * IllegalThreadStateException.
   */
  public void start() {
    if( !_timerThread.isAlive() ) {
      _timerThread.start();
    }
  }
  
  public void stop() {
    if( _timerThread.isAlive() ) {
      _timerThread.interrupt();
      try {
        // Waits for the thread to end; if this wait is interrupted, the interrupt flag is restored
        // for the caller.
        _timerThread.join();
      } catch( InterruptedException e ) {
        Logger.getLogger().warn( e );
        Thread.currentThread().interrupt();
      }
    }
  }
  
  private final class TimerThread extends Thread {
    
    public void setFlushPeriodicity( int flushPeriodicity ) {
      _flushPeriodicity = flushPeriodicity;
    }
    
    @Override
    public void run() {
      try {
        // An interrupt during sleep throws and leaves the loop; this check catches an interrupt
        // that arrives outside sleep.
        while( !isInterrupted() ) {
          // sleep _until_ the next flush
          sleep( _flushPeriodicity );
          
          // then flush all
          flushAllSafe();
        }
      } catch( InterruptedException e ) {
        Logger.getLogger().warn( e );
      } catch( Throwable e ) {
        Logger.getLogger().error( "Fatal error in repository manager thread", e );
      }
    }
    
    private void flushAllSafe() {
      try {
        flushAll();
      } catch( RepositoryException e ) {
        // error already reported in RepositoryManager#flushAll()
      }
    }
  
    private int _flushPeriodicity = _DEFAULT_FLUSH_PERIODICITY;    
  }
  
  private final Map<String,IRepository> _repositoriesMap = new HashMap<String, IRepository>();
  
  private final TimerThread _timerThread = new TimerThread();
  /**
   * 1000 * 60 * 60 = 3,600,000 ms.
   */
  private final static int _DEFAULT_FLUSH_PERIODICITY = 1000 * 60 * 60;    // 1 hour
}
