/*
 * Flags external-linkage variables whose name is reused, with the base class supplying parsing and
 * reporting. A name is reported when it also appears among identifiers or has more than one
 * external-variable location. Its variable locations and any identifier locations are then
 * reported with separate messages.
 */
package com.ellelia.xtest.cpp.analyzer.global.rules;

import com.ellelia.xtest.cpp.analyzer.global.util.Location;
import com.ellelia.xtest.results.api.IResult;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Implementation of internal CWC rule GLOBAL-REUSEDEXTVAR<br/>
 */
public class REUSEDEXTVAR extends AbstractReusedVar {

   private static final String _JAVA_RULE_ID = "GLOBAL-REUSEDEXTVAR";


   @Override
   String getHardcodedJavaRuleId() { return _JAVA_RULE_ID; }

   @Override
   Pattern getVarPattern() { return _PATTERN_EXTERNAL_LINKAGE_VAR; }

   @Override
   List<Pattern> getExtraIdentifierPatterns() { return null; }

   @Override
   void calculateViolations( String ruleId, Map<String, Set<Location>> externalVarToLocation,
                             Map<String, Set<Location>> identifierToLocation,
                             Collection<IResult> results ) {
      for( String name : externalVarToLocation.keySet() ) {
         // A name seen as an external variable in two places but never as an identifier still
         // qualifies by the count; identifierLocationSet is then null and is passed on as it is.
         if(identifierToLocation.containsKey(name) || externalVarToLocation.get(name).size() > 1){
            Set<Location> staticObjLocationSet = externalVarToLocation.get(name);
            Set<Location> identifierLocationSet = identifierToLocation.get(name);
            reportViolation(ruleId, name, staticObjLocationSet, Messages.REUSEDEXTVAR_VAR, results);
            reportViolation(ruleId, name, identifierLocationSet, Messages.REUSEDEXTVAR_IDENTIFIER, results);
         }
      }
   }

   private static final Pattern _PATTERN_EXTERNAL_LINKAGE_VAR = Pattern.compile( "EXTERNAL_LINKAGE_VAR=(.*) QUALIFICATION=(.*)" );
}
