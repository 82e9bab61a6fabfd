package com.ellelia.xtest.flowanalysis.analyser.symbolic.forward;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ellelia.xtest.flowanalysis.analyser.symbolic.Modifications;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.PathSimulationState;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.IntegerConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.UnknownValue;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.ModelStubs;

import java.math.BigInteger;

import org.junit.Test;

/**
 * r = (signed char)x for an unsigned char x, and x != -1 known (x == -1 as an int is never true).
 */
public class NotEqualityFactResolverTest {

  private final IModelGeneralType _signedChar =
    ModelStubs.stub( IModelGeneralType.class, "getName", "signed char", "getUniqueKey", "t:schar", "getSize", 1 );
  private final IModelGeneralType _unsignedChar =
    ModelStubs.stub( IModelGeneralType.class, "getName", "unsigned char", "getUniqueKey", "t:uchar", "getSize", 1 );
  private final IModelGeneralType _int =
    ModelStubs.stub( IModelGeneralType.class, "getName", "int", "getUniqueKey", "t:int", "getSize", 4 );

  @Test
  public void signChangingCastIsQueriedWithTheReinterpretedConstant() {
    PathSimulationState state = new PathSimulationState();
    UnknownValue x = state.createUnknownValue();
    UnknownValue r = state.createUnknownValue();
    state.createPrimitiveCastExpressionFact( null, r, x, _unsignedChar, _signedChar );
    state.assertNotEquality( null, x, IntegerConstant.get( _int, BigInteger.valueOf( -1 ) ), new Modifications() );

    // x == 255 gives r == -1
    assertFalse( NotEqualityFactResolver.resolve( state, r, IntegerConstant.get( _signedChar, BigInteger.valueOf( -1 ) ) ) );

    state.assertNotEquality( null, x, IntegerConstant.get( _unsignedChar, BigInteger.valueOf( 255 ) ), new Modifications() );
    assertTrue( NotEqualityFactResolver.resolve( state, r, IntegerConstant.get( _signedChar, BigInteger.valueOf( -1 ) ) ) );
  }
}
