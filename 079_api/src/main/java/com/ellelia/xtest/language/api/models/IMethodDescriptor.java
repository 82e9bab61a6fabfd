package com.ellelia.xtest.language.api.models;

import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * Tells which values of a call a method affects (the meaning of "affected" depends on the aspect:
 * opened resource, non null, tainted, ...): each parameter, the returned value and the target
 * object.
 */
public interface IMethodDescriptor {

  /**
   * Returns the descriptor of the parameter of the given (0 based) index; NOT_AFFECTED for a
   * parameter the model does not mention.
   */
  LValueDescriptor getParameterDescriptor( int iParameter );

  LValueDescriptor getReturnedValueDescriptor();

  LValueDescriptor getThisValueDescriptor();

  /**
   * How a value is affected: itself (for a pointer, the pointer), the data it points to (deref),
   * both or none.
   */
  final class LValueDescriptor implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * These four cover every flag pair; getDescriptor and readResolve only ever return one of
     * them, so descriptors can be compared with ==.
     */
    public static final LValueDescriptor NOT_AFFECTED = new LValueDescriptor( false, false );
    public static final LValueDescriptor AFFECTED = new LValueDescriptor( true, false );
    public static final LValueDescriptor DEREF_AFFECTED = new LValueDescriptor( false, true );
    public static final LValueDescriptor BOTH_AFFECTED = new LValueDescriptor( true, true );

    /**
     * Shared zero-length array, used for methods with no parameter descriptors.
     */
    public static final LValueDescriptor[] EMPTY = new LValueDescriptor[0];

    private final boolean _bAffected;
    private final boolean _bDerefAffected;

    /**
     * Private so that no instances exist beyond the four constants, apart from deserialized
     * objects that readResolve replaces.
     */
    private LValueDescriptor( boolean bAffected, boolean bDerefAffected ) {
      _bAffected = bAffected;
      _bDerefAffected = bDerefAffected;
    }

    /**
     * Returns the shared descriptor of the given kind.
     */
    public static LValueDescriptor getDescriptor( boolean bAffected, boolean bDerefAffected ) {
      if( bAffected ) {
        return bDerefAffected ? BOTH_AFFECTED : AFFECTED;
      }
      return bDerefAffected ? DEREF_AFFECTED : NOT_AFFECTED;
    }

    /**
     * Returns the descriptor affecting what either one affects; null counts as NOT_AFFECTED.
     */
    public static LValueDescriptor merge( LValueDescriptor first, LValueDescriptor second ) {
      // Null on both sides gives NOT_AFFECTED, never null.
      if( first == null ) {
        return second == null ? NOT_AFFECTED : second;
      }
      if( second == null ) {
        return first;
      }
      // Flags are ORed: AFFECTED merged with DEREF_AFFECTED gives BOTH_AFFECTED.
      return getDescriptor( first._bAffected || second._bAffected, first._bDerefAffected || second._bDerefAffected );
    }

    public boolean isAffected() {
      return _bAffected;
    }

    public boolean isDerefAffected() {
      return _bDerefAffected;
    }

    public boolean areAnyAffected() {
      return _bAffected || _bDerefAffected;
    }

    /**
     * Deserialization creates a new object; returning the shared constant instead keeps ==
     * comparisons with the constants working.
     */
    private Object readResolve() throws ObjectStreamException {
      return getDescriptor( _bAffected, _bDerefAffected );
    }

    @Override
    public String toString() {
      if( _bAffected ) {
        return _bDerefAffected ? "BOTH_AFFECTED" : "AFFECTED"; //$NON-NLS-1$ //$NON-NLS-2$
      }
      return _bDerefAffected ? "DEREF_AFFECTED" : "NOT_AFFECTED"; //$NON-NLS-1$ //$NON-NLS-2$
    }
  }

  /**
   * Gives the descriptors of the parameters of a call, for any number of parameters.
   */
  interface IParametersDescriptorsProvider {

    /**
     * The index is 0 based, and any index may be asked for, including ones beyond the known
     * parameters.
     */
    LValueDescriptor getParameterDescriptor( int iParameter );
  }
}
