/*
 * Configures AbstractReusedFun for the rule that flags reused names of static functions. It
 * supplies the hardcoded rule id and the two mangled-suffix switches, static false and external
 * true. It also supplies the check run over the collected maps: a static function is reported when
 * its name, mangled name and all repeat at another location, when an identifier with the same name
 * exists, or when an external-linkage function matches after the static mangled name is stripped
 * of its decl/def suffix.
 */
package com.ellelia.xtest.cpp.analyzer.global.rules;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.cpp.analyzer.global.util.Location;
import com.ellelia.xtest.results.api.IResult;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

public class REUSEDSTATFUN extends AbstractReusedFun {

  private static final String _JAVA_RULE_ID = "GLOBAL-REUSEDSTATFUN";

  @Override
  String getHardcodedJavaRuleId() {
    return _JAVA_RULE_ID;
  }

  @Override
  boolean skipDefDeclMangledSuffixInStaticFunctions() {
    return false;
  }

  @Override
  boolean skipDefDeclMangledSuffixInExternalFunctions() {
    return true;
  }

  @Override
  void calculateViolations(
      Iterable<ITestableInput> scope,
      String ruleId,
      Map<FullName, Set<Location>> externalLinkageFunToLocation,
      Map<FullName, Set<Location>> staticFunToLocation,
      Map<FullName, Set<Location>> identifierToLocation,
      Collection<IResult> results) {
    for (FullName fullName : staticFunToLocation.keySet()) {
      Set<Location> similarStaticFunctions = staticFunToLocation.get(fullName);
      // Identifier keys carry no mangled name, so only the name is used for this lookup.
      FullName similarIdentifier = new FullName(fullName._name, null);
      Set<Location> similarIdentifiers = identifierToLocation.get(similarIdentifier);
      // The static mangled name is stripped of its decl/def suffix before the external map is
      // searched, so a static and an external function with the same name can share a key.
      FullName similarExternalFunctionFullName = new FullName(fullName._name, getMangledWithoutDeclDefSuffix(fullName._mangled));
      Set<Location> similarExternalLinkageFunctions = externalLinkageFunToLocation.get(similarExternalFunctionFullName);
      if (similarStaticFunctions != null && similarStaticFunctions.size() > 1) {
        reportViolation(ruleId, fullName, similarStaticFunctions, Messages.REUSEDSTATFUN_FUN, results);
      }
      if (similarIdentifiers != null && similarIdentifiers.size() > 0) {
        // Both sides of the clash are reported: the static locations and the identifier locations.
        reportViolation(ruleId, fullName, similarStaticFunctions, Messages.REUSEDSTATFUN_FUN, results);
        reportViolation(ruleId, fullName, similarIdentifiers, Messages.REUSEDSTATFUN_IDENTIFIER, results);
      }

      if (similarExternalLinkageFunctions != null && similarExternalLinkageFunctions.size() > 0) {
        reportViolation(ruleId, fullName, similarStaticFunctions, Messages.REUSEDSTATFUN_FUN, results);
        // External-linkage locations are reported with the identifier message, not the function
        // message.
        reportViolation(ruleId, fullName, similarExternalLinkageFunctions, Messages.REUSEDSTATFUN_IDENTIFIER, results);
      }
    }
  }
}
