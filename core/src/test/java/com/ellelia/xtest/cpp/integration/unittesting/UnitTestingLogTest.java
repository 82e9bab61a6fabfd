package com.ellelia.xtest.cpp.integration.unittesting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.console.EmptyConsole;
import com.ellelia.xtest.common.services.DefaultServicesProvider;
import com.ellelia.xtest.cpp.CppTestContext;
import com.ellelia.xtest.cpp.api.commandline.ICommandLineContributor;
import com.ellelia.xtest.cpp.api.scope.ScopeComputationException;
import com.ellelia.xtest.cpp.flowexecutor.commandline.CommandLineHelper;
import com.ellelia.xtest.cpp.integration.unittesting.analyzer.UnitTestingAnalyzer;
import com.ellelia.xtest.cpp.integration.unittesting.analyzer.UnitTestingLogReader;
import com.ellelia.xtest.cpp.integration.unittesting.scope.UtlogFileReader;
import com.ellelia.xtest.cpp.util.scope.InputOptionCommandLineContributor;
import com.ellelia.xtest.results.api.IResult;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A unit testing log given with -input is the scope of the unit testing analyzer: each test case
 * gives a result in its suite, a failed one also a violation; a missing log stops the scope, and
 * without a license the analyzer reads nothing.
 */
public class UnitTestingLogTest {

  @Rule
  public TemporaryFolder _tmp = new TemporaryFolder();

  private final DefaultServicesProvider _services = new DefaultServicesProvider();

  @Before
  public void setUp() {
    _services.install();
    _services.registerService( ICommandLineContributor.class, new InputOptionCommandLineContributor() );
  }

  @After
  public void tearDown() {
    _services.uninstall();
  }

  @Test
  public void logBecomesResults() throws Exception {
    File log = _tmp.newFile( "run.utlog" );
    Files.write( log.toPath(), ("TestStart: Math::Add::positive\nTest_type: Pass\nTestEnd: Math::Add::positive\n"
      + "TestStart: Math::Add::overflow\nTest_type: Failed\nTest_details: expected 0\n  at add.cpp:12\n"
      + "TestEnd: Math::Add::overflow\n").getBytes( StandardCharsets.UTF_8 ) );
    CppTestContext context = new CppTestContext();
    List<ITestableInput> scope = new ArrayList<ITestableInput>();
    for( ITestableInput input : new UtlogFileReader().computeScope(
      CommandLineHelper.collectArguments( new String[] { "-input", log.getPath() }, EmptyConsole.getInstance() ), context ) ) {
      scope.add( input );
    }
    assertEquals( 1, scope.size() );

    List<String> results = new ArrayList<String>();
    for( IResult result : new UnitTestingLogReader( log ).readResults( context ) ) {
      if( result instanceof UnitTestingResult ) {
        UnitTestingResult testResult = (UnitTestingResult)result;
        results.add( testResult.getTest().getId() + " in " + testResult.getTest().getParentSuite().getId() + ": "
          + testResult.getStatus() );
      } else {
        UnitTestingViolation violation = (UnitTestingViolation)result;
        results.add( violation.getTestId() + " failed: " + violation.getMessage() + " / "
          + violation.getThrowable().getElements()[0].getDescription() );
      }
    }
    Collections.sort( results );
    assertEquals( "[Math::Add::overflow failed: expected 0 / at add.cpp:12, Math::Add::overflow in Math::Add: Failed, "
      + "Math::Add::positive in Math::Add: Passed]", results.toString() );

    assertNull( new UnitTestingAnalyzer().attachAnalyzer( scope, context, null ) );
    assertEquals( "Unit Testing Analyzer is not licensed.", context.console.get( 0 ) );

    File missing = new File( _tmp.getRoot(), "missing.utlog" );
    try {
      new UtlogFileReader().computeScope(
        CommandLineHelper.collectArguments( new String[] { "-input", missing.getPath() }, EmptyConsole.getInstance() ), context );
      fail();
    } catch( ScopeComputationException e ) {
      assertEquals( "The unit testing log file does not exist: " + missing.getAbsolutePath(), e.getMessage() );
    }
  }
}
