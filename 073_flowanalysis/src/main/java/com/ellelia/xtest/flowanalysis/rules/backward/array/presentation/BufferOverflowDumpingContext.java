/*
 * Context for buffer overflow messages: a constant index is shown as "= " followed by the index,
 * and error intervals are written by the buffer overflow interval dumper, shared through one
 * instance.
 */
package com.ellelia.xtest.flowanalysis.rules.backward.array.presentation;

import com.ellelia.xtest.flowanalysis.rules.util.IntervalDumper;

public class BufferOverflowDumpingContext extends MessageDumpingContext {
  protected BufferOverflowDumpingContext() {}

  @Override
  public String dumpConstantIndex(String sIndex) {
    return "= " + sIndex;
  }

  @Override
  public IntervalDumper getErrorMessageIntervalDumper() {
    return BufferOverflowIntervalDumper.DUMPER;
  }

  public final static MessageDumpingContext INSTANCE = new BufferOverflowDumpingContext();
}
