package com.ellelia.xtest.common.ui.actions;

import com.ellelia.xtest.common.async.AsyncBoolResult;
import com.ellelia.xtest.common.async.AsyncCallHandler;
import com.ellelia.xtest.common.async.AsyncParams;
import com.ellelia.xtest.common.async.ICallable;
import com.ellelia.xtest.common.ui.application.UIServiceContext;
import com.ellelia.xtest.common.ui.application.UUIApplication;
import com.ellelia.xtest.common.ui.dialogs.IXMessageDialog;
import com.ellelia.xtest.lic.client.LicenseModule;
import com.ellelia.xtest.lic.client.LicenseModulesUtil;
import com.ellelia.xtest.services.api.ServiceUtil;
import com.ellelia.xtest.services.api.license.ILicenseService;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * License checks of the user interface: whether a feature is licensed, activation of the license
 * modules (through the license service of the user interface context) and auto release.
 */
public final class ULicense {

  /** Modules whose license is configured (activated). */
  public static final Predicate<LicenseModule> CONFIGURED_MODULES = module -> module.isLicenseConfigured();

  /** Modules whose license is not configured yet. */
  public static final Predicate<LicenseModule> NOT_CONFIGURED_MODULES = module -> !module.isLicenseConfigured();

  /**
   * Volatile because it is written by the thread running the activation and read from other
   * threads.
   */
  private static volatile boolean _bActivatingInProgress = false;

  private ULicense() {
  }

  /**
   * A licensed feature and the message shown when it is not licensed.
   */
  public static final class FeatureAndMsg {

    private final String _sFeature;

    private final String _sMessage;

    public FeatureAndMsg( String sFeature, String sMessage ) {
      _sFeature = sFeature;
      _sMessage = sMessage;
    }

    public String getFeature() {
      return _sFeature;
    }

    public String getMsg() {
      return _sMessage;
    }
  }

  /**
   * @return <code>true</code> while licenses are being activated
   */
  public static boolean isActivatingInProgress() {
    return _bActivatingInProgress;
  }

  /**
   * @return <code>true</code> if the license service enables the feature
   */
  public static boolean checkIfLicenseIsActive( String sFeature ) {
    ILicenseService service = getLicenseService();
    // False when there is no license service.
    return service != null && service.isEnabled( sFeature );
  }

  /**
   * Activates the licenses not configured yet (waiting for the result) unless the feature is
   * already enabled.
   * @return <code>true</code> if the feature is enabled afterwards
   */
  public static boolean tryActivateLicense( String sFeature ) {
    if( checkIfLicenseIsActive( sFeature ) ) {
      return true;
    }
    List<LicenseModule> modules = filterModules( getAllModules(), NOT_CONFIGURED_MODULES );
    if( !modules.isEmpty() ) {
      // Runs synchronously, so the check below sees the activation's outcome. Disabled modules are
      // enabled first.
      activateLicenses( modules, true, AsyncParams.<Boolean>defaultSynch() );
    }
    // Checked again rather than relying on the activation result. The feature may stay off even
    // when every activation succeeds.
    return checkIfLicenseIsActive( sFeature );
  }

  /**
   * Like {@link #tryActivateLicense(String)}; tells the user when the feature stays unlicensed.
   */
  public static boolean tryActivateLicenseAndNotify( String sFeature ) {
    if( tryActivateLicense( sFeature ) ) {
      return true;
    }
    IXMessageDialog dialog = UUIApplication.get().getXDialogsFactory().createMessageDialog();
    dialog.setTitle( Messages.TITLE_CHECKING_LICENSE );
    dialog.setMessage( Messages.LICENSE_NOT_ACTIVE_MESSAGE );
    dialog.open();
    return false;
  }

  /**
   * Tells the license service about a use of the licensed features (postpones or suspends the
   * automatic release of the license).
   */
  public static void updateAutoRelease( ILicenseService.LicenseUsageEvent event ) {
    ILicenseService service = getLicenseService();
    if( service != null ) {
      service.notifyUsage( event );
    }
  }

  /**
   * @return the license modules of the user interface context, waiting for them
   */
  public static LicenseModule[] getAllModules() {
    LicenseModule[] aModules = LicenseModulesUtil.getModules( UIServiceContext.get() );
    // Never null, so callers can loop without a check.
    return aModules != null ? aModules : new LicenseModule[0];
  }

  /**
   * Gets the license modules as the parameters say (e.g. asynchronously, with a callback).
   */
  public static LicenseModulesUtil.GetModulesResult getAllModules( AsyncParams<LicenseModule[]> params ) {
    return LicenseModulesUtil.getModules( params, UIServiceContext.get() );
  }

  /**
   * @return the modules the filter accepts, in their order
   */
  public static List<LicenseModule> filterModules( LicenseModule[] aModules, Predicate<LicenseModule> filter ) {
    List<LicenseModule> result = new ArrayList<LicenseModule>();
    if( aModules != null ) {
      for( LicenseModule module : aModules ) {
        if( filter.test( module ) ) {
          result.add( module );
        }
      }
    }
    return result;
  }

  /**
   * Activates the licenses of the modules one after another, as the parameters say.
   * @param modules modules to activate
   * @param bEnable <code>true</code> to enable disabled modules first
   * @param asyncParams how to run; the result is <code>true</code> if every activation succeeded
   */
  public static AsyncBoolResult activateLicenses( final List<LicenseModule> modules, final boolean bEnable,
                                                  AsyncParams<Boolean> asyncParams ) {
    ICallable<Boolean> callable = new ICallable<Boolean>() {
      @Override
      public Boolean call() throws Exception {
        // True only while the loop runs. The finally block clears it even when a module throws.
        _bActivatingInProgress = true;
        try {
          boolean bAll = true;
          for( LicenseModule module : modules ) {
            if( bEnable && !module.isModuleEnabled() ) {
              module.setModuleEnabled( true );
            }
            // Each module waits for its own activation. Modules therefore go one after another,
            // even when the whole call runs asynchronously.
            AsyncBoolResult result = module.activateLicenseNoEnable( AsyncParams.<Boolean>defaultSynch() );
            // A null result counts as failure. The loop goes on after a failure, so every module
            // is still tried.
            bAll &= result != null && result.booleanValue();
          }
          return Boolean.valueOf( bAll );
        } finally {
          _bActivatingInProgress = false;
        }
      }
    };
    AsyncCallHandler<Boolean> handler = new AsyncCallHandler<Boolean>( callable, asyncParams );
    return new AsyncBoolResult( handler.invoke() );
  }

  private static ILicenseService getLicenseService() {
    return ServiceUtil.getLicenseService( UIServiceContext.get() );
  }
}
