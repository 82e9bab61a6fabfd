package com.ellelia.xtest.reports.internal;

import com.ellelia.xtest.chart.ChartService;
import com.ellelia.xtest.chart.api.IChartService;
import com.ellelia.xtest.common.LocalSettingsUtil;
import com.ellelia.xtest.common.api.progress.EmptyProgressMonitor;
import com.ellelia.xtest.common.io.FileUtil;
import com.ellelia.xtest.common.services.DefaultServicesProvider;
import com.ellelia.xtest.common.services.RawServiceContext;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.reports.api.IReportPublisherService;
import com.ellelia.xtest.reports.api.IReportTransformerDescription;
import com.ellelia.xtest.reports.api.IReportTransformerService;
import com.ellelia.xtest.reports.api.IReportsService;
import com.ellelia.xtest.reports.internal.mail.MailReportPublisherFactory;
import com.ellelia.xtest.reports.internal.transformers.HtmlReportTransformerFactory;
import com.ellelia.xtest.reports.pdf.internal.transformers.PdfReportTransformerFactory;
import com.ellelia.xtest.reports.publish.XRestReportPublisherFactory;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;
import com.ellelia.xtest.services.api.license.ILicenseDefinitionProvider;
import com.ellelia.xtest.services.api.license.ILicenseInfo;
import com.ellelia.xtest.services.api.license.ILicenseListener;
import com.ellelia.xtest.services.api.license.ILicenseService;
import com.ellelia.xtest.services.api.license.rest.ILicenseServerRestClient;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Command-line entry point that turns every XML report in a directory into each report format
 * enabled in a settings file. Output goes to an "output" subdirectory of that directory.
 */
public class ReportGenerationHelper {

  /**
   * Set once in main from the settings file and shared with the report service built afterwards.
   */
  static IParasoftServiceContext _context;

  /**
   * Main method
   */
  public static void main( String[] asArgs ) {

    // Each check prints a message and returns without an exit code, so a bad setup still ends the
    // process normally.
    String sXMLDir = System.getProperty( "reports.xml.dir" );
    if( UString.isEmptyTrimmed( sXMLDir ) ) {
      System.out.println( "'reports.xml.dir' property is required" );
      return;
    }
    File xmlDir = new File( sXMLDir );
    if( !xmlDir.isDirectory() ) {
      System.out.println( "Specfied direcory does not exist: " + xmlDir.getAbsolutePath() );
      return;
    }

    String sSettingsFile = System.getProperty( "settings" );
    if( UString.isEmptyTrimmed( sSettingsFile ) ) {
      System.out.println( "'settings' property is required" );
      return;
    }
    File settingsFile = new File( sSettingsFile );
    if( !settingsFile.isFile() ) {
      System.out.println( "Setup: Settings file does not exist: " + settingsFile.getAbsolutePath() );
      return;
    }
    try {
      // A settings file that cannot be read stops the run before any services are registered.
      Properties preferences = LocalSettingsUtil.load( settingsFile );
      _context = new RawServiceContext( preferences );
    }
    catch( IOException e ) {
      Logger.getLogger().error( e );
      return;
    }

    // Services must be registered before ReportsService is created, so that it can find the
    // transformer and publisher factories.
    ReportServicesProvider.init();

    // Null means the directory could not be listed. An empty array lets the run go on and produce
    // nothing.
    File[] aXmlReports = getReports( xmlDir );
    if( aXmlReports == null ) {
      return;
    }

    ReportsService reportService = new ReportsService( _context );
    List<IReportTransformerDescription> transformers = getEnabledTransformers( reportService, _context );
    // Transformers form the outer loop, so every XML file is rendered in one format before the
    // next format starts.
    for( IReportTransformerDescription transformer : transformers ) {
      for( File xmlFile : aXmlReports ) {
        // The display name is appended directly after the base name with no separator. For
        // example, "a.xml" with display name "X" gives "<dir>/output/aX".
        String sLocation = xmlDir + File.separator + "output" + File.separator
            + FileUtil.getNoExtensionName( xmlFile ) + transformer.getDisplayName();
        System.out.println( "Transforming report to: " + sLocation + " using xml report: " + xmlFile );
        try {
          File generatedReport = reportService.generateReport( EmptyProgressMonitor.getInstance(),
              "transformerReporter", transformer.getId(), xmlFile, sLocation );
          System.out.println( "Generated: " + generatedReport.getName() );
        }
        catch( Exception exc ) {
          exc.printStackTrace();
        }
      }
    }
  }

  /**
   * Keeps only transformers whose id, lowercased, matches a format from the "report.format"
   * preference. "xml" is always added, so XML output is enabled even when no formats are
   * configured.
   */
  static List<IReportTransformerDescription> getEnabledTransformers( IReportsService service,
      IParasoftServiceContext context ) {
    List<IReportTransformerDescription> enabled = new ArrayList<>();
    IReportTransformerDescription[] transformers = service.getAvailableTransformers();
    List<String> formats = getReportFormats( context );
    // getReportFormats always returns a new mutable list, so adding to it here cannot change the
    // preferences.
    formats.add( "xml" );
    for( IReportTransformerDescription transformer : transformers ) {
      String sId = transformer.getId().toLowerCase();
      if( formats.contains( sId ) ) {
        enabled.add( transformer );
      }
    }
    return enabled;
  }

  /**
   * Splits "report.format" on commas, then lowercases and trims each entry. For example, "
   * PDF,Html " becomes ["pdf", "html"]. A missing property gives an empty list, while an empty
   * value gives one empty entry.
   */
  public static List<String> getReportFormats( IParasoftServiceContext context ) {
    List<String> result = new ArrayList<String>();
    String sFormatsString = context.getPreferences().getProperty( "report.format" );
    if( sFormatsString != null ) {
      String[] aFormats = sFormatsString.split( "," );
      for( String sFormat : aFormats ) {
        result.add( sFormat.toLowerCase().trim() );
      }
    }
    return result;
  }

  /**
   * Returns the files whose names end in ".xml". The suffix check is case-sensitive, so ".XML"
   * files are ignored. Returns null when the directory cannot be listed.
   */
  private static File[] getReports( File xmlDirs ) {

    String[] asFilenames = xmlDirs.list( ( dir, name ) -> {
      return name.endsWith( ".xml" );
    } );

    if( asFilenames == null ) {
      return null;
    }

    File[] aReportFiles = new File[asFilenames.length];
    for( int i = 0; i < aReportFiles.length; i++ ) {
      aReportFiles[i] = new File( xmlDirs, asFilenames[i] );
    }

    return aReportFiles;
  }

  /**
   * Process-wide services provider for this tool. Only the first init call installs it.
   */
  public final static class ReportServicesProvider extends DefaultServicesProvider {

    private static ReportServicesProvider INSTANCE;

    private ReportServicesProvider() {}

    public static synchronized void init() {
      // The instance is installed as the services provider before its services are registered.
      // Repeated calls do nothing.
      if( INSTANCE == null ) {
        INSTANCE = new ReportServicesProvider();
        ServiceUtil.setServicesProvider( INSTANCE );
        INSTANCE.initialize();
      }
    }

    private void initialize() {
      registerService( IChartService.class, new ChartService() );
      // Two factories are registered under each factory type. Lookups by that type can therefore
      // see both.
      registerService( IReportTransformerService.Factory.class, new PdfReportTransformerFactory() );
      registerService( IReportTransformerService.Factory.class, new HtmlReportTransformerFactory() );
      registerService( IReportPublisherService.Factory.class, new MailReportPublisherFactory() );
      registerService( IReportPublisherService.Factory.class, new XRestReportPublisherFactory() );
      // License checks in this tool go to the stub below instead of a real license service.
      registerService( ILicenseService.class, new LicenseServiceMock() );
    }
  }

  private static class LicenseServiceMock implements ILicenseService {

    private final List<ILicenseDefinitionProvider> _providers = new ArrayList<ILicenseDefinitionProvider>();
    private final List<String> _activatedControllers = new ArrayList<String>();

    @Override
    public boolean isEnabled( String sRequirementCode ) {
      return true;
    }

    public boolean isEnabled( String sRequirementCode, String sAnalyzerId ) {
      return true;
    }

    public void activateLicense( String sControllerId ) {
      _activatedControllers.add( sControllerId );
    }

    public void notifyUsage( LicenseUsageEvent update ) {}

    public void releaseLicense( String productId ) {}

    public int getLimit( String sRequirementCode ) {
      // -1 is returned for every requirement code.
      return -1;
    }

    public ILicenseInfo getCurrentLicense( String toolId ) {
      return null;
    }

    public ILicenseDefinitionProvider[] getDefinitionProviders() {
      // Returns a fresh array on each call. Nothing here ever adds providers, so the array is
      // always empty.
      return _providers.toArray( new ILicenseDefinitionProvider[_providers.size()] );
    }

    public void addListener( ILicenseListener listener ) {}

    public void removeListener( ILicenseListener listener ) {}

    @Override
    public String generateIdeLicense( String sControllerId ) {
      return null;
    }

    @Override
    public <API extends ILicenseServerRestClient> API createAPIClient( Class<API> clientType, String targetVersion ) {
      return null;
    }

    public String getSignature() {
      return "Daz3Towc7wFHYD6gIs1RsEvdrkRG06qI1xs6lZZQMWHSVZRPv9ICZHa2COe4ctqDhv+MbGiAkFDEODIKsB/9LrJDE/4xfTElLr3DhHRZFPnCOPgY7HZhOpryOuL8yZ7xExeA0kEzBWJcQBDWn7MDGW35IHHC4/Kc3SwIMrI7RrCwc8ErbWhI71dwoyMqbM68o7CMS5Hsp1Y5rcxncxLzQO2vbX4BqNTSx4HQXk8TeLit015lZ6pN0eAaiJf1saz44kKMz57IvXH+NazEsB3EB226BWOP3rOngbGz2PJwz5dSi/E/J++pCf3kZtqVsIECFZyCC4ZBkKdZwiTWblGoTg==";
    }
  }

}
