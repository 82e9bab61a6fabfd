package com.ellelia.xtest.flowanalysis.lang.java.rules.deprecated;

/**
 * Thin StateController whose states are the ones to set on collected objects.
 */
public class SetStateController extends StateController {

  /**
   * Constructs new instance of SetStateController.
   * @param sState The state set on collected objects.
   */
  public SetStateController( String sState ) {
    // Uses the default Collector.
    super( new String[] {sState} );
  }

  /**
   * Creates new SetStateController with custom collector.
   * @param asStates which states to set on objects.
   * @param collector the object collector.
   */
  public SetStateController( String[] asStates, Collector collector ) {
    super( asStates, collector );
  }

}
