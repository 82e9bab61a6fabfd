/*
 * Abstract cursor over a method's control-flow graph: subclasses supply hasNext and fetchElement,
 * and callers call finishElement after each fetched element, which does nothing here.
 */
package com.ellelia.xtest.flowanalysis.ruleengine;

import com.ellelia.xtest.flowanalysis.cfg.IMethodCfg;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;

/**
 * Iterator over elements in graph.
 */
public abstract class ElementsIterator {
  
  private final IMethodCfg _graph;
  
  protected ElementsIterator(IMethodCfg graph_){
    _graph = graph_;
  }
  
  public final IMethodCfg getGraph() {
    return _graph;
  }
  
  public abstract boolean hasNext();
  
  public abstract IControlFlowElement fetchElement();
  
  public void finishElement(){
    
  }
}
