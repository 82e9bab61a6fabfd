package com.ellelia.xtest.reports.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ReportGenerationHelperTest {

  @Rule
  public TemporaryFolder _tmp = new TemporaryFolder();

  @After
  public void tearDown() {
    // main reads both paths as system properties, so they are cleared before the next test.
    System.clearProperty( "reports.xml.dir" );
    System.clearProperty( "settings" );
  }

  @Test
  public void everyXmlReportIsTransformedIntoTheEnabledFormatsWithCharts() throws Exception {
    File dir = _tmp.newFolder( "xml" );
    // The expected messages, paths and failures below all come from this shared report resource.
    try( InputStream in = getClass().getResourceAsStream( "/com/ellelia/xtest/reports/report.xml" ) ) {
      Files.copy( in, new File( dir, "report.xml" ).toPath(), StandardCopyOption.REPLACE_EXISTING );
    }
    File settings = _tmp.newFile( "settings.properties" );
    // an unknown format is skipped
    Files.write( settings.toPath(), "report.format=html,pdf,unknown\nreport.graphs=true\n".getBytes( StandardCharsets.UTF_8 ) );
    System.setProperty( "reports.xml.dir", dir.getAbsolutePath() );
    System.setProperty( "settings", settings.getAbsolutePath() );

    // Output goes under the XML folder: output/reportHTML and output/reportPDF.
    ReportGenerationHelper.main( new String[0] );

    File htmlDir = new File( dir, "output/reportHTML" );
    String html = new String( Files.readAllBytes( new File( htmlDir, "report.html" ).toPath() ), StandardCharsets.UTF_8 );
    assertTrue( html.contains( "Pointer 'p' may be null when dereferenced" ) );
    assertTrue( html.contains( "/demo/src/util.c" ) );
    assertTrue( html.contains( "expected 12 but was 11" ) );
    // the suppressed finding is not listed
    assertFalse( html.contains( "Line is longer than 120 characters" ) );

    // the severity ring chart is rendered next to the report
    File[] charts = htmlDir.listFiles( ( d, name ) -> name.startsWith( "standard_summary_" ) && name.endsWith( ".jpeg" ) );
    assertEquals( 1, charts.length );
    byte[] jpeg = Files.readAllBytes( charts[0].toPath() );
    // A JPEG file starts with the bytes FF D8.
    assertArrayEquals( new byte[] { (byte)0xFF, (byte)0xD8 }, Arrays.copyOf( jpeg, 2 ) );
    // The chart is referenced by its bare name, so it must sit next to report.html.
    assertTrue( html.contains( "src=\"" + charts[0].getName() + "\"" ) );

    byte[] pdf = Files.readAllBytes( new File( dir, "output/reportPDF/report.pdf" ).toPath() );
    // A PDF file starts with "%PDF".
    assertEquals( "%PDF", new String( pdf, 0, 4, StandardCharsets.US_ASCII ) );
    assertFalse( new File( dir, "output/reportunknown" ).exists() );
  }

  @Test
  public void thePdfReportFollowsTheReportSettingsAndHoldsTheSeverityChart() throws Exception {
    File dir = generate( "report.format=pdf\nreport.graphs=true\n" );

    // ISO-8859-1 maps each byte to one char, so the binary PDF can be searched as text.
    String pdf = new String( Files.readAllBytes( new File( dir, "output/reportPDF/report.pdf" ).toPath() ), StandardCharsets.ISO_8859_1 );
    // the chart is the report's one JPEG image
    assertTrue( pdf.contains( "/DCTDecode" ) );
  }

  @Test
  public void developerReportsHoldTheFindingsOfTheirAuthor() throws Exception {
    // Developer reports are written one per author as report_devN, each holding only that author's
    // findings, in every enabled format.
    File dir = generate( "report.format=html,pdf\nreport.developer_reports=true\n" );

    File htmlDir = new File( dir, "output/reportHTML" );
    String alice = new String( Files.readAllBytes( new File( htmlDir, "report_dev1.html" ).toPath() ), StandardCharsets.UTF_8 );
    String bob = new String( Files.readAllBytes( new File( htmlDir, "report_dev2.html" ).toPath() ), StandardCharsets.UTF_8 );
    assertTrue( alice.contains( "Pointer 'p' may be null when dereferenced" ) );
    assertTrue( alice.contains( "Unexpected exception: file not found" ) );
    assertFalse( alice.contains( "Local variable 'buf' is not initialized" ) );
    assertTrue( bob.contains( "Local variable 'buf' is not initialized" ) );
    assertTrue( bob.contains( "expected 12 but was 11" ) );
    assertFalse( bob.contains( "Pointer 'p' may be null when dereferenced" ) );
    byte[] pdf = Files.readAllBytes( new File( dir, "output/reportPDF/report_dev2.pdf" ).toPath() );
    assertEquals( "%PDF", new String( pdf, 0, 4, StandardCharsets.US_ASCII ) );
  }

  /**
   * Runs the helper on the test report with the given settings and returns the reports folder.
   */
  private File generate( String sSettings ) throws Exception {
    // newFolder fails if "xml" already exists, so generate can run only once per test.
    File dir = _tmp.newFolder( "xml" );
    try( InputStream in = getClass().getResourceAsStream( "/com/ellelia/xtest/reports/report.xml" ) ) {
      Files.copy( in, new File( dir, "report.xml" ).toPath() );
    }
    File settings = _tmp.newFile( "settings.properties" );
    Files.write( settings.toPath(), sSettings.getBytes( StandardCharsets.UTF_8 ) );
    System.setProperty( "reports.xml.dir", dir.getAbsolutePath() );
    System.setProperty( "settings", settings.getAbsolutePath() );
    ReportGenerationHelper.main( new String[0] );
    return dir;
  }

  @Test
  public void aMissingReportsDirectoryIsReportedAndNothingIsGenerated() {
    File missing = new File( _tmp.getRoot(), "missing" );
    System.setProperty( "reports.xml.dir", missing.getAbsolutePath() );
    // The settings file does not exist either.
    System.setProperty( "settings", new File( _tmp.getRoot(), "settings.properties" ).getAbsolutePath() );
    PrintStream out = System.out;
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    // System.out is swapped to capture the message and restored in finally even if main throws.
    System.setOut( new PrintStream( buffer, true ) );
    try {
      ReportGenerationHelper.main( new String[0] );
    }
    finally {
      System.setOut( out );
    }
    assertTrue( buffer.toString().contains( missing.getAbsolutePath() ) );
    // Reporting the missing folder must not create it.
    assertFalse( missing.exists() );
  }
}
