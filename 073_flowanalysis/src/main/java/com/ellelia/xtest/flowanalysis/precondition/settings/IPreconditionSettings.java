/*
 * Declares what precondition analysis asks of a language-specific configuration: the input source,
 * how null is represented and how comparisons with it are created, which lines count as coverable,
 * how operators are presented, the dialect, whether to enter the code model, the non-null method
 * argument matcher and the null-comparison reduction flag.
 */
package com.ellelia.xtest.flowanalysis.precondition.settings;

import com.ellelia.xtest.flowanalysis.precondition.argument.base.Argument;
import com.ellelia.xtest.flowanalysis.precondition.argument.visitor.NonNullMethodArgumentMatcher;
import com.ellelia.xtest.flowanalysis.precondition.input.IPreconditionInputProvider;
import com.ellelia.xtest.flowanalysis.precondition.operator.IOperatorPresentationProvider;
import com.ellelia.xtest.flowanalysis.precondition.provider.IConditionsCreator;
import com.ellelia.xtest.flowanalysis.precondition.rule.PreconditionRuleState;
import com.ellelia.xtest.flowanalysis.precondition.rule.lines.ICoverableLinesStrategy;
import com.ellelia.xtest.language.api.ILanguageDialect;

public interface IPreconditionSettings {

  IPreconditionInputProvider getInputProvider();

  /**
   * Implementations may ignore the state, as the Ctest variant does.
   */
  IConditionsCreator getNullComparisonConditionCreator(PreconditionRuleState state);

  ICoverableLinesStrategy getCoverableLinesStrategy();

  IOperatorPresentationProvider getOperatorPresentationProvider();

  Argument getNullReferenceArgument();

  boolean shouldEnterToCodeModel();

  ILanguageDialect getLanguageDialect();

  /**
   * In BasePreconditionSettings this is created on first use and then cached.
   */
  NonNullMethodArgumentMatcher getNonNullMethodArgumentMatcher();

  boolean shouldUtaReduceNullComparison();

}
