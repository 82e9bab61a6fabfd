/*
 * Describes one pointer dereference step applied to a region, holding the reference's type, the
 * pointed-to type and a refineable form of that target type, and marking whether the step selects
 * an array element. accept dispatches to the visitor's overload for this class.
 */
package com.ellelia.xtest.flowanalysis.analyser.symbolic.internal;

import com.ellelia.xtest.flowanalysis.analyser.symbolic.RefineableGeneralType;
import com.ellelia.xtest.language.api.IModelGeneralType;

public final class PointerDereference implements IRegionOperation
{
  private final IModelGeneralType _referenceType;
  private final IModelGeneralType _targetType;
  private final RefineableGeneralType _targetRefineableType;
  /**
   * False until setArraySelection is called; no method clears it again.
   */
  private boolean                 _bArrayAccess = false;

  public PointerDereference( IModelGeneralType referenceType, IModelGeneralType targetType, RefineableGeneralType targetRefineableType ) {
    _referenceType = referenceType;
    _targetRefineableType = targetRefineableType;
    _targetType = targetType;
  }

  /**
   * {@inheritDoc}
   */
  public void accept( IRegionOperationVisitor visitor ) {
    visitor.visit( this );
  }

  /**
   * Returns the type of the dereferenced reference.
   */
  public IModelGeneralType getReferenceType() {
    return _referenceType;
  }

  public RefineableGeneralType getTargetRefineableType() {
    return _targetRefineableType;
  }

  public IModelGeneralType getTargetType() {
    return _targetType;
  }

  /**
   * Called when region operation is an array element selection.
   */
  public void setArraySelection() {
    _bArrayAccess = true;
  }

  public boolean isArraySelection() {
    return _bArrayAccess;
  }
}
