/*
 * Builds a rule that flags static functions whose name and qualification are reused elsewhere in
 * the program. processCwcRuleOutcomes parses each message from the two internal rules with one of
 * six patterns and files the location under a name, qualification and mangled-name key in one of
 * three maps: static functions, external-linkage functions, or other identifiers (types, typedefs,
 * global variables, identifiers). The maps grow across calls until cleanup, so getResults must
 * follow the last outcome. getResults then checks each static-function key against all three maps
 * and returns the violations sorted.
 */
package com.ellelia.xtest.cpp.analyzer.global.rules;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.SourceRange;
import com.ellelia.xtest.cpp.analyzer.global.GlobalAnalysisViolation;
import com.ellelia.xtest.cpp.analyzer.global.util.Location;
import com.ellelia.xtest.cpp.analyzer.global.util.UGlobalStaticRules;
import com.ellelia.xtest.cpp.api.global.IGlobalStaticRule;
import com.ellelia.xtest.results.api.IResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class REUSEDQUALSTATFUN implements IGlobalStaticRule
{
  private final static String _JAVA_RULE_ID = "GLOBAL-REUSEDQUALSTATFUN";
  private final static String _CWC_RULE_ID_QUALID = "INTERNAL-GLOBAL-QUALIFIEDID";
  private final static String _CWC_RULE_ID_UNIQESTAT = "INTERNAL-GLOBAL-QUALFUNCVAR";

  /**
   * Each pattern must match the whole message, and its groups are greedy, so "TYPE=a b
   * QUALIFICATION=ns" yields name "a b" and qualification "ns".
   */
  private final static Pattern _PATTERN_TYPE = Pattern.compile("TYPE=(.*) QUALIFICATION=(.*)");
  /**
   * The third group is never stored, because typedef messages are handled with handleMangledName
   * false.
   */
  private final static Pattern _PATTERN_TYPEDEF = Pattern.compile("TYPEDEF=(.*) QUALIFICATION=(.*) ASSOC_TYPE_LOC=(.*)");
  private final static Pattern _PATTERN_GLOBAL_VAR = Pattern.compile("GLOBAL_VAR=(.*) QUALIFICATION=(.*)");
  private final static Pattern _PATTERN_IDENTIFIER = Pattern.compile("IDENTIFIER=(.*) QUALIFICATION=(.*)");
  /**
   * Function patterns carry a third group, the mangled name, which becomes part of the key so
   * overloads with different mangled names stay apart.
   */
  private final static Pattern _PATTERN_STATIC_FUN = Pattern.compile("STATIC_FUNC=(.*) QUALIFICATION=(.*) MANGLED_FUN_NAME=(.*)");
  private final static Pattern _PATTERN_NONSTATIC_FUN = Pattern.compile("EXTERNAL_LINKAGE_FUNC=(.*) QUALIFICATION=(.*) MANGLED_FUN_NAME=(.*)");

  /**
   * Map key for one symbol; identifiers are stored with a null mangled name, and function entries
   * keep theirs.
   */
  private static class FullName
  {
    String _name;
    String _qualification;
    String _mangled;

    FullName(String name, String qualification, String mangled)
    {
      _name = name;
      _qualification = qualification;
      _mangled = mangled;
    }

    @Override
    public int hashCode()
    {
      return Objects.hash(_name, _qualification, _mangled);
    }

    @Override
    public boolean equals(Object obj)
    {
      // The other object's _name and _qualification are dereferenced directly; handleCwcOutcome
      // never stores null in either.
      if (!(obj instanceof FullName)) {
        return false;
      }
      FullName typedefNameObj = (FullName) obj;
      return typedefNameObj._name.equals(_name) && typedefNameObj._qualification.equals(_qualification)
          && Objects.equals(_mangled, typedefNameObj._mangled);
    }
  }

  /**
   * Each map sends a key to the locations where it was seen, kept in the order first seen.
   */
  private final Map<FullName, Set<Location>> _staticFunToLocation = new HashMap<>();
  private final Map<FullName, Set<Location>> _nonStaticFunToLocation = new HashMap<>();
  private final Map<FullName, Set<Location>> _identifierToLocation = new HashMap<>();

  /**
   * When set, replaces the hardcoded rule id in getId and so in every reported violation.
   */
  private String _ruleId = null;

  @Override
  public void processCwcRuleOutcomes(String sRuleId, ITestableInput input, SourceRange sourceRange, String sMessage)
  {
    // Messages from any other internal rule are ignored.
    if (!_CWC_RULE_ID_QUALID.equals(sRuleId) && !_CWC_RULE_ID_UNIQESTAT.equals(sRuleId)) {
      return;
    }

    // The patterns are tried in turn, and the first one that matches with a non-empty name claims
    // the message; a message that matches none is dropped silently.
    if (handleCwcOutcome(_PATTERN_IDENTIFIER, input, sourceRange, sMessage, _identifierToLocation, false)) {
      return;
    }
    if (handleCwcOutcome(_PATTERN_TYPE, input, sourceRange, sMessage, _identifierToLocation, false)) {
      return;
    }
    if (handleCwcOutcome(_PATTERN_TYPEDEF, input, sourceRange, sMessage, _identifierToLocation, false)) {
      return;
    }
    if (handleCwcOutcome(_PATTERN_GLOBAL_VAR, input, sourceRange, sMessage, _identifierToLocation, false)) {
      return;
    }
    // Only the two function kinds pass true, so only they keep the mangled name in their key.
    if (handleCwcOutcome(_PATTERN_NONSTATIC_FUN, input, sourceRange, sMessage, _nonStaticFunToLocation, true)) {
      return;
    }
    if (handleCwcOutcome(_PATTERN_STATIC_FUN, input, sourceRange, sMessage, _staticFunToLocation, true)) {
      return;
    }
  }

  @Override
  public List<IResult> getResults(Iterable<ITestableInput> scope)
  {
    // LinkedHashSet keeps insertion order and drops a violation equal to one already added, since
    // the same static locations can be reported by several checks.
    Set<IResult> result = new LinkedHashSet<>();
    calculateViolations(scope, getId(), _staticFunToLocation, _nonStaticFunToLocation, _identifierToLocation, result);
    List<IResult> resultList = new ArrayList<>(result);
    Collections.sort(resultList, new UGlobalStaticRules.IResultComparator());
    return resultList;
  }

  @Override
  public String getId()
  {
    return _ruleId == null ? _JAVA_RULE_ID : _ruleId;
  }

  @Override
  public String[] getCwcRuleIds()
  {
    return new String[] { _CWC_RULE_ID_QUALID, _CWC_RULE_ID_UNIQESTAT };
  }

  @Override
  public void cleanup()
  {
    _staticFunToLocation.clear();
    _nonStaticFunToLocation.clear();
    _identifierToLocation.clear();
  }

  public void setRuleId(String ruleId)
  {
    _ruleId = ruleId;
  }

  private static boolean handleCwcOutcome(
      Pattern pattern,
      ITestableInput input,
      SourceRange sourceRange,
      String sMessage,
      Map<FullName, Set<Location>> objectNameToLocation,
      boolean handleMangledName)
  {
    // matches() needs the whole message to fit the pattern, so a prefix of another kind does not
    // match by accident.
    Matcher typeMatcher = pattern.matcher(sMessage);
    boolean matched = false;
    if (typeMatcher.matches()) {
      matched = true;
      String name = typeMatcher.group(1);
      String qualification = typeMatcher.group(2);
      // A missing group is logged and reported as no match, so the caller goes on to the next
      // pattern.
      if (name == null || qualification == null) {
        com.ellelia.xtest.cpp.analyzer.global.Logger.getLogger()
            .warn("Cannot find pattern '" + pattern.pattern() + "' in message: " + sMessage);
        return false;
      }

      // Surrounding spaces are trimmed; an empty name is rejected, but an empty qualification is
      // kept as a valid key.
      name = name.trim();
      qualification = qualification.trim();
      if (name.length() == 0) {
        com.ellelia.xtest.cpp.analyzer.global.Logger.getLogger()
            .warn("Empty group from pattern '" + pattern.pattern() + "' in message: " + sMessage);
        return false;
      }
      String mangled = null;
      // The mangled group is taken untrimmed and only for function patterns.
      if (typeMatcher.groupCount() > 2 && handleMangledName) {
        mangled = typeMatcher.group(3);
      }
      FullName variableTmp = new FullName(name, qualification, mangled);
      // Get-or-create the location set for this key, then add this occurrence.
      Set<Location> locationSet = objectNameToLocation.get(variableTmp);
      if (locationSet == null) {
        locationSet = new LinkedHashSet<>();
        objectNameToLocation.put(variableTmp, locationSet);
      }
      locationSet.add(new Location(input, sourceRange));
    }
    return matched;
  }

  private static void calculateViolations(
      Iterable<ITestableInput> scope,
      String ruleId,
      Map<FullName, Set<Location>> staticFunToLocation,
      Map<FullName, Set<Location>> nonStaticFunToLocation,
      Map<FullName, Set<Location>> identifierToLocation,
      Collection<IResult> results)
  {
    // Only static-function keys drive the check; external functions and identifiers are reported
    // only when they share a static function's key.
    for (FullName variable : staticFunToLocation.keySet()) {
      // Identifiers are keyed with a null mangled name, so the lookup drops the static function's
      // mangled name. For example, static foo in qualification ns matches a global variable foo in
      // ns.
      FullName similarIdentifier = new FullName(variable._name, variable._qualification, null);
      Set<Location> similarStaticFunctions = staticFunToLocation.get(variable);
      Set<Location> similarNonStaticFunctions = nonStaticFunToLocation.get(variable);
      Set<Location> similarIdentifiers = identifierToLocation.get(similarIdentifier);
      // A static function is reused when the same key has more than one location, such as static
      // ns::foo with the same mangled name in a.cpp and b.cpp.
      if (similarStaticFunctions != null && similarStaticFunctions.size() > 1) {
        reportViolation(ruleId, variable, similarStaticFunctions, Messages.REUSEDQUALSTATFUN_STATIC_FUN, results);
      }
      if (similarNonStaticFunctions != null && similarNonStaticFunctions.size() > 0) {
        reportViolation(ruleId, variable, similarNonStaticFunctions, Messages.REUSEDQUALSTATFUN_NON_STATIC_FUN,
            results);
        // The static locations are reported alongside the clashing external ones; repeats across
        // checks collapse in the result set.
        reportViolation(ruleId, variable, similarStaticFunctions, Messages.REUSEDQUALSTATFUN_STATIC_FUN, results);
      }
      if (similarIdentifiers != null && similarIdentifiers.size() > 0) {
        reportViolation(ruleId, variable, similarIdentifiers, Messages.REUSEDQUALSTATFUN_IDENTIFIER, results);
        reportViolation(ruleId, variable, similarStaticFunctions, Messages.REUSEDQUALSTATFUN_STATIC_FUN, results);
      }
    }
  }

  private static void reportViolation(
      String ruleId,
      FullName variable,
      Set<Location> locations,
      String message,
      Collection<IResult> results)
  {
    // A missing or empty set, for example no static entry, adds nothing.
    if (locations == null || locations.isEmpty()) {
      return;
    }
    for (Location location : locations) {
      int iLocationColumn = location.getRange().getStartLineOffset();
      int iLocationLine = location.getRange().getStartLine();
      // The message is formatted with the plain name only, without qualification.
      String sMessage = Messages.getFormatted(message, new Object[] { variable._name });
      GlobalAnalysisViolation v = new GlobalAnalysisViolation(
          sMessage,
          ruleId,
          iLocationLine,
          iLocationColumn,
          location.getInput());
      results.add(v);
    }
  }
}
