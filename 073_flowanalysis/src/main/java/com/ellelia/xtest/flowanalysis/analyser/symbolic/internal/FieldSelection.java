package com.ellelia.xtest.flowanalysis.analyser.symbolic.internal;

import com.ellelia.xtest.language.api.IModelField;

/**
 * Holds the field required for performing a structure field selection operation.
 */
public abstract class FieldSelection implements IRegionOperation {

  private final IModelField _field;

  /**
   * The field is fixed at construction; subclasses define the operation itself.
   */
  protected FieldSelection( IModelField field ) {
    _field = field;
  }

  /**
   * @return field
   */
  public final IModelField getField() {
    return _field;
  }
}
