/*
 * Abstract context for array index out-of-bounds messages: the cause text opens with the shared
 * where-message, and a constant index adds no cause text.
 */
package com.ellelia.xtest.flowanalysis.rules.backward.array.presentation;

import com.ellelia.xtest.flowanalysis.rules.Messages;

abstract class ArrayOutOfBoundsDumpingContext extends MessageDumpingContext {
  @Override
  public String getInitialCauseMessage() {
    return Messages.ARRAY_INDEX_OUT_OF_BOUNDS_RULE_MESSAGE_WHERE;
  }

  @Override
  public String dumpConstantIndex(String sIndex) {
    return ""; // just do nothing
  }
}
