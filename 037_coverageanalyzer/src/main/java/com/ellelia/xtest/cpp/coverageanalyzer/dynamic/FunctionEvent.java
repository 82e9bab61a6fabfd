/*
 * Event for a function entry, with the function call id stored as the base event id next to the
 * static data file and definition ids.
 */
package com.ellelia.xtest.cpp.coverageanalyzer.dynamic;

import java.util.Properties;

public class FunctionEvent extends Event {
  private final int _staticDataFileId;
  private final int _funcDefId;

  public FunctionEvent(int functionCallId, int pid, int staticDataFileId, int functionDefId) {
    super(functionCallId, pid);
    _staticDataFileId = staticDataFileId;
    _funcDefId = functionDefId;
  }

  public int getStaticDataFileId() {
    return _staticDataFileId;
  }

  public int getFuncDefId() {
    return _funcDefId;
  }

  @Override
  protected void debugGetFields(Properties props) {
    super.debugGetFields(props);
    // The debug listing shows funcDefId but not the static data file id.
    props.setProperty("funcDefId", String.valueOf(_funcDefId));
  }
}
