package com.ellelia.xtest.cpp.reporter.txt;

import static org.junit.Assert.assertTrue;

import com.ellelia.xtest.common.api.progress.EmptyProgressMonitor;
import com.ellelia.xtest.cpp.api.results.ITestCaseExecutionResult;
import com.ellelia.xtest.results.api.IResultLocation;
import com.ellelia.xtest.results.api.IResultReporterService;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The text report's summary counts the test cases of the run.
 */
public class TextReporterTest {

  @Rule
  public TemporaryFolder _tmp = new TemporaryFolder();

  @Test
  public void summaryCountsTestCaseResults() throws Exception {
    File reportFile = new File( _tmp.getRoot(), "report.txt" );
    final Properties prefs = new Properties();
    prefs.setProperty( TextReporter.ENABLED_KEY, "true" );
    prefs.setProperty( TextReporter.REPORT_FILE_KEY, reportFile.getPath() );
    prefs.setProperty( TextReporter.EXECUTION_REPORT_ALL_KEY, "true" );
    IParasoftServiceContext context = () -> prefs;

    IResultReporterService reporter = new TextReporter.ReporterFactory().getService( context );
    reporter.openReport( null );
    reporter.reportResult( new TestCaseResult( "t1", ITestCaseExecutionResult.TEST_CASE_SUCCESSED ), EmptyProgressMonitor.getInstance() );
    reporter.reportResult( new TestCaseResult( "t2", ITestCaseExecutionResult.TEST_CASE_SUCCESSED ), EmptyProgressMonitor.getInstance() );
    reporter.reportResult( new TestCaseResult( "t3", ITestCaseExecutionResult.TEST_CASE_FAILED ), EmptyProgressMonitor.getInstance() );
    reporter.closeReport( EmptyProgressMonitor.getInstance() );

    List<String> lines = Files.readAllLines( reportFile.toPath(), StandardCharsets.UTF_8 );
    assertTrue( lines.toString(), lines.contains( "Executed test cases: 3" ) );
    assertTrue( lines.toString(), lines.contains( "  Passed: 2" ) );
    assertTrue( lines.toString(), lines.contains( "  Failed: 1" ) );
  }

  private static class TestCaseResult implements ITestCaseExecutionResult {

    private final String _sId;
    private final int _result;

    TestCaseResult( String sId, int result ) {
      _sId = sId;
      _result = result;
    }

    @Override
    public String getMessage() {
      return "Test case " + _sId;
    }

    @Override
    public String getTestCaseId() {
      return _sId;
    }

    @Override
    public String getTestCaseName() {
      return _sId;
    }

    @Override
    public int getResult() {
      return _result;
    }

    @Override
    public IResultLocation getLocation() {
      return null;
    }
  }
}
