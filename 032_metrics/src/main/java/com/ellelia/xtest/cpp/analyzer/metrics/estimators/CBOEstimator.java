/*
 * Computes a coupling count for each type: the number of distinct type names that the type uses
 * through its methods and its fields. processMetricRuleOutcomes must run first. It fills two maps
 * of '@'-delimited type lists, one per method signature and one per class, and feeds method
 * ownership to the shared methods collector; rule ids it does not handle go to the superclass.
 * getResults then walks each type from getTypesAndLocations, unions its methods' lists with its
 * own field list into one set, and reports the set size. cleanup drops both maps, so it must come
 * after getResults.
 */
package com.ellelia.xtest.cpp.analyzer.metrics.estimators;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.SourceRange;
import com.ellelia.xtest.cpp.analyzer.metrics.CWDataUtil;
import com.ellelia.xtest.cpp.analyzer.metrics.MetricsResult;
import com.ellelia.xtest.cpp.analyzer.metrics.MetricsResultItem;
import com.ellelia.xtest.cpp.util.string.UString;
import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.results.api.ResultLocation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class CBOEstimator extends AbstractTypeEstimator {

  /**
   * Map storing used types for each method. Key: method id, values: list of types delimited with @
   */
  private Map<String, String> _method2types            = new HashMap<>();
  /**
   * Map storing used types for each type. Key: type name, values: list of types delimited with @
   */
  private Map<String, String> _type2Types              = new HashMap<>();
  /**
   * Shared instance from GlobalCollectorsManager. It is fed here with METHODS2 outcomes and
   * queried in getResults for the methods that belong to each type.
   */
  private final FunctionAndMethodsDataCollector                   _methodsDataCollector;

  private static final String RULE_ID_METHODS = "INTERNAL-METRICS-CBO2_METHODS";
  private static final String RULE_ID_FIELDS  = "INTERNAL-METRICS-CBO2_FIELDS";
  private static final String ID              = "METRIC.CBO";

  public CBOEstimator() {
    _methodsDataCollector = GlobalCollectorsManager.getInstance().getFunctionAndMethodsDataCollector();
  }

  @Override
  public String[] getMetricRuleIds() {
    // processMetricRuleOutcomes does not handle INTERNAL-METRICS-TYPES, so those outcomes reach
    // the superclass.
    return new String[] { RULE_ID_METHODS, RULE_ID_FIELDS, "INTERNAL-METRICS-METHODS2", //$NON-NLS-1$
        "INTERNAL-METRICS-TYPES" }; //$NON-NLS-1$
  }

  @Override
  public List<IResult> getResults( Iterable<ITestableInput> scope ) {
    List<IResult> result = new ArrayList<>();
    Map<String, ResultLocation> typesAndLocations = getTypesAndLocations();
    for( Map.Entry<String, ResultLocation> typesEntry : typesAndLocations.entrySet() ) {
      Collection<String> methods = _methodsDataCollector.getMethodsForType( typesEntry.getKey() );
      // A set, so a type name used by several methods or fields counts once. For example, method
      // lists "A@B" and "B@C" plus field list "C" give {A, B, C}, so the value is 3.
      Collection<String> types = new HashSet<>();
      for( String method : methods ) {
        String sTypes = _method2types.get( method );
        // A method with no recorded data is only logged, and the type still gets a result from the
        // remaining data.
        if( sTypes == null ) {
          Logger.getLogger().warn( "Missing data for method " + method + " from type " + typesEntry.getKey() ); //$NON-NLS-1$ //$NON-NLS-2$
          continue;
        }
        // Skipping is needed because "".split("@") yields one empty element, which would add "" to
        // the set and raise the count by 1.
        if( UString.isEmptyString( sTypes ) ) {
          continue; // method does not call anything
        }
        parseAndCollectTypes( sTypes, types );
      }

      String sTypes = _type2Types.get( typesEntry.getKey() );
      // Missing field data is logged but does not stop the result; the value then comes from
      // methods alone.
      if( sTypes == null ) {
        Logger.getLogger().warn( "Missing data for type " + typesEntry.getKey() );
      }
      else if( !UString.isEmptyString( sTypes ) ) {
        parseAndCollectTypes( sTypes, types );
      }

      String sItemId = CWDataUtil.generateItemId( typesEntry.getValue().getTestableInput(), typesEntry.getKey() );
      MetricsResult res = new MetricsResult( getId(), new MetricsResultItem( typesEntry.getValue(),
        typesEntry.getKey(), sItemId ), types.size() );
      // Results that CWDataUtil flags as negative are left out of the returned list.
      if( CWDataUtil.isNegativeResultValue( res ) ) {
        continue;
      }
      res.setNamespace( getNamespace( typesEntry.getKey() ) );
      result.add( res );
    }

    return result;
  }

  @Override
  public void processMetricRuleOutcomes( String sRuleId, ITestableInput input, SourceRange sourceRange, String sMessage ) {
    // In both branches, an outcome is dropped when the owner name or its type list cannot be read
    // as a required parameter.
    if( RULE_ID_FIELDS.equals( sRuleId ) ) {
      Map<String, String> cwData = CWDataUtil.parseCWData( sMessage );
      String sClass = CWDataUtil.getRequiredParameter( "CLASS", "TEMPLATE_TYPE", cwData, sMessage ); //$NON-NLS-1$//$NON-NLS-2$
      if( sClass != null ) {
        String sTypes = CWDataUtil.getRequiredParameter( "CBO_FIELDS_TYPES", cwData, sMessage ); //$NON-NLS-1$
        if( sTypes != null ) {
          _type2Types.put( sClass, sTypes );
        }
      }
    }
    else if( RULE_ID_METHODS.equals( sRuleId ) ) {
      Map<String, String> cwData = CWDataUtil.parseCWData( sMessage );
      String sSignature = CWDataUtil.getRequiredParameter( "FUNC", "TEMPLATE_FUNC", cwData, sMessage ); //$NON-NLS-1$//$NON-NLS-2$
      if( sSignature != null ) {
        String sTypes = CWDataUtil.getRequiredParameter( "CBO_USED_TYPES", cwData, sMessage ); //$NON-NLS-1$
        if( sTypes != null ) {
          _method2types.put( sSignature, sTypes );
        }
      }
    }
    else if( "INTERNAL-METRICS-METHODS2".equals( sRuleId ) ) { //$NON-NLS-1$
      _methodsDataCollector.processOutcome( sMessage, false );
    }
    else {
      super.processMetricRuleOutcomes( sRuleId, input, sourceRange, sMessage );
    }
  }

  @Override
  public String getId() {
    return ID;
  }

  /**
   * String.split drops trailing empty pieces, so "A@B@" adds only A and B. Duplicates collapse
   * because every caller passes a HashSet.
   */
  private static void parseAndCollectTypes( String sTypes, Collection<String> types ) {
    String[] asTypes = sTypes.split( "@" ); //$NON-NLS-1$
    types.addAll( Arrays.asList( asTypes ) );
  }

  @Override
  public void cleanup() {
    _method2types = null;
    _type2Types = null;
  }
}
