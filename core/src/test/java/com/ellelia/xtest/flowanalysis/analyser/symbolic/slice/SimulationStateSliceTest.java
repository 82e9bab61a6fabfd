package com.ellelia.xtest.flowanalysis.analyser.symbolic.slice;

import static org.junit.Assert.assertFalse;

import com.ellelia.xtest.flowanalysis.analyser.symbolic.Environment;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.LocalizedReference;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.SimpleLValueReference;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleLValue;
import com.ellelia.xtest.language.api.ModelStubs;

import org.junit.Test;

/**
 * Compares slices of two states holding the variables a and b.
 */
public class SimulationStateSliceTest {

  private final ModelStubs.SmallLanguage _language = new ModelStubs.SmallLanguage();
  private final ISimpleLValue _a = ModelStubs.stub( ISimpleLValue.class, "getName", "a" );
  private final ISimpleLValue _b = ModelStubs.stub( ISimpleLValue.class, "getName", "b" );

  @Test
  public void slicesWithDifferentAliasingAreNotEqual() {
    // a and b point to two objects in the first slice and to one shared object in the second
    SimulationStateSlice distinct = new SimulationStateSlice( new Environment() );
    bind( distinct, _a, distinct.createScalarRegion( _language.intType ) );
    bind( distinct, _b, distinct.createScalarRegion( _language.intType ) );
    SimulationStateSlice shared = new SimulationStateSlice( new Environment() );
    Region object = shared.createScalarRegion( _language.intType );
    bind( shared, _a, object );
    bind( shared, _b, object );

    // Equality is checked in both directions, so that neither slice's equals ignores the aliasing.
    // In the first slice a and b refer to two regions; in the second they refer to one.
    assertFalse( distinct.equals( shared ) );
    assertFalse( shared.equals( distinct ) );
  }

  /**
   * Each variable gets its own region that holds a reference to the target. Two variables
   * therefore alias only through the referenced region.
   */
  private void bind( SimulationStateSlice slice, ISimpleLValue variable, Region target ) {
    Region variableRegion = slice.createScalarRegion( _language.intType );
    slice.setValue( variableRegion, slice.createReference( target ) );
    // The variable is bound in the global scope, in the environment of the same slice.
    slice.getEnvironment().setValue(
      new SimpleLValueReference( variable, LocalizedReference.GLOBAL_VARIABLES_IDENTIFIER ), variableRegion );
  }
}
