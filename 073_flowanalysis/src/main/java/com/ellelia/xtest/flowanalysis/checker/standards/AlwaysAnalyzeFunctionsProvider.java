package com.ellelia.xtest.flowanalysis.checker.standards;

import com.ellelia.xtest.language.api.matchers.AbstractMethodMatcher;
import com.ellelia.xtest.language.api.models.IModelDescriptor;
import com.ellelia.xtest.language.api.models.ModelAspectId;
import com.ellelia.xtest.language.api.models.UModels;

/**
 * Gives the matcher of the functions that are always analysed (entered) during path building:
 * the functions of the "functions to analyze" models.
 */
public class AlwaysAnalyzeFunctionsProvider {

  /**
   * Returns the modeler of the FUNCTIONS_TO_ANALYZE aspect as the matcher; the lookup is repeated
   * on each call and nothing is cached here.
   */
  public AbstractMethodMatcher<IModelDescriptor> getFunctionsToAnalyzeMatcher() {
    return UModels.getModeler( ModelAspectId.FUNCTIONS_TO_ANALYZE );
  }
}
