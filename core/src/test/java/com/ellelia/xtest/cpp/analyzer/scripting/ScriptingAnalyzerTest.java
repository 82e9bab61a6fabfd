package com.ellelia.xtest.cpp.analyzer.scripting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ellelia.xtest.common.api.FileTestableInput;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.cpp.CppTestContext;
import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.results.api.IViolation;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The scripts named in the test configuration run from the scripting folders with the connector
 * bound; the results they return are the analyzer's, and a script that cannot run stops the rest.
 */
public class ScriptingAnalyzerTest {

  @Rule
  public TemporaryFolder _tmp = new TemporaryFolder();

  @Test
  public void scriptResultsAreReturned() throws Exception {
    File dir = _tmp.newFolder( "scripts" );
    // The script returns one violation per testable plus a string. The string is not a result and
    // must not reach the output.
    Files.write( new File( dir, "names.groovy" ).toPath(), ("import com.ellelia.xtest.cpp.analyzer.global.GlobalAnalysisViolation\n"
      + "connector.testables.collect { t -> new GlobalAnalysisViolation( 'Checked ' + t.name, 'SCRIPT-1', 1, 0, t ) } + [ 'not a result' ]\n")
      .getBytes( StandardCharsets.UTF_8 ) );
    CppTestContext context = new CppTestContext();
    // Scripts named below are looked up in this numbered folder.
    context.prefs.setProperty( "cpptest.scripting.dir.1", dir.getPath() );
    context.config.setProperty( "cpptest.analyzer.scripting.enabled", "true" );
    context.config.setProperty( "script.exec.1", "names.groovy" );
    // Entries run in number order. Entry 2 names no file, so entry 3 never runs: only two
    // messages, not four, and "names.groovy" is started once.
    context.config.setProperty( "script.exec.2", "missing.groovy" );
    context.config.setProperty( "script.exec.3", "names.groovy" );
    ScriptingAnalyzer analyzer = new ScriptingAnalyzer();
    assertTrue( analyzer.isEnabled( context, context.getConsole() ) );

    List<String> messages = new ArrayList<String>();
    for( IResult result : analyzer.attachAnalyzer( Arrays.<ITestableInput>asList( new FileTestableInput( new File( "a.c" ) ),
      new FileTestableInput( new File( "b.c" ) ) ), context, null ) ) {
      messages.add( ((IViolation)result).getMessage() );
    }
    assertEquals( "[Checked a.c, Checked b.c]", messages.toString() );
    // The header uses the configuration name "Test" from CppTestContext.
    assertEquals( Arrays.asList( "Starting scripts of the test configuration: Test", "Executing script: names.groovy",
      "Executing script: missing.groovy", "Script execution failed. See the log file for details." ), context.console );
  }
}
