package com.ellelia.xtest.flowanalysis.cfg.expression.operator;

import static org.junit.Assert.assertSame;

import org.junit.Test;

public class UOperatorTest {

  @Test
  public void stringAndModelOperatorsAreFoundByPresentationId() {
    // looked up before anything names the string or model operators, as when reading stored data
    Operator compare = UOperator.getOperator( "cmp" );
    Operator reallocation = UOperator.getOperator( "reallocation" );
    assertSame( StringOperator.COMPARE, compare );
    assertSame( ModelOperator.REALLOCATION, reallocation );
  }
}
