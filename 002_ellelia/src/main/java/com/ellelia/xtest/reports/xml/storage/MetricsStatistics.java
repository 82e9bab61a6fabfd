package com.ellelia.xtest.reports.xml.storage;

import com.ellelia.xtest.common.api.IProjectFileTestableInput;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.collections.UCollection;
import com.ellelia.xtest.common.services.ParasoftServiceProxy;
import com.ellelia.xtest.configuration.api.rules.IMappedRuleDescription;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.configuration.api.rules.IRulesService;
import com.ellelia.xtest.configuration.api.rules.mapping.MappedRulesHelper;
import com.ellelia.xtest.results.api.IMetricsResult;
import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.results.api.IResultLocation;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.text.NumberFormat;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The MetricsStatistics is responsible for storing metrics information.<br>
 * The following information is stored per project:
 * <ul>
 * <li>number of metrics</li>
 * <li>average metric value</li>
 * <li>standard deviation</li>
 * <li>min metric value</li>
 * <li>max metric value</li>
 * </ul>
 */
public class MetricsStatistics {

  /**
   * TreeMap keeps metric ids sorted, so "Metric" elements come out in id order.
   */
  private final Map<String, SingleMetricStatistics> _metricsMap = new TreeMap<>();

  private final NumberFormat _numberFormatter;
  private final ParasoftServiceProxy<IRulesService> _rulesServiceProxy;
  private MappedRulesHelper _mappedRulesHelper = null;

  /**
   * Constructs the metrics statistics object.
   * 
   * @param context service context
   */
  public MetricsStatistics( IParasoftServiceContext context ) {
    _rulesServiceProxy = new ParasoftServiceProxy<>( IRulesService.class, context );
    // Uses the default locale, with at most 3 fraction digits and no grouping. For example,
    // 1234.56789 is formatted as "1234.568" without a thousands separator.
    _numberFormatter = NumberFormat.getInstance();
    _numberFormatter.setMaximumFractionDigits( 3 );
    _numberFormatter.setGroupingUsed( false );
  }

  /**
   * Created lazily on first use and cached. Returns null and caches nothing while the rules
   * service is unavailable.
   */
  private MappedRulesHelper getMappedRulesHelper() {
    if( _mappedRulesHelper == null ) {
      IRulesService rulesService = _rulesServiceProxy.getService();
      if( rulesService == null ) {
        return null;
      }
      _mappedRulesHelper = new MappedRulesHelper( rulesService );
    }
    return _mappedRulesHelper;
  }

  /**
   * Synchronized because results may arrive from several threads, and the map and per-project sums
   * are not thread-safe. Results that are not metrics results are ignored.
   */
  public synchronized void processResult( IResult result ) {
    if( !(result instanceof IMetricsResult) ) {
      return;
    }
    IMetricsResult metricsResult = (IMetricsResult) result;
    String sMetricId = metricsResult.getMetricId();
    String sProjectName = getProjectName( metricsResult );
    String sProjectId = getProjectId( metricsResult );
    SingleMetricStatistics metricsStatistics = _metricsMap.get( sMetricId );
    // The name is looked up for every result but used only when the metric is first seen, so the
    // first name found is the one kept.
    String sMetricName = getMetricName( sMetricId );
    if( metricsStatistics == null ) {
      metricsStatistics = new SingleMetricStatistics( sMetricName );
      _metricsMap.put( sMetricId, metricsStatistics );
    }

    // The same project id adds values into a single bucket. Results without a project location all
    // fall into the bucket "unknown".
    metricsStatistics.addProject( sProjectId, sProjectName, metricsResult.getMetricValue() );
  }

  private String getMetricName( String sMetricId ) {
    IRulesService rulesService = _rulesServiceProxy.getService();
    if( rulesService == null ) {
      // Without a rules service, the metric id itself serves as the name.
      return sMetricId;
    }

    // find rule for quick access
    IRuleDescription metricRuleDescription = rulesService.getRule( sMetricId );
    if( metricRuleDescription != null ) {
      return metricRuleDescription.getHeader();
    }

    // if rule is not found directly, this can be an imported rule
    MappedRulesHelper mappedRulesHelper = getMappedRulesHelper();
    Collection<IRuleDescription> mappedRules = mappedRulesHelper.getMappedRules( sMetricId );
    if( UCollection.isEmpty( mappedRules ) ) {
      return sMetricId;
    }

    // get rule for first of the mapped-rules
    metricRuleDescription = UCollection.getFirstElement( mappedRules );
    if( metricRuleDescription instanceof IMappedRuleDescription ) {
      metricRuleDescription = ((IMappedRuleDescription) metricRuleDescription).getOriginal();
    }
    return metricRuleDescription.getHeader();
  }

  /**
   * Returns "unknown" when there is no location or the input is not a project file. getProjectId
   * uses the same fallback, so id and name stay paired.
   */
  private static String getProjectName( IMetricsResult result ) {
    IResultLocation resultLocation = result.getResultLocation();
    if( resultLocation == null ) {
      return "unknown";
    }
    ITestableInput testable = resultLocation.getTestableInput();
    if( testable instanceof IProjectFileTestableInput ) {
      return ((IProjectFileTestableInput) testable).getProjectName();
    }
    return "unknown";
  }

  private static String getProjectId( IMetricsResult result ) {
    IResultLocation resultLocation = result.getResultLocation();
    if( resultLocation == null ) {
      return "unknown";
    }
    ITestableInput testable = resultLocation.getTestableInput();
    if( testable instanceof IProjectFileTestableInput ) {
      return ((IProjectFileTestableInput) testable).getProjectId();
    }
    return "unknown";
  }

  /**
   * Stores metrics information.
   * 
   * @param document document with main tag of session fragment
   * @return <b>Metrics</b> element.
   */
  public Element storeMetricsInfo( Document document ) {
    // Returns null, not an empty element, when no metric was recorded.
    if( _metricsMap.isEmpty() ) {
      return null;
    }

    // create metric statistics tag
    Element metricsElement = document.createElement( "Metrics" );
    for( Map.Entry<String, SingleMetricStatistics> entry : _metricsMap.entrySet() ) {
      String sMetricId = entry.getKey();
      SingleMetricStatistics singleMetricValues = entry.getValue();
      Element metricElement = document.createElement( "Metric" );
      metricElement.setAttribute( "id", sMetricId );
      metricElement.setAttribute( "name", singleMetricValues.getMetricName() );
      // The totals are pooled from per-project counts, sums and square sums, not averaged across
      // projects. For example, projects with {2} and {4,6} give avg 12/3 = 4, not (2+5)/2.
      metricElement.setAttribute( "noi", calculateTotalMetricCount( singleMetricValues ) );
      metricElement.setAttribute( "avg", calculateTotalMetricAvg( singleMetricValues ) );
      metricElement.setAttribute( "stddev",
                                  calculateTotalMetricStdDev( singleMetricValues ) );
      metricElement.setAttribute( "max", calculateTotalMetricMax( singleMetricValues ) );
      metricElement.setAttribute( "min", calculateTotalMetricMin( singleMetricValues ) );
      // Every metric and every project row is marked disp="true".
      metricElement.setAttribute( "disp", "true" );
      metricsElement.appendChild( metricElement );
      for( String sProjectId : singleMetricValues.getProjects() ) {
        ProjectStatistics projectStatistics = singleMetricValues.getProjectStatistics( sProjectId );
        if( projectStatistics != null ) {
          Element projectElement = document.createElement( "Info" );
          projectElement.setAttribute( "elem", projectStatistics.getProjectName() );
          projectElement.setAttribute( "noi",
                                       String.valueOf( projectStatistics.getCount() ) );
          projectElement.setAttribute( "avg",
                                       _numberFormatter.format( projectStatistics.getAvg() ) );
          projectElement.setAttribute( "stddev",
                                       _numberFormatter.format( projectStatistics.getStdDev() ) );
          projectElement.setAttribute( "disp", "true" );
          projectElement.setAttribute( "max",
                                       _numberFormatter.format( projectStatistics.getMax() ) );
          projectElement.setAttribute( "min",
                                       _numberFormatter.format( projectStatistics.getMin() ) );
          metricElement.appendChild( projectElement );
        }
      }
    }

    return metricsElement;
  }

  /**
   * Returns String with the total metrics count.
   * 
   * @param singleMetricValues metrics statistics
   * @return String with the total metrics count
   */
  private static String calculateTotalMetricCount( SingleMetricStatistics singleMetricValues ) {
    long lCount = 0;
    for( String sProjectId : singleMetricValues.getProjects() ) {
      ProjectStatistics projectStatistics = singleMetricValues.getProjectStatistics( sProjectId );
      if( projectStatistics != null ) {
        lCount += projectStatistics.getCount();
      }
    }
    return String.valueOf( lCount );
  }

  /**
   * Returns String with the total metrics average.
   * 
   * @param singleMetricValues metrics statistics
   * @return String with the total metrics average
   */
  private String calculateTotalMetricAvg( SingleMetricStatistics singleMetricValues ) {
    long lCount = 0;
    double dSum = 0;
    for( String sProjectId : singleMetricValues.getProjects() ) {
      ProjectStatistics projectStatistics = singleMetricValues.getProjectStatistics( sProjectId );
      if( projectStatistics != null ) {
        lCount += projectStatistics.getCount();
        dSum += projectStatistics.getSum();
      }
    }
    // With no values the average is an empty string, while stddev in the same case is "0".
    if( lCount == 0 ) {
      return "";
    }
    return _numberFormatter.format( dSum / lCount );
  }

  /**
   * Returns String with the total metrics standard deviation.
   * 
   * @param singleMetricValues metrics statistics
   * @return String with the total metrics standard deviation
   */
  private String calculateTotalMetricStdDev( SingleMetricStatistics singleMetricValues ) {
    long lCount = 0;
    double dSum = 0;
    double dSquareSum = 0;
    for( String sProjectId : singleMetricValues.getProjects() ) {
      ProjectStatistics projectStatistics = singleMetricValues.getProjectStatistics( sProjectId );
      if( projectStatistics != null ) {
        lCount += projectStatistics.getCount();
        dSum += projectStatistics.getSum();
        dSquareSum += projectStatistics.getSquareSum();
      }
    }
    return _numberFormatter.format( calculateStdDev( lCount, dSum, dSquareSum ) );
  }

  /**
   * Returns String with the total metrics max.
   * 
   * @param singleMetricValues metrics statistics
   * @return String with the total metrics max
   */
  private String calculateTotalMetricMax( SingleMetricStatistics singleMetricValues ) {
    // Starts from Double.MIN_VALUE, the smallest positive double, rather than from a negative
    // bound.
    double dMax = Double.MIN_VALUE;
    for( String sProjectId : singleMetricValues.getProjects() ) {
      ProjectStatistics projectStatistics = singleMetricValues.getProjectStatistics( sProjectId );
      if( projectStatistics != null ) {
        dMax = Math.max( dMax, projectStatistics.getMax() );
      }
    }
    return _numberFormatter.format( dMax );
  }

  /**
   * Returns String with the total metrics min.
   * 
   * @param singleMetricValues metrics statistics
   * @return String with the total metrics min
   */
  private String calculateTotalMetricMin( SingleMetricStatistics singleMetricValues ) {
    // Starts from Double.MAX_VALUE. A metric with no projects would print that value.
    double dMin = Double.MAX_VALUE;
    for( String sProjectId : singleMetricValues.getProjects() ) {
      ProjectStatistics projectStatistics = singleMetricValues.getProjectStatistics( sProjectId );
      if( projectStatistics != null ) {
        dMin = Math.min( dMin, projectStatistics.getMin() );
      }
    }
    return _numberFormatter.format( dMin );
  }

  /**
   * Calculates the standard deviation for given values.
   * 
   * @param lCount number of values
   * @param dSum sum of values
   * @param dSquareSum square sum of values
   * @return the standard deviation for given values
   */
  private static double calculateStdDev( long lCount, double dSum, double dSquareSum ) {
    if( lCount == 0 ) {
      return 0;
    }
    // Floating-point rounding can make the difference slightly negative. Clamping to 0 keeps sqrt
    // from returning NaN.
    double dNumerator = Math.max( 0, lCount * dSquareSum - dSum * dSum );
    double dDenominator = lCount * lCount;
    return Math.sqrt( dNumerator / dDenominator );
  }

  /**
   * The SingleMetricStatistics stores metrics statistics per project per metric.
   */
  public class SingleMetricStatistics {

    /**
     * Sorted by project id, so "Info" rows come out in id order rather than by name.
     */
    private Map<String, ProjectStatistics> _projectStatisticsMap = new TreeMap<>();
    private String _sMetricName;

    /**
     * Constructs single metric statistics object.
     * 
     * @param sMetricName metric name
     */
    public SingleMetricStatistics( String sMetricName ) {
      _sMetricName = sMetricName;
    }

    /**
     * Adds information about project and metric.
     * 
     * @param sProjectId project id
     * @param sProjectName project name
     * @param dMetricValue metric value
     */
    public void addProject( String sProjectId, String sProjectName, double dMetricValue ) {
      ProjectStatistics projectStatistics = _projectStatisticsMap.get( sProjectId );
      if( projectStatistics == null ) {
        // The project name is taken from the first value for that id; later names are ignored.
        projectStatistics = new ProjectStatistics( sProjectName );
        _projectStatisticsMap.put( sProjectId, projectStatistics );
      }
      projectStatistics.addValue( dMetricValue );
    }

    /**
     * Gets the metric name.
     * 
     * @return the metric name
     */
    private String getMetricName() {
      return _sMetricName;
    }

    /**
     * Returns projects' ids.
     * 
     * @return array of projects' ids
     */
    private String[] getProjects() {
      // Returns a snapshot array, so iterating it does not iterate the live map.
      Set<String> keys = _projectStatisticsMap.keySet();
      return keys.toArray( new String[keys.size()] );
    }

    /**
     * Returns ProjectStatistics for given project.
     * 
     * @param sProjectId project id
     * @return the ProjectStatistics for given project
     */
    private ProjectStatistics getProjectStatistics( String sProjectId ) {
      return _projectStatisticsMap.get( sProjectId );
    }
  }

  /**
   * Stores project statistics.
   */
  public static class ProjectStatistics {

    /**
     * Only running totals are kept, not individual values, so memory does not grow with the number
     * of results.
     */
    private long _count = 0;
    private double _squareSum = 0;
    private double _sum = 0;
    private double _max = Double.MIN_VALUE;
    private double _min = Double.MAX_VALUE;
    private String _sProjectName = null;

    /**
     * Constructs project statistics object.
     * 
     * @param sProjectName project name
     */
    public ProjectStatistics( String sProjectName ) {
      _sProjectName = sProjectName;
    }

    /**
     * Adds value.
     * 
     * @param dValue value to add
     */
    public void addValue( double dValue ) {
      // Σx and Σx² are kept so stddev can be computed later, and pooled across projects, in a
      // single pass.
      _count++;
      _squareSum += dValue * dValue;
      _sum += dValue;
      _max = Math.max( _max, dValue );
      _min = Math.min( _min, dValue );
    }

    /**
     * Returns count.
     * 
     * @return count
     */
    private long getCount() {
      return _count;
    }

    /**
     * Returns average.
     * 
     * @return average
     */
    private double getAvg() {
      // Divides by the count without a check; every instance gets at least one value through
      // addProject.
      return _sum / _count;
    }

    /**
     * Returns max.
     * 
     * @return max
     */
    private double getMax() {
      return _max;
    }

    /**
     * Returns min.
     * 
     * @return min
     */
    private double getMin() {
      return _min;
    }

    /**
     * Returns sum.
     * 
     * @return sum
     */
    private double getSum() {
      return _sum;
    }

    /**
     * Returns square sum.
     * 
     * @return square sum
     */
    private double getSquareSum() {
      return _squareSum;
    }

    /**
     * Returns standard deviation.
     * 
     * @return standard deviation
     */
    private double getStdDev() {
      return calculateStdDev( _count, _sum, _squareSum );
    }

    /**
     * Gets the project name.
     * 
     * @return the project name
     */
    private String getProjectName() {
      return _sProjectName;
    }

  }
}
