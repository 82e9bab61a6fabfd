/*
 * Flags external variables that are never used or only initialized, using outcomes of an internal
 * analysis rule. processCwcRuleOutcomes parses each outcome message into a full name, short name,
 * status and volatile field. It adds the status to a per-full-name set and the source location to
 * a per-variable set. getResults reports every location of a variable only if all statuses
 * gathered for its full name are UNUSED or ONLYINIT, and returns the results sorted. Both maps
 * persist until cleanup clears them, so outcomes for all inputs must be fed in before getResults.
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
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings("nls")
public class UNUSEDEXTVAR implements IGlobalStaticRule {

  private static final String _JAVA_RULE_ID = "GLOBAL-UNUSEDEXTVAR"; //$NON-NLS-1$
  private static final String _CWC_RULE_ID_1 = "INTERNAL-GLOBAL-ONEUSEVAR_1"; //$NON-NLS-1$

  /**
   * find() lets the match start anywhere in the message. The greedy groups are trimmed and checked
   * for emptiness later.
   */
  private static final Pattern _PATTERN_RULE_1 = Pattern
      .compile("FULL_VAR_NAME=(.*) VAR_NAME=(.*) STATUS=(.*) VOLATILE=(.*)"); // $NON-NLS-1$

  /**
   * Keyed by Variable, whose equality uses only the full name, so occurrences with differing short
   * names share one entry.
   */
  private final Map<Variable, Set<Location>> _variableToLocation = new HashMap<>();
  /**
   * Holds the statuses seen for each full variable name. A single other status from any occurrence
   * keeps the variable out of the results.
   */
  private final Map<String, Set<String>> _varNameToStatus = new HashMap<>();

  private String _ruleId = null;

  private static final String _UNUSED = "UNUSED";
  private static final String _ONLYINIT = "ONLYINIT";

  @Override
  public void processCwcRuleOutcomes(String sRuleId, ITestableInput input, SourceRange sourceRange,
      String sMessage) {
    // Outcomes from any other rule id are ignored.
    if (_CWC_RULE_ID_1.equals(sRuleId)) {
      handleCwcOutcome(_PATTERN_RULE_1, input, sourceRange, sMessage, _variableToLocation,
          _varNameToStatus);
    }
  }

  @Override
  public List<IResult> getResults(Iterable<ITestableInput> scope) {
    // Results are gathered in a set, then copied to a list and sorted with the shared comparator.
    // The returned order therefore comes from the comparator, not from map iteration.
    Set<IResult> result = new LinkedHashSet<>();
    calculateViolations(scope, getId(), _variableToLocation, _varNameToStatus, result);
    List<IResult> resultList = new ArrayList<>(result);
    Collections.sort(resultList, new UGlobalStaticRules.IResultComparator());
    return resultList;
  }

  @Override
  public String getId() {
    // An id given through setRuleId replaces the default.
    return _ruleId == null ? _JAVA_RULE_ID : _ruleId;
  }

  @Override
  public String[] getCwcRuleIds() {
    return new String[] {_CWC_RULE_ID_1};
  }

  @Override
  public void cleanup() {
    _variableToLocation.clear();
    _varNameToStatus.clear();
  }

  public void setRuleId(String ruleId) {
    _ruleId = ruleId;
  }

  private static void handleCwcOutcome(Pattern pattern, ITestableInput input, SourceRange sourceRange,
      String sMessage, Map<Variable, Set<Location>> variableToLocation,
      Map<String, Set<String>> varNameToStatus) {
    Matcher typeMatcher = pattern.matcher(sMessage);

    if (typeMatcher.find()) {
      String fullVarName = typeMatcher.group(1);
      String varName = typeMatcher.group(2);
      String status = typeMatcher.group(3);
      String sVolatile = typeMatcher.group(4);

      if (fullVarName == null || varName == null || status == null || sVolatile == null) {
        Logger.getLogger()
            .warn("Cannot find pattern '" + pattern.pattern() + "' in message: " + sMessage);
        return;
      }
      fullVarName = fullVarName.trim();
      varName = varName.trim();
      status = status.trim();
      sVolatile = sVolatile.trim();
      // Fields that are blank after trimming are rejected with a warning, and nothing is recorded.
      if (fullVarName.isEmpty() || varName.isEmpty() || status.isEmpty() || sVolatile.isEmpty()) {
        Logger.getLogger().warn(
            "Empty group from pattern '" + pattern.pattern() + "' in message: " + sMessage);
        return;
      }

      Set<String> statuses = varNameToStatus.get(fullVarName);

      if (statuses == null) {
        varNameToStatus.put(fullVarName, statuses = new HashSet<>());
      }
      statuses.add(status);

      // If an equal Variable already exists, the lookup finds it and the stored key keeps its
      // first short name, which is the one later shown in messages.
      Variable variable = new Variable(fullVarName, varName);

      Set<Location> locations = variableToLocation.get(variable);

      if (locations == null) {
        variableToLocation.put(variable, locations = new LinkedHashSet<>());
      }

      // LinkedHashSet keeps locations in insertion order.
      locations.add(new Location(input, sourceRange));
    }
  }

  private static void calculateViolations(Iterable<ITestableInput> scope, String ruleId,
      Map<Variable, Set<Location>> variableToLocation, Map<String, Set<String>> varNameToStatus,
      Collection<IResult> results) {

    for (Map.Entry<Variable, Set<Location>> entry : variableToLocation.entrySet()) {
      Set<String> statuses = varNameToStatus.get(entry.getKey().fullName);
      // Example: statuses {UNUSED, ONLYINIT} report the variable at every recorded location.
      // UNUSED plus any other status reports nothing.
      if (!(statuses.isEmpty())
          && statuses.stream().allMatch(s -> _UNUSED.equals(s) || _ONLYINIT.equals(s))) {
        Set<Location> locationSet = variableToLocation.get(entry.getKey());

        for (Location location : locationSet) {
          // The column comes from the range's start line offset.
          int iLocationColumn = location.getRange().getStartLineOffset();
          int iLocationLine = location.getRange().getStartLine();

          String sMessage = Messages.getFormatted(Messages.UNUSEDEXTVAR_VAR_NOT_USED,
              new Object[] {entry.getKey().name});

          GlobalAnalysisViolation v = new GlobalAnalysisViolation(sMessage, ruleId, iLocationLine,
              iLocationColumn, location.getInput());
          results.add(v);
        }
      }
    }
  }

  private static class Variable {
    String fullName;
    String name;

    Variable(String fullName, String name) {
      this.fullName = fullName;
      this.name = name;
    }

    @Override
    public int hashCode() {
      // Hash and equality both depend only on fullName, so they stay consistent. name is carried
      // for messages only.
      return Objects.hash(fullName.hashCode());
    }

    @Override
    public boolean equals(Object obj) {
      if (!(obj instanceof Variable))
        return false;
      Variable variableObj = (Variable) obj;
      return variableObj.fullName.equals(fullName);
    }
  }

}
