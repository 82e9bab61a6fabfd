/*
 * Mirror of UNIQUETYPE keyed by typedef names. For each name recorded as a typedef, it raises
 * violations when the same name is also a type or another identifier, or when the typedef appears
 * at more than one location. All typedef, identifier and type locations of such a name are then
 * reported: typedefs with their own message, the others with the identifier message.
 */
package com.ellelia.xtest.cpp.analyzer.global.rules;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.cpp.analyzer.global.util.Location;
import com.ellelia.xtest.results.api.IResult;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * UNIQUETYPEDEF: The programmer shall not associate the same type with more than one identifier
 * in the whole application in any case.
 */
public class UNIQUETYPEDEF extends AbstractUniqueType {

  private static final String _JAVA_RULE_ID = "GLOBAL-UNIQUETYPEDEF"; //$NON-NLS-1$

  @Override
  String getJavaRuleId() {
    return _JAVA_RULE_ID;
  }

  @Override
  boolean useQualification() {
    return true;
  }

  @Override
  void calculateViolations(Iterable<ITestableInput> scope, String ruleId,
      Map<FullName, Set<Location>> typeToLocation, Map<FullName, Set<Location>> typedefToLocation,
      Map<FullName, Set<Location>> identifierToLocation,
      Map<FullName, Map<Location, Location>> typedefToAssociatedTypeLocation,
      Collection<IResult> results) {
    for (FullName variable : typedefToLocation.keySet()) {
      // Example: typedef int T in two files gives a typedef set of size 2, so both are reported
      // even when no type or identifier is named T.
      if (typeToLocation.containsKey(variable) || identifierToLocation.containsKey(variable)
          || typedefToLocation.get(variable).size() > 1) {
        Set<Location> typedefLocationSet = typedefToLocation.get(variable);
        Set<Location> identifierLocationSet = identifierToLocation.get(variable);
        Set<Location> typeLocationSet = typeToLocation.get(variable);

        reportViolation(ruleId, variable, typedefLocationSet, Messages.UNIQUETYPEDEF_TYPEDEF,
            results);
        reportViolation(ruleId, variable, identifierLocationSet, Messages.UNIQUETYPEDEF_IDENTIFIER,
            results);
        reportViolation(ruleId, variable, typeLocationSet, Messages.UNIQUETYPEDEF_IDENTIFIER,
            results);
      }

    }
  }

}
