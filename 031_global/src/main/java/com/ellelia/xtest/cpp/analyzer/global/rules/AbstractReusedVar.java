/*
 * Gathers the outcomes of two internal analysis rules into two maps keyed by plain name. One map
 * holds the variables matched by the subclass's own pattern, and the other holds every other
 * identifier kind. processCwcRuleOutcomes fills the maps one call at a time, getResults passes
 * both to the subclass's calculateViolations and sorts what it adds, and cleanup empties them for
 * the next run. reportViolation turns a name's stored locations into one violation each.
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
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

abstract class AbstractReusedVar implements IGlobalStaticRule {

  /**
   * processCwcRuleOutcomes ignores outcomes of every other rule id, and getCwcRuleIds returns this
   * same pair.
   */
  private static final String _CWC_RULE_ID_QUALID = "INTERNAL-GLOBAL-QUALIFIEDID";
  private static final String _CWC_RULE_ID_UNIQESTAT = "INTERNAL-GLOBAL-QUALFUNCVAR";
  /**
   * These must match the whole message, and only group 1, the name, is used.
   */
  private static final Pattern _PATTERN_TYPE = Pattern
    .compile("TYPE=(.*) QUALIFICATION=(.*)");
  private static final Pattern _PATTERN_TYPEDEF = Pattern
    .compile("TYPEDEF=(.*) QUALIFICATION=(.*) ASSOC_TYPE_LOC=(.*)");
  private static final Pattern _PATTERN_FUNCTION = Pattern
    .compile("FUNCTION=(.*) QUALIFICATION=(.*)");
  private static final Pattern _PATTERN_IDENTIFIER = Pattern
    .compile("IDENTIFIER=(.*) QUALIFICATION=(.*)");

  /**
   * Keys are trimmed names with no mangled part, so same-named entries from different inputs share
   * one location set in arrival order.
   */
  private final Map<String, Set<Location>> _varToLocation = new HashMap<String, Set<Location>>();
  private final Map<String, Set<Location>> _identifierToLocation = new HashMap<String, Set<Location>>();
  /**
   * When set, this overrides the hardcoded id; null falls back to getHardcodedJavaRuleId.
   */
  private String _ruleId = null;

  @Override
  public void processCwcRuleOutcomes(String sRuleId, ITestableInput input, SourceRange sourceRange, String sMessage) {
    if (!(_CWC_RULE_ID_QUALID.equals(sRuleId) || _CWC_RULE_ID_UNIQESTAT.equals(sRuleId))) {
      return;
    }

    // variables first
    if (handleCwcOutcome(getVarPattern(), input, sourceRange, sMessage, _varToLocation))
      return;

    // The first pattern to accept a message ends the search, so each message is recorded at most
    // once; anything the variable pattern accepted never reaches the identifier map.
    if (handleCwcOutcome(_PATTERN_IDENTIFIER, input, sourceRange, sMessage, _identifierToLocation))
      return;

    if (handleCwcOutcome(_PATTERN_TYPE, input, sourceRange, sMessage, _identifierToLocation))
      return;

    if (handleCwcOutcome(_PATTERN_TYPEDEF, input, sourceRange, sMessage, _identifierToLocation))
      return;

    if (handleCwcOutcome(_PATTERN_FUNCTION, input, sourceRange, sMessage, _identifierToLocation))
      return;

    // A subclass may return null or a list of further identifier patterns, which are tried in list
    // order after the fixed ones.
    List<Pattern> extraIdentifiersPatterns = getExtraIdentifierPatterns();
    if (extraIdentifiersPatterns != null) {
      for (Pattern extraPattern : extraIdentifiersPatterns) {
        if (handleCwcOutcome(extraPattern, input, sourceRange, sMessage, _identifierToLocation))
          return;
      }
    }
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
    // The final order comes from IResultComparator, not from the HashMap iteration order in which
    // calculateViolations may add results.
    Set<IResult> result = new LinkedHashSet<IResult>();
    calculateViolations(getId(), _varToLocation, _identifierToLocation, result);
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
    // Without this, locations from an earlier run would stay in the maps and feed the next
    // getResults.
    _varToLocation.clear();
    _identifierToLocation.clear();
  }

  public void setRuleId(String ruleId) {
    _ruleId = ruleId;
  }

  /**
   * Emits one violation per stored location at the start line and column of its range, all
   * carrying the same message formatted with the variable name; a null or empty set emits nothing.
   */
  void reportViolation(final String ruleId, final String variable, final Set<Location> locations, final String message, Collection<IResult> results) {
    if (locations == null || locations.isEmpty()) {
      return;
    }

    for (Location location : locations) {
      final int iLocationColumn = location.getRange().getStartLineOffset();
      final int iLocationLine = location.getRange().getStartLine();

      String sMessage = Messages.getFormatted(message, variable);
      GlobalAnalysisViolation v = new GlobalAnalysisViolation(sMessage, ruleId, iLocationLine, iLocationColumn,
                                                              location.getInput());
      results.add(v);
    }
  }

  /**
   * Called for each accepted outcome before any fixed pattern, so a null return would fail at
   * pattern.matcher.
   */
  abstract Pattern getVarPattern();

  abstract List<Pattern> getExtraIdentifierPatterns();

  abstract String getHardcodedJavaRuleId();

  /**
   * Receives the live maps, not copies; whatever is added to results is collected in a
   * LinkedHashSet and then sorted by getResults.
   */
  abstract void calculateViolations(final String ruleId, final Map<String, Set<Location>> varToLocation, final Map<String, Set<Location>> identifierToLocation, final Collection<IResult> results);

  /**
   * Returns true only for a full match with a non-blank group 1, after adding the location under
   * the trimmed name; a blank name logs a warning and returns false, so later patterns still get a
   * chance.
   */
  private static boolean handleCwcOutcome(final Pattern pattern, final ITestableInput input, final SourceRange sourceRange, final String sMessage, final Map<String, Set<Location>> objectNameToLocation) {
    Matcher typeMatcher = pattern.matcher(sMessage);
    boolean handled = false;
    if (typeMatcher.matches()) {
      handled = true;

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
      Set<Location> locationSet = objectNameToLocation.get(name);
      if (locationSet == null) {
        locationSet = new LinkedHashSet<Location>();
        objectNameToLocation.put(name, locationSet);
      }
      locationSet.add(new Location(input, sourceRange));
    }

    return handled;
  }

}
