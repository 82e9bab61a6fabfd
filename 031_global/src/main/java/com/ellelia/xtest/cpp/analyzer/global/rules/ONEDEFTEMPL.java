/*
 * Detects template functions with external linkage whose definition is reported at more than one
 * location, and flags those definitions where they lie in scope inputs. processCwcRuleOutcomes
 * records names from one checker rule's outcomes into a name-to-locations map and an
 * input-to-names map. getResults then checks every name each scope input defines and returns the
 * violations sorted. The maps accumulate until cleanup clears them.
 */
package com.ellelia.xtest.cpp.analyzer.global.rules;

import com.ellelia.xtest.common.api.IFileTestableInput;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.SourceRange;
import com.ellelia.xtest.cpp.analyzer.global.GlobalAnalysisViolation;
import com.ellelia.xtest.cpp.analyzer.global.util.Location;
import com.ellelia.xtest.cpp.analyzer.global.util.UGlobalStaticRules;
import com.ellelia.xtest.cpp.api.global.IGlobalStaticRule;
import com.ellelia.xtest.results.api.IResult;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class ONEDEFTEMPL implements IGlobalStaticRule
{
  private static final String _JAVA_RULE_ID =                  "GLOBAL-ONEDEFTEMPL";
  private static final String _CWC_RULE_ID_EXTFUNCDEF =        "INTERNAL-GLOBAL-EXTFUNCDEF";
  /**
   * Matches only messages where EXTERN_FUNC_DEF, EXTERN_FUNC_NAME and IS_TEMPLATE='T' appear in
   * this order; the captured EXTERN_FUNC_DEF value becomes the map key. Non-template definitions
   * from the same checker rule are not recorded.
   */
  private static final Pattern _PATTERN_FUNCTION_DEF =         Pattern.compile( ".*EXTERN_FUNC_DEF='(.*)' EXTERN_FUNC_NAME='.*' IS_TEMPLATE='T'.*" );

  private final Map<String, Set<Location>> _extTemplateFuncToLocation =         new HashMap<>();
  private final Map<ITestableInput,     Set<String  >>       _filesToExtTemplateFunc =                new HashMap<>();
  
  private String _ruleId = null;

  @Override
  public void processCwcRuleOutcomes( String sRuleId,
                                      ITestableInput input,
                                      SourceRange sourceRange,
                                      String sMessage )
  {
    // Outcomes of other checker rules leave both maps unchanged.
    if( !_CWC_RULE_ID_EXTFUNCDEF.equals( sRuleId ) ) {
      return;
    }

    UGlobalStaticRules.handleCwcOutcome( _PATTERN_FUNCTION_DEF,
                                         sMessage,
                                         input,
                                         sourceRange,
                                         _extTemplateFuncToLocation,
                                         _filesToExtTemplateFunc );
    
  }

  @Override
  public List<IResult> getResults( Iterable<ITestableInput> scope ) {
    // LinkedHashSet keeps insertion order for the sort and drops violations equal to earlier ones.
    Set<IResult> result = new LinkedHashSet<>();
    calculateViolations( scope, getId(), _filesToExtTemplateFunc,  _extTemplateFuncToLocation,  result );
    List<IResult> resultList = new ArrayList<>( result );
    Collections.sort( resultList, new UGlobalStaticRules.IResultComparator() );
    return resultList;
  }

  @Override
  public String getId() {
    return _ruleId == null ? _JAVA_RULE_ID : _ruleId;
  }

  @Override
  public String[] getCwcRuleIds() {
    return new String[ ]{ _CWC_RULE_ID_EXTFUNCDEF };
  }

  @Override
  public void cleanup() {
    _extTemplateFuncToLocation.clear();
    _filesToExtTemplateFunc.clear();
  }

  public void setRuleId(String ruleId) {
    _ruleId = ruleId;
  }


  /**
   * A name one scope input defines is skipped when it has fewer than two locations. Otherwise each
   * of its locations inside that input is reported, unless every location is in a file input and
   * all of them point to this input's own file.
   */
  private static void calculateViolations( Iterable<ITestableInput> scope,
                                           String ruleId,
                                           Map<ITestableInput,     Set<String  >> file2extSymbolDef,
                                           Map<String, Set<Location>> extSymbolDef2Location,
                                           Collection<IResult> results )
  {
    for( ITestableInput input : scope ) {
      Set<String> extSymbolDefs = file2extSymbolDef.get( input );
      if( extSymbolDefs == null ) {
        continue;
      }
      for( String extSymbolDef : extSymbolDefs ) {
        Set<Location> locations = extSymbolDef2Location.get( extSymbolDef );
        if( locations == null || locations.size() <= 1 ) {
          continue;
        }
        // report outcome for every file where definition was found
        Set<File> files = new HashSet<File>();
        // Turns false at the first location whose input is not a file input; the same-file test
        // below is then skipped and every location in this input is reported.
        boolean allFilesInputs = true;
        for( Location l : locations ) {
          ITestableInput i = l.getInput();
          if( !(i instanceof IFileTestableInput) ) {
            allFilesInputs = false;
            break;
          }
          files.add( ((IFileTestableInput)(i)).getFileLocation() );
        }
        for( Location l : locations ) {
          if( !input.equals( l.getInput() ) ) {
            continue;
          }
          if( input instanceof IFileTestableInput ) {
            files.remove( ((IFileTestableInput)input).getFileLocation() );
          }
          if( allFilesInputs && files.size() <= 0 ) {
            continue;
          }

          int iLocationColumn = l.getRange().getStartLineOffset();
          int iLocationLine = l.getRange().getStartLine();
          String sMessage = Messages.getFormatted( Messages.EXTERNDEF_FUNCTION_WITH_MULTIPLE_DEFINITIONS, new Object[ ]{ extSymbolDef } );
          // The violation is placed in the scope input, so definitions lying only in inputs
          // outside scope are never reported.
          GlobalAnalysisViolation v = new GlobalAnalysisViolation( sMessage,
                                                                   ruleId,
                                                                   iLocationLine,
                                                                   iLocationColumn,
                                                                   input );
          results.add( v );
          
        }
      }
    }
    
  }

}
