/*
 * Base for events inside a function, adding static data file, function call and function
 * definition ids to the base id and process id.
 */
package com.ellelia.xtest.cpp.coverageanalyzer.dynamic;

import java.util.Properties;

public class FunctionMemberEvent extends Event {
  private final int _staticDataFileId;
  private final int _functionCallId;
  private final int _functionDefId;

  /**
   * Package-private constructor; LogReader passes 0 as the call id for statement, branch and call
   * events.
   */
  FunctionMemberEvent(int ID, int pid, int staticDataFileId, int functionCallId, int functionDefId) {
    super(ID, pid);
    _staticDataFileId = staticDataFileId;
    _functionCallId = functionCallId;
    _functionDefId = functionDefId;
  }

  public int getStaticDataFileId() {
    return _staticDataFileId;
  }

  public int getFunctionCallId() {
    return _functionCallId;
  }

  public int getFunctionDefId() {
    return _functionDefId;
  }

  @Override
  protected void debugGetFields(Properties props) {
    super.debugGetFields(props);
    props.setProperty("functionCallId", String.valueOf(_functionCallId));
    props.setProperty("functionDefId", String.valueOf(_functionDefId));
  }
}
