package com.ellelia.xtest.flowanalysis.analyser.symbolic.internal;

import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.StructureRegion;
import com.ellelia.xtest.language.api.IModelField;

/**
 * Binds field and region.
 * 
 * @see StructureRegion
 */
public final class FieldBinding extends SubRegionBinding {
  private final IModelField _sourceField;

  /**
   * Creates a binding with specified containing region and value stored in this bindings.
   * 
   * @param sourceField source field
   * @param parentRegion parent structure region
   * @param fieldRegion structure field or element
   */
  public FieldBinding( IModelField sourceField, StructureRegion parentRegion, Region fieldRegion ) {
    super( fieldRegion, parentRegion );
    _sourceField = sourceField;
  }

  /**
   * Returns region containing this binding.
   * 
   * @return parent structure region
   */
  public StructureRegion getParentRegion() {
    // The constructor only accepts a StructureRegion parent, so this cast holds.
    return (StructureRegion)getContainingRegion();
  }

  /**
   * @return source field or element of containing structure/object
   */
  public IModelField getSourceField() {
    return _sourceField;
  }

  @Override
  public Object getSubRegionKey() {
    // The field identifies this sub-region inside its parent structure.
    return getSourceField();
  }

  @Override
  public String toString() {
    return getContainingRegion().toString() + '{' + _sourceField.getName() + '=' + getRegion() + '}';
  }
}
