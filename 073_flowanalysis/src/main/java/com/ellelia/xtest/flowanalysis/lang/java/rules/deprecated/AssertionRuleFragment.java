/*
 * Assertion fragments keep their state in an AssertStateController. reset clears that controller,
 * and getCheckedObjects pairs each object gathered by its collector with the controller's first
 * state.
 */
package com.ellelia.xtest.flowanalysis.lang.java.rules.deprecated;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public abstract class AssertionRuleFragment extends RuleFragment {
  protected AssertStateController _stateController = null;

  protected AssertionRuleFragment(String sMessage, AssertStateController stateController) {
    super(sMessage);

    _stateController = stateController;
  }

  public void reset() {
    _stateController.reset();
  }

  public List<TypestateObject> getCheckedObjects() {
    List<TypestateObject> result = new LinkedList<TypestateObject>();

    Iterator<Object> iter = _stateController.getCollector().getCollectedObjects().iterator();
    while (iter.hasNext()) {
      // Every object gets state index 0, which for an AssertStateController is the single string
      // it was built with.
      result.add(new TypestateObject(iter.next(), _stateController.getStates()[0]));
    }

    return result;
  }
}
