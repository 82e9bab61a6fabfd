package com.ellelia.xtest.language.api.models.interpreters;

import com.ellelia.xtest.language.api.models.IMethodElement;
import com.ellelia.xtest.language.api.models.IModelDescriptor;
import com.ellelia.xtest.language.api.models.ModelAttribute;
import com.ellelia.xtest.language.api.models.ModelException;
import com.ellelia.xtest.language.api.models.ModelMethod;

/**
 * Turns the model attributes of one method into descriptors. For every method of a model the
 * reader calls {@link #setMethod(ModelMethod)} and {@link #clearState()}, then
 * {@code match}/{@code interpret} for each attribute of each element, then {@link #end()}.
 */
public interface IModelInterpreter {

  /**
   * Tells the interpreter which method the next attributes belong to.
   */
  void setMethod( ModelMethod method );

  /**
   * Forgets what was collected for the previous method.
   */
  void clearState();

  /**
   * CompositeModelInterpreter calls interpret for an element and attribute only after match
   * returned true for them. Match should therefore give the same answer each time for the same
   * arguments.
   */
  boolean match( IMethodElement.Method method, ModelAttribute attribute );

  void interpret( IMethodElement.Method method, ModelAttribute attribute ) throws ModelException;

  boolean match( IMethodElement.Parameter parameter, ModelAttribute attribute );

  void interpret( IMethodElement.Parameter parameter, ModelAttribute attribute ) throws ModelException;

  boolean match( IMethodElement.Return returnElement, ModelAttribute attribute );

  void interpret( IMethodElement.Return returnElement, ModelAttribute attribute ) throws ModelException;

  boolean match( IMethodElement.This thisElement, ModelAttribute attribute );

  void interpret( IMethodElement.This thisElement, ModelAttribute attribute ) throws ModelException;

  /**
   * Returns the descriptors of the current method.
   */
  IModelDescriptor[] end() throws ModelException;
}
