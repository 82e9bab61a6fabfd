/*
 * Reports condition variables that the checker saw paired with more than one mutex. Each outcome
 * of the internal rule is split by four patterns into a variable key, a mutex key and their
 * display names. The keys record which mutexes and which locations belong to each variable, while
 * the names are kept only for messages. getResults raises a violation at every recorded location
 * of any variable whose mutex set has two or more entries, and cleanup empties all four maps so
 * one analysis does not leak into the next.
 */
package com.ellelia.xtest.cpp.analyzer.global.rules;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.SourceRange;
import com.ellelia.xtest.cpp.analyzer.global.GlobalAnalysisViolation;
import com.ellelia.xtest.cpp.analyzer.global.util.Location;
import com.ellelia.xtest.cpp.analyzer.global.util.UGlobalStaticRules;
import com.ellelia.xtest.cpp.api.global.IGlobalStaticRule;
import com.ellelia.xtest.cpp.util.string.UString;
import com.ellelia.xtest.results.api.IResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Rule CONDMUTEXVAR
 */
public class CONDMUTEXVAR implements IGlobalStaticRule {
   private String                               _ruleId        = null;
   /**
    * Maps each variable key to its distinct mutex keys in first-seen order; a size above one is
    * what makes the variable a violation.
    */
   private Map<String, Collection<String>>      _var2mutexes   = new HashMap<>();
   /**
    * Holds every location at which the variable was reported, repeats included since this is a
    * List; each location becomes a separate violation.
    */
   private Map<String, List<Location>>          _var2locations = new HashMap<>();
   /**
    * Display names by key; put overwrites, so the last name reported for a key is the one shown.
    */
   private Map<String, String>                  _var2name      = new HashMap<>();
   private Map<String, String>                  _mutex2name    = new HashMap<>();

   @Override
   public void processCwcRuleOutcomes( String sRuleId, ITestableInput input, SourceRange sourceRange, String sMessage ) {
      if(_CWC_RULE_ID_1.equals( sRuleId ) ) {
         Matcher varMatcher = _COND_VAR.matcher( sMessage );
         Matcher mutexMatcher = _MUTEX.matcher( sMessage );
         Matcher varNameMatcher = _COND_VAR_NAME.matcher( sMessage );
         Matcher mutexNameMatcher = _MUTEX_NAME.matcher( sMessage );
         // matches() requires the whole message to fit each pattern: it must start with COND_VAR=,
         // MUTEX and COND_VAR_NAME must each be followed by a comma, and MUTEX_NAME takes the
         // rest. "COND_VAR=c1,MUTEX=m1,COND_VAR_NAME=cv,MUTEX_NAME=mx" yields c1, m1, cv and mx.
         if(!varMatcher.matches() || 
            !varNameMatcher.matches() ||
            !mutexMatcher.matches() ||
            !mutexNameMatcher.matches()) {
            Logger.getLogger().debug( "Output from INTERNAL-GLOBAL-CONDMUTEXVAR does not match expected pattern. Output: " + sMessage );
            return;
         }
         String var = varMatcher.group(1);
         String mutex = mutexMatcher.group(1);
         String varName = varNameMatcher.group(1);
         String mutexName = mutexNameMatcher.group(1);
         
         if(UString.isEmptyStringTrimmed( var ) || UString.isEmptyStringTrimmed( mutex ) || UString.isEmptyStringTrimmed( varName ) || UString.isEmptyStringTrimmed( mutexName )) {
            Logger.getLogger().debug( "empty data extracted from cwc output, skipping" );
            return;
         }
         
         // identifiers differing from their names are qualified with the input's hash code
         if(!var.equals( varName )) {
            var = var + input.hashCode();
         }
         // A mutex key that differs from its name is likewise split by input, so it becomes two
         // entries in a variable's set when seen from inputs with different hash codes.
         if(!mutex.equals( mutexName )) {
            mutex = mutex + input.hashCode();
         }
         var = UGlobalStaticRules.WHOLE_ANALYSIS_STRING_POOL.get(var);
         mutex = UGlobalStaticRules.WHOLE_ANALYSIS_STRING_POOL.get(mutex);
         varName = UGlobalStaticRules.WHOLE_ANALYSIS_STRING_POOL.get(varName);
         mutexName = UGlobalStaticRules.WHOLE_ANALYSIS_STRING_POOL.get(mutexName);
         
         // The set ignores a mutex already seen for this variable, so reporting the same pair
         // repeatedly never reaches the threshold alone.
         _var2mutexes.computeIfAbsent( var, k -> new LinkedHashSet<String>() ).add( mutex );
         _var2locations.computeIfAbsent( var, k -> new ArrayList<Location>() ).add( new Location( input, sourceRange ) );
         _var2name.put( var, varName );
         _mutex2name.put( mutex, mutexName );
      }
   }

   @Override
   public List<IResult> getResults( Iterable<ITestableInput> scope ) {
      List<IResult> results = new ArrayList<>();
      _var2mutexes.forEach( (variable, mutexes) -> {
         // With exactly one mutex per variable nothing is reported.
         if(mutexes.size() > 1) {
            List<Location> locations = _var2locations.get( variable );
            String varName = _var2name.get( variable );
            final StringBuilder mutexNames = new StringBuilder();
            boolean first = true;
            // Mutex names are joined with ", " in set order, for example "lockA, lockB".
            for(final String mutex : mutexes) {
               if(!first) {
                  mutexNames.append( ", " );
               }
               mutexNames.append( _mutex2name.get(  mutex ) );
               first = false;
            }
            // Every location of the variable gets the same message. Result order follows HashMap
            // iteration and is not sorted here.
            List<IResult> localResults = locations.stream()
               .map( (loc) -> new GlobalAnalysisViolation( 
                     Messages.getFormatted( 
                          Messages.CONDMUTEXVAR_SAME_VAR_DIFFERENT_MUTEXES,
                          new Object[] { varName, mutexNames.toString() } 
                      ), 
                      getId(), 
                      loc.getRange().getStartLine(), 
                      loc.getRange().getStartLineOffset(), 
                      loc.getInput() ) ).collect( Collectors.toList() );
            results.addAll( localResults );
         }
      });
      
      return results;
   }

   @Override
   public String getId() {
      return _ruleId == null ? _JAVA_RULE_ID : _ruleId;
   }

   @Override
   public String[] getCwcRuleIds() {
      return new String[] { _CWC_RULE_ID_1 };
   }

   @Override
   public void cleanup() {
      // All four maps are emptied together, because the name maps are only looked up through keys
      // from the other two.
      _var2locations.clear();
      _var2mutexes.clear();
      _var2name.clear();
      _mutex2name.clear();
   }

   public void setRuleId( String ruleId ) {
      this._ruleId = ruleId;
   }

   private static final Pattern _COND_VAR = Pattern.compile("COND_VAR=(.*?),.*");
   private static final Pattern _MUTEX = Pattern.compile(".*,MUTEX=(.*?),.*");
   private static final Pattern _COND_VAR_NAME = Pattern.compile(".*,COND_VAR_NAME=(.*?),.*");
   private static final Pattern _MUTEX_NAME = Pattern.compile(".*,MUTEX_NAME=(.*)");
   private static final String _JAVA_RULE_ID = "GLOBAL-CONDMUTEXVAR";
   private static final String _CWC_RULE_ID_1 = "INTERNAL-GLOBAL-CONDMUTEXVAR";
}
