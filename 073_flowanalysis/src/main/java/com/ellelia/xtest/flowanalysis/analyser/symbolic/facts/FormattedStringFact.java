package com.ellelia.xtest.flowanalysis.analyser.symbolic.facts;

import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.IUnknownValueVisitor;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Modifications;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.IntegerConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.StringConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.UConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.InequalityOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.UnknownValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;

import java.math.BigInteger;
import java.util.Arrays;

/**
 * Fact binding the length of a string produced by a printf-style call to its format and
 * arguments: the length is at least the length of the literal text plus what each conversion
 * prints at least with the argument values known so far.
 */
public class FormattedStringFact extends AbstractDependency {

  private Value _format;
  private Value[] _aParameters;

  public FormattedStringFact( UnknownValue length, Value format, Value[] aParameters ) {
    super( length );
    _format = format;
    // Copied so that replaceValue changes only this fact's array, never the caller's.
    _aParameters = aParameters == null ? new Value[0] : aParameters.clone();
  }

  /**
   * Computes the minimal length from the present values and asserts that the length is not
   * smaller; returns that minimal length (-1 when the format is not known).
   */
  public int update( ISimulationContext context ) {
    // Without a known format there is no bound, and nothing is asserted.
    if( !( _format instanceof StringConstant ) ) {
      return -1;
    }
    FormatStringParser parser = new FormatStringParser( ( (StringConstant)_format ).getStringValue() );
    int minimal = parser.getLiteralLength();
    int parameter = 0;
    for( FormatStringParser.ParameterDescriptor desc : parser.getParameterDescriptors() ) {
      // Arguments are consumed in the order '*' width, '*' precision, then the value, so "%*.*d"
      // uses three; for "%*d" with (5, 42) the value is the argument at index 1.
      if( desc._bIsWitdthSpecifyByArg ) {
        parameter++;
      }
      if( desc._bIsPrecisionSpecifyByArg ) {
        parameter++;
      }
      // A conversion with no argument left is counted as if its value were unknown.
      Value value = parameter < _aParameters.length ? _aParameters[parameter] : null;
      parameter++;
      int printed = getMinimalPrintedLength( desc, value );
      // A width from the format raises the minimum; -1 never wins because the printed length is
      // never negative. Example: "x%5d" with 42 gives 1 + max(2, 5) = 6.
      minimal += Math.max( printed, desc._width );
    }
    // The bound is only asserted while the length is still unknown; a known length just gets the
    // value returned.
    if( getLeftHandSide() instanceof UnknownValue ) {
      context.getSimulationState().assertInequality( context, getLeftHandSide(),
                                                     UConstant.get( minimal, context.getLanguageDialect() ),
                                                     InequalityOperator.GREATER_THAN_OR_EQUAL );
    }
    return minimal;
  }

  /**
   * Lower bound for one conversion: an unknown string may print nothing, an unknown integer prints
   * at least one digit, 'n' prints nothing, and any other type prints at least one character.
   */
  private static int getMinimalPrintedLength( FormatStringParser.ParameterDescriptor desc, Value value ) {
    switch( desc._type ) {
      case 's':
        if( value instanceof StringConstant ) {
          int length = ( (StringConstant)value ).getLength();
          // Precision truncates the string: "%.3s" with "hello" gives 3.
          return desc._precision >= 0 ? Math.min( length, desc._precision ) : length;
        }
        return 0;
      case 'c':
        return 1;
      case 'd':
      case 'i':
      case 'u':
      case 'x':
      case 'X':
      case 'o':
        if( value instanceof IntegerConstant ) {
          BigInteger number = ( (IntegerConstant)value ).getValue();
          int radix = desc._type == 'x' || desc._type == 'X' ? 16 : desc._type == 'o' ? 8 : 10;
          // BigInteger keeps the sign, so -42 in 'd' gives 3; 255 in 'x' gives "ff", length 2.
          return number.toString( radix ).length();
        }
        return 1;
      case 'n':
        return 0;
      default:
        return 1;
    }
  }

  @Override
  public boolean rightHandEquals( AbstractDependency other ) {
    if( !( other instanceof FormattedStringFact ) ) {
      return false;
    }
    FormattedStringFact fact = (FormattedStringFact)other;
    return _format.equals( fact._format ) && Arrays.equals( _aParameters, fact._aParameters );
  }

  @Override
  protected void visitRightHandSideValues( IUnknownValueVisitor visitor ) {
    if( _format instanceof UnknownValue ) {
      visitor.visitUnknownValue( (UnknownValue)_format );
    }
    for( Value value : _aParameters ) {
      if( value instanceof UnknownValue ) {
        visitor.visitUnknownValue( (UnknownValue)value );
      }
    }
  }

  @Override
  public boolean replaceValue( Modifications modifications, UnknownValue oldValue, Value newValue,
                               ISimulationContext context ) {
    // Every occurrence is replaced: the format, each argument holding the old value, and the left
    // hand side.
    if( oldValue.equals( _format ) ) {
      _format = newValue;
    }
    for( int i = 0; i < _aParameters.length; i++ ) {
      if( oldValue.equals( _aParameters[i] ) ) {
        _aParameters[i] = newValue;
      }
    }
    if( oldValue.equals( getLeftHandSide() ) ) {
      setLeftHandSide( newValue );
    }
    return super.replaceValue( modifications, oldValue, newValue, context );
  }

  @Override
  public FormattedStringFact clone() throws CloneNotSupportedException {
    FormattedStringFact clone = (FormattedStringFact)super.clone();
    // super.clone copies the array reference only; without this line, replacing a value in the
    // clone would also change the original.
    clone._aParameters = _aParameters.clone();
    return clone;
  }

  @Override
  public String toString() {
    return getLeftHandSide() + " = length(format(" + _format + ", " + Arrays.toString( _aParameters ) + "))"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
  }
}
