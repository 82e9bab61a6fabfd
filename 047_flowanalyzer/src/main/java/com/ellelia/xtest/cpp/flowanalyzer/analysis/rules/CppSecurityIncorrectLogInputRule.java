package com.ellelia.xtest.cpp.flowanalyzer.analysis.rules;

import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.flowanalysis.checker.rule.AbstractSecurityIncorrectLogInputRule;
import com.ellelia.xtest.language.api.IModelType;
import com.ellelia.xtest.language.api.matchers.CppStringMatcher;
import com.ellelia.xtest.language.api.matchers.ITypeMatcher;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

/**
 * Rule detecting the usage of unstructured input in log messages
 */
public class CppSecurityIncorrectLogInputRule extends AbstractSecurityIncorrectLogInputRule {

   /**
    * Constructor
    *  
    * @param sAnalyzerId
    *           analyzer name
    * @param ruleDescription
    *           rule description
    */
   public CppSecurityIncorrectLogInputRule( String sAnalyzerId, IRuleDescription ruleDescription ) {
      super( sAnalyzerId, ruleDescription );
   }

   @Override
   protected AbstractSecurityIncorrectLogParams getRuleParams( ParameterizableMap params ) {
      return new CppSecurityIncorrectLogInputParams( params );
   }

   /**
    * Wrapper for parameterizable C++ input rule.
    */
   private static class CppSecurityIncorrectLogInputParams extends AbstractSecurityIncorrectLogParams {
      
      /**
       * Creates parameterizable C++ input rule's 
       * version object using parameterized Map.
       * 
       * @param params 
       *        the parameterized Map
       */
      public CppSecurityIncorrectLogInputParams( ParameterizableMap params ) {
         super( params );
      }

      /**
       * The raw cast is needed because CppStringMatcher.INSTANCE is not declared with the
       * IModelType type parameter.
       */
      @Override 
      public ITypeMatcher<IModelType> createStringTypeMatcher() {
         return (ITypeMatcher)CppStringMatcher.INSTANCE;
      }
   }
}
