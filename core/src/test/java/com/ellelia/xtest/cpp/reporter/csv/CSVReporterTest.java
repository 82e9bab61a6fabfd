package com.ellelia.xtest.cpp.reporter.csv;

import static org.junit.Assert.assertEquals;

import com.ellelia.xtest.common.api.FileTestableInput;
import com.ellelia.xtest.common.api.progress.EmptyProgressMonitor;
import com.ellelia.xtest.results.api.AbstractRuleViolation;
import com.ellelia.xtest.results.api.IResultReporterService;
import com.ellelia.xtest.results.api.ResultLocation;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The CSV report lists the rule violations that are not suppressed, one row each.
 */
public class CSVReporterTest {

  @Rule
  public TemporaryFolder _tmp = new TemporaryFolder();

  @Test
  public void reportsViolationsThatAreNotSuppressed() throws Exception {
    File reportFile = new File( _tmp.getRoot(), "report.csv" );
    final Properties prefs = new Properties();
    prefs.setProperty( "cpptest.report.csv.enabled", "true" );
    prefs.setProperty( "cpptest.report.csv.file", reportFile.getPath() );
    IParasoftServiceContext context = () -> prefs;
    File source = new File( _tmp.getRoot(), "main.c" );

    IResultReporterService reporter = new CSVReporter.ReporterFactory().getService( context );
    reporter.openReport( null );
    Violation reported = new Violation( "NAMING-1", "Name \"x\" is too short", new ResultLocation( source, 7 ) );
    reported.addAttribute( "auth", "alice" );
    Violation suppressed = new Violation( "NAMING-2", "Suppressed", new ResultLocation( source, 9 ) );
    suppressed.addAttribute( "suppr.type", "line" );
    reporter.reportResult( reported, EmptyProgressMonitor.getInstance() );
    reporter.reportResult( suppressed, EmptyProgressMonitor.getInstance() );
    reporter.closeReport( EmptyProgressMonitor.getInstance() );

    assertEquals( Arrays.asList( "File,Line,Message,RuleId,Owner",
      "\"" + source.getPath() + "\",7,\"Name \"\"x\"\" is too short\",NAMING-1,\"alice\"" ),
      Files.readAllLines( reportFile.toPath(), StandardCharsets.UTF_8 ) );
  }

  private static class Violation extends AbstractRuleViolation {

    Violation( String sRuleId, String sMessage, ResultLocation location ) {
      super( sRuleId, sMessage, location );
    }

    @Override
    public String getAnalyzerId() {
      return "test";
    }

    @Override
    public String getLanguageId() {
      return "cpp";
    }

    @Override
    public String getNamespace() {
      return null;
    }
  }
}
