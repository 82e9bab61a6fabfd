/*
 * Names the four operand positions of the set-style fact and leaves value replacement inert, since
 * both overridden hooks are empty and a replacement neither rewrites the left side nor reacts to a
 * changed fact.
 */
package com.ellelia.xtest.flowanalysis.analyser.symbolic.strings;

import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Modifications;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.NAryExpressionFact;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.NAryExpressionFactValueReplacer;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;

public class SetFactValueReplacer extends NAryExpressionFactValueReplacer {

  /**
   * SetMethodProcessor reads descriptor operands by these positions and builds its n-ary
   * expression in the same order.
   */
  public static final int DESTINATION = 0;
  public static final int SIZE_AFTER_SET = 1;
  public static final int MAXIMUM_SIZE = 2;
  public static final int ZERO_TERMINATED_VALUE = 3;
  

  public SetFactValueReplacer(Modifications replacements, NAryExpressionFact fact, ISimulationContext context) {
    super(replacements, fact, context);
  }

  @Override
  protected void replaceLeftHandSide(Value newValue) {
  }

  @Override
  protected void onFactChanged() {
  }
}
