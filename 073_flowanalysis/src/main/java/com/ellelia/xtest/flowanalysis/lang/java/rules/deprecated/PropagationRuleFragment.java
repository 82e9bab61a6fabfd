/*
 * Base for rule fragments that carry a state from source objects, gathered by a get-state
 * controller, to destination objects handled by the inherited set-state controller. reset clears
 * both controllers.
 */
package com.ellelia.xtest.flowanalysis.lang.java.rules.deprecated;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Abstract rule that propagates state of attribute from source object of specified kind
 * to destination object.
 */
public abstract class PropagationRuleFragment extends StateManagingRuleFragment {

  /**
   * This initial controller is replaced by the one passed to the constructor.
   */
  protected GetStateController _getStateController = new GetStateController( "Undefined" );

  protected PropagationRuleFragment( String sMessage,
                                     GetStateController getStateController,
                                     SetStateController setStateController ) {
    super( sMessage, setStateController );
    _getStateController = getStateController;
  }

  @Override
  public void reset() {
    super.reset();
    _getStateController.reset();
  }

  /**
   * Pairs each object gathered by the get-state controller with that controller's first state
   * only.
   */
  public Collection<TypestateObject> getInfluencingObjects() {
    Collection<TypestateObject> result = new LinkedList<TypestateObject>();
    for (Iterator<Object> iter =
             _getStateController.getCollector().getCollectedObjects().iterator(); iter.hasNext();) {
      result.add( new TypestateObject( iter.next(), _getStateController.getStates()[0] ) );
    }
    return result;
  }
}
