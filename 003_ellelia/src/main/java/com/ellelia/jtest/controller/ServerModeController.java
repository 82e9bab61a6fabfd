/*
 * Runs the controller as a long-lived server that repeats analysis cycles on request from a host
 * connected over a local socket. run repeats runImpl while _bKeepControlerAlive holds. executeFlow
 * first blocks in obtainRunDescFromServer for START_ANALYSIS or SHUTDOWN and copies the received
 * settings into the arguments. After a cycle that got a run id, run reports JOB_DONE with the exit
 * code and restores the arguments from the snapshot taken at construction. The socket reader is
 * created once and reused by every cycle; a SHUTDOWN, lost connection or wait timeout clears the
 * flag, and forceShutdown then closes the connection.
 */
package com.ellelia.jtest.controller;

import com.ellelia.jtest.common.basic.constants.CQADisabledRules;
import com.ellelia.jtest.controller.api.configuration.IDisposableContext;
import com.ellelia.jtest.controller.api.configuration.IJtestApplicationContext;
import com.ellelia.jtest.controller.api.context.IContextService;
import com.ellelia.jtest.controller.api.exceptions.ExitCodeException;
import com.ellelia.jtest.util.XProfilerUtil;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * A controller for server mode
 * 
 */
public class ServerModeController extends Controller {



  private SocketReader _socketReader;

  /**
   * Snapshot of the constructor arguments. After each job, run restores the arguments from a fresh
   * copy of it, so properties applied by one request do not carry into the next.
   */
  private final Properties _originalProperties;

  private String _runId = null;

  private boolean _bKeepControlerAlive = true;

  private long _lastTimeLicenseCheck = -1L;

  public ServerModeController( Properties properties ) {
    super( properties );
    _originalProperties = createCopy( properties );
  }

  /**
   * Copies only the entries held directly in source: Properties.keys does not enumerate defaults,
   * so any defaults of source are not carried over.
   */
  protected static Properties createCopy( Properties source ) {
    Properties dest = new Properties();
    for( Enumeration<Object> keys = source.keys(); keys.hasMoreElements(); ) {
      String key = keys.nextElement().toString();
      dest.setProperty( key, source.getProperty( key ) );
    }
    return dest;
  }

  /**
   * Starts the controller
   */
  @Override
  public void run() {
    try {
      // The loop continues until stopController clears the flag. A cycle that ended in shutdown
      // has a null run id, so it sends no JOB_DONE.
      for( ; _bKeepControlerAlive;) {
        setExitCode( 0 );
        runImpl();
        if (_runId != null)
        {
          getSocketReader().jobDone( _runId, getExitCode() );
          //use original properties to reset args
          setArgProperties( createCopy( _originalProperties ) );
        }
        
        doGC();
      }
    }
    catch( Throwable e ) {
      Logger.getLogger().error( e );
    }
    finally {
      try {
        forceShutdown();
      }
      catch( Throwable e ) {
        Logger.getLogger().warnTrace( e );
      }
    }
  }

  @Override
  protected void finalizingTechSupport() {
    //no tech support in server mode, only log and reset profiling data
    XProfilerUtil.logAndReset( true );
  }

  /**
   * System.gc is repeated only while free memory keeps dropping, and the loop stops at the first
   * reading equal to or above the previous one. Example: readings of 100, then 90, then 95 MB stop
   * after two calls.
   */
  private static void doGC() {
    long mem = Runtime.getRuntime().freeMemory();
    long previousMem;
    for( ; true;) 
    {
      previousMem = mem;
      System.gc();
      mem = Runtime.getRuntime().freeMemory();
      if( previousMem <= mem )
      {			
        break;
      }
    }
  }

  @Override
  public void executeFlow( Properties argsProperties ) throws ExitCodeException {
    // When the host asked to shut down, this returns without running the flow. Otherwise the
    // finally block releases the application context even if the flow throws.
    if( obtainRunDescFromServer() ) {
      try {
        super.executeFlow( argsProperties );
      }
      finally {
        if( getApplicationContext() != null ) {
          ServiceUtil.dispose( getApplicationContext() );
          ServiceUtil.getService( IContextService.class ).cleanup();
          disposeContext();
        }
      }
    }
  }

  /**
   * Dispose Jtest context before next execution cycle to free memory.
   * It can be disabled by using <tt>jtest.use.disposable.context=false</tt> runtime property.
   */
  protected void disposeContext() {
    // Defaults to true, and only a case-insensitive "false" skips disposal. A context that is not
    // an IDisposableContext is left as it is.
    String property = System.getProperty( "jtest.use.disposable.context", Boolean.TRUE.toString() );
    if( Boolean.FALSE.toString().equalsIgnoreCase( property ) ) {
      Logger.getLogger().debug( "skipping context disposing, jtest.use.disposable.context is set to false" );
      return;
    }
    IJtestApplicationContext context = getApplicationContext();
    if( context instanceof IDisposableContext ) {
      Logger.getLogger().debug( "disposing context.." );
      ((IDisposableContext)context).dispose();
    }
  }

  /**
   * this method will block on incoming socket connection and wait for command to execute
   * @return true on START_ANALYSIS signal, false on SHUTDOWN or lost connection
   */
  protected boolean obtainRunDescFromServer() {
    // Clearing the id first makes run skip JOB_DONE if this cycle turns out to be a shutdown.
    _runId = null;
    SocketReader.RunDesc runDesc = waitForSignal();
    if( runDesc.isShutdown() ) {
      stopController();
      return false;
    }

    _runId = runDesc.runId;
    // Received settings are written over the current argument properties and replace same-named
    // keys.
    for( Map.Entry<String, String> entry : runDesc.settings.entrySet() ) {
      getArgs().setProperty( entry.getKey(), entry.getValue() );
    }
    return true;
  }

  protected void stopController() {
    _bKeepControlerAlive = false;
  }

  protected String getRunId() {
    return _runId;
  }

  protected SocketReader.RunDesc waitForSignal() {
    try {
      SocketReader reader = getSocketReader();
      return reader.waitForReleaseSignal();
    }
    catch( IOException e ) {
      // Any I/O failure, including a socket read timing out, is handled like SHUTDOWN, so the
      // server loop ends instead of retrying.
      Logger.getLogger().warn( e );
      return SocketReader.RunDesc.shutdownCommand();
    }
  }

  /**
   * Called from run's finally block, so it runs once after the loop ends or fails. It closes the
   * connection only if a reader was ever created, then notifies observers.
   */
  protected void forceShutdown() {
    if( _socketReader != null ) {
      _socketReader.closeConnection();
    }
    setChanged();
    notifyObservers();
  }

  @Override
  void shutdown() {
    //do nothing here, all shutdown tasks should be done in #forceShutdown
  }

  protected void setSocketReader( SocketReader socketReader ) {
    _socketReader = socketReader;
  }

  @Override
  protected synchronized SocketReader getSocketReader() throws IOException {
    if( _socketReader == null ) {
      _socketReader = super.getSocketReader();
    }
    return _socketReader;
  }

  @Override
  protected IJtestApplicationContext filterRules( IJtestApplicationContext context ) {
    if( isCQAModeDisabled( context ) ) {
      return context;
    }

    // If reading the disabled-rule list fails, the error is logged and the list stays empty, so
    // the context comes back unchanged.
    List<String> cqaDisabledRules = new ArrayList<String>( 0 );
    try {
      cqaDisabledRules.addAll( CQADisabledRules.get( context.getInstallDir() ) );
    }
    catch( CQADisabledRules.CQADisabledRulesException e ) {
      Logger.getLogger().error( e.getMessage(), e );
    }

    // Each listed rule is switched off by setting its id to "false" directly in the test
    // configuration's properties, which changes the given context in place.
    Properties properties = context.getTestConfiguration().getProperties();
    for( String ruleId : cqaDisabledRules ) {
      properties.setProperty( ruleId, Boolean.FALSE.toString() );
    }
    return context;
  }

  /**
   * True when runtime.cqa_mode is missing or exactly "false". The comparison is case-sensitive, so
   * "FALSE" or any other text counts as CQA mode on.
   */
  protected static boolean isCQAModeDisabled( IJtestApplicationContext context ) {
    return Boolean.FALSE.toString().equals( context.getPreferences().getProperty( "runtime.cqa_mode", Boolean.FALSE.toString() ) );
  }
}
