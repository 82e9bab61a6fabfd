/*
 * Decides whether an L-value's name fits a regular expression. Named variables are judged by their
 * own name and field accesses by the field's name. Array element accesses recurse into the array
 * expression, and all other L-value kinds fail.
 */
package com.ellelia.xtest.flowanalysis.matcher;

import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.INamedVariable;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.ArrayElementAccess;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.FieldAccess;

import java.util.regex.Pattern;

/**
 * Class for checking L-variable's name.
 */
public class ValueNameMatcher implements ILValueMatcher {

  private final Pattern _varNamesPattern;

  /**
   * Creates {@link ValueNameMatcher} with pattern that matches against variable's name.
   *
   * @param varNamesPattern pattern for variable's name
   */
  public ValueNameMatcher( Pattern varNamesPattern ) {
    _varNamesPattern = varNamesPattern;
  }

  @Override
  public boolean match( ILValue value ) {
    // For an element of b[i][j] where b is a field, the recursion unwraps both array levels and
    // then judges the name of b.
    if( value instanceof INamedVariable ) {
      String name = ((INamedVariable)value).getName();
      return nameMatchedPattern( name );
    }
    else if( value instanceof FieldAccess ) {
      FieldAccess fieldAccess = (FieldAccess)value;
      String sName = fieldAccess.getField().getName();
      return nameMatchedPattern( sName );
    }
    else if( value instanceof ArrayElementAccess ) {
      ArrayElementAccess arrayElementAccess = (ArrayElementAccess)value;
      return match( arrayElementAccess.getArray() );
    }
    // Other L-value kinds never match.
    return false;
  }

  private boolean nameMatchedPattern( String sName ) {
    // matches() requires the whole name to fit, so pattern "tmp" rejects "tmpVar".
    return _varNamesPattern.matcher( sName ).matches();
  }
}
