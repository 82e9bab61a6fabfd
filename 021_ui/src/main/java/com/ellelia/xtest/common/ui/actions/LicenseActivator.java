/*
 * Decides whether a licensed feature may be used and, when needed, activates the license behind a
 * progress dialog. If an activation is already in progress elsewhere, activate() opens a
 * LicenseCheckerDialog that only checks whether the feature is active. If the feature is already
 * active, it records usage and returns true at once. Otherwise the dialog tries to activate the
 * license. The dialog's runnable runs the chosen LicenseAction asynchronously and stores the
 * result in _bLicense and its monitor in _monitorCancelled; activate() reads both after open
 * returns. Any exception shows a generic failure dialog and yields false.
 */
package com.ellelia.xtest.common.ui.actions;

import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.api.progress.IRunnableWithProgress;
import com.ellelia.xtest.common.async.AsyncBoolResult;
import com.ellelia.xtest.common.async.AsyncCallHandler;
import com.ellelia.xtest.common.async.AsyncParams;
import com.ellelia.xtest.common.async.ICallable;
import com.ellelia.xtest.common.ui.application.UUIApplication;
import com.ellelia.xtest.common.ui.dialogs.IXDialogsFactory;
import com.ellelia.xtest.common.ui.dialogs.IXMessageDialog;
import com.ellelia.xtest.services.api.license.ILicenseService;

import java.lang.reflect.InvocationTargetException;

public class LicenseActivator {
  /**
   * Supplies the feature to check and the message shown when no license is available.
   */
  private final ULicense.FeatureAndMsg        _featureMsg;
  /**
   * Passed to ULicense.updateAutoRelease each time activate returns true.
   */
  private final ILicenseService.LicenseUsageEvent _usageEvent;
  /**
   * Written by LicenseCheckerRunnableWithProgress, possibly on the asynchronous call's thread.
   * activate() reads it after the dialog, and the dialog runnable reads it to choose between the
   * no-license message and closing.
   */
  private boolean                             _bLicense = false;
  /**
   * Set by the dialog runnable to its monitor so activate can detect cancellation; activate clears
   * it before it returns normally, so a later call never sees an old cancellation.
   */
  private IProgressMonitor         _monitorCancelled = null;

  /**
   * Constructor.
   * 
   * @param featureMsg Feature and message.
   */
  public LicenseActivator( final ULicense.FeatureAndMsg featureMsg, final ILicenseService.LicenseUsageEvent usageEvent ) {
    _featureMsg = featureMsg;
    _usageEvent = usageEvent;
  }

  /**
   * Runs action after activating license.
   * 
   * @return <code>true</code> if feature is enabled and
   *         action started false otherwise.
   */
  public boolean activate() {
    try {
      // While another activation is running, only check whether the feature became active instead
      // of starting a second activation.
      if( ULicense.isActivatingInProgress() ) {
        LicenseCheckerDialog dialog = new LicenseCheckerDialog();
        dialog.open( getRunnable(dialog, new LicenseActionCheckIfActive() ) );
      } else {
        if( ULicense.checkIfLicenseIsActive( _featureMsg.getFeature() ) ) {
          ULicense.updateAutoRelease( _usageEvent );
          return true;
        } else {
          LicenseCheckerDialog dialog = new LicenseCheckerDialog();
          dialog.open( getRunnable(dialog, new LicenceActionTryActivate() ) );
        }
      }
      
      // Cancellation takes precedence: a cancelled dialog returns false even if the check
      // succeeded.
      if ( _monitorCancelled != null && _monitorCancelled.isCanceled() ) {
        _monitorCancelled = null;
        return false;
      }
      
      _monitorCancelled = null;
      // If the dialog's check did not report success, for example because it threw before setting
      // _bLicense, the license is queried once more directly.
      if( _bLicense ) {
        ULicense.updateAutoRelease( _usageEvent );
        return true;
      } else if( ULicense.checkIfLicenseIsActive( _featureMsg.getFeature() ) ) {
        ULicense.updateAutoRelease( _usageEvent );
        return true;
      } else {
        return false;
      }

    } catch( Throwable t ) {
      // Any failure in checking or in the dialog is logged, shown as a generic message dialog, and
      // reported as false.
      Logger.getLogger().error( t );

      final IXDialogsFactory dialogsFactory = UUIApplication.get().getXDialogsFactory();
      final IXMessageDialog messageDialog = dialogsFactory.createMessageDialog();
      messageDialog.setMessage( Messages.ACTION_FAILED_MESSAGE );
      messageDialog.setTitle( Messages.ACTION_FAILED_TITLE );
      messageDialog.open();

      return false;
    }
  }

  /**
   * Returns runnable for {@link LicenseCheckerDialog}.
   * It executes code that checks the license asynchronously and waits for the result or cancellation.
   * 
   * @param dialog dialog which contains the message about checking the license
   * @param action action to execute
   * @return runnable for {@link LicenseCheckerDialog}
   */
  private IRunnableWithProgress getRunnable(final LicenseCheckerDialog dialog, final LicenseAction action ) {
    IRunnableWithProgress runnable = new IRunnableWithProgress() {
      public void run( final IProgressMonitor monitor ) throws InvocationTargetException, InterruptedException {     
        // Runs the chosen LicenseAction and records its outcome in _bLicense.
        final LicenseCheckerRunnableWithProgress licenseChecker =
          new LicenseCheckerRunnableWithProgress( action );

        final IProgressMonitor finalMonitor = monitor;
        ICallable callable =
          new ICallable() {
            public Object call() throws Exception {
              return licenseChecker.tryActivateLicense( finalMonitor );
            }
          };

        // The callable is handed to AsyncCallHandler with ASYNCH parameters, so this thread can
        // poll for completion while it watches the monitor.
        AsyncCallHandler handler = new AsyncCallHandler( callable, AsyncParams.ASYNCH );
        AsyncBoolResult result = new AsyncBoolResult( handler.invoke() );

        // Published before waiting, so activate can tell after the dialog whether the user
        // cancelled.
        _monitorCancelled = monitor;
        
        // Polls in 100 ms steps until the user cancels or the check completes; a check that never
        // completes keeps polling until it is cancelled.
        while( !monitor.isCanceled() && !result.isCompleted() ) {
          result.waitForCompletion( 100 );
        }

        // On cancel the dialog closes; a completed check without a license switches the dialog to
        // the no-license message and leaves it open; in every other case it closes.
        if( monitor.isCanceled() ) {
          dialog.close();
        } else {
          if( result.isCompleted() && !_bLicense ) {
            dialog.showNoLicenseInfo( _featureMsg.getMsg() );
          } else {
            dialog.close();
          }
        }
      }
    };
  
    return runnable;
  }

  /**
   * Runnable with progress for checking license.
   */
  private class LicenseCheckerRunnableWithProgress implements IRunnableWithProgress {
    private final LicenseAction _action;

    private LicenseCheckerRunnableWithProgress( final LicenseAction action ) {
      super();
      _action = action;
    }

    public void run( final IProgressMonitor monitor ) throws InvocationTargetException, InterruptedException {
      try {
        monitor.startTask();
        // Reset first, so a run that throws leaves false rather than an earlier result.
        _bLicense = false;
        _bLicense = _action.run();
      } finally {
        monitor.endTask();
      }
    }

    /**
     * Checked exceptions from run are logged and the current _bLicense is returned; unchecked ones
     * propagate to the asynchronous caller.
     */
    public boolean tryActivateLicense(IProgressMonitor monitor) {
      try {
        run(monitor);
      }
      catch (InvocationTargetException e)
      {
        Logger.getLogger().error(e);
      }
      catch (InterruptedException e)
      {
        Logger.getLogger().error(e);
      }
      return _bLicense;
    }
  }

  /**
   * One strategy is chosen per dialog: try to activate, or only check whether the license is
   * active.
   */
  private abstract class LicenseAction {
    abstract boolean run();
  }

  private class LicenceActionTryActivate extends LicenseAction {
    boolean run() {
      return ULicense.tryActivateLicense( _featureMsg.getFeature() );
    }
  }

  private class LicenseActionCheckIfActive extends LicenseAction {
    boolean run() {
      return ULicense.checkIfLicenseIsActive( _featureMsg.getFeature() );
    }
  }
}
