/*
 * Reports templates that are declared but never instantiated. processCwcRuleOutcomes parses each
 * message from one internal rule into declarations and instances of class, function and member
 * variable templates. Declarations are recorded twice, by name with their locations and per input
 * file with their names, while instances are recorded by name only. getResults runs one shared
 * check per template kind: for each input in scope, every template name declared there with no
 * instance under the same string is reported at each of its declaration locations. State persists
 * until cleanup.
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
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TEMPLNOINST implements IGlobalStaticRule
{

  private static final String _JAVA_RULE_ID = "GLOBAL-TEMPLNOINST";
  private static final String _CWC_RULE_ID = "INTERNAL-GLOBAL-TEMPLNOINST";
  private static final Pattern _PATTERN_TEMPLATE_CLASS_DECLARATION = Pattern.compile("TEMPL_CLASS_DECL=(.*)");
  private static final Pattern _PATTERN_TEMPLATE_CLASS_INSTANCE = Pattern.compile("TEMPL_CLASS_INST=(.*)");
  private static final Pattern _PATTERN_TEMPLATE_FUNC_DECLARATION = Pattern.compile("TEMPL_FUNC_DECL=(.*)");
  /**
   * \w* accepts any word characters between TEMPL_ and FUNC_INST, so both TEMPL_FUNC_INST and
   * TEMPL_MEM_FUNC_INST count as function instances.
   */
  private static final Pattern _PATTERN_TEMPLATE_FUNC_INSTANCE = Pattern.compile("TEMPL_\\w*FUNC_INST=(.*)");
  private static final Pattern _PATTERN_TEMPLATE_VAR_DECLARATION = Pattern.compile("TEMPL_VAR_DECL=(.*)");
  /**
   * The first group is the instance name and the second the class; handleCwcOutcomeForVars
   * combines them into a single key.
   */
  private static final Pattern _PATTERN_TEMPLATE_VAR_INSTANCE = Pattern
      .compile("TEMPL_MEM_VAR_INST=(.*), TEMPL_MEM_VAR_CLASS=(.*)");

  /**
   * Per template kind there are three maps: name to declaration locations, input to declared
   * names, and name to instance locations.
   */
  private final Map<String, Set<Location>> _classTemplateDeclarationsToLocation = new HashMap<>();
  private final Map<ITestableInput, Set<String>> _filesToClassTemplateDeclarations = new HashMap<>();
  private final Map<String, Set<Location>> _classTemplateInstancesToLocation = new HashMap<>();
  private final Map<String, Set<Location>> _functionTemplateDeclarationsToLocation = new HashMap<>();
  private final Map<ITestableInput, Set<String>> _filesToFunctionTemplateDeclarations = new HashMap<>();
  private final Map<String, Set<Location>> _functionTemplateInstancesToLocation = new HashMap<>();
  private final Map<String, Set<Location>> _variableTemplateDeclarationsToLocation = new HashMap<>();
  private final Map<ITestableInput, Set<String>> _filesToVariableTemplateDeclarations = new HashMap<>();
  private final Map<String, Set<Location>> _variableTemplateInstancesToLocation = new HashMap<>();

  private String _ruleId = null;

  @Override
  public void processCwcRuleOutcomes(String sRuleId, ITestableInput input, SourceRange sourceRange, String sMessage)
  {

    if (!_CWC_RULE_ID.equals(sRuleId)) {
      return;
    }
    // There is no early return, so every handler sees every message and records it if its own
    // pattern applies. Only declaration handlers also fill the per-file map that getResults
    // iterates.
    UGlobalStaticRules.handleCwcOutcome(
        _PATTERN_TEMPLATE_CLASS_DECLARATION,
        sMessage,
        input,
        sourceRange,
        _classTemplateDeclarationsToLocation,
        _filesToClassTemplateDeclarations);
    UGlobalStaticRules.handleCwcOutcome(
        _PATTERN_TEMPLATE_CLASS_INSTANCE,
        sMessage,
        input,
        sourceRange,
        _classTemplateInstancesToLocation);
    UGlobalStaticRules.handleCwcOutcome(
        _PATTERN_TEMPLATE_FUNC_DECLARATION,
        sMessage,
        input,
        sourceRange,
        _functionTemplateDeclarationsToLocation,
        _filesToFunctionTemplateDeclarations);
    UGlobalStaticRules.handleCwcOutcome(
        _PATTERN_TEMPLATE_FUNC_INSTANCE,
        sMessage,
        input,
        sourceRange,
        _functionTemplateInstancesToLocation);
    UGlobalStaticRules.handleCwcOutcome(
        _PATTERN_TEMPLATE_VAR_DECLARATION,
        sMessage,
        input,
        sourceRange,
        _variableTemplateDeclarationsToLocation,
        _filesToVariableTemplateDeclarations);
    // Member variable instances go through the local handler, which rewrites the name so it can
    // match the declaration key.
    handleCwcOutcomeForVars(
        _PATTERN_TEMPLATE_VAR_INSTANCE,
        sMessage,
        input,
        sourceRange,
        _variableTemplateInstancesToLocation);
  }

  @Override
  public List<IResult> getResults(Iterable<ITestableInput> scope)
  {
    Set<IResult> result = new LinkedHashSet<>();
    // All three kinds share one scope and one result set, so their violations are sorted together
    // at the end.
    calculateViolations(
        scope,
        getId(),
        _filesToClassTemplateDeclarations,
        _classTemplateDeclarationsToLocation,
        _classTemplateInstancesToLocation,
        result,
        Messages.TEMPLNOINST_CLASS_TEMPLATE);
    calculateViolations(
        scope,
        getId(),
        _filesToFunctionTemplateDeclarations,
        _functionTemplateDeclarationsToLocation,
        _functionTemplateInstancesToLocation,
        result,
        Messages.TEMPLNOINST_FUNCTION_TEMPLATE);
    calculateViolations(
        scope,
        getId(),
        _filesToVariableTemplateDeclarations,
        _variableTemplateDeclarationsToLocation,
        _variableTemplateInstancesToLocation,
        result,
        Messages.TEMPLNOINST_MEMBER_TEMPLATE);
    List<IResult> resultList = new ArrayList<>(result);
    Collections.sort(resultList, new UGlobalStaticRules.IResultComparator());
    return resultList;
  }

  /***
   * Handle CWC rule message for member templates.
   * It may contain multiple occurrence of the same id followed by '::'
   * <p>
   * Example: <br> <br> <tt>1 36 file.cpp(TEMPL_MEM_VAR_INST=tmpC::tmpC::tmpC::m_x,
   * TEMPL_MEM_VAR_CLASS=tmpC</tt>
   * <p>
   * which will be converted to a message with single occurence
   * <p>
   * <tt>1 36 file.cpp(TEMPL_MEM_VAR_INST=tmpC::m_x,
   * TEMPL_MEM_VAR_CLASS=tmpC)</tt>
   */
  public static void handleCwcOutcomeForVars(
      Pattern pattern,
      String sMessage,
      ITestableInput input,
      SourceRange sourceRange,
      Map<String, Set<Location>> extSymbol2Location)
  {

    // find() accepts the pattern anywhere in the message, unlike a whole-message match.
    Matcher matcher = pattern.matcher(sMessage);
    if (matcher.find()) {
      String extSymbol1 = matcher.group(1);
      String extSymbol2 = matcher.group(2);
      // Relies on group 1 containing "::". From the example above, "tmpC::tmpC::tmpC::m_x" keeps
      // "::m_x" from its last "::", and prefixing class "tmpC" gives "tmpC::m_x".
      String result = extSymbol2 + extSymbol1.substring(extSymbol1.lastIndexOf("::"), extSymbol1.length());
      // The rebuilt name, not the raw group, becomes the key in the instance map.
      UGlobalStaticRules.handleCwc(result, pattern, sMessage, extSymbol2Location, input, sourceRange);
    }
  }

  /*
   * (non-Javadoc)
   * @see com.ellelia.xtest.cpp.api.global.IGlobalStaticRule#getId()
   */
  @Override
  public String getId()
  {
    return _ruleId == null ? _JAVA_RULE_ID : _ruleId;
  }

  @Override
  public String[] getCwcRuleIds()
  {
    return new String[] { _CWC_RULE_ID };
  }

  /*
   * (non-Javadoc)
   * @see com.ellelia.xtest.cpp.api.global.IGlobalStaticRule#cleanup()
   */
  @Override
  public void cleanup()
  {
    // All nine maps must be cleared together; a stale per-file entry would look up declaration
    // locations that no longer exist.
    _classTemplateDeclarationsToLocation.clear();
    _filesToClassTemplateDeclarations.clear();
    _classTemplateInstancesToLocation.clear();
    _functionTemplateDeclarationsToLocation.clear();
    _filesToFunctionTemplateDeclarations.clear();
    _functionTemplateInstancesToLocation.clear();
    _variableTemplateDeclarationsToLocation.clear();
    _filesToVariableTemplateDeclarations.clear();
    _variableTemplateInstancesToLocation.clear();
  }

  public void setRuleId(String ruleId)
  {
    _ruleId = ruleId;
  }

  /***
   * Calculate declarations that have no instances.
   */
  private static void calculateViolations(
      Iterable<ITestableInput> scope,
      String ruleId,
      Map<ITestableInput, Set<String>> filesToTemplateDecls,
      Map<String, Set<Location>> templateDeclsToLocation,
      Map<String, Set<Location>> templateInstancesToLocation,
      Collection<IResult> results,
      String message)
  {

    // Only declarations in scoped inputs are checked, but an instance recorded from any input
    // satisfies them.
    for (ITestableInput input : scope) {
      Set<String> templateSets = filesToTemplateDecls.get(input);
      if (templateSets != null) {
        for (String template : templateSets) {
          boolean violate = true;
          // A declaration is satisfied only by an instance key that is exactly the same string.
          for (String template2 : templateInstancesToLocation.keySet()) {
            if (template.equals(template2)) {
              violate = false;
            }
          }
          if (violate) {
            // Declaration locations are looked up by name only, so they may lie in other files. If
            // "Box" is declared in two scoped inputs and never instantiated, both locations are
            // added twice, and the set drops equal repeats.
            for (Location location : templateDeclsToLocation.get(template)) {
              int iLocationColumn = location.getRange().getStartLineOffset();
              int iLocationLine = location.getRange().getStartLine();
              // The message is filled with the template name, in the wording for this template
              // kind.
              String sMessage = Messages.getFormatted(message, new Object[] { template });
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
      }
    }
  }
}
