/*
 * The given string becomes a one-element state array, paired with a new Collector.
 */
package com.ellelia.xtest.flowanalysis.lang.java.rules.deprecated;

public class AssertStateController extends StateController {
  public AssertStateController(String sStates) {
    super(new String[]{sStates}, new Collector());
  }
}
