package com.ellelia.xtest.cpp.analyzer.global;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ellelia.xtest.analyzers.api.IAnalyzerService;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.services.simulator.OSGiServicesProviderSimulator;
import com.ellelia.xtest.cpp.CppTestContext;
import com.ellelia.xtest.cpp.analyzer.code.CppCodeAnalyzer;
import com.ellelia.xtest.cpp.api.analyzer.ISharedCodeAnalyzerClient;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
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
 * The C/C++ analyzers are found through the registry, the code analyzer first; the global analyzer
 * takes its rules from the rule pack and, without a license, runs none of them and names them in a
 * setup problem.
 */
public class GlobalStaticAnalyzerTest {

  @Rule
  public TemporaryFolder _tmp = new TemporaryFolder();

  private OSGiServicesProviderSimulator _services;

  @Before
  public void setUp() throws Exception {
    Set<File> pluginDirs = new LinkedHashSet<File>();
    // File(URI) accepts only file: URIs, so an OSGI-INF folder inside a jar throws here. The set
    // keeps classpath order and drops repeated roots.
    for( URL url : Collections.list( getClass().getClassLoader().getResources( "OSGI-INF" ) ) ) {
      // Two levels up from the OSGI-INF folder, e.g. target/test-classes/OSGI-INF gives target.
      pluginDirs.add( new File( url.toURI() ).getParentFile().getParentFile() );
    }
    _services = new OSGiServicesProviderSimulator( pluginDirs.toArray( new File[0] ), _tmp.newFolder( "storage" ), null );
    // ServiceUtil lookups in this test go through the simulator from here on.
    ServiceUtil.setServicesProvider( _services );
    _services.install();
  }

  @After
  public void tearDown() {
    // Uninstalled after each test, so the next setUp starts from a fresh registry.
    _services.uninstall();
  }

  @Test
  public void unlicensedRunNamesTheEnabledRules() throws Exception {
    List<IAnalyzerService> analyzers = ServiceUtil.getServices( IAnalyzerService.class );
    // Registry order puts the code analyzer first; on failure the message lists the order found.
    assertTrue( analyzers.toString(), analyzers.get( 0 ) instanceof CppCodeAnalyzer );
    GlobalStaticAnalyzer global = null;
    for( IAnalyzerService analyzer : analyzers ) {
      if( analyzer instanceof GlobalStaticAnalyzer ) {
        global = (GlobalStaticAnalyzer)analyzer;
      }
    }
    List<Class<?>> clients = new ArrayList<Class<?>>();
    for( ISharedCodeAnalyzerClient client : ServiceUtil.getServices( ISharedCodeAnalyzerClient.class ) ) {
      clients.add( client.getClass() );
    }
    // The global analyzer must also be registered as a shared code analyzer client.
    assertTrue( clients.toString(), clients.contains( GlobalStaticAnalyzer.class ) );

    CppTestContext context = new CppTestContext();
    context.prefs.setProperty( "cpptest.analyzer.global.enabled", "true" );
    // The "provider_cpptest_cs_global" part ties the analyzer id, separator and rule data file
    // together.
    context.prefs.setProperty( "rules.provider_cpptest_cs_global.analyzer", "com.ellelia.xtest.cpp.analyzer.static.global" );
    context.prefs.setProperty( "rules.provider_cpptest_cs_global.separator", "-" );
    context.prefs.setProperty( "rules.provider_cpptest_cs_global.data",
      new File( getClass().getResource( "/cpptest/rules/global/rules.xml" ).toURI() ).getPath() );
    context.config.setProperty( "GLOBAL-UNUSEDFUNC", "true" );
    context.config.setProperty( "GLOBAL-ONEDEFRULE", "true" );
    // A rule set to false is enabled nowhere and is left out of the error list below.
    context.config.setProperty( "GLOBAL-UNIQUETYPE", "false" );
    assertTrue( global.isEnabled( context, context.getConsole() ) );

    // Without a license there is no result: one console line, then one setup problem.
    assertNull( global.attachAnalyzer( Collections.<ITestableInput>emptyList(), context, null ) );
    assertEquals( "Global Static Analyzer is not licensed.", context.console.get( 0 ) );
    assertEquals( 1, context.setupResults.size() );
    // One error string naming the enabled rules in alphabetical order, joined by ", ", not in the
    // order they were set.
    assertArrayEquals( new String[] { "GLOBAL-ONEDEFRULE, GLOBAL-UNUSEDFUNC" }, context.setupResults.get( 0 ).getErrors() );
    assertNull( global.getGlobalConfiguration( context ) );
  }
}
