/*
 * Collects declaration records for objects, functions and types from two CWC rule outcomes, and
 * reports each symbol that was recorded at more than one location. processCwcRuleOutcomes fills
 * three pairs of maps, one pair for each kind, and the maps keep growing across calls until
 * cleanup clears them. getResults walks the scope once for each kind, turns every location of such
 * a symbol into a violation, and returns the violations sorted by input name.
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
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Checks for more than one external declaration for the same external identifier.
 */
public class ONEFILEDECL implements IGlobalStaticRule {

  private static final String _JAVA_RULE_ID      = "GLOBAL-ONEFILEDECL";
  private static final String _CWC_RULE_ID_ONEFILE = "INTERNAL-GLOBAL-ONEFILEDECL";
  private static final String _CWC_RULE_ID_ONETYPE = "INTERNAL-GLOBAL-ONETYPEDECL";

  /**
   * Each pattern captures the text between the quotes after its key, so
   * "EXTERN_LINKAGE_FUNC_FIRST_DECL='foo'" yields foo; the group is greedy and runs to the last
   * quote in the message.
   */
  private static final Pattern _PATTERN_OBJECT_FIRST_DECL   = Pattern.compile(".*EXTERN_LINKAGE_OBJ_FIRST_DECL='(.*)'.*");
  private static final Pattern _PATTERN_FUNC_FIRST_DECL = Pattern.compile(".*EXTERN_LINKAGE_FUNC_FIRST_DECL='(.*)'.*");
  private static final Pattern _PATTERN_TYPE_FIRST_DECL = Pattern.compile(".*DEF_NON_TEMPL_TYPE='(.*)'.*");

  // declarations to file mapping
  private final Map<String, Set<Location>> _objectDeclarationsToLocation = new HashMap<>();
  /**
   * Each kind is held in both directions, symbol to declaring locations and input to symbols;
   * calculateViolations needs both.
   */
  private final Map<ITestableInput, Set<String>> _filesToObjectDeclarations = new HashMap<>();
  private final Map<String, Set<Location>> _functionDeclarationsToLocation = new HashMap<>();
  private final Map<ITestableInput, Set<String>> _filesToFunctionDeclarations = new HashMap<>();
  private final Map<String, Set<Location>> _typeDeclarationsToLocation = new HashMap<>();
  private final Map<ITestableInput, Set<String>> _filesToTypeDeclarations = new HashMap<>();

  private String _ruleId = null;

  @Override
  public void processCwcRuleOutcomes(final String sRuleId, final ITestableInput input, final SourceRange sourceRange,
                                     final String sMessage) {

    // Outcomes of other rules are ignored; an accepted message is passed to the helper with each
    // of the three patterns and its map pair.
    if (!_CWC_RULE_ID_ONEFILE.equals(sRuleId) && !_CWC_RULE_ID_ONETYPE.equals(sRuleId)) {
      return;
    }
    // handle object declarations
    UGlobalStaticRules.handleCwcOutcome(_PATTERN_OBJECT_FIRST_DECL, sMessage, input, sourceRange,
        _objectDeclarationsToLocation, _filesToObjectDeclarations);

    // handle function declarations
    UGlobalStaticRules.handleCwcOutcome(_PATTERN_FUNC_FIRST_DECL, sMessage, input, sourceRange,
        _functionDeclarationsToLocation, _filesToFunctionDeclarations);

    // handle type declarations
    UGlobalStaticRules.handleCwcOutcome(_PATTERN_TYPE_FIRST_DECL, sMessage, input, sourceRange,
        _typeDeclarationsToLocation, _filesToTypeDeclarations);
  }

  @Override
  public List<IResult> getResults(final Iterable<ITestableInput> scope) {
    // A set keeps only one of any equal results; this matters because a symbol declared in several
    // in-scope inputs is reached once per input and yields its violations each time.
    Set<IResult> result = new LinkedHashSet<>();
    calculateViolations(scope, getId(), _filesToObjectDeclarations, _objectDeclarationsToLocation, result,
        Messages.ONEFILEDECL_OBJECT_DECLARATION);
    calculateViolations(scope, getId(), _filesToFunctionDeclarations, _functionDeclarationsToLocation, result,
        Messages.ONEFILEDECL_FUNCTION_DECLARATION);
    calculateViolations(scope, getId(), _filesToTypeDeclarations, _typeDeclarationsToLocation, result,
        Messages.ONEFILEDECL_TYPE_DECLARATION);
    List<IResult> resultList = new ArrayList<>(result);
    // The sort is stable, so results with the same input name stay in the order they were added:
    // objects, then functions, then types.
    Collections.sort(resultList, new IResultComparator());
    return resultList;
  }

  @Override
  public String getId() {
    return _ruleId == null ? _JAVA_RULE_ID : _ruleId;
  }

  @Override
  public String[] getCwcRuleIds() {
    return new String[] { _CWC_RULE_ID_ONEFILE, _CWC_RULE_ID_ONETYPE };
  }

  @Override
  public void cleanup() {
    // Clears all six maps; without this, declarations from an earlier run would be counted again
    // by the next getResults.
    _objectDeclarationsToLocation.clear();
    _filesToObjectDeclarations.clear();
    _functionDeclarationsToLocation.clear();
    _filesToFunctionDeclarations.clear();
    _typeDeclarationsToLocation.clear();
    _filesToTypeDeclarations.clear();
  }

  public void setRuleId(String ruleId) {
    _ruleId = ruleId;
  }

  private static void calculateViolations(Iterable<ITestableInput> scope, String ruleId,
                                          Map<ITestableInput, Set<String>> files2objFirstDecls,
                                          Map<String, Set<Location>> objFirstDecls2Location,
                                          Collection<IResult> results, String message) {

    // Only inputs in the scope select symbols, but each location of a selected symbol is reported
    // against its own input, even one outside the scope. Example: foo declared in a.c and b.c with
    // only a.c in scope gives two violations, one in a.c and one in b.c.
    for (ITestableInput input : scope) {
      Set<String> extSymbolsUse = files2objFirstDecls.get(input);
      if (extSymbolsUse != null) {
        for (String extSymbolUse : extSymbolsUse) {

          Set<Location> definitions = objFirstDecls2Location.get(extSymbolUse);
          // A symbol with a single location is not a violation, and null means the symbol has no
          // recorded locations.
          if (definitions != null && definitions.size() > 1) {

            for (Location l : definitions) {
              int iLocationColumn = l.getRange().getStartLineOffset();
              int iLocationLine = l.getRange().getStartLine();
              String sMessage = Messages.getFormatted(message, new Object[] { extSymbolUse });
              GlobalAnalysisViolation v = new GlobalAnalysisViolation(sMessage, ruleId, iLocationLine, iLocationColumn,
                  l.getInput());
              results.add(v);
            }
          }
        }
      }
    }
  }

  static class IResultComparator implements Comparator<IResult> {

    @Override
    public int compare(IResult object1, IResult object2) {
      // Every result must be a GlobalAnalysisViolation, because each one is cast before its input
      // name is compared; the order depends on that name alone.
      return ((GlobalAnalysisViolation) (Object) object1).getTestableInput().getName()
          .compareTo(((GlobalAnalysisViolation) (Object) object2).getTestableInput().getName());
    }
  }
}
