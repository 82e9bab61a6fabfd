package com.ellelia.xtest.flowanalysis.cfg.expression.lvalue;

import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ITyped;
import com.ellelia.xtest.flowanalysis.cfg.expression.simple.SimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.visitor.ILValueVisitor;
import com.ellelia.xtest.language.api.IModelField;

/**
 * Base class to represent left values in expressions and instructions.
 * <p>
 * Instances of classes derived from <code>LValue</code> are shared.
 */
public abstract class LValue extends SimpleExpression implements ILValue {
  private static final long serialVersionUID = 1L;

  /**
   * Transient, so the cache is rebuilt lazily after deserialization; volatile for the
   * double-checked creation below.
   */
  private transient volatile Children _children = null;

  @Override
  public final void visitAllLValues(ILValueVisitor visitor) {
    // The lvalue itself is visited before its parents.
    visitor.visit(this);
    visitParentLValues(visitor);
  }

  @Override
  public int getId() {
    // The default id depends only on the type name; subclasses refine it.
    return getType().getName().hashCode();
  }

  @Override
  public PointerDeref getPointerDeref() {
    return getChildren().getPointerDeref(this);
  }

  @Override
  public FieldAccess getFieldAccess(IModelField field) {
    return getChildren().getFieldAccess(this, field);
  }

  @Override
  public ArrayElementAccess getArrayElementAccess(ITyped index) {
    // Array accesses are shared through the weak pool, not cached in children.
    return ArrayElementAccess.get(this, index);
  }

  /**
   * Obtains class to store children of this left value or create them if they are not yet created.
   */
  private Children getChildren() {
    // Double-checked locking; relies on the volatile field so other threads see a fully built
    // object.
    if (_children == null) {
      synchronized (this) {
        if (_children == null) {
          _children = new Children();
        }
      }
    }
    return _children;
  }

  /**
   * Lazily created storage for the cached children of a left value.
   */
  private static class Children {

    /**
     * Cached pointer dereference.
     */
    private volatile PointerDeref _pointerDeref = null;

    /**
     * Cached field accesses.
     */
    private FieldAccess _fieldAccesses[] = null;

    PointerDeref getPointerDeref(LValue parent) {
      // Double-checked so only one dereference is ever created per parent.
      if (_pointerDeref == null) {
        synchronized (this) {
          if (_pointerDeref == null) {
            _pointerDeref = new PointerDeref(parent);
          }
        }
      }
      return _pointerDeref;
    }

    /**
     * Obtains or create field if it is not yet cached.
     */
    synchronized FieldAccess getFieldAccess(LValue parent, IModelField field) {
      // Create new if it was not asked yet.
      if (_fieldAccesses == null) {
        // The array grows by one per new field, with a linear search, suited to few fields per
        // parent.
        _fieldAccesses = new FieldAccess[] { new FieldAccess(field, parent) };
        return _fieldAccesses[0];
      }
      // Search for requested field.
      int iLength = _fieldAccesses.length;
      for (int i = 0; i < iLength; i++) {
        FieldAccess fieldAccess = _fieldAccesses[i];
        // Fields are matched by equals, so an equal field model returns the cached access.
        if (fieldAccess.getField().equals(field)) {
          return fieldAccess;
        }
      }
      // Create another field if it was not found.
      FieldAccess[] newFaccesses = new FieldAccess[iLength + 1];
      System.arraycopy(_fieldAccesses, 0, newFaccesses, 0, iLength);
      _fieldAccesses = newFaccesses;
      FieldAccess fieldAccess = new FieldAccess(field, parent);
      _fieldAccesses[iLength] = fieldAccess;
      return fieldAccess;
    }
  }

  /**
   * Key to retrieve objects from weak pool.
   */
  protected class CacheKey {

    @Override
    public int hashCode() {
      // The key hashes and compares only by the outer lvalue's type.
      return getType().hashCode();
    }

    @Override
    public boolean equals(Object obj) {
      // Only keys of the same runtime class compare equal.
      if (obj == null || !getClass().equals(obj.getClass())) {
        return false;
      }
      LValue other = ((CacheKey) obj).getOuter();
      return getType().equals(other.getType());
    }

    private LValue getOuter() {
      return LValue.this;
    }
  }
}
