/*
 * Holds one simulation model for a method: the operator to simulate plus, for each operand slot,
 * which call region feeds it and how its value is read. It also carries flags for the simulator.
 * Slot entries are parameter indexes, or -1 for the returned region, and the accessor at the same
 * slot turns that region into a Value. The arrays are stored as passed in.
 */
package com.ellelia.xtest.flowanalysis.analyser.symbolic.models;

import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.IMethodVariables;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.Operator;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.language.api.models.AbstractModelDescriptor;
import com.ellelia.xtest.language.api.models.ModelAspectId;

import java.util.Arrays;

public class SimulationModelDescriptor extends AbstractModelDescriptor {

  private final Operator _operator;
  /**
   * Indexed by operand slot. Each entry is an actual-parameter index, or -1 meaning the call's
   * returned region. For example, {-1, 0} feeds slot 0 from the return region and slot 1 from the
   * first actual parameter.
   */
  private final int[] _aOperands;
  private final IOperandValueAccessor[] _aAccessors;
  private final boolean _shouldAddTrailingNull;
  private final boolean _shouldNotDereferenceNullPtrZeroSize;
  private final boolean _thisValueIsAffected;
  private final boolean _bConstructor;

  public SimulationModelDescriptor( final Operator operator, final int[] aOperands,
    final IOperandValueAccessor[] aAccessors,
    final boolean shouldAddTrailingNull, final boolean shouldNotDereferenceNullPtrZeroSize,
    final boolean thisValueIsAffected, final boolean bConstructor ) {

    _aOperands = aOperands;
    _aAccessors = aAccessors;
    _operator = operator;
    _shouldAddTrailingNull = shouldAddTrailingNull;
    _shouldNotDereferenceNullPtrZeroSize = shouldNotDereferenceNullPtrZeroSize;
    _thisValueIsAffected = thisValueIsAffected;
    _bConstructor = bConstructor;
  }

  @Override
  public ModelAspectId getModelAspectId() {

    return ModelAspectId.SIMULATION;
  }

  /**
   * Reads every slot in order through getOperandValue, so entries can be null where a slot has no
   * accessor.
   */
  public Value[] getOperandValues(
    final IMethodVariables variables,
    final ISimulationContext context ) {

    final Value[] aResult = new Value[_aOperands.length];
    for( int i = 0; i < _aOperands.length; i++ ) {
      aResult[i] = getOperandValue( i, variables, context );
    }

    return aResult;
  }

  public Value getOperandValue(
    final int number,
    final IMethodVariables variables,
    final ISimulationContext context ) {

    // A slot past the end yields null rather than an exception, so callers can ask for an operand
    // the model may not define.
    if( _aOperands.length <= number ) {
      return null;
    }
    // Return-region slots are read from the returned region. Parameter slots index the actual
    // parameter regions by the stored parameter number.
    if( _aOperands[number] == -1 ) {

      return _aAccessors[number].getValue( variables.getReturnedRegion(), context );
    }

    final Region[] aParameters = variables.getActualParameterRegions();
    if( _aAccessors[number] == null ) {
      return null;
    }
    return _aAccessors[number].getValue( aParameters[_aOperands[number]], context );
  }

  /**
   * Returns the region which is in a relation to a current model descriptor.
   */
  public Region getOperandRegion( final IMethodVariables variables, final int operandIndex ) {

    // Unlike getOperandValue, this has no bounds check on the slot index, so an index beyond the
    // slot count throws ArrayIndexOutOfBoundsException.
    if( _aOperands[operandIndex] == -1 ) {
      return variables.getReturnedRegion();
    }

    return variables.getActualParameterRegions()[_aOperands[operandIndex]];
  }

  public Operator getOperator() {

    return _operator;
  }

  public int getOperandsCount() {

    return _aOperands.length;
  }

  public boolean shouldAddTrailingNullToResult() {

    return _shouldAddTrailingNull;
  }

  public boolean shouldNotDereferenceNullPtrZeroSize() {

    return _shouldNotDereferenceNullPtrZeroSize;
  }

  public boolean isThisValueIsAffected() {

    return _thisValueIsAffected;
  }

  public boolean isConstructor() {
    return _bConstructor;
  }

  @Override
  public boolean equals( final Object obj ) {

    if( obj == null || !getClass().equals( obj.getClass() ) ) {
      return false;
    }

    final SimulationModelDescriptor other = (SimulationModelDescriptor)obj;

    // Equality and hashing consider only the operator, the trailing-null flag, the operand slots
    // and the accessors. Descriptors that differ only in the other flags compare equal.
    return _operator.equals( other._operator ) && _shouldAddTrailingNull == other._shouldAddTrailingNull &&
      Arrays.equals( _aOperands, other._aOperands ) && Arrays.equals( _aAccessors, other._aAccessors );
  }

  @Override
  public int hashCode() {

    int result = _operator.hashCode();
    result ^= Arrays.hashCode( _aOperands );
    result ^= Arrays.hashCode( _aAccessors );
    if( _shouldAddTrailingNull ) {
      result++;
    }

    return result;
  }

  static interface IOperandValueAccessor {

    public Value getValue( final Region reference, final ISimulationContext context );
  }

}
