package com.ellelia.xtest.testassist.api.testgen.instances;

import com.ellelia.xtest.testassist.api.model.ModelException;
import com.ellelia.xtest.testassist.api.testgen.preconditions.IInvocationsPath;

import java.util.List;

/**
 * Encapsulates access to class method and type analysis needed to choose proper paths to objects within provided context and to find types that have to
 * be processed to find the access paths.
 */
public interface IChildPathsProvider {

  /**
   * A list of child paths within context on which this object is represented.
   * 
   * @return a list of paths
   */
  public List<IInvocationsPath> getChildPaths() throws ModelException;

}
