/*
 * Tracks telemetry configuration and trial-license state in static fields, and forwards usage
 * events to the ITelemetryReporter service found through a service context.
 * getTelemetryConfiguration loads the configuration lazily, once, under _LOCK. For a multi-tool
 * configuration it also seeds a per-controller trial map. getTrialStatus and updateIsTrial read
 * and write either that map or the single _isTrial flag, depending on the configuration type. When
 * an update changes the combined trial status, every registered ITelemetryListener is told the new
 * value. reset drops the loaded state and the listeners, so the next configuration access starts
 * over.
 */
package com.ellelia.xtest.common.telemetry;

import com.ellelia.xtest.common.UObject;
import com.ellelia.xtest.common.api.telemetry.IMultiToolTelemetryConfiguration;
import com.ellelia.xtest.common.api.telemetry.ITelemetryConfiguration;
import com.ellelia.xtest.common.api.telemetry.ITelemetryReporter;
import com.ellelia.xtest.common.api.telemetry.TelemetryEvent;
import com.ellelia.xtest.common.crypto.CryptUtil;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class UTelemetry {

  /**
   * Guards lazy configuration loading and trial updates. updateIsTrial holds it while
   * getTelemetryConfiguration locks it again, which works because Java monitors are reentrant.
   */
  private static final Object _LOCK = new Object();

  /**
   * Controller ids for which the telemetry dialog is shown at start.
   */
  private static final List<String> _showDialogAtStartControllerIds = new ArrayList<>();

  /**
   * Controller ids of tools for which the telemetry dialog is always delayed.
   */
  private static List<String> _trialControllerIds = new ArrayList<>(Arrays.asList("jtest", "selenic"));


  /**
   * Set before the services are loaded, so loading runs at most once until reset, even if it fails
   * partway.
   */
  private static boolean _isInitialized;
  @SuppressWarnings("synthetic-access")
  private static Map<String, Boolean> _controllerIdIsTrial;
  private static ITelemetryConfiguration _configuration;
  /**
   * Trial state used when the configuration is not multi-tool; null until updateIsTrial sets it.
   */
  private static Boolean _isTrial;
  private static final List<ITelemetryListener> _listeners = new ArrayList<>();

  /**
   * Only the flag and the listeners are touched here. The old configuration and trial values stay
   * until the next getTelemetryConfiguration call clears and reloads them.
   */
  public static void reset() {
    _isInitialized = false;
    _listeners.clear();
  }

  public static void reportEvent( final String name, final IParasoftServiceContext context ) {
    reportEvent(new TelemetryEvent(name), context);
  }

  public static ITelemetryConfiguration getTelemetryConfiguration() {
    // Double-checked: the outer test skips the lock once loading is done, and the inner test stops
    // a thread that waited on the lock from loading a second time.
    if( !_isInitialized ) {
      synchronized( _LOCK ) {
        if( !_isInitialized ) {
          _isInitialized = true;
          // Clearing the trial fields here means any trial states reported before a reset are
          // lost.
          _configuration = null;
          _controllerIdIsTrial = null;
          _isTrial = null;
          List<ITelemetryConfiguration> configs = ServiceUtil
              .getServices( ITelemetryConfiguration.class );
          Logger.getLogger().info( "Number of telemetry configurations: " + configs.size() );
          // With zero or several registered configurations none is chosen, so _configuration stays
          // null and trial state falls back to the single _isTrial flag.
          if( configs.size() == 1 ) {
            _configuration = configs.get( 0 );
          }
          if( _configuration instanceof IMultiToolTelemetryConfiguration ) {
            _controllerIdIsTrial = new HashMap<>();
            ((IMultiToolTelemetryConfiguration)_configuration).getControllerIds()
                .forEach( id -> {
                  _controllerIdIsTrial.put( id, null );
                } );
          }
        }
      }
    }
    return _configuration;
  }

  public static void reportEvent( TelemetryEvent event, final IParasoftServiceContext context ) {
    Logger.getLogger().debug( "Telemetry event: " + event.getName() );

    // The reporter is looked up anew on each call. Without one, the event is only logged as a
    // warning and is dropped.
    ITelemetryReporter telemetryReporter = ServiceUtil.getService( ITelemetryReporter.class, context );
    if( telemetryReporter != null ) {
      telemetryReporter.reportEvent( event );
    } else {
      Logger.getLogger().warn( "Missing ITelemetryReporter service" );
    }
  }

  public static void reportPreferencesOpenPressedEvent( final IParasoftServiceContext context ) {
    reportEvent( "xtest.preferences.open.pressed", context );
  }

  public static void reportViewShowPressedEvent( final IParasoftServiceContext context,
      final String viewId ) {
    TelemetryEvent event = new TelemetryEvent( "xtest.view.show.pressed" );
    event.addProperty( "xtest.view.show.name", viewId );
    reportEvent( event, context );
  }

  public static void reportReportDtpPublishDataEvent( final IParasoftServiceContext context,
      ITelemetryConstants.ReportType reportType ) {
    TelemetryEvent event = new TelemetryEvent( "xtest.report.dtp.publish.data" );
    // The property value is the typeName field of the given report type, so reportType must not be
    // null.
    event.addProperty( "xtest.report.type", reportType.typeName );
    UTelemetry.reportEvent( event, context );
  }

  public static void initialize( final IParasoftServiceContext context ) {
    // The returned reporter is discarded, so the only effect is whatever the service lookup itself
    // does.
    ServiceUtil.getService( ITelemetryReporter.class, context );
  }

  public static boolean isEnabled( final IParasoftServiceContext context ) {
    ITelemetryReporter telemetryReporter = ServiceUtil.getService( ITelemetryReporter.class, context );
    if( telemetryReporter != null ) {
      return telemetryReporter.isEnabled();
    }
    // Without a reporter, telemetry counts as disabled.
    return false;
  }

  public static void updateIsTrial( String controllerId, boolean isTrial ) {
    synchronized( _LOCK ) {

      // The status is read before and after the change so listeners hear only of real transitions.
      // For example, from null, setting jtest to false gives false and notifies listeners; then
      // setting selenic to false still gives false and notifies nobody.
      Boolean currentTrialStatus = getTrialStatus();
      Boolean updatedTrialStatus = updateTrialState( controllerId, isTrial );
      if( !UObject.equals( currentTrialStatus, updatedTrialStatus ) ) {
        trialStatusChanged( updatedTrialStatus );
      }
    }
  }

  private static Boolean updateTrialState( String controllerId, boolean isTrial ) {
    if( getTelemetryConfiguration() instanceof IMultiToolTelemetryConfiguration ) {
      // An id the configuration did not list is rejected with a warning, leaving the combined
      // status unchanged.
      if( _controllerIdIsTrial.containsKey( controllerId ) ) {
        _controllerIdIsTrial.put( controllerId, isTrial );
      } else {
        Logger.getLogger()
            .warn( controllerId + " controller id is not defined by current telemetry configuration" );
      }
    } else {
      _isTrial = isTrial;
    }
    return getTrialStatus();
  }

  private static void trialStatusChanged( Boolean isTrial ) {
    // Iterates over a copy, so a listener may add or remove listeners during the callback without
    // a ConcurrentModificationException.
    new ArrayList<>( _listeners ).forEach( listener -> {
      listener.isEnabledByTrialLicenseChanged( isTrial );
    } );
  }

  public static boolean isTrialLicenseActive() {
    Boolean isTrialActive = getTrialStatus();
    // An unknown (null) status counts as no active trial.
    if( isTrialActive == null ) {
      return false;
    }

    return isTrialActive;
  }

  @SuppressWarnings("synthetic-access")
  public static Boolean getTrialStatus() {
    if( getTelemetryConfiguration() instanceof IMultiToolTelemetryConfiguration ) {
      // Any true wins over false, and only an all-null map gives null. So {jtest=false,
      // selenic=true} yields true, and {jtest=false, selenic=null} yields false.
      if( _controllerIdIsTrial.values().contains( true ) ) {
        return true;
      } else if( _controllerIdIsTrial.values().contains( false ) ) {
        return false;
      } else {
        return null;
      }
    } else {
      return _isTrial;
    }
  }

  public static boolean canBeEnabled( final IParasoftServiceContext context ) {
    ITelemetryReporter telemetryReporter = ServiceUtil.getService( ITelemetryReporter.class, context );
    if( telemetryReporter != null ) {
      return telemetryReporter.canBeEnabled();
    }
    return false;
  }

  public static void setTelemetryProperties( final IParasoftServiceContext context,
      final Properties prefs ) {
    ITelemetryReporter telemetryReporterInterface = ServiceUtil.getService( ITelemetryReporter.class,
        context );
    // Only the concrete TelemetryReporter supplies user, session and company data; with any other
    // reporter, or none, prefs is left untouched.
    if( telemetryReporterInterface instanceof TelemetryReporter ) {
      TelemetryReporter telemetryReporter = (TelemetryReporter)telemetryReporterInterface;
      boolean isTelemetryEnabled = telemetryReporter.isEnabled();
      prefs.setProperty( "usage.reporting.enabled",
          String.valueOf( isTelemetryEnabled ) );
      // Identifiers are written only while telemetry is enabled; when it is disabled, only the
      // enabled flag is set, to "false".
      if( isTelemetryEnabled ) {
        prefs.setProperty( "usage.reporting.user.id", telemetryReporter.getUserId() );
        prefs.setProperty( "usage.reporting.session.id", telemetryReporter.getSessionId() );
        String companyName = telemetryReporter.getCompanyName();
        // The company name is stored only after passing through CryptUtil.encryptPassword, and is
        // skipped when null.
        if( companyName != null ) {
          prefs.setProperty( "usage.reporting.company.id", CryptUtil
              .encryptPassword( companyName ) );
        }
      }
    }
  }

  public static void addListener( ITelemetryListener listener ) {
    _listeners.add( listener );
  }

  public static void removeListener( ITelemetryListener listener ) {
    _listeners.remove( listener );
  }

  public static boolean delayTelemetryDialog( String controllerId ) {
    // Returns false only for an id that is missing from the trial list and present in the
    // show-at-start list. So "jtest" and "selenic" get true whatever the other list holds.
    if( !_trialControllerIds.contains( controllerId ) && _showDialogAtStartControllerIds.contains( controllerId ) ) {
      return false;
    }
    return true;
  }
}
