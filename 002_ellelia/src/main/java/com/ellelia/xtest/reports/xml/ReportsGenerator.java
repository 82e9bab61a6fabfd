package com.ellelia.xtest.reports.xml;

import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.api.progress.ProgressMonitorUtil;
import com.ellelia.xtest.common.application.IApplication;
import com.ellelia.xtest.common.application.UApplication;
import com.ellelia.xtest.common.io.IOUtils;
import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.common.services.ServiceContextLocalData;
import com.ellelia.xtest.common.variables.VariablesResolverUtil;
import com.ellelia.xtest.common.xml.XMLException;
import com.ellelia.xtest.common.xml.XMLUtil;
import com.ellelia.xtest.preference.api.IParasoftPreferenceStore;
import com.ellelia.xtest.preference.api.IPreferenceStoreFactory;
import com.ellelia.xtest.reports.ReportException;
import com.ellelia.xtest.reports.ReportSettings;
import com.ellelia.xtest.reports.ReportsGeneratorSettings;
import com.ellelia.xtest.reports.ReportsUtil;
import com.ellelia.xtest.reports.SessionData;
import com.ellelia.xtest.reports.preferences.ReportPreferencePatcher;
import com.ellelia.xtest.reports.xml.sorter.ViolationsXmlSorter;
import com.ellelia.xtest.reports.xml.storage.ResultsXmlStorage;
import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.results.factory.IResultFactoriesManager;
import com.ellelia.xtest.results.factory.IResultFactory;
import com.ellelia.xtest.results.xapi.UResults;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.license.ILicenseService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Use this class to generate reports in <code>xml</code> format.
 */
public class ReportsGenerator {

  /** Parasoft service context. */
  private final IParasoftServiceContext _context;
  /** Settings for report generation. */
  private final ReportsGeneratorSettings _settings;
  /** Results factories manager. */
  private final IResultFactoriesManager _factoriesManager;
  /** License service. */
  private final ILicenseService _licenseService;

  /**
   * Basic constructor initializing {@code ReportGenerator}
   * @param context parasoft context used to get settings and publish results
   * @param licenseService license service
   */
  public ReportsGenerator( IParasoftServiceContext context, ILicenseService licenseService ) {
    _context = context;
    _licenseService = licenseService;
    // The default settings are built with two null arguments and two true flags; this constructor
    // does not take a preference store, unlike the protected one.
    _settings = new ReportsGeneratorSettings( null, null, true, true );
    // Factories come from the global results registry here, while the protected constructor lets a
    // caller inject its own manager, which may be null.
    _factoriesManager = UResults.getResultFactoriesManager();
  }

  /**
   * Constructor initializing {@code ReportGenerator} with explicit settings and factories manager.
   * @param prefStore input preference store
   * @param context input parasoft context
   * @param settings generation settings
   * @param factoriesManager results factories manager
   * @param licenseService license service
   */
  protected ReportsGenerator( IParasoftPreferenceStore prefStore, IParasoftServiceContext context, ReportsGeneratorSettings settings, IResultFactoriesManager factoriesManager, ILicenseService licenseService ) {
    _context = context;
    _licenseService = licenseService;
    _settings = settings;
    _factoriesManager = factoriesManager;
  }

  /**
   * @return Parasoft service context
   */
  public IParasoftServiceContext getContext() {
    return _context;
  }

  /**
   * Returns the result storage.
   * @return results storage
   */
  public ResultsXmlStorage getResultsXmlStorage() {
    IResultFactory[] aFactories = null;
    // A null manager yields an empty factory array, so the storage is always given a non-null
    // array.
    if( _factoriesManager == null ) {
      aFactories = new IResultFactory[0];
    }
    else {
      aFactories = _factoriesManager.getAllResultFactories();
    }
    return new ResultsXmlStorage( aFactories, _context, _licenseService );
  }

  /**
   * Merges <code>details</code> and <code>core</code> reports call handlers(which generate additional data) and save to
   * forecasted file.
   * @param sCoreFileName file with stored basic report data
   * @param sDetailsFileName file with stored rest of report data
   * @param sReportSettingsDependentFile name of the XML file containing report data dependent on report settings
   * @param outputFile forecasted file
   * @param sessionData session data
   */
  private static void mergeReport( String sCoreFileName, String sDetailsFileName, String sReportSettingsDependentFile, File outputFile, SessionData sessionData ) {
    String[] asHandlerDataFileNames = sessionData.getXmlDataFiles();
    String[] asInFiles = null;

    // Input order for the merge is details first, then the settings-dependent file, then handler
    // files; without details the settings file moves to index 0. For example, 3 handler files give
    // 5 inputs with details and 4 without.
    if( sDetailsFileName != null ) {
      asInFiles = new String[asHandlerDataFileNames.length + 2];
      asInFiles[0] = sDetailsFileName;
      asInFiles[1] = sReportSettingsDependentFile;
      System.arraycopy( asHandlerDataFileNames, 0, asInFiles, 2, asHandlerDataFileNames.length );
    }
    else {
      asInFiles = new String[asHandlerDataFileNames.length + 1];
      asInFiles[0] = sReportSettingsDependentFile;
      System.arraycopy( asHandlerDataFileNames, 0, asInFiles, 1, asHandlerDataFileNames.length );
    }

    // The core file is the base document into which every input file is merged, in array order.
    XMLMerger.merge( sCoreFileName, asInFiles, outputFile.getAbsolutePath() );
  }

  /**
   * Creates and returns an instance of the {@link ReportSettings} initialized based on a context of this reports 
   * generator and the provided additional local settings.
   * 
   * @param localSettings additional local settings or <code>null</code>
   * @param bPublish indicates whether the report will be published to the reports share
   * @param customPublishersSettings settings required by custom publishers
   * @return
   * a new instance of the <code>ReportSettings</code>
   */
  public ReportSettings getReportSettings( Properties localSettings, boolean bPublish, Properties customPublishersSettings ) {
    return getReportSettings( _context, localSettings, bPublish, customPublishersSettings );
  }
  
  /**
   * Creates and returns an instance of the {@link ReportSettings} initialized based on provided parasoft context and
   * additional local settings.
   * 
   * @param context parasoft context or <code>null</code>
   * @param localSettings additional local settings or <code>null</code>
   * @param bPublish indicates whether the report will be published to the reports share
   * @param customPublishersSettings settings required by custom publishers
   * @return
   * a new instance of the <code>ReportSettings</code>
   */
  private static ReportSettings getReportSettings( IParasoftServiceContext context, Properties localSettings, boolean bPublish, Properties customPublishersSettings ) {
    // The store built from local settings is used when non-null; otherwise a clean store from the
    // application factory takes its place.
    IParasoftPreferenceStore reportStore = reportSettingsToStore( localSettings );
    if( reportStore == null ) {
      IApplication application = UApplication.get();
      IPreferenceStoreFactory preferenceStoreFactory = application.getPreferenceStoreFactory();
      reportStore = preferenceStoreFactory.getCleanPreferenceStore();
    }
    // The publish flag is always written, so it overrides any value for that key that came from
    // local settings.
    reportStore.putValue( "results.upload.report.to.tcm.key", String.valueOf( bPublish ) ); 
    if( customPublishersSettings != null ) {
      // custom publisher settings are added only where the store has no value for the key
      for( Enumeration<?> customPublishersIterator = customPublishersSettings.propertyNames(); customPublishersIterator.hasMoreElements(); ) {
        String sKey = (String)customPublishersIterator.nextElement();
        // Because existing keys win, local settings take priority over custom publisher settings
        // for the same key.
        if( !reportStore.contains( sKey ) ) {
          reportStore.putValue( sKey, customPublishersSettings.getProperty( sKey ) );
        }
      }
    }
    return new ReportSettings( reportStore, VariablesResolverUtil.getGlobalVariablesResolver(), context );
  }

  /**
   * Stores given DOM document to given file.
   * @param document DOM document to be saved
   * @param sReportsDir report file store directory name
   * @param sXmlReportName report file name
   * @param bDeleteOnExit sets request for deleting the file on the program exit.
   */
  public static void storeXml( Document document, String sReportsDir, String sXmlReportName, boolean bDeleteOnExit ) {

    // A null name falls back to "report.xml" inside the given directory.
    if( sXmlReportName == null ) {
      sXmlReportName = "report.xml";
    }

    File dataFile = new File( sReportsDir, sXmlReportName );
    File parentFile = dataFile.getParentFile();
    if( parentFile != null ) {
      // The mkdirs result is ignored; if the directory cannot be created, opening the stream fails
      // and is only logged as a warning.
      parentFile.mkdirs();
    }
    if( bDeleteOnExit ) {
      // Deletion is registered before writing, so the file is still removed at exit even if the
      // write fails partway.
      dataFile.deleteOnExit();
    }

    FileOutputStream outStream = null;
    try {
      outStream = new FileOutputStream( dataFile );
      XMLUtil.writeXmlDocument( document, outStream );
    }
    catch( XMLException ex ) {
      // Write failures are logged and not rethrown, so callers cannot tell from this method
      // whether the file was written.
      Logger.getLogger().warn( ex );
    }
    catch( FileNotFoundException ex ) {
      Logger.getLogger().warn( ex );
    }
    finally {
      // The stream is closed on every path, including when it was never opened and is still null.
      IOUtils.close( outStream );
    }
  }

  /**
   * Constructs input preference store. All inner reports with database generate preference store by used preference
   * store dialog(for resolving variables). It's used only temporary <code>PreferenceStore</code>.
   * @param localSettings passed properties when XML data is generated. May not be <code>null</code>.
   * @return prepared <code>IParasoftPreferenceStore</code>.
   */
  private static IParasoftPreferenceStore reportSettingsToStore( Properties localSettings ) {
    IApplication application = UApplication.get();
    IPreferenceStoreFactory preferenceStoreFactory = application.getPreferenceStoreFactory();
    IParasoftPreferenceStore store = preferenceStoreFactory.getCleanPreferenceStore();

    // Whatever the patcher returns is passed on as is; the caller treats a null result as "use a
    // clean store".
    return ReportPreferencePatcher.patchWithLocalSettings( store, localSettings );
  }

  /**
   * Generates dom representation of the <i><b>session data</b></i> for given results.
   * @param generationInfo information about generation
   * @return generated session data for given results in a form of <code>Document</code>
   * @throws ReportException will be thrown when an I/O error occurs while writing debug XML file store
   * @throws XMLException when the XML document cannot be created
   */
  private static Document generateSessionDataXML( PartialReportGenerationInfo generationInfo ) throws ReportException, XMLException {
    Document document = XMLUtil.getCleanXmlDocument();
    Element root = document.createElement( "ResultsSession" );
    // The root element must be attached before the storage writes, because storage receives the
    // document element as its parent.
    document.appendChild( root );

    // The document is registered with the session data before it is filled, so storage code
    // reading the session data sees the same document being built.
    generationInfo.getSessionData().setSessionDataDocument( document );
    ResultsXmlStorage storage = generationInfo.getStorage();
    storage.storeSessionData( document, document.getDocumentElement(), generationInfo );
    return document;
  }

  /**
   * Generates <i><b> XML report fragments</b></i> for given results and writes them to dedicated for that fragments
   * temporary files. Used in the stream mode generation.
   * @param generationInfo {@link PartialReportGenerationInfo} object which should be initialized by given
   *        {@link #getReportsDataDir(IParasoftServiceContext)}
   * @param aResults results subject to XML report generation
   * @throws ReportException will be thrown when an I/O error occur.
   */
  public static void generateXmlReportFragment( PartialReportGenerationInfo generationInfo, IResult[] aResults ) throws ReportException {
    // Results are processed before fragments are stored, so both fragment writers see the updated
    // generation state.
    generationInfo.processResults( aResults );
    storeCoreSessionXMLFragments( generationInfo, aResults );
    storeSessionDataXMLFragments( generationInfo, aResults );
  }

  /**
   * Gets reports data file directory. If it is not yet known for the context, it is resolved and old files in it
   * are cleaned up.
   * @param context of {@link PartialReportGenerationInfo} object which should be initialized by given
   *        Parasoft context.
   * @return reports data file directory
   * @see #REPORT_DATA_DIR_CONTEXT_KEY
   */
  public static File getReportsDataDir( IParasoftServiceContext context ) {
    // The directory is resolved once per context and cached; later calls skip both resolution and
    // cleanup.
    File reportsDataDir = (File)ServiceContextLocalData.getContextData( context, REPORT_DATA_DIR_CONTEXT_KEY );
    if( reportsDataDir == null ) {
      File reportsDir = ReportsUtil.getReportsStorageDir( context );
      reportsDataDir = new File( reportsDir, XML_REPORT_DIR_NAME );

      // Detects old sessions tmp files and deletes them.
      cleanup( reportsDataDir );
      ServiceContextLocalData.addContextData( context, REPORT_DATA_DIR_CONTEXT_KEY, reportsDataDir );
    }
    return reportsDataDir;
  }

  /**
   * Deletes old temporary reports files, to prevent space waste.
   * @param reportsDataDir tmp files directory
   */
  private static void cleanup( File reportsDataDir ) {
    if( !reportsDataDir.exists() ) {
      return;
    }
    String[] aFiles = reportsDataDir.list();
    // list() returns null when the path is not a readable directory, for example a plain file.
    if( aFiles == null ) {
      return;
    }
    long now = System.currentTimeMillis();
    // For all files/dirs inside session dir check if should be deleted.
    for( String sFileName : aFiles ) {
      File childFile = new File( reportsDataDir, sFileName );
      // Entries untouched for more than 24 hours are removed. A directory is only removed when it
      // is empty, because File.delete does not recurse, and delete failures are ignored.
      if( now - childFile.lastModified() > TIME_24_HOURS ) {
        childFile.delete();
      }
    }
  }

  /**
   * Stores <code>SessionData</code> fragments for given results. Stored file is appended file. It means that, only one
   * temporary set of not complete <i>sessionData.xml</i> file exists, without any defined order of file content.
   * @param generationInfo information about a <i>sessionData.xml</i>
   * @param aResults given results
   * @throws ReportException will be thrown when an I/O error occur.
   */
  private static void storeSessionDataXMLFragments( PartialReportGenerationInfo generationInfo, IResult[] aResults ) throws ReportException {
    ResultsXmlStorage storage = generationInfo.getStorage();
    storage.storeSessionDataFragments( generationInfo, aResults );
  }

  /**
   * Generate XML report retained in the {@link PartialReportGenerationInfo}.
   * @param monitor progress monitor or <code>null</code>
   * @param generationInfo retained XML report.
   * @return generated XML report.
   * @throws ReportException will be thrown when an I/O error occur.
   * @throws XMLException when XML generation fails
   */
  public File generateXmlReport( IProgressMonitor monitor, PartialReportGenerationInfo generationInfo ) throws ReportException, XMLException {
    // The monitor is normalized but not otherwise used in this method.
    monitor = ProgressMonitorUtil.nonNull( monitor );
    // Session XMLs must be written before close() and before the merge, which reads
    // report_core.xml from the same data directory.
    generateSessionXMLs( generationInfo );

    generationInfo.close();
    File xmlDir = getReportsDataDir( _context );
    if( !xmlDir.isDirectory() ) {
      if( !xmlDir.mkdirs() ) {
        throw new ReportException( new IOException( "Failed to create reports directory." ) );
      }
    }

    // Core reports directory.
    File reportsDir = ReportsUtil.getReportsDirectory( _context );
    if( reportsDir == null ) {
      throw new ReportException( new IOException( "Failed to create reports directory:" + reportsDir ) );
    }

    String sReportFileName = "report.xml";
    File reportFile = new File( reportsDir, sReportFileName );
    if( reportFile.exists() ) {
      // An existing report.xml is not overwritten; a new name is chosen in the same directory.
      reportFile = ReportsUtil.getNewFileName( sReportFileName, reportFile, reportsDir );
    }

    ReportSettings reportSettings = new ReportSettings(_context, VariablesResolverUtil.getGlobalVariablesResolver());
    boolean bPublish = reportSettings.isPublishToShare();
    ResultsXmlStorage storage = generationInfo.getStorage();
    String sReportSettingsDependentFile = storage.storeReportSettingsDependentData( _context, reportSettings, _settings, bPublish, generationInfo );

    String sMainFile = new File( xmlDir, "report_core.xml" ).getAbsolutePath();
    String sDetailsFile = new File( xmlDir, "report_details.xml" ).getAbsolutePath();

    /*
     * First creating empty file it will also allow to check if the file is writable in order to fail early.
     */
    createReportFileIfNotExist( reportFile );

    // Notifying all sorting handlers that data is ready to be merged.
    ViolationsXmlSorter[] aSorters = generationInfo.getViolationSorters();
    if( aSorters != null ) {
      for( ViolationsXmlSorter sorter : aSorters ) {
        // Sorters must finish merging their result files before the main merge, which reads their
        // output.
        sorter.mergeResultFiles( generationInfo );
      }
    }

    mergeReport( sMainFile, sDetailsFile, sReportSettingsDependentFile, reportFile, generationInfo.getSessionData() );

    return reportFile;
  }

  /**
   * @param reportFile report file to ensure is there.
   * @throws ReportException To indicate that the report file cannot be created or that it is not writable.
   */
  private static void createReportFileIfNotExist( File reportFile ) throws ReportException {
    boolean bFileWritable = reportFile.exists() && reportFile.canWrite();

    if( bFileWritable ) {
      // The file already exists and is writable
      return;
    }

    // Trying explicit creation.
    boolean bFileCreated = false;
    try {
      // createNewFile returns false when the file already exists, so an existing but read-only
      // file is reported as not writable.
      bFileCreated = reportFile.createNewFile() && reportFile.canWrite();
    }
    catch( IOException ioe ) {
      // The IOException is only logged; the failure surfaces through the ReportException below.
      Logger.getLogger().error( ioe );
    }

    if( !bFileCreated ) {
      String sMessage = NLS.getFormatted( Messages.FILE_NOT_WRITABLE, reportFile.getAbsolutePath() );
      throw new ReportException( sMessage );
    }
  }

  /**
   * Stores API fragments for given results. Stored file is appended file. It means that, only one temporary set of not
   * complete API files exists, without any defined order of file content.
   * @param generationInfo information about API files
   * @param aResults given results
   * @throws ReportException will be thrown when an I/O error occur.
   */
  private static void storeCoreSessionXMLFragments( PartialReportGenerationInfo generationInfo, IResult[] aResults ) throws ReportException {
    ResultsXmlStorage storage = generationInfo.getStorage();
    storage.storeSessionFragments( generationInfo, aResults );
  }

  /**
   * Handles session XML generation.
   * @param generationInfo information for report generation
   * @throws ReportException XML exception occur
   * @throws XMLException XML report generation occur.
   */
  private void generateSessionXMLs( PartialReportGenerationInfo generationInfo ) throws ReportException, XMLException {
    Logger.getLogger().setTimer( XML_REPORT_GENERATION );
    // Core session XML is stored before session data; both go to the same session data directory
    // and are deleted on exit.
    storeCoreSessionXML( generationInfo );
    storeSessionDataXML( generationInfo );
    Logger.getLogger().logTimer( XML_REPORT_GENERATION );
  }

  /**
   * Stores <i>session_data.xml</i>.
   * @param generationInfo information about <i>session_data.xml</i>
   * @throws ReportException XML exception occur
   * @throws XMLException XML fail occur.
   */
  private void storeSessionDataXML( PartialReportGenerationInfo generationInfo ) throws ReportException, XMLException {
    Document sessionDataDoc = generateSessionDataXML( generationInfo );
    File sessionDataDir = ResultsSessionData.getSessionDataDir( _context );
    storeXml( sessionDataDoc, sessionDataDir.getAbsolutePath(), "session_data.xml", true );
  }

  /**
   * Stores <i>report_core.xml</i>.
   * @param generationInfo information about <i>report_core.xml</i>
   * @throws ReportException XML exception occur
   */
  private void storeCoreSessionXML( PartialReportGenerationInfo generationInfo ) throws ReportException {
    ResultsXmlStorage storage = generationInfo.getStorage();
    Document document = storage.storeSession( generationInfo );
    File sessionDataDir = ResultsSessionData.getSessionDataDir( _context );
    storeXml( document, sessionDataDir.getAbsolutePath(), "report_core.xml", true );
  }

  /** XML report directory name where are stored all stored XML fragments and should be stored daaset for scheduler. */
  public static final String XML_REPORT_DIR_NAME = "session";
  /** Key of the context local data in which XML report data directory is stored */
  private static final String REPORT_DATA_DIR_CONTEXT_KEY = ReportsGenerator.class.getName() + ".report.data.directory";
  /** XML report generation key string. */
  private static final String XML_REPORT_GENERATION = "XML report generation."; //$NON-NLS-1$
  /** 24 hours in miliseconds. */
  private static final long TIME_24_HOURS = 1000L * 60L * 60L * 24L;
}
