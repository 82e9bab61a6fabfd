/*
 * Reports type names tied to more than one declaration, like UNIQUETYPE but without qualification,
 * with one allowance. A typedef whose associated type location equals the name's single type
 * declaration is not reported. If that typedef is the name's only other use, the type is not
 * reported either. Other typedefs, identifiers and extra type locations are still reported.
 */
package com.ellelia.xtest.cpp.analyzer.global.rules;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.cpp.analyzer.global.util.Location;
import com.ellelia.xtest.results.api.IResult;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * UNIQUETYPEC: The programmer shall not associate the same type with more than one identifier
 * unless all but (at most) one of the identifiers is a <i>typedef</i>.
 */
public class UNIQUETYPEC extends AbstractUniqueType {

  private static final String _JAVA_RULE_ID = "GLOBAL-UNIQUETYPEC"; //$NON-NLS-1$

  @Override
  String getJavaRuleId() {
    return _JAVA_RULE_ID;
  }

  @Override
  boolean useQualification() {
    // Returns false where UNIQUETYPE returns true; the base class reads this flag.
    return false;
  }

  @Override
  void calculateViolations(Iterable<ITestableInput> scope, String ruleId,
      Map<FullName, Set<Location>> typeToLocation, Map<FullName, Set<Location>> typedefToLocation,
      Map<FullName, Set<Location>> identifierToLocation,
      Map<FullName, Map<Location, Location>> typedefToAssociatedTypeLocation,
      Collection<IResult> results) {
    for (FullName fullName : typeToLocation.keySet()) {
      if (typedefToLocation.containsKey(fullName) || identifierToLocation.containsKey(fullName)
          || typeToLocation.get(fullName).size() > 1) {
        Set<Location> typedefLocationSet = typedefToLocation.get(fullName);
        Set<Location> identifierLocationSet = identifierToLocation.get(fullName);
        Set<Location> typeLocationSet = typeToLocation.get(fullName);

        // Filtering applies only when the type is declared exactly once and at least one typedef
        // shares its name. Otherwise all three sets are reported unchanged.
        if (typeLocationSet != null && typeLocationSet.size() == 1 && typedefLocationSet != null
            && typedefLocationSet.size() > 0) {

          // A common 'typedef X struct { ... } X' type declaration.
          // UNIQUETYPEC does not report it.
          Set<Location> violatedTypedefLocationSet = new HashSet<>();
          Map<Location, Location> typedefLoc2associatedTypeLoc =
              typedefToAssociatedTypeLocation.get(fullName);
          Location typeLoc = typeLocationSet.iterator().next();
          // With no typedef-to-type map for this name, no typedef can be matched, so every typedef
          // stays in the report.
          if (typedefLoc2associatedTypeLoc != null) {
            boolean typedefFiltered = false;
            for (Location typedefLoc : typedefLocationSet) {
              Location associatesTypeLoc = typedefLoc2associatedTypeLoc.get(typedefLoc);
              // Locations are compared with the base class's equalLocations. A matching typedef is
              // left out of the reported set, and a typedef with no associated location is kept.
              if (associatesTypeLoc != null && equalLocations(typeLoc, associatesTypeLoc)) {
                typedefFiltered = true;
              } else {
                violatedTypedefLocationSet.add(typedefLoc);
              }
            }
            // Example: type X at L1, one typedef X whose associated type is at L1, and no
            // identifiers. typeLocationSet becomes null and the typedef set becomes empty, so
            // nothing is reported. Add a second typedef X mapped elsewhere, and the type at L1 and
            // that second typedef are both reported.
            if ((identifierLocationSet == null || identifierLocationSet.isEmpty())
                && typedefLocationSet.size() == 1 && typedefFiltered) {
              // No violations will be reported (the type and its unique 'typedef' have the
              // same location) - filter out type.
              typeLocationSet = null;
            }
            typedefLocationSet = violatedTypedefLocationSet;
          }
        }

        reportViolation(ruleId, fullName, typeLocationSet, Messages.UNIQUETYPEC_TYPE, results);
        reportViolation(ruleId, fullName, identifierLocationSet, Messages.UNIQUETYPEC_IDENTIFIER,
            results);
        reportViolation(ruleId, fullName, typedefLocationSet, Messages.UNIQUETYPEC_IDENTIFIER,
            results);
      }

    }
  }

}
