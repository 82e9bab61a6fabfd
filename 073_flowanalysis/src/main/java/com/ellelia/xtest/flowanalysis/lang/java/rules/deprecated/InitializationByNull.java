/*
 * Matches a tracked value that may be null. It records that value with the shared set-state
 * controller, so a match both returns true and marks the value. An optional fragment message is
 * carried along for callers.
 */
package com.ellelia.xtest.flowanalysis.lang.java.rules.deprecated;

import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;

public final class InitializationByNull extends InitializationRuleFragment {
  private String _sFragmentMessage;

  public InitializationByNull(String sDescription, SetStateController setStateController) {
    super(sDescription, setStateController);
    // With this constructor there is no fragment message, so getFragmentMessage returns null.
    _sFragmentMessage = null;
  }

  public InitializationByNull(
    String sDescription,
    String sFragmentMessage,
    SetStateController setStateController) {
    super(sDescription, setStateController);
    _sFragmentMessage = sFragmentMessage;
  }

  @Override
  public boolean match(Object object, FlowPath path) {
    if (!(object instanceof Tracked)) {
      return false;
    }
    Tracked tracked = (Tracked)object;
    Object trackedValue = tracked.getValue();
    if (trackedValue instanceof Value && ((Value)trackedValue).mayRepresentNull()) {
      // The value itself is recorded, not its Tracked wrapper.
      _setStateController.addMatchedObject(trackedValue);
      return true;
    }
    return false;
  }

  @Override
  public String getFragmentMessage() {
    return _sFragmentMessage;
  }

}
