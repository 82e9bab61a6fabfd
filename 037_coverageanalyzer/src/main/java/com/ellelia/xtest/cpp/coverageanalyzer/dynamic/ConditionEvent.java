/*
 * A function member event that also carries one boolean outcome, which getValue returns and the
 * debug listing adds under the key "value".
 */
package com.ellelia.xtest.cpp.coverageanalyzer.dynamic;

import java.util.Properties;

public class ConditionEvent extends FunctionMemberEvent {
  /**
   * Set once in the constructor and never changed.
   */
  private final boolean _value;

  public ConditionEvent(int ID, int pid, int staticDataFileId, int functionCallId, int functionDefId,
      boolean value) {
    super(ID, pid, staticDataFileId, functionCallId, functionDefId);
    _value = value;
  }

  public boolean getValue() {
    return _value;
  }

  @Override
  protected void debugGetFields(Properties props) {
    super.debugGetFields(props);
    props.setProperty("value", String.valueOf(_value));
  }
}
