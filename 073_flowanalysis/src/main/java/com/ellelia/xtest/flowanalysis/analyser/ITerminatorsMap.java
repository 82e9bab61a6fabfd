package com.ellelia.xtest.flowanalysis.analyser;

import com.ellelia.xtest.language.api.matchers.AbstractMethodMatcher;
import com.ellelia.xtest.language.api.models.IModelDescriptor;

/**
 * The interface is used to deliver proper implementation of terminators
 * list imlementation.
 */
public interface ITerminatorsMap {

  /**
   * Returns matcher for terminators.
   * 
   * @return matcher
   */
  AbstractMethodMatcher<IModelDescriptor> getTerminatorsMatcher();


  /**
   * Returns matcher for possible terminators.
   * 
   * @return matcher
   */
  AbstractMethodMatcher<IModelDescriptor> getPossibleTerminatorMatcher();
}
