/*
 * Adds no behavior to StateController; the single-string constructor wraps the state in a
 * one-element array and creates a new Collector.
 */
package com.ellelia.xtest.flowanalysis.lang.java.rules.deprecated;

public class GetStateController extends StateController
{

  public GetStateController( String sStates )
  {
    this( new String[] { sStates }, new Collector() );
  }

  public GetStateController( String[] asStates, Collector collector )
  {
    super( asStates, collector );
  }
}
