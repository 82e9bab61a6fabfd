/*
 * Configures precondition analysis for the Ctest variant. Null is modelled as an integer constant
 * zero argument, and coverable lines follow the C++ strategy. Operators use the Ctest
 * presentation, and entering the code model is switched off. The language dialect is kept as
 * given, and the base class wraps the FalseMethodMatcher singleton in its cached non-null argument
 * matcher. Every getter apart from the dialect getter builds a new object on each call, so callers
 * that need one instance should keep the result.
 */
package com.ellelia.xtest.flowanalysis.precondition.settings;

import com.ellelia.xtest.flowanalysis.precondition.argument.base.Argument;
import com.ellelia.xtest.flowanalysis.precondition.argument.utils.UArgumentCreator;
import com.ellelia.xtest.flowanalysis.precondition.input.IPreconditionInputProvider;
import com.ellelia.xtest.flowanalysis.precondition.operator.CtestOperatorPresentationProvider;
import com.ellelia.xtest.flowanalysis.precondition.operator.IOperatorPresentationProvider;
import com.ellelia.xtest.flowanalysis.precondition.provider.IConditionsCreator;
import com.ellelia.xtest.flowanalysis.precondition.provider.npe.CtestNullComparisonConditionCreator;
import com.ellelia.xtest.flowanalysis.precondition.rule.PreconditionRuleState;
import com.ellelia.xtest.flowanalysis.precondition.rule.lines.CppCoverableLinesStrategy;
import com.ellelia.xtest.flowanalysis.precondition.rule.lines.ICoverableLinesStrategy;
import com.ellelia.xtest.language.api.ILanguageDialect;
import com.ellelia.xtest.language.api.matchers.AbstractMethodMatcher;
import com.ellelia.xtest.language.api.matchers.FalseMethodMatcher;

public class CtestPreconditionSettings extends BasePreconditionSettings {

  private ILanguageDialect _languageDialect;

  public CtestPreconditionSettings(IPreconditionInputProvider inputProvider, ILanguageDialect dialect) {
    super(inputProvider);
    _languageDialect = dialect;
  }

  @Override
  public IConditionsCreator getNullComparisonConditionCreator(PreconditionRuleState state) {
    // The rule state is not used here, unlike the default variant. The creator gets a freshly
    // built zero constant as its null argument and this object as its settings.
    return new CtestNullComparisonConditionCreator(getNullReferenceArgument(), this);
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
    // A new argument is created on every call and built with this settings object, so two calls
    // give separate objects rather than a shared singleton.
    return UArgumentCreator.createZeroIntConstArgument(this);
  }

  @Override
  public ILanguageDialect getLanguageDialect() {
    return _languageDialect;
  }

  @Override
  public boolean shouldEnterToCodeModel() {
    // Returning false tells callers that this variant does not enter the code model.
    return false;
  }

  @Override
  protected AbstractMethodMatcher cereateNonNullMethodMatcher() {
    // The shared singleton is returned, so every Ctest settings instance wraps the same method
    // matcher.
    return FalseMethodMatcher.INSTANCE;
  }

}
