package com.ellelia.xtest.language.api.models.interpreters;

import com.ellelia.xtest.language.api.models.IMethodElement;
import com.ellelia.xtest.language.api.models.ModelAttribute;
import com.ellelia.xtest.language.api.models.ModelException;
import com.ellelia.xtest.language.api.models.ModelMethod;
import com.ellelia.xtest.language.api.models.ModelRedefinitionException;

/**
 * Base of interpreters: matches no attribute and ignores every attribute unless a subclass says
 * otherwise.
 */
public abstract class AbstractModelInterpreter implements IModelInterpreter {

  /**
   * Null until setMethod is first called.
   */
  private ModelMethod _method;

  @Override
  public void setMethod( ModelMethod method ) {
    _method = method;
  }

  /**
   * Returns the method being interpreted.
   */
  protected ModelMethod getMethod() {
    return _method;
  }

  /**
   * The only state is the method, which setMethod replaces.
   */
  @Override
  public void clearState() {
    // nothing collected here
  }

  /**
   * With match false, interpret is never reached through CompositeModelInterpreter unless a
   * subclass overrides match too.
   */
  @Override
  public boolean match( IMethodElement.Method method, ModelAttribute attribute ) {
    return false;
  }

  @Override
  public void interpret( IMethodElement.Method method, ModelAttribute attribute ) throws ModelException {
    // ignored
  }

  @Override
  public boolean match( IMethodElement.Parameter parameter, ModelAttribute attribute ) {
    return false;
  }

  @Override
  public void interpret( IMethodElement.Parameter parameter, ModelAttribute attribute ) throws ModelException {
    // ignored
  }

  @Override
  public boolean match( IMethodElement.Return returnElement, ModelAttribute attribute ) {
    return false;
  }

  @Override
  public void interpret( IMethodElement.Return returnElement, ModelAttribute attribute ) throws ModelException {
    // ignored
  }

  @Override
  public boolean match( IMethodElement.This thisElement, ModelAttribute attribute ) {
    return false;
  }

  @Override
  public void interpret( IMethodElement.This thisElement, ModelAttribute attribute ) throws ModelException {
    // ignored
  }

  /**
   * Reports an attribute given twice to the same element.
   */
  protected void throwRedefinitionException( IMethodElement element, ModelAttribute attribute )
    throws ModelRedefinitionException {
    // The message names the attribute and the element so the duplicate can be found in the model
    // file.
    throw new ModelRedefinitionException( "Attribute " + attribute.getAttributeName() + " is defined twice for " //$NON-NLS-1$ //$NON-NLS-2$
                                          + element );
  }
}
