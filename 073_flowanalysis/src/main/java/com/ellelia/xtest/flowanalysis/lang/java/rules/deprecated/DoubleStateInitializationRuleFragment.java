package com.ellelia.xtest.flowanalysis.lang.java.rules.deprecated;

/**
 * Extends {@link InitializationRuleFragment} rule fragment with a different
 * state set
 */
public abstract class DoubleStateInitializationRuleFragment extends InitializationRuleFragment
{

  /**
   * An invalid state which is a result of this rule fragment
   */
  private String _sInvalidState = null;

  /**
   * 
   * @param sInvalidState
   */
  protected DoubleStateInitializationRuleFragment( String sMessage, String sInvalidState )
  {
    super( sMessage );
    _sInvalidState = sInvalidState;
  }

  /**
   * Sets the invalid state in state controller for the given object
   */
  protected final void setInvalidState( Object obj )
  {
    // This overwrites slot 0 of the shared states array, so the controller's state changes for
    // every later use before the object is recorded.
    _setStateController.getStates()[0] = _sInvalidState;
    _setStateController.addMatchedObject( obj );
  }
}
