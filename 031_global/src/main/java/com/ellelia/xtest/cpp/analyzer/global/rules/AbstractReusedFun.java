/*
 * Collects the findings of two internal analysis rules into per-name location maps and turns them
 * into sorted violations for rules about reused function names. Each incoming outcome message is
 * matched against a fixed sequence of patterns. Identifiers, types, typedefs and global variables
 * land in one shared map, while static and external-linkage functions go to their own maps, keyed
 * by name plus an optional mangled name. The maps grow across calls to processCwcRuleOutcomes
 * until cleanup empties them. getResults hands all three maps to the subclass's
 * calculateViolations, which can use reportViolation to turn a name's locations into violations.
 */
package com.ellelia.xtest.cpp.analyzer.global.rules;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.SourceRange;
import com.ellelia.xtest.cpp.analyzer.global.GlobalAnalysisViolation;
import com.ellelia.xtest.cpp.analyzer.global.Logger;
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

/**
 * Common code for rules reporting reused function names.
 */
abstract class AbstractReusedFun implements IGlobalStaticRule {

  /**
   * processCwcRuleOutcomes accepts outcomes only from these two internal rule ids, and
   * getCwcRuleIds reports the same pair.
   */
  private static final String _CWC_RULE_ID_QUALID = "INTERNAL-GLOBAL-QUALIFIEDID";
  private static final String _CWC_RULE_ID_UNIQESTAT = "INTERNAL-GLOBAL-QUALFUNCVAR";
  /**
   * Each pattern must match the whole message; group 1 is the name used as the map key, and for
   * the two function patterns group 3 is the mangled name.
   */
  private static final Pattern _PATTERN_TYPE = Pattern
      .compile("TYPE=(.*) QUALIFICATION=(.*)");
  private static final Pattern _PATTERN_TYPEDEF = Pattern
      .compile("TYPEDEF=(.*) QUALIFICATION=(.*) ASSOC_TYPE_LOC=(.*)");
  private static final Pattern _PATTERN_GLOBAL_VAR = Pattern
      .compile("GLOBAL_VAR=(.*) QUALIFICATION=(.*)");
  private static final Pattern _PATTERN_IDENTIFIER = Pattern
      .compile("IDENTIFIER=(.*) QUALIFICATION=(.*)");
  private static final Pattern _PATTERN_EXTERNAL_LINKAGE_FUN = Pattern
      .compile("EXTERNAL_LINKAGE_FUNC=(.*) QUALIFICATION=(.*) MANGLED_FUN_NAME=(.*)");
  private static final Pattern _PATTERN_STATIC_FUN = Pattern.compile("STATIC_FUNC=(.*) QUALIFICATION=(.*) MANGLED_FUN_NAME=(.*)");

  // suffixes of mangled names marking a declaration or a definition
  static final String _DECL_SUFFIX = "@decl";
  static final String _DEF_SUFFIX = "@def";

  /**
   * Per key, distinct locations are kept in arrival order; entries are added only in
   * handleCwcOutcome and removed only by cleanup.
   */
  private final Map<FullName, Set<Location>> _externalLinkageFun2Location = new HashMap<FullName, Set<Location>>();
  private final Map<FullName, Set<Location>> _staticFun2Location = new HashMap<FullName, Set<Location>>();
  private final Map<FullName, Set<Location>> _identifierToLocation = new HashMap<FullName, Set<Location>>();
  /**
   * When null, getId falls back to the subclass's hardcoded id.
   */
  private String _ruleId = null;

  AbstractReusedFun() {
    super();
  }

  /**
   * See {@link IGlobalStaticRule#getResults(Iterable)}
   *
   * @param scope
   *          the {@link Iterable} containing {@link ITestableInput} objects.
   * @return the list of the rule's violations
   */
  @Override
  public List<IResult> getResults(Iterable<ITestableInput> scope) {
    // calculateViolations adds into this set, and the list is then sorted with IResultComparator,
    // since the maps are HashMaps with no fixed iteration order.
    Set<IResult> result = new LinkedHashSet<IResult>();
    calculateViolations(scope, getId(), _externalLinkageFun2Location, _staticFun2Location, _identifierToLocation, result);
    List<IResult> resultList = new ArrayList<IResult>(result);
    Collections.sort(resultList, new UGlobalStaticRules.IResultComparator());
    return resultList;
  }

  /**
   * See {@link IGlobalStaticRule#getId()}
   *
   * @return the rule id
   */
  @Override
  public String getId() {
    return _ruleId == null ? getHardcodedJavaRuleId() : _ruleId;
  }

  /**
   * See {@link IGlobalStaticRule#getCwcRuleIds()}
   *
   * @return the array of cwc rule IDs that are processed by the rule
   */
  @Override
  public String[] getCwcRuleIds() {
    return new String[] {_CWC_RULE_ID_QUALID, _CWC_RULE_ID_UNIQESTAT};
  }

  /**
   * See {@link IGlobalStaticRule#cleanup()}
   */
  @Override
  public void cleanup() {
    _externalLinkageFun2Location.clear();
    _staticFun2Location.clear();
    _identifierToLocation.clear();
  }

  public void setRuleId(String ruleId) {
    _ruleId = ruleId;
  }

  /**
   * See {@link IGlobalStaticRule#processCwcRuleOutcomes(String, ITestableInput, SourceRange, String)}
   */
  @Override
  public void processCwcRuleOutcomes(String sRuleId, ITestableInput input, SourceRange sourceRange, String sMessage) {
    // Outcomes of any other internal rule are ignored and never reach the maps.
    if (!(_CWC_RULE_ID_QUALID.equals(sRuleId) || _CWC_RULE_ID_UNIQESTAT.equals(sRuleId))) {
      return;
    }

    // The first pattern that accepts the message ends the search, and a message matching none is
    // dropped; these four kinds share one map and carry no mangled name.
    if (handleCwcOutcome(_PATTERN_IDENTIFIER, input, sourceRange, sMessage, _identifierToLocation, false, false))
      return;

    if (handleCwcOutcome(_PATTERN_TYPE, input, sourceRange, sMessage, _identifierToLocation, false, false))
      return;

    if (handleCwcOutcome(_PATTERN_TYPEDEF, input, sourceRange, sMessage, _identifierToLocation, false, false))
      return;

    if (handleCwcOutcome(_PATTERN_GLOBAL_VAR, input, sourceRange, sMessage, _identifierToLocation, false, false))
      return;

    // Function outcomes go to separate maps keyed with the mangled name; the subclass decides
    // whether the @decl/@def suffix is stripped, and so whether a declaration and a definition of
    // one function share a key.
    if (handleCwcOutcome(_PATTERN_STATIC_FUN, input, sourceRange, sMessage, _staticFun2Location, true, skipDefDeclMangledSuffixInStaticFunctions()))
      return;

    if (handleCwcOutcome(_PATTERN_EXTERNAL_LINKAGE_FUN, input, sourceRange, sMessage, _externalLinkageFun2Location, true, skipDefDeclMangledSuffixInExternalFunctions()))
      return;

  }

  /**
   * Receives the three live maps once per getResults call; implementations add their violations to
   * results.
   */
  abstract void calculateViolations(Iterable<ITestableInput> scope, String ruleId, Map<FullName, Set<Location>> externalLinkageFun2Location, Map<FullName, Set<Location>> staticFun2Location, Map<FullName, Set<Location>> identifierToLocation, Collection<IResult> results);

  abstract String getHardcodedJavaRuleId();

  abstract boolean skipDefDeclMangledSuffixInStaticFunctions();

  abstract boolean skipDefDeclMangledSuffixInExternalFunctions();

  /**
   * Returns true only for a full match with a non-blank name, after recording the location under
   * that key; a blank name logs a warning and returns false, so the caller tries the next pattern.
   */
  boolean handleCwcOutcome(final Pattern pattern, final ITestableInput input, final SourceRange sourceRange, final String sMessage, final Map<FullName, Set<Location>> objectNameToLocation, final boolean handleMangledName, final boolean skipDeclDefMangledSuffix) {
    Matcher typeMatcher = pattern.matcher(sMessage);
    boolean matched = false;
    if (typeMatcher.matches()) {
      matched = true;

      String name = typeMatcher.group(1);
      if (name == null) {
        Logger.getLogger().warn("Cannot find pattern '" + pattern.pattern() + "' in message: " + sMessage);
        return false;
      }
      name = name.trim();
      if (name.length() == 0) {
        Logger.getLogger().warn("Empty group from pattern '" + pattern.pattern() + "' in message: " + sMessage);
        return false;
      }

      String mangled = null;
      // Only the three-group patterns have a group 3, and handleMangledName is true only for the
      // function patterns, so the typedef's third group is never taken as a mangled name.
      if (typeMatcher.groupCount() > 2 && handleMangledName) {
        mangled = typeMatcher.group(3);

        if (skipDeclDefMangledSuffix) {
          mangled = getMangledWithoutDeclDefSuffix(mangled);
        }
      }

      // Non-function entries get a null mangled part, so they are grouped by name alone.
      FullName fullName = new FullName(name, mangled);
      Set<Location> locationSet = objectNameToLocation.get(fullName);
      if (locationSet == null) {
        locationSet = new LinkedHashSet<Location>();
        objectNameToLocation.put(fullName, locationSet);
      }
      locationSet.add(new Location(input, sourceRange));
    }

    return matched;
  }

  String getMangledWithoutDeclDefSuffix(String mangled) {
    if (mangled == null) {
      return null;
    } else if (mangled.endsWith(_DECL_SUFFIX)) {
      mangled = mangled.substring(0, mangled.length() - _DECL_SUFFIX.length());
    } else if (mangled.endsWith(_DEF_SUFFIX)) {
      mangled = mangled.substring(0, mangled.length() - _DEF_SUFFIX.length());
    }

    return mangled;
  }

  /**
   * Emits one violation per location, each with the same message formatted with the plain name,
   * never the mangled one; a null or empty set yields nothing.
   */
  void reportViolation(final String ruleId, final FullName fullName, final Set<Location> locations, final String message, final Collection<IResult> results) {
    if (locations == null || locations.isEmpty()) {
      return;
    }

    for (Location location : locations) {
      // Line and column come from the start of the stored source range.
      final int iLocationColumn = location.getRange().getStartLineOffset();
      final int iLocationLine = location.getRange().getStartLine();

      String sMessage = Messages.getFormatted(message, fullName._name);
      GlobalAnalysisViolation v = new GlobalAnalysisViolation(sMessage, ruleId, iLocationLine, iLocationColumn, location.getInput());
      results.add(v);
    }
  }

  /**
   * Object used as key in the map from object to set of object definitions.
   */
  static class FullName {
    /**
     * Equality and hashing use both name and mangled name, and a null mangled name equals only
     * another null.
     */
    FullName(String name, String mangled) {
      _name = name;
      _mangled = mangled;
    }

    String _name;
    String _mangled;

    @Override
    public int hashCode() {
      return Objects.hash(_name, _mangled);
    }

    @Override
    public boolean equals(Object obj) {
      if (!(obj instanceof FullName)) {
        return false;
      }

      FullName typedefNameObj = (FullName) obj;
      return typedefNameObj._name.equals(_name) && Objects.equals(_mangled, typedefNameObj._mangled);
    }
  }

}
