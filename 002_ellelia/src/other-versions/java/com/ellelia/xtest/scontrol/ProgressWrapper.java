package com.ellelia.xtest.scontrol;

import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.scontrol.api.ISourceControl;
import com.ellelia.xtest.scontrol.internal.Messages;

/** Wrapper for progress monitor handling. */
public final class ProgressWrapper {

  private final IProgressMonitor _progressMonitor;
  private final String _sSourceControlLabel;
  private final String _sPattern;
  private final int _total;
  private final BackgroundUpdater _backgroundUpdater;
  private int _totalDone = 0;

  public static final int PROGRESS_TEXT_ANALIZE = 0;
  public static final int PROGRESS_TEXT_MODIFIED = 1;
  public static final int PROGRESS_TEXT_HISTORY = 2;
  public static final int PROGRESS_TEXT_CONTROLLED = 3;
  public static final int PROGRESS_TEXT_LOCALLY_ADDED = 4;
  public static final int PROGRESS_TEXT_UPDATING = 5;
  public static final int PROGRESS_TEXT_STATUS = 6;
  public static final int PROGRESS_TEXT_COMPARE_BRANCHES = 7;

  /**
   * Constructor.
   * 
   * @param progressMonitor
   * @param sourceControl
   * @param messageKind
   * @param total
   */
  public ProgressWrapper( IProgressMonitor progressMonitor, ISourceControl sourceControl, int messageKind, int total ) {
    _progressMonitor = progressMonitor;
    _total = total;

    // With a null monitor, every method does nothing, and sourceControl is never used.
    if ( progressMonitor != null ) {
      _sSourceControlLabel = sourceControl.getRepositoryDescription().getVendorId();
      _sPattern = getMessagePattern( messageKind );
      _backgroundUpdater = new BackgroundUpdater();
      // Shows the initial "0 of total" detail straight away.
      worked( 0 );
    } else {
      _sSourceControlLabel = null;
      _sPattern = null;
      _backgroundUpdater = null;
    }
  }

  /**
   * Indicates if this class is attached to a real progress monitor, an instance of
   * {@link IProgressMonitor}.
   * 
   * @return <code>true</code> if this instance is encapsulating a real progress monitor.
   */
  public boolean isAttached() {
    if ( _progressMonitor != null ) {
      return true;
    }
    return false;
  }

  /**
   * Get the message to indicate the current status, based on the message kind.
   * 
   * @param messageKind
   *          kind of message.
   * 
   * @return message pattern as string.
   */
  public static String getMessagePattern( int messageKind ) {
    switch ( messageKind ) {
    case PROGRESS_TEXT_HISTORY:
      return Messages.PROGRESS_ANALYZING_HISTORY;
    case PROGRESS_TEXT_LOCALLY_ADDED:
    case PROGRESS_TEXT_CONTROLLED:
      return Messages.PROGRESS_DETECTING_CONTROLLED_FILES;
    case PROGRESS_TEXT_UPDATING:
      return Messages.PROGRESS_TEXT_UPDATING_FILES;
    case PROGRESS_TEXT_STATUS:
      return Messages.PROGRESS_TEXT_COLLECTING_STATUS;
    case PROGRESS_TEXT_COMPARE_BRANCHES:
      return Messages.COMPARING_WITH_BRANCH;
    case PROGRESS_TEXT_MODIFIED:
    // Unlisted kinds, including PROGRESS_TEXT_ANALIZE, use the modified-files message.
    default:
      return Messages.PROGRESS_DETECTING_MODIFIED_FILES;
    }
  }

  /**
   * Notifies that a amount of work has been completed.
   * 
   * @param pieceOfWorkDone
   *          number of work-units completed.
   */
  public void worked( int pieceOfWorkDone ) {
    if ( _progressMonitor != null ) {
      _totalDone += pieceOfWorkDone;
      // Pattern arguments in order: vendor label, units done so far, total.
      _progressMonitor.currentDetail( NLS.getFormatted( _sPattern,
                                                        _sSourceControlLabel,
                                                        String.valueOf( _totalDone ),
                                                        String.valueOf( _total ) ),
                                      true );
    }
  }

  /**
   * Notifies that a new piece of work will be started.
   */
  public void startWork( int pieceOfWork ) {
    // startWork/finishWork bracket one chunk. The background thread adds one unit per delay until
    // the chunk's count is reached, and finishWork credits whatever is left.
    if ( _backgroundUpdater == null ) {
      return;
    }
    _backgroundUpdater.startChunk( pieceOfWork );
  }

  /**
   * Notifies that piece of work has finished.
   */
  public void finishWork() {
    if ( _backgroundUpdater == null ) {
      return;
    }
    _backgroundUpdater.finishChunk();
  }

  /**
   * Checks if operation has been canceled.
   * 
   * @exception InterruptedException
   *              if the progress monitor has been canceled
   * @see IProgressMonitor#isCanceled()
   */
  public void checkCancel() throws InterruptedException {
    if ( _progressMonitor != null && _progressMonitor.isCanceled() ) {
      throw new InterruptedException();
    }
  }

  /**
   * Notify that the job has been completed.
   */
  public void done() {
    if ( _progressMonitor != null ) {
      _backgroundUpdater.done();
      _progressMonitor.currentDetail( "", true ); //$NON-NLS-1$ 
    }
  }

  /**
   * Fakes steady progress while a chunk runs. One thread is started on the first chunk and reused
   * for later chunks.
   */
  private final class BackgroundUpdater implements Runnable {

    /* Quit mutex. */
    private final Object _quitMutex = new Object();

    /* Initial sleep delay. */
    private long _sleepDelay = 500;

    /* Max ticks for this chunk. */
    private int _maxTicks = 0;

    /* Ticks sent for this chunk. */
    private int _ticksDone = 0;

    /* Quit work flag. */
    private boolean _bQuit = false;

    /* Background updater thread. */
    private Thread _thread = null;

    private long _workStartTime = 0;

    /**
     * Tells the background updater thread to quit.
     */
    public synchronized void done() {
      // The flag is set and the thread interrupted under _quitMutex, so the thread sees _bQuit
      // either before or after its wait.
      if ( _thread != null && _thread.isAlive() ) {
        synchronized (_quitMutex) {
          _bQuit = true;
          _thread.interrupt();
        }
      }
    }

    /**
     * Notifies the background updater that a new chunk of progress has started.
     */
    public synchronized void startChunk( int maxTicks ) {
      _workStartTime = System.currentTimeMillis();
      _maxTicks = maxTicks;
      _ticksDone = 0;
      if ( _thread == null ) {
        _thread = new Thread( this );
        _thread.start();
      } else {
        synchronized (_quitMutex) {
          // Wakes the thread that is idling after the previous chunk.
          _quitMutex.notify();
        }
      }
    }

    /**
     * Notifies the background updater that the current chunk of progress has been completed and will
     * calculate the required sleep time until the next start chunk notification.
     */
    public synchronized void finishChunk() {
      if ( _maxTicks > 0 ) {
        // The next tick delay is estimated from this chunk. For example, 4 ticks over 2000 ms
        // gives 500 ms per tick. The initial delay is 500 ms.
        _sleepDelay = ( System.currentTimeMillis() - _workStartTime ) / _maxTicks;
      }
      // Tops up the ticks so each chunk adds exactly maxTicks to the total.
      if ( _ticksDone < _maxTicks ) {
        worked( _maxTicks - _ticksDone );
      }
      _ticksDone = _maxTicks;
    }

    public void run() {
      try {
        for ( ;; ) {
          boolean bDone = false;
          do {
            // Ticking under this lock keeps it from interleaving with startChunk/finishChunk.
            // Sleeping happens outside the lock so those calls are not blocked.
            synchronized (this) {
              bDone = ( _ticksDone >= _maxTicks );
              if ( !bDone ) {
                worked( 1 );
                _ticksDone++;
              }
            }
            if ( !bDone ) {
              try {
                Thread.sleep( _sleepDelay );
              } catch ( InterruptedException e ) {
                // An interrupt from done() ends this chunk's ticking. The quit flag is checked
                // below.
                bDone = true;
              }
            }
          } while ( !bDone );

          synchronized (_quitMutex) {
            try {
              // _bQuit is tested before waiting, so a done() that arrived earlier is not lost.
              if ( !_bQuit ) {
                _quitMutex.wait();
              }
              if ( _bQuit ) {
                break;
              }
            } catch ( InterruptedException e ) {
              break;
            }
          }
        }
      } catch ( Throwable th ) {
        // Any failure ends the thread after logging, and no further ticks are sent.
        Logger.getLogger().error( th.getMessage() );
      }
    }
  }
}
