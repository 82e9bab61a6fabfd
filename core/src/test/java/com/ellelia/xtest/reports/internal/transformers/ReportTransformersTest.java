package com.ellelia.xtest.reports.internal.transformers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ellelia.xtest.common.services.RawServiceContext;
import com.ellelia.xtest.reports.api.IReportTransformerService;
import com.ellelia.xtest.reports.api.ReportTransformerConfig;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ReportTransformersTest {

  @Rule
  public TemporaryFolder _tmp = new TemporaryFolder();

  @Test
  public void theSastReportHasTheScanOfTheReportsToolAndIdsThatStayBetweenRuns() throws Exception {
    // Only the tool id changes; the scanner and analyzer ids must follow it.
    String xml = testReport().replace( "toolId=\"xtest\"", "toolId=\"cpptest\"" );
    // the next run no longer has the first finding
    String nextXml = xml.replaceFirst( "<StdViol [^>]*/>", "" );

    JsonNode sast = sast( xml );
    JsonNode scan = sast.get( "scan" );
    assertEquals( "2024-05-06T08:20:30", scan.get( "start_time" ).asText() );
    assertEquals( "2024-05-06T08:20:32", scan.get( "end_time" ).asText() );
    assertEquals( "cpptest", scan.get( "scanner" ).get( "id" ).asText() );
    assertEquals( "cpptest", scan.get( "scanner" ).get( "vendor" ).get( "name" ).asText() );
    assertEquals( "2024.1.0", scan.get( "scanner" ).get( "version" ).asText() );
    assertEquals( "cpptest", scan.get( "analyzer" ).get( "id" ).asText() );
    JsonNode findings = sast.get( "vulnerabilities" );
    JsonNode nextFindings = sast( nextXml ).get( "vulnerabilities" );
    assertEquals( findings.size() - 1, nextFindings.size() );
    // With the first finding gone, every remaining finding keeps its location and id, so ids do
    // not depend on a finding's position in the report.
    for( int i = 0; i < nextFindings.size(); i++ ) {
      assertEquals( findings.get( i + 1 ).get( "location" ), nextFindings.get( i ).get( "location" ) );
      assertEquals( findings.get( i + 1 ).get( "id" ), nextFindings.get( i ).get( "id" ) );
    }
  }

  @Test
  public void xunitTimesAreInSeconds() throws Exception {
    String xunit = transform( new XUnitReportTransformer(), testReport(), "report_xunit.xml" );
    // Times are given in seconds, e.g. 0.02 and 0.1, never in a clock format such as 0:00.
    assertTrue( xunit, xunit.contains( "name=\"test_parse_long\" time=\"0.02\"" ) );
    assertTrue( xunit, xunit.contains( "name=\"test_read_missing\" time=\"0.1\"" ) );
    assertFalse( xunit, xunit.contains( "0:00" ) );
  }

  private JsonNode sast( String xml ) throws Exception {
    // Empty properties: the transformer runs on defaults only.
    SastReportTransformer transformer = new SastReportTransformer( new RawServiceContext( new Properties() ) );
    return new ObjectMapper().readTree( transform( transformer, xml, "report.sast" ) );
  }

  private String transform( IReportTransformerService transformer, String xml, String sOutput ) throws Exception {
    // An unnamed new folder for each call, so two transforms in one test do not overwrite each
    // other.
    File dir = _tmp.newFolder();
    File xmlFile = new File( dir, "report.xml" );
    Files.write( xmlFile.toPath(), xml.getBytes( StandardCharsets.UTF_8 ) );
    // Output names are "report" plus the transformer's suffix, e.g. report.sast or
    // report_xunit.xml.
    transformer.generateReports( xmlFile, new ReportTransformerConfig( dir.getPath(), "report", null, new Properties() ) );
    return new String( Files.readAllBytes( new File( dir, sOutput ).toPath() ), StandardCharsets.UTF_8 );
  }

  private String testReport() throws Exception {
    try( InputStream in = getClass().getResourceAsStream( "/com/ellelia/xtest/reports/report.xml" ) ) {
      return new String( in.readAllBytes(), StandardCharsets.UTF_8 );
    }
  }
}
