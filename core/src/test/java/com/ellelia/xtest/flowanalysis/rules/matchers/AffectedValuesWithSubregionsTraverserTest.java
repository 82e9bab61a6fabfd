package com.ellelia.xtest.flowanalysis.rules.matchers;

import static org.junit.Assert.assertEquals;

import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.PathSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.StructureRegion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.IMethodVariables;
import com.ellelia.xtest.language.api.IModelField;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelType;
import com.ellelia.xtest.language.api.ModelStubs;
import com.ellelia.xtest.language.api.models.IMethodDescriptor;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

/**
 * The regions a call affects, with the sub-regions of the structures it affects.
 */
public class AffectedValuesWithSubregionsTraverserTest {

  @Test
  public void laterCallsVisitSubRegionsSeenByEarlierCalls() {
    IModelType type = ModelStubs.stub( IModelType.class, "getName", "S" );
    IModelGeneralType generalType = ModelStubs.stub( IModelGeneralType.class, "getName", "S", "isSimple", true, "getSimpleType", type );
    StructureRegion outer = new StructureRegion( generalType, type, true );
    StructureRegion inner = new StructureRegion( generalType, type, true );
    outer.setSubRegion( ModelStubs.stub( IModelField.class, "getName", "f" ), inner );

    PathSimulationState state = new PathSimulationState();
    state.getEnvironment().pushCallStackVariables(
      ModelStubs.stub( IMethodVariables.class, "getActualParameterRegions", new Region[] { outer } ) );
    ISimulationContext context = ModelStubs.stub( ISimulationContext.class, "getSimulationState", state );
    IMethodDescriptor descriptor = ModelStubs.stub( IMethodDescriptor.class, "getParameterDescriptor",
                                                    IMethodDescriptor.LValueDescriptor.AFFECTED );

    AffectedValuesWithSubregionsTraverser traverser = AffectedValuesWithSubregionsTraverser.getParametersThisRecursiveTraverser();
    for( int call = 0; call < 2; call++ ) {
      assertEquals( new HashSet<Region>( Arrays.asList( outer, inner ) ),
                    new HashSet<Region>( traverser.getAffectedRegionsInsideOfMethod( null, descriptor, context ) ) );
    }
  }
}
