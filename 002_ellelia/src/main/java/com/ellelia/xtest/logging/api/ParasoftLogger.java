package com.ellelia.xtest.logging.api;

import com.ellelia.xtest.logging.internal.LoggingStorageUtil;
import com.ellelia.xtest.logging.log4j.Log4jHandlerFactory;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Properties;
import java.util.function.Supplier;

/**
 * Provides a base class for all of our loggers in our JAR line
 */
public final class ParasoftLogger
{
  /**
   * These four fields must stay declared above INITIALIZED, because staticInitialization() runs
   * during that field's initializer and sets FACTORY, TIMER_MANAGER and CUSTOM_CONFIGURED. Any
   * initializer textually below it runs afterwards, so `FACTORY = null` placed there would wipe
   * the factory just chosen.
   */
  private static ILoggerHandlerFactory FACTORY = null;

  private static TimerManager TIMER_MANAGER = null;

  /**
   * Remembered apart from the factory so that setCurrentFactory() can push the last on/off choice
   * into a factory installed later.
   */
  private static boolean LOGGING_SWITCH = true;

  private static boolean CUSTOM_CONFIGURED = false;

  /** Number of messages logged per level. */
  private static final LoggerStatistics STATISTICS = new LoggerStatistics();

  /** logger handler */
  private ILoggerHandler _handler = null;

  /** logger wrapper name */
  private String _sWrapperClassName = ParasoftLogger.class.getName() + ".";

  /** Initialization flag, computed when the class is loaded */
  public final static boolean INITIALIZED = staticInitialization();

  /** Some default names */
  private static final String DEFAULT_LOGGER_NAME = "Parasoft logger default name";

  /** A constant */
  private static final String DOT_POSTFIX = ".";
  private static final String COM_PARASOFT_PREFIX = "com.ellelia.";

  /** Configuration file constant */
  public static final String CONFIG_FILE_KEY = "parasoft.logging.config.file";
  public static final String OLD_CONFIG_FILE_KEY = "com.ellelia.xtest.logging.config.file";

  /** Configuration file constant */
  public static final String CONFIG_JAR_FILE_KEY = "parasoft.logging.config.jar.file";
  public static final String OLD_CONFIG_JAR_FILE_KEY = "com.ellelia.xtest.logging.config.jar.file";

  /** Logging class constant */
  private static final String LOGGING_HANDLER_FACTORY_NAME_KEY = "com.ellelia.xtest.logging.handler.name";
  /** Logging class constant */
  private static final String LOG4J_HANDLER_FACTORY_NAME =
    "com.ellelia.xtest.logging.log4j.Log4jHandlerFactory";

  /** Platform dependant line separator - do not make it private. */
  public static final String LINE_SEPARATOR = System.getProperty( "line.separator" );

  /** Standard error text constant. */
  private static final String STANDARD_THROWABLE_MESSAGE = "Throwable caught";

  //**************************************************************************
  // Constructor
  //**************************************************************************

  /** Creates a logger delegating to the given handler. */
  private ParasoftLogger( ILoggerHandler l )
  {
    _handler = l;
  }

  //**************************************************************************
  // External way of creation
  //**************************************************************************

  /** Get properly logger specified by name */
  public static ParasoftLogger getLogger( String sName, boolean bWrapper )
  {
    // Every logger name is forced under "com.ellelia.", e.g. "foo.Bar" becomes
    // "com.ellelia.foo.Bar". A null name throws NullPointerException here.
    if( !sName.startsWith( COM_PARASOFT_PREFIX ) )
    {
      sName = COM_PARASOFT_PREFIX + sName;
    }

    ILoggerHandler l = null;
    if( FACTORY != null )
    {
      // Factory failures are swallowed so obtaining a logger never throws. A missing or failing
      // factory yields a DummyHandler instead.
      try
      {
        l = FACTORY.getHandler( sName );
      }
      catch( Throwable th )
      {}
    }

    if( l == null )
    {
      l = new DummyHandler();
    }

    ParasoftLogger pl = new ParasoftLogger( l );
    // With bWrapper set, the location name and the stack-trim marker become the logger name plus
    // "."; otherwise they stay "com.ellelia.xtest.logging.api.ParasoftLogger.".
    if( bWrapper )
    {
      pl.setWrapperClassName( sName + DOT_POSTFIX );
    }
    return pl;
  }

  /** Get properly logger specified by name */
  public static ParasoftLogger getLogger( String sName )
  {
    return getLogger( sName, false );
  }

  /** Get properly logger specified by class */
  public static ParasoftLogger getLogger( Class c, boolean bWrapper )
  {
    return getLogger( c.getName(), bWrapper );
  }

  /** Get properly logger specified by class */
  public static ParasoftLogger getLogger( Class c )
  {
    return getLogger( c.getName(), false );
  }

  /** Get the default logger */
  public static ParasoftLogger getLogger()
  {
    // Before any factory exists the default logger is built from a fixed name, which line 80 still
    // prefixes.
    if( FACTORY == null )
    {
      return getLogger( DEFAULT_LOGGER_NAME, false );
    }

    String sName = FACTORY.getDefaultName();
    return getLogger( sName, false );
  }

  //**************************************************************************
  // Real methods
  //**************************************************************************

  /** Setter for the wrapper class name used as the logging location. */
  public void setWrapperClassName( String sName )
  {
    _sWrapperClassName = sName;
  }

  /** Getter for the wrapper class name used as the logging location. */
  public String getWrapperClassName()
  {
    return _sWrapperClassName;
  }

  /** Method for debug. */
  public void debug( Object o )
  {
    if( o instanceof Throwable )
    {
      Throwable t = (Throwable)o;
      debug( createMessage( t ), t );
    }
    else
    {
      debug( o, null );
    }
  }

  /** Method for debug with stack trace. */
  public void debugTrace( Object o )
  {
    if( o instanceof Throwable )
    {
      Throwable t = (Throwable)o;
      debug( createMessage( t ), t );
    }
    else
    {
      debug( createStackTrace( o ), null );
    }
  }

  /** Method for debug. */
  public void debug( Object o, Throwable t )
  {
    log( o, ParasoftLevel.DEBUG, t );
  }

  /** Method for debug, the message is built only when it is logged. */
  public void debug( Supplier<?> messageSupplier )
  {
    log( _sWrapperClassName, messageSupplier, ParasoftLevel.DEBUG, null );
  }

  /** Method for time. */
  public void time( Object o )
  {
    if( o instanceof Throwable )
    {
      Throwable t = (Throwable)o;
      time( createMessage( t ), t );
    }
    else
    {
      time( o, null );
    }
  }

  /** Method for time with stack trace. */
  public void timeTrace( Object o )
  {
    if( o instanceof Throwable )
    {
      Throwable t = (Throwable)o;
      time( createMessage( t ), t );
    }
    else
    {
      time( createStackTrace( o ), null );
    }
  }

  /** Method for time. */
  public void time( Object o, Throwable t )
  {
    log( o, ParasoftLevel.TIME, t );
  }

  //**********************************************************************
  // Timer stuff
  //**********************************************************************

  /** Start time base measurement */
  public void setTimer( String sTimerName )
  {
    // The handler name is the timer category, so loggers sharing a handler share one timer
    // namespace.
    TIMER_MANAGER.setTimer( _handler.getName(), sTimerName );
  }

  /** Log time base measurement */
  public void logTimer( String sTimerName )
  {
    // removeTimer() returns -1 for an unknown timer, so a missing setTimer() call shows up as
    // "name: -1 ms".
    long lTime = TIMER_MANAGER.removeTimer( _handler.getName(), sTimerName );
    time( sTimerName + ": " + Long.toString( lTime ) + " ms" );
  }

  /** Method for information. */
  public void info( Object o )
  {
    if( o instanceof Throwable )
    {
      Throwable t = (Throwable)o;
      info( createMessage( t ), t );
    }
    else
    {
      info( o, null );
    }
  }

  /** Method for information with stack trace. */
  public void infoTrace( Object o )
  {
    if( o instanceof Throwable )
    {
      Throwable t = (Throwable)o;
      info( createMessage( t ), t );
    }
    else
    {
      info( createStackTrace( o ), null );
    }
  }

  /** Method for information. */
  public void info( Object o, Throwable t )
  {
    log( o, ParasoftLevel.INFO, t );
  }

  /** Method for warn. */
  public void warn( Object o )
  {
    if( o instanceof Throwable )
    {
      Throwable t = (Throwable)o;
      warn( createMessage( t ), t );
    }
    else
    {
      warn( o, null );
    }
  }

  /** Method for warning with stack trace. */
  public void warnTrace( Object o )
  {
    if( o instanceof Throwable )
    {
      Throwable t = (Throwable)o;
      warn( createMessage( t ), t );
    }
    else
    {
      warn( createStackTrace( o ), null );
    }
  }

  /** Method for warning. */
  public void warn( Object o, Throwable t )
  {
    log( o, ParasoftLevel.WARN, t );
  }

  /** Method for error. */
  public void error( Object o )
  {
    if( o instanceof Throwable )
    {
      Throwable t = (Throwable)o;
      error( createMessage( t ), t );
    }
    else
    {
      error( o, null );
    }
  }

  /** Method for error with stack trace. */
  public void errorTrace( Object o )
  {
    if( o instanceof Throwable )
    {
      Throwable t = (Throwable)o;
      error( createMessage( t ), t );
    }
    else
    {
      error( createStackTrace( o ), null );
    }
  }

  /** Method for error. */
  public void error( Object o, Throwable t )
  {
    log( o, ParasoftLevel.ERROR, t );
  }

  /** Method for fatal error. */
  public void fatal( Object o )
  {
    if( o instanceof Throwable )
    {
      Throwable t = (Throwable)o;
      fatal( createMessage( t ), t );
    }
    else
    {
      fatal( o, null );
    }
  }

  /** Method for fatal error with stack trace. */
  public void fatalTrace( Object o )
  {
    if( o instanceof Throwable )
    {
      Throwable t = (Throwable)o;
      fatal( createMessage( t ), t );
    }
    else
    {
      fatal( createStackTrace( o ), null );
    }
  }

  /** Method for fatal error. */
  public void fatal( Object o, Throwable t )
  {
    log( o, ParasoftLevel.FATAL, t );
  }

  //**********************************************************************
  // Custom configuration
  //**********************************************************************

  /** Reconfigure logging mechanism. */
  public static void configure( boolean bEnabled )
  {
    // A factory chosen through system properties at class load is never replaced or reconfigured
    // here.
    if( isCustomConfigured() ) return;

    try
    {
      ILoggerHandlerFactory f = getCurrentFactory();
      if( f == null || f instanceof DummyHandlerFactory )
      {
        // Log4j replaces the null or dummy factory only if it reports itself initialized.
        // Otherwise f is still checked below but is not installed.
        f = new Log4jHandlerFactory();
        if( f.isInitialized() ) setCurrentFactory( f );
      }

      if( f instanceof IReconfigurableFactory )
      {
        IReconfigurableFactory fc = (IReconfigurableFactory)f;
        if( !fc.isCustomConfigured() )
        {
          // The banner is logged before setEnabled() so that it goes through the configuration in
          // force before the change.
          if( bEnabled )
          {
            getLogger().info( "*************** Init Verbose Logging ***************" );
          }
          else
          {
            getLogger().info( "*************** Init Non-Verbose Logging ***************" );
          }

          fc.setEnabled( bEnabled, true );
        }
      }
    }
    catch( Throwable th )
    {}
  }

  /**
   * Turn on the logging mechanism.
   */
  public static void switchLoggingOn()
  {
    LOGGING_SWITCH = true;

    if( FACTORY != null )
    {
      FACTORY.switchLoggingOn();
    }
  }

  /**
   * Turn off the logging.
   */
  public static void switchLoggingOff()
  {
    LOGGING_SWITCH = false;

    if( FACTORY != null )
    {
      FACTORY.switchLoggingOff();
    }
  }

  /** Getter method for current factory. */
  public static ILoggerHandlerFactory getCurrentFactory()
  {
    return FACTORY;
  }

  /**
   * Settter method for current factory/
   */
  public static void setCurrentFactory( ILoggerHandlerFactory f )
  {
    // A null argument installs a DummyHandlerFactory without pushing the on/off state to it. A
    // real factory always receives the current LOGGING_SWITCH.
    if( f != null )
    {
      FACTORY = f;
      if( LOGGING_SWITCH )
      {
        FACTORY.switchLoggingOn();
      }
      else
      {
        FACTORY.switchLoggingOff();
      }
    }
    else
    {
      FACTORY = new DummyHandlerFactory();
    }
  }

  /** Getter for the numbers of messages logged per level. */
  public static LoggerStatistics getLoggerStatistics()
  {
    return STATISTICS;
  }

  /** Getter for custom configured flag */
  public static boolean isCustomConfigured()
  {
    return CUSTOM_CONFIGURED;
  }

  //**********************************************************************
  // Utilities
  //**********************************************************************

  /**
   * Method for logging.
   */
  public void log( String sLCN, Object o, ParasoftLevel l, Throwable t )
  {
    // Logging must not throw into the caller. Only an Error that an ITestingLoggerHandler
    // explicitly allows escapes; everything else is dropped.
    STATISTICS.increment( l );
    try
    {
      _handler.log( sLCN, l, o, t );
    }
    catch( Error er )
    {
      //  Check whether the exception can be rethrown..
      if( _handler instanceof ITestingLoggerHandler )
      {
        ITestingLoggerHandler tlh = (ITestingLoggerHandler)_handler;
        if( tlh.canThrowDuringLogging( er ) )
        {
          throw er;
        }
      }
    }
    catch( Throwable th )
    {
    }
  }

  /**
   * Method for logging a message built by the supplier only when the handler logs it.
   */
  public void log( String sLCN, Supplier<?> messageSupplier, ParasoftLevel l, Throwable t )
  {
    STATISTICS.increment( l );
    try
    {
      _handler.log( sLCN, l, () -> messageSupplier.get(), t );
    }
    catch( Error er )
    {
      if( ( _handler instanceof ITestingLoggerHandler ) && ( (ITestingLoggerHandler)_handler ).canThrowDuringLogging( er ) )
      {
        throw er;
      }
    }
    catch( Throwable th )
    {
    }
  }

  /**
   * Method for logging.
   */
  public void log( Object o, ParasoftLevel l, Throwable t )
  {
    log( _sWrapperClassName, o, l, t );
  }

  /** Create the message info for logging exception. */
  private static String createMessage( Throwable t )
  {
    // A Throwable with a null message is logged as "Throwable caught".
    String s = t.getMessage();
    if( s == null )
    {
      s = STANDARD_THROWABLE_MESSAGE;
    }

    return s;
  }

  /** Create the correct stack trace info without excessive trace. */
  private String createStackTrace( Object o )
  {
    // The result is the optional message, then the current call stack starting below the wrapper
    // frames.
    StringBuffer sbResult = new StringBuffer();

    if( o != null )
    {
      sbResult.append( o );
      sbResult.append( LINE_SEPARATOR );
    }

    // Construct new fake exception to get the stack of calls.
    // Skip lines till the wrapper is found.
    Throwable t = new Throwable();
    StringWriter sW = new StringWriter();
    PrintWriter pW = new PrintWriter( sW, true );
    t.printStackTrace( pW );

    // Construct nested readers to keep only the lines after the wrapper.
    StringReader sR = null;
    LineNumberReader lR = null;
    try
    {
      String sLine = null;
      // State machine: lines are skipped until one contains the wrapper name. From then on every
      // line is kept except further wrapper lines. The check is `> 0` rather than `>= 0` because
      // frame lines start with a tab and "at ", so a match is never at index 0. With the default
      // wrapper, frames such as ParasoftLogger.createStackTrace and ParasoftLogger.infoTrace are
      // dropped, and output starts at the caller. If no line matches, only the message is
      // returned.
      boolean bFound = false;
      sR = new StringReader( sW.toString() );
      lR = new LineNumberReader( sR );

      while( true )
      {
        // Read the next line
        try
        {
          sLine = lR.readLine();
        }
        catch( IOException ioex )
        {
          // Push exceptio.
          error( "Cannot create stack trace.", ioex );
          // and then break.
          break;
        }

        // Check whether all lines are consumed from the reader.
        if( sLine == null ) break;

        // The simple state machine which appends every line after the wrapper lines.
        if( sLine.indexOf( _sWrapperClassName ) > 0 )
        {
          bFound = true;
        }
        else if( bFound )
        {
          sbResult.append( sLine );
          sbResult.append( LINE_SEPARATOR );
        }
      }
    }
    finally
    {
      // We need to be aware about correct freeing of the resources.
      if( lR != null )
      {
        try
        {
          lR.close();
        }
        catch( IOException ioex )
        {
          error( "Cannot create stack trace.", ioex );
        }
        lR = null;
      }
      if( sR != null )
      {
        sR.close();
        sR = null;
      }
    }

    return sbResult.toString();
  }

  /** Static initialization. */
  private static boolean staticInitialization()
  {
    // Order of choice: a factory named through system properties, then Log4j when a local storage
    // directory resolves, then DummyHandlerFactory.
    boolean bInitialized = false;

    try
    {
      // Initialize from a custom handler factory class, if one is configured.
      String sHandlerFactoryName = getCustomHandlerFactoryName();
      // A blank class name counts as no custom factory.
      if( sHandlerFactoryName != null && sHandlerFactoryName.trim().length() > 0 )
      {
        ILoggerHandlerFactory f =
          (ILoggerHandlerFactory)Class.forName( sHandlerFactoryName ).newInstance();
        // A custom factory counts only when it reports itself initialized. Any load, cast or
        // instantiation failure falls through to the defaults below.
        if( f != null && f.isInitialized() )
        {
          setCurrentFactory( f );
          CUSTOM_CONFIGURED = true;

          bInitialized = true;
        }
      }
    }
    catch( Throwable th )
    {}

    if( !bInitialized )
    {
      Properties properties = new Properties();
      String sLocalStorageDir = LoggingStorageUtil.resolveLocalStorageDir( properties );

      // When Log4j fails to initialize here, FACTORY stays null and getLogger() falls back to
      // DummyHandler. The method still reports true.
      if( sLocalStorageDir != null && sLocalStorageDir.trim().length() > 0 )
      {
        Log4jHandlerFactory f = new Log4jHandlerFactory();
        if( f.isInitialized() ) setCurrentFactory( f );
      }
      else
      {
        setCurrentFactory( new DummyHandlerFactory() );
      }
      bInitialized = true;
    }

    // The timer manager is created on every path, after the factory has been chosen.
    TIMER_MANAGER = new TimerManager();
    return bInitialized;
  }

  /** Returns the handler factory class name configured by system properties, or null. */
  private static String getCustomHandlerFactoryName()
  {
    // An explicit handler factory class wins over all config-file keys. Even an empty value is
    // returned; the caller then treats it as no custom factory, and the keys below are not
    // consulted.
    String sHandlerFactoryName = System.getProperty( LOGGING_HANDLER_FACTORY_NAME_KEY );
    if( sHandlerFactoryName != null )
    {
      return sHandlerFactoryName;
    }

    // Setting any of the four config-file keys, new or old, selects the Log4j factory. Only
    // presence matters, not the value.
    String sConfigFile = System.getProperty( CONFIG_FILE_KEY );
    if( sConfigFile != null )
    {
      return LOG4J_HANDLER_FACTORY_NAME;
    }

    sConfigFile = System.getProperty( CONFIG_JAR_FILE_KEY );
    if( sConfigFile != null )
    {
      return LOG4J_HANDLER_FACTORY_NAME;
    }

    sConfigFile = System.getProperty( OLD_CONFIG_FILE_KEY );
    if( sConfigFile != null )
    {
      return LOG4J_HANDLER_FACTORY_NAME;
    }

    sConfigFile = System.getProperty( OLD_CONFIG_JAR_FILE_KEY );
    if( sConfigFile != null )
    {
      return LOG4J_HANDLER_FACTORY_NAME;
    }

    return null;
  }
}
