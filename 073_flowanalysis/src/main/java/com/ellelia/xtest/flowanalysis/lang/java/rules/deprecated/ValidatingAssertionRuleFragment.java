package com.ellelia.xtest.flowanalysis.lang.java.rules.deprecated;

/**
 * This abstract class helps to build the assertions rules for valid-invalid state. 
 *  
 */
public abstract class ValidatingAssertionRuleFragment extends AssertionRuleFragment {
  
  /**
   * Constructor.
   * @param sMessageId message id of the violation message.
   */
  protected ValidatingAssertionRuleFragment( String sMessageId ) {
    // Assertions from this base always check against the "valid" state.
    super( sMessageId, new AssertStateController( "valid" ) );
  }
  
  protected final void assertValid( Object object ) {
    // Recording an object as matched asserts that it is valid at this point.
    _stateController.addMatchedObject( object );
  }  
}
