/*
 * Writes a plain-text diagnostics report for services to a single file whose location is fixed
 * once, on first use. `initialize` chooses and recreates the file, and `isEnabled` gates every
 * public entry point on its success. `collect` records each service/context pair once and queues
 * its report on a single background thread; `appendMessage` and the bundle listing write directly.
 * All file output goes through `write`, which holds `LOCK`, may first move the file into the logs
 * directory, and appends. `beforeFinish` stops the queue and waits for pending reports.
 */
package com.ellelia.xtest.services.api.diagnostics;

import com.ellelia.xtest.logging.api.LoggingUtil;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.license.IParasoftLicensedService;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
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
 * Collector for diagnostics information of particular services.
 * 
 * <pre>
 * Usage for Service development:
 * 1. Implement {@link IDiagnosableService} interface in your service  
 * 2. Call {@link #isEnabled()} to check if diagnostics mode is enabled
 * 3. Call {@link #collect(Object, IParasoftServiceContext)} to collect data for a service
 * 4. Before the service is finished call {@link #beforeFinish()}
 *  
 * Usage for Unit Tests:
 * Use {@link #isEnabled()} in methods where you cannot expect the file was already written, e.g:
 * <ul>
 * <li> testEquals - you can use service without calling {@link #collect(Object, IParasoftServiceContext)}
 * <li> testToString - you can use internal data which were not set in 
 * {@link IDiagnosableService#getServiceSettings(com.ellelia.xtest.services.api.IParasoftServiceContext)} 
 * <li> testDispose - etc.
 * </ul>
 * 
 * </pre>
 */
final public class ServiceDiagnosticCollector {

   /**
    * Private: every member is static, so no instance is ever created.
    */
   private ServiceDiagnosticCollector() {}


   /**
    * Set before any work in `initialize`, so a failed setup is never retried and diagnostics stay
    * off for the rest of the run.
    */
   private static boolean _bInitialized = false;

   /**
    * Non-null only after `initialize` created the file, so this null check is what "enabled" means
    * everywhere else.
    */
   private static File _diagnosticsFile = null;

   /**
    * Keys from `getUniqueKey`, guarded by `LOCK`, so each service/context pair is reported at most
    * once.
    */
   private static final Set<String> COLLECTED = new HashSet<String>();

   private static final Object LOCK = new Object();

   /**
    * One thread runs queued reports in submission order, so file sections never interleave. The
    * thread is a daemon, so unfinished reports do not keep the JVM alive; `beforeFinish` waits for
    * them instead.
    */
   private final static ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(new ThreadFactory() {

      @Override
      public Thread newThread( Runnable r ) {
         Thread thread = Executors.defaultThreadFactory().newThread( r );
         thread.setName( "ServiceDiagnosticCollector Thread" );
         thread.setDaemon( true );
         return thread;
      }
   });


   /**
    * Returns true if diagnostics mode is enabled.
    */
   public static boolean isEnabled() {
      // Lazy one-time setup: the first caller of any public method triggers file creation.
      initialize();
      if( _diagnosticsFile != null ) {
         return true;
      }
      else {
         return false;
      }
   }

   /**
    * Returns null before `initialize` has run or when diagnostics are off; unlike `isEnabled`, it
    * does not trigger initialization.
    */
   public static File getDiagnosticsFile() {
      return _diagnosticsFile;
   }


   /**
    * Collect diagnostic info for service - if service does not implement {@link IDiagnosableService} interface
    * this method returns immediately.
    * 
    * @param service service to diagnose
    * @param context context for the service
    */
   public static void collect( Object service, IParasoftServiceContext context ) {
      // Objects that don't implement `IDiagnosableService` are silently ignored.
      if( service instanceof IDiagnosableService ) {
         collect( (IDiagnosableService)service, context );
      }
   }


   /**
    * Collect diagnostic info for service.
    * 
    * @param service service to diagnose
    * @param context context for the service
    * @see IDiagnosableService#getDiagnosticInfo(IParasoftServiceContext, com.ellelia.xtest.services.api.diagnostics.IDiagnosableService.VerbosityLevel)
    */
   public static void collect( final IDiagnosableService service, final IParasoftServiceContext context ) {
      if( !isEnabled() ) { // not enabled
         return;
      }

      // The key joins the identity hash codes of both objects, so a service with two different
      // contexts gets two reports.
      String sKey = getUniqueKey( service, context );
      // Check and add happen under one lock so two threads cannot both schedule the same pair.
      synchronized( LOCK ) {
         if( COLLECTED.contains( sKey ) ) {
            return;
         }
         else {
            COLLECTED.add( sKey );
         }
      }

      // True after `beforeFinish` has run. The key was already recorded above, so later calls for
      // this pair are skipped too.
      if( EXECUTOR.isShutdown() ) { // something went wrong
         Logger.getLogger().warn(
               "Collecting executor already shut down, refusing to collect diagnostics info for " + service );
         return;
      }

      Logger.getLogger().debug( "Scheduling collecting of diagnostics information for " + service );
      // Both the service queries and the file write run on the executor thread, not on the
      // caller's thread.
      EXECUTOR.execute( new Runnable() {

         public void run() {
            try {
               String text = getDiagnosticText( service, context );
               write( text );

               Logger.getLogger().debug( "Finished collecting of diagnostics information for " + service );
            }
            catch( Throwable thr ) {
               StringWriter stringWriter = new StringWriter();
               thr.printStackTrace( new PrintWriter( stringWriter ) );

               write( "Exception while collecting diagnostic text:" + LS + stringWriter.toString() );
               Logger.getLogger().warn( thr );
            }
         }
      } );
   }


   /**
    * Should be called just before the entry point is finished
    * - all services may still add information to the file at this stage
    * 
    */
   public static void beforeFinish() {
      if( !isEnabled() ) { // not enabled
         return;
      }

      try {
         // After shutdown, queued tasks still run, but `collect` refuses new ones.
         EXECUTOR.shutdown();

         Logger.getLogger().debug( "Awaiting for diagnostics information with timeout" );
         long lNow = System.currentTimeMillis();

         // Waits at most 5 seconds. A `true` timeout in the log means some reports may still be
         // unwritten when the entry point exits.
         boolean bTerminated = EXECUTOR.awaitTermination( 5, TimeUnit.SECONDS );
         long lTook = System.currentTimeMillis() - lNow;

         Logger.getLogger().debug(
               "Finished awaiting for diagnostics information - " + lTook + "ms, timeout: " + !bTerminated );
      }
      catch( InterruptedException e ) {
         Logger.getLogger().error( e );
      }
   }


   /**
    * Lists every bundle with a running index, for example "Bundle [0]: name". Services are added
    * only for bundles passing the prefix check, indented beneath. The text is written
    * synchronously through `appendMessage`, which also applies the enabled check.
    */
   public static void collect( IServicesDiagnosticsReporter reporter ) {
      int count = 0;
      StringBuilder sb = new StringBuilder();
      Collection<String> bundles = reporter.getBundleNames();
      for( String sName : bundles ) {
         sb.append( "Bundle [" ).append( String.valueOf( count ) );
         sb.append( "]: " ).append( sName );
         sb.append( LS );
         // services are listed only for xtest bundles
         if( sName != null && sName.startsWith( "com.ellelia.xtest" ) ) {
            String[] aServices = reporter.getRegisteredServices( sName );
            if( aServices != null ) {
               sb.append( "  Available Services: " ).append( aServices.length );
               sb.append( LS );
               for( int j = 0; j < aServices.length; j++ ) {
                  sb.append( "    Service (" ).append( String.valueOf( j ) );
                  sb.append( "): " ).append( aServices[j] );
                  sb.append( LS );
               }
            }
         }
         count++;
      }
      sb.append( LS ).append( LS );

      appendMessage( "AVAILABLE BUNDLES AND SERVICES (" + bundles.size() + ')', sb.toString() );
   }
   
   
   /**
    * Does nothing when diagnostics are off or the message is null or empty. A non-null header is
    * framed above and below by `SEPARATOR` lines.
    */
   public static void appendMessage( String header, String message ) {
      if( !isEnabled() ) {
         return;
      }
      if( message == null || message.length() == 0 ) {
         return;
      }
      StringBuilder sb = new StringBuilder();
      if( header != null ) {
         sb.append( SEPARATOR ).append( LS );
         sb.append( header ).append( LS );
         sb.append( SEPARATOR ).append( LS );
      }
      sb.append( message );
      write( sb.toString() );
   }

   /**
    * Builds one service section: a header block with service, context and license status, then
    * sorted settings, then the service's own diagnostic text at `VERBOSITY`.
    */
   private static String getDiagnosticText( IDiagnosableService service, IParasoftServiceContext context ) {
      StringBuilder sb = new StringBuilder( LS );
      sb.append( SEPARATOR ).append( LS );
      sb.append( "SERVICE: " ).append( service ).append( LS );
      sb.append( "CONTEXT: " ).append( context ).append( LS );
      sb.append( "LICENSE ENABLED: " ).append( getLicenseStatus( service, context ) ).append( LS );
      sb.append( SEPARATOR ).append( LS );

      Properties properties = service.getServiceSettings( context );
      // A null settings object omits the whole settings block, while an empty one prints
      // "(Empty)".
      if( properties != null ) {
         sb.append( "LOCAL SETTINGS:" ).append( LS );
         if( !properties.isEmpty() ) {
            List<String> entries = new ArrayList<String>( properties.size() );
            for( Object key : properties.keySet() ) {
               // Assumes string keys. Any other key type throws here, and the executor task
               // records the exception in the file.
               String sKey = (String)key;
               String sValue = properties.getProperty( sKey );
               entries.add( "    " + sKey + '=' + getDecoratedValue( sValue ) );
            }
            // Sorts the full "    key=value" lines, so the output order is alphabetical by key.
            Collections.sort( entries );
            for( String entry : entries ) {
               sb.append( entry ).append( LS );
            }
         }
         else {
            sb.append( "    (Empty)" ).append( LS );
         }
         sb.append( LS );
      }

      sb.append( "DIAGNOSTICS INFO:" ).append( LS );
      String sDiagnosticInfo = service.getDiagnosticInfo( context, VERBOSITY );
      // Null or whitespace-only info is reported as "(Not available)".
      if( sDiagnosticInfo != null && sDiagnosticInfo.trim().length() != 0 ) {
         sb.append( sDiagnosticInfo ).append( LS );
      }
      else {
         sb.append( "    (Not available)" ).append( LS );
      }
      return sb.toString();
   }

   /**
    * `trim` removes both ends, so leading whitespace is flagged as well: " a" becomes " a
    * [trailing spaces!]". Null is returned unchanged.
    */
   private static String getDecoratedValue( String sValue ) {
      if( sValue == null ) {
         return sValue;
      }
      if( !sValue.equals( sValue.trim() ) ) {
         return sValue + " [trailing spaces!]";
      }
      return sValue;
   }

   /**
    * An empty string means the service has no license check, as opposed to "false".
    */
   private static String getLicenseStatus( IDiagnosableService service, IParasoftServiceContext context ) {
      if( !(service instanceof IParasoftLicensedService) ) {
         return "";
      }
      boolean bLicenseEnabled = ((IParasoftLicensedService)service).isLicenseEnabled( context );
      return Boolean.toString( bLicenseEnabled );
   }


   /**
    * Synchronized on the class so that concurrent first calls cannot both create the file.
    */
   private static synchronized void initialize() {
      if( _bInitialized ) {
         return;
      }
      _bInitialized = true;

      // Mere presence of the off property disables diagnostics, whatever its value.
      if( System.getProperty( DIAGNOSTICS_OFF_PROPERTY ) != null ) {
         Logger.getLogger().info( "Diagnostics mode is OFF." );
         return;
      }

      String sFilePath = System.getProperty( DIAGNOSTICS_PROPERTY );
      try {
         File file = null;
         // With no explicit path, the file goes into the logs directory if it is known yet, else
         // the default name in the working directory. `checkFileLocation` may move it later.
         if( sFilePath == null ) {
            file = getFileLocationFromLogger();
            if( file == null ) {
               // lets try to create the file
               file = new File( DEFAULT_DIAGNOSTICS_FILE ).getCanonicalFile();
            }
         }
         else {
            file = new File( sFilePath );
         }

         Logger.getLogger().info( "Diagnostics mode is ON. File=" + file );
         if( file.exists() ) {
            // An old file is removed so each run starts with a fresh report.
            if( !file.delete() ) {
               Logger.getLogger().warn( "Cannot delete old diagnostics file." );
            }
         }
         if( file.createNewFile() ) {
            // Set before `write`, because `write` does nothing while the field is null.
            _diagnosticsFile = file;
            write( "Diagnostics file initialized on " + new Date().toString() + LS );
         }
         else {
            Logger.getLogger().warn( "Cannot create diagnostics file." );
         }
      }
      catch( Throwable thr ) {
         Logger.getLogger().error( thr );
      }
   }

   /**
    * Opens, appends and closes the file on each call, holding `LOCK` so that writes from the
    * executor and from direct callers do not mix. I/O errors are only logged.
    */
   private static void write( String text ) {
      if( _diagnosticsFile != null ) {
         synchronized( LOCK ) {
            checkFileLocation();
            FileWriter writer = null;
            try {
               writer = new FileWriter( _diagnosticsFile, true );
               writer.write( text );
            }
            catch( IOException e ) {
               Logger.getLogger().warn( e );
            }
            finally {
               if( writer != null ) {
                  try {
                     writer.close();
                  }
                  catch( IOException e ) {
                     Logger.getLogger().warn( e );
                  }
               }
            }
         }
      }
   }

   /**
    * Runs before every write. A file placed in the working directory is moved into the logs
    * directory once that directory becomes known. An explicitly configured path is never moved.
    */
   private static void checkFileLocation() {
      if( isCustomFileLocation() ) {
         return;
      }
      try {
         File newDiagnosticsFile = getFileLocationFromLogger();
         if( newDiagnosticsFile == null || newDiagnosticsFile.equals( _diagnosticsFile ) ) {
            return;
         }

         Logger.getLogger().info(
               MessageFormat.format( "Move diagnostics file from {0} to {1}", _diagnosticsFile, newDiagnosticsFile ) );
         // On a failed rename the old location stays in use, so the next write retries the move.
         if( _diagnosticsFile.renameTo( newDiagnosticsFile ) ) {
            _diagnosticsFile = newDiagnosticsFile;
         }
         else {
            Logger.getLogger().error( "Cannot create diagnostics file in: " + newDiagnosticsFile.getPath() );
         }
      }
      catch( Throwable thr ) {
         Logger.getLogger().error( thr );
      }
   }

   private static File getFileLocationFromLogger() {
      File logDir = LoggingUtil.getLogsDir();
      return logDir == null ? null : new File( logDir, DEFAULT_DIAGNOSTICS_FILE );
   }

   /**
    * Reads the system property on every call, so a path set after initialization also stops
    * further moves.
    */
   private static boolean isCustomFileLocation() {
      if( System.getProperty( DIAGNOSTICS_PROPERTY ) != null ) {
         return true;
      }
      return false;
   }

   private static String getUniqueKey( IDiagnosableService service, IParasoftServiceContext context ) {
      return MessageFormat.format( "{0}-{1}", System.identityHashCode( service ), System.identityHashCode( context ) );
   }

   /** verbosity of information passed to {@link IDiagnosableService#getDiagnosticInfo(IParasoftServiceContext, IDiagnosableService.VerbosityLevel)} */
   private final static IDiagnosableService.VerbosityLevel VERBOSITY = IDiagnosableService.VerbosityLevel.High;

   /** System property: off - diagnostic mode will not be available */
   public final static String DIAGNOSTICS_OFF_PROPERTY = "parasoft.diagnostics.off";

   /** System property: file name for diagnostics messages */
   public final static String DIAGNOSTICS_PROPERTY = "parasoft.diagnostics.file";

   public final static String LS = System.getProperty( "line.separator" );
   /** default file name for diagnostics messages */
   private final static String DEFAULT_DIAGNOSTICS_FILE = "xtest.diagnostics.txt";
   
   /**
    * Frames the header block of each section in the diagnostics file.
    */
   private static final String SEPARATOR = "================================================================================================";
}
