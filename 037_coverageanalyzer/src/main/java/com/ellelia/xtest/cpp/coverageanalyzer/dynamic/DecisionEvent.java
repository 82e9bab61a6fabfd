/*
 * A function member event with one boolean outcome; the debug listing adds it under "value" after
 * the inherited fields.
 */
package com.ellelia.xtest.cpp.coverageanalyzer.dynamic;

import java.util.Properties;

public class DecisionEvent extends FunctionMemberEvent {
  private final boolean _value;

  public DecisionEvent(int ID, int pid, int staticDataFileId, int functionCallId, int functionDefId,
      boolean value) {
    super(ID, pid, staticDataFileId, functionCallId, functionDefId);
    // Final, so the outcome is fixed once the event is built.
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
