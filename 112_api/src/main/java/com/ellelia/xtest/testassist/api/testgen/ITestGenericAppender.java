package com.ellelia.xtest.testassist.api.testgen;

import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.testassist.api.model.IModelType;
import com.ellelia.xtest.testassist.api.model.IModelUnit;
import com.ellelia.xtest.testassist.api.model.ModelException;

/**
 * Appends generated code to a generic (not related to test generation) block
 */
public interface ITestGenericAppender {

  /**
   * Appends a field to a the given block
   * 
   * @param parent the block to which the field is added
   * @param name name of the field
   * @param modifiers fields modifiers (class like)
   * @param annotations the list of annotations' classes
   * @param fieldType field's type
   * @param initializer initializer code for the field (can be null)
   * @param monitor a progress monitor (can be null)
   * @return the name of the added field
   * @throws TestCreatorException when appending to a model fails
   * @throws ModelException when creating model object fails
   */
  public String appendField( IModelUnit parent, String name, String[] modifiers, String[] annotations, IModelType fieldType, String initializer,
                             IProgressMonitor monitor )
    throws TestCreatorException, ModelException;

  /**
   * Appends method-like annotation to a the given field
   * 
   * @param parent the field to which the annotation is added
   * @param annotationType type of appended annotation
   * @param values annotation properties in schema PROPERTY=VALUE 
   * @param parametersPrefix prefix for the annotation parameters
   * @param monitor a progress monitor (can be null)
   * @throws TestCreatorException when appending to a model fails
   * @throws ModelException when creating model object fails
   */
  public void appendAnnotation( IModelUnit parent, IModelType annotationType, String values, String parametersPrefix, IProgressMonitor monitor )
    throws TestCreatorException, ModelException;

}
