/*
 * Adapts the xml reporter to the result-reporter service contract. openReport checks and announces
 * the reports directory and then starts the partial report. reportResult forwards each result as
 * an xml fragment. closeReport finalizes the xml file and hands it to each reports service from
 * ServiceUtil.getServices, which transforms it into the formats listed in the report.format
 * preference, either in this VM or first through a separate VM launcher. After transformation the
 * xml file may be deleted in coverage mode, the new files may be zipped, and the statistics
 * history is patched. Calls must come in the order open, report, close, because the reporter state
 * is created in openReport.
 */
package com.ellelia.xtest.reports.xml;

import com.ellelia.xtest.common.UZip;
import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.console.ConsoleServiceUtil;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.api.progress.ProgressDisplayHints;
import com.ellelia.xtest.common.api.progress.ProgressMonitorUtil;
import com.ellelia.xtest.common.filters.IFilter;
import com.ellelia.xtest.common.io.FileUtil;
import com.ellelia.xtest.common.io.IOUtils;
import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.reports.ReportsUtil;
import com.ellelia.xtest.reports.api.IReportTransformerDescription;
import com.ellelia.xtest.reports.api.IReportsService;
import com.ellelia.xtest.reports.internal.ReportsProfiler;
import com.ellelia.xtest.reports.xml.launcher.TransformerLauncher;
import com.ellelia.xtest.reports.xml.launcher.TransformerLauncherCmdLine;
import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.results.api.IResultReporterService;
import com.ellelia.xtest.services.api.IControllerInfo;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;
import com.ellelia.xtest.services.api.diagnostics.IDiagnosableService;
import com.ellelia.xtest.services.api.license.ILicenseService;
import com.ellelia.xtest.services.api.license.IParasoftLicensedService;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipOutputStream;

public class XMLReporterService implements IResultReporterService, IDiagnosableService, IParasoftLicensedService{

  ///////////////////////////////////////////////////////////////////////////////////////////////
  // Public methods
  
  public XMLReporterService( IParasoftServiceContext context ){
    _context = context;
    _console = ConsoleServiceUtil.getConsoleSafe( context );
    // One XMLReporter per service instance holds the partial report state across openReport,
    // reportResult and closeReport.
    _xmlReporter = new XMLReporter( context );
  }
  
  /**
   * True only when a license service exists and grants the XML-Report-Generation feature; with no
   * license service the result is false rather than an exception.
   */
  public boolean isLicenseEnabled(IParasoftServiceContext context) {
    ILicenseService licenseService = ServiceUtil.getLicenseService(context);
    if(licenseService!=null && licenseService.isEnabled("XML-Report-Generation")) {
      return true;
    }
    return false;
  }
  
 public Properties getServiceSettings( IParasoftServiceContext context ){
   return ResultReporterDiagnostics.getServiceSettings( context );
 }

 /**
  * The verbosity level is not used, so the same diagnostic text is returned at every level.
  */
 public String getDiagnosticInfo( IParasoftServiceContext context, VerbosityLevel level ){
   return ResultReporterDiagnostics.getDiagnosticInfo( this, context );
 }
 
  ///////////////////////////////////////////////////////////////////////////////////////////////
  // IResultReporterService interface
 
  public String getId(){
    return ID;
  }

  /**
   * Diagnoses the configured location before starting the report: an invalid location gets a
   * warning, a resolved directory is then announced as the default in use, and an unresolvable
   * directory is logged as an error. The report is opened in every case, so results are still
   * collected, but closeReport then returns without generating anything.
   */
  public void openReport( IControllerInfo controllerInfo ){
    String sReportsLoc = ReportsUtil.getReportsLocation( _context );
    // isValidLocation may create the directory as a side effect, so this call has to come before
    // the directory is resolved below.
    boolean bReportsLocationValid = isValidLocation( sReportsLoc );
    if ( !bReportsLocationValid ) {
      String sMessage = NLS.getFormatted( 
        Messages.REPORT_LOCATION_NOT_SPECIFIED, "report.location" );
      _console.writeln( sMessage, MessageSeverity.HIGH );
      Logger.getLogger().warn( sMessage );
    }
    
    File reportsLoc = ReportsUtil.getReportsDirectory( _context );
    if ( !bReportsLocationValid && reportsLoc != null ) {
      String sMessage = NLS.getFormatted( 
          Messages.REPORT_LOCATION_USE_DEFAULT, reportsLoc.getAbsolutePath() );
      _console.writeln( sMessage, MessageSeverity.HIGH );
      Logger.getLogger().info( sMessage );
    }
    if( reportsLoc == null ) {
      String sMessage = NLS.getFormatted( Messages.REPORT_LOCATION_NOT_DETERMINE, 
          "report.xml" , "report.location" );
      _console.writeln( sMessage, MessageSeverity.HIGH );
      Logger.getLogger().error( sMessage );
    }

    _xmlReporter.openReport( controllerInfo );
  }
  
  /**
   * Valid means not blank and, after trimming, an existing or newly created directory that
   * ReportsUtil finds writable. For example "  " fails at once, while " out " resolves to the
   * absolute path of out, which is created together with its parents if absent.
   */
  private static boolean isValidLocation(String sReportsLoc) {
    if( UString.isEmptyTrimmed(sReportsLoc )) {
      return false;
    }
    sReportsLoc = sReportsLoc.trim();
    File reportsDir = new File(sReportsLoc).getAbsoluteFile();
    // mkdirs is only tried when the path is not already a directory; a regular file at that path
    // makes mkdirs fail and the location invalid.
    if(!reportsDir.isDirectory() && !reportsDir.mkdirs()){
      return false;  
    }
    if(!ReportsUtil.isReportsDirWritable(reportsDir)){
      return false;
    }
    return true;
  }

  /**
   * The monitor is not used; each result is written at once as a fragment.
   */
  public void reportResult( IResult result, IProgressMonitor monitor ){
    _xmlReporter.reportResult( result );
  }

  /**
   * Skips generation when no reports directory resolves or the xml report could not be produced.
   * generationStartTime is taken before the xml report is written, so the archive filter later
   * picks up files written from that point on.
   */
  public void closeReport( IProgressMonitor monitor ){
    monitor = ProgressMonitorUtil.nonNull( monitor );
    File reportsLoc = ReportsUtil.getReportsDirectory( _context );
    if ( reportsLoc == null ) {
      return;
    }
    long generationStartTime = System.currentTimeMillis();
    File xmlFile = _xmlReporter.generateReport( monitor );
    if( xmlFile == null ) {
      return;
    }
    
    PerformanceMeter meter = ReportsProfiler.getMeter( 
      getClass(), "XMLReporterService.generateReports()");
    meter.start();
    
    try{
      generateReports(xmlFile, reportsLoc, _context, _console, monitor);
    }finally{
      // This cleanup runs even when transformation throws. Deletion in coverage mode comes before
      // archiving, so the deleted xml file is not in the zip, and patchHistory runs last.
      if( isCoverageMonitoringMode( _context ) ) {
        Logger.getLogger().info( "Runtime mode: coverage detected: remove temporary xml data." );
        xmlFile.delete();
      }
      if( isReportArchiveEnabled( _context ) ) {
        Logger.getLogger().info( "Generating zip report archive." );
        createArchive( _context, xmlFile, reportsLoc, generationStartTime );
      }
      meter.stop();
      
      _xmlReporter.patchHistory();
    }
  }

  /**
   * With report.separate_vm set to true, a separate VM is tried first and this VM is used only
   * when that attempt returns 1. A result of 2, meaning an exception while building or launching,
   * or any other launcher result does not trigger the fallback.
   */
  public static void generateReports( File xmlFile, File reportLocation, IParasoftServiceContext context,
      IConsole console, IProgressMonitor monitor  ) {
    if( isRunInSeparateVM( context ) ){
      if( generateReportsInSeparateVM(xmlFile, reportLocation, context, console) == 1 ){
        generateReportsInSameVM(xmlFile, reportLocation, context, console, monitor);
      }
    } else {
      generateReportsInSameVM(xmlFile, reportLocation, context, console, monitor);
    }
  }
  
  /**
   * Services run one after another; failures during one service's transformations are caught in
   * the per-service overload, so later services still run.
   */
  public static void generateReportsInSameVM(File xmlFile, File reportLocation, IParasoftServiceContext context,
      IConsole console, IProgressMonitor monitor){
    List<IReportsService> services = getReportsServices( context );
    for( IReportsService service : services){
      generateReports(service, xmlFile, reportLocation, context, console, monitor);
    }
  }
  
  /**
   * Runs each enabled transformer of the service in turn. Each gets a 10-unit subtask of a
   * progress task sized transformers.size() * 10, so 3 transformers give a 30-unit task. A failing
   * transformer is reported on the console and log and skipped, so the remaining ones still run.
   */
  private static void generateReports( IReportsService service, File xmlFile, File reportLocation, 
      IParasoftServiceContext context, IConsole console, IProgressMonitor monitor ){
    Logger.getLogger().info( "Generating report using service: " + service.getClass().getName() );
    List<IReportTransformerDescription> transformers = getEnabledTransformers( service, context );    
    monitor.setDisplayHints( ProgressDisplayHints.doNotShowAtAll() );
    monitor.startTask( "", transformers.size() * 10 );
    try{
      String sLocation = reportLocation.getAbsolutePath();
      Logger.getLogger().info( "Transforming report to: " + sLocation
          + " using xml report: " + xmlFile );
      
      for( IReportTransformerDescription transformer : transformers){
        Logger.getLogger().info( "Transforming: " + xmlFile.getPath() + " using transformer: " + 
          transformer.getDisplayName() );
        
        try{
          File generatedReport = 
            service.generateReport(
                monitor.subTask(10), ID, transformer.getId(), xmlFile, sLocation );
          // A service may return null, which is logged as the text null instead of being passed to
          // the path lookup.
          String sGeneratedFileName = 
              (generatedReport == null) ? "null" : FileUtil.getCanonicalPath(generatedReport);
          
          Logger.getLogger().info( "Succesfully generated manager report: " + sGeneratedFileName );
        } catch(Exception exc){
          String sExcMessage = NLS.getFormatted( Messages.FAILED_TO_GENERATE_REPORT_PATTERN, xmlFile.getPath(), transformer.getDisplayName() );
          console.writeln( sExcMessage, MessageSeverity.HIGH );
          Logger.getLogger().error( "Failed to transform: " + xmlFile.getPath() +
            " using transformer: " + transformer.getDisplayName(), exc ); 
        } 
      }
    } catch(Exception exc){
      String sMessage = NLS.getFormatted( Messages.FAILED_TO_GENERATE_REPORT_USING_SERVICE, service.getClass().getName() );
      console.write( sMessage, MessageSeverity.HIGH );
      Logger.getLogger().error( sMessage, exc );
    } finally {
      // endTask runs even after a failure, so the task opened by startTask is always closed.
      monitor.endTask();
    }
  }
  
  
  /**
   * Returns 1 when no command line could be built, 2 when building or launching throws, and
   * otherwise whatever the launcher returns. builder.cleanup runs in every one of these cases.
   */
  private static int generateReportsInSeparateVM(File xmlFile, File reportLocation, 
      IParasoftServiceContext context, IConsole console){
    console.writeln( Messages.RUNNING_SEPARATE_VM_GENERATION, MessageSeverity.HIGH);
    TransformerLauncherCmdLine builder = 
        new TransformerLauncherCmdLine(xmlFile, reportLocation, context);    
    try{
      String[] cmdLine = builder.buildCommandLine();
      if(cmdLine == null) {
        console.writeln( Messages.FAILED_TO_CREATE_COMMAND_LINE, MessageSeverity.HIGH );
        Logger.getLogger().error( "Failed to create command line for separate report generation VM." );
        return 1;
      }
      TransformerLauncher launcher = new TransformerLauncher();
      return launcher.launch( cmdLine, console );
    } catch(Exception e){
      console.writeln(Messages.SEPARATE_VM_GENERATION_FAILED, MessageSeverity.HIGH);
      Logger.getLogger().error(e);
      return 2;
    } finally{
      builder.cleanup();
    }
  }
  
  /**
   * Matches transformer ids, lower-cased, against the report.format entries plus xml, so a
   * transformer with id xml is enabled even when report.format is unset. With report.format =
   * "HTML, pdf" the formats become [html, pdf, xml], and a transformer with id PDF is enabled.
   * Appending xml is possible because getReportFormats builds a new list on each call.
   */
  static List<IReportTransformerDescription> getEnabledTransformers( 
      IReportsService service, IParasoftServiceContext context ) {
    List<IReportTransformerDescription> enabled = new ArrayList<IReportTransformerDescription>();
    IReportTransformerDescription[] transformers = service.getAvailableTransformers();
    List<String> formats = getReportFormats(context);
    formats.add("xml");
    for(IReportTransformerDescription transformer : transformers){
      String sId = transformer.getId().toLowerCase();
      if(formats.contains( sId )){
        enabled.add(transformer);
      }
    }
    return enabled;
  }

  static List<IReportsService> getReportsServices(IParasoftServiceContext context) {
    return ServiceUtil.getServices( IReportsService.class, context );
  }
  
  /**
   * Zips files under reportDir whose modification second is at or after the generation start
   * second, leaving out the zip file itself. Times are compared in whole seconds: with a start at
   * 12,345,678 ms and a file modified at 12,345,100 ms, both give 12,345 s, so the file is
   * included. Failures are logged and announced on the console but not thrown to the caller.
   */
  public static void createArchive( 
    IParasoftServiceContext context, File reportFile, final File reportDir, 
    final long generationTime ) {
    final File zipFile = getZipFileName( reportFile, reportDir );
    FileOutputStream fos = null;
    ZipOutputStream zipStream = null;
    try {
      fos = new FileOutputStream( zipFile );
      zipStream = new ZipOutputStream( fos );
      UZip.zipDir( reportDir.getPath(), zipStream, false, new IFilter(){
        public boolean accepts( Object obj ) {
          if( !( obj instanceof File ) ) {
            return false;
          }

          File file = (File)obj;
          // The zip file is created in reportDir before zipping starts, so it would otherwise pass
          // the time filter.
          if( file.equals( zipFile ) ) {
            return false;
          }
          if( toSeconds( file.lastModified() ) >= toSeconds( generationTime ) ) {
            return true;
          }
          return false;
        }
      });
      
      Logger.getLogger().info(
          "Generated zip report archive:" + zipFile.getPath() );
      ConsoleServiceUtil.getConsoleSafe( context ).writeln( 
          NLS.getFormatted( Messages.GENERATED_REPORT_ARCHIVE, zipFile.getPath() ), 
          MessageSeverity.HIGH );
    } catch( Exception ex ) {
      Logger.getLogger().info(
        "Failed to generate zip report archive:" + zipFile.getPath() );
      Logger.getLogger().warn( ex );
      ConsoleServiceUtil.getConsoleSafe( context ).writeln( 
          NLS.getFormatted( Messages.FAILED_TO_GENERATE_REPORT_ARCHIVE, zipFile.getPath() ), 
          MessageSeverity.HIGH );
      return;
    } finally {
      IOUtils.close( zipStream );
    }
  }
  
  private static long toSeconds( long generationTime ) {
    // Integer division truncates, e.g. 1999 ms becomes 1 s.
    return generationTime / 1000;
  }

  /**
   * Names the archive after the report file without its extension plus .zip, placed in the parent
   * directory. If that file already exists, ReportsUtil supplies a new name instead.
   */
  private static File getZipFileName( File reportFile, File parent ) {
    String noExtensionName = FileUtil.getNoExtensionName( reportFile );
    File zipFile = new File( parent, noExtensionName + ".zip" );
    if( zipFile.exists() ) {
      zipFile = ReportsUtil.getNewFileName( zipFile.getName(), zipFile, parent );
    }
    return zipFile;
  }

  /**
   * Splits report.format on commas and lower-cases and trims each entry, so "PDF , Html" gives
   * [pdf, html]. An unset property gives an empty list, and a new list is returned on each call.
   */
  public static List<String> getReportFormats(IParasoftServiceContext context){
    List<String> result = new ArrayList<String>();
    String sFormatsString = context.getPreferences().getProperty( "report.format" );
    if ( sFormatsString != null ) {
      String[] aFormats = sFormatsString.split( "," );
      for ( String sFormat : aFormats ){
        result.add( sFormat.toLowerCase().trim() );
      }
    }
    return result;
  }
  
  /**
   * Returns extensions of reports in the result reports directory chosen by reports.
   * @param context - Parasoft service context
   * @return list of extensions for reports in the result reports directory
   */
  public static List<String> getReportExtensions(IParasoftServiceContext context){
    List<String> result = new ArrayList<String>();
    String sFormatsString = context.getPreferences().getProperty( "report.format" );
    if ( sFormatsString != null ) {
      String[] aFormats = sFormatsString.split( "," );
      for ( String sFormat : aFormats ){
        // The custom check compares the lower-cased, trimmed entry, like the other entries.
        if ( "custom".equals( sFormat.toLowerCase().trim() ) ) {
          // A custom entry maps to report.custom.extension, lower-cased and trimmed, and is
          // dropped when that property is unset or blank. For example "html,Custom" with the
          // extension " TXT " yields [html, txt].
          String sCustomExt = context.getPreferences().getProperty( "report.custom.extension" );
          if ( sCustomExt != null && sCustomExt.trim().length() > 0 ){
            result.add( sCustomExt.toLowerCase().trim() );
          }
        } else {
          result.add( sFormat.toLowerCase().trim() );
        }
      }
    }
    return result;
  }
  
  /**
   * Returns true if xtest run in coverage monitoring mode 
   * @param context - Parasoft service context
   * @return true if setting &quot;runtime.mode&quot; is equal to &quot;coverage&quot;
   */
  public static boolean isCoverageMonitoringMode(IParasoftServiceContext context) {
    Properties contextPreferences = context.getPreferences();
    String sRuntimeMode = contextPreferences.getProperty( "runtime.mode" );
    // equalsIgnoreCase is false for a null argument, so an unset runtime.mode is not coverage
    // mode.
    return "coverage".equalsIgnoreCase( sRuntimeMode );
  }
  
  public static boolean isReportArchiveEnabled(IParasoftServiceContext context) {
    Properties contextPreferences = context.getPreferences();
    String sReportArchive = contextPreferences.getProperty( "report.archive" );
    // Boolean.parseBoolean is true only for "true" in any letter case; an unset or any other value
    // disables archiving.
    return Boolean.parseBoolean( sReportArchive );
  }
  
  /**
   * Parsed the same way as report.archive: only "true", in any letter case, enables the separate
   * VM.
   */
  private static boolean isRunInSeparateVM(IParasoftServiceContext context){
    String sValue = context.getPreferences().getProperty( "report.separate_vm" );
    return Boolean.parseBoolean(sValue);
  }
  
  /////////////////////////////////////////////////////////////////////////////
  // Implementation 

  private final IParasoftServiceContext _context;
  private final IConsole _console;
  private final XMLReporter _xmlReporter;
  /**
   * Returned by getId and passed to each reports service's generateReport as the reporter id.
   */
  private static final String ID = "transformerReporter";
}
