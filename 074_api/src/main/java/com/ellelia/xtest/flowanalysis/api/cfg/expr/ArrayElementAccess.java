package com.ellelia.xtest.flowanalysis.api.cfg.expr;

import com.ellelia.xtest.common.cache.IUnique;
import com.ellelia.xtest.common.cache.WeakPool;


import com.ellelia.xtest.flowanalysis.api.cfg.expr.visitor.IExpressionVisitor;
import com.ellelia.xtest.flowanalysis.api.dumping.ICfgProcessor;
import com.ellelia.xtest.flowanalysis.api.dumping.ICfgReadProcessor;
import com.ellelia.xtest.flowanalysis.api.cfg.internal.ILValueVisitor;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.UModelGeneralType;

/**
 * Represents access to array via index.
 * <p>
 * <code>
 * int foo(int array[], int i) {<br>
 * return array[i]<br>
 * }
 * </code>
 * <p>
 * Instances of this class should be consider immutable as they are shared in {@link WeakPool}
 * instances.
 */
public final class ArrayElementAccess extends LValue implements IUnique {
  private static final long serialVersionUID = 1L;

  private ILValue _array;
  private ITyped _index;

  /**
   * Instances built by this constructor are not added to the pool; pass them to
   * get(ArrayElementAccess) to share them.
   */
  public ArrayElementAccess(ICfgReadProcessor reader) {
    // The keys read here must match those written by processExpression.
    _array = (ILValue) reader.readExpression(_ARRAY);
    _index = (ITyped) reader.readExpression(_INDEX);
  }

  private ArrayElementAccess(ILValue array, ITyped index) {
    _array = array;
    _index = index;
  }

  /**
   * Returns the pooled instance equal to the new one, so equal accesses share one object.
   */
  public static ArrayElementAccess get(ILValue array, ITyped index) {
    return get(new ArrayElementAccess(array, index));
  }

  public ITyped getIndex() {
    return _index;
  }

  /**
   * Sets index expression.
   * <p>
   * Do not call on multiple instances as they are shared in weak pool.
   */
  public void setIndex(ITyped index) {
    // Changing the index alters the pool's hash entity of an already pooled instance.
    _index = index;
  }

  public ILValue getArray() {
    return _array;
  }

  /**
   * Sets array expression.
   * <p>
   * Do not call on multiple instances as they are shared in weak pool.
   */
  public void setArray(ILValue array) {
    // Also changes getType, since the element type is derived from the array expression.
    _array = array;
  }

  @Override
  public IModelGeneralType getType() {
    // The element type comes from the array expression, so the array must have an array type.
    return UModelGeneralType.getArrayElementType(_array.getType());
  }

  @Override
  public String toString() {
    // For an array printed as a and an index printed as i, this yields a[i].
    return _array.toString() + '[' + _index.toString() + ']';
  }

  @Override
  public void visitParentLValues(ILValueVisitor visitor) {
    // Parent lvalues of the index are visited before those of the array.
    _index.visitAllLValues(visitor);
    _array.visitAllLValues(visitor);
  }

  public Object getHashEntity() {
    // A fresh key is built each time; equality and hash come from the current array and index.
    return new HashEntity();
  }

  protected Object readResolve() {
    // Deserialized copies are swapped for the pooled instance to keep sharing.
    return ArrayElementAccess.get(this);
  }

  /**
   * Synchronized because the weak pool is shared by all threads.
   */
  public static synchronized ArrayElementAccess get(ArrayElementAccess access) {
    // Also reached from readResolve during deserialization, so that path takes the same lock.
    return _WEAK_POOL.add(access);
  }

  private static final WeakPool<ArrayElementAccess> _WEAK_POOL =
      new WeakPool<ArrayElementAccess>();

  private static final String _ARRAY = "array";
  private static final String _INDEX = "index";

  private final class HashEntity {
    @Override
    public boolean equals(Object obj) {
      if (this == obj) {
        return true;
      } else if (!(obj instanceof HashEntity)) {
        return false;
      }
      // The cast follows the instanceof check; the comparison uses the other instance's current
      // fields.
      ArrayElementAccess other = ((HashEntity) obj).getOuter();
      // Two accesses are equal when both the array and the index expressions are equal.
      return _array.equals(other._array) && _index.equals(other._index);
    }

    @Override
    public int hashCode() {
      // Combines both parts by XOR, so the hash is symmetric in array and index.
      return _array.hashCode() ^ _index.hashCode();
    }

    private ArrayElementAccess getOuter() {
      // Lets equals reach the fields of another access through its key.
      return ArrayElementAccess.this;
    }
  }

  @Override
  public void processExpression(ICfgProcessor writer) {
    // The keys written here and read by the reading constructor must change together.
    writer.processExpr(_array, _ARRAY);
    writer.processExpr(_index, _INDEX);
  }

  @Override
  public void accept(IExpressionVisitor visitor) {
    visitor.visit(this);
  }
}
