/*
 * Fills a rule's parameter map with the default C/C++ security parameters, taking each value from
 * the test configuration. Nine tainted-data source categories are always added as boolean
 * parameters keyed by their category ids: eight from the shared category set and one low-level
 * category from the C++-specific set. The two boolean arguments decide whether the
 * validating-methods list and the numerical-data switch are also added.
 */
package com.ellelia.xtest.cpp.flowanalyzer.utils;

import com.ellelia.xtest.cpp.flowanalyzer.language.security.CppTaintedDataCategory;
import com.ellelia.xtest.flowanalysis.checker.rule.Rule;
import com.ellelia.xtest.flowanalysis.checker.rule.RuleTestConfigParamsReader;
import com.ellelia.xtest.language.api.models.ParameterizableMap;
import com.ellelia.xtest.language.api.models.security.TaintedDataCategory;

public class RuleParametersUtils {

  /**
   * Each reader call looks up one key in the test configuration for this rule and stores the
   * result in rulePrms; str only holds the current category id and is reused for each source.
   */
  public static void setDefaultCtestSecurityParameters( Rule rule, ParameterizableMap rulePrms,
      boolean bValidatingMethods, boolean bNumericalDataNotTainted ) {
    String str;
    str = TaintedDataCategory.TAINTED_DATA_SOURCE_FILES.getId();
    RuleTestConfigParamsReader.addBooleanParamFromTestConfig( rule, rulePrms, str );
    str = TaintedDataCategory.TAINTED_DATA_SOURCE_PIPES.getId();
    RuleTestConfigParamsReader.addBooleanParamFromTestConfig( rule, rulePrms, str );
    str = TaintedDataCategory.TAINTED_DATA_SOURCE_STREAMS.getId();
    RuleTestConfigParamsReader.addBooleanParamFromTestConfig( rule, rulePrms, str );
    // The low-level source id comes from the C++-specific category set, unlike the other eight ids
    // in this sequence.
    str = CppTaintedDataCategory.TAINTED_DATA_SOURCE_LOW_LEVEL.getId();
    RuleTestConfigParamsReader.addBooleanParamFromTestConfig( rule, rulePrms, str );
    str = TaintedDataCategory.TAINTED_DATA_SOURCE_CONSOLE.getId();
    RuleTestConfigParamsReader.addBooleanParamFromTestConfig( rule, rulePrms, str );
    str = TaintedDataCategory.TAINTED_DATA_SOURCE_SYSTEM.getId();
    RuleTestConfigParamsReader.addBooleanParamFromTestConfig( rule, rulePrms, str );
    str = TaintedDataCategory.TAINTED_DATA_SOURCE_ENTRY_POINT.getId();
    RuleTestConfigParamsReader.addBooleanParamFromTestConfig( rule, rulePrms, str );
    str = TaintedDataCategory.TAINTED_DATA_SOURCE_NETWORK.getId();
    RuleTestConfigParamsReader.addBooleanParamFromTestConfig( rule, rulePrms, str );
    str = TaintedDataCategory.TAINTED_DATA_SOURCE_SOCKET.getId();
    RuleTestConfigParamsReader.addBooleanParamFromTestConfig( rule, rulePrms, str );

    // validatingMethods is read as a list parameter and is added only when the caller passes true;
    // the false argument goes to the reader unchanged.
    if (bValidatingMethods) {
      RuleTestConfigParamsReader.addListParamFromTestConfig( rule, rulePrms, "validatingMethods", false );
    }
    // The numerical-data switch is added only when the caller passes true, so the map lacks this
    // key otherwise.
    if (bNumericalDataNotTainted) {
      RuleTestConfigParamsReader.addBooleanParamFromTestConfig( rule, rulePrms, "isNumericalDataNotTainted" );
    }
  }

}
