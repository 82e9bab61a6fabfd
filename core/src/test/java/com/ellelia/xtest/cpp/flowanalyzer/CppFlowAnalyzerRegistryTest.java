package com.ellelia.xtest.cpp.flowanalyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ellelia.xtest.analyzers.api.IAnalyzerService;
import com.ellelia.xtest.common.services.simulator.OSGiServicesProviderSimulator;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.configuration.rules.RulesService;
import com.ellelia.xtest.cpp.CppTestContext;
import com.ellelia.xtest.cpp.api.analyzer.ISharedCodeAnalyzerClient;
import com.ellelia.xtest.cpp.flowanalyzer.analysis.rules.CppCSFARuleStrategy;
import com.ellelia.xtest.cpp.flowanalyzer.analysis.rules.CppTaintedDataArrayRule;
import com.ellelia.xtest.cpp.flowanalyzer.analysis.rules.CppUnnecessaryIfRule;
import com.ellelia.xtest.cpp.flowanalyzer.analysis.rules.NullPointerDereferenceRule;
import com.ellelia.xtest.flowanalysis.checker.rule.DivisionByZeroRule;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The C/C++ flow analyzer is found through the registry (as an analyzer and as a client of the
 * code analyzer, one instance), takes its rules from the flow rule pack, and without a license
 * enables none of them and asks the code analyzer for no IL data.
 */
public class CppFlowAnalyzerRegistryTest {

  @Rule
  public TemporaryFolder _tmp = new TemporaryFolder();

  private OSGiServicesProviderSimulator _services;

  @Before
  public void setUp() throws Exception {
    // Each OSGI-INF folder maps to the directory two levels above it, the directory that holds the
    // plugin; the set drops duplicates when several plugins share it and keeps class path order.
    // new File(URI) accepts only file: URLs, so OSGI-INF must sit on the file system, not inside a
    // jar.
    Set<File> pluginDirs = new LinkedHashSet<File>();
    for( URL url : Collections.list( getClass().getClassLoader().getResources( "OSGI-INF" ) ) ) {
      pluginDirs.add( new File( url.toURI() ).getParentFile().getParentFile() );
    }
    _services = new OSGiServicesProviderSimulator( pluginDirs.toArray( new File[0] ), _tmp.newFolder( "storage" ), null );
    // one instance per implementation class, as the command line start does
    final Map<String, Object> instances = new HashMap<String, Object>();
    // Instances are cached by implementation class name, so a component offered under several
    // service interfaces yields one object; the assertSame below depends on that.
    _services.setObjectFactory( new OSGiServicesProviderSimulator.IObjectFactory() {

      @Override
      public synchronized Object newInstance( com.ellelia.xtest.common.services.simulator.ServiceComponent component ) {
        // The cache is a plain HashMap, so the synchronized method is what guards it.
        Object instance = instances.get( component.getImplementation() );
        if( instance == null ) {
          try {
            instance = Class.forName( component.getImplementation() ).getDeclaredConstructor().newInstance();
          } catch( ReflectiveOperationException e ) {
            throw new IllegalStateException( e );
          }
          instances.put( component.getImplementation(), instance );
        }
        return instance;
      }
    } );
    ServiceUtil.setServicesProvider( _services );
    _services.install();
  }

  @After
  public void tearDown() {
    // The rule strategy is a static singleton; clearing it keeps rules created here out of later
    // tests.
    CppCSFARuleStrategy.INSTANCE.clear();
    _services.uninstall();
  }

  @Test
  public void flowAnalyzerIsFoundThroughTheRegistryAndStopsAtTheLicenseCheck() throws Exception {
    CppFlowAnalyzer flow = null;
    // The loop keeps the last match; assertNotNull fails the test when the registry returns no
    // flow analyzer.
    for( IAnalyzerService analyzer : ServiceUtil.getServices( IAnalyzerService.class ) ) {
      if( analyzer instanceof CppFlowAnalyzer ) {
        flow = (CppFlowAnalyzer)analyzer;
      }
    }
    assertNotNull( flow );
    assertEquals( "com.ellelia.xtest.cpp.analyzer.static.flow", flow.getAnalyzerInfo().getId() );
    CppFlowAnalyzer client = null;
    for( ISharedCodeAnalyzerClient candidate : ServiceUtil.getServices( ISharedCodeAnalyzerClient.class ) ) {
      if( candidate instanceof CppFlowAnalyzer ) {
        client = (CppFlowAnalyzer)candidate;
      }
    }
    // The same object must be reachable both as an analyzer and as a shared code analyzer client.
    assertSame( flow, client );

    CppTestContext context = new CppTestContext();
    context.prefs.setProperty( CppFlowAnalyzer.ENABLED_KEY, "true" );
    context.prefs.setProperty( "local.storage.dir", _tmp.newFolder( "data" ).getPath() );
    context.prefs.setProperty( "rules.provider_cpptest_flow.analyzer", "com.ellelia.xtest.cpp.analyzer.static.flow" );
    // The separator "-" matches the form of the rule ids in the pack, as in BD-PB-ZERO.
    context.prefs.setProperty( "rules.provider_cpptest_flow.separator", "-" );
    context.prefs.setProperty( "rules.provider_cpptest_flow.data",
      new File( getClass().getResource( "/cpptest/rules/flow/rules.xml" ).toURI() ).getPath() );
    // Only three rules are switched on; BD-PB-CC is in the pack but stays off, so it must not
    // appear among the enabled rules.
    context.config.setProperty( "BD-PB-ZERO", "true" );
    context.config.setProperty( "BD-PB-NP", "true" );
    context.config.setProperty( "BD-SECURITY-ARRAY", "true" );
    assertTrue( flow.isEnabled( context, context.getConsole() ) );

    // the rule pack gives the rules with their implementations
    Collection<IRuleDescription> descriptions = new RulesService( context ).getRules( flow.getAnalyzerInfo().getId() );
    List<String> ids = new ArrayList<String>();
    for( IRuleDescription description : descriptions ) {
      ids.add( description.getRuleId() );
    }
    // containsAll allows the pack to hold more rules than these four.
    assertTrue( ids.toString(), ids.containsAll( java.util.Arrays.asList( "BD-PB-ZERO", "BD-PB-NP", "BD-PB-CC", "BD-SECURITY-ARRAY" ) ) );
    List<Class<?>> ruleClasses = new ArrayList<Class<?>>();
    for( com.ellelia.xtest.flowanalysis.checker.rule.Rule rule : CppCSFARuleStrategy.getRules( descriptions ) ) {
      ruleClasses.add( rule.getClass() );
    }
    assertTrue( ruleClasses.toString(), ruleClasses.containsAll( java.util.Arrays.<Class<?>>asList(
      DivisionByZeroRule.class, NullPointerDereferenceRule.class, CppUnnecessaryIfRule.class, CppTaintedDataArrayRule.class ) ) );
    // every rule of the pack is created and creates its enforcer (reading its parameters and models)
    assertEquals( descriptions.size(), ruleClasses.size() );
    // A null enforcer fails with the rule id as the message, which names the rule that could not
    // be built.
    for( com.ellelia.xtest.flowanalysis.checker.rule.Rule rule : CppCSFARuleStrategy.getRules( descriptions ) ) {
      assertNotNull( rule.getRuleDescription().getRuleId(), rule.getEnforcer() );
    }

    // without a license: Flow-Analysis is not licensed, so the code analyzer is asked for no IL
    // data; of the enabled rules the security one needs its own feature and is dropped
    assertFalse( flow.isLicenseEnabled( context ) );
    // A null global configuration is how the analyzer asks the code analyzer for no IL data.
    assertNull( flow.getGlobalConfiguration( context ) );
    List<String> enabled = new ArrayList<String>();
    for( com.ellelia.xtest.flowanalysis.checker.rule.Rule rule : UCppFlowAnalysis.getEnabledRules( context ) ) {
      enabled.add( rule.getRuleDescription().getRuleId() );
    }
    // Both sides become TreeSets, so order and duplicates in the enabled list do not matter.
    assertEquals( new java.util.TreeSet<String>( java.util.Arrays.asList( "BD-PB-ZERO", "BD-PB-NP" ) ), new java.util.TreeSet<String>( enabled ) );
    assertFalse( UCppFlowAnalysis.isRuleLicensed( context, findRule( descriptions, "BD-SECURITY-ARRAY" ) ) );

    // the analysis itself stops at the Flow-Analysis license check: no results, the enabled rules
    // named in a setup problem
    assertNull( flow.attachAnalyzer( Collections.<com.ellelia.xtest.common.api.ITestableInput>emptyList(), context, null ) );
    // The console text is the failure message, so a mismatch shows what was printed.
    assertTrue( context.console.toString(), context.console.toString().contains( "not licensed" ) );
    // Exactly one setup problem is recorded, covering all enabled rules.
    assertEquals( 1, context.setupResults.size() );
    // Output is printed for diagnosis only and is not asserted.
    System.out.println( context.console + " " + java.util.Arrays.toString( context.setupResults.get( 0 ).getErrors() ) );
  }

  /**
   * A missing id fails the test with an AssertionError; this never returns null.
   */
  private static IRuleDescription findRule( Collection<IRuleDescription> descriptions, String sId ) {
    for( IRuleDescription description : descriptions ) {
      if( sId.equals( description.getRuleId() ) ) {
        return description;
      }
    }
    throw new AssertionError( sId );
  }
}
