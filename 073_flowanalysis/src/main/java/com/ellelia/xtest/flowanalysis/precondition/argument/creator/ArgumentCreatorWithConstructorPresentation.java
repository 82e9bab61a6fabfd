/*
 * Specializes the argument creator for allocation expressions, which it turns into arguments with
 * one constructor presentation fixed when the creator is built. Only that allocation case is
 * overridden here.
 */
package com.ellelia.xtest.flowanalysis.precondition.argument.creator;

import com.ellelia.xtest.flowanalysis.cfg.expression.operator.type.AllocationExpression;
import com.ellelia.xtest.flowanalysis.precondition.ConditionCreatorDataPack;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.Argument;
import com.ellelia.xtest.flowanalysis.precondition.settings.IPreconditionSettings;

/*
 * Argument creator that presents allocation expressions with a fixed constructor presentation.
 */
public class ArgumentCreatorWithConstructorPresentation extends ArgumentCreator {
  /**
   * Set once in the constructor and handed unchanged to each allocation argument this creator
   * builds.
   */
  private String _sConstructorPresentation;

  public ArgumentCreatorWithConstructorPresentation(ConditionCreatorDataPack creatorDataPack, IPreconditionSettings settings,
      String sConstructorPresentation) {
    super(creatorDataPack, settings);
    _sConstructorPresentation = sConstructorPresentation;
  }

  @Override
  protected Argument createArgument(AllocationExpression allocationExpression) {
    // Delegates to the base helper, supplying the stored text instead of deriving a presentation
    // from the expression.
    return createAllocationExpressionArgument(allocationExpression, _sConstructorPresentation);
  }
}
