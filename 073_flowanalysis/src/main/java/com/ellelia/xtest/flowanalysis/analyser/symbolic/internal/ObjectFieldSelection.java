package com.ellelia.xtest.flowanalysis.analyser.symbolic.internal;

import com.ellelia.xtest.language.api.IModelField;

/**
 * Represents field access in an expression involving object member variables.
 */
public final class ObjectFieldSelection extends FieldSelection
{
  public ObjectFieldSelection( IModelField field ) {
    super( field );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void accept( IRegionOperationVisitor visitor ) {
    visitor.visit( this );
  }
}
