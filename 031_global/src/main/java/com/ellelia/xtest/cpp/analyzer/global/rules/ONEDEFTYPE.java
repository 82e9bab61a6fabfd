/*
 * Detects C++ types defined at more than one location, keeping non-template types and class
 * templates apart. processCwcRuleOutcomes records names from one checker rule's outcomes into two
 * map pairs, one per kind. getResults runs the same check over each pair and merges the violations
 * into one sorted list. Because the kinds have separate maps, a name defined once as a template
 * and once as a non-template is not counted as two definitions. The maps accumulate until cleanup
 * clears them.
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

public class ONEDEFTYPE implements IGlobalStaticRule
{
  private static final String _JAVA_RULE_ID =                  "GLOBAL-ONEDEFTYPE";
  private static final String _CWC_RULE_ID_ONETYPE =           "INTERNAL-GLOBAL-ONETYPEDECL";
  /**
   * "DEF_TEMPL_TYPE='" is not found inside "DEF_NON_TEMPL_TYPE='", so a non-template key does not
   * also match the template pattern.
   */
  private static final Pattern _PATTERN_NON_TEMPL_TYPE_DEFINITION =    Pattern.compile( ".*DEF_NON_TEMPL_TYPE='(.*)'.*" );
  private static final Pattern _PATTERN_TEMPL_TYPE_DEFINITION =        Pattern.compile( ".*DEF_TEMPL_TYPE='(.*)'.*" );

  /**
   * Each map pair holds name to locations and input to names for one kind of type definition.
   */
  private final Map<String, Set<Location>> _typeDeclarationsToLocation = new HashMap<>();
  private final Map<ITestableInput,     Set<String  >>       _filesToTypeDeclarations = new HashMap<>();
  private final Map<String, Set<Location>> _classTemplateDeclarationsToLocation = new HashMap<>();
  private final Map<ITestableInput,     Set<String  >>       _filesToClassTemplateDeclarations = new HashMap<>();
  private String _ruleId = null;

  @Override
  public void processCwcRuleOutcomes( String sRuleId,
                                      ITestableInput input,
                                      SourceRange sourceRange,
                                      String sMessage )
  {
    // Outcomes of other checker rules leave all four maps unchanged.
    if( !_CWC_RULE_ID_ONETYPE.equals( sRuleId ) ) {
      return;
    }

    // Both patterns are tried on every accepted message, so a message carrying both keys feeds
    // both map pairs.
    UGlobalStaticRules.handleCwcOutcome( _PATTERN_NON_TEMPL_TYPE_DEFINITION,
                                         sMessage,
                                         input,
                                         sourceRange,
                                         _typeDeclarationsToLocation,
                                         _filesToTypeDeclarations );
    UGlobalStaticRules.handleCwcOutcome( _PATTERN_TEMPL_TYPE_DEFINITION,
                                         sMessage,
                                         input,
                                         sourceRange,
                                         _classTemplateDeclarationsToLocation,
                                         _filesToClassTemplateDeclarations );
  }

  @Override
  public List<IResult> getResults( Iterable<ITestableInput> scope ) {
    // LinkedHashSet keeps insertion order for the sort and drops violations equal to earlier ones.
    Set<IResult> result = new LinkedHashSet<>();
    calculateViolations( scope, getId(), _filesToTypeDeclarations, _typeDeclarationsToLocation, result );
    // Both calls share the ruleId and the result set; only the maps differ.
    calculateViolations( scope, getId(), _filesToClassTemplateDeclarations, _classTemplateDeclarationsToLocation, result );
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
    return new String[ ]{ _CWC_RULE_ID_ONETYPE };
  }

  @Override
  public void cleanup() {
    _typeDeclarationsToLocation.clear();
    _filesToTypeDeclarations.clear();
    _classTemplateDeclarationsToLocation.clear();
    _filesToClassTemplateDeclarations.clear();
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
        // below is then skipped.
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
          // The same message serves both template and non-template types.
          String sMessage = Messages.getFormatted( Messages.ONEDEFTYPE_TYPE_WITH_MULTIPLE_DEFINITIONS, new Object[ ]{ extSymbolDef } );
          // The violation is placed in the scope input, so definitions lying only outside scope
          // are never reported.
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
