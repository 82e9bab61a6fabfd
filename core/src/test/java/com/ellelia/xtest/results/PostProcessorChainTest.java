package com.ellelia.xtest.results;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ellelia.xtest.common.api.IConsoleServiceContext;
import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.common.services.simulator.OSGiServicesProviderSimulator;
import com.ellelia.xtest.configuration.api.ITestConfiguration;
import com.ellelia.xtest.configuration.api.rules.RuleScope;
import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.results.api.IResultPostProcessorService;
import com.ellelia.xtest.results.api.IResultsServiceContext;
import com.ellelia.xtest.results.api.ISetupResult;
import com.ellelia.xtest.results.api.ResultLocation;
import com.ellelia.xtest.results.api.attributes.IRuleAttributes;
import com.ellelia.xtest.results.violations.ExecutionViolation;
import com.ellelia.xtest.results.violations.MetricsViolation;
import com.ellelia.xtest.results.violations.RuleViolation;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The registered result post-processors are found in their chain order and attached to results;
 * without a license each processor passes the results on unchanged and says so once.
 */
public class PostProcessorChainTest {

  @Rule
  public TemporaryFolder _tmp = new TemporaryFolder();

  private OSGiServicesProviderSimulator _services;

  @Before
  public void setUp() throws Exception {
    // The LinkedHashSet keeps classpath order and drops duplicates; the folder two levels above
    // each OSGI-INF becomes a plugin dir. A jar: URL would make new File throw.
    Set<File> pluginDirs = new LinkedHashSet<File>();
    for( URL url : Collections.list( getClass().getClassLoader().getResources( "OSGI-INF" ) ) ) {
      pluginDirs.add( new File( url.toURI() ).getParentFile().getParentFile() );
    }
    _services = new OSGiServicesProviderSimulator( pluginDirs.toArray( new File[0] ), _tmp.newFolder( "storage" ), null );
    _services.install();
  }

  @After
  public void tearDown() {
    // Uninstalled so the simulated services do not stay in place for other tests.
    _services.uninstall();
  }

  @Test
  public void chainRunsOverResults() throws Exception {
    File dir = _tmp.newFolder( "src" );
    File a = new File( dir, "A.java" );
    File b = new File( dir, "B.java" );
    RuleViolation naming = new RuleViolation( "com.test.analyzer", "java", new ResultLocation( a, 3 ),
      "Name too long", "NAMING.Short", "pkg" );
    // Attributes are strings; adapt below must parse "2" to severity 2 and "method" to
    // RuleScope.method.
    naming.addAttribute( "severity", "2" );
    naming.addAttribute( "rule.category", "NAMING" );
    naming.addAttribute( "rule.header", "Use short names" );
    naming.addAttribute( "rule.scope", "method" );
    // Four results of three kinds over two files; all must come through in this order.
    List<IResult> results = Arrays.<IResult>asList( naming,
      new RuleViolation( "com.test.analyzer", "java", new ResultLocation( b, 7 ), "Tab found", "FORMAT.Tabs", "pkg" ),
      new MetricsViolation( "METRICS.CC", "com.test.analyzer", new ResultLocation( b, 1 ), "Complexity 12", "java" ),
      new ExecutionViolation( "com.test.junit", "java", new ResultLocation( a, 10 ), "expected 1", "ATest.testA", null,
        null, "Exc", null ) );

    List<String> lines = new ArrayList<String>();
    Properties prefs = new Properties();
    // One context serves as the lookup context, the chain context and the console, whose messages
    // are collected in lines.
    ChainContext context = new ChainContext( prefs, lines );

    List<IResultPostProcessorService> processors = ServiceUtil.getServices( IResultPostProcessorService.class, context );
    List<String> names = new ArrayList<String>();
    Iterable<IResult> chained = results;
    // Processors come back in chain order; the names record that order for the checks below.
    for( IResultPostProcessorService processor : processors ) {
      if( !processor.getClass().getName().startsWith( "com.ellelia.xtest.results." ) ) {
        continue; // processors of other parts (analyzer filters) are not part of this chain
      }
      names.add( processor.getName() );
      // Each processor takes the iterable returned by the one before it.
      chained = processor.attachProcessor( chained, context, null );
    }
    // indexOf gives -1 for a missing name, so these checks pass if the earlier processor is
    // missing but fail if the later one is.
    assertTrue( names.toString(), names.indexOf( "Locations Processor" ) < names.indexOf( "Rules Processor" ) );
    assertTrue( names.toString(), names.indexOf( "Rules Processor" ) < names.indexOf( "Suppressions Processor" ) );
    assertTrue( names.toString(), names.indexOf( "Suppressions Processor" ) < names.indexOf( "Goals Processor" ) );

    List<IResult> processed = new ArrayList<IResult>();
    for( IResult result : chained ) {
      processed.add( result );
    }
    // Without a license every result passes through unchanged and in its original order.
    assertEquals( results, processed );
    // The disabled notice goes through the context's console.
    assertTrue( lines.toString(), lines.contains( "Rules Processor is disabled (no license)." ) );

    IResultPostProcessorService rules = ServiceUtil.getServices( IResultPostProcessorService.class,
      ServiceUtil.createPropertyFilter( "post.processor.id", "RulesProcessor" ) ).get( 0 );
    IRuleAttributes attributes = (IRuleAttributes)rules.adapt( naming );
    assertEquals( 2, attributes.getSeverity() );
    assertEquals( RuleScope.method, attributes.getRuleScope() );
    // A violation with no rule attributes adapts to null.
    assertNull( rules.adapt( (RuleViolation)results.get( 1 ) ) );
  }

  @Test
  public void ruleLimitPassesResultsOnWithoutATestConfiguration() throws Exception {
    List<IResult> results = Arrays.<IResult>asList( new RuleViolation( "com.test.analyzer", "java",
      new ResultLocation( new File( _tmp.newFolder( "src" ), "A.java" ), 7 ), "Tab found", "FORMAT.Tabs", "pkg" ) );
    // A context with no test configuration and no console; the limit processor must still pass
    // results on.
    IResultsServiceContext context = new IResultsServiceContext() {
      @Override
      public Properties getPreferences() {
        return new Properties();
      }

      @Override
      public ITestConfiguration getTestConfiguration() {
        return null;
      }

      @Override
      public void reportSetupResult( ISetupResult result ) {}
    };
    IResultPostProcessorService limit = ServiceUtil.getServices( IResultPostProcessorService.class,
      ServiceUtil.createPropertyFilter( "post.processor.id", "RuleLimitProcessor" ) ).get( 0 );

    List<IResult> processed = new ArrayList<IResult>();
    for( IResult result : limit.attachProcessor( results, context, null ) ) {
      processed.add( result );
    }
    assertEquals( results, processed );
  }

  @Test
  public void ruleLimitReportsCappedRulesWhenTheLastResultIsAccepted() throws Exception {
    File a = new File( _tmp.newFolder( "src" ), "A.java" );
    List<IResult> results = Arrays.<IResult>asList(
      new RuleViolation( "com.test.analyzer", "java", new ResultLocation( a, 1 ), "Tab found", "FORMAT.Tabs", "pkg" ),
      new RuleViolation( "com.test.analyzer", "java", new ResultLocation( a, 2 ), "Tab found", "FORMAT.Tabs", "pkg" ),
      new RuleViolation( "com.test.analyzer", "java", new ResultLocation( a, 3 ), "Name too long", "NAMING.Short", "pkg" ) );
    Properties prefs = new Properties();
    // Limit 1 per rule: of the two FORMAT.Tabs results only the first is kept, and the single
    // NAMING.Short result passes, giving results 0 and 2.
    prefs.setProperty( "rule.violations.limit", "1" );
    List<String> lines = new ArrayList<String>();
    IResultPostProcessorService limit = ServiceUtil.getServices( IResultPostProcessorService.class,
      ServiceUtil.createPropertyFilter( "post.processor.id", "RuleLimitProcessor" ) ).get( 0 );

    List<IResult> processed = new ArrayList<IResult>();
    for( IResult result : limit.attachProcessor( results, new ChainContext( prefs, lines ), null ) ) {
      processed.add( result );
    }
    assertEquals( Arrays.asList( results.get( 0 ), results.get( 2 ) ), processed );
    // Checked only after the loop has consumed the last result, when the capped rule is reported.
    assertTrue( lines.toString(), lines.toString().contains( "FORMAT.Tabs" ) );
  }

  /**
   * Both a results context and a console context, so the processors can report to the console;
   * every message lands in the shared list, and severity is ignored.
   */
  private static final class ChainContext implements IResultsServiceContext, IConsoleServiceContext {

    private final Properties _prefs;
    private final List<String> _lines;

    ChainContext( Properties prefs, List<String> lines ) {
      _prefs = prefs;
      _lines = lines;
    }

    @Override
    public Properties getPreferences() {
      return _prefs;
    }

    @Override
    public ITestConfiguration getTestConfiguration() {
      // A new configuration on each call, but its properties are the same prefs object the context
      // returns.
      return new ITestConfiguration() {
        @Override
        public String getConfigurationUrl() {
          return "builtin://Chain";
        }

        @Override
        public String getName() {
          return "Chain";
        }

        @Override
        public String[] getPath() {
          return new String[0];
        }

        @Override
        public Properties getProperties() {
          return _prefs;
        }

        @Override
        public boolean isCompatibleConfig() {
          return true;
        }
      };
    }

    @Override
    public void reportSetupResult( ISetupResult result ) {}

    @Override
    public IConsole getConsole() {
      return new IConsole() {
        @Override
        public void write( String message, MessageSeverity severity ) {
          // write and writeln each add a whole entry, so a message written in pieces lands as
          // several entries.
          _lines.add( message );
        }

        @Override
        public void writeln( String message, MessageSeverity severity ) {
          _lines.add( message );
        }

        @Override
        public void writeln( String message ) {
          _lines.add( message );
        }

        @Override
        public void clear() {}

        @Override
        public void done() {}

        @Override
        public void separator( MessageSeverity severity ) {}

        @Override
        public void separator() {}
      };
    }
  }
}
