/*
 * Context for indexes whose value is unknown. The cause opens with the shared where-message and
 * names the index in quotes, then adds the unknown-value text and an optional possibly-text before
 * the interval. The cause variable is left out of interval text, tracked regions pass through
 * unchanged, and intervals use the infinite dumper.
 */
package com.ellelia.xtest.flowanalysis.rules.backward.array.presentation;

import com.ellelia.xtest.flowanalysis.rules.Messages;
import com.ellelia.xtest.flowanalysis.rules.backward.array.BoundsCheckingRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.util.IntervalDumper;

public class TaintedIndexDumpingContext extends ArrayOutOfBoundsDumpingContext {
  protected TaintedIndexDumpingContext() {}

  @Override
  public String dumpCauseVariable(String sVariable) {
    return ""; // no cause variable is involved
  }

  @Override
  public void dumpHeader(StringBuilder sb, String sVariable) {
    dumpIndexInHeader(sb, sVariable);
    sb.append(Messages.ARRAY_INDEX_OUT_OF_BOUNDS_RULE_MESSAGE_UNKNOWN_VALUE);
  }

  /**
   * Kept as its own hook so that a subclass can drop the quoted index; for index i this appends
   * "i" followed by a space.
   */
  protected void dumpIndexInHeader(StringBuilder sb, String sVariable) {
    sb.append("\"");
    sb.append(sVariable);
    sb.append("\"");
    sb.append(' ');    
  }

  @Override
  public String dumpTrackedRegions(BoundsCheckingRuleEnforcer.BoundsCheckingRuleState state, String trackedRegions) {
    // tracked regions are returned unchanged
    return trackedRegions;
  }
  
  @Override
  public void dumpCauseInterval(StringBuilder sb, String sCauseInterval) {
    // The possibly-text is added only when an interval follows it, so an empty interval leaves
    // just the header.
    if (sCauseInterval.length() > 0) {
      sb.append(Messages.ARRAY_INDEX_OUT_OF_BOUNDS_RULE_MESSAGE_POSSIBLY);
    }
    super.dumpCauseInterval(sb, sCauseInterval);
  }

  @Override
  public IntervalDumper getErrorMessageIntervalDumper() {
    return IntervalDumper.INFINITE_INTERVAL_DUMPER;
  }

  public final static MessageDumpingContext INSTANCE = new TaintedIndexDumpingContext();
}
