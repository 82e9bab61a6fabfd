/*
 * Collects external-linkage facts about C++ objects and functions from internal checker outcomes
 * and turns them into one-definition violations. processCwcRuleOutcomes passes each accepted
 * message to eight patterns, each paired with two maps: one from symbol name to locations, one
 * from input to names. getResults walks the inputs in scope and looks up the names each one uses.
 * It reports symbols with more than one definition, and symbols that have declarations but no
 * definition. The maps accumulate across calls until cleanup empties them, so results reflect
 * every outcome processed since the last cleanup.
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

public class ONEDEFRULE implements IGlobalStaticRule
{
  /**
   * Default id returned by getId while no id has been set through setRuleId.
   */
  private static final String _JAVA_RULE_ID =                  "GLOBAL-ONEDEFRULE";
  /**
   * Checker rule ids whose outcomes this class consumes; getCwcRuleIds returns both, and
   * processCwcRuleOutcomes ignores every other id.
   */
  private static final String _CWC_RULE_ID_ONEDEFRULE =        "INTERNAL-GLOBAL-ONEDEFRULE";
  private static final String _CWC_RULE_ID_EXTERNDEF =         "INTERNAL-GLOBAL-EXTERNDEF";
  /**
   * Each pattern captures the quoted value after its key, and the key may sit anywhere in the
   * message. Keys sharing a prefix stay apart because of the character after the shared part:
   * "EXTERN_LINKAGE_OBJ='" is not found inside "EXTERN_LINKAGE_OBJ_DECL='" because '_' follows OBJ
   * there, not '='.
   */
  private static final Pattern _PATTERN_OBJECT =               Pattern.compile( ".*EXTERN_LINKAGE_OBJ='(.*)'.*" );
  private static final Pattern _PATTERN_OBJECT_DECL =          Pattern.compile( ".*EXTERN_LINKAGE_OBJ_DECL='(.*)'.*" );
  private static final Pattern _PATTERN_OBJECT_USED =          Pattern.compile( ".*EXTERN_LINKAGE_OBJ_USED='(.*)'.*" );
  private static final Pattern _PATTERN_FUNCTION =             Pattern.compile( ".*EXTERN_LINKAGE_FUNCTION='(.*)'.*" );
  private static final Pattern _PATTERN_INLINE_FUNCTION =             Pattern.compile( ".*EXTERN_LINKAGE_FUNCTION_INLINE='(.*)'.*" );
  private static final Pattern _PATTERN_FUNCTION_DECL =        Pattern.compile( ".*EXTERN_LINKAGE_FUNCTION_DECL='(.*)'.*" );
  private static final Pattern _PATTERN_FUNCTION_USE =         Pattern.compile( ".*EXTERN_LINKAGE_FUN_USED='(.*)'.*" );
  private static final Pattern _PATTERN_INLINE_FUNCTION_DECL =        Pattern.compile( ".*EXTERN_LINKAGE_FUNCTION_INLINE_DECL='(.*)'.*" );

  /**
   * Maps come in pairs, one pair per pattern: the first maps a captured symbol name to the
   * locations where it was reported, and the second maps an input to the names reported for it.
   * getResults reads the name-keyed definition and declaration maps and the input-keyed usage
   * maps.
   */
  private final Map<String, Set<Location>> _extObjectToLocation =               new HashMap<>();
  private final Map<ITestableInput,     Set<String  >>       _filesToExtObject =               new HashMap<>();
  private final Map<String, Set<Location>> _extObjectUsedToLocation =           new HashMap<>();
  private final Map<ITestableInput,     Set<String  >>       _filesToExtObjectUsed =           new HashMap<>();
  private final Map<String, Set<Location>> _extObjectDeclarationToLocation =              new HashMap<>();
  private final Map<ITestableInput,     Set<String  >>       _filesToExtObjectDeclaration =              new HashMap<>();
  private final Map<String, Set<Location>> _extFunctionToLocation =           new HashMap<>();
  private final Map<ITestableInput,     Set<String  >>       _filesToExtFunction =           new HashMap<>();
  private final Map<String, Set<Location>> _extFunctionDeclarationToLocation =        new HashMap<>();
  private final Map<ITestableInput,     Set<String  >>       _filesToExtFunctionDeclaration =          new HashMap<>();
  private final Map<String, Set<Location>> _extFunctionUseToLocation        = new HashMap<>();
  private final Map<ITestableInput,     Set<String  >>       _filesToExtFunctionUse =           new HashMap<>();
  private final Map<String, Set<Location>> _extInlineFuncToLocation =           new HashMap<>();
  private final Map<ITestableInput,     Set<String  >>       _filesToExtInlineFunc =           new HashMap<>();
  private final Map<String, Set<Location>> _extIntileFuncDeclarationToLocation =        new HashMap<>();
  private final Map<ITestableInput,     Set<String  >>       _filesToExtInlineFuncDeclaration =          new HashMap<>();
  
  /**
   * Null means getId falls back to the default id.
   */
  private String _ruleId = null;

  @Override
  public void processCwcRuleOutcomes( String sRuleId,
                                      ITestableInput input,
                                      SourceRange sourceRange,
                                      String sMessage )
  {
    // Outcomes of any other checker rule return here and leave all maps unchanged.
    if( !_CWC_RULE_ID_EXTERNDEF.equals( sRuleId ) && !_CWC_RULE_ID_ONEDEFRULE.equals( sRuleId ) ) {
      return;
    }

    // The message is offered to all eight patterns rather than stopping at the first match, so a
    // message carrying several keys feeds several map pairs in one call.
    UGlobalStaticRules.handleCwcOutcome( _PATTERN_OBJECT,
                                         sMessage,
                                         input,
                                         sourceRange,
                                         _extObjectToLocation,
                                         _filesToExtObject );

    UGlobalStaticRules.handleCwcOutcome( _PATTERN_OBJECT_DECL,
                                         sMessage,
                                         input,
                                         sourceRange,
                                         _extObjectDeclarationToLocation,
                                         _filesToExtObjectDeclaration );

    UGlobalStaticRules.handleCwcOutcome( _PATTERN_OBJECT_USED,
                                         sMessage,
                                         input,
                                         sourceRange,
                                         _extObjectUsedToLocation,
                                         _filesToExtObjectUsed );

    UGlobalStaticRules.handleCwcOutcome( _PATTERN_FUNCTION,
                                         sMessage,
                                         input,
                                         sourceRange,
                                         _extFunctionToLocation,
                                         _filesToExtFunction );

    UGlobalStaticRules.handleCwcOutcome( _PATTERN_FUNCTION_DECL,
                                         sMessage,
                                         input,
                                         sourceRange,
                                         _extFunctionDeclarationToLocation,
                                         _filesToExtFunctionDeclaration );

    UGlobalStaticRules.handleCwcOutcome( _PATTERN_FUNCTION_USE,
                                         sMessage,
                                         input,
                                         sourceRange,
                                         _extFunctionUseToLocation,
                                         _filesToExtFunctionUse );
    
    UGlobalStaticRules.handleCwcOutcome( _PATTERN_INLINE_FUNCTION_DECL,
                                         sMessage,
                                         input,
                                         sourceRange,
                                         _extIntileFuncDeclarationToLocation,
                                         _filesToExtInlineFuncDeclaration );
    
    UGlobalStaticRules.handleCwcOutcome( _PATTERN_INLINE_FUNCTION,
                                         sMessage,
                                         input,
                                         sourceRange,
                                         _extInlineFuncToLocation,
                                         _filesToExtInlineFunc );
  }

  @Override
  public List<IResult> getResults( Iterable<ITestableInput> scope ) {
    // LinkedHashSet keeps insertion order for the later stable sort and drops violations equal to
    // earlier ones; such repeats arise when one symbol is used by several scope inputs.
    Set<IResult> result = new LinkedHashSet<>();
    // Object definitions are checked against the names each scope input uses, so an object defined
    // twice but never used in scope is not reported.
    getViolationsMultipleDefinitions( scope, false, getId(), _extObjectToLocation, _filesToExtObjectUsed, result );
    getViolationsNoDefinitionInScope( scope, false, getId(), _extObjectToLocation, _extObjectDeclarationToLocation, _filesToExtObjectUsed, result );
    // Only the plain function definition map is passed here, so inline definitions never count
    // toward a multiple-definition report.
    getViolationsMultipleDefinitions( scope, true, getId(), _extFunctionToLocation, _filesToExtFunctionUse, result );
    
    // putAll replaces on equal keys, so for a name in both declaration maps the inline declaration
    // locations win.
    Map<String, Set<Location>> allInlineFuncDeclarationToLocation = new HashMap<>();
    allInlineFuncDeclarationToLocation.putAll(_extFunctionDeclarationToLocation);
    allInlineFuncDeclarationToLocation.putAll(_extIntileFuncDeclarationToLocation);
    
    // Here the plain definitions are added last and win on equal keys. Either way the name counts
    // as defined. Example: g is declared in a.cpp, used there, and defined only as an inline
    // function; the merged map holds g, so no missing-definition violation appears.
    Map<String, Set<Location>> allInlineFuncDefinitionsToLocation = new HashMap<>();
    allInlineFuncDefinitionsToLocation.putAll(_extInlineFuncToLocation);
    allInlineFuncDefinitionsToLocation.putAll(_extFunctionToLocation);
    
    getViolationsNoDefinitionInScope( scope, true, getId(), allInlineFuncDefinitionsToLocation, allInlineFuncDeclarationToLocation, _filesToExtFunctionUse, result );
    
    List<IResult> resultList = new ArrayList<>( result );
    // Collections.sort is stable, so violations on inputs with the same name keep the order in
    // which they were added.
    Collections.sort( resultList, new IResultComparator() );
    return resultList;
  }

  /**
   * Orders violations by the name of their input. The casts hold because getResults only adds
   * GlobalAnalysisViolation objects.
   */
  static class IResultComparator implements Comparator<IResult>
  {
    @Override
    public int compare( IResult object1, IResult object2 ) {
      return ((GlobalAnalysisViolation)object1).getTestableInput().getName().compareTo(((GlobalAnalysisViolation)object2).getTestableInput().getName());
    }
  }
  
  @Override
  public String getId() {
    return _ruleId == null ? _JAVA_RULE_ID : _ruleId;
  }

  @Override
  public String[] getCwcRuleIds() {
    return new String[ ]{ _CWC_RULE_ID_EXTERNDEF, _CWC_RULE_ID_ONEDEFRULE };
  }

  @Override
  public void cleanup() {
    // Empties all sixteen maps; without this, outcomes from an earlier run would still count as
    // definitions, declarations and uses.
    _extObjectToLocation.clear();
    _filesToExtObject.clear();
    _extObjectUsedToLocation.clear();
    _filesToExtObjectUsed.clear();
    _extObjectDeclarationToLocation.clear();
    _filesToExtObjectDeclaration.clear();
    _extFunctionToLocation.clear();
    _filesToExtFunction.clear();
    _extFunctionDeclarationToLocation.clear();
    _filesToExtFunctionDeclaration.clear();
    _extFunctionUseToLocation.clear();
    _filesToExtFunctionUse.clear();
    _extInlineFuncToLocation.clear();
    _filesToExtInlineFunc.clear();
    _extIntileFuncDeclarationToLocation.clear();
    _filesToExtInlineFuncDeclaration.clear();
  }

  /**
   * Replaces the id put on violations; passing null restores the default.
   */
  public void setRuleId(String ruleId) {
      _ruleId = ruleId;
  }

  /**
   * Goes through each symbol used in a scope input. If the symbol has two or more recorded
   * definitions, one violation is reported at every definition location, attached to the
   * definition's input, which may lie outside scope. bFunctionOrObject picks the function message
   * when true and the object message when false. Example: x used in a.cpp and defined in b.cpp and
   * c.cpp yields two violations, one at b.cpp and one at c.cpp.
   */
  private static void getViolationsMultipleDefinitions( Iterable<ITestableInput> scope,
                                                        boolean bFunctionOrObject,
                                                        String ruleId,
                                                        Map<String, Set<Location>> extSymbolDef2Location,
                                                        Map<ITestableInput,     Set<String  >> file2extSymbolUsed,
                                                        Collection<IResult> results )
  {
    for( ITestableInput input : scope ) {
      Set<String> extSymbolsUse = file2extSymbolUsed.get( input );
      if( extSymbolsUse != null ) {
        for( String extSymbolUse : extSymbolsUse ) {
          Set<Location> definitions = extSymbolDef2Location.get( extSymbolUse );
          // One definition, or none, is skipped here; missing definitions are handled by
          // getViolationsNoDefinitionInScope.
          if( definitions != null && definitions.size() > 1 ) {
            // multiple definitions -> get all of them and quote them to the violation
            for( Location l : definitions ) {
              // Line and column come from the start of the recorded range.
              int iLocationColumn = l.getRange().getStartLineOffset();
              int iLocationLine = l.getRange().getStartLine();
              String sMessage = Messages.getFormatted( bFunctionOrObject ? Messages.EXTERNDEF_FUNCTION_WITH_MULTIPLE_DEFINITIONS : Messages.EXTERNDEF_OBJECT_WITH_MULTIPLE_DEFINITIONS,
                                                       new Object[ ]{ extSymbolUse } );
              GlobalAnalysisViolation v = new GlobalAnalysisViolation( sMessage,
                                                                       ruleId,
                                                                       iLocationLine,
                                                                       iLocationColumn,
                                                                       l.getInput() );
              results.add( v );
            }
          }
        }
      }
    }

  }

  /**
   * Reports each symbol that a scope input uses and that has declarations but no recorded
   * definition, with one violation at every declaration location. Definitions are looked up in the
   * whole map, not only in scope inputs, so a definition in any processed input suppresses the
   * report. A used name with no declaration record is not reported.
   */
  private static void getViolationsNoDefinitionInScope( Iterable<ITestableInput> scope,
                                                        boolean bFunctionOrObject,
                                                        String ruleId,
                                                        Map<String, Set<Location>> extSymbolDef2Location,
                                                        Map<String, Set<Location>> extSymbolDecl2Location,
                                                        Map<ITestableInput,     Set<String  >> file2extSymbolUsed,
                                                        Collection<IResult> results )
  {
    for( ITestableInput input : scope ) {
      Set<String> extSymbolsUsed = file2extSymbolUsed.get( input );
      if( extSymbolsUsed != null ) {
        for( String extSymbolUsed : extSymbolsUsed ) {
          Set<Location> declarations = extSymbolDecl2Location.get( extSymbolUsed );
          Set<Location> definitions = extSymbolDef2Location.get( extSymbolUsed );
          // Example: y used in a.cpp, declared in a.h and b.h, and defined nowhere gives two
          // violations, at a.h and at b.h.
          if( declarations != null && definitions == null ) {
            // external definition used but not defined -> no definition in the scope
            for( Location decl : declarations ) {
              int iLocationColumn = decl.getRange().getStartLineOffset();
              int iLocationLine = decl.getRange().getStartLine();
              String sMessage = Messages.getFormatted( bFunctionOrObject ? Messages.EXTERNDEF_FUNCTION_WITH_NO_DEFINITION : Messages.EXTERNDEF_OBJECT_WITH_NO_DEFINITION,
                                                       new Object[ ]{ extSymbolUsed } );
              GlobalAnalysisViolation v = new GlobalAnalysisViolation( sMessage,
                                                                       ruleId,
                                                                       iLocationLine,
                                                                       iLocationColumn,
                                                                       decl.getInput() );
              results.add( v );
            }
          }
        }
      }
    }

  }
}
