package com.ellelia.xtest.cpp.analyzer.metrics;

import static org.junit.Assert.assertEquals;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.SourceRange;
import com.ellelia.xtest.common.services.simulator.OSGiServicesProviderSimulator;
import com.ellelia.xtest.cpp.CppTestContext;
import com.ellelia.xtest.cpp.api.metrics.IMetricsEstimator;
import com.ellelia.xtest.cpp.util.IncrementalAnalysisUtil;
import com.ellelia.xtest.cpp.util.scope.SourceFileInput;
import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The metrics enabled in the test configuration get their estimators from the rule pack; the
 * estimators compute the metrics from the engine's rule data of the source file, skipping data of
 * other files and entries the engine did not finish.
 */
public class MetricsEstimatorsTest {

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
  public void metricsAreComputedFromRuleData() throws Exception {
    CppTestContext context = new CppTestContext();
    // The per-file data directory resolved below lies under this storage dir.
    context.prefs.setProperty( "local.storage.dir", _tmp.newFolder( "data" ).getPath() );
    context.prefs.setProperty( "rules.provider_cpptest_metrics.analyzer", "com.ellelia.xtest.cpp.analyzer.static.metrics" );
    context.prefs.setProperty( "rules.provider_cpptest_metrics.data",
      new File( getClass().getResource( "/cpptest/rules/metrics/metrics.xml" ).toURI() ).getPath() );
    context.config.setProperty( "METRIC.CC", "true" );
    context.config.setProperty( "METRIC.NOT", "true" );
    // Only rules set to true get estimators, so LCOM is absent.
    context.config.setProperty( "METRIC.LCOM", "false" );
    IMetricsEstimator[] estimators = MetricsConfigurationUtil.getEnabledEstimators( context );
    // Sorted, so the check does not depend on the order of the estimators.
    Set<String> ids = new TreeSet<String>();
    for( IMetricsEstimator estimator : estimators ) {
      ids.add( estimator.getId() );
    }
    assertEquals( "[METRIC.CC, METRIC.NOT]", ids.toString() );

    File source = _tmp.newFile( "a.cpp" );
    SourceFileInput input = new SourceFileInput( source, null );
    // Must be the place where the data handler looks for this input under the metrics storage id.
    File data = new File( IncrementalAnalysisUtil.getDataDir( input, MetricsAnalyzer.getStorageId(), context ), "output.cwc" );
    String sFile = "<F>" + source.getPath() + "\n";
    Files.write( data.toPath(), ("<->\n" + sFile + "<c>INTERNAL-METRICS-TYPES\n<b>CLASS=A;NAMESPACE=ns;TEMPLATE_TYPE=\n<l>1\n<L>\n"
      + "<->\n" + sFile + "<c>INTERNAL-METRICS-FUNCTIONS2\n<b>SIGNATURE=main();NAMESPACE=ns;TEMPLATE_FUNC=\n<l>5\n<L>\n"
      + "<->\n" + sFile + "<c>INTERNAL-METRICS-CC\n<b>FUNC=main();CC=3\n<l>5\n<L>\n"
      + "<->\n" + sFile + "<c>INTERNAL-METRICS-CC\n<b>FUNC=f(int);CC=2\n<l>9\n"
      + "<->\n<F>" + new File( _tmp.getRoot(), "b.cpp" ).getPath() + "\n<c>INTERNAL-METRICS-CC\n<b>FUNC=g();CC=4\n<l>2\n<L>\n")
      .getBytes( StandardCharsets.UTF_8 ) );

    // Only entries whose rule ids come from enabled rule files are yielded.
    Set<String> ruleIds = MetricsConfigurationUtil.getEnabledRuleFiles( context.prefs, context ).keySet();
    for( IMetricsCWData cwData : new MetricsCWDataHandler( Collections.<ITestableInput>singletonList( input ), context, ruleIds ) ) {
      // Every entry goes to every estimator; each keeps only the rule ids it handles.
      for( IMetricsEstimator estimator : estimators ) {
        estimator.processMetricRuleOutcomes( cwData.getRuleId(), cwData.getTestable(), new SourceRange( cwData.getLine() ),
          cwData.getMessage() );
      }
    }
    List<String> results = new ArrayList<String>();
    for( IMetricsEstimator estimator : estimators ) {
      for( IResult result : estimator.getResults( Collections.<ITestableInput>singletonList( input ) ) ) {
        MetricsResult metric = (MetricsResult)result;
        results.add( metric + " ns=" + metric.getAttribute( "namespace" ) + " line="
          + metric.getResultLocation().getSourceRange().getStartLine() );
      }
    }
    // Estimators and their results come in no fixed order.
    Collections.sort( results );
    assertEquals( "[METRIC.CC on main()=3.0 ns=ns line=5, METRIC.NOT on A=1.0 ns=ns line=1]", results.toString() );
    // The console names the source by file name, not full path.
    assertEquals( "Reading metrics data for: a.cpp", context.console.get( 0 ) );
  }
}
