/*
 * Reports source control progress to an optional IProgressMonitor as a detail line built from the
 * vendor label, the items done and the total. Callers bracket each chunk of work with startWork
 * and finishWork. Between those calls a background thread adds one tick at a time, so the count
 * keeps moving while a long command runs, and finishWork then tops the count up to the chunk's
 * full size. The tick pace for each chunk comes from the average time per item of the previous
 * one. Without a monitor the instance methods other than isAttached do nothing, and done stops the
 * thread and blanks the detail line.
 */
package com.ellelia.xtest.scontrol;

import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.scontrol.api.ISourceControl;
import com.ellelia.xtest.scontrol.internal.Messages;

public final class ProgressWrapper {
   private final IProgressMonitor _progressMonitor;
   private final String _sSourceControlLabel;
   private final String _sPattern;
   private final int _total;
   private final BackgroundUpdater _backgroundUpdater;
   private int _totalDone = 0;

   /**
    * The label, the pattern and the updater are set up only when there is a monitor, so
    * sourceControl is not read when progress is null. worked(0) shows the pattern with a done
    * count of 0 straight away.
    */
   public ProgressWrapper(IProgressMonitor progress, ISourceControl sourceControl, int messageKind, int total) {
      _progressMonitor = progress;
      _total = total;
      if (_progressMonitor != null) {
         _sSourceControlLabel = sourceControl.getRepositoryDescription().getVendorId();
         _sPattern = getMessagePattern(messageKind);
         _backgroundUpdater = new BackgroundUpdater();
         worked(0);
      } else {
         _sSourceControlLabel = null;
         _sPattern = null;
         _backgroundUpdater = null;
      }
   }

   public boolean isAttached() {
      if (_progressMonitor != null) {
         return true;
      }
      return false;
   }

   /**
    * Message kinds for getMessagePattern. ANALIZE and MODIFIED, like any unknown value, share the
    * modified-files pattern, and CONTROLLED and LOCALLY_ADDED share a single pattern.
    */
   public final static int PROGRESS_TEXT_ANALIZE = 0;
   public final static int PROGRESS_TEXT_MODIFIED = 1;
   public final static int PROGRESS_TEXT_HISTORY = 2;
   public final static int PROGRESS_TEXT_CONTROLLED = 3;
   public final static int PROGRESS_TEXT_LOCALLY_ADDED = 4;
   public final static int PROGRESS_TEXT_UPDATING = 5;
   public final static int PROGRESS_TEXT_STATUS = 6;
   public final static int PROGRESS_TEXT_COMPARE_BRANCHES = 7;

   public static String getMessagePattern(int messageKind) {
      switch (messageKind) {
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
      default:
         return Messages.PROGRESS_DETECTING_MODIFIED_FILES;
      }
   }

   /**
    * Adds to the running total and pushes the pattern formatted with the vendor label, the total
    * done and the overall total, in that order. Both callers and the background thread call it.
    */
   public void worked(int pieceOfWorkDone) {
      if (_progressMonitor != null) {
         _totalDone += pieceOfWorkDone;
         _progressMonitor.currentDetail(
               NLS.getFormatted(_sPattern, new Object[] {_sSourceControlLabel,
               String.valueOf(_totalDone), String.valueOf(_total)}), true);
      }
   }

   /**
    * Begins a chunk of pieceOfWork items. The first call starts the background thread and later
    * calls wake it; the thread then ticks once per delay until the chunk count is reached.
    */
   public void startWork(int pieceOfWork) {
      if (_backgroundUpdater == null) {
         return;
      }
      _backgroundUpdater.startChunk(pieceOfWork);
   }

   /**
    * Ends the current chunk. The pace for the next chunk is measured from the matching startWork
    * call, so the two calls must be paired.
    */
   public void finishWork() {
      if (_backgroundUpdater == null) {
         return;
      }
      _backgroundUpdater.finishChunk();
   }

   /**
    * Throws InterruptedException once the monitor reports cancellation; without a monitor it never
    * throws.
    */
   public void checkCancel() throws InterruptedException {
      if (_progressMonitor != null && _progressMonitor.isCanceled()) {
         throw new InterruptedException();
      }
   }

   /**
    * _backgroundUpdater is non-null whenever a monitor is, so no null check is needed before
    * stopping the thread.
    */
   public void done() {
      if (_progressMonitor != null) {
         _backgroundUpdater.done();
         _progressMonitor.currentDetail("", true); //$NON-NLS-1$
      }
   }

   /**
    * Ticks the count forward from its own thread while a chunk runs. Tick state is guarded by the
    * instance lock, and the thread waits on _quitMutex between chunks.
    */
   private final class BackgroundUpdater implements Runnable {
      //ticks handling

      private long _sleepDelay = 500;
      /**
       * Tick budget of the current chunk and the ticks issued so far; run calls worked only while
       * _ticksDone is below _maxTicks.
       */
      private int _maxTicks = 0;
      private int _ticksDone = 0;
      private long _workStartTime = 0;
      //quit
      private boolean _bQuit = false;
      private final Object _quitMutex = new Object();
      /**
       * Created by the first startChunk and reused for all later chunks.
       */
      private Thread _thread = null;

      /**
       * Sets the quit flag under _quitMutex and then interrupts. An interrupt during sleep ends
       * the tick loop, after which the flag makes run return; an interrupt during the wait returns
       * directly.
       */
      public synchronized void done() {
         if (_thread != null && _thread.isAlive()) {
            synchronized (_quitMutex) {
               _bQuit = true;
               _thread.interrupt();
            }
         }
      }

      public synchronized void startChunk(int maxTicks) {
         //record the start time of the chunk
         _workStartTime = System.currentTimeMillis();
         _maxTicks = maxTicks;
         _ticksDone = 0;
         if (_thread == null) {
            _thread = new Thread(this);
            _thread.start();
         } else {
            synchronized (_quitMutex) {
               _quitMutex.notify();
            }
         }
      }

      public synchronized void finishChunk() {
         // With no ticks the old delay is kept. Otherwise the next delay is this chunk's time per
         // item: 10 items in 2000 ms give 200 ms. If the thread had issued 4 of the 10 ticks,
         // worked(6) adds the rest so the total covers the whole chunk.
         if (_maxTicks > 0) {
            //calculate sleeping time to finish sleep before run() method is finished
            _sleepDelay = (System.currentTimeMillis() - _workStartTime) / _maxTicks;
         }
         //check if sleeping finished before run method has ended
         if (_ticksDone < _maxTicks) {
            //adds the difference
            worked(_maxTicks - _ticksDone);
         }
         // Marks the chunk as fully ticked so the thread stops ticking and returns to waiting.
         _ticksDone = _maxTicks;
      }

      @Override
      public void run() {
         try {
            for (;;) {
               boolean bDone = false;
               do {
                  //syncronized ticks accessing
                  synchronized (this) {
                     // The check and the increment share the lock that finishChunk uses, so a tick
                     // here and a top-up there cannot both count the same item.
                     bDone = _ticksDone >= _maxTicks;
                     if (!bDone) {
                        worked(1);
                        _ticksDone++;
                     }
                  }
                  if (!bDone) {
                     try {
                        // Sleeping outside the lock lets startChunk, finishChunk and done run in
                        // the meantime.
                        Thread.sleep(_sleepDelay);
                     } catch (InterruptedException ie) {
                        //thread was interrupted by done()
                        bDone = true; //quit from while
                     }
                  }
               } while (!bDone);
               //wait for the next chunk or for done()
               synchronized (_quitMutex) {
                  try {
                     // Skips the wait when done has already set the flag, so a quit requested
                     // while ticking is not missed.
                     if (!_bQuit) {
                        _quitMutex.wait();
                     }
                     if (_bQuit) {
                        return;
                     }
                  } catch (InterruptedException ie) {
                     // done interrupts the thread, so an interrupt here ends it.
                     return;
                  }
               }
            }
         } catch (Throwable thr) {
            // Any other failure ends the thread with only its message logged; after that, progress
            // advances only through the top-ups in finishWork.
            Logger.getLogger().error(thr.getMessage());
         }
      }
   }
}
