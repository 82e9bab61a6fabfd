package com.ellelia.xtest.flowanalysis.analyser.symbolic;

import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.language.api.IModelGeneralType;

/**
 * Factory class responsible for creation of fake regions. Fake regions are scalar regions that can be
 * given a custom value in a simulation state; creating a similar fake region returns the region itself.
 */
public final class FakeRegionsFactory {
  private FakeRegionsFactory() {}

  /**
   * The value is stored in the given state, so the fake region has that value only there.
   */
  public static ScalarRegion create( Value value, IModelGeneralType modelType, AbstractSimulationState base ) {
    ScalarRegion fakeRegion = createUninitialized( modelType );
    base.setValue( fakeRegion, value );
    return fakeRegion;
  }
    
  public static ScalarRegion createUninitialized( IModelGeneralType modelType ) {
    FakeRegion fakeRegion = new FakeRegion( modelType );
    return fakeRegion;
  }
  
  public static boolean isFake( Region region ) {
    return region instanceof FakeRegion;
  }
    
  private static final class FakeRegion extends ScalarRegion {
    
    public FakeRegion( IModelGeneralType modelType ) {
      super( modelType );
    }
    
    @Override
    public Region createSimilarRegion( AbstractSimulationState stateOfCreation ) {
      // Returning itself means copies across states share one region, which keeps isFake true for
      // them.
      return this;
    }
  }

}
