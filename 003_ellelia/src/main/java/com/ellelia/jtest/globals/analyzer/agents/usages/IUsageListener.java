package com.ellelia.jtest.globals.analyzer.agents.usages;

import com.ellelia.jtest.parser.api.IXASTNode;

/**
 * interface of Usage listener that is used in analysing code 
 */
public interface IUsageListener {

  /*
   * collect given node
   */
  public boolean  collect(IXASTNode xNode);
}
