package com.ellelia.xtest.flowanalysis.precondition.engine.rule.settings;

import com.ellelia.xtest.flowanalysis.precondition.argument.base.Argument;
import com.ellelia.xtest.flowanalysis.precondition.argument.visitor.NonNullMethodArgumentMatcher;
import com.ellelia.xtest.flowanalysis.precondition.condition.operator.IOperatorPresentationProvider;
import com.ellelia.xtest.flowanalysis.precondition.condition.provider.IConditionsCreator;
import com.ellelia.xtest.flowanalysis.precondition.engine.rule.PreconditionRuleState;
import com.ellelia.xtest.flowanalysis.precondition.engine.rule.lines.ICoverableLinesStrategy;
import com.ellelia.xtest.flowanalysis.precondition.io.input.IPreconditionInputProvider;
import com.ellelia.xtest.language.api.ILanguageDialect;

/**
 * Common settings for precondition engines.
 * 
 */
public interface IPreconditionSettings {

   /**
    * @return - locations and modifications cover 
    */
   IPreconditionInputProvider getInputProvider();
     
   /**
    * Null comparison conditions go through special handling. How they are created
    * depends on the context of analysis.
    * 
    * @param state - state of the rule - origin for conditions creation
    * @return - creator for null comparison conditions
    * 
    * @see PreconditionRuleState
    */
   IConditionsCreator getNullComparisonConditionCreator( PreconditionRuleState state );
      
   /**
    * @return - strategy selecting the lines that can be covered
    */
   ICoverableLinesStrategy getCoverableLinesStrategy();
   
   /**
    * In order to get uniform operators presentation for different languages we need a translator.
    * 
    * @return - translation between platform dependent operator names and their presentation strings
    * 
    * @see IOperatorPresentationProvider
    */
   IOperatorPresentationProvider getOperatorPresentationProvider();
   
   /**
    * Null reference has different representation depending on compilation platform. The returned argument represents
    * this value.
    * 
    * @return - special Argument field handling null reference
    * 
    * @see Argument
    */
   Argument getNullReferenceArgument();
   
   /**
    * @return - true when whole code model should be loaded into memory, otherwise only active block should be entered
    */
   boolean shouldEnterToCodeModel();
   
   /**
    * @return - compilation platform dependent data. Influence on interpreters for model based assumptions.
    */
   ILanguageDialect getLanguageDialect();
   
   /**
    * Methods declared as returning non null values are monitored by special argument matchers;
    * this method provides initialized instance of such matchers.
    * 
    * @return - initialized for given settings visitor for cooperation with conditions and external model
    */
   NonNullMethodArgumentMatcher getNonNullMethodArgumentMatcher();
   
   /**
    * 
    * @return - false if specific settings decided not to reduce null comparison conditions
    */
   boolean shouldUtaReduceNullComparison();
}
