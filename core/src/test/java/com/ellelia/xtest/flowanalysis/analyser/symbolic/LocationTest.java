package com.ellelia.xtest.flowanalysis.analyser.symbolic;

import static org.junit.Assert.assertSame;

import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.language.api.IModelField;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelType;
import com.ellelia.xtest.language.api.ModelStubs;

import org.junit.Test;

/**
 * Accesses an int object as struct A { struct B { int c; } b; }, whose first field is reached
 * through the path b, c.
 */
public class LocationTest {

  private final ModelStubs.SmallLanguage _language = new ModelStubs.SmallLanguage();

  @Test
  public void scalarAccessedAsNestedStructureBecomesItsFirstField() {
    IModelField c = ModelStubs.stub( IModelField.class, "getName", "c", "getGeneralType", _language.intType );
    IModelType b = ModelStubs.stub( IModelType.class, "getName", "B", "getFields", new IModelField[] { c } );
    IModelField bField = ModelStubs.stub( IModelField.class, "getName", "b", "getGeneralType", simple( b ) );
    IModelGeneralType a = simple( ModelStubs.stub( IModelType.class, "getName", "A",
                                                   "getFields", new IModelField[] { bField } ) );
    PathSimulationState state = new PathSimulationState();
    ISimulationContext context = ModelStubs.stub( ISimulationContext.class, "getSimulationState", state,
      "getListener", ModelStubs.stub( ISimulationListener.class ) );
    ScalarRegion scalar = state.createScalarRegion( _language.intType );

    Region target = new Location( scalar, null, state ).getReferenceTarget( context, a );

    Region bRegion = ((StructureRegion)target).getFieldRegion( bField );
    assertSame( scalar, ((StructureRegion)bRegion).getFieldRegion( c ) );
  }

  @Test
  public void firstFieldOfNestedStructureIsAccessedAsTheEnclosingStructure() {
    IModelField c = ModelStubs.stub( IModelField.class, "getName", "c", "getGeneralType", _language.intType );
    IModelType b = ModelStubs.stub( IModelType.class, "getName", "B", "getFields", new IModelField[] { c } );
    IModelField bField = ModelStubs.stub( IModelField.class, "getName", "b", "getGeneralType", simple( b ) );
    IModelType aType = ModelStubs.stub( IModelType.class, "getName", "A", "getFields", new IModelField[] { bField } );
    IModelGeneralType a = simple( aType );
    PathSimulationState state = new PathSimulationState();
    ISimulationContext context = ModelStubs.stub( ISimulationContext.class, "getSimulationState", state,
      "getListener", ModelStubs.stub( ISimulationListener.class ) );
    // a.b.c already holds the int object
    StructureRegion aRegion = state.createStructureRegion( a, aType, true );
    StructureRegion bRegion = state.createStructureRegion( simple( b ), b, true );
    ScalarRegion scalar = state.createScalarRegion( _language.intType );
    state.setFieldRegion( aRegion, bField, bRegion );
    state.setFieldRegion( bRegion, c, scalar );

    assertSame( aRegion, new Location( scalar, null, state ).getReferenceTarget( context, a ) );
  }

  private static IModelGeneralType simple( IModelType type ) {
    return ModelStubs.stub( IModelGeneralType.class, "getName", type.getName(), "isSimple", true,
                            "getSimpleType", type );
  }
}
