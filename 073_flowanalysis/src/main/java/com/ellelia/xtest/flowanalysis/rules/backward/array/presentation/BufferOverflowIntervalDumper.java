/*
 * Interval dumper for buffer overflow messages: it supplies the assignment operator where the base
 * dumper asks for an equals operator, and it renders index variable names as empty text; one
 * shared instance is exposed.
 */
package com.ellelia.xtest.flowanalysis.rules.backward.array.presentation;

import com.ellelia.xtest.flowanalysis.cfg.expression.operator.Operator;
import com.ellelia.xtest.flowanalysis.rules.util.IntervalDumper;

public class BufferOverflowIntervalDumper extends IntervalDumper {
  protected BufferOverflowIntervalDumper() {}

  @Override
  protected Operator getEqualsOperator() {
    return Operator.ASSIGN;
  }

  @Override
  public String dumpIndexVariable(String sVariable) {
    return "";
  }

  public final static IntervalDumper DUMPER = new BufferOverflowIntervalDumper();
}
