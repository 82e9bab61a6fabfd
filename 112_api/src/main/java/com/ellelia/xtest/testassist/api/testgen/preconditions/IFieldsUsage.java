package com.ellelia.xtest.testassist.api.testgen.preconditions;

import com.ellelia.xtest.testassist.api.model.IModelField;
import com.ellelia.xtest.testassist.api.model.IModelMethod;
import com.ellelia.xtest.testassist.api.model.ModelException;

import java.util.List;

/**
 * Defines information about fields used in given scope and methods invocations detected in the
 * scope.
 */
public interface IFieldsUsage {
  /**
   * Register new field with relations.
   * 
   * @param field to register
   * @param invocations within the scope where this field was passed as an argument to the
   *        {@link IModelMethod}
   * @param setupPaths within the scope and other paths from the scope to discovered field
   *        assignment
   */
  void addField( IModelField field, List<IInvocationsPath> invocations, List<IPathToField> setupPaths );

  /**
   * Methods, which the scoped field was passed as an argument.
   * 
   * @param field having at least one usage as method param
   */
  List<IInvocationsPath> getInvocations( IModelField field );

  /**
   * Look for the field passed to the invocation as method argument at
   * <code>index</code> position.
   * 
   * @param method invoked within scope to the one of argument will be resolved
   * @param index of the argument to test
   */
  IModelField getFieldFor( IModelMethod method, int index ) throws ModelException;

  /**
   * All the fields passed as arguments to the <code>method</code>.
   * 
   * @param method invoked within scope to find fields arguments for
   */
  IModelField[] getFieldsFor( IModelMethod method ) throws ModelException;

  /**
   * Paths to the field found in the scope.
   * 
   * @see #getInvocations(IModelField)
   */
  List<IPathToField> getSetupPaths( IModelField field );

  /**
   * Registered fields within this scope.
   */
  IModelField[] getUsedFields();
}
