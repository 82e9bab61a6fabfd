package com.ellelia.xtest.language.api.models;

import com.ellelia.xtest.language.api.matchers.AbstractMethodMatcher;

/**
 * Holds the models of methods (by aspect) and gives matchers ("modelers") that find the model of a
 * method.
 */
public interface IModelersBuilder<T> {

  /**
   * Returns the matcher giving the descriptor of the aspect for modeled methods.
   */
  AbstractMethodMatcher<T> getModeler( ModelAspectId aspect );

  /**
   * Returns the matcher giving what the factory makes of all descriptors of modeled methods.
   */
  AbstractMethodMatcher<T> getModeler( IModelDescriptorFactory<T> factory );

  /**
   * Returns the methods that have a model of the aspect.
   */
  MatchedMethodPattern[] getDefinedModelMethods( ModelAspectId aspect );

  /**
   * Adds the descriptor to the methods of the pattern.
   * 
   * @throws ModelRedefinitionException when they already have a descriptor of its aspect
   */
  void addMethod( MatchedMethodPattern pattern, IModelDescriptor descriptor ) throws ModelRedefinitionException;
}
