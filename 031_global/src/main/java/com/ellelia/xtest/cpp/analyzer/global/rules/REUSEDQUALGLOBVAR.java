/*
 * Detects qualified names of global or static variables that are reused by another variable or by
 * a type, typedef, function or identifier with the same name and qualification.
 * processCwcRuleOutcomes accepts messages from two internal rules and matches each whole message
 * against a fixed list of patterns. It records the message's location under a FullName key,
 * keeping variables in one map and everything else in another. getResults reports each variable
 * key that occurs more than once or also appears in the other map, then sorts the violations.
 * cleanup empties both maps.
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
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implementation of internal CWC rule GLOBAL-REUSEDQUALGLOBVAR<br/>
 */
public class REUSEDQUALGLOBVAR implements IGlobalStaticRule {

   /*
    * Pattern: NAME = match group 1, QUALIFICATION = match group 2
    */
   private static final Pattern _PATTERN_TYPE = Pattern.compile( "TYPE=(.*) QUALIFICATION=(.*)" );
   /**
    * TYPEDEF has a third group that is matched but never read, so only name and qualification form
    * the key.
    */
   private static final Pattern _PATTERN_TYPEDEF = Pattern.compile( "TYPEDEF=(.*) QUALIFICATION=(.*) ASSOC_TYPE_LOC=(.*)" );
   private static final Pattern _PATTERN_FUNCTION = Pattern.compile( "FUNCTION=(.*) QUALIFICATION=(.*)" );
   private static final Pattern _PATTERN_IDENTIFIER = Pattern.compile( "IDENTIFIER=(.*) QUALIFICATION=(.*)" );
   private static final Pattern _PATTERN_STATIC_OBJ = Pattern.compile( "STATIC_VAR=(.*) QUALIFICATION=(.*)" );
   /**
    * External-linkage variables go into the same map as static ones, so the two kinds collide with
    * each other.
    */
   private static final Pattern _PATTERN_STATIC_OBJ2 = Pattern.compile( "EXTERNAL_LINKAGE_VAR=(.*) QUALIFICATION=(.*)" );
   private static final String _JAVA_RULE_ID = "GLOBAL-REUSEDQUALGLOBVAR";
   private static final String _CWC_RULE_ID_QUALID = "INTERNAL-GLOBAL-QUALIFIEDID";
   private static final String _CWC_RULE_ID_UNIQESTAT = "INTERNAL-GLOBAL-QUALFUNCVAR";
   /**
    * Variable key mapped to the locations where it was reported, in arrival order per key.
    */
   private final Map<FullName, Set<Location>> _staticObjToLocation = new HashMap<FullName, Set<Location>>();
   /**
    * Key of any type, typedef, function or identifier mapped to its locations; a key present both
    * here and in the variable map marks a reuse.
    */
   private final Map<FullName, Set<Location>> _identifierToLocation = new HashMap<FullName, Set<Location>>();
   private String _ruleId = null;

   /*
    * @see com.ellelia.xtest.cpp.api.global.IGlobalStaticRule#processCwcRuleOutcomes(java.lang.String, com.ellelia.xtest.common.api.ITestableInput, com.ellelia.xtest.common.api.SourceRange, java.lang.String)
    */
   @Override
   public void processCwcRuleOutcomes( String sRuleId, ITestableInput input, SourceRange sourceRange,
                                       String sMessage ) {
      if( !_CWC_RULE_ID_QUALID.equals( sRuleId ) && !_CWC_RULE_ID_UNIQESTAT.equals( sRuleId ) ) {
         return;
      }
      // Patterns are tried in this order and the first that handles the message ends processing,
      // so variable patterns take precedence. A message matching none of them is ignored.
      if( handleCwcOutcome( _PATTERN_STATIC_OBJ, input, sourceRange, sMessage, _staticObjToLocation ) ) {
         return;
      }
      if( handleCwcOutcome( _PATTERN_STATIC_OBJ2, input, sourceRange, sMessage, _staticObjToLocation ) ) {
         return;
      }
      if( handleCwcOutcome( _PATTERN_IDENTIFIER, input, sourceRange, sMessage, _identifierToLocation ) ) {
         return;
      }
      if( handleCwcOutcome( _PATTERN_TYPE, input, sourceRange, sMessage, _identifierToLocation ) ) {
         return;
      }
      if( handleCwcOutcome( _PATTERN_TYPEDEF, input, sourceRange, sMessage, _identifierToLocation ) ) {
         return;
      }
      if( handleCwcOutcome( _PATTERN_FUNCTION, input, sourceRange, sMessage, _identifierToLocation ) ) {
         return;
      }
   }

   /*
    * @see com.ellelia.xtest.cpp.api.global.IGlobalStaticRule#getResults(java.lang.Iterable)
    */
   @Override
   public List<IResult> getResults( Iterable<ITestableInput> scope ) {
      final Set<IResult> result = new LinkedHashSet<>();
      // The set removes equal results, and sorting with the shared result comparator fixes the
      // output order, which map iteration alone would leave unspecified.
      calculateViolations( getId(), _staticObjToLocation, _identifierToLocation, result );
      List<IResult> resultList = new ArrayList<>( result );
      Collections.sort( resultList, new UGlobalStaticRules.IResultComparator() );
      return resultList;
   }

   /*
    * @see com.ellelia.xtest.cpp.api.global.IGlobalStaticRule#getId()
    */
   @Override
   public String getId() {
      return _ruleId == null ? _JAVA_RULE_ID : _ruleId;
   }

   /*
    * @see com.ellelia.xtest.cpp.api.global.IGlobalStaticRule#getCwcRuleIds()
    */
   @Override
   public String[] getCwcRuleIds() {
      return new String[] { _CWC_RULE_ID_QUALID, _CWC_RULE_ID_UNIQESTAT };
   }

   /*
    * @see com.ellelia.xtest.cpp.api.global.IGlobalStaticRule#cleanup()
    */
   @Override
   public void cleanup() {
      _staticObjToLocation.clear();
      _identifierToLocation.clear();
   }

   /**
    * Overrides the id returned by getId and attached to each violation; passing null restores the
    * default.
    */
   public void setRuleId( String ruleId ) {
      this._ruleId = ruleId;
   }

   /**
    * Uses matches, so the whole message must fit the pattern. On success it trims both groups and
    * appends the location to the set for that key, creating the set on first use. It returns
    * false, letting the caller try the next pattern, when a group is null or the trimmed name is
    * empty. For STATIC_VAR= counter  QUALIFICATION=ns:: the key is name counter with qualification
    * ns::.
    */
   private static boolean handleCwcOutcome( Pattern pattern, ITestableInput input, SourceRange sourceRange,
                                            String sMessage, Map<FullName, Set<Location>> objectNameToLocation ) {
      Matcher typeMatcher = pattern.matcher( sMessage );
      boolean handled = false;
      if( typeMatcher.matches() ) {
         handled = true;
         String name = typeMatcher.group( 1 );
         String qualification = typeMatcher.group( 2 );
         if( name == null || qualification == null ) {
            com.ellelia.xtest.cpp.analyzer.global.Logger.getLogger().warn( "Cannot find pattern '" + pattern.pattern() + "' in message: " + sMessage );
            return false;
         }
         name = name.trim();
         qualification = qualification.trim();
         if( name.length() == 0 ) {
            com.ellelia.xtest.cpp.analyzer.global.Logger.getLogger().warn( "Empty group from pattern '" + pattern.pattern() + "' in message: " + sMessage );
            return false;
         }
         FullName variableTmp = new FullName(name, qualification);
         Set<Location> locationSet = objectNameToLocation.get(variableTmp);
         if( locationSet == null ) {
            // The LinkedHashSet keeps locations in arrival order and drops a location equal to one
            // already stored.
            locationSet = new LinkedHashSet<Location>();
            objectNameToLocation.put( variableTmp, locationSet );
         }
         locationSet.add( new Location( input, sourceRange ) );
      }
      return handled;
   }

   /**
    * A variable key is reported when it has more than one location or also occurs in the
    * identifier map. For example, counter in ns:: seen once as STATIC_VAR and once as FUNCTION
    * yields one static-variable violation and one identifier violation. Identifier keys with no
    * variable counterpart are never reported.
    */
   private static void calculateViolations( String ruleId, Map<FullName, Set<Location>> staticObjToLocation,
                                            Map<FullName, Set<Location>> identifierToLocation, Collection<IResult> results ) {
      for( FullName variable : staticObjToLocation.keySet() ) {
         if( identifierToLocation.containsKey( variable ) || staticObjToLocation.get( variable ).size() > 1 ) {
            Set<Location> staticObjLocationSet = staticObjToLocation.get( variable );
            Set<Location> identifierLocationSet = identifierToLocation.get( variable );
            reportViolation( ruleId, variable, staticObjLocationSet, Messages.REUSEDQUALGLOBVAR_STATIC_VAR, results );
            reportViolation( ruleId, variable, identifierLocationSet, Messages.REUSEDQUALGLOBVAR_IDENTIFIER, results );
         }
      }
   }

   /**
    * Adds one result per location, placed at the range's start line and start offset. The message
    * carries the bare name without its qualification, and a null or empty set adds nothing.
    */
   private static void reportViolation( String ruleId, FullName variable, Set<Location> locations,
                                        String message, Collection<IResult> results ) {
      if( locations != null && !locations.isEmpty() ) {
         for( Location location : locations ) {
            int iLocationColumn = location.getRange().getStartLineOffset();
            int iLocationLine = location.getRange().getStartLine();
            String sMessage = Messages.getFormatted( message, new Object[] { variable.name } );
            IResult v = new GlobalAnalysisViolation(
               sMessage, ruleId, iLocationLine, iLocationColumn, location.getInput());
            results.add(v);
         }
      }
   }

   /**
    * Auxiliary class used as a key (a map element identifier). It aggregates the name of
    * an identifier with its qualification.
    */
   private static class FullName {
      String name;
      String qualification;

      FullName( String name, String qualification ) {
         this.name = name;
         this.qualification = qualification;
      }

      /**
       * Hash and equality both use name and qualification, so keys with the same name but a
       * different qualification stay apart.
       */
      @Override
      public int hashCode() {
         return Objects.hash( name, qualification );
      }

      @Override
      public boolean equals( Object obj ) {
         if( !(obj instanceof FullName) ) {
            return false;
         }
         FullName typedefNameObj = (FullName)obj;
         // Keys built by handleCwcOutcome always have non-null, trimmed name and qualification, so
         // this compares those exact strings.
         return typedefNameObj.name.equals( name ) && typedefNameObj.qualification.equals( qualification );
      }
   }
}
