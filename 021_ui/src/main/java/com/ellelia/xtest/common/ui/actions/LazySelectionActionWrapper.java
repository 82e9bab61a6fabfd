/*
 * Wraps a selection action whose label, tool tip, image, enabled state or visibility may be slow
 * to compute. The first query for any of these starts one background thread. That thread reads the
 * values from the wrapped action once and copies them into the wrapper's own inherited state.
 * Until the thread finishes, the wrapper shows the loading text, no image or tool tip, and a
 * disabled state. After loading, every query delegates to the wrapped action. Selection changes go
 * to both the wrapper and the wrapped action.
 */
package com.ellelia.xtest.common.ui.actions;

import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.common.ui.images.IXTestImage;

@SuppressWarnings("deprecation")
public class LazySelectionActionWrapper extends ParasoftSelectionAction implements IDefinitionAction {
  
  /**
   * Every query delegates here once loading has finished; the field is never reassigned after
   * construction.
   */
  private ParasoftSelectionAction _action = null;

  /**
   * Returned as the label until loading finishes, even if it is null.
   */
  private String _sLoadingText = null;
  /**
   * Set to true by the loader thread in its finally block, so it becomes true even when the
   * wrapped action throws.
   */
  private boolean               _bLoaded = false;

  /**
   * Non-null once a load has started and never reset, so each wrapper starts at most one loader
   * thread.
   */
  private Thread _loaderThread = null;
  
  public LazySelectionActionWrapper( ParasoftSelectionAction action, String sLoadingText ) {
    _action = action;
    _sLoadingText = sLoadingText;
  }

  /**
   * @see com.ellelia.xtest.common.ui.actions.ParasoftSelectionAction#isVisible()
   */
  @Override
  public boolean isVisible() {
    // Before loading, this call starts the load and answers from the wrapper's own inherited
    // state.
    if( _bLoaded ) {
      return _action.isVisible();
    } else {
      load();  
      return super.isVisible();
    }
  }

  /**
   * @see com.ellelia.xtest.common.ui.actions.ParasoftSelectionAction#isEnabled()
   */
  @Override
  public boolean isEnabled() {
    if( _bLoaded ) {
      // Once loaded, a wrapped action that is not visible reports disabled, whatever its own
      // enabled flag says.
      if( !_action.isVisible() ) {
        return false;
      }
      return _action.isEnabled();
    } else {
      // load() disables the wrapper before it starts the thread, so this returns false until the
      // loader thread sets the real value.
      load();
      return super.isEnabled();
    }  
  }

  /**
   * @see com.ellelia.xtest.common.ui.actions.ParasoftAction#getLabel()
   */
  @Override
  public String getLabel() {
    if( _bLoaded ) {
      return _action.getLabel();
    } else {
      load();
      return _sLoadingText;
    }
  }

  /**
   * @see com.ellelia.xtest.common.ui.actions.ParasoftAction#getImage()
   */
  @Override
  public IXTestImage getImage() {
    if( _bLoaded ) {
      return _action.getImage();
    } else {
      load();
      // No image is shown while loading.
      return null;
    }
  }

  /**
   * @see com.ellelia.xtest.common.ui.actions.ParasoftAction#getToolTipText()
   */
  @Override
  public String getToolTipText() {
    if( _bLoaded ) {
      return _action.getToolTipText();
    } else {
      load();
      // No tool tip is shown while loading.
      return null;
    }
  }

  /**
   * @see com.ellelia.xtest.common.ui.actions.ParasoftAction#run()
   */
  @Override
  public void run() {
    // A click on the placeholder entry does nothing until loading has finished.
    if( !_bLoaded ) {
      return;
    }
    load(); 
    _action.run();
  }
  
  /**
   * Returns <code>true</code> if this action is already loaded.
   * 
   * @return <code>true</code> if this action is already loaded
   */
  public boolean isLoaded() {
    return _bLoaded;
  }
  
  /**
   * @see com.ellelia.xtest.common.ui.actions.ParasoftSelectionAction#selectionChanged(java.lang.Object[])
   */
  @Override
  public void selectionChanged( final Object[] selectedElements ) {
    // Both the wrapper and the wrapped action receive the selection, so their selection state
    // stays in step.
    super.selectionChanged( selectedElements );
    _action.selectionChanged( selectedElements );
  }
  
  public String getActionDefinitionId() {
    // Returns null when the wrapped action does not supply a definition ID.
    if( _action instanceof IDefinitionAction ) {
      return ((IDefinitionAction)_action).getActionDefinitionId();
    }
    return null;
  }
  
  /**
   * Return the wrapped action.
   * 
   * @return the wrapped action
   */
  public ParasoftSelectionAction getWrappedAction() {
    return _action;
  }

  /**
   * Synchronized, so two queries that arrive at the same moment start only one loader thread;
   * later calls return early.
   */
  private synchronized void load() {
    if( _bLoaded ) {
      return;
    }
    if( _loaderThread != null ) {
      return;
    }

    // The placeholder stays disabled while its values are being read.
    setEnabled( false );
    _loaderThread = new Thread( new LoaderImpl() );
    _loaderThread.start();
  }

  private final class LoaderImpl implements Runnable {
    /**
     * Constructor 
     */
    public LoaderImpl() {
      super();
    }

    @Override
    public void run() {
      // These defaults apply if the wrapped action throws: a null label or tool tip leaves the
      // current value in place, the image is cleared, and the action is enabled.
      String sLabel = null;
      String sToolTip = null;
      IXTestImage image = null;
      boolean bEnabled = true;
      try {
        sLabel = _action.getLabel();
        sToolTip = _action.getToolTipText();
        image = _action.getImage();
        bEnabled = _action.isEnabled();
        // The result is discarded; the call only makes the wrapped action's visibility check run
        // once on this thread before the wrapper counts as loaded.
        _action.isVisible();
      } catch( Throwable th ) {
        Logger.getLogger().error( th);
      } finally {
        // The flag is set first, so queries start to delegate even after a failed read.
        _bLoaded = true;

        // An empty or null label leaves the wrapper's own label as it was.
        if( UString.isNonEmpty( sLabel ) ) {
          setLabel( sLabel );
        }
        if( UString.isNonEmpty( sToolTip ) ) {
          setToolTipText( sToolTip );
        }
        setImage( image );
        setEnabled( bEnabled );
      }
    }
  }
}
