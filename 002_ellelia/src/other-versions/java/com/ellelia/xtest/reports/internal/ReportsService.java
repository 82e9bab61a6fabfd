/*
 * Turns an XML results file into a report through a chosen transformer, then hands the report to
 * each enabled publisher. The public generateReport methods build settings from the context
 * preferences and the global variables resolver. They delegate to the private generateReports,
 * which picks the transformer and makes sure the output directory exists. It then chooses one of
 * two parameter sets from the session data, writes the disk report and, unless coverage monitoring
 * mode is on, runs every enabled publisher. Static helpers build report parameters (output_dir,
 * and message strings read by reflection) and lazily create one default HTML transformer that all
 * instances share.
 */
package com.ellelia.xtest.reports.internal;

import com.ellelia.xtest.common.IStringConstants;
import com.ellelia.xtest.common.ParasoftConstants;
import com.ellelia.xtest.common.TestParametersHelper;
import com.ellelia.xtest.common.USystem;
import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.console.ConsoleServiceUtil;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.api.progress.ProgressDisplayHints;
import com.ellelia.xtest.common.api.progress.ProgressMonitorUtil;
import com.ellelia.xtest.common.api.variables.IVariablesResolver;
import com.ellelia.xtest.common.authors.AuthorsPreferencesUtil;
import com.ellelia.xtest.common.configs.ConfigurationUrl;
import com.ellelia.xtest.common.io.FileUtil;
import com.ellelia.xtest.common.mail.MailSettings;
import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.common.preferences.PropertiesUtil;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.common.runner.IdeRuntimeUtil;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.common.variables.VariablesResolverUtil;
import com.ellelia.xtest.reports.IReportResult;
import com.ellelia.xtest.reports.ISessionData;
import com.ellelia.xtest.reports.ReportSettings;
import com.ellelia.xtest.reports.ReportsUtil;
import com.ellelia.xtest.reports.SessionData;
import com.ellelia.xtest.reports.api.IReportGenerationResult;
import com.ellelia.xtest.reports.api.IReportPublisherService;
import com.ellelia.xtest.reports.api.IReportTransformerDescription;
import com.ellelia.xtest.reports.api.IReportTransformerService;
import com.ellelia.xtest.reports.api.IReportsService;
import com.ellelia.xtest.reports.api.ReportPublishInfo;
import com.ellelia.xtest.reports.internal.compatibility.ImageNameCompatibilityUtil;
import com.ellelia.xtest.reports.internal.transformers.HtmlReportTransformer;
import com.ellelia.xtest.reports.internal.transformers.TransformerUtil;
import com.ellelia.xtest.reports.xml.CustomCharacterSet;
import com.ellelia.xtest.reports.xml.XMLReporterService;
import com.ellelia.xtest.results.rules.RulesDataProvider;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;
import com.ellelia.xtest.services.api.diagnostics.IDiagnosableService;
import com.ellelia.xtest.services.api.diagnostics.ServiceDiagnosticCollector;
import com.ellelia.xtest.services.api.license.ILicenseService;
import com.ellelia.xtest.services.api.license.IParasoftLicensedService;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The reports service implementation. Generates and publishes reports.
 */
public class ReportsService implements IReportsService, IParasoftLicensedService {

  /** Service context */
  private final IParasoftServiceContext _context;

  /**
   * Fallback transformer shared by all instances; it is assigned only inside
   * getDefaultReportTransformer, whose static synchronized lock makes concurrent first calls
   * create a single instance.
   */
  private static IReportTransformerService DEFAULT_REPORT_TRANSFORMER = null;

  /**
   * Taken once when the class loads and handed out unchanged by getImageProvider.
   */
  private static final ReportsImageProvider _IMAGE_PROVIDER = ReportsImageProvider.getInstance();

  /**
   * getIdeXslSuffix returns this suffix when USystem.isVStudio() is false and VS_XSL_SUFFIX when
   * it is true.
   */
  private final static String ECLIPSE_XSL_SUFFIX = "ecl"; //$NON-NLS-1$
  private final static String VS_XSL_SUFFIX = "vs"; //$NON-NLS-1$

  /**
   * Creates a new reporter service based on the specified <i>context</i>.
   * @param context service context
   */
  public ReportsService( IParasoftServiceContext context ) {
    // The context is kept for license, preference, console and publisher lookups made by every
    // later call.
    _context = context;
    // Runs on each construction, so the custom character sets are initialized before this instance
    // generates any report.
    CustomCharacterSet.initCustomCharacterSets();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isLicenseEnabled( IParasoftServiceContext context ) {
    // Returns true only when a license service exists and it enables the report generation feature
    // key; a null service gives false.
    ILicenseService licenseService = ServiceUtil.getLicenseService( context );
    if( null != licenseService && licenseService.isEnabled( "XML-Report-Generation" ) ) { //$NON-NLS-1$
      return true;
    }
    return false;
  }

  //---------------------------------------------------------------------
  //---------------------- IReportGenerationService ---------------------
  //---------------------------------------------------------------------

  /**
   * {@inheritDoc}
   */
  @Override
  public File generateReport( IProgressMonitor monitor, String sReporterId, String sTransformerId, File reportXMLFile, String sReportOutputDir )
          throws IOException {
    // After the monitor is made non-null, the call delegates with an empty report name, which
    // generateReports replaces with "report".
    monitor = ProgressMonitorUtil.nonNull( monitor );
    return generateReport( monitor, sReporterId, sTransformerId, reportXMLFile, sReportOutputDir, "" );
  }

  /**
   * Builds a fresh ReportSettings and MailSettings resolved through the global variables resolver,
   * fills a new Properties from the context preferences, and wraps them in GenerationPreferences
   * with no session data, so generateReports reads the session from the XML file.
   */
  @Override
  public File generateReport( IProgressMonitor monitor, String sReporterId, String sTransformerId, File reportXMLFile, String sReportOutputDir, String sReportName )
          throws IOException {
    monitor = ProgressMonitorUtil.nonNull( monitor );
    IVariablesResolver resolver = VariablesResolverUtil.getGlobalVariablesResolver();
    ReportSettings reportSettings = new ReportSettings( _context, resolver );

    MailSettings mailSettings = new MailSettings( _context, resolver );
    Properties preferences = _context.getPreferences();
    Properties reportParams = new Properties();
    // Parameters that generateReports later sets land in reportParams, a separate Properties
    // object, not in the context's preference object itself.
    PropertiesUtil.safeCopyProperties( preferences, reportParams );

    GenerationPreferences generationPreferences = new GenerationPreferences( mailSettings, reportParams, reportSettings,
                                                                             null );

    String sReportFilePath = sReportOutputDir;
    IReportResult generateReports = generateReports( monitor, sReporterId, sTransformerId, reportXMLFile,
                                                     sReportFilePath, sReportName, generationPreferences );

    // A null report URL becomes an IOException. A URL that cannot be turned into a URI also
    // becomes an IOException that carries only the localized message.
    try {
      URL generatedReport = generateReports.getGeneratedReport();
      if( null != generatedReport ) {
        return new File( generatedReport.toURI() );
      }
      throw new IOException( "Failed to generate report" ); //$NON-NLS-1$
    } catch( URISyntaxException e ) {
      throw new IOException( e.getLocalizedMessage() );
    }
  }

  /**
   * Core pipeline shared by the public overloads. It throws IOException when the directory cannot
   * be created or the disk transform gives no result. Exceptions from individual publishers are
   * logged instead.
   */
  private IReportResult generateReports( IProgressMonitor monitor, String sReporterId, String sTransformerId, File reportXMLFile, String sReportDirPath,
                                         String sReportName, GenerationPreferences preferences ) throws IOException {
    monitor = ProgressMonitorUtil.nonNull( monitor );
    // The meter is stopped in the outer finally, so the timing covers the early returns and the
    // thrown exceptions as well as the normal end.
    PerformanceMeter meter = ReportsProfiler.getMeter( getClass(), "ReportsService.generateReports()" ); //$NON-NLS-1$
    meter.start();
    try {
      Properties properties = preferences.getTransformationProperties();
      ReportSettings reportSettings = preferences.getReportSettings();

      IReportTransformerService transformer = getReportTransformer( sTransformerId );

      // When the path exists as a plain file, isDirectory is false and mkdirs fails, so this path
      // also ends in the IOException.
      File reportDir = new File( sReportDirPath );
      if( !reportDir.isDirectory() ) {
        if( !reportDir.mkdirs() ) {
          throw new IOException( "Can not create reports directory: " + sReportDirPath ); //$NON-NLS-1$
        }
      }
      // A null or whitespace-only name becomes "report", so the prefix and the report_name
      // parameter are never blank.
      if( UString.isEmptyTrimmed( sReportName ) ) {
        sReportName = "report"; //$NON-NLS-1$
      }
      // The prefix is computed from the name without its extension, so "summary.html" and
      // "summary" give the same dev_reports_prefix.
      String sDevReportsPrefix = ReportsUtil.getDevReportsPrefix( FileUtil.getNoExtensionName( sReportName ) );
      properties.setProperty( "dev_reports_prefix", sDevReportsPrefix ); //$NON-NLS-1$

      ISessionData sessionData = preferences.getSessionData();

      // The public overloads pass null session data, so in that case the session is always read
      // back from the report XML file itself.
      if( sessionData == null ) {
        sessionData = SessionData.readSessionData( reportXMLFile );
      }

      // Format choice: for the three listed controller names the 9.x templates apply only when the
      // controller id is "xtest". Any other controller uses them when its version starts with
      // "9.", so "9.2" selects them while "10.1" or a null version does not.
      boolean bReportsFormat9x = false; // applies XSTE 9.x report xsl templates

      String sControllerVersion = sessionData.getControllerVersion();
      String sControllerName = sessionData.getControllerName();
      boolean isXtestController = "xtest".equals( sessionData.getControllerId() ); //$NON-NLS-1$
      if( "SOAtest".equals( sControllerName ) || "Virtualize".equals( sControllerName ) ) { //$NON-NLS-1$ //$NON-NLS-2$
        bReportsFormat9x = isXtestController;
      } else if( "C++test".equals( sControllerName ) ) { //$NON-NLS-1$
        bReportsFormat9x = isXtestController;
      } else {
        if( sControllerVersion != null && sControllerVersion.startsWith( "9." ) ) { //$NON-NLS-1$
          bReportsFormat9x = true;
        }
      }

      // Exactly one parameter set is applied. The two differ in their message resources, the
      // quick-fix flag, and keys such as build_id or test_config_name.
      if( bReportsFormat9x ) {
        applyReportSettings9x( properties, reportSettings, sessionData );
      } else {
        applyReportSettings( properties, reportSettings, sessionData );
      }

      // output_dir, report_name and org_time are set after the settings step, so these values
      // replace any same-named keys that came from the preferences.
      setOutputDirParameter( properties, sReportDirPath );
      properties.setProperty( "report_name", sReportName ); //$NON-NLS-1$
      properties.setProperty( "org_time", //$NON-NLS-1$
                              ReportsUtil.getImagesFormattedDate( sessionData.getSessionStartTime() ) );
      // Session data is written into the same properties, so the disk transform and every later
      // publisher transform see it.
      SessionData.write( sessionData, properties );

      // generate disk report for current transformer
      IReportGenerationResult generationResult = transformReport( transformer, reportXMLFile, properties, "disk_report", sReportDirPath ); //$NON-NLS-1$
      if( generationResult == null ) {
        throw new IOException( "Report generation result not available for transformer " + transformer ); //$NON-NLS-1$
      }

      String sReportPath = FileUtil.getCanonicalPath( generationResult.getReportFile() );
      // In coverage monitoring mode only the console line for the "xml" transformer is suppressed;
      // outside that mode every generated report is announced.
      final boolean bCoverageMonitoringMode = XMLReporterService.isCoverageMonitoringMode( _context );
      if( !bCoverageMonitoringMode || !"xml".equals( transformer.getId() ) ) { //$NON-NLS-1$
        printReportInfoOnConsole( _context, transformer.getDisplayName(), sReportPath );
      }

      // publish report to all enabled publishers
      IReportResult result = new ReportResult( generationResult.getReportFile(), reportXMLFile );

      // Coverage monitoring mode returns right after the disk report, so no publisher runs and the
      // monitor is not used.
      if( bCoverageMonitoringMode ) {
        Logger.getLogger().info( "Runtime mode: coverage detected: skipping reports publish." ); //$NON-NLS-1$
        return result;
      }

      // Publishers get a separate Properties holding only the session data, not the full
      // transformation parameters.
      Properties sessionPreferences = new Properties();
      SessionData.write( sessionData, sessionPreferences );

      // With no enabled publishers the method returns before any task is started on the monitor.
      List<IReportPublisherService> publishers = TransformerUtil.getEnabledReportPublishers( _context );
      if( publishers.isEmpty() ) {
        return result;
      }

      // progress is not shown; 10 ticks per publisher
      monitor.setDisplayHints( ProgressDisplayHints.doNotShowAtAll() );
      // Each publisher gets a 10-tick subtask, so three publishers make a 30-tick task.
      monitor.startTask( "", publishers.size() * 10 ); //$NON-NLS-1$
      try {

        for( IReportPublisherService publisher : publishers ) {
          IReportGenerationResult resultToPublish = generationResult;
          String sReportType = publisher.getExpectedReportType();

          // A publisher that expects a type other than disk_report gets a new transform in its own
          // directory, storage dir / build id / publisher class simple name. A disk_report
          // publisher reuses the disk result.
          if( !"disk_report".equals( sReportType ) ) { //$NON-NLS-1$
            File publisherDir = getPublisherDirectory( _context, publisher.getClass().getSimpleName(),
                                                       sessionData.getBuildId() );
            // Diagnostics are collected only for publishers that implement IDiagnosableService,
            // and before their transform runs.
            if( publisher instanceof IDiagnosableService ) {
              ServiceDiagnosticCollector.collect( publisher, _context );
            }
            // transformReport works on a copy, so this publisher's report_type and output_dir do
            // not leak into the shared properties used by the next publisher. An IOException here
            // is outside the inner try and ends the loop.
            resultToPublish = transformReport( transformer, reportXMLFile, properties, sReportType,
                                               publisherDir.getAbsolutePath() );
          }

          ReportPublishInfo publishInfo = new ReportPublishInfo( sReporterId, sTransformerId, resultToPublish,
                                                                 sessionPreferences );
          // Catching Throwable means a failure inside one publisher's publishReports is logged and
          // the remaining publishers still run.
          try {
            publisher.publishReports( publishInfo, _context, monitor.subTask( 10L ) );
          } catch( Throwable thr ) {
            // catch and log exception, provide fallback to other report publishers
            Logger.getLogger().error( thr );
          }
        }
      } finally {
        // endTask runs in finally, so the task is closed even when a transform throws during the
        // loop.
        monitor.endTask();
      }
      return result;
    } finally {
      meter.stop();
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public IReportTransformerDescription[] getAvailableTransformers() {
    // The result is the registered transformers plus the default HTML transformer, which is
    // appended only when no registered transformer has the same id.
    List<IReportTransformerService> transformersList = ServiceUtil.getServices( IReportTransformerService.class, _context );
    if( transformersList.isEmpty() ) {
      transformersList = new ArrayList<IReportTransformerService>();
    }

    IReportTransformerService defaultReportTransformer = getDefaultReportTransformer();

    boolean bDefaultFound = false;
    for( IReportTransformerService iReportTransformerService : transformersList ) {
      // Matching is by id, so a registered transformer with the default's id takes its place and
      // the default instance is not added.
      if( iReportTransformerService.getId().equals( defaultReportTransformer.getId() ) ) {
        bDefaultFound = true;
        break;
      }
    }

    if( !bDefaultFound ) {
      transformersList.add( defaultReportTransformer );
    }

    return transformersList.toArray( new IReportTransformerDescription[transformersList.size()] );
  } // getAvailableTransformers()

  //---------------------------------------------------------------------
  //----------------------- Helper methods ------------------------------
  //---------------------------------------------------------------------

  /**
   * Sets output_dir parameter suitable for usage in generated reports.
   */
  public static void setOutputDirParameter( Properties parameters, String sOutputDir ) {
    // A trailing file separator is appended so that templates can concatenate file names onto
    // output_dir directly. For example, "out" becomes "out" plus the separator. A null directory
    // is not stored.
    if( ( sOutputDir != null ) && !sOutputDir.endsWith( IStringConstants.FILE_SEPARATOR ) ) {
      sOutputDir = sOutputDir + IStringConstants.FILE_SEPARATOR;
    }
    // A null directory leaves any existing output_dir value untouched instead of clearing it.
    if( sOutputDir != null ) {
      parameters.setProperty( "output_dir", sOutputDir ); //$NON-NLS-1$
    }
  }

  /**
   * Prints information that report was generated
   */
  public static void printReportInfoOnConsole( IParasoftServiceContext context, String sReportType, String sReportPath ) {
    // Only the pairing of an "xml" report type (any letter case) with an IDE-controlled run is
    // suppressed. Any other type, or a run outside the IDE, is written at HIGH severity.
    final boolean bRunInIDE = IdeRuntimeUtil.isIdeControlled( context );
    // don't send to output window XML report data
    if( "xml".equalsIgnoreCase( sReportType ) && bRunInIDE ) { //$NON-NLS-1$
      return;
    }

    ConsoleServiceUtil.getConsoleSafe( context ).writeln( NLS.getFormatted( Messages.GENERATED_REPORT, sReportType, sReportPath ),
        MessageSeverity.HIGH );
  }

  /**
   * Gets transformer for specified id. 
   */
  private IReportTransformerService getReportTransformer( String sTransformerId ) {
    // Both a null id and an id that TransformerUtil cannot resolve fall back to the default HTML
    // transformer, so the result is never null.
    if( sTransformerId == null ) {
      return getDefaultReportTransformer();
    }

    IReportTransformerService transformer = TransformerUtil.getReportTransformer( sTransformerId, _context );
    if( transformer == null ) {
      transformer = getDefaultReportTransformer();
    }

    return transformer;
  }

  /**
   * Generates report for specified parameters.
   */
  private static IReportGenerationResult transformReport( IReportTransformerService transformer, File xmlDocFile,
                                                          Properties inputParameters, String sReportType, String sReportOutputDir ) throws IOException {
    // Working on a copy keeps the caller's properties unchanged; report_type and output_dir here
    // override any values inherited from inputParameters.
    Properties parameters = new Properties();
    parameters.putAll( inputParameters );

    parameters.setProperty( "report_type", sReportType ); //$NON-NLS-1$
    setOutputDirParameter( parameters, sReportOutputDir );

    // The transformer receives the output directory twice: as the raw argument, and in the
    // parameters as output_dir with a trailing separator.
    return transformer.generateReports( xmlDocFile, sReportOutputDir, parameters );
  }

  private static synchronized IReportTransformerService getDefaultReportTransformer() {
    if( DEFAULT_REPORT_TRANSFORMER == null ) {
      DEFAULT_REPORT_TRANSFORMER = new HtmlReportTransformer();
    }
    return DEFAULT_REPORT_TRANSFORMER;
  }

  /**
   * Returns <code>File</code> which points to a directory for report publication.
   * Reports storage directory set in <code>ReportsUtil.getReportsStorageDir()</code>
   * is used as a base for publisher's reports directory. 
   * 
   * @param context context of control service
   * @param sPublisher publisher name which is to receive the reports 
   * @param sBuildId unique identifier of the test run
   * @return <code>File</code> pointing to publication directory
   */
  private static File getPublisherDirectory( IParasoftServiceContext context, String sPublisher, String sBuildId ) {
    // Layout is storage dir / build id / publisher name. The build id has invalid file name
    // characters replaced, and the directory is created when it does not exist yet.
    File reportsDir = ReportsUtil.getReportsStorageDir( context );
    File buildDir = new File( reportsDir, FileUtil.replaceInvalidFileNameChars( sBuildId ) );
    File publisherDir = new File( buildDir, sPublisher );
    if( !publisherDir.exists() ) {
      publisherDir.mkdirs();
    }
    return publisherDir;
  }

  /**
   * Returns a name suffix, which should be used when searching
   * for IDE-specific XSL files.
   * 
   * @return an ecl string or vs string depending on the environment
   */
  public static String getIdeXslSuffix() {
    // The result depends only on USystem.isVStudio(), so it is the same for every call in one
    // process.
    return USystem.isVStudio() ? VS_XSL_SUFFIX : ECLIPSE_XSL_SUFFIX;
  }

  /**
   * Every caller gets the same provider instance created when the class loaded.
   */
  public static ReportsImageProvider getImageProvider() {
    return _IMAGE_PROVIDER;
  }

  /**
   * Builds the 9.x parameter set. It starts with the compatibility message strings and the
   * report_format_9x flag. It then copies many ReportSettings flags as "true"/"false" strings, so
   * the templates see explicit values rather than missing keys.
   */
  private void applyReportSettings9x( Properties reportParams, ReportSettings reportSettings, ISessionData sessionData ) {
    addResourceParameters9x( reportParams );
    reportParams.setProperty( "report_format_9x", Boolean.TRUE.toString() ); //$NON-NLS-1$
    // set test config params
    String sTestConfigName = sessionData.getConfigName();
    // Missing config data becomes an empty string; test_config_origin is also empty when the URL
    // is null or has no protocol.
    reportParams.setProperty( "test_config_name", sTestConfigName != null ? sTestConfigName : "" ); //$NON-NLS-1$ //$NON-NLS-2$

    String sTestConfigOrigin = getTestConfigOrigin( sessionData.getConfigUrl() );
    reportParams.setProperty( "test_config_origin", sTestConfigOrigin != null ? sTestConfigOrigin : "" ); //$NON-NLS-1$ //$NON-NLS-2$

    // test_params is always set: it holds the parameter string when enabled and non-blank, and ""
    // otherwise.
    if( reportSettings.isTestParams() ) {
      String sTestParameters = TestParametersHelper.getTestParametersString( _context );
      if( UString.isNonEmptyTrimmed( sTestParameters ) ) {
        reportParams.setProperty( "test_params", sTestParameters ); //$NON-NLS-1$
      } else {
        reportParams.setProperty( "test_params", "" ); //$NON-NLS-1$ //$NON-NLS-2$
      }
    } else {
      reportParams.setProperty( "test_params", "" ); //$NON-NLS-1$ //$NON-NLS-2$
    }

    // The custom XSL key is added only for a non-empty file name; otherwise any value inherited
    // from the preferences stays.
    String sCustomXslFile = reportSettings.getCustomXSLFileName();
    if( !UString.isEmpty( sCustomXslFile ) ) {
      reportParams.setProperty( "report.custom.xsl.file", sCustomXslFile ); //$NON-NLS-1$
    }

    boolean bSupprMsgsEnabled = reportSettings.isSuppresedMsgsEnabled();
    reportParams.setProperty( "suppr_msgs", String.valueOf( bSupprMsgsEnabled ) ); //$NON-NLS-1$

    boolean bAuthorsDetailsEnabled = reportSettings.isAuthorsDetailsEnabled();
    reportParams.setProperty( "authors_details", String.valueOf( bAuthorsDetailsEnabled ) ); //$NON-NLS-1$

    boolean bContextsDetailsEnabled = reportSettings.isContextsDetailsEnabled();
    reportParams.setProperty( "contexts_details", String.valueOf( bContextsDetailsEnabled ) ); //$NON-NLS-1$

    boolean bDevErrors = reportSettings.isDevErrorsEnabled();
    reportParams.setProperty( "dev_errors", String.valueOf( bDevErrors ) ); //$NON-NLS-1$

    boolean bIgnoreCase = AuthorsPreferencesUtil.getAuthorsPreferences( _context ).isIgnoreCase();
    reportParams.setProperty( "authors_ignorecase", String.valueOf( bIgnoreCase ) ); //$NON-NLS-1$

    boolean bDevReports = reportSettings.isDevReportsEnabled();
    reportParams.setProperty( "dev_reports", String.valueOf( bDevReports ) ); //$NON-NLS-1$

    boolean bShowActiveCSRules = reportSettings.isShowActiveRulesEnabled();
    reportParams.setProperty( "show_active_rules", String.valueOf( bShowActiveCSRules ) ); //$NON-NLS-1$

    String sReportSetupProblems = reportSettings.getReportSetupProblems();
    // Stored lower-cased and trimmed, so " ABC " becomes "abc"; getReportSetupProblems must return
    // a non-null string here.
    reportParams.setProperty( "report.setup.problems", sReportSetupProblems.toLowerCase().trim() ); //$NON-NLS-1$

    boolean bTestCasesDetails = reportSettings.isTestCasesDetailsEnabled();
    reportParams.setProperty( "test_cases_details", String.valueOf( bTestCasesDetails ) ); //$NON-NLS-1$

    boolean bAssociations = reportSettings.isAssociationsEnabled();
    reportParams.setProperty( "associations", String.valueOf( bAssociations ) ); //$NON-NLS-1$

    boolean bTestSuitesOnly = reportSettings.isTestSuitesOnly();
    reportParams.setProperty( "test_suites_only", String.valueOf( bTestSuitesOnly ) ); //$NON-NLS-1$

    String sSendLinksMode = reportSettings.getSendLinksOnly();
    reportParams.setProperty( "send_links_only_mode", sSendLinksMode ); //$NON-NLS-1$

    // width is stored only when it parses as an int. "800" is kept, while "800px" is dropped
    // silently and leaves any earlier width value in place.
    final String sWidth = reportSettings.getReportFixedWidth();
    if( sWidth != null ) {
      // at least check if the value of width string make sense:
      try {
        Integer.parseInt( sWidth );
        reportParams.setProperty( "width", sWidth ); //$NON-NLS-1$
      } catch( NumberFormatException e ) {}
    }

    boolean bFailedTestsOnly = reportSettings.isFailedTestsOnly();
    reportParams.setProperty( "failed_tests_only", String.valueOf( bFailedTestsOnly ) ); //$NON-NLS-1$

    final String sRules = reportSettings.getRulesDocsUrl();
    if( sRules != null ) {
      reportParams.setProperty( "rules_dir_path", sRules ); //$NON-NLS-1$
    }

    // Header image names come from the compatibility helper; only the main header image depends on
    // the session data.
    reportParams.setProperty( "header_img", ImageNameCompatibilityUtil.getHeaderImageName( sessionData ) ); //$NON-NLS-1$
    reportParams.setProperty( "header_exp_img", ImageNameCompatibilityUtil.getHeaderExpImageName() ); //$NON-NLS-1$
    reportParams.setProperty( "header_logo_img", ImageNameCompatibilityUtil.getHeaderLogoImageName() ); //$NON-NLS-1$

    boolean bGenerateGraphs = reportSettings.isGraphsEnabled();
    reportParams.setProperty( "generate_graphs", String.valueOf( bGenerateGraphs ) ); //$NON-NLS-1$

    // set if report should process quick-fixes stored inside xml data
    reportParams.setProperty( "process_quick_fixes", Boolean.TRUE.toString() ); //$NON-NLS-1$
  }

  /**
   * Builds the non-9.x parameter set. Compared with the 9.x path it adds build_id,
   * report.coverage.limit and tool_name, and it derives process_quick_fixes from whether rule data
   * has quick fixes.
   */
  private void applyReportSettings( Properties reportParams, ReportSettings reportSettings, ISessionData sessionData ) {
    addResourceParameters( reportParams );

    boolean bIgnoreCase = AuthorsPreferencesUtil.getAuthorsPreferences( _context ).isIgnoreCase();
    reportParams.setProperty( "authors_ignorecase", String.valueOf( bIgnoreCase ) ); //$NON-NLS-1$
    final String sWidth = reportSettings.getReportFixedWidth();
    if( sWidth != null ) {
      // at least check if the value of width string make sense:
      try {
        Integer.parseInt( sWidth );
        reportParams.setProperty( "width", sWidth ); //$NON-NLS-1$
      } catch( NumberFormatException e ) {}
    }
    // build_id is added only when the session carries one; a null id leaves the key unset.
    String sBuildId = sessionData.getBuildId();
    if( sBuildId != null ) {
      reportParams.setProperty( "build_id", sBuildId ); //$NON-NLS-1$
    }

    final String sRules = reportSettings.getRulesDocsUrl();
    if( sRules != null ) {
      reportParams.setProperty( "rules_dir_path", sRules ); //$NON-NLS-1$
    }

    boolean bGenerateGraphs = reportSettings.isGraphsEnabled();
    reportParams.setProperty( "generate_graphs", String.valueOf( bGenerateGraphs ) ); //$NON-NLS-1$

    // The flag is "true" only when RulesDataProvider reports quick fixes for this context.
    boolean bProcessQFixes = new RulesDataProvider( _context, null ).hasQuickFixes();
    reportParams.setProperty( "process_quick_fixes", String.valueOf( bProcessQFixes ) ); //$NON-NLS-1$

    if( reportSettings.isTestParams() ) {
      String sTestParameters = TestParametersHelper.getTestParametersString( _context );
      if( UString.isNonEmptyTrimmed( sTestParameters ) ) {
        reportParams.setProperty( "test_params", sTestParameters ); //$NON-NLS-1$
      } else {
        reportParams.setProperty( "test_params", "" ); //$NON-NLS-1$ //$NON-NLS-2$
      }
    } else {
      reportParams.setProperty( "test_params", "" ); //$NON-NLS-1$ //$NON-NLS-2$
    }

    // The coverage limit is an int, so this key is always present as a decimal string.
    int reportCoverageLimit = reportSettings.getReportCoverageLimit();
    reportParams.setProperty( "report.coverage.limit", String.valueOf( reportCoverageLimit ) ); //$NON-NLS-1$

    String sReportSetupProblems = reportSettings.getReportSetupProblems();
    reportParams.setProperty( "report.setup.problems", sReportSetupProblems.toLowerCase().trim() ); //$NON-NLS-1$

    // tool_name is set only when the controller id maps to a known tool name.
    String sName = getToolName( sessionData );
    if( sName != null ) {
      reportParams.setProperty( "tool_name", getToolName( sessionData ) ); //$NON-NLS-1$
    }

  }

  /**
   * Two-step lookup: controller id to tool identifier, then tool identifier to display name;
   * either step may yield null.
   */
  private static String getToolName( ISessionData sessionData ) {
    String sControllerId = sessionData.getControllerId();
    String sToolIdentifier = ParasoftConstants.getToolIdentifier( sControllerId );
    return ParasoftConstants.getToolName( sToolIdentifier );
  }

  /* 
   * Gets test configuration origin (protocol part of config url)
   * 
   * @param sConfigUrl Url of configuration, format as returned by ISessionData#getConfigUrl()
   * @return configuration protocol
   */
  private static String getTestConfigOrigin( String sConfigUrl ) {
    // Null is returned for a null URL or an empty protocol; the caller then stores "".
    if( sConfigUrl == null ) {
      return null;
    }

    ConfigurationUrl confUrl = new ConfigurationUrl( sConfigUrl );

    String sConfigProtocol = confUrl.getProtocol();
    if( UString.isEmpty( sConfigProtocol ) ) {
      return null;
    }

    // The first character is upper-cased, so "file" becomes "File" before it is inserted into the
    // origin message.
    sConfigProtocol = Character.toString( sConfigProtocol.charAt( 0 ) ).toUpperCase() + sConfigProtocol.substring( 1 );
    return NLS.getFormatted( Messages.TEST_CONFIGURATION_ORIGIN, sConfigProtocol );
  }

  /**
   * Copy String resources into report parameters. <br>
   * So they are available for transform-time usage (globals).
   */
  public static void addResourceParameters( Properties reportParams ) {
    // Every static field of this package's Messages class is exposed to templates under its own
    // field name.
    Field[] aFields = com.ellelia.xtest.reports.internal.Messages.class.getDeclaredFields();
    addResourceParameters( reportParams, aFields );
  }

  /**
   * Add XSTE 9.x specific parameters to parameters list.
   */
  public static void addResourceParameters9x( Properties reportParams ) {
    // Same mechanism as addResourceParameters, reading the compatibility Messages class used by
    // the 9.x templates.
    Field[] aFields = com.ellelia.xtest.reports.internal.compatibility.Messages.class.getDeclaredFields();
    addResourceParameters( reportParams, aFields );
  }

  /*
   * Appends given static fields to report parameters list
   */
  private static void addResourceParameters( Properties reportParams, Field[] aFields ) {
    // Each static field's value is stored under the field's name, and non-static fields are
    // skipped. Reflection errors are logged per field, so one failing field does not stop the
    // others.
    for( Field field : aFields ) {
      try {
        if( Modifier.isStatic( field.getModifiers() ) ) {
          reportParams.setProperty( field.getName(), field.get( null ).toString() );
        }
      } catch( IllegalArgumentException e ) {
        Logger.getLogger().error( e );
      } catch( IllegalAccessException e ) {
        Logger.getLogger().error( e );
      }
    }
  }
}
