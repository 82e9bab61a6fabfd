/*
 * Bundle activator that builds a controller from framework properties when the bundle starts, then
 * runs it on its own thread once a fixed set of services is registered. start() creates the
 * controller and registers a one-shot bundle listener. Once this bundle is ACTIVE, that listener
 * arms an EnvironmentReadyChecker with a 20-second timer and subscribes it to service events. Each
 * service event queues a recheck 200 ms later, and the first check that finds every required
 * service, or the forced timed check, starts the controller thread and cancels the timer. When the
 * controller notifies its observers, the whole framework is stopped, and stop() waits for the
 * controller thread to end.
 */
package com.ellelia.jtest.controller.internal.osgi;

import com.ellelia.jtest.common.basic.constants.EArgToProperty;
import com.ellelia.jtest.controller.Controller;
import com.ellelia.jtest.controller.ServerModeController;
import com.ellelia.jtest.controller.SocketReader;
import com.ellelia.jtest.controller.api.analyzers.ICodingStandardsValidatorService;
import com.ellelia.jtest.controller.api.configuration.IConfigurationService;
import com.ellelia.jtest.controller.api.context.IContextService;
import com.ellelia.xtest.common.api.ISystemService;
import com.ellelia.xtest.common.api.console.IConsoleService;
import com.ellelia.xtest.common.api.variables.IDynamicVariableProvider;
import com.ellelia.xtest.configuration.api.ITestConfigurationsService;
import com.ellelia.xtest.results.api.IResultPostProcessorService;
import com.ellelia.xtest.results.api.IResultReporterService;
import com.ellelia.xtest.services.api.IServiceRef;
import com.ellelia.xtest.services.api.ServiceUtil;
import com.ellelia.xtest.services.api.diagnostics.IProfilerStatisticsService;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleListener;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;

/**
 * Bundle activator which creates the controller and starts it once the required
 * services are available.
 */
public class ControllerActivator implements BundleActivator
{
  /**
   * Static, set on start and cleared on stop; the listeners and the checker read it when their
   * callbacks run.
   */
  private static BundleContext _context = null;

  private /* */ BundleListener        _bundleListener         = null;
  /**
   * Non-null once start() has run; a second start() on the same instance while a controller exists
   * only logs a warning and returns.
   */
  private /* */ Controller            _controller             = null;
  /**
   * Created at most once per controller by startControllerThread(); guarded by this activator's
   * monitor together with _controller.
   */
  private /* */ Thread                _controllerThread       = null;
  private /* */ EnvironmentReadyChecker _environmentReadyChecker = null;

  /**
   * Static, so getVersion() needs no activator instance; null until the first start().
   */
  private static String _sVersion = null;

  /**
   * {@inheritDoc}
   */
  public void start( BundleContext context) throws Exception
  {
    // Stored before the duplicate check, so even a skipped start replaces the shared context.
    _context = context;
    
    if( _controller != null)
    {
      Logger.getLogger()
            .warn( "Controler already created! Skipping..." );
      return;
    }

    // Save version of the plugin, in case we can't read it later
    _sVersion = context.getBundle().getVersion().toString();

    // Only framework properties named by EArgToProperty are passed to the controller as arguments.
    Properties argsProperties = createArgProperties( _context );
    _controller = createController( argsProperties );

    // The controller signals completion through its observers; any notification, whatever its
    // argument, shuts down the framework.
    _controller.addObserver( new Observer()
    {
      // Captured at construction so the observer keeps its context after stop() clears the static
      // _context.
      private final BundleContext _controllerContext = _context;
      
      {
        if( _controllerContext == null )
          Logger.getLogger().error( "Controller observer do not have bundle context" );
      }

      public void update( Observable o, Object arg )
      {
        try
        {
          Logger.getLogger().info( "Stopping framework" );
          // Bundle id 0 is the OSGi system bundle; stopping it stops the whole framework, and with
          // it this bundle.
          Bundle systemBundle = _controllerContext.getBundle( 0L );

          systemBundle.stop();
        }
        catch( Exception e )
        {
          Logger.getLogger().error( "Exception thrown during stopping framework", e );
          // If the framework cannot be stopped, the JVM is ended directly with exit status 135.
          System.exit( 135 );
        }
      }
    } );

    // start checking the environment once this bundle is started
    _bundleListener = new BundleListener()
    {
      // Reacts only to this bundle's STARTED event; events for other bundles are ignored and the
      // listener stays registered.
      public void bundleChanged( BundleEvent event )
      {
        if( event.getBundle() == _context.getBundle() && event.getType() == BundleEvent.STARTED )
        {
          // Start watching for service registration.
          if( event.getBundle().getState() == Bundle.ACTIVE )
          {
            try
            {
              // The checker is armed before it is subscribed, so the forced timed check is queued
              // even if no service event ever arrives.
              _environmentReadyChecker = new EnvironmentReadyChecker();
              _environmentReadyChecker.startChecking( DELAY_WAIT_TO_START_CONTROLLER );

              // Every service event in the framework, not only those for the required types,
              // triggers a recheck.
              _context.addServiceListener( _environmentReadyChecker );
            }
            catch( Exception e )
            {
              Logger.getLogger().error( e );
            }
          }
          // do not listen for next events
          _context.removeBundleListener( _bundleListener );
          // Cleared so the listener acts at most once; it is removed even when the bundle was no
          // longer ACTIVE, in which case no checker is started.
          _bundleListener = null;
        }
      }
    };
    context.addBundleListener( _bundleListener );
  }

  public static Controller createController( Properties argsProperties )
  {
    // The server-mode variant is chosen when SocketReader reports waiting mode; both get the same
    // argument properties.
    Controller controller = SocketReader.isWaitingModeOn() ? new ServerModeController( argsProperties ) : new Controller( argsProperties );
    
    return controller;
  }

  public void stop( BundleContext context ) throws Exception
  {
    // Cleared before waiting for the controller, so the shared context is already gone while the
    // join blocks.
    _context = null;
    
    synchronized( this )
    {
      if( _controllerThread != null )
      {
        // Blocks the framework's stop call until the controller's run method returns; there is no
        // timeout.
        _controllerThread.join();
        _controllerThread = null;
      }
      _controller = null;
    }
    Logger.getLogger().debug( "Controller stopped." );
  }

  private void startControllerThread()
  {
    synchronized( this )
    {
      // Both checks make the call idempotent: no thread without a controller, and never a second
      // thread for the same controller.
      if( _controller != null && _controllerThread == null )
      {
        final long threadId = Thread.currentThread().getId();
        Logger.getLogger().debug( "Controller starting... (activator thread id: " + threadId + ")" );
        _controllerThread = new Thread( _controller );
        _controllerThread.start();
        Logger.getLogger().debug( "Controller started." );
      }
    }
  }

  /**
   * Gets the version of this bundle. This method might return null
   * if the version has not been obtained yet.
   * 
   * @return The version of the bundle if it was read, null otherwise
   */
  public static String getVersion()
  {
    return _sVersion;
  }

  /**
   * Keys whose framework property is unset are left out rather than stored empty, so absent
   * arguments stay absent.
   */
  private static Properties createArgProperties( BundleContext context )
  {
    Properties argProperties = new Properties();
    for ( EArgToProperty argToProperty : EArgToProperty.values() )
    {
      String argPropertyKey = argToProperty.getPropertyKey();
      String argPropertyVal = context.getProperty( argToProperty.getPropertyKey() );
      if(argPropertyVal != null)
      {
        argProperties.setProperty( argPropertyKey, argPropertyVal );
      }
    }

    return argProperties;
  }

  /**
   * Milliseconds; after this delay the controller is started even if required services are still
   * missing.
   */
  private static final long DELAY_WAIT_TO_START_CONTROLLER = 20000;
  /**
   * Checks if all required services are available before starting actual controller
   */
  private class EnvironmentReadyChecker implements ServiceListener
  {
    private Timer                         _timer            = null;
    /**
     * Once true, scheduled checks do nothing and no new ones are queued.
     */
    private boolean                       _bFinished        = false;
    /**
     * Maps each required service type to implementation class names that must also be seen; a null
     * set means any one registered service of that type is enough. Entries are removed as they are
     * satisfied, so an empty map means ready.
     */
    private final Map<Class, Set<String>> _hsMissingServices;
    /**
     * Keyed by bundle symbolic name, holding the last logged state so that repeated status prints
     * show only changes.
     */
    private final Map<String, Integer>    _hBundleState;      // cached state for logging changes only

    public EnvironmentReadyChecker()
    {
      _hsMissingServices = new HashMap<Class, Set<String>>();
      _hBundleState = new HashMap<String, Integer>();
      _hsMissingServices.put( IConfigurationService.class, null );
      _hsMissingServices.put( IContextService.class, null );
      _hsMissingServices.put( ICodingStandardsValidatorService.class, null );
      _hsMissingServices.put( IResultPostProcessorService.class, null );
      _hsMissingServices.put( IResultReporterService.Factory.class, null );
      _hsMissingServices.put( ITestConfigurationsService.Factory.class, null );
      _hsMissingServices.put( IProfilerStatisticsService.class, null );
      _hsMissingServices.put( IConsoleService.Factory.class, null );
      _hsMissingServices.put( ISystemService.Factory.class, null );
      Set<String> hsMissingServiceClassNames = new HashSet<String>();
      hsMissingServiceClassNames.add( "com.ellelia.jtest.common.variables.WorkspaceVariableProvider" );
      hsMissingServiceClassNames.add( "com.ellelia.jtest.common.variables.JsonVariableProvider" );
      hsMissingServiceClassNames.add( "com.ellelia.jtest.common.variables.ConfigurationVariableProvider" );
      // The dynamic variable provider type is satisfied only once services of all three listed
      // implementation classes have been seen, possibly across several checks.
      _hsMissingServices.put( IDynamicVariableProvider.class, hsMissingServiceClassNames );

      // One timer thread runs all queued checks in order.
      _timer = new Timer();
    }

    public synchronized void finish()
    {
      _bFinished = true;
      // Cancelling discards checks still queued, such as the forced one when readiness came
      // earlier.
      _timer.cancel();
    }

    /**
     * Check if required services are ready for launch.
     * 
     * @param bLogState does current state should be logged
     */
    @SuppressWarnings("unchecked")
    public synchronized boolean isReady( boolean bLogState )
    {
      // Without a services provider nothing can be looked up, so bundle states changed since the
      // last print are logged and the check fails.
      if( ServiceUtil.getServicesProvider() == null )
      {
        if( bLogState )
        {
          Logger.getLogger().debug( "ServiceUtil not initialized yet!" );
        }
        printReadyStatus( true );
        return false;
      }

      try
      {
        Iterator<Class> it = _hsMissingServices.keySet().iterator();
        while( it.hasNext() )
        {
          Class serviceClass = it.next();
          // Looks up every registered service of the type, with no filter.
          List<IServiceRef<Object>> cServiceReferences = ServiceUtil.getServiceReferences( serviceClass, null );

          boolean bRemoved = false;
          // A type with no registered service stays missing and is logged when bLogState is set.
          if( cServiceReferences.size() > 0 )
          {
            Set<String> hsServiceClassName = _hsMissingServices.get( serviceClass );
            if( hsServiceClassName != null && hsServiceClassName.size() > 0 )
            {
              for( IServiceRef<Object> ref : cServiceReferences )
              {
                Object service = ref.getService();
                if( service != null )
                {
                  String sClassName = service.getClass().getName();
                  // Seen class names are removed for good, so providers found in earlier checks
                  // need not still be registered.
                  hsServiceClassName.remove( sClassName );
                }
              }
            }
            // Example: after JsonVariableProvider and WorkspaceVariableProvider are seen, one name
            // remains and the type stays missing until ConfigurationVariableProvider appears.
            if( hsServiceClassName == null || hsServiceClassName.size() == 0 )
            {
              // we do not need it anymore.
              it.remove();
              bRemoved = true;
            }
          }
          if( bLogState && !bRemoved )
          {
            Logger.getLogger()
                  .debug( "Service [" + serviceClass.getName() + "] is not ready yet." );
          }
        }
        if( _hsMissingServices.size() == 0 )
        {
          return true;
        }
      }
      catch( Throwable e )
      {
        // Any failure during lookup counts as not ready; the forced check can still launch.
        return false;
      }
      return false;
    }

    public synchronized void launch( boolean bForceReady )
    {
      // Checked under the lock, so a check queued before finish() cannot start the controller
      // again.
      if( _bFinished )
      {
        return;
      }

      // launch if ready or it's last timer request
      boolean bReady = isReady( bForceReady );
      // The forced flag turns on detailed logging in isReady and starts the controller whatever
      // the result, so missing services only delay the start by the full timeout.
      if( bReady || bForceReady )
      {
        printReadyStatus( false );
        startControllerThread();
        finish();
      }
    }

    public void serviceChanged( ServiceEvent event )
    {
      // Example: three service events in a burst queue three checks 200 ms out; the first that
      // finds everything launches, and the rest return on _bFinished.
      scheduleCheck( 200, false );
    }

    public void startChecking( long lMaxDelayBeforeStart )
    {
      // The only forced check; it fires once after the given delay.
      scheduleCheck( lMaxDelayBeforeStart, true );
    }

    private String getBundleState( int state )
    {
      switch( state )
      {
        case Bundle.UNINSTALLED:
          return "UNINSTALLED"; //$NON-NLS-1$
        case Bundle.INSTALLED:
          return "INSTALLED"; //$NON-NLS-1$
        case Bundle.RESOLVED:
          return "RESOLVED"; //$NON-NLS-1$
        case Bundle.STARTING:
          return "STARTING"; //$NON-NLS-1$
        case Bundle.ACTIVE:
          return "ACTIVE"; //$NON-NLS-1$
        default:
          // The fallback covers states not named here, such as STOPPING.
          return "State: " + state; //$NON-NLS-1$
      }
    }

    /**
     * @param bChangedOnly print changed bundle state only
     */
    private void printReadyStatus( boolean bChangedOnly )
    {
      if( ServiceUtil.getServicesProvider() == null )
      {
        Logger.getLogger().error( "ServiceUtil not initialized! Provider is null!" );
      }
      if( !bChangedOnly )
      {
        Logger.getLogger().debug( "Bundles status:" );
      }

      // Reads the static activator context, so it depends on start() having set it.
      Bundle[] bundles = _context.getBundles();
      for( Bundle bundle : bundles )
      {
        String sSymbolicName = bundle.getSymbolicName();
        int currentState = bundle.getState();

        Integer state = _hBundleState.get( sSymbolicName );
        // With bChangedOnly false every bundle is logged and its cached state refreshed; otherwise
        // only bundles new to the cache or whose state differs.
        if( !bChangedOnly || state == null || ( currentState != state ) )
        {
          _hBundleState.put( sSymbolicName, currentState );

          Logger.getLogger()
                .debug( "Bundle : " + sSymbolicName + " [" + bundle.getBundleId() + "] " + "state: " + getBundleState( bundle.getState() ) );
        }
      }
    }

    private void scheduleCheck( long lDelay, final boolean bForce )
    {
      if( _bFinished )
      {
        // A check queued just before finish() is dropped by the timer cancel or by the same test
        // in launch.
        return; // exit, we already finished 
      }

      _timer.schedule( new TimerTask()
      {
        public void run()
        {
          try
          {
            // bForce is fixed per task: true only for the request from startChecking.
            launch( bForce );
          }
          catch( Throwable thr )
          {
            // Errors are caught so the timer thread survives and later checks still run.
            Logger.getLogger().error( "Exception during launch!", thr );
          }
        }
      }, lDelay );
    }
  }
}
