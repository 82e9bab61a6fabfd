/*
 * Follows the IDE's test context and pushes each new context to the action bar and status labels.
 * It registers as a listener when constructed; installOn builds the UI once, and dispose
 * unregisters. It also acts as the synchronizer for action links. While an action runs, incoming
 * context events are not applied; only the latest one is kept and replayed when the action ends.
 * All of this state is guarded by one lock.
 */
package com.ellelia.xtest.common.ui.testassist.page.status;

import com.ellelia.xtest.common.ui.testassist.AssistantCore;
import com.ellelia.xtest.common.ui.testassist.IAssistantIDEService;
import com.ellelia.xtest.common.ui.testassist.ITestContextListener;
import com.ellelia.xtest.common.ui.testassist.model.IModelElement;
import com.ellelia.xtest.common.ui.testassist.model.ModelException;
import com.ellelia.xtest.common.ui.xeditors.IXContainer;
import com.ellelia.xtest.common.ui.xeditors.IXEditorsFactory;

/**
 * Manages current live assist state and passes the current context to its UI
 * components.
 */
public class LiveAssistManager implements ITestContextListener, IUIOperationsSynchronizer {

  public LiveAssistManager() {
    IAssistantIDEService ide = AssistantCore.getInstance().getIDEService();
    ide.addTestContextListener( this );
  }

  /**
   * Must run before any context event is applied, since updateManager uses both the status bar and
   * the actions manager created here.
   */
  public void installOn( IXContainer mainContainer, IXEditorsFactory editorsFactory_ ) {
    if( _statusBar != null ) {
      throw new IllegalStateException( "Status already installed: " + _statusBar ); //$NON-NLS-1$
    }

    _statusBar = new StatusBarComponent();

    IXContainer statusContainer = _statusBar.createControl( editorsFactory_ );
    mainContainer.add( statusContainer );

    _actionsManager = new AssistActionsManager( _statusBar.getActionBar(), editorsFactory_, this );
  }

  public void testContextChanged( final TestContextEvent contextEvent_ ) {
    // While blocking, a newer event overwrites any pending one, so only the last event is
    // replayed.
    synchronized( _lock ) {
      if( _bBlockingOperationsPerformed ) {
        _pendingContextEvent = contextEvent_;
      } else {
        doUpdateContext( contextEvent_ );
      }
    }
  }

  public void dispose() {
    AssistantCore.getInstance().getIDEService().removeTestContextListener( this );
  }

  @Override
  public void setBlockingOperationsPerformed( boolean bState_ ) {
    synchronized( _lock ) {
      // Turning blocking on twice without turning it off throws. Turning it off while not blocking
      // is allowed and simply replays nothing.
      if( bState_ && _bBlockingOperationsPerformed ) {
        throw new IllegalStateException( "No nested blocking operations allowed." ); //$NON-NLS-1$
      }

      if( bState_ ) {
        _bBlockingOperationsPerformed = true;
        Logger.getLogger().info( "Entering blocking ops mode in assist manager." ); //$NON-NLS-1$
      } else {
        Logger.getLogger().info( //
          "Leaving blocking ops mode in assist manager, pending context: " + _pendingContextEvent ); //$NON-NLS-1$
        // The pending event is taken and the flag cleared before the replay, so the replay runs in
        // normal mode and the pending slot is empty for new events. The replay itself runs while
        // holding the lock.
        TestContextEvent pendingContextEvent = _pendingContextEvent;
        _pendingContextEvent = null;
        _bBlockingOperationsPerformed = false;

        if( pendingContextEvent != null ) {
          doUpdateContext( pendingContextEvent );
        }
      }
    }
  }

  private void doUpdateContext( ITestContextListener.TestContextEvent contextEvent_ ) {
    IModelElement element = contextEvent_._element;

    // An equal non-null element is skipped, but a null element always rebuilds, so repeated empty
    // selections each refresh the UI.
    if( _currentContext != null && element != null && element.equals( _currentContext.getCurrentElement() ) ) {
      return;
    }

    try {
      updateManager( element );
    } catch( ModelException exc_ ) {
      // A ModelException comes from updating the labels, so the new context and the action links
      // are already in place when it is logged.
      Logger.getLogger().error( exc_ );
    }
  }

  private void updateManager( IModelElement element_ ) throws ModelException {
    // The order is context first, then action links, then labels; both UI steps read the context
    // just built.
    _currentContext = new LiveAssistContext( element_ );
    _actionsManager.updateActions( _currentContext );
    _statusBar.updateLabels( _currentContext );
  }

  private final Object _lock = new Object();
  private Boolean _bBlockingOperationsPerformed = Boolean.FALSE;
  private ITestContextListener.TestContextEvent _pendingContextEvent = null;

  private StatusBarComponent _statusBar = null;
  private AssistActionsManager _actionsManager = null;

  private LiveAssistContext _currentContext = null;
}
