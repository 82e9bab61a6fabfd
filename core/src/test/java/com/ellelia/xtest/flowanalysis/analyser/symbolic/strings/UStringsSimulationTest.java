package com.ellelia.xtest.flowanalysis.analyser.symbolic.strings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.PathSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.forward.BinaryExpressionProcessor;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.UConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.BinaryOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.UnknownValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.language.api.ModelStubs;

import org.junit.Test;

/**
 * Element count and length of an unknown string value.
 */
public class UStringsSimulationTest {

  @Test
  public void elementsCountOfUnknownStringIsLengthPlusTerminator() {
    ModelStubs.SmallLanguage language = new ModelStubs.SmallLanguage();
    PathSimulationState state = new PathSimulationState();
    ISimulationContext context = ModelStubs.stub( ISimulationContext.class, "getSimulationState", state,
                                                  "getLanguageDialect", language.dialect );
    UnknownValue string = state.createUnknownValue();

    Value count = UStringsSimulation.getElementsCount( string, context );
    Value length = UStringsSimulation.getStringLength( context, string );

    // as for a constant: "ab" has length 2 and 3 elements
    assertNotEquals( length, count );
    assertEquals( count, BinaryExpressionProcessor.processExistingFacts( context, length,
      UConstant.get( 1, language.dialect ), BinaryOperator.PLUS, null ) );
    assertEquals( count, UStringsSimulation.getElementsCount( string, context ) );
  }
}
