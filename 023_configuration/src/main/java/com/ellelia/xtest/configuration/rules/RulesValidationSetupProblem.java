/*
 * Setup problem of type RulesValidation that carries a list of validation error messages, with a
 * headline message chosen by validation category or a general one.
 */
package com.ellelia.xtest.configuration.rules;

import com.ellelia.xtest.common.problems.AbstractSetupProblem;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class RulesValidationSetupProblem extends AbstractSetupProblem {

   /**
    * Each category carries the message passed to AbstractSetupProblem as the problem's headline.
    */
   public enum ValidationType {
      RULES( Messages.VALIDATION_PROBLEMS_WITH_RULES ),
      CATEGORIES( Messages.VALIDATION_PROBLEMS_WITH_CATEGORIES ),
      MAPPINGS( Messages.VALIDATION_PROBLEMS_WITH_MAPPINGS ),
      DEPRECATIONS( Messages.VALIDATION_PROBLEMS_WITH_DEPRECATIONS ),
      EQUIVALENTS( Messages.VALIDATION_PROBLEMS_WITH_EQUIVALENTS ),
      GENERAL( Messages.GENERAL_VALIDATION_PROBLEMS );

      private String message;

      ValidationType( String message ) {
         this.message = message;
      }
   }

   /**
    * Filled once from the given set, in that set's iteration order.
    */
   private List<String> validationErrors = new ArrayList<String>();
   private final static String PROBLEM_TYPE = "RulesValidation";

   public RulesValidationSetupProblem( Set<String> errorMessages ) {
      super( PROBLEM_TYPE, Messages.GENERAL_VALIDATION_PROBLEMS, 1 );
      validationErrors.addAll( errorMessages );
   }

   public RulesValidationSetupProblem( Set<String> errorMessages, ValidationType validationType ) {
      super( PROBLEM_TYPE, validationType.message, 1 );
      validationErrors.addAll( errorMessages );
   }

   /**
    * Returns a fresh array, so changes to it do not affect the stored list.
    */
   public String[] getErrors() {
      return validationErrors.toArray( new String[validationErrors.size()] );
   }
}
