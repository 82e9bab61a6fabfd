/*
 * Variant of the unknown-index context for tainted sizes: the cause has no opening message and no
 * quoted index, leaving only the unknown-value text, the optional possibly-text and the interval.
 */
package com.ellelia.xtest.flowanalysis.rules.backward.array.presentation;

public final class TaintedSizeDumpingContext extends TaintedIndexDumpingContext {
  private TaintedSizeDumpingContext() {}

  @Override
  public String getInitialCauseMessage() {
    return ""; // nothing requires initial message
  }

  @Override
  protected void dumpIndexInHeader(StringBuilder sb, String variable) {
    // empty on purpose
  }

  public static final MessageDumpingContext DUMPER = new TaintedSizeDumpingContext();
}
