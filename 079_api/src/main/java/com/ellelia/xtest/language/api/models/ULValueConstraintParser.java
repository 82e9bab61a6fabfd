package com.ellelia.xtest.language.api.models;

import com.ellelia.xtest.language.api.models.LValueComplexConstraint.ComplexConstraintType;
import com.ellelia.xtest.language.api.models.LValueSimpleConstraint.SimpleConstraintType;

import java.math.BigInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads constraints written as text: relations such as "==0", "!= null", "&lt; 0", "== true" or
 * "== INT_MAX", joined by "&amp;&amp;" and "||" ("&amp;&amp;" binds closer). A relation without an
 * operator means equality. The limit names are those of C: [U|S]CHAR, [U]SHRT, [U]INT, [U]LONG,
 * [U]LLONG with _MIN or _MAX.
 */
public final class ULValueConstraintParser {

  private ULValueConstraintParser() {
  }

  /**
   * Group 1 is the optional operator and group 2 the value. The broad "\w+_M(IN|AX)" is narrowed
   * later by _LIMIT, so a name such as "FOO_MAX" ends as a wrong value.
   */
  private static final Pattern _RELATION = Pattern.compile( "(==|!=|<=?|>=?)?\\s*(-?\\d+|true|false|null|\\w+_M(?:IN|AX))" ); //$NON-NLS-1$

  private static final Pattern _LIMIT = Pattern.compile( "(U|S)?(CHAR|SHRT|INT|LONG|LLONG)_(MIN|MAX)" ); //$NON-NLS-1$

  /**
   * Returns the constraint of the text (the opposite one when negated), or null for empty or
   * wrong text.
   */
  public static ILValueConstraint valueOf( String sConstraint, boolean bNegated ) {
    if( sConstraint == null || sConstraint.trim().length() == 0 ) {
      return null;
    }
    try {
      // Negation follows De Morgan: each relation is negated and "&&" and "||" swap. So "== 0 || <
      // 0" negated means "!= 0 && >= 0".
      return parseOr( sConstraint.trim(), bNegated );
    } catch( IllegalArgumentException e ) {
      Logger.getLogger().debug( e );
      return null;
    }
  }

  private static ILValueConstraint parseOr( String sText, boolean bNegated ) {
    // Splitting on "||" before "&&" makes "&&" bind closer: "a && b || c" is OR(AND(a, b), c). The
    // right side nests, so "a || b || c" is OR(a, OR(b, c)).
    int index = sText.indexOf( "||" ); //$NON-NLS-1$
    if( index < 0 ) {
      return parseAnd( sText, bNegated );
    }
    ILValueConstraint left = parseAnd( sText.substring( 0, index ).trim(), bNegated );
    ILValueConstraint right = parseOr( sText.substring( index + 2 ).trim(), bNegated );
    return new LValueComplexConstraint( bNegated ? ComplexConstraintType.AND : ComplexConstraintType.OR, left, right );
  }

  private static ILValueConstraint parseAnd( String sText, boolean bNegated ) {
    int index = sText.indexOf( "&&" ); //$NON-NLS-1$
    if( index < 0 ) {
      return parseRelation( sText, bNegated );
    }
    ILValueConstraint left = parseRelation( sText.substring( 0, index ).trim(), bNegated );
    ILValueConstraint right = parseAnd( sText.substring( index + 2 ).trim(), bNegated );
    return new LValueComplexConstraint( bNegated ? ComplexConstraintType.OR : ComplexConstraintType.AND, left, right );
  }

  private static ILValueConstraint parseRelation( String sText, boolean bNegated ) {
    Matcher matcher = _RELATION.matcher( sText );
    if( !matcher.matches() ) {
      throw new IllegalArgumentException( "Wrong constraint: " + sText ); //$NON-NLS-1$
    }
    SimpleConstraintType type = matcher.group( 1 ) == null ? SimpleConstraintType.EQUAL
                                                           : SimpleConstraintType.fromOperator( matcher.group( 1 ) );
    if( bNegated ) {
      type = type.negate();
    }
    String sValue = matcher.group( 2 );
    if( "true".equals( sValue ) || "false".equals( sValue ) ) { //$NON-NLS-1$ //$NON-NLS-2$
      boolean bValue = Boolean.parseBoolean( sValue );
      // "!= true" becomes IS_FALSE. This also covers "== true" once negated.
      if( type == SimpleConstraintType.NOT_EQUAL ) {
        bValue = !bValue;
      } else if( type != SimpleConstraintType.EQUAL ) {
        throw new IllegalArgumentException( "Boolean constraints can be used with == and != only: " + sText ); //$NON-NLS-1$
      }
      return bValue ? LValueBooleanConstraint.IS_TRUE : LValueBooleanConstraint.IS_FALSE;
    }
    if( "null".equals( sValue ) ) { //$NON-NLS-1$
      if( type == SimpleConstraintType.EQUAL ) {
        return LValueNullConstraint.IS_NULL;
      }
      if( type == SimpleConstraintType.NOT_EQUAL ) {
        return LValueNullConstraint.IS_NOT_NULL;
      }
      throw new IllegalArgumentException( "Null constraints can be used with == and != only: " + sText ); //$NON-NLS-1$
    }
    Matcher limit = _LIMIT.matcher( sValue );
    // Checked before plain numbers, because limit names are not numeric.
    if( limit.matches() ) {
      return new TypeMinMaxSimpleConstraint( type, getPrimitiveName( limit.group( 1 ), limit.group( 2 ) ),
                                             "MAX".equals( limit.group( 3 ) ) ); //$NON-NLS-1$
    }
    if( sValue.matches( "-?\\d+" ) ) { //$NON-NLS-1$
      // BigInteger takes numbers of any length without overflow.
      return new LValueSimpleConstraint( type, new BigInteger( sValue ) );
    }
    throw new IllegalArgumentException( "Wrong constraint value: " + sValue ); //$NON-NLS-1$
  }

  private static String getPrimitiveName( String sSign, String sType ) {
    String sName;
    if( "CHAR".equals( sType ) ) { //$NON-NLS-1$
      sName = "char"; //$NON-NLS-1$
    } else if( "SHRT".equals( sType ) ) { //$NON-NLS-1$
      sName = "short"; //$NON-NLS-1$
    } else if( "INT".equals( sType ) ) { //$NON-NLS-1$
      sName = "int"; //$NON-NLS-1$
    } else if( "LONG".equals( sType ) ) { //$NON-NLS-1$
      sName = "long"; //$NON-NLS-1$
    } else {
      sName = "long long"; //$NON-NLS-1$
    }
    // "UINT_MAX" gives "unsigned int" and "SCHAR_MIN" gives "signed char". Without a sign letter
    // the plain name is used.
    if( "U".equals( sSign ) ) { //$NON-NLS-1$
      return "unsigned " + sName; //$NON-NLS-1$
    }
    if( "S".equals( sSign ) ) { //$NON-NLS-1$
      return "signed " + sName; //$NON-NLS-1$
    }
    return sName;
  }
}
