package com.ellelia.xtest.cpp.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ellelia.xtest.common.api.FileTestableInput;
import com.ellelia.xtest.common.services.simulator.OSGiServicesProviderSimulator;
import com.ellelia.xtest.cpp.CppTestContext;
import com.ellelia.xtest.cpp.analyzer.global.GlobalAnalysisViolation;
import com.ellelia.xtest.cpp.api.analyzer.ISharedCodeAnalyzerClient;
import com.ellelia.xtest.cpp.util.scope.SourceFileInput;
import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.results.api.IResultPostProcessorService;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The C/C++ result filters, chained in their registered order as the run does: duplicates are
 * removed, a matching source line or a local suppression record suppresses, the message gets its
 * function context, the owner is set and a rule keeps no more than the limit of violations.
 */
public class ResultFiltersChainTest {

  @Rule
  public TemporaryFolder _tmp = new TemporaryFolder();

  private OSGiServicesProviderSimulator _services;

  @Before
  public void setUp() throws Exception {
    Set<File> pluginDirs = new LinkedHashSet<File>();
    for( URL url : Collections.list( getClass().getClassLoader().getResources( "OSGI-INF" ) ) ) {
      pluginDirs.add( new File( url.toURI() ).getParentFile().getParentFile() );
    }
    _services = new OSGiServicesProviderSimulator( pluginDirs.toArray( new File[0] ), _tmp.newFolder( "storage" ), null );
    ServiceUtil.setServicesProvider( _services );
    _services.install();
  }

  @After
  public void tearDown() {
    _services.uninstall();
  }

  @Test
  public void filtersRunOverViolations() throws Exception {
    File source = new File( _tmp.getRoot(), "a.cpp" );
    write( source, "int f();\nint g(); // NOLINT\nint main() {\n  return f();\n}\n" );
    File suppressions = new File( _tmp.getRoot(), "local.supp" );
    write( suppressions, "suppression-begin\nfile: a.cpp\nline: 4\nrule-id: RULE-A\nreason: Reviewed\nauthor: dev\nsuppression-end\n" );
    CppTestContext context = new CppTestContext();
    context.prefs.setProperty( "local.storage.dir", _tmp.newFolder( "data" ).getPath() );
    context.prefs.setProperty( "cpptest.result.remove.duplicates.enabled", "true" );
    context.prefs.setProperty( "cpptest.result.line.suppressions.enabled", "true" );
    context.prefs.setProperty( "cpptest.result.line.suppressions.pattern", ".*NOLINT.*" );
    context.prefs.setProperty( "cpptest.result.local.suppressions.enabled", "true" );
    context.prefs.setProperty( "cpptest.result.local.suppressions.file", suppressions.getPath() );
    context.prefs.setProperty( "cpptest.violation.message.decorator.enabled", "true" );
    context.prefs.setProperty( "cpptest.violation.message.decorator.format", "${msg} [in ${ctx_name}]" );
    context.prefs.setProperty( "cpptest.result.assign.owner.enabled", "true" );
    context.prefs.setProperty( "cpptest.result.limit.violations.enabled", "true" );
    // The limit comes from the test configuration, not from preferences.
    context.config.setProperty( "rule.violations.limit", "3" );

    // the engine writes the function contexts where the decorator asked it to
    for( ISharedCodeAnalyzerClient client : ServiceUtil.getServices( ISharedCodeAnalyzerClient.class ) ) {
      if( client instanceof IResultPostProcessorService ) {
        // The first option is "codewizard.violationContextFile " followed by the file the
        // decorator will read.
        String sOption = client.getConfigurationForSource( new SourceFileInput( source, null ), context ).get( 0 );
        write( new File( sOption.substring( "codewizard.violationContextFile ".length() ) ),
          "FILE\n" + source.getAbsolutePath() + "\n1\nFUNCTION\n_Z4mainv\nmain\nmain()\n3\n5\n1\n" );
      }
    }

    FileTestableInput input = new FileTestableInput( source );
    GlobalAnalysisViolation onNolintLine = new GlobalAnalysisViolation( "g", "RULE-A", 2, 1, input );
    GlobalAnalysisViolation suppressed = new GlobalAnalysisViolation( "f call", "RULE-A", 4, 3, input );
    GlobalAnalysisViolation first = new GlobalAnalysisViolation( "f", "RULE-A", 1, 1, input );
    GlobalAnalysisViolation inMain = new GlobalAnalysisViolation( "return", "RULE-B", 4, 3, input );
    // The third item equals "suppressed", so duplicate removal drops it and keeps the earlier
    // instance.
    Iterable<IResult> results = Arrays.<IResult>asList( onNolintLine, suppressed,
      new GlobalAnalysisViolation( "f call", "RULE-A", 4, 3, input ), first,
      new GlobalAnalysisViolation( "main", "RULE-A", 3, 1, input ), inMain );
    for( IResultPostProcessorService processor : ServiceUtil.getServices( IResultPostProcessorService.class ) ) {
      // Only C/C++ filters, in registry order; each gets the previous one's output.
      if( processor.getName().startsWith( "com.ellelia.xtest.cpp.filter." ) ) {
        results = processor.attachProcessor( results, context, null );
      }
    }

    List<IResult> out = new ArrayList<IResult>();
    for( IResult result : results ) {
      out.add( result );
    }
    assertEquals( Arrays.<IResult>asList( onNolintLine, suppressed, first, inMain ), out );
    assertEquals( "The source line matches the suppression pattern: .*NOLINT.*", onNolintLine.getAttribute( "suppr.reason" ) );
    assertEquals( "dev", suppressed.getAttribute( "suppr.author" ) );
    assertNull( first.getAttribute( "suppr.type" ) );
    assertEquals( "f", first.getMessage() );
    assertEquals( "return [in main]", inMain.getMessage() );
    // The owner defaults to the user running the JVM.
    assertEquals( System.getProperty( "user.name" ), inMain.getAttribute( "auth" ) );
  }

  private static void write( File file, String sText ) throws Exception {
    Files.write( file.toPath(), sText.getBytes( StandardCharsets.UTF_8 ) );
  }
}
