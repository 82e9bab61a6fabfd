/*
 * Turns text-editor events into chunks of workspace files on a blocking queue for continuous
 * testing. startCollecting sets the collecting flag and, on the UI thread, registers this object
 * as an editor listener and records the files of editors already open. After that, opening an
 * editor queues its file as an OPEN event, and saving queues those saved files that are in the
 * opened-file set as one SAVE chunk. _openedFiles is changed only from the listener callbacks and
 * the runnables, which are marked as running on the UI thread. addToQueue drops every chunk while
 * collection is off and never waits on a full queue.
 */
package com.ellelia.xtest.common.ui.continuous;

import com.ellelia.xtest.common.ui.application.UUIApplication;
import com.ellelia.xtest.common.ui.editors.text.ITextEditor;
import com.ellelia.xtest.common.ui.editors.text.ITextEditorListener;
import com.ellelia.xtest.common.ui.editors.text.ITextEditorsManager;
import com.ellelia.xtest.common.ui.editors.text.IWorkspaceTextEditor;
import com.ellelia.xtest.resource.api.IFile;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;

/**
 * Collector for files that will be tested during continuous testing.
 */
class ContinuousCollector implements IContinuousCollector, ITextEditorListener {

  private final BlockingQueue<FilesChunk> _queue;
  /**
   * Files of editors known to be open; editorsSaved ignores saves of files missing from here, so a
   * save is queued only if the open was seen or listed at start.
   */
  private final Set<File> _openedFiles = new HashSet<File>();
  private boolean _bCollecting = false;
  /**
   * Volatile because _intializeRunnable sets it on the UI thread while other threads may read it;
   * it is set in finally, so a failed or null editor listing still lets editorOpened start
   * tracking.
   */
  private volatile boolean _bOpenedEditorsIntialized = false;

  private final Runnable _intializeRunnable = new Runnable() {
    // called in UI thread
    public void run() {
      try {
        ITextEditorsManager editorsManager = UUIApplication.get().getTextEditorsManager();
        // listen to all newly edited files:
        editorsManager.addEditorsListener( ContinuousCollector.this );
        // collect files already edited:
        List<ITextEditor> editors = editorsManager.getOpenedEditors();
        // A null listing leaves the set empty, and the finally block still marks initialization
        // done.
        if( editors == null ) {
          return;
        }
        for( ITextEditor editor: editors ) {
          File file = editor.getFile();
          if( file != null ) {
            _openedFiles.add( file );
          }
        }
      }
      catch( Throwable thr ) {
        Logger.getLogger().warn( thr );
      }
      finally {
        _bOpenedEditorsIntialized = true;
      }
    }
  };

  private final Runnable _stopRunnable = new Runnable() {
    // called in UI thread
    public void run() {
      try {
        ITextEditorsManager editorsManager = UUIApplication.get().getTextEditorsManager();
        editorsManager.removeEditorsListener( ContinuousCollector.this );
      }
      catch( Throwable thr ) {
        Logger.getLogger().warn( thr );
      }
    }
  };

  public ContinuousCollector( BlockingQueue<FilesChunk> queue ) {
    this._queue = queue;
  }

  void startCollecting() {
    // The flag is set before the UI-thread work is scheduled, so addToQueue accepts chunks
    // straight after this call.
    _bCollecting = true;
    UUIApplication.get().runInUIThread( false, _intializeRunnable );
  }

  void stopCollecting() {
    // Clearing the flag first makes addToQueue reject events that arrive before the UI thread
    // removes the listener.
    _bCollecting = false;
    UUIApplication.get().runInUIThread( false, _stopRunnable );
  }

  // called in UI thread
  public void editorOpened( ITextEditor editor ) {
    if( !_bOpenedEditorsIntialized ) {
      // if we received opened editor and we do not have info about opened editors at start
      // - we should not do anything in such case
      return;
    }
    File file = editor.getFile();
    IFile workspaceFile = getWorkspaceFile( editor );
    if( file != null ) {
      _openedFiles.add( file );
      if( workspaceFile != null ) {
        // One-element chunk with force off, so ContinuousProcessor skips it unless the file's
        // timestamp changed since it was last recorded.
        addToQueue( Arrays.asList( new IFile[] { workspaceFile } ), Event.OPEN, false );
      }
    }
  }

  // called in UI thread
  public void editorClosed( ITextEditor editor ) {
    File file = editor.getFile();
    if( file != null ) {
      _openedFiles.remove( file );
    }
  }

  // called in UI thread
  public void editorActivated( ITextEditor editor ) {
    // ignore
  }

  // called in UI thread
  public void editorsSaved( List<ITextEditor> editors ) {
    // The set drops duplicate workspace files; e.g. three saved editors, one of them not in
    // _openedFiles, give a chunk of at most two files.
    Set<IFile> savedFiles = new HashSet<IFile>();
    for( ITextEditor editor: editors ) {
      File file = editor.getFile();
      if( file != null && _openedFiles.contains( file ) ) {
        IFile workspaceFile = getWorkspaceFile( editor );
        if( workspaceFile != null ) {
          savedFiles.add( workspaceFile );
        }
      }
    }
    // Nothing is queued when no saved editor qualified, so no empty chunk wakes the processor.
    if( savedFiles.size() > 0 ) {
      addToQueue( savedFiles, Event.SAVE, false );
    }
  }

  public void addToQueue( Collection<IFile> files, Event eventType, boolean bForce ) {
    if( !_bCollecting ) {
      Logger.getLogger().warn( "Continuouos collector is not running." );
      return;
    }
    FilesChunk chunk = new FilesChunk( files, eventType, bForce );
    // offer returns false at once on a full bounded queue instead of waiting; the chunk is then
    // only logged, not retried.
    if( !_queue.offer( chunk ) ) {
      Logger.getLogger().warn( "Failed to add files for continuous testing - queue is full." );
    }
  }

  private IFile getWorkspaceFile( ITextEditor editor ) {
    IFile file = null;
    // Only IWorkspaceTextEditor exposes a workspace file; other editors yield null after a
    // warning, and both callers then queue nothing.
    if( editor instanceof IWorkspaceTextEditor ) {
      file = ((IWorkspaceTextEditor)editor).getWorkspaceFile();
    }
    else {
      Logger.getLogger().warn( new StringBuilder().
        append( "Failed to get workspace file for file: " ).
        append( editor.getFile() ).
        append( ". Received text editor is not an instance of IWorkspaceTextEditor." ).
        toString() );
    }
    return file;
  }
}
