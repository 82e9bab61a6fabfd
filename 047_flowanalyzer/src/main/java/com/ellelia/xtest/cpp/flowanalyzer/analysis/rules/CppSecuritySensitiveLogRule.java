/*
 * Adapts the shared sensitive-data logging rule to C++. getRuleParams supplies parameters whose
 * string type matcher is CppStringMatcher, and getErrorMessagePatterns returns a single
 * C++-specific message pattern.
 */
package com.ellelia.xtest.cpp.flowanalyzer.analysis.rules;

import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.flowanalysis.checker.rule.AbstractSecuritySensitiveLogRule;
import com.ellelia.xtest.language.api.IModelType;
import com.ellelia.xtest.language.api.matchers.CppStringMatcher;
import com.ellelia.xtest.language.api.matchers.ITypeMatcher;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

public class CppSecuritySensitiveLogRule extends AbstractSecuritySensitiveLogRule {

   public CppSecuritySensitiveLogRule( String sAnalyzerId, IRuleDescription ruleDesc ) {
      super( sAnalyzerId, ruleDesc );
   }

   @Override
   protected AbstractSecuritySensitiveLogParams getRuleParams( ParameterizableMap params ) {
      return new CppSecuritySensitiveLogParams( params );
   }

   @Override
   public String[] getErrorMessagePatterns() {
      // Builds a one-element array, so index 0 is the only pattern available.
      return new String[] { com.ellelia.xtest.flowanalysis.rules.Messages.SECURITY_SENSLOG_MESSAGE_CPP };
   }

   private static class CppSecuritySensitiveLogParams extends AbstractSecuritySensitiveLogParams {
      public CppSecuritySensitiveLogParams( ParameterizableMap params ) {
         super( params );
      }

      @Override
      public ITypeMatcher<IModelType> createStringTypeMatcher() {
         // Returns the shared CppStringMatcher instance through a raw cast to fit the generic
         // return type.
         return (ITypeMatcher)CppStringMatcher.INSTANCE;
      }
   }
}
