package com.ellelia.xtest.testassist.api.testgen.instances;

import com.ellelia.xtest.testassist.api.model.IModelMethod;
import com.ellelia.xtest.testassist.api.model.IModelUnit;
import com.ellelia.xtest.testassist.api.model.ModelException;
import com.ellelia.xtest.testassist.api.testgen.ITestGenerationContext;
import com.ellelia.xtest.testassist.api.testgen.preconditions.IPathToField;

import java.util.List;

/**
 * Provides methods that try to find <b>init</b> method that has best suitable arguments for passed pre-conditions;
 */
public interface IInitMethodProvider {

  /**
   * Finds the best <b><i>init</i></b> method matching specified preconditions.
   * 
   * @param providerContext wraps context in which the <i>init</i> method has to be found
   * @param context 
   */
  public IModelMethod getBestInitMethod( IModelUnit providerContext, ITestGenerationContext context )
    throws ModelException;

  /**
   * Based on the specified <i><b>init</b></i> method and preconditions found in {@link #getBestInitMethod(IModelUnit, ITestGenerationContext)} while searching for
   * the best <i><b>init</b></i> method, finds paths that have to be used to set fields that were not assigned with any value during the <i>init</i>
   * method call.
   * 
   * @param forMethod the method to which the returned set up paths will be responsible
   * @return list of paths which informs client code about fields that have to be set using direct setting IF the specified method is used as best match to
   *         test methods preconditions
   */
  public List<IPathToField> getAdditionalSetup( IModelMethod forMethod );
}
