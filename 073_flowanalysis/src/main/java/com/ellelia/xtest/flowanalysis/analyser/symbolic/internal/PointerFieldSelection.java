package com.ellelia.xtest.flowanalysis.analyser.symbolic.internal;

import com.ellelia.xtest.language.api.IModelField;
import com.ellelia.xtest.language.api.IModelGeneralType;

/**
 * Represents field access in an expression involving field pointers.
 */
public final class PointerFieldSelection extends FieldSelection
{
  private final IModelGeneralType _referenceType;

  public PointerFieldSelection( IModelField field, IModelGeneralType referenceType ) {
    super( field );
    _referenceType = referenceType;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void accept( IRegionOperationVisitor visitor ) {
    visitor.visit( this );
  }

  /**
   * Returns general type carried by this reference.
   */
  public IModelGeneralType getReferenceType() {
    return _referenceType;
  }
}
