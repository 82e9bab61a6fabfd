package com.ellelia.xtest.coverage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ellelia.xtest.common.services.simulator.OSGiServicesProviderSimulator;
import com.ellelia.xtest.configuration.api.ITestConfiguration;
import com.ellelia.xtest.configuration.api.ITestConfigurationsService;
import com.ellelia.xtest.coverage.api.ICoverageImportSummary;
import com.ellelia.xtest.coverage.api.ICoverageService;
import com.ellelia.xtest.coverage.api.ICoverageSessionManager;
import com.ellelia.xtest.results.api.IResultsServiceContext;
import com.ellelia.xtest.results.api.ISetupResult;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The registered coverage service reads a coverage XML report, computes the line coverage of the
 * read data and writes it to a coverage XML report that reads back the same.
 */
public class CoverageServiceTest {

  @Rule
  public TemporaryFolder _tmp = new TemporaryFolder();

  private OSGiServicesProviderSimulator _services;

  @Before
  public void setUp() throws Exception {
    Set<File> pluginDirs = new LinkedHashSet<File>();
    // Same plugin lookup as the rules service test: the folder two levels above each OSGI-INF
    // directory on the class path.
    for( URL url : Collections.list( getClass().getClassLoader().getResources( "OSGI-INF" ) ) ) {
      pluginDirs.add( new File( url.toURI() ).getParentFile().getParentFile() );
    }
    _services = new OSGiServicesProviderSimulator( pluginDirs.toArray( new File[0] ), _tmp.newFolder( "storage" ), null );
    _services.install();
  }

  @After
  public void tearDown() {
    _services.uninstall();
  }

  @Test
  public void coverageXmlIsReadAndWritten() throws Exception {
    File dir = _tmp.newFolder( "project" );
    File source = new File( dir, "Foo.java" );
    write( source, "class Foo {\n void a() {\n  x();\n  y();\n }\n void b() {\n  z();\n }\n}\n" );
    File configsDir = new File( dir, "configs" );
    configsDir.mkdirs();
    write( new File( configsDir, "Coverage.properties" ), "configuration.name=Coverage\n" );
    File report = new File( dir, "coverage.xml" );
    write( report, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Coverage ver=\"2\">\n"
      + "<VersionInfos><VersionInfo id=\"LC\" ver=\"1\"/></VersionInfos>\n"
      + "<Locations><Loc locRef=\"1\" uri=\"" + source.toURI() + "\"/></Locations>\n"
      + "<Tests><Test testRef=\"1\" id=\"FooTest.testA\"/><Test testRef=\"2\" id=\"FooTest.testB\"/></Tests>\n"
      + "<CoverageData type=\"LC\"><CvgData locRef=\"1\">"
      + "<Stats><Item itemRef=\"1\" id=\"a\" name=\"a()\"/><Item itemRef=\"2\" id=\"b\" name=\"b()\"/></Stats>"
      + "<Static><StatCvg itemRef=\"1\" elems=\"3 4\"/><StatCvg itemRef=\"2\" elems=\"7\"/></Static>"
      + "<Dynamic><DynCvg itemRef=\"1\"><CtxCvg testRefs=\"1\" elemRefs=\"3\"/><CtxCvg testRefs=\"2\" elemRefs=\"4\"/>"
      + "</DynCvg></Dynamic></CvgData></CoverageData>\n</Coverage>\n" );

    Properties prefs = new Properties();
    prefs.setProperty( "configuration.dir.builtin", configsDir.getAbsolutePath() );
    // Local storage goes under the project folder inside the temp folder.
    prefs.setProperty( "local.storage.dir", new File( dir, "local" ).getAbsolutePath() );
    IResultsServiceContext context = new IResultsServiceContext() {
      @Override
      public Properties getPreferences() {
        return prefs;
      }

      @Override
      public ITestConfiguration getTestConfiguration() {
        // The configuration is looked up through this same context on every call.
        return ServiceUtil.getService( ITestConfigurationsService.class, this ).getTestConfiguration( "builtin://Coverage" );
      }

      @Override
      public void reportSetupResult( ISetupResult result ) {}
    };

    ICoverageService service = ServiceUtil.getService( ICoverageService.class, context );
    ICoverageSessionManager session = service.getSessionManager();
    // Both LC and DC are offered, in this order, although the report holds only LC data.
    assertEquals( Arrays.asList( "LC", "DC" ), session.getCoverageTypeIds() );

    ICoverageImportSummary summary = session.importCoverage( report.toURI().toURL(), null );
    assertEquals( 1, summary.getCount() );
    assertEquals( "2/3", session.getMetricsProvider( "LC" ).getTotalMetric().toString() );

    File exported = new File( dir, "exported.xml" );
    // Export, then import into a separate "copy" session: the same 2/3 must come back.
    session.exportCoverage( exported.toURI().toURL(), new Properties(), null );
    String sExported = new String( Files.readAllBytes( exported.toPath() ), StandardCharsets.UTF_8 );
    // The test names are written too, not only the covered lines.
    assertTrue( sExported, sExported.contains( "FooTest.testB" ) );

    ICoverageSessionManager copy = service.getSessionManager( "copy" );
    assertEquals( 1, copy.importCoverage( exported.toURI().toURL(), null ).getCount() );
    assertEquals( "2/3", copy.getMetricsProvider( "LC" ).getTotalMetric().toString() );

    // A report that does not exist gives null rather than an exception.
    assertNull( copy.importCoverage( new File( dir, "missing.xml" ).toURI().toURL(), null ) );
  }

  @Test
  public void coverageWithHitCountsIsWrittenWithItsTests() throws Exception {
    File dir = _tmp.newFolder( "project" );
    File source = new File( dir, "Foo.java" );
    write( source, "class Foo {\n void a() {\n  x();\n  y();\n }\n}\n" );
    File configsDir = new File( dir, "configs" );
    configsDir.mkdirs();
    write( new File( configsDir, "Coverage.properties" ), "configuration.name=Coverage\n" );
    File report = new File( dir, "coverage.xml" );
    write( report, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Coverage ver=\"2\">\n"
      + "<VersionInfos><VersionInfo id=\"LC\" ver=\"1\"/></VersionInfos>\n"
      + "<Locations><Loc locRef=\"1\" uri=\"" + source.toURI() + "\"/></Locations>\n"
      + "<Tests><Test testRef=\"1\" id=\"FooTest.testA\"/></Tests>\n"
      + "<CoverageData type=\"LC\"><CvgData locRef=\"1\">"
      + "<Stats><Item itemRef=\"1\" id=\"a\" name=\"a()\"/></Stats>"
      + "<Static><StatCvg itemRef=\"1\" elems=\"3 4\"/></Static>"
      + "<Dynamic><DynCvg itemRef=\"1\"><CtxCvg testRefs=\"1\" elemRefs=\"3\" cnts=\"5\"/>"
      + "</DynCvg></Dynamic></CvgData></CoverageData>\n</Coverage>\n" );

    Properties prefs = new Properties();
    prefs.setProperty( "configuration.dir.builtin", configsDir.getAbsolutePath() );
    prefs.setProperty( "local.storage.dir", new File( dir, "local" ).getAbsolutePath() );
    IResultsServiceContext context = new IResultsServiceContext() {
      @Override
      public Properties getPreferences() {
        return prefs;
      }

      @Override
      public ITestConfiguration getTestConfiguration() {
        return ServiceUtil.getService( ITestConfigurationsService.class, this ).getTestConfiguration( "builtin://Coverage" );
      }

      @Override
      public void reportSetupResult( ISetupResult result ) {}
    };

    ICoverageService service = ServiceUtil.getService( ICoverageService.class, context );
    ICoverageSessionManager session = service.getSessionManager();
    session.importCoverage( report.toURI().toURL(), null );
    assertEquals( "1/2", session.getMetricsProvider( "LC" ).getTotalMetric().toString() );
    File exported = new File( dir, "exported.xml" );
    session.exportCoverage( exported.toURI().toURL(), new Properties(), null );

    // the counted element is written with its test, so it reads back as covered
    ICoverageSessionManager copy = service.getSessionManager( "copy" );
    assertEquals( 1, copy.importCoverage( exported.toURI().toURL(), null ).getCount() );
    assertEquals( "1/2", copy.getMetricsProvider( "LC" ).getTotalMetric().toString() );
  }

  private static void write( File file, String sText ) throws Exception {
    // Written as UTF-8, matching the encoding the XML reports declare.
    Files.write( file.toPath(), sText.getBytes( StandardCharsets.UTF_8 ) );
  }
}
