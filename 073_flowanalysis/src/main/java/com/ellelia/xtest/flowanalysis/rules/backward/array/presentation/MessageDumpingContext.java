/*
 * Default message-building hooks for array bounds violations, which subclasses override per
 * violation kind. dumpCause assembles the cause text in a fixed order: initial message, then
 * header, then cause interval, so a subclass can change one step without touching the others. By
 * default there is no initial message or header, and cause variables and constant indexes pass
 * through unchanged.
 */
package com.ellelia.xtest.flowanalysis.rules.backward.array.presentation;

import com.ellelia.xtest.flowanalysis.rules.backward.array.BoundsCheckingRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.util.IntervalDumper;

public class MessageDumpingContext {
  public String getInitialCauseMessage() {
    return ""; // empty by default
  }
  
  public void dumpHeader(StringBuilder sb, String sIndex) {
    // nothing is dumped by default
  }

  public String dumpCauseVariable(String sCauseVariable) {
    return sCauseVariable; // by default derived message contains cause variable
  }

  public String dumpConstantIndex(String sIndex) {
    return sIndex;
  }

  public void dumpCauseInterval(StringBuilder sb, String sCauseInterval) {
    sb.append(sCauseInterval);
  }
  
  public String dumpCause(String sVariable, String sCauseInterval) {
    StringBuilder sb = new StringBuilder(getInitialCauseMessage());
    dumpHeader(sb, sVariable);
    dumpCauseInterval(sb, sCauseInterval);
    return sb.toString();
  }

  /**
   * When tracked regions are given, they are written as the index's possible interval with the
   * infinite dumper. Otherwise a constant index is shown as its expression, and null means there
   * is nothing to report.
   */
  public String dumpTrackedRegions(BoundsCheckingRuleEnforcer.BoundsCheckingRuleState state, String sTrackedRegions) {
    if (sTrackedRegions != null) {
      return UOverflowMessageDumper.dumpIndexInterval(state, sTrackedRegions, IntervalDumper.INFINITE_INTERVAL_DUMPER);
    }
    if (state.isConstantIndex()) {
      return UOverflowMessageDumper.dumpExpression(state, state.getIndexExpression());
    }
    return null;
  }

  public IntervalDumper getErrorMessageIntervalDumper() {
    return IntervalDumper.FINITE_INTERVAL_DUMPER;
  }
}
