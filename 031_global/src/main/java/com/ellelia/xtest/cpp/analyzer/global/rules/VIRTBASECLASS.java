/*
 * Collects derived/base class pairs reported by two internal rules and reports each pair that
 * arrived through the plain derived/base message but never through the diamond message.
 * processCwcRuleOutcomes parses every accepted message with both patterns and records any match
 * under a "<derived>-<base>" key with its location. It also remembers, per input, which plain
 * pairs that input reported. getResults walks the inputs in scope and raises one violation per
 * recorded location of every plain pair missing from the diamond map, naming the base class. The
 * three maps keep growing across calls until cleanup clears them.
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

/*-----------------------------------------------------------------
 * GLOBAL-VIRTBASECLASS
 * 
 * Built from the outcomes of the internal CWC rules
 * INTERNAL-GLOBAL-VIRTBASECLASS and INTERNAL-GLOBAL-VIRTINDIAMOND
-----------------------------------------------------------------*/
public class VIRTBASECLASS implements IGlobalStaticRule {

  private static final String _JAVA_RULE_ID = "GLOBAL-VIRTBASECLASS";

  // Internal CWC rules
  private static final String _CWC_RULE_VIRTBASECLASS_ID = "INTERNAL-GLOBAL-VIRTBASECLASS";
  private static final String _CWC_RULE_VIRTINDIAMOND_ID = "INTERNAL-GLOBAL-VIRTINDIAMOND";

  /**
   * Both groups are greedy and can match any text, so the whole message after
   * "VIRT_BASE_IN_DIAMOND=" becomes the base name before trimming.
   */
  private static final Pattern PATTERN_DERIVED_IN_DIAMOND = Pattern
    .compile("VIRT_DERIVED_IN_DIAMOND=(.*), VIRT_BASE_IN_DIAMOND=(.*)"); //$NON-NLS-1$

  private static final Pattern PATTERN_DERIVED = Pattern.compile("VIRT_DERIVED_CLASS=(.*), VIRT_BASE_CLASS=(.*)"); //$NON-NLS-1$

  /**
   * Keys here come from messages that match the diamond pattern; calculateViolations only checks
   * whether a key is present and never reads these locations.
   */
  private final Map<String, Set<Location>> _virtDerivedBaseClassToLocation = new HashMap<String, Set<Location>>();
  /**
   * Keys here come from messages that match the plain derived/base pattern; these locations are
   * the ones reported as violations.
   */
  private final Map<String, Set<Location>> _diamondDerivedBaseClassToLocation = new HashMap<String, Set<Location>>();
  /**
   * Maps each reporting input to the plain-pattern keys it produced, so that getResults can limit
   * its work to the inputs in scope.
   */
  private final Map<ITestableInput, Set<String>> _filesToDiamondDerivedBaseClass = new HashMap<ITestableInput, Set<String>>();
  private String _ruleId = null;

  public VIRTBASECLASS() {
    super();
  }

  @Override
  public void processCwcRuleOutcomes(
    String sRuleId,
    ITestableInput input,
    SourceRange sourceRange,
    String sMessage) {

    // Messages from any other rule are ignored, so they add nothing to the maps.
    if (!_CWC_RULE_VIRTBASECLASS_ID.equals(sRuleId) && !_CWC_RULE_VIRTINDIAMOND_ID.equals(sRuleId)) {
      return;
    }

    // Both patterns are tried on every accepted message, whichever of the two rule IDs sent it; a
    // message that matches neither leaves all maps unchanged.
    handleCwcOutcome(
      PATTERN_DERIVED_IN_DIAMOND,
      input,
      sourceRange,
      sMessage,
      _virtDerivedBaseClassToLocation,
      null,
      false);
    handleCwcOutcome(
      PATTERN_DERIVED,
      input,
      sourceRange,
      sMessage,
      _diamondDerivedBaseClassToLocation,
      _filesToDiamondDerivedBaseClass,
      true);
  }

  @Override
  public List<IResult> getResults(Iterable<ITestableInput> scope) {
  
    // A LinkedHashSet drops later results that are equal to earlier ones and keeps first-insertion
    // order until the sort below.
    Set<IResult> result = new LinkedHashSet<IResult>();

    calculateViolations(
        scope,
        getId(),
        _virtDerivedBaseClassToLocation,
        _diamondDerivedBaseClassToLocation,
        _filesToDiamondDerivedBaseClass,
        result,
        Messages.VIRTBASECLASS_DIAMOND);

    List<IResult> resultList = new ArrayList<IResult>(result);
    // Violations are ordered by input name and then by start line, so output order does not depend
    // on map iteration order.
    Collections.sort(resultList, new UGlobalStaticRules.IResultComparator());

    return resultList;
  }

  @Override
  public String getId() {
    // Until setRuleId is called with a non-null value, violations carry the default rule ID.
    return _ruleId == null ? _JAVA_RULE_ID : _ruleId;
  }

  @Override
  public String[] getCwcRuleIds() {
    return new String[] {_CWC_RULE_VIRTBASECLASS_ID, _CWC_RULE_VIRTINDIAMOND_ID};
  }

  @Override
  public void cleanup() {
    // Clearing is the only way to reset the collected pairs, so results from one run would
    // otherwise leak into the next.
    _virtDerivedBaseClassToLocation.clear();
    _diamondDerivedBaseClassToLocation.clear();
    _filesToDiamondDerivedBaseClass.clear();
  }

  public void setRuleId(String ruleId) {
    _ruleId = ruleId;
  }

  private static void handleCwcOutcome(
    Pattern pattern,
    ITestableInput input,
    SourceRange sourceRange,
    String sMessage,
    Map<String, Set<Location>> functionDeclToLocation,
    Map<ITestableInput, Set<String>> filesToFunctionDecl,
    boolean withFiles) {

    // find() accepts a match anywhere in the message, so text before the marker is ignored.
    Matcher functionDeclMatcher = pattern.matcher(sMessage);
    if (functionDeclMatcher.find()) {
      String functionName = functionDeclMatcher.group(1);
      String exceptionSpec = functionDeclMatcher.group(2);
      if (functionName == null || exceptionSpec == null) {
        Logger.getLogger().warn("Cannot find pattern '" + pattern.pattern() + "' in message: " + sMessage);
        return;
      }
      functionName = functionName.trim();
      exceptionSpec = exceptionSpec.trim();

      // Blank names after trimming are rejected so that keys such as "-Base" are never stored.
      if (functionName.length() == 0 || exceptionSpec.length() == 0) {
        Logger.getLogger().warn("Empty group from pattern '" + pattern.pattern() + "' in message: " + sMessage);
        return;
      }

      // Key is "<derived>-<base>"
      String result = functionName + "-" + exceptionSpec;
      Set<Location> locationSet = functionDeclToLocation.get(result);
      if (locationSet == null) {
        functionDeclToLocation.put(result, locationSet = new LinkedHashSet<Location>());
      }
      locationSet.add(new Location(input, sourceRange));

      // The per-input index is built only for plain-pattern matches, because only those keys are
      // later turned into violations.
      if (withFiles) {
        Set<String> functionObjects = filesToFunctionDecl.get(input);
        if (functionObjects == null) {
          filesToFunctionDecl.put(input, functionObjects = new LinkedHashSet<String>());
        }
        functionObjects.add(result);
      }
    }
  }

  private static void calculateViolations(
      Iterable<ITestableInput> scope,
      String ruleId,
      Map<String, Set<Location>> _virtDerivedBaseClassToLocation,
      Map<String, Set<Location>> _diamondDerivedBaseClassToLocation,
      Map<ITestableInput, Set<String>> _filesToDiamondDerivedBaseClass,
      Collection<IResult> results,
      String message) {
    for (ITestableInput input : scope) {
      Set<String> templateSets = _filesToDiamondDerivedBaseClass.get(input);
      if (templateSets != null) {
        for (String template : templateSets) {
          if (!_virtDerivedBaseClassToLocation.containsKey(template)) {
            // The location set holds every place the pair was reported, including places in inputs
            // other than the current one.
            for (Location location : _diamondDerivedBaseClassToLocation.get(template)) {
              int iLocationColumn = location.getRange().getStartLineOffset();
              int iLocationLine = location.getRange().getStartLine();
              // The message receives the base class only. For example, key "Derived-Base" yields
              // "Base".
              String sMessage = Messages.getFormatted(message, new Object[] {getTemplate(template)});
              GlobalAnalysisViolation violation =
                  new GlobalAnalysisViolation(sMessage, ruleId, iLocationLine, iLocationColumn, location.getInput());
              results.add(violation);
            }
          }
        }
      }
    }
  }

  private static String getTemplate(String templates) {
    // The text after the last '-' is returned. For "D-B", lastIndexOf gives 1, so substring(2) is
    // "B".
    return templates.substring(templates.lastIndexOf("-") + 1, templates.length());
  }
}
