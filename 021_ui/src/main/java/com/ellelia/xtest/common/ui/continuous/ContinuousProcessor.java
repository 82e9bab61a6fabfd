/*
 * Runs one background thread that takes FilesChunk items from the blocking queue and hands changed
 * files to ContinuousRunManager.runConfig. Each wake-up takes one chunk, drains all other waiting
 * chunks, merges their files into a set, and drops missing files and files whose timestamp
 * ContinuousProcessorData has already recorded, unless the chunk forces testing. stopProcessing
 * marks the thread stopped and puts the EMPTY chunk so a blocked take returns; the thread then
 * stores or deletes its cache and exits. Statistics add up runs, files and time, and are logged
 * and reset on stop.
 */
package com.ellelia.xtest.common.ui.continuous;

import com.ellelia.xtest.common.IStringConstants;
import com.ellelia.xtest.resource.api.IFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;

/**
 * Processor of files that are added to the Continuous Testing Queue.
 */
class ContinuousProcessor {

  private final ContinuousRunManager _manager;
  private final BlockingQueue<FilesChunk> _queue;
  private final Statistics _stats = new Statistics();
  private ContinuousProcessorThread _processorThread = null;

  ContinuousProcessor( BlockingQueue<FilesChunk> queue, ContinuousRunManager manager ) {
    this._queue = queue;
    this._manager = manager;
  }

  void startProcessing() {
    // Only one thread runs at a time; a second call is ignored until stopProcessing clears the
    // field.
    if( _processorThread != null ) {
      return;
    }
    _processorThread = new ContinuousProcessorThread();
    _processorThread.start();
  }

  void stopProcessing( boolean bResetCaches ) {
    if( _processorThread != null && !_processorThread._stopped ) {
      Logger.getLogger().info( "Stopping ContinuousProcessorThread..." ); // NOPMD
      Logger.getLogger().info( _stats.toString() );
      _stats.clear();
      // Both flags are written before put, and the put/take hand-off through the queue makes them
      // visible to the thread, which checks _stopped right after take.
      _processorThread._stopped = true;
      _processorThread._resetCache = bResetCaches;
      // Dropping the reference lets startProcessing create a fresh thread while the old one is
      // still storing its data.
      _processorThread = null;
      try {
        // EMPTY wakes the thread if it is blocked in take; whatever chunk it takes next ends the
        // loop, and that chunk itself is never processed.
        _queue.put( FilesChunk.EMPTY );
      }
      catch( InterruptedException e ) {
        Logger.getLogger().warn( e );
      }
    }
  }

  private void runConfig( Collection<IFile> filesToCheck, IContinuousCollector.Event eventType ) {
    long startTime = System.currentTimeMillis();
    try {
      _manager.runConfig( filesToCheck, eventType );
    }
    catch( Throwable e ) {
      Logger.getLogger().warn( e );
    }
    // Counted even when runConfig threw; _totalTime accumulates milliseconds.
    _stats._runsCount++;
    _stats._filesCount += filesToCheck.size();
    _stats._totalTime += System.currentTimeMillis() - startTime;
  }

  private class ContinuousProcessorThread extends Thread {

    /**
     * Not volatile; it is written before the EMPTY put and read only after a take.
     */
    boolean _resetCache = false;
    volatile boolean _stopped = false;
    private final ContinuousProcessorData _data = new ContinuousProcessorData();

    public ContinuousProcessorThread() {
      setName( "ContinuousProcessorThread" ); //$NON-NLS-1$
    }

    @Override
    public void run() {
      try {
        Logger.getLogger().info( "ContinuousProcessorThread started." );
        _data.load();
        while( true ) {
          // wait for first element - this will block until we will have some elements to process
          FilesChunk chunk = _queue.take();
          if( this._stopped ) {
            // work ended - no more files will be tested - store data and exit
            if( _resetCache ) {
              ContinuousProcessorData.clear();
            }
            else {
              _data.store();
            }
            Logger.getLogger().info( "ContinuousProcessorThread finished." );
            return;
          }
          // get other elements 
          List<FilesChunk> filesChunks = new ArrayList<FilesChunk>();
          filesChunks.add( chunk );
          // drainTo moves every chunk already waiting without blocking, so a burst of events
          // becomes one run; e.g. queued SAVE{a} and OPEN{a,b} give one run over {a,b} with event
          // SAVE.
          _queue.drainTo( filesChunks );

          Set<IFile> filesToCheck = getFilesToCheck( filesChunks );
          // Every file was unchanged or missing, so there is no run and no statistics update.
          if( filesToCheck.isEmpty() ) {
            continue;
          }
          // the event type of the first chunk is used for the whole run
          IContinuousCollector.Event eventType = filesChunks.get( 0 ).getEventType();
          runConfig( filesToCheck, eventType );
        }
      }
      catch( Throwable thr ) {
        Logger.getLogger().warn( thr );
      }
    }

    private Set<IFile> getFilesToCheck( List<FilesChunk> filesChunks ) {
      Set<IFile> result = new HashSet<IFile>();
      for( FilesChunk chunk: filesChunks ) {
        Collection<IFile> files = chunk.getFiles();
        for( IFile file: files ) {
          File systemFile = file.getFile();
          // isFile is false for deleted paths and for directories, so these are dropped before the
          // cache is touched.
          if( !systemFile.isFile() ) {
            Logger.getLogger().debug( "File " + systemFile.getName()
              + " does not exist, skipping CQA check." );
            continue;
          }
          // add runs first and records the new timestamp even for forced chunks, so a forced file
          // is not tested again on a later save that leaves it unchanged.
          if( _data.add( systemFile ) || chunk.isForceTesting() ) {
            Logger.getLogger().debug( "Scheduling to CQA check: " + file.getName() );
            result.add( file );
          }
        }
      }
      return result;
    }
  }

  private final static class Statistics {

    int _runsCount = 0;
    int _filesCount = 0;
    long _totalTime = 0L;

    public String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append( "Continuous testing statistics:" ); // NOPMD
      builder.append( IStringConstants.LINE_SEPARATOR );
      builder.append( "    Total files tested: " ).append( _filesCount );
      builder.append( IStringConstants.LINE_SEPARATOR );
      builder.append( "    Number of continuous sessions: " ).append( _runsCount );
      builder.append( IStringConstants.LINE_SEPARATOR );
      // Sum of runConfig durations in milliseconds since the last clear.
      builder.append( "    Total testing time: " ).append( _totalTime );
      builder.append( IStringConstants.LINE_SEPARATOR );
      return builder.toString();
    }

    void clear() {
      _runsCount = 0;
      _filesCount = 0;
      _totalTime = 0L;
    }
  }
}
