/*
 * Scores a graph by walking its elements once: each element costs 1, a method call 2, and an if or
 * switch 11, while any unprocessed code element ends the walk with a fixed error score.
 */
package com.ellelia.xtest.flowanalysis.cfg.visitor;

import com.ellelia.xtest.flowanalysis.cfg.ICfg;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IIfStatement;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.element.ISwitchStatement;
import com.ellelia.xtest.flowanalysis.cfg.element.IUnprocessedCodeElement;

public class CfgComplexityEvaluator extends CfeVisitorAdapter {
  private int _complexity = 0;
  /**
   * Reset by each evaluate; cleared once unprocessed code is met so the walk halts.
   */
  private boolean _bContinue = true; 

  public static final int COMPLEXITY_OF_ERROR = Integer.MAX_VALUE - 1;
  private static final int _COMPLEXITY_OF_BRANCHING = 10;
  
  
  public int evaluate(ICfg cfg) {
    // Example: if, call, assignment scores 11 + 2 + 1 = 14. A null graph returns
    // Integer.MAX_VALUE, one above the unprocessed-code score, so callers can tell the two apart.
    if(cfg == null) {
      return Integer.MAX_VALUE;
    }

    _complexity = 0;
    _bContinue = true;
    for(IControlFlowElement cfe : cfg) {
      cfe.accept(this);
      // Breaking before the increment keeps the result exactly COMPLEXITY_OF_ERROR.
      if(!_bContinue) {
        break;
      }
      ++_complexity;
    }
    return _complexity;
  }
  
  @Override
  public void visit(IUnprocessedCodeElement unprocessedCode) {
    _complexity = COMPLEXITY_OF_ERROR;
    _bContinue = false;
  }
  
  @Override
  public void visit(IMethodCall methodCall) {
    ++_complexity;
  }
  
  @Override
  public void visit(IIfStatement ifStatement) {
    _complexity += _COMPLEXITY_OF_BRANCHING;
  }
  
  @Override
  public void visit(ISwitchStatement switchStatement) {
    _complexity += _COMPLEXITY_OF_BRANCHING;
  }
}
