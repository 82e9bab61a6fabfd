/*
 * Outcome of building one method CFG. It is either successful, with a graph and its identifier, or
 * failed, possibly with an exception. Both kinds report the method they were built for, and
 * isSuccessful tells them apart.
 */
package com.ellelia.xtest.flowanalysis.cfg.result;

import com.ellelia.xtest.flowanalysis.cfg.IMethodCfg;
import com.ellelia.xtest.flowanalysis.cfg.exceptions.LocalGraphCreationException;
import com.ellelia.xtest.flowanalysis.cfg.id.ICfgIdentifier;
import com.ellelia.xtest.language.api.IModelMethod;

import java.io.Serializable;

public interface IGraphCreationResult extends Serializable {

  /**
   * Shared zero-length array, returned for empty collections so that no new array is allocated.
   */
  public static final IGraphCreationResult[] EMPTY = new IGraphCreationResult[0];

  public IMethodCfg getGraph();

  public LocalGraphCreationException getException();

  public IModelMethod getMethod();

  public boolean isSuccessful();

  public ICfgIdentifier getGraphIdentifier();

}
