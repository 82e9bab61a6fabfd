/*
 * Reports typedef names tied to more than one declaration, like UNIQUETYPEDEF but without
 * qualification. It excuses types declared where the name's single typedef points. When the
 * typedef's associated type location matches a type declaration, that type is dropped from the
 * report. If it was the only type and no identifier shares the name, the typedef is dropped too.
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
 * UNIQUETYPEDEFC: The programmer shall not associate the same type name with more than one
 * identifier <b>unless</b> all but (at most) one of the associations is a <i>typedef</i>.
 */
public class UNIQUETYPEDEFC extends AbstractUniqueType {

  private static final String _JAVA_RULE_ID = "GLOBAL-UNIQUETYPEDEFC"; //$NON-NLS-1$

  @Override
  String getJavaRuleId() {
    return _JAVA_RULE_ID;
  }

  @Override
  boolean useQualification() {
    // Returns false, as UNIQUETYPEC does; the base class reads this flag.
    return false;
  }

  @Override
  void calculateViolations(Iterable<ITestableInput> scope, String ruleId,
      Map<FullName, Set<Location>> typeToLocation, Map<FullName, Set<Location>> typedefToLocation,
      Map<FullName, Set<Location>> identifierToLocation,
      Map<FullName, Map<Location, Location>> typedefToAssociatedTypeLocation,
      Collection<IResult> results) {
    for (FullName fullName : typedefToLocation.keySet()) {
      if (typeToLocation.containsKey(fullName) || identifierToLocation.containsKey(fullName)
          || typedefToLocation.get(fullName).size() > 1) {
        Set<Location> typedefLocationSet = typedefToLocation.get(fullName);
        Set<Location> identifierLocationSet = identifierToLocation.get(fullName);
        Set<Location> typeLocationSet = typeToLocation.get(fullName);

        // Filtering applies only when the name has exactly one typedef and at least one type. With
        // several typedefs, every location is reported.
        if (typedefLocationSet != null && typedefLocationSet.size() == 1 && typeLocationSet != null
            && typeLocationSet.size() > 0) {

          // Types declared at the location associated with the unique typedef are not reported.
          Set<Location> violatedTypeLocationSet = new HashSet<>();
          Map<Location, Location> typedefLoc2associatedTypeLoc =
              typedefToAssociatedTypeLocation.get(fullName);
          if (typedefLoc2associatedTypeLoc != null) {
            Location typedefLoc = typedefLocationSet.iterator().next();
            // This is the single typedef's associated type location. If it is null, no type is
            // matched and every type stays in the report.
            Location associatesTypeLoc = typedefLoc2associatedTypeLoc.get(typedefLoc);
            boolean typeFiltered = false;
            for (Location typeLoc : typeLocationSet) {
              if (associatesTypeLoc != null && equalLocations(typeLoc, associatesTypeLoc)) {
                typeFiltered = true;
              } else {
                violatedTypeLocationSet.add(typeLoc);
              }
            }
            // Example: typedef struct S {...} S; with no identifiers gives one typedef and one
            // type S at the associated location. typedefLocationSet becomes null and the type set
            // becomes empty, so nothing is reported. A second struct S elsewhere makes the size 2,
            // which keeps the typedef and that second struct in the report.
            if ((identifierLocationSet == null || identifierLocationSet.isEmpty())
                && typeLocationSet.size() == 1 && typeFiltered) {
              // No violations will be reported (the type and its unique 'typedef' have the
              // same location) - filter out typedef.
              typedefLocationSet = null;
            }
            typeLocationSet = violatedTypeLocationSet;
          }
        }

        reportViolation(ruleId, fullName, typedefLocationSet, Messages.UNIQUETYPEDEFC_TYPEDEF,
            results);
        reportViolation(ruleId, fullName, identifierLocationSet,
            Messages.UNIQUETYPEDEFC_IDENTIFIER, results);
        reportViolation(ruleId, fullName, typeLocationSet, Messages.UNIQUETYPEDEFC_IDENTIFIER,
            results);
      }

    }
  }

}
