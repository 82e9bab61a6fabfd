package com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.simple;

import com.ellelia.xtest.flowanalysis.cfg.exceptions.InternalGraphCreationException;
import com.ellelia.xtest.flowanalysis.cfg.expression.scope.LocalScope;
import com.ellelia.xtest.flowanalysis.cfg.processor.ICfgProcessor;
import com.ellelia.xtest.flowanalysis.cfg.processor.ICfgReadProcessor;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelType;

/**
 * Temporary variable which type may be refined during certain calculations.</br>
 * Refinement may occur when this expression is used in another calculation.
 */
public class TypeRefinableTemporary extends TemporaryVariable {

  private static final long serialVersionUID = 1L;

  /**
   * This stays false unless the constructor sets it or it is read back; refineType clears it once.
   */
  private boolean _bTypeUnknown = false;
  private static final String _IS_TYPE_UNKNOWN = "isTypeUnknown"; //$NON-NLS-1$

  public TypeRefinableTemporary(ICfgReadProcessor reader) {
    super(reader);
    _bTypeUnknown = reader.readBoolean(_IS_TYPE_UNKNOWN);
  }

  public TypeRefinableTemporary(IModelGeneralType type, LocalScope scope) {
    // The type starts as known, so refinement can only keep it, widen it or reject the new type.
    this(type, scope, false);
  }

  public TypeRefinableTemporary(IModelGeneralType defaultType, LocalScope scope, boolean bTypeUnknown) {
    super(defaultType, scope, null);
    _bTypeUnknown = bTypeUnknown;
  }

  public void refineType(IModelGeneralType type) throws InternalGraphCreationException {
    // An unknown type is overwritten unconditionally by the first refinement, which also makes it
    // known so later calls go through the assignability checks.
    if (_bTypeUnknown) {
      setType(type);
      _bTypeUnknown = false;
      return;
    }
    // An equal type leaves the state unchanged; this check runs before the type-parameter tests,
    // so a type parameter matching itself also returns here.
    if (getType().equals(type)) {
      return;
    }

    // A type parameter never replaces a known type; the current type is kept.
    if (type.isTypeParameter()) {
      return;
    }

    // A type parameter as the current type is replaced by any concrete type.
    if (getType().isTypeParameter()) {
      setType(type);
    }
    else if (getType().isSimple() && type.isSimple()) {
      IModelType oldType = getType().getSimpleType();
      IModelType newType = type.getSimpleType();
      // Only widening is applied: the type moves to the supertype when the new type can hold the
      // old one, and a narrower new type is ignored.
      if (newType.isAssignableFrom(oldType)) {
        setType(type);
      }
      else if (!oldType.isAssignableFrom(newType)) {
        // Neither type can hold the other, so the two simple types cannot be merged.
        throw new InternalGraphCreationException("Types are not assignable:", oldType + " and " + newType); //$NON-NLS-1$ //$NON-NLS-2$
      }
    }
    else {
      // At least one type is not simple and the types differ. No widening is tried for such types.
      throw new InternalGraphCreationException("Not simple types are different"); //$NON-NLS-1$
    }
  }

  /**
   * @return <code>true</code> if type of variable should be treated as inaccurate and
   * possibly incomplete, <code>false</code> otherwise.
   */
  public final boolean isTypeUnknown() {
    return _bTypeUnknown;
  }

  @Override
  public void processExpression(ICfgProcessor writer) {
    super.processExpression(writer);
    // The flag is written under the same key the reader constructor reads, so both must stay in
    // step.
    writer.processBoolean(_bTypeUnknown, _IS_TYPE_UNKNOWN);
  }

  /** Empty array of <code>TypeRefinableTemporary</code> type. */
  public static final TypeRefinableTemporary[] EMPTY = new TypeRefinableTemporary[0];
}
