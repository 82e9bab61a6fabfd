/*
 * Flags external-linkage function names that are reused, relying on the base class to collect
 * locations and to report. For each external function key it looks up three things: other
 * locations under the same key, identifiers with the same name and no mangled form, and static
 * functions with the same name whose mangled form has its declaration/definition suffix removed.
 * It then reports the external function together with whichever of these collide.
 */
package com.ellelia.xtest.cpp.analyzer.global.rules;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.cpp.analyzer.global.util.Location;
import com.ellelia.xtest.results.api.IResult;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

public class REUSEDEXTFUN extends AbstractReusedFun {

   private static final String _JAVA_RULE_ID = "GLOBAL-REUSEDEXTFUN";

   @Override
   String getHardcodedJavaRuleId() {
      return _JAVA_RULE_ID;
   }

   @Override
   boolean skipDefDeclMangledSuffixInExternalFunctions() {
      return false;
   }

   @Override
   boolean skipDefDeclMangledSuffixInStaticFunctions() {
      return true;
   }

   @Override
   void calculateViolations( Iterable<ITestableInput> scope, String ruleId,
                             Map<FullName, Set<Location>> externalLinkageFunToLocation,
                             Map<FullName, Set<Location>> staticFunToLocation,
                             Map<FullName, Set<Location>> identifierToLocation,
                             Collection<IResult> results ) {
      for( FullName fullName : externalLinkageFunToLocation.keySet() ) {

         Set<Location> similarExternalLinkageFunctions = externalLinkageFunToLocation.get( fullName );

         FullName similarIdentifierFullName = new FullName( fullName._name, null );
         Set<Location> similarIdentifiers = identifierToLocation.get( similarIdentifierFullName );

         FullName similarStaticFunctionFullName = new FullName( fullName._name,
                                                                getMangledWithoutDeclDefSuffix( fullName._mangled ) );
         Set<Location> similarStaticFunctions = staticFunToLocation.get( similarStaticFunctionFullName );

         // Several locations under one key are reported only when the key's mangled form does not
         // end in @decl; a key with no mangled form counts as not being a declaration.
         if( similarExternalLinkageFunctions != null && similarExternalLinkageFunctions.size() > 1 &&
             (fullName._mangled == null || !fullName._mangled.endsWith( "@decl" )) ) {
            reportViolation( ruleId, fullName, similarExternalLinkageFunctions, Messages.REUSEDEXTFUN_FUN, results );
         }

         // Any matching identifier also reports the external function's own locations, and the
         // identifier locations get the identifier message.
         if( similarIdentifiers != null && similarIdentifiers.size() > 0 ) {
            reportViolation( ruleId, fullName, similarExternalLinkageFunctions, Messages.REUSEDEXTFUN_FUN, results );
            reportViolation( ruleId, fullName, similarIdentifiers, Messages.REUSEDEXTFUN_IDENTIFIER, results );
         }

         // Colliding static functions are handled like identifiers, reported with the identifier
         // message next to the external function's locations.
         if( similarStaticFunctions != null && similarStaticFunctions.size() > 0 ) {
            reportViolation( ruleId, fullName, similarExternalLinkageFunctions, Messages.REUSEDEXTFUN_FUN, results );
            reportViolation( ruleId, fullName, similarStaticFunctions, Messages.REUSEDEXTFUN_IDENTIFIER, results );
         }
      }
   }
}
