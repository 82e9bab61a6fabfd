package com.ellelia.xtest.services.api.diagnostics;

import com.ellelia.xtest.logging.api.LoggingUtil;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.license.IParasoftLicensedService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Writes diagnostics information for clients that implements
 * {@link IDiagnosableService} to the file.
 * <p>Diagnostics are written unless the {@value #DIAGNOSTICS_OFF_PROPERTY} system property
 * is set to a value other than "false". The file location may be given by the
 * {@value #DIAGNOSTICS_PROPERTY} system property.
 * It writes all information about services given in the
 * {@link #collect(IDiagnosableService, IParasoftServiceContext)} method.
 */
public final class ServiceDiagnosticCollector
{
  //------------------------------------------------------------------------------
  // Private Members
  //------------------------------------------------------------------------------

  // is diagnostics enabled, has been initialized
  private static boolean _bInitialized = false;
  // output file
  private static File _diagnosticsFile = null;
  // already collected diagnostics identifiers
  private static final Set<String> COLLECTED = new HashSet<String>();
  // lock for synchronizing of COLLECTED and _diagnosticsFile
  private static final Object LOCK = new Object();
  // collecting of diagnostic info is asynchronous
  // this executor handles collection requests
  private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(
      new ThreadFactory()
      {
        @Override
        public Thread newThread( Runnable r )
        {
          // The default factory supplies group and priority; only the name and daemon flag are
          // changed.
          final Thread thread = Executors.defaultThreadFactory().newThread( r );
          thread.setName( "ServiceDiagnosticCollector Thread" );
          // Daemon so a pending diagnostics task never keeps the process alive on exit;
          // beforeFinish is what waits for queued writes.
          thread.setDaemon( true );
          return thread;
        }
      }
      );

  private ServiceDiagnosticCollector()
  {
  }

  //------------------------------------------------------------------------------
  // Public API
  //------------------------------------------------------------------------------

  /**
   * Checks if collecting is enabled.
   */
  static public boolean isEnabled() {
    // The first call decides the file once for the process, so later changes to the system
    // properties are ignored.
    initialize();
    if (_diagnosticsFile != null) {
      return true;
    }
    
    return false;
  }

  /**
   * Returns {@link File} which is used by the diagnostic collector.
   */
  static public File getDiagnosticsFile() {
    synchronized ( LOCK )
    {
      // The file follows the logs directory on each write; it is moved there now too, so the
      // caller gets the place where it stays.
      if ( _diagnosticsFile != null )
      {
        checkFileLocation();
      }
      return _diagnosticsFile;
    }
  }

  /**
   * Collects diagnostics related to the given service. Does nothing if the given service does not implement a
   * {@link IDiagnosableService} interface.
   */
  static public void collect( Object service , IParasoftServiceContext context ) {
    if (service instanceof IDiagnosableService) {
      collect((IDiagnosableService)service, context);
    }
  }  
  
  /**
   * Collects diagnostics related to the given service.
   */
  static public void collect( final IDiagnosableService service , final IParasoftServiceContext context )
  {
    if (!isEnabled()) {
      return;
    }

    // The key uses identity hashes, so equal but distinct objects count as different pairs, and a
    // pair whose hashes collide with an earlier one is skipped.
    String sKey = getUniqueKey( service , context );
    // The key is recorded before the shutdown check below, so a pair refused after shutdown is
    // never retried.
    synchronized ( LOCK )
    {
      if ( COLLECTED.contains( sKey ) )
      {
        return;
      }
      COLLECTED.add( sKey );
    }

    if ( EXECUTOR.isShutdown() )
    {
      Logger.getLogger().warn( "The collecting executor has already been shut down, so it is refusing to collect diagnostics info for " + service );
      return;
    }

    Logger.getLogger().debug( "Scheduling collecting of diagnostics information for " + service );

    // Collection runs on the single worker thread, so service calls happen off the caller's thread
    // and entries are written in submission order.
    EXECUTOR.execute( new Runnable()
    {
      @Override
      public void run()
      {
        try
        {
          String sText = getDiagnosticText( service , context );
          write( sText );
          Logger.getLogger().debug( "Finished collecting of diagnostics information for " + service );
        }
        catch ( Throwable thr )
        {
          StringWriter stringWriter = new StringWriter();
          thr.printStackTrace( new PrintWriter( stringWriter ) );
          write( "Exception while collecting diagnostic text:" + LS + stringWriter.toString() );
          Logger.getLogger().warn( thr );
        }
      }
    } );
  }

  /**
   * Section should be called before exiting the process to await for all diagnostics to flush to file.
   */
  public static void beforeFinish()
  {
    if ( !isEnabled() )
    {
      return;
    }

    try
    {
      // to ensure nothing more can be added to the executor
      EXECUTOR.shutdown();

      Logger.getLogger().debug( "Awaiting for diagnostics information with timeout" );
      final long lNow = System.currentTimeMillis();
      // Waits at most 5 seconds; tasks still running after that may be cut off when the daemon
      // thread dies at exit.
      final boolean bTerminated = EXECUTOR.awaitTermination( 5, TimeUnit.SECONDS );
      final long lTook = System.currentTimeMillis() - lNow;
      Logger.getLogger().debug( "Finished waiting for diagnostics information - " + lTook + "ms, timeout: " + ( !bTerminated ) );
    }
    catch ( InterruptedException e )
    {
      Logger.getLogger().error( e );
    }
  }

  /**
   * Collects and stores in {@link ServiceDiagnosticCollector} information about available Parasoft bundles and services.
   */
  public static void collect( IServicesDiagnosticsReporter reporter )
  {
    int i = 0;
    final StringBuilder sb = new StringBuilder();

    // collect data about bundles and services
    final Collection<String> bundles = reporter.getBundleNames();
    for ( String sName : bundles )
    {
      // Bundles are numbered from 0 in the order the reporter returns them, including null names.
      sb.append( "Bundle [" ).append( String.valueOf( i ) );
      sb.append( "]: " ).append( sName );
      sb.append( LS );

      // The null check matters because a bundle name may be null; such a bundle is listed but its
      // services are not queried.
      if ( sName != null && sName.startsWith( "com.ellelia.xtest" ) )
      {
        // for only Parasoft bundles get data about all registered services
        final String[] aServices = reporter.getRegisteredServices( sName );
        // The reporter may return null, in which case no service count is printed; an empty array
        // prints a count of 0.
        if ( aServices != null )
        {
          sb.append( "  Available Services: " ).append( aServices.length );
          sb.append( LS );
          for ( int j = 0; j < aServices.length; j++ )
          {
            sb.append( "    Service (" ).append( String.valueOf( j ) );
            sb.append( "): " ).append( aServices[j] );
            sb.append( LS );
          }
        }
      }
      i++;
    }

    sb.append( LS );
    sb.append( LS );

    // store collected data
    appendMessage( "AVAILABLE BUNDLES AND SERVICES (" + bundles.size() + ')' , sb.toString() );
  }

  /**
   * Stores given message in the {@link ServiceDiagnosticCollector}.
   * Note that nothing is done if diagnostics is not enabled.
   */
  public static void appendMessage( String sTitle , String sMessage )
  {
    if ( !isEnabled() )
    {
      return;
    }

    // Null or empty messages are dropped entirely, even when a title is given.
    if ( sMessage == null || sMessage.length() == 0 )
    {
      return;
    }

    final StringBuilder sb = new StringBuilder();
    // A null title writes the message with no separator block.
    if ( sTitle != null )
    {
      sb.append( SEPARATOR ).append( LS );
      sb.append( sTitle ).append( LS );
      sb.append( SEPARATOR ).append( LS );
    }
    sb.append( sMessage );
    write( sb.toString() );
  }

  //------------------------------------------------------------------------------
  // Private Methods
  //------------------------------------------------------------------------------

  /**
   * Returns diagnostic information in a format that may be written to the diagnostics file.
   * @param service from which to get diagnostic info
   */
  private static String getDiagnosticText( IDiagnosableService service , IParasoftServiceContext context )
  {
    // Starts with a line separator so each service block is set apart from the previous entry.
    final StringBuilder sb = new StringBuilder( LS );
    sb.append( SEPARATOR ).append( LS );
    sb.append( "SERVICE: " ).append( service ).append( LS );
    sb.append( "CONTEXT: " ).append( context ).append( LS );
    sb.append( "LICENSE ENABLED: " ).append( getLicenseStatus( service , context ) ).append( LS );
    sb.append( SEPARATOR ).append( LS );

    // ask service for local settings
    final Properties properties = service.getServiceSettings( context );
    if ( properties != null )
    {
      sb.append( "LOCAL SETTINGS:" ).append( LS );
      if ( !properties.isEmpty() )
      {
        final List<String> entries = new ArrayList<String>( properties.size() );
        // Assumes every key is a String; a non-String key makes this cast throw, and the worker
        // then records the exception in place of the block.
        for ( Object key : properties.keySet() )
        {
          final String sKey = (String)key;
          final String sValue = properties.getProperty( sKey );
          entries.add( "    " + sKey + '=' + getDecoratedValue( sValue ) );
        }

        // sort values
        Collections.sort( entries );

        // append to StringBuilder
        for ( String entry : entries )
        {
          sb.append( entry ).append( LS );
        }
      }
      else
      {
        sb.append( "    (Empty)" ).append( LS );
      }
      sb.append( LS );
    }

    // ask for diagnostic info
    sb.append( "DIAGNOSTICS INFO:" ).append( LS );
    final String sDiagnosticInfo = service.getDiagnosticInfo( context , VERBOSITY );
    // A blank or whitespace-only result is shown as "(Not available)".
    if ( sDiagnosticInfo == null || sDiagnosticInfo.trim().length() == 0 )
    {
      sb.append( "    (Not available)" ).append( LS );
    }
    else
    {
      sb.append( sDiagnosticInfo ).append( LS );
    }

    return sb.toString();
  }

  /**
   * @param sValue to check
   * @return the value itself, with a warning suffix if it has leading or trailing whitespace
   */
  private static String getDecoratedValue( String sValue )
  {
    if ( sValue == null )
      return sValue;

    // Any leading or trailing whitespace gets the suffix, e.g. " a" becomes " a [trailing
    // spaces!]".
    if ( !sValue.equals( sValue.trim() ) )
      return sValue + " [trailing spaces!]";
    return sValue;
  }

  /**
   * @param service whose context to check
   * @param context to check
   * @return a string with the license status. May be empty if the service cannot and therefore has no license to check.
   */
  private static String getLicenseStatus( IDiagnosableService service , IParasoftServiceContext context )
  {
    // Services without licensing give an empty status, so the LICENSE ENABLED line ends with no
    // value.
    if ( !( service instanceof IParasoftLicensedService ) )
      return "";

    final boolean bLicenseEnabled = ( (IParasoftLicensedService)service ).isLicenseEnabled( context );
    return Boolean.toString( bLicenseEnabled );
  }

  /**
   * Initializes the output file and its name.
   * If the {@value #DIAGNOSTICS_PROPERTY} system property is not set, it uses the {@value #DEFAULT_DIAGNOSTICS_FILE}
   * in the logs directory if it is known.
   * In other cases uses {@value #DEFAULT_DIAGNOSTICS_FILE} from the getCanonicalFile of the CWD.
   */
  private synchronized static void initialize()
  {
    // Runs once even if file setup fails; a failure leaves diagnostics disabled for the rest of
    // the process.
    if ( _bInitialized )
    {
      return;
    }
    _bInitialized = true;

    final String offProperty = System.getProperty( DIAGNOSTICS_OFF_PROPERTY );
    // Any value other than "false" in any letter case turns diagnostics off, including an empty
    // value.
    if(offProperty != null && !Boolean.FALSE.toString().equals( offProperty.toLowerCase())) {
      Logger.getLogger().info( "Diagnostics mode is OFF." );
      return;      
    }
     
    final String sFilePath = System.getProperty( DIAGNOSTICS_PROPERTY );
    try
    {
      File file = null;
      // configure file name and location
      if ( sFilePath == null )
      {
        file = getFileLocationFromLogger();
        if ( file == null )
        {
          // Canonical path of the default name in the working directory, used only when the logs
          // directory is not known yet.
          file = new File(DEFAULT_DIAGNOSTICS_FILE).getCanonicalFile();
        }
      }
      else
      {
        file = new File( sFilePath );
      }
      Logger.getLogger().info( "Diagnostics mode is ON. File=" + file );
      // initialize
      if ( file.exists() && !file.delete() )
      {
        Logger.getLogger().warn( "Cannot delete old diagnostics file." );
      }
      if ( file.createNewFile() )
      {
        // The file is set before the write call because write does nothing while the file is null.
        _diagnosticsFile = file;
        ServiceDiagnosticCollector.write( "Diagnostics file initialized on " + new Date().toString() + LS );
      }
      else
      {
        Logger.getLogger().warn( "Cannot create diagnostics file." );
      }
    }
    catch ( Throwable thr )
    {
      Logger.getLogger().error( thr );
    }
  }

  /**
   * Appends message to the output file.
   * @param sText message for diagnostics
   */
  private static void write( String sText )
  {
    if ( _diagnosticsFile != null )
    {
      synchronized ( LOCK )
      {
        // Called on every write, so the file follows the logs directory once that becomes known
        // after startup.
        checkFileLocation();

        OutputStreamWriter writer = null;
        FileOutputStream fileOutputStream = null;
        try
        {
          fileOutputStream = new FileOutputStream( _diagnosticsFile, /*append*/true );
          // Always UTF-8, whatever the platform default charset is.
          writer = new OutputStreamWriter( fileOutputStream, StandardCharsets.UTF_8.name() );
          writer.write( sText );
        }
        catch ( IOException e )
        {
          Logger.getLogger().warn( e );
        }
        finally
        {
          // Closing the writer also closes the stream; the second close is a guard for when the
          // writer was never created.
          if (writer != null)
          {
            try
            {
              writer.close();
            }
            catch ( IOException e )
            {
              Logger.getLogger().warn( e );
            }
          }
          
          if (fileOutputStream != null)
          {
            try
            {
              fileOutputStream.close();
            }
            catch ( IOException e )
            {
              Logger.getLogger().warn( e );
            }
          }
        }
      }
    }
  }

  /**
   * Moves the diagnostics file to the logs directory when it has changed.
   */
  private static void checkFileLocation()
  {
    if ( isCustomFileLocation() )
    {
      // do not change when custom property is set
      return;
    }

    try
    {
      final File newDiagnosticsFile = getFileLocationFromLogger();
      // A rename keeps the content written so far; if it fails, writing goes on at the old
      // location and the move is tried again on the next write.
      if ( newDiagnosticsFile != null && !newDiagnosticsFile.equals(_diagnosticsFile) )
      {
        // change output location
        Logger.getLogger()
            .info(
            MessageFormat.format( "Move diagnostics file from {0} to {1}" , _diagnosticsFile , newDiagnosticsFile ) );

        if ( _diagnosticsFile.renameTo( newDiagnosticsFile ) )
        {
          _diagnosticsFile = newDiagnosticsFile;
        }
        else
        {
          Logger.getLogger().error( "Cannot create diagnostics file in: " + newDiagnosticsFile.getPath() );
        }
      }
    }
    catch ( Throwable thr )
    {
      Logger.getLogger().error( thr );
    }
  }

  /**
   * @return file in the directory where the logs are stored, or <code>null</code> if it is not known
   */
  private static File getFileLocationFromLogger()
  {
    final File logDir = LoggingUtil.getLogsDir();
    return logDir == null ? null : new File( logDir, DEFAULT_DIAGNOSTICS_FILE );
  }

  /**
   * @return true if location of file was set in system properties.
   */
  private static boolean isCustomFileLocation()
  {
    if ( System.getProperty( DIAGNOSTICS_PROPERTY ) != null )
    {
    	return true;
    }
    return false;
  }

  /**
   * Collection of diagnostics is done only once for a pair of context object and service object.
   * @return unique identifier for the diagnostics collected for couple of service and context
   */
  private static String getUniqueKey( IDiagnosableService service , IParasoftServiceContext context )
  {
    // The two identity hashes in decimal, e.g. "12345-678"; MessageFormat may add digit grouping
    // to large numbers.
    return MessageFormat.format( "{0}-{1}" , System.identityHashCode( service ) , System.identityHashCode( context ) );
  }
  //------------------------------------------------------------------------------
  // Constants
  //------------------------------------------------------------------------------
  private static final IDiagnosableService.VerbosityLevel VERBOSITY = IDiagnosableService.VerbosityLevel.High;

  public static final String DIAGNOSTICS_OFF_PROPERTY = "parasoft.diagnostics.off";

  /**
   * System property with the path of the diagnostics file. The diagnostics file is created or given in: {@link #initialize()}
   */
  public static final String DIAGNOSTICS_PROPERTY = "parasoft.diagnostics.file";

  /**
   * Platform line separator, so the file uses the native line endings.
   */
  public static final String LS = System.getProperty( "line.separator" );

  /**
   * Diagnostics file name
   */
  private static final String DEFAULT_DIAGNOSTICS_FILE = "xtest.diagnostics.txt";

  private static final String SEPARATOR = "================================================================================================";
}
