/*
 * Configures AbstractReusedVar for the rule that flags reused names of static variables. It
 * supplies the rule id, the static-variable pattern, and an extra pattern that counts
 * external-linkage variable declarations as identifiers. Violations are keyed by name alone: each
 * name is reported when it is also an identifier or occurs as a static variable more than once.
 */
package com.ellelia.xtest.cpp.analyzer.global.rules;

import com.ellelia.xtest.cpp.analyzer.global.util.Location;
import com.ellelia.xtest.results.api.IResult;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class REUSEDSTATVAR extends AbstractReusedVar {

  private static final String _JAVA_RULE_ID = "GLOBAL-REUSEDSTATVAR";
  /**
   * The qualification is captured by the pattern, but violations here are computed on the name
   * alone.
   */
  private static final Pattern _PATTERN_STATIC_VAR = Pattern.compile("STATIC_VAR=(.*) QUALIFICATION=(.*)"); //$NON-NLS-1$ //$NON-NLS-2$
  private static final Pattern _PATTERN_EXTERNAL_LINKAGE_VAR_DECL = Pattern
      .compile("EXTERNAL_LINKAGE_VAR_DECL=(.*) QUALIFICATION=(.*)"); //$NON-NLS-1$ //$NON-NLS-2$

  @Override
  String getHardcodedJavaRuleId() {
    return _JAVA_RULE_ID;
  }

  @Override
  Pattern getVarPattern() {
    return _PATTERN_STATIC_VAR;
  }

  @Override
  List<Pattern> getExtraIdentifierPatterns() {
    // Declarations with external linkage are counted as identifiers, so a static x clashing with
    // an extern x is caught.
    return Arrays.asList(_PATTERN_EXTERNAL_LINKAGE_VAR_DECL);
  }

  @Override
  void calculateViolations(
      String ruleId,
      Map<String, Set<Location>> staticVarToLocation,
      Map<String, Set<Location>> identifierToLocation,
      Collection<IResult> results)
  {
    for (String name : staticVarToLocation.keySet()) {
      // A name is skipped only when it has no identifier entry and at most one static location.
      // For example, static x seen once is fine, but seen twice it is reported.
      if (!identifierToLocation.containsKey(name) && staticVarToLocation.get(name).size() <= 1) {
        continue;
      }
      Set<Location> staticObjLocationSet = staticVarToLocation.get(name);
      // This can be null when the name only repeats as a static variable and has no identifier
      // entry.
      Set<Location> identifierLocationSet = identifierToLocation.get(name);
      reportViolation(ruleId, name, staticObjLocationSet, Messages.REUSEDSTATVAR_VAR, results);
      reportViolation(ruleId, name, identifierLocationSet, Messages.REUSEDSTATVAR_IDENTIFIER, results);
    }
  }
}
