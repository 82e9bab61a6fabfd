package com.ellelia.xtest.flowanalysis.rules;

import com.ellelia.xtest.flowanalysis.analyser.symbolic.AbstractSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ScalarRegion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationStateReading;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.strings.UStringsSimulation;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.IntegerConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.StringConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;

import java.math.BigInteger;
import java.util.List;

/**
 * Tells how a file is opened from the mode argument of the opening call: a mode string as in
 * <code>fopen</code> ("r", "w", "a", with "+" for reading and writing) or integer flags as in
 * <code>open</code> (the access mode in the two lowest bits: 0 read, 1 write, 2 both).
 */
public final class UOpenFileMode {

  /**
   * How a file is accessed.
   */
  public enum OpenMode {
    READ, WRITE, READ_WRITE, UNKNOWN
  }

  private static final BigInteger _ACCESS_MODE_MASK = BigInteger.valueOf( 3 );

  private UOpenFileMode() {
  }

  /**
   * @param modeExpressions the mode argument (the first one is used)
   * @param bIntegerMode <code>true</code> for integer flags, <code>false</code> for a mode string
   * @return the mode, or {@link OpenMode#UNKNOWN} when the value is not known in the state
   */
  public static OpenMode getOpenMode( List<ISimpleExpression> modeExpressions, AbstractSimulationState simulationState,
                                      boolean bIntegerMode ) {
    if( modeExpressions == null || modeExpressions.isEmpty() ) {
      return OpenMode.UNKNOWN;
    }
    ISimpleExpression expression = modeExpressions.get( 0 );
    // A value expression is used as it stands. Any other expression is read from the simulation
    // state.
    Value value = expression instanceof Value ? (Value)expression
                                              : USimulationStateReading.getValue( simulationState, expression );
    if( bIntegerMode ) {
      return value instanceof IntegerConstant ? getIntegerMode( ((IntegerConstant)value).getValue() ) : OpenMode.UNKNOWN;
    }
    // A mode held in a variable is not a string constant. The string stored in the scalar region
    // of the lvalue is read instead, and any other region leaves the mode UNKNOWN.
    if( !(value instanceof StringConstant) && expression instanceof ILValue ) {
      Region region = USimulationStateReading.getRegion( simulationState, (ILValue)expression );
      if( region instanceof ScalarRegion ) {
        value = UStringsSimulation.getStringValueReading( simulationState, (ScalarRegion)region );
      }
    }
    return value instanceof StringConstant ? getStringMode( ((StringConstant)value).getStringValue() ) : OpenMode.UNKNOWN;
  }

  static OpenMode getIntegerMode( BigInteger flags ) {
    // Only the two lowest bits count. For example, flags 65 (binary 1000001) & 3 = 1 gives WRITE.
    // The value 3 is not an access mode here and gives UNKNOWN.
    switch( flags.and( _ACCESS_MODE_MASK ).intValue() ) {
      case 0:
        return OpenMode.READ;
      case 1:
        return OpenMode.WRITE;
      case 2:
        return OpenMode.READ_WRITE;
      default:
        return OpenMode.UNKNOWN;
    }
  }

  static OpenMode getStringMode( String sMode ) {
    if( sMode == null || sMode.isEmpty() ) {
      return OpenMode.UNKNOWN;
    }
    // A '+' anywhere counts, so "r+b" and "rb+" both give READ_WRITE. Only the first character
    // decides the base mode, so "x" or "b" gives UNKNOWN.
    boolean bPlus = sMode.indexOf( '+' ) >= 0;
    switch( sMode.charAt( 0 ) ) {
      case 'r':
        return bPlus ? OpenMode.READ_WRITE : OpenMode.READ;
      case 'w':
      case 'a':
        return bPlus ? OpenMode.READ_WRITE : OpenMode.WRITE;
      default:
        return OpenMode.UNKNOWN;
    }
  }
}
