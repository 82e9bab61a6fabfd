/*
 * Simple-lvalue table for one method on the call stack that also exposes the method, its returned
 * region, actual parameter regions and target object region.
 */
package com.ellelia.xtest.flowanalysis.analyser.symbolic.internal;

import com.ellelia.xtest.flowanalysis.analyser.symbolic.ISimpleLValueTable;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.language.api.IModelMethod;

public interface IMethodVariables extends ISimpleLValueTable {
  public IModelMethod getMethod();

  Region getReturnedRegion();

  Region[] getActualParameterRegions();

  Region getTargetObjectRegion();
}
