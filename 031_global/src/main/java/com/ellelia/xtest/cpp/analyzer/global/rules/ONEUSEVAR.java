/*
 * Gathers outcomes of two CWC rules about global variables and turns them into violations that
 * report a variable with one use. An outcome of the first rule carries a full name, a short name,
 * a status and a volatile flag. Statuses for one full name are merged across outcomes, and each
 * outcome's location is stored for its variable. Outcomes of the second rule store locations by
 * name and are reported without filtering. All maps build up across processCwcRuleOutcomes calls
 * until cleanup, and getResults merges both kinds of violations into one sorted list.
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
 * ONEUSEVAR checks for variables declared in the global scope that are used by only one function.
 *
 */
public class ONEUSEVAR implements IGlobalStaticRule {

  private static final String _JAVA_RULE_ID = "GLOBAL-ONEUSEVAR";
  private static final String _CWC_RULE_ID_1 = "INTERNAL-GLOBAL-ONEUSEVAR_1";
  private static final String _CWC_RULE_ID_2 = "INTERNAL-GLOBAL-ONEUSEVAR_2";  

  /**
   * With find and greedy groups, "FULL_VAR_NAME=ns::v VAR_NAME=v STATUS=f VOLATILE=false" splits
   * into ns::v, v, f and false; each group runs to the last occurrence of the key that follows it.
   */
  private static final Pattern _PATTERN_RULE_1 = Pattern.compile("FULL_VAR_NAME=(.*) VAR_NAME=(.*) STATUS=(.*) VOLATILE=(.*)");
  private static final Pattern _PATTERN_RULE_2 = Pattern.compile("VIOLATION_VAR_NAME=(.*)");

  /**
   * These two statuses suppress a rule 1 violation, and a variable with any other merged status is
   * reported.
   */
  private static final String _MULTIUSE = "MULTIUSE";
  private static final String _UNUSED   = "UNUSED";

  /**
   * Keyed by full name only (see Variable), so all outcomes for one full name share one location
   * set.
   */
  private final Map<Variable, Set<Location>> _variableToLocation = new HashMap<>();
  private final Map<String, String> _varNameToStatus = new HashMap<>();
  private final Map<String, Set<Location>> _violationToLocationsForRule2 = new HashMap<>();

  private String _ruleId = null;

  /**
   * {@inheritDoc}
   */
  @Override
  public void processCwcRuleOutcomes(final String sRuleId, final ITestableInput input, final SourceRange sourceRange,
                                     final String sMessage) {
    // Outcomes whose rule id matches neither CWC rule are ignored.
    if (_CWC_RULE_ID_1.equals(sRuleId)) {
      handleCwcOutcomeRule1(_PATTERN_RULE_1, input, sourceRange, sMessage, _variableToLocation, _varNameToStatus);
    } else if (_CWC_RULE_ID_2.equals(sRuleId)) {
      handleCwcOutcomeRule2(_PATTERN_RULE_2, input, sourceRange, sMessage, _violationToLocationsForRule2);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<IResult> getResults(final Iterable<ITestableInput> scope) {
    // Rule 1 results are added before rule 2 results, and the set keeps only one of any equal
    // results.
    Set<IResult> result = new LinkedHashSet<>();

    // Rule #1 check
    calculateViolationsRule1(getId(), _variableToLocation, _varNameToStatus, result);

    // Rule #2 check
    calculateViolationsRule2(getId(), _violationToLocationsForRule2, result);

    List<IResult> resultList = new ArrayList<>(result);
    Collections.sort(resultList, new UGlobalStaticRules.IResultComparator());
    return resultList;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getId() {
    return _ruleId == null ? _JAVA_RULE_ID : _ruleId;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String[] getCwcRuleIds() {
    return new String[] { _CWC_RULE_ID_1, _CWC_RULE_ID_2 };
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void cleanup() {
    _variableToLocation.clear();
    _varNameToStatus.clear();
    _violationToLocationsForRule2.clear();
  }

  public void setRuleId(String ruleId) {
    _ruleId = ruleId;
  }

  private static void handleCwcOutcomeRule1(final Pattern pattern, final ITestableInput input,
                                            final SourceRange sourceRange, final String sMessage,
                                            final Map<Variable, Set<Location>> variableToLocation,
                                            final Map<String, String> varNameToStatus) {
    Matcher typeMatcher = pattern.matcher(sMessage);
    if (typeMatcher.find()) {
      // extract fully qualified var name and normalized name
      String fullVarName = typeMatcher.group(1);
      String varName = typeMatcher.group(2);
      String status = typeMatcher.group(3);
      String sVolatile = typeMatcher.group(4);

      if (fullVarName == null || varName == null || status == null || sVolatile == null) {
        Logger.getLogger().warn("Cannot find pattern '" + pattern.pattern() + "' in message: " + sMessage);
        return;
      }
      // Values are trimmed before the emptiness check, so a group made only of spaces is rejected
      // with a warning.
      fullVarName = fullVarName.trim();
      varName = varName.trim();
      status = status.trim();
      sVolatile = sVolatile.trim();

      // Past this check only an outcome whose volatile flag equals "false", ignoring case, goes
      // on; any other value, such as "true", is skipped without a warning.
      if (fullVarName.isEmpty() || varName.isEmpty() || status.isEmpty() || sVolatile.isEmpty()) {
        Logger.getLogger().warn("Empty group from pattern '" + pattern.pattern() + "' in message: " + sMessage);
        return;
      }

      // volatile vars should be omitted
      if (!"false".equalsIgnoreCase(sVolatile))
        return;

      // remember status for var
      String statusFromMap = varNameToStatus.get(fullVarName);
      // Merging: the first status is stored as it is. MULTIUSE never changes, UNUSED never
      // replaces a stored status but is replaced by any other, equal statuses stay, and two
      // different non-UNUSED statuses become MULTIUSE. Example: f, then UNUSED, keeps f; then g
      // gives MULTIUSE for good.
      if (statusFromMap == null) {
        varNameToStatus.put(fullVarName, status);
      } else if (!statusFromMap.equals(_MULTIUSE)) {
        if ((statusFromMap.equals(_UNUSED) || status.equals(_UNUSED)) || status.equals(statusFromMap)) {
          if (!status.equals(_UNUSED)) {
            varNameToStatus.put(fullVarName, status);
          }
        } else {
          varNameToStatus.put(fullVarName, _MULTIUSE);
        }
      }

      // add location for var name
      Variable variable = new Variable(fullVarName, varName);
      // Because Variable matches on full name, the first outcome's key stays in the map, and its
      // short name is the one used in messages.
      Set<Location> locationSet = variableToLocation.get(variable);
      // The location set keeps insertion order and stores an equal location only once.
      if (locationSet == null) {
        variableToLocation.put(variable, locationSet = new LinkedHashSet<>());
      }
      // there could be more than one variable outcome - adding location
      locationSet.add(new Location(input, sourceRange));
    }
  }

  private static void handleCwcOutcomeRule2(final Pattern pattern, final ITestableInput input,
                                            final SourceRange sourceRange, final String sMessage,
                                            final Map<String, Set<Location>> violationToLocationsForRule2) {
    Matcher typeMatcher = pattern.matcher(sMessage);
    if (typeMatcher.find()) {
      // Only the name is taken here; there is no status or volatile check.
      String varName = typeMatcher.group(1);
      if (varName == null) {
        Logger.getLogger().warn("Cannot find pattern '" + pattern.pattern() + "' in message: " + sMessage);
        return;
      }
      varName = varName.trim();
      // A name that is blank after trimming is rejected with a warning.
      if (varName.length() == 0) {
        Logger.getLogger().warn("Empty group from pattern '" + pattern.pattern() + "' in message: " + sMessage);
        return;
      }

      // add location for var name
      Set<Location> locationSet = violationToLocationsForRule2.get(varName);
      if (locationSet == null) {
        violationToLocationsForRule2.put(varName, locationSet = new LinkedHashSet<>());
      }
      // there could be more than one variable outcome - adding location
      locationSet.add(new Location(input, sourceRange));
    }
  }

  private static void calculateViolationsRule1(final String ruleId,
                                               final Map<Variable, Set<Location>> variableToLocation,
                                               final Map<String, String> varNameToStatus,
                                               final Collection<IResult> results) {
    for (Map.Entry<Variable, Set<Location>> entry : variableToLocation.entrySet()) {
      // Every key here has a status, because handleCwcOutcomeRule1 stores the status before the
      // location on the same path, so varStatus is not null.
      String varStatus = varNameToStatus.get(entry.getKey().fullName);
      if (varStatus.equals(_MULTIUSE) || varStatus.equals(_UNUSED))
        continue;

      Set<Location> locationSet = entry.getValue();
      // One violation per stored location, each with the short name; a variable v recorded at two
      // places with status f gives two violations.
      for (Location location: locationSet) {
        // create violation for variable with one use status
        int iLocationColumn = location.getRange().getStartLineOffset();
        int iLocationLine = location.getRange().getStartLine();
        String sMessage = Messages.getFormatted(Messages.ONEUSEVAR_VAR_ONE_USE, new Object[] { entry.getKey().name });
        GlobalAnalysisViolation v = new GlobalAnalysisViolation(sMessage, ruleId, iLocationLine, iLocationColumn,
            location.getInput());
        results.add(v);
      }
    }
  }

  private static void calculateViolationsRule2(final String ruleId,
                                               final Map<String, Set<Location>> violationToLocationsForRule2,
                                               final Collection<IResult> results) {
    for (Map.Entry<String, Set<Location>> entry : violationToLocationsForRule2.entrySet()) {
      // Each stored location becomes a violation named by the captured name, with no status
      // filter.
      for (Location l : entry.getValue()) {
        int iLocationColumn = l.getRange().getStartLineOffset();
        int iLocationLine = l.getRange().getStartLine();
        String sMessage = Messages.getFormatted(Messages.ONEUSEVAR_VAR_ONE_USE, new Object[] { entry.getKey() });
        GlobalAnalysisViolation v = new GlobalAnalysisViolation(sMessage, ruleId, iLocationLine, iLocationColumn,
            l.getInput());
        results.add(v);
      }
    }
  }

  /**
   * Identity rests on the full name alone; hashCode and equals both ignore name, so two Variables
   * with the same full name and different short names are equal.
   */
  private static class Variable {
    String fullName;
    String name;

    Variable(String fullName, String name) {
      this.fullName = fullName;
      this.name = name;
    }

    @Override
    public int hashCode() {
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
