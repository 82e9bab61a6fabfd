package com.ellelia.xtest.flowanalysis.analyser.symbolic.forward;

import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.IAssignmentSimulator;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.NewValueAssignmentSimulator;
import com.ellelia.xtest.flowanalysis.cfg.expression.IExpression;

/**
 * Returns empty expression processor.
 */
public final class DummyDefinitionExpressionProcessor implements IRhsProcessor
{
  /**
   * @see IRhsProcessor#process(IExpression, ISimulationContext)
   */
  @Override
  public final IAssignmentSimulator process( IExpression expression, ISimulationContext context )
  {
    // Every call returns a new simulator built with null, so the assigned value carries no
    // information from the expression.
    return new NewValueAssignmentSimulator(null);
  }

  /**
   * Unique instance of <code>DummyDefinitionExpressionProcessor</code>.
   */
  public static final IRhsProcessor INSTANCE = new DummyDefinitionExpressionProcessor();

  /**
   * No instances of this class should be created.
   */
  private DummyDefinitionExpressionProcessor()
  {
  }
}
