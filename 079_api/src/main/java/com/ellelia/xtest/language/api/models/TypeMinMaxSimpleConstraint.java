package com.ellelia.xtest.language.api.models;

import com.ellelia.xtest.language.api.ILanguageDialect;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.TypeRange;

import java.math.BigInteger;

/**
 * A relation of the value to the least or greatest value of a primitive type ("== INT_MAX"); the
 * number depends on the language dialect.
 */
public class TypeMinMaxSimpleConstraint extends LValueSimpleConstraint {

  private static final long serialVersionUID = 1L;

  private final String _sPrimitiveName;
  private final boolean _bMax;

  public TypeMinMaxSimpleConstraint( SimpleConstraintType type, String sPrimitiveName, boolean bMax ) {
    // The parent holds zero as its number. The real limit comes only from getComputedConstraint
    // with a dialect.
    super( type, BigInteger.ZERO );
    _sPrimitiveName = sPrimitiveName;
    _bMax = bMax;
  }

  /**
   * Returns the constraint with the number of the dialect, or null when the dialect has no such
   * type.
   */
  public ILValueConstraint getComputedConstraint( ILanguageDialect dialect ) {
    IModelGeneralType type = dialect == null ? null : dialect.findPrimitive( _sPrimitiveName );
    if( type == null ) {
      return null;
    }
    TypeRange range = new TypeRange( type );
    // For example, "== INT_MAX" under a dialect whose int is 32 bits gives "== 2147483647".
    return new LValueSimpleConstraint( getType(), _bMax ? range.getMax() : range.getMin() );
  }

  @Override
  public String toString() {
    return getType().toString() + _sPrimitiveName + ( _bMax ? " max" : " min" ); //$NON-NLS-1$ //$NON-NLS-2$
  }
}
