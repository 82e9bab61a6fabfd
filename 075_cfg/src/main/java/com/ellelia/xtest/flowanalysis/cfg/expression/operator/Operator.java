package com.ellelia.xtest.flowanalysis.cfg.expression.operator;

import com.ellelia.xtest.common.ParasoftRuntimeException;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Base class for operators.
 */
public class Operator implements Serializable {

  /**
   * Records version.
   */
  private static final long serialVersionUID = 1L;

  /**
   * Only the first 63 operators created get a distinct positive bit; after 64 shifts the long
   * becomes zero and isAnyOf never matches.
   */
  public final transient long _id = _ID;

  private static long _ID = 1;

  /**
   * Represents a textual presentation of the operator
   */
  private final transient String _presentation;

  /**
   * Presentation identifier (may be not exactly the same as human-readable presentation, but it should
   * reasonably match it, i.e. not be something like long script of unrelated symbols).
   */
  private final String _presentationId;

  /**
   * The presentation id must be unique across all operators, since it is the key used to restore
   * an operator.
   */
  protected Operator( String presentation, String presentationId ) {
    _presentation = presentation;
    _presentationId = presentationId;
    // each operator gets its own bit as id
    _ID <<= 1;
    // The map is updated during class loading without locking, so operators must only be created
    // from static initialisers.
    if( _OPERATORS.put( presentationId, this ) != null ) {
      throw new ParasoftRuntimeException(
          "_OPERATORS already contains object with presentationId = " + presentationId );
    }
  }

  /**
   * Creates <code>Operator</code> with given <code>presentation</code>, use it when
   * human-readable presentation matches presentation id.
   *
   * @param presentation
   */
  protected Operator( String presentation ) {
    this( presentation, presentation );
  }

  /**
   * Use it only in operator initialisations, where {@link UOperator} is not yet
   * initialized
   */
  static final Map<String, Operator> _OPERATORS = new HashMap<String, Operator>();

  @Override
  public final String toString() {
    return _presentation;
  }

  public final String getPresentationId() {
    return _presentationId;
  }

  /**
   * Gets negation of this operator.
   *
   * @return negation of this operator.
   * @throws UnsupportedOperationException when this operator doesn't supports negation.
   */
  public Operator negate() {
    throw new UnsupportedOperationException(
        "Operator " + _presentation + " doesn't support negation" );
  }

  @Override
  public boolean equals( Object obj ) {
    // Identity equality is enough because readResolve keeps one instance per presentation id.
    return super.equals( obj );
  }

  @Override
  public int hashCode() {
    return super.hashCode();
  }

  /**
   * @see java.io.Serializable
   * @return unique operator with the same operator presentation id as that one
   */
  protected Object readResolve() {
    // Neither _id nor _presentation is serialized, so the registered instance must stand in for
    // the one that was read.
    return UOperator.getOperator( _presentationId );
  }

  public static final Operator ASSIGN = new Operator( "=" );

  public static final Operator CAST = new Operator( "cast" );

  public static final Operator INSTANCEOF = new Operator( "instanceof" );

  public static final Operator CLASS = new Operator( ".class" );

  public static final Operator NEW = new Operator( "new" );

  public static final Operator EQUALS = new Operator( "equals" );

}
