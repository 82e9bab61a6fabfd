/*
 * Configures precondition analysis for the default variant. Null is the NullReferenceArgument
 * singleton, and the null-comparison creator also receives the current rule state. Coverable lines
 * and operator presentation use the default strategies, and entering the code model is switched
 * on. The non-null method matcher comes from the XML models for the RETURN_NON_NULL aspect, read
 * through a model interpreter. Because the base class caches the matcher, that model loading
 * normally runs once for each settings instance.
 */
package com.ellelia.xtest.flowanalysis.precondition.settings;

import com.ellelia.xtest.flowanalysis.precondition.argument.NullReferenceArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.Argument;
import com.ellelia.xtest.flowanalysis.precondition.input.IPreconditionInputProvider;
import com.ellelia.xtest.flowanalysis.precondition.operator.DefaultOperatorPresentationProvider;
import com.ellelia.xtest.flowanalysis.precondition.operator.IOperatorPresentationProvider;
import com.ellelia.xtest.flowanalysis.precondition.provider.IConditionsCreator;
import com.ellelia.xtest.flowanalysis.precondition.provider.npe.DefaultNullComparisonConditionCreator;
import com.ellelia.xtest.flowanalysis.precondition.rule.PreconditionRuleState;
import com.ellelia.xtest.flowanalysis.precondition.rule.lines.DefaultCoverableLinesStrategy;
import com.ellelia.xtest.flowanalysis.precondition.rule.lines.ICoverableLinesStrategy;
import com.ellelia.xtest.language.api.ILanguageDialect;
import com.ellelia.xtest.language.api.matchers.AbstractMethodMatcher;
import com.ellelia.xtest.language.api.models.IModelersBuilder;
import com.ellelia.xtest.language.api.models.ModelAspectId;
import com.ellelia.xtest.language.api.models.UModels;
import com.ellelia.xtest.language.api.models.interpreters.IModelInterpreter;
import com.ellelia.xtest.language.api.models.interpreters.UModelInterpreter;

public class DefaultPreconditionSettings extends BasePreconditionSettings {

  private ILanguageDialect _dialect;

  public DefaultPreconditionSettings(IPreconditionInputProvider inputProvider, ILanguageDialect dialect) {
    super(inputProvider);
    _dialect = dialect;
  }

  @Override
  public IConditionsCreator getNullComparisonConditionCreator(PreconditionRuleState state) {
    // Unlike the Ctest variant, the rule state is passed on to the creator, and a new creator is
    // built on each call.
    return new DefaultNullComparisonConditionCreator(getNullReferenceArgument(), this, state);
  }

  @Override
  public ICoverableLinesStrategy getCoverableLinesStrategy() {
    return new DefaultCoverableLinesStrategy();
  }

  @Override
  public IOperatorPresentationProvider getOperatorPresentationProvider() {
    return new DefaultOperatorPresentationProvider();
  }

  @Override
  public Argument getNullReferenceArgument() {
    // The same singleton is returned on every call, whichever settings instance asks.
    return NullReferenceArgument.INSTANCE;
  }

  @Override
  public boolean shouldEnterToCodeModel() {
    // Returning true tells callers that this variant enters the code model.
    return true;
  }

  @Override
  public ILanguageDialect getLanguageDialect() {
    return _dialect;
  }

  @Override
  protected AbstractMethodMatcher cereateNonNullMethodMatcher() {
    // One aspect id is used for three steps: choosing the interpreter, loading the XML models and
    // fetching the modeler, so the three always refer to the same aspect.
    final ModelAspectId aspect = ModelAspectId.RETURN_NON_NULL;
    // Only the first interpreter is used, and the returned array must hold at least one element,
    // or the indexing throws.
    IModelInterpreter interpreter = UModelInterpreter.getModelInterpreters(new ModelAspectId[] { aspect })[0];
    IModelersBuilder builder = UModels.buildModel(UModels.getXmlModels(aspect), interpreter);
    // The modeler built for the aspect is returned as the method matcher that the base class
    // wraps.
    return builder.getModeler(aspect);
  }

}
