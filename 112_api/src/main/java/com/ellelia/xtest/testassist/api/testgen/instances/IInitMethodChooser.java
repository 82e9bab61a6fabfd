package com.ellelia.xtest.testassist.api.testgen.instances;

import com.ellelia.xtest.testassist.api.model.IModelMethod;
import com.ellelia.xtest.testassist.api.model.IModelUnit;
import com.ellelia.xtest.testassist.api.model.ModelException;
import com.ellelia.xtest.testassist.api.testgen.preconditions.IFieldsUsage;
import com.ellelia.xtest.testassist.api.testgen.preconditions.IPathToField;
import com.ellelia.xtest.testassist.api.testgen.preconditions.ITestPreconditions;

import java.util.List;

/**
 * Stateful: collectUsedFields stores its result, and the other queries rely on it having been
 * called first.
 */
public interface IInitMethodChooser {

  /**
   * Collects and sets the used fields to the chooser.
   */
  IFieldsUsage collectUsedFields( IModelMethod[] methods, ITestPreconditions forcedSetup ) throws ModelException;

  IFieldsUsage getUsedFields();

  /**
   * Finds the method used to initialize the instantiated unit.
   */
  IModelMethod findInitMethod() throws ModelException;

  /**
   * Returns additional setup for the collected fields.
   * Depending on already set fields, there will be no additional setup for certain fields:
   * if field is not fillable (e.g. final), or it is not accessible from class where instance is created,
   * it cannot be additionally set.
   *
   * @return a list of instance accesses needed for additional setup
   */
  List<IPathToField> getAdditionalSetup() throws ModelException;

  boolean isAbstractType() throws ModelException;

  boolean isDefaultConstructor() throws ModelException;

  IModelUnit getInstantiated();
}
