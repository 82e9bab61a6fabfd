package com.ellelia.xtest.common.ui.editors.text;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Abstract implementation of text editors manager.
 */
public abstract class AbstractTextEditorsManager implements ITextEditorsManager {
  /** Initializing state indicator */
  private boolean _bInitialized = false;

  /** List of listeners to be notified about text editors changes */
  private final List<ITextEditorListener> _listeners = new CopyOnWriteArrayList<>();

  /**
   * Initialize the text editors manager. The method is called once before
   * first listener is added.
   */
  protected void initialize() {
  }
  
  /**
	 * @see com.ellelia.xtest.common.ui.editors.text.ITextEditorsManager#addEditorsListener(com.ellelia.xtest.common.ui.editors.text.ITextEditorListener)
	 */
  @Override
  public synchronized void addEditorsListener( ITextEditorListener listener ) {
    // Synchronized, so initialize() runs exactly once, before the first listener is stored.
    if( !_bInitialized ) {
      _bInitialized = true;
      
      initialize();
    }

    // Duplicates are not filtered, so a listener added twice is notified twice.
    _listeners.add( listener );
  }

  /**
	 * @see com.ellelia.xtest.common.ui.editors.text.ITextEditorsManager#removeEditorsListener(com.ellelia.xtest.common.ui.editors.text.ITextEditorListener)
	 */
  @Override
  public void removeEditorsListener( ITextEditorListener listener ) {
    // Not synchronized; the copy-on-write list makes removal safe during notification.
    _listeners.remove( listener );
  }
  
  /** Notify about text editor open */ 
  protected void notifyEditorOpened(ITextEditor editor ) {
    Logger.getLogger().info( "Editor opened: " + editor.getFile() );
    
    // Each listener is guarded, so one failing listener does not stop the others from being
    // notified.
    for( ITextEditorListener listener: _listeners ) {
      try {
        listener.editorOpened( editor );
      } catch( Throwable thr ) {
        Logger.getLogger().error( thr );
      }
    }
  }

  /** Notify about text editor closed */ 
  protected void notifyEditorClosed(ITextEditor editor ) {
    Logger.getLogger().info( "Editor closed: " + editor.getFile() );
    
    for( ITextEditorListener listener: _listeners ) {
      try {
        listener.editorClosed( editor );
      } catch( Throwable thr ) {
        Logger.getLogger().error( thr );
      }
    }
  }

  /** 
   * Return list of listeners
   * @return List listeners, non null but may be empty
   */
  protected List<ITextEditorListener> getListeners() {
    return _listeners;
  }
  
  /** Notify editor listeners about saved editors */ 
  protected void notifyEditorsSaved( List<ITextEditor> changed ) {
    final StringBuilder logInfo = new StringBuilder( "Editor(s) saved:" );
    for( ITextEditor textEditor : changed ) {
      logInfo.append( " " ).append( textEditor.getFile() );
    }
    Logger.getLogger().info( logInfo );
   
    for( ITextEditorListener listener : _listeners ) {
      try {
        listener.editorsSaved( changed );
      } catch( Throwable thr ) {
        Logger.getLogger().error( thr );
      }
    }
  }
  
  /** Notify editor listeners about active editor */ 
  protected void notifyEditorIsActive( ITextEditor activeEditor ) {
    // Unlike the other notifications, an exception from a listener here propagates and skips the
    // remaining listeners.
    for(ITextEditorListener listener: _listeners) {
      listener.editorActivated( activeEditor );
    }
  }
}
