package com.ellelia.xtest.flowanalysis.api.cfg.expr;

import com.ellelia.xtest.common.ParasoftRuntimeException;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A common predecessor for all operators used in CFG.
 * <p>
 * Every operator registers itself by its presentation id, so that deserialized instances
 * can be resolved through {@link UOperator} in {@link #readResolve()}.
 */
public class Operator implements Serializable {

  /**
   * Each construction shifts this counter left by one, so every operator takes the next single-bit
   * value: 1 for the first, 2 for the second, 4 for the third. After 63 shifts the bit falls off
   * and later operators get 0.
   */
  private static long _ID = 1;
  /**
   * The value is copied before the constructor body shifts the counter, so this operator keeps the
   * bit that was current when it was built.
   */
  public final transient long _id = _ID;

  private final transient String _presentation;
  private final String _presentationId;

  /**
   * This map is keyed by presentation id and filled by every constructor. Deserialization looks
   * operators up here, so each id must be unique.
   */
  static final Map<String, Operator> _OPERATORS = new HashMap<String, Operator>();

  /**
   * Constructs new major state of this operator.
   * 
   * @param presentation Human readable string representation of the operator.
   * @param presentationId Unique string representation used as identifier of the instance.
   */
  protected Operator(final String presentation, final String presentationId) {
    _presentation = presentation;
    _presentationId = presentationId;

    _ID <<= 1;

    // Registration happens inside the constructor. A second operator with the same presentation id
    // fails here, after the counter has already moved on.
    if (_OPERATORS.put(presentationId, this) != null) {
      throw new ParasoftRuntimeException("_OPERATORS already contains object with presentationId = " + presentationId);
    }
  }

  /**
   * Constructs new major state of this operator.
   * 
   * @param presentation Both human readable string representation of the operator 
   *        and the unique identification.
   */
  protected Operator(final String presentation) {
    this(presentation, presentation);
  }

  public final String toString() {
    return _presentation;
  }

  /**
   * Gets the presentationId for this operator.
   * @return the presentationId for this operator.
   */
  public final String getPresentationId() {
    return _presentationId;
  }

  /**
   * Negation is not supported by default, throws {@code UnsupportedOperationException}.
   */
  public Operator negate() {
    throw new UnsupportedOperationException("Operator " + _presentation + " doesn't support negation");
  }

  /**
   * Gets called during the deserialization process.
   * Calls {@link UOperator#getOperator} to resolve the registered instance.
   *
   * @return Returned object.
   */
  protected Object readResolve() {
    // Maps a deserialized copy back to the registered instance, so the identity-based equals keeps
    // working across serialization.
    return UOperator.getOperator(_presentationId);
  }

  public static final Operator ASSIGN = new Operator("=");
  public static final Operator CAST = new Operator("cast");
  public static final Operator INSTANCEOF = new Operator("instanceof");
  public static final Operator CLASS = new Operator(".class");
  public static final Operator NEW = new Operator("new");

  /**
   * Represents boolean {@code equals()} call.
   */
  public static final Operator EQUALS = new Operator("equals");

  private static final long serialVersionUID = 1L;

  /**
   * Equality is identity. Two operators are equal only when they are the same registered instance.
   */
  public boolean equals(final Object obj) {
    return super.equals(obj);
  }
  
  public int hashCode() {
    return super.hashCode();
  }
}
