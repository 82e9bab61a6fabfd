/*
 * Matches a Tracked object whose value is the this reference, and records that value with the
 * set-state controller.
 */
package com.ellelia.xtest.flowanalysis.lang.java.rules.deprecated;

import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.simple.ThisReference;

public class ThisReferenceInitializer extends InitializationRuleFragment {

  public ThisReferenceInitializer(String sDescription, SetStateController setStateController) {
    super(sDescription, setStateController);
  }

  @Override
  public boolean match(Object object, FlowPath path) {
    // The raw object is tested, not an unwrapped element, so only Tracked inputs can match.
    if (!(object instanceof Tracked)) {
      return false;
    }
    Tracked tracked = (Tracked)object;
    Object trackedValue = tracked.getValue();
    if (!(trackedValue instanceof ThisReference)) {
      return false;
    }
    _setStateController.addMatchedObject(trackedValue);
    return true;
  }

}
