/*
 * Function-member event that also records the outcome a decision took, shown under the VALUE key
 * in debug dumps.
 */
package com.ellelia.xtest.cpp.coverage.clog;

import com.ellelia.xtest.cpp.coverage.ICoverageConsts;

import java.util.Properties;

/**
 * Represents a decision being made.
 */
public class DecisionEvent extends FunctionMemberEvent {
   
  /**
   * Primitive boolean, so a decision event always holds true or false; unlike MCDCDynamicData, it
   * cannot record an unknown outcome.
   */
  private final boolean _value;
  
  public DecisionEvent(final int ID, int pid, final int staticDataFileId, int functionCallId, int functionDefId, final boolean value) {
    super(ID, pid, staticDataFileId, functionCallId, functionDefId);
    _value = value;
  }

  /**
   * Returns the decision value.
   * 
   * @return the decision value
   */
  public boolean getValue() {
    return _value;
  }
  
  @Override
  protected void debugGetFields(final Properties props) {
    super.debugGetFields(props);
    props.setProperty(ICoverageConsts.VALUE_UPPER_CASE, String.valueOf(_value));
  }
}
