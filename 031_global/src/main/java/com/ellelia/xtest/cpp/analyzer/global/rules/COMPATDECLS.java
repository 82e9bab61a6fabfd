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
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Rule COMPATDECLS
 */
public class COMPATDECLS implements IGlobalStaticRule {

   private static final String _JAVA_RULE_ID = "GLOBAL-COMPATDECLS";
   private static final String _CWC_RULE_ID  = "INTERNAL-GLOBAL-COMPATDECLS";

   /**
    * Per kind of symbol, the (name, type) pair maps to where it occurs, and each file maps to the
    * pairs it declares; both maps are needed to compare one file's declarations with other files'.
    */
   private final Map<NameWithType, Set<Location>>     _objectNamesWithTypesToLocations   = new HashMap<>();
   private final Map<ITestableInput, Set<NameWithType>> _filesToObjectNamesWithTypes       = new HashMap<>();

   private final Map<NameWithType, Set<Location>>     _functionNamesWithReturnTypesToLocations   = new HashMap<>();
   private final Map<ITestableInput, Set<NameWithType>> _filesToFunctionNamesWithReturnTypes       = new HashMap<>();
   
   private String _ruleId = null;

   /** The pattern matching outcome for EXTERN LINKAGE OBJ NAME/TYPE. */
   private static final Pattern _PATTERN_OBJECT_NAME_TYPE = Pattern.compile( ".*EXTERN_LINKAGE_OBJ_NAME=\\'(.*?)\\'.*EXTERN_LINKAGE_OBJ_TYPE=\\[(.*?)\\]$" );
   
   /** The pattern matching outcome for EXTERN LINKAGE FUNC SIGN AND RET TYPE */
   private static final Pattern _PATTERN_FUNCTION_NAME_TYPE = Pattern.compile( ".*EXTERN_LINKAGE_FUNC_SIGN=\\'(.*?)\\'.*EXTERN_LINKAGE_FUNC_RET_TYPE=\\[(.*?)\\]$" );

   /**
    * Processes outcomes of the internal CWC rule; outcomes of other rules are ignored.
    */
   @Override
   public void processCwcRuleOutcomes( String sRuleId, ITestableInput input, SourceRange sourceRange, String sMessage ) {
      if( !_CWC_RULE_ID.equals( sRuleId ) ) {
         return;
      }

      handleOutcome( _PATTERN_OBJECT_NAME_TYPE, sMessage, input, sourceRange, _objectNamesWithTypesToLocations, _filesToObjectNamesWithTypes );
      handleOutcome( _PATTERN_FUNCTION_NAME_TYPE, sMessage, input, sourceRange, _functionNamesWithReturnTypesToLocations, _filesToFunctionNamesWithReturnTypes );
   }

   /**
    * Compute the results.
    */
   @Override
   public List<IResult> getResults( Iterable<ITestableInput> scope ) {
      final Set<IResult> result = new LinkedHashSet<>();
      // Objects and functions are checked separately so the message says which kind of declaration
      // clashes; the LinkedHashSet merges duplicate violations from both directions.
      calculateViolations( scope, getId(), _filesToObjectNamesWithTypes, _objectNamesWithTypesToLocations, result, false );
      calculateViolations( scope, getId(), _filesToFunctionNamesWithReturnTypes, _functionNamesWithReturnTypesToLocations, result, true);
      return new ArrayList<>( result );
   }

   @Override
   public String getId() {
      return _ruleId == null ? _JAVA_RULE_ID : _ruleId;
   }

   /**
    * Return rule-internal CWC rule id.
    */
   @Override
   public String[] getCwcRuleIds() {
      return new String[] { _CWC_RULE_ID };
   }

   /**
    * Cleanup processed CWC data (if any).
    */
   @Override
   public void cleanup() {
      _objectNamesWithTypesToLocations.clear();
      _filesToObjectNamesWithTypes.clear();
      _functionNamesWithReturnTypesToLocations.clear();
      _filesToFunctionNamesWithReturnTypes.clear();
   }

   public void setRuleId( String ruleId ) {
      this._ruleId = ruleId;
   }

   /**
    * Helper method for reading checker outcomes related to extern linkage objects and functions and
    * storing results in given structures.
    * 
    * @param pattern The pattern for matching outcome.
    * @param sMessage The outcome sent from checker.
    * @param input Input file in which result was found.
    * @param sourceRange Source range in which result was found.
    * @param extSymbol2Location Map with pair (extern symbol name and type) as a key and set of all locations
    * in which the extern symbol occurs as a value.
    * @param file2extSymbols Map with input file as a key and set of all found extern symbols as a value.
    */
   private static void handleOutcome( Pattern pattern, String sMessage, ITestableInput input,
                                      SourceRange sourceRange, Map<NameWithType, Set<Location>> extSymbol2Location,
                                      Map<ITestableInput, Set<NameWithType>> file2extSymbols ) {
      Matcher matcher = pattern.matcher( sMessage );
      if( matcher.find() ) {
         String objectName = matcher.group( 1 );
         String objectType = matcher.group( 2 );
         if( objectName == null  || objectType == null) {
            Logger.getLogger().warn( "Cannot find pattern '" + pattern.pattern() + "' in message: " + sMessage );
            return;
         }
         objectName = objectName.trim();
         objectType = objectType.trim();
         // An empty type is rejected as well, because a missing type would otherwise look
         // incompatible with every other declaration.
         if( objectName.length() == 0 || objectType.length() == 0 ) {
            Logger.getLogger().warn( "Empty group from pattern '" + pattern.pattern() + "' in message: " + sMessage );
            return;
         }
         // Names are pooled across the whole analysis, since the same extern name recurs in many
         // files.
         objectName = UGlobalStaticRules.WHOLE_ANALYSIS_STRING_POOL.get( objectName );
         NameWithType objectNameTypePair = new NameWithType( objectName, objectType );
         Set<Location> locations = extSymbol2Location.get( objectNameTypePair );
         if( locations == null ) {
            extSymbol2Location.put( objectNameTypePair, locations = new LinkedHashSet<>() );
         }
         locations.add( new Location( input, sourceRange ) );
         
         Set<NameWithType> extObjs = file2extSymbols.get( input );
         if(extObjs == null) {
            file2extSymbols.put( input, extObjs = new LinkedHashSet<>() );
         }
         // The same pair recorded twice in one file is kept once.
         extObjs.add( objectNameTypePair );
      }
   }

   /**
    * For each external object, compares name and type with that in other files.
    * If any inconsistencies are found then violations are created and added to results.
    * 
    * @param scope All files taking part in analysis.
    * @param ruleId Id of rule for which violations will be created.
    * @param filesToObjectNamesWithTypes Map with input file as a key and set of all found extern object names with types as a value.
    * @param objectNamesWithTypesToLocations Map with pair (object name and type) as a key  and set of all locations in which the object occurs as a value.
    * @param results Collection to which created violations are added.
    * @param violationsForFunction either to calculate violation for external objects or for extern function.
    */
   private static void calculateViolations( Iterable<ITestableInput> scope, String ruleId,
                                                Map<ITestableInput, Set<NameWithType>> filesToObjectNamesWithTypes,
                                                Map<NameWithType, Set<Location>> objectNamesWithTypesToLocations,
                                                Collection<IResult> results, boolean violationsForFunction ) {
      // Only files in scope are examined, but their declarations are compared against every
      // recorded location, including ones outside scope.
      for( ITestableInput input : scope ) {
         Set<NameWithType> nameTypePairs = filesToObjectNamesWithTypes.get( input );
         if( nameTypePairs == null ) {
            continue;
         }
         for( NameWithType nameType : nameTypePairs ) {
            for( Map.Entry<NameWithType, Set<Location>> entry : objectNamesWithTypesToLocations.entrySet() ) {
               NameWithType pair = entry.getKey();
               // Functions compare return types by exact string equality; objects use
               // NameWithType.typeEquals.
               boolean equal = violationsForFunction ? nameType.getType().equals(pair.getType()) : nameType.typeEquals(pair);
               if( nameType.getName().equals( pair.getName() ) && !equal ) {
                  Set<Location> locations = entry.getValue();
                  for( Location location : locations ) {
                     // Locations in the same file are skipped, so only clashes across files are
                     // reported, placed at the other file's declaration; each file of a clashing
                     // pair reports the other, so both declarations get a violation.
                     if( !input.equals( location.getInput() ) ) {
                        int iLocationColumn = location.getRange().getStartLineOffset();
                        int iLocationLine = location.getRange().getStartLine();
                        String sMessage = Messages.getFormatted( violationsForFunction ?
                                                                   Messages.COMPATDECLS_INCOMPATIBLE_FUNCTION_DECLARATION :
                                                                   Messages.COMPATDECLS_INCOMPATIBLE_OBJECT_TYPE,
                           new Object[] { nameType.getName() } );
                        GlobalAnalysisViolation v = new GlobalAnalysisViolation( sMessage, ruleId, iLocationLine,
                           iLocationColumn, location.getInput() );
                        results.add( v );
                     }
                  }
               }
            }
         }
      }            
   }
}
