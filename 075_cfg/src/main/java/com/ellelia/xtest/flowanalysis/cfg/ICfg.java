package com.ellelia.xtest.flowanalysis.cfg;

import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IPossibleTerminal;
import com.ellelia.xtest.flowanalysis.cfg.iterator.FlowGraphIterator;
import com.ellelia.xtest.flowanalysis.cfg.processor.ICfgProcessor;
import com.ellelia.xtest.flowanalysis.cfg.processor.ICfgReadProcessor;

/**
 * Interface for classes that wraps control flow graph for a method.
 * 
 */
public interface ICfg extends Iterable<IControlFlowElement>
  {
  /**
   * First element in this Control Flow Graph.
   */
  IControlFlowElement getLeader();
  
  /**
   * All terminals
   */
  IPossibleTerminal[] getTerminals();
  
  /**
   * Iterator that goes over all elements in backward direction
   */
  FlowGraphIterator backwardIterator();

  /**
   * Process control flow graph
   */
  void processCfg( ICfgProcessor processor );

  /**
   * Reads control flow graph with the given reader
   */
  void readCfg(ICfgReadProcessor reader);
  }
