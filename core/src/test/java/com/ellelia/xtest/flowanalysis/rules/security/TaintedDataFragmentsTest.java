package com.ellelia.xtest.flowanalysis.rules.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ellelia.xtest.flowanalysis.rules.security.TaintedDataFragments.CompositeTaintedDataRuleFragment;
import com.ellelia.xtest.flowanalysis.rules.security.TaintedDataFragments.ITaintedDataRuleFragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * A chain of tainted data fragments run one after another.
 */
public class TaintedDataFragmentsTest {

  private final List<String> _run = new ArrayList<String>();

  private ITaintedDataRuleFragment fragment( final String sName, final boolean bResult ) {
    return ( methodCall, ruleState, trackedSet, propagation ) -> _run.add( sName ) && bResult;
  }

  private static boolean process( ITaintedDataRuleFragment fragment ) {
    return fragment.process( null, null, null, null );
  }

  @Test
  public void compositeStopsAtAndReportsAFailingFragment() {
    assertTrue( process( new CompositeTaintedDataRuleFragment( fragment( "a", true ), fragment( "b", true ) ) ) );
    assertFalse( process( new CompositeTaintedDataRuleFragment( fragment( "c", false ), fragment( "d", true ) ) ) );
    // an inner chain that fails stops the outer one
    assertFalse( process( new CompositeTaintedDataRuleFragment(
      new CompositeTaintedDataRuleFragment( fragment( "e", true ), fragment( "f", false ) ), fragment( "g", true ) ) ) );
    assertEquals( "[a, b, c, e, f]", _run.toString() );
  }
}
