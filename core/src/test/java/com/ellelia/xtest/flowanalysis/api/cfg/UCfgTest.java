package com.ellelia.xtest.flowanalysis.api.cfg;

import static org.junit.Assert.assertTrue;

import com.ellelia.xtest.language.api.ModelStubs;

import org.junit.Test;

public class UCfgTest {

  @Test
  public void elementDirectlyInCatchBlockReachesFinallyLeader() {
    IControlFlowElement finallyLeader = ModelStubs.stub( IControlFlowElement.class );
    IFinallyBlock finallyBlock = ModelStubs.stub( IFinallyBlock.class, "getLeader", finallyLeader );
    ITryBlock tryBlock = ModelStubs.stub( ITryBlock.class, "getFinallyBlock", finallyBlock );
    ICatchBlock catchBlock = ModelStubs.stub( ICatchBlock.class, "getTryBlock", tryBlock );
    IControlFlowElement element = ModelStubs.stub( IControlFlowElement.class, "getContainingBlock", catchBlock );
    assertTrue( UCfg.getNextElements( element ).contains( finallyLeader ) );
  }
}
