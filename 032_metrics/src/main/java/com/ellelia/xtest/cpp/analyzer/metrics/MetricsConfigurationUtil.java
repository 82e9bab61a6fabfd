/*
 * Collects the metric rules enabled in the current test configuration and maps them to rule files
 * on disk. getEnabledEstimators walks the rules service's metric rules and keeps those enabled in
 * the configuration properties and licensed. It resolves cloned or mapped rules to their original
 * and creates one estimator per distinct implementation class by reflection. getEnabledRuleFiles
 * takes the union of the rule ids those estimators report and maps each to "<id>.rule" in a
 * directory beside the metrics.xml path read from preferences. Missing configuration, service,
 * directory or files are logged, not thrown.
 */
package com.ellelia.xtest.cpp.analyzer.metrics;

import com.ellelia.xtest.configuration.api.ITestConfiguration;
import com.ellelia.xtest.configuration.api.ITestConfigurationServiceContext;
import com.ellelia.xtest.configuration.api.rules.IClonedRuleDescription;
import com.ellelia.xtest.configuration.api.rules.IMappedRuleDescription;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.configuration.api.rules.IRuleDescriptionBody;
import com.ellelia.xtest.configuration.api.rules.IRulesService;
import com.ellelia.xtest.cpp.api.metrics.IMetricsEstimator;
import com.ellelia.xtest.cpp.util.license.URuleLicense;
import com.ellelia.xtest.cpp.util.string.UString;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Provides access to active metric rules.
 */
public class MetricsConfigurationUtil {

   /**
    * This directory name is resolved against the parent directory of the metrics.xml path.
    */
   private static final String METRIC_RULES_PATH = "INTERNAL-METRICS";

   /**
    * Don't use.
    */
   private MetricsConfigurationUtil() {
      // do nothing
   }

   /**
    * Returns enabled metrics rules form given context.
    * 
    * @param context
    * @return map of enabled rules (key - ruleid, value - rule file)
    */
   static Map<String, String> getEnabledRuleFiles( Properties prefs, ITestConfigurationServiceContext context ) {
      Map<String, String> enabledRuleFiles = new HashMap<String, String>();

      ITestConfiguration testConfig = context.getTestConfiguration();

      Logger.getLogger().debug( "Collecting metric enabled rules..." );
      long startTime = System.currentTimeMillis();

      // Both a missing configuration and a missing metrics.xml property return the empty map.
      if( testConfig == null ) {
         Logger.getLogger().warn( "Test configuration is not defined - cannot collect enabled rules." );
         return enabledRuleFiles;
      }

      IMetricsEstimator[] metricEstimators = getEnabledEstimators( context );

      // The keys come from the ids the enabled estimators report, not from the rule list itself.
      // The set removes ids reported by more than one estimator.
      Set<String> estimatorEnabledRules = new HashSet<String>();
      for( IMetricsEstimator estimator : metricEstimators ) {
         String[] asRuleIds = estimator.getMetricRuleIds();
         if( asRuleIds != null ) {
            estimatorEnabledRules.addAll( Arrays.asList( asRuleIds ) );
         }
      }

      // locate the directory with metric rule files
      Iterator<String> estimatorRulesIterator = estimatorEnabledRules.iterator();
      String metricsXmlPath = context.getPreferences().getProperty( "rules.provider_cpptest_metrics.data" );
      if( null == metricsXmlPath ) {
         Logger.getLogger().error( "Missing metrics.xml path from property: rules.provider_cpptest_metrics.data" );
         Logger.getLogger().debug(
            "Enabled rules collected (" + enabledRuleFiles.size() + ") [" + (System.currentTimeMillis() - startTime) +
               " ms]" );
         return enabledRuleFiles;
      }
      // For a metricsXmlPath of "a/b/metrics.xml" this yields "a/b/INTERNAL-METRICS". A path with
      // no parent gives a null parent, and the directory then resolves relative to the working
      // directory.
      File rulesDir = new File( new File( metricsXmlPath ).getParent(), METRIC_RULES_PATH );
      // A missing directory is only logged. The loop still runs, and each rule file is then
      // reported as missing.
      if( !rulesDir.isDirectory() ) {
         Logger.getLogger().error( "Missing metrics rules directory: " + rulesDir.getPath() );
      }

      // get enabled estimator rules
      while( estimatorRulesIterator.hasNext() ) {
         String sRuleId = estimatorRulesIterator.next();
         File ruleFile = new File( rulesDir, sRuleId + ".rule" );
         if( !ruleFile.exists() ) {
            Logger.getLogger().error( "Missing metric rule file: " + ruleFile.getPath() );
         }
         // Each id is mapped to an absolute path even when its file does not exist, so callers can
         // receive paths that are absent.
         enabledRuleFiles.put( sRuleId, ruleFile.getAbsolutePath() );
      }
      Logger.getLogger().debug(
         "Enabled rules collected (" + enabledRuleFiles.size() + ") [" + (System.currentTimeMillis() - startTime) +
            " ms]" );
      return enabledRuleFiles;
   }

   /**
    * Return enabled metrics estimators for current configuration context.
    * 
    * @param context
    * @return
    */
   static IMetricsEstimator[] getEnabledEstimators( ITestConfigurationServiceContext context ) {
      // obtain rules service
      IRulesService rules = getRulesService( context );

      // With no rules service there is nothing to instantiate, so an empty array is returned.
      if( null == rules ) {
         return new IMetricsEstimator[ 0 ];
      }
      Collection<IRuleDescription> allRules = rules.getRules( MetricsAnalyzer.METRICS_ANALYZER_INFO.getId() );
      Map<String, IMetricsEstimator> estimators = new HashMap<String, IMetricsEstimator>();
      for( IRuleDescription rule : allRules ) {
         String sRuleId = rule.getRuleId();

         if( !isEnabled( context.getTestConfiguration(), sRuleId ) ) {
            continue;
         }

         if( !URuleLicense.isRuleLicensed( context, rule ) ) {
            continue;
         }

         // If rule is type of ClonedRuleDescription or MappedRuleDescription,
         // the real rule description is in its original.
         if( rule instanceof IClonedRuleDescription ) {
            // Cloned and mapped rules carry their implementation in their original. The enable and
            // license checks above already used the wrapper, and sRuleId keeps the wrapper's id
            // for log messages.
            rule = ((IClonedRuleDescription)rule).getOriginal();
            if( null == rule ) {
               Logger.getLogger().error( "No original rule data found for cloned rule " + sRuleId );
               continue;
            }
         }
         else if( rule instanceof IMappedRuleDescription ) {
            rule = ((IMappedRuleDescription)rule).getOriginal();
            if( null == rule ) {
               Logger.getLogger().error( "No original rule data found for mepped rule " + sRuleId );
               continue;
            }
         }

         // Only the "class" attribute of the first "implementation" element is used; any further
         // elements are ignored.
         List<IRuleDescriptionBody.Element> elements = rule.getBody().getElements( "implementation" );
         if( elements.size() > 0 ) {
            String sClass = elements.get( 0 ).getAttributes().get( "class" );
            if( UString.isEmptyStringTrimmed( sClass ) ) {
               Logger.getLogger().error( "Missing class attribute for metric rule " + rule.getRuleId() );
               continue;
            }
            // Estimators are keyed by class name, so two enabled rules that share an
            // implementation class produce a single instance.
            if( estimators.containsKey( sClass ) ) {
               continue; // class instance for metric rule was already created
               // usually only one metric rule can be enabled (metric valid for file
               // or method is supported), but to be safe it's possible to use one
               // estimator for more rules
            }
            try {
               // Needs a public no-argument constructor reachable from this class's loader. A
               // missing class, an access failure or an instantiation failure is logged, and the
               // rule is skipped.
               Class<?> estimatorClass = Class.forName( sClass );
               Object obj = estimatorClass.newInstance();
               if( obj instanceof IMetricsEstimator ) {
                  IMetricsEstimator estimator = (IMetricsEstimator)obj;
                  estimators.put( sClass, estimator );
               }
               else {
                  Logger.getLogger().error( "Class is not an implementation of IMetricsEstimator: " + sClass );
               }
            }
            catch( ClassNotFoundException e ) {
               Logger.getLogger().error( "Metric estimator class not found: " + sClass, e );
            }
            catch( IllegalAccessException e ) {
               Logger.getLogger().error( "Failed to create class instance: " + sClass, e );
            }
            catch( InstantiationException e ) {
               Logger.getLogger().error( "Failed to create class instance: " + sClass, e );
            }
         }
         else {
            Logger.getLogger().error( "Missing implementation element for rule " + rule.getRuleId() );
         }
      }
      // The array order follows HashMap iteration, not the order of the rules.
      return estimators.values().toArray( new IMetricsEstimator[ estimators.size() ] );
   }

   /* helper method for retrieving rules service */
   private static IRulesService getRulesService( ITestConfigurationServiceContext context ) {
      IRulesService rules = null;

      // A missing factory and a factory that returns null both leave the result null, which
      // callers treat as "no rules".
      IRulesService.Factory rulesServicesFactory = ServiceUtil.getService( IRulesService.Factory.class );
      if( rulesServicesFactory != null ) {
         rules = rulesServicesFactory.getService( context );
         if( rules == null ) {
            Logger.getLogger().warn(
               "Failed to create IRulesService - rules management capabilities may be limited." );
         }
      }
      else {
         Logger.getLogger().debug(
            "IRulesService.Factory not found - rules management capabilities may be limited." );
      }

      return rules;
   }

   private static boolean isEnabled( ITestConfiguration config, String sRuleId ) {
      // A rule counts as enabled only when its property is "true" in any letter case. A missing
      // property gives null, so the rule is treated as disabled.
      return "true".equalsIgnoreCase( config.getProperties().getProperty( sRuleId ) );
   }
}
