/*
 * Reports type names tied to more than one declaration. For each name the AbstractUniqueType base
 * class recorded as a type, it raises violations when the same name is also a typedef or another
 * identifier, or when the type is declared at more than one location. Every type, identifier and
 * typedef location of such a name is then reported, with no allowance for typedefs.
 */
package com.ellelia.xtest.cpp.analyzer.global.rules;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.cpp.analyzer.global.util.Location;
import com.ellelia.xtest.results.api.IResult;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * UNIQUETYPE: The programmer shall not associate the same type with more than one identifier in
 * the whole application in any case.
 */
public class UNIQUETYPE extends AbstractUniqueType {

  private static final String _JAVA_RULE_ID = "GLOBAL-UNIQUETYPE"; //$NON-NLS-1$

  @Override
  String getJavaRuleId() {
    return _JAVA_RULE_ID;
  }

  @Override
  boolean useQualification() {
    // Returns true where UNIQUETYPEC returns false; the base class reads this flag.
    return true;
  }

  @Override
  void calculateViolations(Iterable<ITestableInput> scope, String ruleId,
      Map<FullName, Set<Location>> typeToLocation, Map<FullName, Set<Location>> typedefToLocation,
      Map<FullName, Set<Location>> identifierToLocation,
      Map<FullName, Map<Location, Location>> typedefToAssociatedTypeLocation,
      Collection<IResult> results) {
    for (FullName fullName : typeToLocation.keySet()) {
      // Example: struct X declared once plus a typedef X passes the first test. A single struct X
      // with no other use of the name is skipped.
      if (typedefToLocation.containsKey(fullName) || identifierToLocation.containsKey(fullName)
          || typeToLocation.get(fullName).size() > 1) {
        Set<Location> typedefLocationSet = typedefToLocation.get(fullName);
        Set<Location> identifierLocationSet = identifierToLocation.get(fullName);
        Set<Location> typeLocationSet = typeToLocation.get(fullName);

        reportViolation(ruleId, fullName, typeLocationSet, Messages.UNIQUETYPE_TYPE, results);
        reportViolation(ruleId, fullName, identifierLocationSet, Messages.UNIQUETYPE_IDENTIFIER,
            results);
        reportViolation(ruleId, fullName, typedefLocationSet, Messages.UNIQUETYPE_IDENTIFIER,
            results);
      }

    }
  }

}
