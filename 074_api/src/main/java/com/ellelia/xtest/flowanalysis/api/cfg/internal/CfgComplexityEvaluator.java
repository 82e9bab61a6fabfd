package com.ellelia.xtest.flowanalysis.api.cfg.internal;

import com.ellelia.xtest.flowanalysis.api.cfg.ICfg;
import com.ellelia.xtest.flowanalysis.api.cfg.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.api.cfg.IIfStatement;
import com.ellelia.xtest.flowanalysis.api.cfg.IMethodCall;
import com.ellelia.xtest.flowanalysis.api.cfg.ISwitchStatement;
import com.ellelia.xtest.flowanalysis.api.cfg.IUnprocessedCodeElement;

/**
 * Scores a CFG by element count, with extra weight for calls and branches; a lower score means a
 * simpler method.
 */
public class CfgComplexityEvaluator extends CfeVisitorAdapter {

  private int _complexity = 0;
  private boolean _bContinue = true;
  
  /**
   * One below Integer.MAX_VALUE, so callers can tell a graph holding unprocessed code apart from a
   * null graph.
   */
  public final static int COMPLEXITY_OF_ERROR = Integer.MAX_VALUE - 1;
  
  private final static int _COMPLEXITY_OF_BRANCHING = 10;
  
  /**
   * Returns an estimated complexity for CFG representing simple arithmetical method.
   *
   * @param cfg represents method
   * @return an estimated complexity of passed cfg
   *        Integer.MAX_VALUE if cfg is null
   *        COMPLEXITY_OF_ERROR if cfg contains any undefined CFE
   */
  public int evaluate( ICfg cfg ){
    if( null == cfg ){
      return Integer.MAX_VALUE;
    }
    
    // The count and the stop flag are reset on every call, so one instance can be reused.
    _complexity = 0;
    _bContinue = true;
    for(IControlFlowElement cfe: cfg) {
      cfe.accept( this );
      if( !_bContinue ){
        return _complexity;
      }
      
      // Each element counts at least 1 on top of what its visit added; for example an if-statement
      // adds 10 + 1 = 11 and a method call adds 1 + 1 = 2.
      ++_complexity;
    }
    
    return _complexity;
  }
  
  /**
   * Unprocessed code makes the estimate meaningless, so the result is pinned to
   * COMPLEXITY_OF_ERROR and the walk stops before the per-element increment.
   */
  @Override
  public void visit(IUnprocessedCodeElement unprocessedCodeElement) {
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
