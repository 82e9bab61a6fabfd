/*
 * A modal dialog page that shows a checking-license message while a runnable runs in the
 * background. open() creates the dialog on the UI thread, starts a separate thread that runs the
 * runnable through the dialog's progress support, and then opens the dialog. Calls from other
 * threads go through runUIOperation, which posts them to the UI thread and skips them once the
 * page is disposed. When the check ends, the caller either closes the dialog or calls
 * showNoLicenseInfo, which swaps the message label and enables OK. Pressing OK then closes the
 * dialog and opens the license preference page, but only if close has not run yet.
 */
package com.ellelia.xtest.common.ui.actions;

import com.ellelia.xtest.common.SafeRunnable;
import com.ellelia.xtest.common.api.progress.IRunnableWithProgress;
import com.ellelia.xtest.common.application.UApplication;
import com.ellelia.xtest.common.ui.application.UIServiceContext;
import com.ellelia.xtest.common.ui.application.UUIApplication;
import com.ellelia.xtest.common.ui.dialogs.IDialogUI;
import com.ellelia.xtest.common.ui.dialogs.IDialogUIWithProgress;
import com.ellelia.xtest.common.ui.dialogs.XDialogPage;
import com.ellelia.xtest.common.ui.xeditors.IXContainer;
import com.ellelia.xtest.common.ui.xeditors.IXEditorsFactory;
import com.ellelia.xtest.common.ui.xeditors.IXLabel;
import com.ellelia.xtest.preference.api.IParasoftPreferenceStore;

public class LicenseCheckerDialog extends XDialogPage {
  /**
   * A small UI callback that runUIOperation runs on the UI thread.
   */
  private static interface IUIOperation {
    public void run();
  }
  
  /**
   * Default size used by the no-argument constructor: 500 wide and 150 high.
   */
  private static final int _DEFULT_HEIGHT = 150;
  private static final int _DEFAULT_WIDTH = 500;
  /**
   * The first message shown; showNoLicenseInfo removes it from _labelsContainer.
   */
  private IXLabel          _initialMessageLabel = null;
  
  /**
   * Labels are added and removed dynamically in the container to display different label in one dialog.
   */
  IXContainer       _labelsContainer = null;
  /**
   * Set by close(); okIsPressed opens the preference page only while it is still false.
   */
  private boolean          _bCanceled = false;
  
  /**
   * Constructor.
   */
  public LicenseCheckerDialog( IParasoftPreferenceStore preferenceStore, IDialogUIWithProgress preferenceDialog, IXEditorsFactory fieldEditorsFactory, int width, int height ) {
    // Makes the dialog modal, with OK disabled until showNoLicenseInfo enables it, the
    // checking-license title and the given size.
    super( preferenceStore, preferenceDialog, fieldEditorsFactory );
    preferenceDialog.setModal( true );
    preferenceDialog.setOkButtonEnable( false );
    preferenceDialog.setTitle( Messages.TITLE_CHECKING_LICENSE );
    preferenceDialog.setInitialSize( width, height );
  }

  public LicenseCheckerDialog(  ) {
    // Builds the dialog from application services: a temporary preference store, a new progress
    // dialog UI and the editors factory.
    this( UApplication.get().getPreferenceStoreFactory().getTempPreferenceStore( UIServiceContext.get() ),
          UUIApplication.get().getPreferenceUIFactory().createDialogUIWithProgress(),
          UUIApplication.get().getXEditorsFactory(), _DEFAULT_WIDTH, _DEFULT_HEIGHT );
  }

  /**
   * @see com.ellelia.xtest.common.ui.preferences.XPage#addAllControls()
   */
  @Override
  public void addAllControls() {
    // The label sits inside a container so that showNoLicenseInfo can later replace it in place.
    _initialMessageLabel = _xEditorsFactory.createLabel( "message-label1-id", Messages.CHECKING_LICENSE );
    _initialMessageLabel.setWrap( true );
    _initialMessageLabel.setGrabHorizontalSpace( true );
    _initialMessageLabel.setGrabVerticalSpace( true );
    _labelsContainer = _xEditorsFactory.createContainer( "message-label_container-id", null );
    _labelsContainer.add( _initialMessageLabel );
    _labelsContainer.setGrabHorizontalSpace( true );
    _labelsContainer.setGrabVerticalSpace( true );
    addControl( _labelsContainer );
  }
  
  public IDialogUIWithProgress geDialogUIWithProgress() {
    return (IDialogUIWithProgress)getDialogUI();
  }
  
  /**
   * Close dialog asynchronously
   */
  public void close() {
    // The flag is set before the asynchronous dispose, so okIsPressed sees the closed state at
    // once.
    _bCanceled = true;
    
    // Asynchronous; the dispose is skipped if the page is already disposed.
    runUIOperation( false, new IUIOperation() {
      public void run() {
        getDialogUI().dispose();
      }
    } );
  }
  
  /**
   * @see com.ellelia.xtest.common.ui.preferences.XPage#okIsPressed()
   */
  public void okIsPressed() {
    // Only on a dialog that is still open: runs synchronously on the UI thread, closes the dialog
    // and then opens the license preference page.
    if ( !_bCanceled ) {
      UUIApplication.get().runInUIThread( true, new SafeRunnable() {
        public void runImpl() {
          close();
          UUIApplication.get().openPreferences( "com.ellelia.xtest.common.LicensePreferencePage", null );
          
        }
      } );
    }
    super.okIsPressed();
  }

  /**
   * Show dialog informing about no license
   * 
   * @param dialogMsg Message informing that no license is necessary
   */
  public void showNoLicenseInfo( final String dialogMsg ) {
    // Lets the user press OK to go to the license preferences.
    setOkButtonEnable( true );
    
    runUIOperation( false, new IUIOperation() {
      public void run() {
        // The begin and end calls bracket the label swap; end runs in finally even if creating the
        // new label fails.
        _labelsContainer.beginUIOperations();
        try {
          _labelsContainer.remove( _initialMessageLabel );
          final IXLabel messageLabel =
            _xEditorsFactory.createLabel( "message-label2-id", dialogMsg );
          messageLabel.setWrap( true );
          messageLabel.setGrabHorizontalSpace( true );
          messageLabel.setGrabVerticalSpace( true );
          _labelsContainer.add( messageLabel );
        } finally {
          _labelsContainer.endUIOperations();
        }
      }
    } );
  }

  public void setOkButtonEnable( final boolean bEnable ) {
    runUIOperation( false, new IUIOperation() {
      public void run() {
        IDialogUI dialogUI = LicenseCheckerDialog.this.getDialogUI();
        // The dialog may have been disposed between posting this operation and running it.
        if ( !dialogUI.isDisposed() ) {
          dialogUI.setOkButtonEnable( bEnable );
        }
      }
    } );
  }
  
  /**
   * Run operation in UI thread and ignore exceptions like UI dispose issues.
   * 
   * @param bSync <code>true</code> if operation should be run synchronously
   *   otherwise <code>false</code> 
   * @param uiOperation UI operation
   */
  private void runUIOperation( final boolean bSync, final IUIOperation uiOperation ) {
    // With bSync true the caller waits for the UI thread; with false the operation is posted and
    // the call returns at once.
    UUIApplication.get().runInUIThread( bSync, new Runnable() {
      public void run() {
        try {
          // check if page (shell) is alive
          if ( !_pageUI.isDisposed() ) {
            uiOperation.run();
          }
        } catch ( Throwable th ) {
          // ignore UI exceptions, but log them
          Logger.getLogger().warn( th );
        }
      }
    } );
  }
  
  /**
   * Opens dialog.
   * 
   * @param runnable runnable to execute inside a dialog.
   */
  public void open( final IRunnableWithProgress runnable ) {
    // OK stays disabled during the check.
    setOkButtonEnable( false );
    
    final IDialogUIWithProgress preferenceDialog = (IDialogUIWithProgress)getDialogUI();
    
    // Runs synchronously on the UI thread, so open returns only after this block, including
    // preferenceDialog.open(), has returned.
    runUIOperation( true, new IUIOperation() {
      public void run() {
        // The dialog is created before the thread starts, so the runnable has a dialog to report
        // progress to.
        preferenceDialog.create();
        
        // The runnable runs on its own thread, leaving the UI thread free to open and drive the
        // dialog; its exceptions are only logged as warnings.
        Thread t = new Thread( new Runnable() {
          public void run() {
            try {
              preferenceDialog.run( runnable );
            } catch ( Throwable e ) {
              Logger.getLogger().warn( e );
            }
          }
        } );
        t.start();
  
        preferenceDialog.open();
      }
    } );
  }
}
