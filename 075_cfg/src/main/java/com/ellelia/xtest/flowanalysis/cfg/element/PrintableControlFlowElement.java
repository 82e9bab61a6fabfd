/*
 * Gives subclasses a toString that builds a new CfeDumper over a LocalizedTmpVarDumper on each
 * call and returns its annotated dump of the element.
 */
package com.ellelia.xtest.flowanalysis.cfg.element;

import com.ellelia.xtest.flowanalysis.cfg.dumper.CfeDumper;
import com.ellelia.xtest.flowanalysis.cfg.dumper.LocalizedTmpVarDumper;

/**
 * Default implementation that supports printing.
 * 
 *
 */
public abstract class PrintableControlFlowElement implements IControlFlowElement {

  private static final long serialVersionUID = 1L;

  @Override
  public String toString() {
    return new CfeDumper( new LocalizedTmpVarDumper() ).dumpAnnotated( this );
  }

}
