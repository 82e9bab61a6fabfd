package com.ellelia.xtest.flowanalysis.api.cfg.expr;

import static org.junit.Assert.assertSame;

import org.junit.Test;

public class UOperatorTest {

  @Test
  public void stringOperatorIsFoundByPresentationId() {
    // looked up before anything names the string operators, as when reading stored data
    Operator compare = UOperator.getOperator( "cmp" );
    assertSame( StringOperator.COMPARE, compare );
  }
}
