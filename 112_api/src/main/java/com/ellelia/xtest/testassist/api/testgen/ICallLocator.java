package com.ellelia.xtest.testassist.api.testgen;

import com.ellelia.xtest.testassist.api.model.IModelContext;
import com.ellelia.xtest.testassist.api.model.IModelField;
import com.ellelia.xtest.testassist.api.model.IModelMethod;

/**
 * A tool to manage calls for the class being tested. The callExists returns TRUE if there is
 * a call to the method related to the passed method parameter.
 */
public interface ICallLocator {

  /**
   * Determines if there is a call to the method related to the <code>method</code> parameter
   * using this algorithm<br>
   * 1. If <code>method</code> name is <code>getX()</code> then determine if <code>method</code>
   * sets field <code>x</code><br>
   * 2. If <code>method</code> is not related to a field X, then look for a call to
   * <code>methodname(actualparamsOfcalledMethod)</code><br>
   * 3. If there is no detect a call to the method related by name in the <code>method</code>
   * parameter
   * @param context the model context
   * @param method related
   * @param cls name
   * @param signature
   * @return true if call was found in others.
   */
  boolean callExists( final IModelContext context, final IModelMethod method, final String cls,
    final String signature );

  /**
   * Locates if there is a method that sets the field passed by parameter.
   * @param field searched
   * @param method passed
   * @return true if the <code>method</code> sets or get the <code>field</code>
   */
  boolean isFieldAccessedWithinMethod( final IModelField field, final IModelMethod method );

  /**
   * Locates the field set by the given method.
   * @param method to look in
   * @param objectName to look for
   * @return the field set by the method.
   */
  IModelField findFieldSetByMethod( final IModelMethod method, final String objectName );

}
