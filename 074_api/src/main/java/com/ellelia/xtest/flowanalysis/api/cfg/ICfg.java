package com.ellelia.xtest.flowanalysis.api.cfg;

import com.ellelia.xtest.flowanalysis.api.dumping.ICfgProcessor;
import com.ellelia.xtest.flowanalysis.api.dumping.ICfgReadProcessor;

/**
 * Control flow graph containing elements of methods body. Published interface to
 * <code>CFG</code> from control flow analysis library.
 */
public interface ICfg extends Iterable<IControlFlowElement>{
  
/************************************************************************************/
//
// Basic access to CFG elements
//
/************************************************************************************/
  
  /**Gets graph root element.
   * @return root element, <code>null</code> if CFG contains only single
   * exit element.
   */
  public IControlFlowElement getLeader();
  
  /**Returns list of graph terminal elements.
   * @return list of graph terminal elements
   */
  public IPossibleTerminal[] getTerminals();
  
  /**Returns iterator over this cfg in backward iteration direction.
   */
  public abstract FlowGraphIterator backwardIterator();

/************************************************************************************/
//
// Serialization related 
//
/************************************************************************************/
  
  /**
   * Writes (marshalls) object represented by this interface to an external 
   * database, binary file or any arbitrary target using given 
   * <code>CfgProcessor</code> implementation.
   * @param writer the <code>CfgProcessor</code> providing marshalling 
   * capabilities
   */
  public void processCfg(ICfgProcessor writer);
  
  /**
   * Reads (unmarshalls) object represented by this interface from an external 
   * database, binary file or any arbitrary target by using given 
   * <code>CfgReadProcessor</code> implementation.
   * @param reader the <code>CfgReadProcessor</code> providing unmarshalling 
   * capabilities
   */
  public void readCfg(ICfgReadProcessor reader);	
}
