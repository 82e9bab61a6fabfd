/*
 * Modifiable simple-lvalue table that adds a free operation, taking the simulation context it is
 * freed in.
 */
package com.ellelia.xtest.flowanalysis.analyser.symbolic.internal;

import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.IModifiableSimpleLValueTable;

public interface IRemovableSimpleLValueTable extends IModifiableSimpleLValueTable {
  public void free(ISimulationContext context);
}
