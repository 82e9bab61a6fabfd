/*
 * Configures precondition analysis for C/C++ code. Null is modelled as the integer constant zero,
 * and only the active block is entered rather than the whole code model. The non-null method
 * matcher is the shared FalseMethodMatcher instance, which the base class wraps lazily. Each
 * strategy and provider getter builds a new object on every call.
 */
package com.ellelia.xtest.flowanalysis.precondition.engine.rule.settings;

import com.ellelia.xtest.flowanalysis.precondition.argument.base.Argument;
import com.ellelia.xtest.flowanalysis.precondition.argument.utils.UArgumentCreator;
import com.ellelia.xtest.flowanalysis.precondition.condition.operator.CtestOperatorPresentationProvider;
import com.ellelia.xtest.flowanalysis.precondition.condition.operator.IOperatorPresentationProvider;
import com.ellelia.xtest.flowanalysis.precondition.condition.provider.IConditionsCreator;
import com.ellelia.xtest.flowanalysis.precondition.condition.provider.npe.CtestNullComparisonConditionCreator;
import com.ellelia.xtest.flowanalysis.precondition.engine.rule.PreconditionRuleState;
import com.ellelia.xtest.flowanalysis.precondition.engine.rule.lines.CppCoverableLinesStrategy;
import com.ellelia.xtest.flowanalysis.precondition.engine.rule.lines.ICoverableLinesStrategy;
import com.ellelia.xtest.flowanalysis.precondition.io.input.IPreconditionInputProvider;
import com.ellelia.xtest.language.api.ILanguageDialect;
import com.ellelia.xtest.language.api.matchers.AbstractMethodMatcher;
import com.ellelia.xtest.language.api.matchers.FalseMethodMatcher;

/**
 * CtestPreconditionSettings provides parameters for precondition analysis
 * using C/C++ specific strategies.
 * 
 */
@SuppressWarnings("javadoc")
public class CtestPreconditionSettings extends BasePreconditionSettings {

   /**
    * ILanguageDialect - context specified for different type of code
    */
   private ILanguageDialect _languageDialect;

   public CtestPreconditionSettings(
      IPreconditionInputProvider inputProvider, ILanguageDialect languageDialect) {
      super(inputProvider);
      _languageDialect = languageDialect;
   }

   @Override
   public IConditionsCreator getNullComparisonConditionCreator(PreconditionRuleState state) {
      // The rule state is not passed to this creator, unlike the default settings; the creator
      // receives the zero-constant null argument and these settings.
      return new CtestNullComparisonConditionCreator( getNullReferenceArgument(), this );
   }

   @Override
   public ICoverableLinesStrategy getCoverableLinesStrategy() {
      return new CppCoverableLinesStrategy();
   }

   @Override
   public IOperatorPresentationProvider getOperatorPresentationProvider() {
      return new CtestOperatorPresentationProvider();
   }

   @Override
   public Argument getNullReferenceArgument() {
      // A new zero int constant argument is created on each call, because C/C++ compares pointers
      // against 0 rather than a null literal.
      return UArgumentCreator.createZeroIntConstArgument( this );
   }

   @Override
   public ILanguageDialect getLanguageDialect() {
      return _languageDialect;
   }

   @Override
   public boolean shouldEnterToCodeModel() {
      // Returns false, so only the active block is entered instead of loading the whole code
      // model.
      return false;
   }

   @Override
   protected AbstractMethodMatcher cereateNonNullMethodMatcher() {
      // The base class wraps this shared instance in its NonNullMethodArgumentMatcher the first
      // time that matcher is requested.
      return FalseMethodMatcher.INSTANCE;
   }
}
