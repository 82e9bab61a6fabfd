/*
 * Gives every subclass a toString that renders the element through a CfeDumper built with a
 * LocalizedTmpVarDumper. Both dumpers are created anew on each call.
 */
package com.ellelia.xtest.flowanalysis.api.cfg.building;

import com.ellelia.xtest.flowanalysis.api.cfg.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.api.dumping.CfeDumper;
import com.ellelia.xtest.flowanalysis.api.dumping.LocalizedTmpVarDumper;

/**
 * Implements toString for all CFEs. 
 */
public abstract class PrintableControlFlowElement implements IControlFlowElement {

  private static final long serialVersionUID = 1L;

  @Override
  public String toString() {
    return new CfeDumper( new LocalizedTmpVarDumper() ).dumpAnnotated( this );
  }

}
