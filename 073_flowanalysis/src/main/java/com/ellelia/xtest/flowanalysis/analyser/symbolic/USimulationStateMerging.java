package com.ellelia.xtest.flowanalysis.analyser.symbolic;

import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.Constant;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.UnknownValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.language.api.IModelField;

import java.util.ArrayList;
import java.util.Map;

/**
 * Merging of values and regions known to be equal: an unknown value is replaced by the value it
 * equals (see {@link ValueChange}).
 */
public final class USimulationStateMerging {

  private USimulationStateMerging() {}

  /**
   * Adds the modification replacing the unknown value by the other value.
   */
  public static void addSetEqualsModifications( Modifications modifications, UnknownValue value, Value otherValue ) {
    // A null on either side or two values that are already equal add no change, so a ValueChange
    // never maps a value to itself.
    if( value != null && otherValue != null && !value.equals( otherValue ) ) {
      modifications.add( new ValueChange( value, otherValue ) );
    }
  }

  /**
   * Adds the modifications that make the two values equal.
   *
   * @throws ValuesContradictionException when two different constants are set equal
   */
  public static void setEquals( Value value1, Value value2, Modifications modifications ) {
    // The equality test comes first, so setting a constant equal to itself never reaches the
    // contradiction check below.
    if( value1 == null || value2 == null || value1.equals( value2 ) ) {
      return;
    }
    // An unknown on the left is replaced by the right value, even when that value is unknown too.
    // Only when neither side is unknown are the two compared.
    if( value1 instanceof UnknownValue ) {
      addSetEqualsModifications( modifications, (UnknownValue)value1, value2 );
    } else if( value2 instanceof UnknownValue ) {
      addSetEqualsModifications( modifications, (UnknownValue)value2, value1 );
    } else if( !value1.equalValue( value2 ) ) {
      throw ValuesContradictionException.createAssignmentContradictionException( value1, value2 );
    }
  }

  /**
   * Makes the two values equal and applies the change to the simulation state at once.
   */
  public static void setEquals( Value value1, Value value2, ISimulationContext context ) {
    // Changes are collected first and applied only afterwards. A ValuesContradictionException
    // thrown while collecting leaves the state untouched.
    Modifications modifications = new Modifications();
    setEquals( value1, value2, modifications );
    context.apply( modifications );
  }

  public static void setEquals( Constant constant, Value value, Modifications modifications ) {
    setEquals( (Value)constant, value, modifications );
  }

  /**
   * Makes the two regions hold the same value. A region without value takes the value of the
   * other one; with <code>bDeep</code> the fields of two structures are merged as well.
   */
  public static void setEquals( ISimulationContext context, Region region1, Region region2, boolean bDeep ) {
    if( region1 == null || region2 == null || region1.equals( region2 ) ) {
      return;
    }
    SimulationState state = context.getSimulationState();
    Value value1 = state.getValue( region1 );
    Value value2 = state.getValue( region2 );
    // A region without a value takes the other region's value. When both regions have no value,
    // nothing is set at this level.
    if( value1 == null && value2 != null ) {
      state.setValue( region1, value2 );
    } else if( value2 == null && value1 != null ) {
      state.setValue( region2, value1 );
    } else if( value1 != null ) {
      setEquals( value1, value2, context );
    }
    // Fields present in the first structure but missing from the second are skipped. The loop runs
    // over a copied entry set, so the recursive calls are free to change the state's regions.
    if( bDeep && region1 instanceof StructureRegion && region2 instanceof StructureRegion ) {
      StructureRegion structure1 = (StructureRegion)region1;
      StructureRegion structure2 = (StructureRegion)region2;
      for( Map.Entry<IModelField, Region> entry : new ArrayList<Map.Entry<IModelField, Region>>( structure1.getSubRegionsEntrySet() ) ) {
        Region field2 = structure2.getFieldRegion( entry.getKey() );
        if( field2 != null ) {
          setEquals( context, entry.getValue(), field2, true );
        }
      }
    }
  }
}
