package com.ellelia.xtest.flowanalysis.lang.java.rules.deprecated;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Represents all transfer functions capable of setting state on collected objects.
 */
public abstract class StateManagingRuleFragment extends RuleFragment {

  /**
   * Default controller sets the state "Undefined" until a constructor supplies another.
   */
  protected SetStateController _setStateController = new SetStateController( "Undefined" ); //$NON-NLS-1$

  protected StateManagingRuleFragment( String sMessage ) {
    super( sMessage );
  }

  protected StateManagingRuleFragment( String sMessage, SetStateController setStateController ) {
    this( sMessage );
    _setStateController = setStateController;
  }

  /**
   * Returns all variales that are initialized by this rule
   *
   * @return List of initialized variables.
   */
  public List<TypestateObject> getInitializedObjects() {
    List<TypestateObject> result = new LinkedList<TypestateObject>();
    Collection<Object> collectedObjects = _setStateController.getCollector().getCollectedObjects();
    for( Iterator<Object> i = collectedObjects.iterator(); i.hasNext(); ) {
      Object object = i.next();
      // Only the first state is applied; a controller with an empty state array would throw here.
      result.add( new TypestateObject( object, _setStateController.getStates()[ 0 ] ) );
    }

    return result;
  }

  @Override
  public void reset() {
    _setStateController.reset();
  }

}
