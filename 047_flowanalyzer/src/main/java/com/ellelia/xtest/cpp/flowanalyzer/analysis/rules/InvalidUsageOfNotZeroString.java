/*
 * Rule that tracks values through ImportantValuesRule to find invalid uses of strings that are not
 * zero-terminated. getEnforcer builds the enforcer from the bd-pb-overfnzt.xml model together with
 * the rule parameters. An anonymous subclass of the enforcer returns this rule as its descriptor
 * and supplies this class's reason strings. The other overrides supply the rule's messages, and
 * violation validation is switched on.
 */
package com.ellelia.xtest.cpp.flowanalyzer.analysis.rules;

import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.flowanalysis.checker.rule.ImportantValuesRule;
import com.ellelia.xtest.flowanalysis.lang.cpp.rules.InvalidUsageNZTStringRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.IRuleDescriptor;
import com.ellelia.xtest.flowanalysis.rules.IRuleEnforcer;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

public class InvalidUsageOfNotZeroString
   extends ImportantValuesRule
{

   public InvalidUsageOfNotZeroString( String analyzerId, IRuleDescription description )
   {
      // The same value message is passed for both of the superclass's message arguments.
      super( analyzerId, description, Messages.INVALID_USAGE_OF_NZTS_RULE_VALUE,
             Messages.INVALID_USAGE_OF_NZTS_RULE_VALUE );
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public IRuleEnforcer getEnforcer( ParameterizableMap params )
   {
      // A new enforcer and a new model stream are created on each call, and both are configured
      // with the parameters passed in.
      return new InvalidUsageNZTStringRuleEnforcer(
         CppCSFARuleStrategy.getModelStream( "bd-pb-overfnzt.xml" ), params ) {

         @Override
         public IRuleDescriptor getDescriptor()
         {
            // Returns the enclosing rule instance, so the enforcer reports this rule's messages
            // and settings.
            return InvalidUsageOfNotZeroString.this;
         }

         @Override
         protected String[] getReasonsStrings()
         {
            return _REASONS_STRINGS;
         }
      };
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public String getDefaultPointMessage()
   {
      return Messages.INVALID_USAGE_OF_NZTS_RULE_USAGE;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public String getDefaultCauseMessage()
   {
      return Messages.INVALID_USAGE_OF_NZTS_RULE_SOURCE;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public String getTrackedVariablesMessage()
   {
      return Messages.INVALID_USAGE_OF_NZTS_RULE_VALUE;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public String[] getErrorMessagePatterns()
   {
      // This single pattern is the message text used to match this rule's violations.
      return new String[] { Messages.INVALID_USAGE_OF_NZTS_RULE_MESSAGE };
   }
   
   /**
    *{@inheritDoc}
    */
   @Override
   public boolean usesViolationValidation()
   {
      // Unlike the handler-based rules, violations of this rule go through violation validation.
      return true;
   }

   /**
    * The enforcer receives this array through getReasonsStrings. Entry 0 has no text, entry 1 is
    * the concatenation reason and entry 2 is the uninitialized reason.
    */
   private static final String[] _REASONS_STRINGS = {
      "",
      Messages.INVALID_USAGE_OF_NZTS_RULE_REASON_CONCAT,
      Messages.INVALID_USAGE_OF_NZTS_RULE_REASON_UNINITIALIZED };
}
